/*
 * Drives the program through its windows as a user would, against a TestCard whose answers map
 * holds the card's replies keyed by command bytes and whose Terminal reports a card through its
 * present field. Each test starts a window, clicks menu items and buttons found by their text, and
 * checks the log, the side panel values and item states. Modal dialogs are opened from a thread of
 * their own and answered on the event thread. waitFor polls for work done on other threads. The
 * window, card and terminal are shared fields that the helpers fill in.
 */
package selralin.rmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import selralin.rmc.gui.AcquisitionProcess;
import selralin.rmc.gui.RMCGUI;
import selralin.rmc.utils.Reader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.junit.After;
import org.junit.Test;

/**
 * One test a job of ../shared/jobs.md, driving the windows as a user does, against TestCard.
 */
public class JobsTest {

	/**
	 * A test may set card and term before calling insertCard, which creates only the ones still
	 * null.
	 */
	private TestCard card;
	private TestCard.Terminal term;
	private RMCGUI gui;

	/**
	 * Disposing every window keeps any frame or dialog from a test, passed or failed, from showing
	 * while the next test searches by title.
	 */
	@After
	public void closeWindows() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test
	public void acquireReadsTheCardIntoPropertiesAndClosesTheWindow() throws Exception {
		RMCGUI api = new RMCGUI(RMCGUI.MODE_API);
		api.setVisible(true);
		card = new TestCard();
		term = card.new Terminal();
		JProgressBar pb = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		// no card in the reader yet: the error is written and the window stays for another try
		acquire(pb, api);
		assertNull(api.properties);
		assertTrue(api.isDisplayable());
		// Marking the card present lets the second run connect and read it.
		term.present = true;
		acquire(pb, api);
		// The map must hold exactly these five entries, so any extra or missing key fails.
		assertEquals(Map.of("pan", "4970100000000001", "date_expiration", "2812", "icvv", "000", "type", "VISA",
				"cardholder", "HOLDER/SAMPLE"), api.properties);
		assertEquals(100, pb.getValue());
		assertFalse(api.isDisplayable());
	}

	@Test
	public void withoutReaderTheAcquisitionWindowSaysSoAndItsButtonClosesIt() throws Exception {
		RMCGUI api = started(new String[0], "Read My Card API");
		// Started with no arguments, the program opens the acquisition window, whose texts are in
		// French.
		assertNotNull(find(api, JLabel.class, l -> "Pas de lecteur disponible !".equals(l.getText())));
		find(api, JButton.class, b -> "Fermer".equals(b.getText())).doClick();
		assertFalse(api.isDisplayable());
	}

	@Test
	public void theChosenReaderIsWatchedForInsertionAndRemoval() throws Exception {
		insertCard(false);
		assertEquals("Test reader", info(gui, "Reader"));
		assertEquals("Yes", info(gui, "Card inserted"));
		assertTrue(item("Get ATR").isEnabled());
		// Clearing present takes the card out; removal is seen on another thread, hence the wait.
		term.present = false;
		waitFor(() -> log().contains("Card removed.") && "No".equals(info(gui, "Card inserted")));
		assertFalse(item("Get ATR").isEnabled());
		assertFalse(item("Read application files").isEnabled());
	}

	@Test
	public void aCardThatCannotBeConnectedOffersNoCardItemAndItsRemovalIsSeen() throws Exception {
		card = new TestCard();
		// This terminal reports the card but refuses every connect, so insertion is noticed
		// without a card to talk to.
		term = card.new Terminal() {
			public Card connect(String protocol) throws CardException {
				throw new CardException("SCARD_E_SHARING_VIOLATION");
			}
		};
		insertCard(false);
		assertFalse(item("Get ATR").isEnabled());
		assertFalse(item("Get card channel").isEnabled());
		term.present = false;
		waitFor(() -> log().contains("Card removed."));
	}

	@Test
	public void automaticModeReadsTheInsertedCardThenEachChosenApplication() throws Exception {
		// Automatic mode is left on, so insertion alone reads the ATR, selects an application and
		// reads its files; the details button turning on marks the end.
		insertCard(true);
		waitFor(() -> gui.getInfoMenu().getDetails_button().isEnabled());
		assertTrue(log().contains("ATR is : 3B E9 00 00 00 80 31 80 65 B0 85 03 00 EF"));
		assertEquals("4970100000000001", info(gui, "PAN"));
		// Choosing another application in automatic mode reads its files again after the change.
		item("VISA DEBIT").doClick();
		assertEquals("VISA DEBIT", info(gui, "Active application"));
		assertTrue(log().substring(log().indexOf("Changing application")).contains("Reading application files"));
		assertEquals("4970100000000001", info(gui, "PAN"));
	}

	@Test
	public void getATRShowsTheATRAndItsDecoding() throws Exception {
		insertCard(false);
		item("Get ATR").doClick();
		assertTrue(log().contains("ATR is : 3B E9 00 00 00 80 31 80 65 B0 85 03 00 EF"));
		assertTrue(log().contains("[TS : 0x3B] Initial Character -> Direct convention"));
		assertTrue(log().contains("[T0 : 0xE9] Format byte -> 9 historical bytes, TB(1) is present, TC(1) is present, TD(1) is present"));
		assertTrue(log().contains("[TD : 0x00] ATR TLV impl. -> 00000000 [not supported]"));
		assertTrue(log().contains("Historical byte #8 -> Empty"));
		assertTrue(log().contains("Historical byte #6 -> B0 85 03 00 EF "));
		// The ATR item turns off after its use.
		assertFalse(item("Get ATR").isEnabled());
	}

	@Test
	public void getCardChannelOpensTheChannel() throws Exception {
		insertCard(false);
		item("Get card channel").doClick();
		assertTrue(log().contains("Channel found, ready to send APDUs."));
		assertEquals("Open", info(gui, "Card channel"));
		assertTrue(item("Select card application").isEnabled());
		// Opening the channel turns Get ATR off too.
		assertFalse(item("Get ATR").isEnabled());
	}

	@Test
	public void selectTakesTheApplicationWithTheBestPriorityFromThePSE() throws Exception {
		// Both applications are listed from the PSE; CB wins over VISA DEBIT, whose priority is
		// 02.
		selectApplication();
		assertTrue(log().contains("Found aplication : VISA DEBIT [AID : A0 00 00 00 03 10 10 | Priority : 02]"));
		assertTrue(log().contains("Selected application 'CB' through PSE."));
		assertEquals("Yes", info(gui, "PSE supported"));
		assertEquals("CB", info(gui, "Active application"));
		assertEquals("A0 00 00 00 42 10 10", info(gui, "AID"));
		assertEquals("fr,en", info(gui, "Language"));
		assertEquals("Yes", info(gui, "SDA supported"));
		assertEquals("Yes", info(gui, "Issuer authentication"));
		assertEquals("No", info(gui, "CDA supported"));
		// Only the chosen application's menu item is checked.
		assertTrue(((JCheckBoxMenuItem) item("CB")).isSelected());
		assertFalse(((JCheckBoxMenuItem) item("VISA DEBIT")).isSelected());
		assertTrue(item("Read application files").isEnabled());
		assertTrue(gui.getInfoMenu().getHisto_button().isEnabled());
	}

	@Test
	public void selectFallsBackOnTheCandidateListWhenPSEFails() throws Exception {
		card = new TestCard();
		// With the scripted answer to the SELECT carrying 14 data bytes removed, selection through
		// the PSE fails.
		card.answers.remove("00 A4 04 00 0E 31 50 41 59 2E 53 59 53 2E 44 44 46 30 31");
		// The candidate list selects by five-byte AID prefixes, so those get the same replies as
		// the full seven-byte AIDs.
		card.answers.put("00 A4 04 00 05 A0 00 00 00 03", card.answers.get("00 A4 04 00 07 A0 00 00 00 03 10 10"));
		card.answers.put("00 A4 04 00 05 A0 00 00 00 42", card.answers.get("00 A4 04 00 07 A0 00 00 00 42 10 10"));
		selectApplication();
		assertTrue(log().contains("PSE Failed, building candidate list manually."));
		assertTrue(log().contains("Selected application 'CB' through candidate list."));
		assertEquals("No", info(gui, "PSE supported"));
		assertEquals("CB", info(gui, "Active application"));
		assertNotNull(item("VISA DEBIT"));
	}

	@Test
	public void readApplicationFilesFillsTheCardDataAndTheTagTable() throws Exception {
		selectApplication();
		item("Read application files").doClick();
		assertEquals("4970100000000001", info(gui, "PAN"));
		assertEquals("12/28", info(gui, "Expiry"));
		assertEquals("201", info(gui, "Service code"));
		assertEquals("Visa", info(gui, "Card type"));
		assertEquals("Debit", info(gui, "Category"));
		assertEquals("Sample Bank", info(gui, "Issuer"));
		assertEquals("HOLDER/SAMPLE", info(gui, "Cardholder name"));
		assertEquals("03", info(gui, "PIN try counter"));
		assertEquals("002A", info(gui, "ATC"));
		assertEquals("0025", info(gui, "Last online ATC"));
		assertFalse(item("Verify PIN").isEnabled());
		// The details dialog is modal, so it is opened and answered through answerDialog.
		answerDialog(gui.getInfoMenu().getDetails_button()::doClick, "Application Data...", d -> {
			List<String> rows = rows(find(d, JTable.class, t -> true));
			assertTrue(rows.contains("Issuer Country Code|France"));
			assertTrue(rows.contains("Application Currency Code|Euro (EUR)"));
			assertTrue(rows.contains("Application Expiration Date|31/12/28"));
			d.dispose();
		});
	}

	@Test
	public void changeApplicationSelectsTheChosenAIDThenSendsGPO() throws Exception {
		selectApplication();
		item("Read application files").doClick();
		item("VISA DEBIT").doClick();
		// Only the log written after the change is checked, so the SELECT from the first selection
		// cannot match.
		String change = log().substring(log().indexOf("Changing application"));
		// Lc 07 precedes the seven AID bytes; the trailing 00 is Le, since CommandAPDU encodes 256
		// expected bytes as one zero byte.
		assertTrue(change.contains("==> 00 A4 04 00 07 A0 00 00 00 03 10 10 00"));
		assertTrue(change.contains("Sending GPO..."));
		assertEquals("VISA DEBIT", info(gui, "Active application"));
		assertEquals("02", info(gui, "Priority"));
		// The PAN read for CB is cleared when the application changes.
		assertEquals("", info(gui, "PAN"));
		assertTrue(((JCheckBoxMenuItem) item("VISA DEBIT")).isSelected());
		assertFalse(((JCheckBoxMenuItem) item("CB")).isSelected());
		assertTrue(item("Verify PIN").isEnabled());
		assertTrue(item("Read application files").isEnabled());
		assertFalse(gui.getInfoMenu().getHisto_button().isEnabled());
	}

	@Test
	public void transactionLogShowsTheDecodedRecords() throws Exception {
		selectApplication();
		item("Read application files").doClick();
		answerDialog(gui.getInfoMenu().getHisto_button()::doClick, "Transaction Log Explorer", d -> {
			JTable table = find(d, JTable.class, t -> true);
			assertEquals("No|Transaction Date|Transaction Time (HHMMSS)|Amount|Transaction Currency Code|Terminal Country Code|Transaction Type",
					String.join("|", Arrays.asList(table.getColumnName(0), table.getColumnName(1), table.getColumnName(2),
							table.getColumnName(3), table.getColumnName(4), table.getColumnName(5), table.getColumnName(6))));
			// rows() joins each row's cells with "|", one row per log record, in table order.
			assertEquals(Arrays.asList("1|01/12/26|143005|15,00|Euro (EUR)|France|00", "2|28/11/26|091244|129,90|Euro (EUR)|France|00",
					"3|15/11/26|180210|42,00|US Dollar (USD)|United States|01"), rows(table));
			d.dispose();
		});
		assertTrue(log().contains("3 log entries read."));
	}

	@Test
	public void verifyPINSendsThePINAndAFailureDisablesTheItem() throws Exception {
		selectApplication();
		// A null PIN clicks Cancel, so no VERIFY is sent.
		verifyPIN(null);
		assertFalse(log().contains("Verifying plaintext PIN"));
		verifyPIN("1234");
		// For "1234" the block is "2" + "4" + "1234" + F padding cut to 16 hex digits,
		// "241234FFFFFFFFFF", sent as 8 bytes with Lc 08 and no Le.
		assertTrue(log().contains("==> 00 20 00 80 08 24 12 34 FF FF FF FF FF"));
		assertTrue(log().contains("PIN was successfully checked"));
		assertTrue(item("Verify PIN").isEnabled());
		verifyPIN("0000");
		// The card answers 63 C2, whose low digit, 2, is the try count shown; a failed
		// verification turns the item off.
		assertTrue(log().contains("[63 C2 : Verification failed, 2 tries left]"));
		assertFalse(item("Verify PIN").isEnabled());
	}

	@Test
	public void processDDASendsTheFirstFourChallengeBytesToInternalAuthenticate() throws Exception {
		selectApplication();
		item("Process DDA [To be continued]").doClick();
		// GET CHALLENGE goes out with Le 00 and gets 8 bytes back.
		assertTrue(log().contains("==> 00 84 00 00 00\n<== 1A 2B 3C 4D 5E 6F 70 81"));
		// Only the first four challenge bytes, 1A 2B 3C 4D, go into INTERNAL AUTHENTICATE, with Lc
		// 04 and Le 00.
		assertTrue(log().contains("==> 00 88 00 00 04 1A 2B 3C 4D 00\n<== 80 10 3C 8E 21 F7 A5 D9 0B 44 66 C1 E8 02 7F 3A 5B 19\n<== [90 00"));
	}

	@Test
	public void fileAndHelpMenusAndTheCloseQuestion() throws Exception {
		gui = started(new String[] { "normal" }, "Read My Card");
		// the tests list no reader: File > Choose a reader offers none and changes nothing
		item("Choose a reader...").doClick();
		assertTrue(item("Choose a reader...").isEnabled());
		gui.write("something");
		item("Clear logs").doClick();
		assertEquals("", log());
		// "Message" and "Select an Option" are the default titles of the option pane's message and
		// confirm dialogs.
		answerDialog(item("About")::doClick, "Message", d -> {
			assertNotNull(find(d, JLabel.class, l -> "EMV Card Reader by Sample Author. 2014®".equals(l.getText())));
			find(d, JButton.class, b -> "OK".equals(b.getText())).doClick();
		});
		// Answering No or Cancel to the close question keeps the window open.
		for (String answer : new String[] { "No", "Cancel" }) {
			answerDialog(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING)), "Select an Option",
					d -> find(d, JButton.class, b -> answer.equals(b.getText())).doClick());
			assertTrue(gui.isDisplayable());
		}
		// without a card, Close only disposes the window (with one, it disconnects and exits)
		item("Close").doClick();
		assertFalse(gui.isDisplayable());
	}

	/** Starts the program as its command line does and gives its window. */
	private static RMCGUI started(String[] args, String title) throws Exception {
		// As the tests use it, an empty argument list opens the acquisition window and "normal"
		// opens the full one.
		RMCGUI.main(args);
		return window(RMCGUI.class, title);
	}

	/** Waits for a window of that type and title to show. */
	private static <T extends Window> T window(Class<T> type, String title) throws InterruptedException {
		// A list collects the match because the polling lambda cannot assign a local variable;
		// found.get(0) is the first match.
		List<T> found = new ArrayList<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Dialog and Frame each have their own getTitle, so the cast follows the window's
				// kind.
				String t = w instanceof Dialog ? ((Dialog) w).getTitle() : ((Frame) w).getTitle();
				if (type.isInstance(w) && w.isShowing() && title.equals(t)) {
					found.add(type.cast(w));
				}
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	private void acquire(JProgressBar pb, RMCGUI api) throws Exception {
		AcquisitionProcess task = new AcquisitionProcess(pb, term, api);
		// the DONE state reaches the listeners on the event thread after done()
		CountDownLatch done = new CountDownLatch(1);
		task.addPropertyChangeListener(e -> {
			if (e.getNewValue() == SwingWorker.StateValue.DONE) {
				done.countDown();
			}
		});
		task.execute();
		// Fails if the task has not finished within 10 seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** Starts the full window, then inserts the card in the reader that File > Choose a reader watches. */
	private void insertCard(boolean automatic) throws Exception {
		if (card == null) {
			card = new TestCard();
		}
		if (term == null) {
			term = card.new Terminal();
		}
		gui = new RMCGUI(RMCGUI.MODE_NORMAL);
		gui.setVisible(true);
		// Clicking the item turns automatic mode off, so a new window starts with it on.
		if (!automatic) {
			item("Automatic Mode").doClick();
		}
		// The terminal is set directly, and getCard is called while the card is still absent, so
		// the insertion is seen as an event.
		gui.setTerm(term);
		gui.getInfoMenu().setNomLecteur(term.getName());
		Reader.getCard(gui);
		term.present = true;
		waitFor(() -> log().contains("Card inserted.") && "Yes".equals(info(gui, "Card inserted")));
	}

	private void selectApplication() throws Exception {
		insertCard(false);
		item("Get card channel").doClick();
		item("Select card application").doClick();
	}

	private void verifyPIN(String pin) throws Exception {
		answerDialog(item("Verify PIN")::doClick, "Verify PIN", d -> {
			find(d, JPasswordField.class, f -> true).setText(pin);
			find(d, JButton.class, b -> (pin == null ? "Cancel" : "OK").equals(b.getText())).doClick();
		});
	}

	/** Runs the action on a thread of its own, as the modal dialog it opens blocks it, then answers the dialog. */
	private static void answerDialog(Runnable action, String title, Consumer<Dialog> answer) throws Exception {
		// The action blocks in the modal dialog, so it runs on its own thread instead of the test
		// thread.
		Thread t = new Thread(action);
		t.start();
		Dialog dialog = window(Dialog.class, title);
		// answered only once the clicking thread waits in the dialog's modal loop
		waitFor(() -> t.getState() == Thread.State.WAITING);
		// The answer runs on the event thread, where Swing components are to be touched.
		SwingUtilities.invokeAndWait(() -> answer.accept(dialog));
		// Closing the dialog lets the action return; the thread must end within 10 seconds.
		t.join(10000);
		assertFalse(t.isAlive());
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms up to 200 times, about 10 seconds, then checks once more so a timeout
		// fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private String log() {
		return log(gui);
	}

	/** The text of the window's log. */
	static String log(RMCGUI gui) {
		return find(gui, JTextArea.class, t -> true).getText();
	}

	/** The value shown beside a title in the side panel. */
	static String info(RMCGUI gui, String title) {
		// Finds the title label by its "title :" text; row() in InfosMenu adds the value label
		// right after it in the same grid, so the next component is the value.
		JLabel label = find(gui.getInfoMenu(), JLabel.class, l -> (title + " :").equals(l.getText()));
		List<Component> row = Arrays.asList(label.getParent().getComponents());
		return ((JLabel) row.get(row.indexOf(label) + 1)).getText();
	}

	private JMenuItem item(String text) {
		// Searches every menu of the bar in order and returns null when no item has that text.
		for (Component menu : gui.getJMenuBar().getComponents()) {
			JMenuItem found = item((JMenu) menu, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static JMenuItem item(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents()) {
			// A submenu's contents are searched before the submenu's own text is compared, and a
			// match inside is found again by a second call.
			if (c instanceof JMenu && item((JMenu) c, text) != null) {
				return item((JMenu) c, text);
			}
			if (c instanceof JMenuItem && text.equals(((AbstractButton) c).getText())) {
				return (JMenuItem) c;
			}
		}
		return null;
	}

	private static List<String> rows(JTable table) {
		// Each row becomes its cells' text joined by "|", e.g. "1|01/12/26|143005|15,00|Euro
		// (EUR)|France|00".
		String[] rows = new String[table.getRowCount()];
		for (int r = 0; r < rows.length; r++) {
			String[] cells = new String[table.getColumnCount()];
			for (int c = 0; c < cells.length; c++) {
				cells[c] = String.valueOf(table.getValueAt(r, c));
			}
			rows[r] = String.join("|", cells);
		}
		return Arrays.asList(rows);
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		// Depth-first in component order: a component is tested before its children, the first
		// match wins, and null comes back when none matches.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

}
