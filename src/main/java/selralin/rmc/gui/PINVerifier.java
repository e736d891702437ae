package selralin.rmc.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Modal dialog asking for the PIN to verify.
 */
public class PINVerifier extends JDialog implements ActionListener {

	private static final long serialVersionUID = -2950373413905432374L;
	private JPasswordField field = new JPasswordField(8);
	private JButton ok = new JButton("OK");
	private String pin = null;

	/**
	 * Instantiates the dialog over the GUI; setVisible(true) returns once it is closed.
	 *
	 * @param gui the gui instance
	 */
	public PINVerifier(RMCGUI gui) {
		super(gui, "Verify PIN", true);
		JPanel pane = new JPanel();
		pane.add(new JLabel("PIN : "));
		pane.add(field);
		pane.add(ok);
		JButton cancel = new JButton("Cancel");
		pane.add(cancel);
		field.addActionListener(this);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		this.add(pane);
		this.pack();
		this.setLocationRelativeTo(gui);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() != ok && e.getSource() != field) {
			field.setText("");
		}
		String typed = new String(field.getPassword());
		pin = typed.isEmpty() ? null : typed;
		this.dispose();
	}

	/**
	 * Gets the PIN.
	 *
	 * @return the digits typed, or null when cancelled or left empty
	 */
	public String getPIN() {
		return pin;
	}

}
