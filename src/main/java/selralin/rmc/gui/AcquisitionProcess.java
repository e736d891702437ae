/*
 * Reads a card on a SwingWorker thread: connects with any protocol, stores the card and its basic
 * channel in the GUI's shared ICC, selects the application, sends GPO and reads the AFL records
 * into a map, stepping the bar through 0, 10, 40, 60 and 100. done() then stores the map in
 * gui.properties, logs it and closes the window; on failure it logs the cause and empties the bar,
 * leaving the window open.
 */
package selralin.rmc.gui;

import selralin.rmc.utils.ICC;
import selralin.rmc.utils.SCard;

import java.util.ArrayList;
import java.util.HashMap;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * Reads the card in the background for the acquisition window, then hands the card data to the
 * GUI and closes it.
 */
public class AcquisitionProcess extends SwingWorker<HashMap<String, String>, Void> {

	private JProgressBar pb;
	private CardTerminal term;
	private RMCGUI gui;

	public AcquisitionProcess(JProgressBar pb, CardTerminal term, RMCGUI gui) {
		this.pb = pb;
		this.term = term;
		this.gui = gui;
		this.addPropertyChangeListener(e -> pb.setValue(getProgress()));
	}

	@Override
	protected HashMap<String, String> doInBackground() throws Exception {
		setProgress(0);
		Card card = term.connect("*");
		ICC carte = gui.getCarte();
		carte.setCard(card);
		carte.setChannel(card.getBasicChannel());
		setProgress(10);
		SCard.selectApplication(carte.getChannel(), gui);
		setProgress(40);
		ArrayList<HashMap<String, String>> afl = SCard.sendGPO(carte.getChannel(), gui);
		setProgress(60);
		HashMap<String, String> infos = SCard.read_AFL(afl, carte.getChannel(), gui);
		setProgress(100);
		return infos;
	}

	@Override
	protected void done() {
		try {
			gui.properties = get();
			gui.write(gui.properties.toString());
			gui.close();
		} catch (Exception e) {
			// get() wraps a background failure in an ExecutionException, so its cause holds the
			// card's own message.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			gui.write("Error : " + cause.getLocalizedMessage());
			pb.setValue(0);
		}
	}

}
