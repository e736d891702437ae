/*
 * Runs a smart card reader window with two modes chosen at launch. In normal mode it builds a
 * menu-driven window with a log text area and an InfosMenu side panel. Its Card menu items are
 * enabled one after another as the card moves through connection, ATR, channel, application
 * selection and record reading. Outside callers drive that chain through notifyCardChange,
 * shareAFL and buildAppSelect. In API mode it shows only a reader combo box, an acquire button and
 * a progress bar, and hands the chosen terminal to an AcquisitionProcess. The shared ICC object
 * holds the connected card, its channel, AFL map and PSE list across every step.
 */
package selralin.rmc.gui;

import selralin.rmc.utils.ColumnsAutoSizer;
import selralin.rmc.utils.ICC;
import selralin.rmc.utils.Reader;
import selralin.rmc.utils.SCard;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.BorderFactory;
import javax.swing.DefaultRowSorter;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class RMCGUI extends javax.swing.JFrame implements ActionListener {

	private static final long serialVersionUID = 1217252188945387952L;
	private JSplitPane splitter;
	private JMenuItem helpMenuItem;
	private JTextArea text;
	private InfosMenu infos;
	private JScrollPane scrollPane;
	private JMenu jMenuAide;
	private JMenuItem closeMenuItem;
	private JMenuItem chooseReaderMenuItem;
	private JMenuItem clearLog;
	private JMenu jMenuFichier;
	private JMenu jMenuCard;
	private JMenuItem selectAppMenuItem;
	private JMenuItem getATRMenuItem;
	private JMenuItem openChannelMenuItem;
	private JMenuItem verifyPIN;
	private JMenuItem ddaMenuItem;
	private JMenu app_select;

	/**
	 * Every application checkbox ever built by buildAppSelect; actionPerformed uses membership in
	 * this list to recognise an application-change click.
	 */
	private ArrayList<JCheckBoxMenuItem> app_choices;
	private JCheckBoxMenuItem autorunMenuItem;
	private JMenuItem readAFLMenuItem;
	private JMenuBar jMenuBar1;
	/**
	 * Stays null until createDetails runs, so the details button does nothing before then.
	 */
	private JDialog details_dialog=null;

	private CardTerminal term = null;
	/**
	 * Flipped by notifyCardChange on each insert or remove event rather than read from the
	 * terminal, so it starts false and the first notification counts as an insertion.
	 */
	private boolean card_present = false;
	private boolean autorun;
	/**
	 * Shared card state: the connected Card, its channel, the AFL map from shareAFL and the PSE
	 * entries used when changing application.
	 */
	private ICC carte = new ICC();
	public int mode;
	public HashMap<String, String> properties = null;
	public static int MODE_NORMAL = 0;
	public static int MODE_API = 1;
	
	public static void main(String[] args) {
		// Turns off the JDK smartcardio provider's automatic GET RESPONSE handling for T=0 cards,
		// so status words reach this code unchanged; it must be set before any terminal is used.
		System.setProperty("sun.security.smartcardio.t0GetResponse", "false");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only a first argument of exactly "normal" gives MODE_NORMAL; no arguments or any
				// other value, such as "Normal", starts the API window.
				RMCGUI inst = new RMCGUI(args.length > 0 && args[0].equals("normal") ? MODE_NORMAL : MODE_API);
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}


	public RMCGUI(int mode) {
		super();
		autorun = false;
		app_choices = new ArrayList<JCheckBoxMenuItem>();
		this.mode = mode;
		if(mode==RMCGUI.MODE_NORMAL)
		{
			this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					int i = JOptionPane.showConfirmDialog(null, "Do you really want to close application ?");
					// No and Cancel leave the window open, because the default close operation is
					// DO_NOTHING_ON_CLOSE.
					if (i == JOptionPane.YES_OPTION) {
						System.exit(0);
					}
				}
			});
			initGUI();
		}
		else
		{
			// API mode keeps the default close behaviour and never builds the text area, so write
			// sends its output to standard output instead.
			this.initAPI();
		}
		
	}

	private void initAPI()
	{
		try {
			this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			this.setSize(600, 90);
			this.setResizable(false);
			this.setTitle("Read My Card API");
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			final JPanel pane = new JPanel();
			final JPanel prog = new JPanel();
			final JProgressBar pb = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
			pb.setPreferredSize(new Dimension(500, 15));
			JLabel lec = new JLabel("Choisissez un lecteur : ");
			pane.add(lec);
			// The reader list is read once here, so readers plugged in later do not appear in the
			// combo box.
			final List<CardTerminal> liste = Reader.getAllTerms();
			if ((liste != null) && (liste.size() > 0)) {
				String[] possibilities = new String[liste.size()];
				for (int i = 0; i < liste.size(); i++) {
					possibilities[i] = liste.get(i).getName();
				}
				final JComboBox<String> choice = new JComboBox<String>(possibilities);
				choice.setSelectedIndex(0);
				choice.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						// Keeps term in step with the combo box, so the acquire button always uses
						// the reader shown as selected.
						term = liste.get(choice.getSelectedIndex());
					}
				});
				pane.add(choice);
				// The listener above only fires on a change, so the first reader is assigned here
				// so that acquiring works without touching the combo box.
				this.term = liste.get(choice.getSelectedIndex());
				JButton acq = new JButton("Acquérir");
				final RMCGUI gui = this;
				acq.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						// A new AcquisitionProcess is made on each click and given the shared
						// progress bar, the current terminal and this window.
						AcquisitionProcess task = new AcquisitionProcess(pb, term, gui);
						task.execute();
					}
				});
				pane.add(acq);
				prog.add(pb);
			} else {
				JLabel err = new JLabel("Pas de lecteur disponible !");
				pane.add(err);
				JButton close = new JButton("Fermer");
				final RMCGUI g = this;
				close.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						g.close();
					}
				});
				pane.add(close);
			}
			pane.setMinimumSize(new Dimension(599, 50));
			JSplitPane spl = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pane, prog);
			// Disabling the split pane stops the user from dragging the divider between the
			// controls and the progress bar.
			spl.setEnabled(false);
			this.getContentPane().add(spl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public void close()
	{
		// Sending WINDOW_CLOSING first runs any window listeners and the default close operation
		// before the window is disposed.
		this.dispatchEvent(new WindowEvent(this,
				WindowEvent.WINDOW_CLOSING));
		this.dispose();
	}
	
	private void initGUI() {
		try {
			infos = new InfosMenu(this);
			this.scrollPane = new JScrollPane();
			this.splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.scrollPane, this.infos);
			this.splitter.setDividerSize(10);
			this.getContentPane().add(this.splitter, "Center");
			this.text = new JTextArea();
			this.text.setEditable(false);
			this.text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			this.text.setAutoscrolls(true);
			this.scrollPane.setViewportView(this.text);
			// The two minimum widths, 620 and 385, add up to just above the fixed 1024-pixel frame
			// width, which leaves room for the 10-pixel divider.
			this.scrollPane.setMinimumSize(new Dimension(620, 768));
			this.infos.setMinimumSize(new Dimension(385, 768));
			this.setSize(1024, 768);
			this.setResizable(false);
			this.setTitle("Read My Card");
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// initMenu must come before the doClick below, because it creates autorunMenuItem.
			initMenu();
			// Clicking toggles the checkbox on and fires actionPerformed, so the window starts
			// with autorun true and the side panel in automatic mode.
			autorunMenuItem.doClick();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each branch compares the event source with one component, so one event runs only the branch
	 * of the item that raised it. Disabled items cannot fire, which keeps the card steps in order.
	 */
	public void actionPerformed(ActionEvent arg0) {

		if (arg0.getSource() == clearLog) {
			text.setText("");
		}

		if (arg0.getSource() == autorunMenuItem) {
			autorun = autorunMenuItem.isSelected();
			infos.setAutoMode(autorun);
		}

		if (arg0.getSource() == chooseReaderMenuItem) {
			try {
				term = Reader.promptReader(this);
				if (term != null) {
					infos.setNomLecteur(term.getName());
					infos.setSCIns(term.isCardPresent());
					this.write("Selected reader : " + term.getName());
					this.write("Please insert a card...");
					// Card insert and remove handling is left to Reader.getCard. The reader item
					// is then disabled, so a reader can be chosen only once per run.
					Reader.getCard(this);
					chooseReaderMenuItem.setEnabled(false);

				}
			} catch (CardException e) {
				this.write("Error : " + e.getLocalizedMessage());
			}
		}

		if (arg0.getSource() == getATRMenuItem) {
			// getCard is never null here, because setCard_present enables this item only while a
			// card is held.
			ATR cardAtr = carte.getCard().getATR();
			String atr_string = SCard.byteArrayToHexString(cardAtr.getBytes());
			String histo = SCard.byteArrayToHexString(cardAtr.getHistoricalBytes());
			this.write("");
			this.write("ATR is : " + atr_string);
			LinkedHashMap<String, String> atr = SCard.decodeATR(atr_string, histo);
			this.display_LinkedHashMap(atr);
			getATRMenuItem.setEnabled(false);
		}

		if (arg0.getSource() == openChannelMenuItem) {
			this.write("\nGetting card channel...");
			// The basic channel is stored in the ICC so that every later APDU step reads it from
			// there. ATR is disabled with the channel item, so it cannot be read once the channel
			// is open.
			carte.setChannel(carte.getCard().getBasicChannel());
			this.getInfoMenu().setSCOn(true);
			this.write("Channel found, ready to send APDUs.");
			selectAppMenuItem.setEnabled(true);
			openChannelMenuItem.setEnabled(false);
			getATRMenuItem.setEnabled(false);
		}

		if (arg0.getSource() == selectAppMenuItem) {
			try {
				// Read application files is not enabled here; it becomes available only when
				// shareAFL is called with an AFL map.
				SCard.selectApplication(carte.getChannel(), this);
				selectAppMenuItem.setEnabled(false);
				ddaMenuItem.setEnabled(true);
				verifyPIN.setEnabled(true);
			} catch (CardException e) {
				e.printStackTrace();
			}
		}

		if (arg0.getSource() == readAFLMenuItem) {
			try {
				SCard.read_AFL(carte.getAfl_map(), carte.getChannel(), this);
				// PIN verification and DDA are turned off after the records are read, until
				// another application is selected.
				verifyPIN.setEnabled(false);
				ddaMenuItem.setEnabled(false);
			} catch (CardException e) {
				e.printStackTrace();
			}
		}

		if (app_choices.contains(arg0.getSource())) {
			getInfoMenu().setButtons(false, false);
			// Clearing every checkbox before checking the clicked one makes the items act like
			// radio buttons.
			for (int i = 0; i < app_choices.size(); i++) {
				app_choices.get(i).setSelected(false);
			}
			try {
				((JCheckBoxMenuItem) arg0.getSource()).setSelected(true);
				ArrayList<HashMap<String, String>> pse = carte.getPse_file();
				HashMap<String, String> aid_to_select = null;
				String button_text = ((JCheckBoxMenuItem) arg0.getSource()).getText();
				// The label match ignores case and the last matching entry wins. If nothing
				// matches, aid_to_select stays null and the get below throws a
				// NullPointerException.
				for (HashMap<String, String> entry : pse) {
					if (entry.get("label").equalsIgnoreCase(button_text)) {
						aid_to_select = entry;
					}
				}
				SCard.selectApplication(carte.getChannel(), this, aid_to_select.get("name"));
				verifyPIN.setEnabled(true);
				ddaMenuItem.setEnabled(true);

				if (autorun) {
					// When the click comes from the menu, the pause runs on the event thread, so
					// the window is unresponsive for the half second before the read.
					Thread.sleep(500);
					readAFLMenuItem.doClick();
				}
			} catch (CardException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (arg0.getSource() == infos.getDetails_button()) {
			if (details_dialog != null) {
				details_dialog.setVisible(true);
			}
		}

		if (arg0.getSource() == infos.getHisto_button()) {
			try {
				SCard.readLog(carte.getChannel(), this);
			} catch (CardException e) {
				e.printStackTrace();
			}
		}

		if (arg0.getSource() == verifyPIN) {
			PINVerifier verifier = new PINVerifier(this);
			verifier.setVisible(true);
			// The PIN is read as soon as setVisible returns. A null result means no PIN was given,
			// and nothing is sent to the card.
			String entered_pin = verifier.getPIN();
			if (entered_pin != null) {
				try {
					SCard.verifyPin(entered_pin, carte.getChannel(), this);
				} catch (CardException e) {
					e.printStackTrace();
				}
			}
		}

		if (arg0.getSource() == ddaMenuItem) {
			String challenge = SCard.getChallenge(carte.getChannel(), this);
			// Only the first 12 characters of the returned challenge are passed on; a shorter
			// string throws StringIndexOutOfBoundsException.
			challenge = challenge.substring(0, 12);
			SCard.internal_authenticate(challenge, carte.getChannel(), this);
		}
		if (arg0.getSource() == closeMenuItem) {
			if (carte.getCard() != null) {
				try {
					// disconnect(true) resets the card. After a successful disconnect the process
					// exits, and if it fails the code falls through to dispose.
					carte.getCard().disconnect(true);
					this.write("Carte déconnectée.");
					System.exit(0);
				} catch (CardException e) {
					e.printStackTrace();
				}
			}
			this.dispose();
		}

		if (arg0.getSource() == helpMenuItem) {
			JOptionPane.showMessageDialog(null, "EMV Card Reader by Sample Author. 2014®");
		}

	}

	private void initMenu() {
		jMenuBar1 = new JMenuBar();
		this.setJMenuBar(jMenuBar1);
		{
			jMenuFichier = new JMenu();
			jMenuBar1.add(jMenuFichier);
			jMenuFichier.setText("File");
			{
				chooseReaderMenuItem = new JMenuItem();
				jMenuFichier.add(chooseReaderMenuItem);
				chooseReaderMenuItem.setText("Choose a reader...");
				chooseReaderMenuItem.setMnemonic(KeyEvent.VK_L);
				chooseReaderMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.ALT_MASK));
				chooseReaderMenuItem.addActionListener(this);
			}
			{
				clearLog = new JMenuItem();
				jMenuFichier.add(clearLog);
				clearLog.setText("Clear logs");
				clearLog.addActionListener(this);
			}
			{
				autorunMenuItem = new JCheckBoxMenuItem();
				jMenuFichier.add(autorunMenuItem);
				autorunMenuItem.setText("Automatic Mode");
				autorunMenuItem.setMnemonic(KeyEvent.VK_A);
				autorunMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.ALT_MASK));
				autorunMenuItem.addActionListener(this);
			}
			{
				closeMenuItem = new JMenuItem();
				jMenuFichier.add(closeMenuItem);
				closeMenuItem.setText("Close");
				closeMenuItem.addActionListener(this);
			}
		}
		{
			jMenuCard = new JMenu();
			jMenuBar1.add(jMenuCard);
			jMenuCard.setText("Card");

			{
				getATRMenuItem = new JMenuItem();
				jMenuCard.add(getATRMenuItem);
				getATRMenuItem.setText("Get ATR");
				getATRMenuItem.addActionListener(this);
				getATRMenuItem.setEnabled(false);
			}

			{
				openChannelMenuItem = new JMenuItem();
				jMenuCard.add(openChannelMenuItem);
				openChannelMenuItem.setText("Get card channel");
				openChannelMenuItem.addActionListener(this);
				openChannelMenuItem.setEnabled(false);
			}

			{
				selectAppMenuItem = new JMenuItem();
				jMenuCard.add(selectAppMenuItem);
				selectAppMenuItem.setText("Select card application");
				selectAppMenuItem.addActionListener(this);
				selectAppMenuItem.setEnabled(false);
			}

			{
				readAFLMenuItem = new JMenuItem();
				jMenuCard.add(readAFLMenuItem);
				readAFLMenuItem.setText("Read application files");
				readAFLMenuItem.addActionListener(this);
				readAFLMenuItem.setEnabled(false);
			}

			{
				verifyPIN = new JMenuItem();
				jMenuCard.add(verifyPIN);
				verifyPIN.setText("Verify PIN");
				verifyPIN.addActionListener(this);
				verifyPIN.setEnabled(false);
			}

			{
				ddaMenuItem = new JMenuItem();
				jMenuCard.add(ddaMenuItem);
				ddaMenuItem.setText("Process DDA [To be continued]");
				ddaMenuItem.addActionListener(this);
				ddaMenuItem.setEnabled(false);
			}

		}
		{
			jMenuAide = new JMenu();
			jMenuBar1.add(jMenuAide);
			jMenuAide.setText("Help");
			{
				helpMenuItem = new JMenuItem();
				jMenuAide.add(helpMenuItem);
				helpMenuItem.setText("About");
				helpMenuItem.addActionListener(this);
			}
		}
	}

	public void write(String txt) {
		if(this.mode==RMCGUI.MODE_NORMAL)
		{
			text.append(txt + "\n");
			// Moving the caret to the end of the document makes the scroll pane follow the newest
			// line.
			text.setCaretPosition(text.getDocument().getLength());
		}
		else
		{
			System.out.println(txt);
		}
	}

	public CardTerminal getTerm() {
		return term;
	}

	public void setTerm(CardTerminal term) {
		this.term = term;
	}

	public boolean isCard_present() {
		return card_present;
	}

	/**
	 * A connection failure is only logged, and the ATR and channel items below stay disabled as no
	 * card is held. On removal, the card is disconnected if one is held.
	 */
	public void setCard_present(boolean card_present) throws CardException {
		this.card_present = card_present;
		if (card_present == true) {
			try {
				Card newCard = term.connect("*");
				carte.setCard(newCard);
				this.write("Card linked (protocol is " + carte.getCard().getProtocol() + ").");

			} catch (CardException e) {
				e.printStackTrace();
			}
		} else {
			if (carte.getCard() != null) {
				carte.getCard().disconnect(true);
			}
			carte.setCard(null);
		}
		// Both items track whether a connection exists, so a failed connect leaves them disabled
		// even though card_present is true.
		getATRMenuItem.setEnabled(carte.getCard() != null);
		openChannelMenuItem.setEnabled(carte.getCard() != null);
	}

	public void display_LinkedHashMap(LinkedHashMap<String, String> param) {
		// A LinkedHashMap iterates in insertion order, so entries print in the order the decoder
		// added them, each as "    key -> value".
		Iterator i = param.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry pairs = (Map.Entry) i.next();
			this.write("    " + pairs.getKey() + " -> " + pairs.getValue());
		}
	}

	public InfosMenu getInfoMenu() {
		return infos;
	}

	public void notifyCardChange() throws CardException {
		// The new state is the opposite of the old one, so calls must alternate with real
		// insertions and removals. A missed event would leave the flag inverted.
		this.setCard_present(!this.card_present);
		if (card_present == false) {
			this.write("Card removed.");
			this.getInfoMenu().cardOff();
			selectAppMenuItem.setEnabled(false);
			readAFLMenuItem.setEnabled(false);
			// the application menu only exists once an application list was built
			if (app_select != null) {
				app_select.setEnabled(false);
			}
			verifyPIN.setEnabled(false);
			ddaMenuItem.setEnabled(false);
			getInfoMenu().setButtons(false, false);
		} else {
			this.write("Card inserted.");
			this.getInfoMenu().setSCIns(true);
			if (autorun) {
				try {
					// doClick on a disabled item fires nothing, so each step runs only if the step
					// before it enabled it. For example, the AFL read runs only if application
					// selection led to a shareAFL call, and nothing runs if the connect failed.
					getATRMenuItem.doClick();
					Thread.sleep(500);
					openChannelMenuItem.doClick();
					Thread.sleep(500);
					selectAppMenuItem.doClick();
					Thread.sleep(500);
					readAFLMenuItem.doClick();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	public void stopPIN() {
		verifyPIN.setEnabled(false);
	}

	public void shareAFL(ArrayList<HashMap<String, String>> afl_map) {
		carte.setAfl_map(afl_map);
		readAFLMenuItem.setEnabled(true);

	}

	public ICC getCarte() {
		return carte;
	}

	public void buildAppSelect(String label, ArrayList<HashMap<String, String>> aids) {
		if (app_select != null) {
			// Rebuilding replaces the submenu, but app_choices keeps every checkbox added so far.
			jMenuCard.remove(app_select);
		}
		app_select = new JMenu();
		jMenuCard.add(app_select);
		app_select.setText("Change application");
		app_select.setEnabled(false);
		for (int i = 0; i < aids.size(); i++) {
			JCheckBoxMenuItem temp = new JCheckBoxMenuItem();
			// The entry whose label matches the given label, ignoring case, starts checked, and
			// this marks the application already selected.
			if (label.equalsIgnoreCase(aids.get(i).get("label"))) {
				temp.setSelected(true);
			}
			temp.setText(aids.get(i).get("label"));
			temp.setEnabled(true);
			temp.addActionListener(this);
			app_select.add(temp);
			app_choices.add(temp);
		}
		app_select.setEnabled(true);
	}

	public void createDetails(Object[][] data, Object[] header) {
		JTable msg = new JTable(data, header);

		// A disabled table cannot be edited or selected, so it serves only for display.
		msg.setEnabled(false);
		msg.setPreferredScrollableViewportSize(msg.getPreferredSize());

		msg.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		msg.setAutoCreateRowSorter(true);
		DefaultRowSorter sorter = ((DefaultRowSorter) msg.getRowSorter());
		ArrayList list = new ArrayList();
		// Rows are sorted by the first column in ascending order, and the user can still re-sort
		// by clicking the headers.
		list.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		sorter.setSortKeys(list);
		sorter.sort();

		ColumnsAutoSizer.sizeColumnsToFit(msg, 0);

		JScrollPane pan = new JScrollPane(msg);
		pan.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		pan.setPreferredSize(msg.getPreferredSize());
		JDialog dialog = new JDialog();
		dialog.add(pan);
		dialog.setTitle("Application Data...");
		dialog.setModal(true);
		dialog.setLocationByPlatform(true);
		dialog.setSize(new Dimension(800, 500));
		// The dialog is only stored here; the details button shows it later, and being modal it
		// blocks the window while open.
		details_dialog = dialog;
	}
	
	public void createHisto(Object[][] data, Object[] header) {
		JTable msg = new JTable(data, header);
		FontMetrics headerFontMetrics;
		headerFontMetrics = msg.getTableHeader().getFontMetrics(msg.getTableHeader().getFont());
		int width = 20;
		// The estimated width is 20 plus, for each header, its text width plus 16. Every header
		// must be a String or Arrays.copyOf throws ArrayStoreException.
		for (String headerName : Arrays.copyOf(header, header.length, String[].class)) {
		    width += headerFontMetrics.stringWidth(headerName) + 16;
		}
		int col_width = 20;
		// The column count is taken from data[0], so an empty data array throws
		// ArrayIndexOutOfBoundsException.
		String[][] real_data = new String[data.length][data[0].length];
		int i = 0;
		for (Object[] o : data) {
		   real_data[i] = Arrays.copyOf(o, o.length, String[].class);
		   i++;
		}
		// Each row's width is 20 plus, for each cell, its width plus 15, measured in the header
		// font, and the widest row is kept. Example: two 50-pixel headers give 20+66+66=152. A row
		// with 80- and 40-pixel cells gives 20+95+55=170, so width is 170 and the dialog is 190
		// wide.
		for (String[] row: real_data){
			int tmp_width= 20;
			for (String cell: row)
			{
				tmp_width += headerFontMetrics.stringWidth(cell) + 15;
			}
			col_width = Math.max(col_width, tmp_width);
		}
		width = Math.max(width, col_width);
		msg.setEnabled(false);
		msg.setPreferredScrollableViewportSize(msg.getPreferredSize());

		msg.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		ColumnsAutoSizer.sizeColumnsToFit(msg);

		JScrollPane pan = new JScrollPane(msg);
		pan.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		pan.setPreferredSize(msg.getMaximumSize());
		JDialog dialog = new JDialog();
		dialog.add(pan);
		dialog.setTitle("Transaction Log Explorer");
		dialog.setModal(true);
		dialog.setLocationByPlatform(true);
		dialog.setSize(new Dimension(width+20, 500));
		// Unlike createDetails, this dialog is shown at once, and being modal it blocks the caller
		// until it is closed.
		dialog.setVisible(true);
	}

}
