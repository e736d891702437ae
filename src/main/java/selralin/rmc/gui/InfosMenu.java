/*
 * Shows the reader, card, selected application and card data as title/value label pairs in a
 * two-column grid, with two buttons whose clicks go to the GUI. The GUI fills the values through
 * the setters as it reads. reset_app_infos clears what belongs to the application, and cardOff
 * also clears the card-level values. card_data_filled and cardholder_name_filled tell whether the
 * PAN and name labels hold a real value.
 */
package selralin.rmc.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The side panel of the full window: reader, card, application and card data as they are read.
 */
public class InfosMenu extends JPanel {

	private static final long serialVersionUID = 4183374117466532713L;
	/**
	 * Zero rows with two columns lets the grid grow by one row for each title/value pair added.
	 */
	private JPanel grid = new JPanel(new GridLayout(0, 2, 5, 2));
	/**
	 * Field initializers run in declaration order, so grid exists before the first row() call, and
	 * the order of these fields is the order of the rows on screen.
	 */
	private JLabel nomLecteur = row("Reader");
	private JLabel scIns = row("Card inserted");
	private JLabel scOn = row("Card channel");
	private JLabel autoMode = row("Automatic mode");
	private JLabel supportPSE = row("PSE supported");
	private JLabel appActive = row("Active application");
	private JLabel appLabel = row("Label");
	private JLabel appAID = row("AID");
	private JLabel appPrefName = row("Preferred name");
	private JLabel appLang = row("Language");
	private JLabel appPriority = row("Priority");
	private JLabel sda = row("SDA supported");
	private JLabel dda = row("DDA supported");
	private JLabel cardholderVerif = row("Cardholder verification");
	private JLabel riskManagement = row("Terminal risk mgmt");
	private JLabel issuerAuth = row("Issuer authentication");
	private JLabel cda = row("CDA supported");
	private JLabel brand = row("Card type");
	private JLabel category = row("Category");
	private JLabel issuer = row("Issuer");
	private JLabel pan = row("PAN");
	private JLabel expiry = row("Expiry");
	private JLabel serviceCode = row("Service code");
	private JLabel cardholderName = row("Cardholder name");
	private JLabel pinTryCounter = row("PIN try counter");
	private JLabel atc = row("ATC");
	private JLabel lastOnline = row("Last online ATC");
	private JButton histo_button = new JButton("Transaction log");
	private JButton details_button = new JButton("Application data");

	/**
	 * Instantiates the panel; its buttons report to the GUI.
	 *
	 * @param gui the gui instance
	 */
	public InfosMenu(RMCGUI gui) {
		// The field initializers have already run once super returns, so the grid is full before
		// it is placed here.
		super(new BorderLayout());
		grid.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		this.add(grid, BorderLayout.NORTH);
		JPanel buttons = new JPanel();
		buttons.add(histo_button);
		buttons.add(details_button);
		this.add(buttons, BorderLayout.SOUTH);
		// The GUI listens to both buttons; the getters below expose them so an event's source can
		// be told apart.
		histo_button.addActionListener(gui);
		details_button.addActionListener(gui);
		// Starts with both buttons off, the card shown as not inserted and the channel as closed.
		setButtons(false, false);
		setSCIns(false);
		setSCOn(false);
	}

	/**
	 * Adds the title label, then an empty value label, and returns the value label, so each value
	 * sits right after its title in the grid.
	 */
	private JLabel row(String title) {
		grid.add(new JLabel(title + " :"));
		JLabel value = new JLabel("");
		grid.add(value);
		return value;
	}

	private static String yesNo(boolean b) {
		return b ? "Yes" : "No";
	}

	/** A value counts as filled unless it is empty, "Unknown" or "Indisponible". */
	private static boolean filled(JLabel l) {
		String v = l.getText();
		// The comparison ignores case, so "UNKNOWN" also counts as empty.
		return !(v.isEmpty() || v.equalsIgnoreCase("Unknown") || v.equalsIgnoreCase("Indisponible"));
	}

	public void setNomLecteur(String name) {
		nomLecteur.setText(name);
	}

	public void setSCIns(boolean inserted) {
		scIns.setText(yesNo(inserted));
	}

	public void setSCOn(boolean on) {
		scOn.setText(on ? "Open" : "Closed");
	}

	public void setAutoMode(boolean auto) {
		autoMode.setText(auto ? "On" : "Off");
	}

	public void setSupportPSE(boolean pse) {
		supportPSE.setText(yesNo(pse));
	}

	public void setAppActive(String label) {
		appActive.setText(label);
	}

	public void setAppBasics(String label, String aid, String pref_name, String lang, String prio) {
		appLabel.setText(label);
		appAID.setText(aid);
		appPrefName.setText(pref_name);
		appLang.setText(lang);
		appPriority.setText(prio);
	}

	/**
	 * Shows the capabilities given by the first byte of the AIP.
	 *
	 * @param aip_bits the 8 bits of AIP byte 1, bit 8 first
	 */
	public void setAppDetails(String aip_bits) {
		// Index 0 is bit 8, so index 1 is bit 7 and index 7 is bit 1; indexes 0 and 6 are not
		// shown. With "01011100", SDA, cardholder verification, risk management and issuer
		// authentication show Yes, and DDA and CDA show No. The string needs at least 8
		// characters.
		sda.setText(yesNo(aip_bits.charAt(1) == '1'));
		dda.setText(yesNo(aip_bits.charAt(2) == '1'));
		cardholderVerif.setText(yesNo(aip_bits.charAt(3) == '1'));
		riskManagement.setText(yesNo(aip_bits.charAt(4) == '1'));
		issuerAuth.setText(yesNo(aip_bits.charAt(5) == '1'));
		cda.setText(yesNo(aip_bits.charAt(7) == '1'));
	}

	public void setCardDetails(String type, String card_category, String card_issuer) {
		brand.setText(type);
		category.setText(card_category);
		issuer.setText(card_issuer);
	}

	public void setPAN(String value) {
		pan.setText(value);
	}

	public void setExpiry(String value) {
		expiry.setText(value);
	}

	public void setServiceCode(String value) {
		serviceCode.setText(value);
	}

	public void setCardholderName(String value) {
		cardholderName.setText(value);
	}

	public void setPINTryCounter(String value) {
		pinTryCounter.setText(value);
	}

	public void setATC(String value) {
		atc.setText(value);
	}

	public void setLastOnline(String value) {
		lastOnline.setText(value);
	}

	/**
	 * Judged by the PAN label alone.
	 */
	public boolean card_data_filled() {
		return filled(pan);
	}

	public boolean cardholder_name_filled() {
		return filled(cardholderName);
	}

	/**
	 * Clears what belonged to the selected application.
	 */
	public void reset_app_infos() {
		// The reader, inserted, channel, automatic mode and PSE values, the PAN, expiry, service
		// code and cardholder name are kept.
		for (JLabel l : new JLabel[] { appActive, appLabel, appAID, appPrefName, appLang, appPriority, sda, dda,
				cardholderVerif, riskManagement, issuerAuth, cda, brand, category, issuer, pinTryCounter, atc, lastOnline }) {
			l.setText("");
		}
	}

	/**
	 * Clears what belonged to the card once it is removed.
	 */
	public void cardOff() {
		// The reader name, automatic mode and button states are left as they are.
		reset_app_infos();
		setSCIns(false);
		setSCOn(false);
		supportPSE.setText("");
		setPAN("");
		setExpiry("");
		setServiceCode("");
		setCardholderName("");
	}

	public void setButtons(boolean histo, boolean details) {
		histo_button.setEnabled(histo);
		details_button.setEnabled(details);
	}

	public JButton getHisto_button() {
		return histo_button;
	}

	public JButton getDetails_button() {
		return details_button;
	}

}
