package selralin.rmc.utils;

import selralin.rmc.gui.RMCGUI;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The Class Reader.
 */
public class Reader {


	/**
	 * Gets all the available terminals.
	 *
	 * @return the All terms
	 */
	public static List<CardTerminal> getAllTerms(){
		TerminalFactory factory;

		try {
			factory = TerminalFactory.getDefault();
			return factory.terminals().list();
		} catch (CardException e1) {
			// Null stands for any failure listing terminals, and promptReader then returns null.
			return null;
		}
	}

	/**
	 * Prompts the user to choose a reader
	 *
	 * @param frame the frame
	 * @return the card terminal
	 * @throws CardException the card exception
	 */
	public static CardTerminal promptReader(JFrame frame) throws CardException{

		// Get the list of all available terminals ...
		List<CardTerminal> liste =getAllTerms();
		if(liste != null && liste.size() > 0){
			Object[] possibilities = new Object[liste.size()];
			for(int i=0; i<liste.size(); i++)
				possibilities[i] = (i+1)+ " - " + liste.get(i).getName();

			// Prompt the user to choose a reader
			String s = (String)JOptionPane.showInputDialog(
					frame,
					"Available Readers :\n",
					"Choose a reader...",
					JOptionPane.QUESTION_MESSAGE,
					null,
					possibilities,
					possibilities[0]);

			// The leading digit of the chosen label is turned back into a list index; null means
			// the dialog was cancelled.
			return s!=null ? liste.get(Integer.parseInt(s.substring(0, 1)) - 1) : null;
		}
		else {
			return null;
		}
	}

	/**
	 * Watches the terminal for card insertion and removal.
	 *
	 * @param gui the gui instance
	 */
	public static void getCard(final RMCGUI gui) {	
		
		// Returns at once; all waiting happens on a background thread.
		Thread t = new Thread(new Runnable() {
			public void run(){
				
				try {
					// A timeout of 0 blocks until a card is present.
					if(gui.getTerm().waitForCardPresent(0)){
						gui.notifyCardChange();
						// A second thread waits for removal, then getCard starts a new cycle, so
						// each insert and remove pair uses fresh threads and notifyCardChange runs
						// off the Swing event thread.
						final Thread t = new Thread(new Runnable() {
							public void run(){
								try {
									// pcsc-lite serves one call at a time on the JDK's single PC/SC
									// context, so an endless wait would hold back every command to
									// the card: removal is polled instead.
									while (gui.getTerm().isCardPresent()) {
										Thread.sleep(500);
									}
									if(gui.getTerm().waitForCardAbsent(0)){
										gui.notifyCardChange();
										// Loop
										Reader.getCard(gui);
										
									}

								} catch (CardException | InterruptedException e) {
									e.printStackTrace();
								}
							}
						});
						t.start();
						
						
					}
				} catch (CardException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		
	}
}
