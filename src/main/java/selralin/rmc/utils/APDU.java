package selralin.rmc.utils;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * The Class APDU.
 */
public class APDU {

	/** The command. */
	private CommandAPDU command;
	
	/** The response. */
	private ResponseAPDU response;
	
	/** The channel. */
	private CardChannel chan;

	/** The command_data. */
	private String command_data;
	
	/** The response_data. */
	private String response_data;
	
	/** The sw1. */
	private String sw1;
	
	/** The sw2. */
	private String sw2;

	/**
	 * Instantiates a new apdu.
	 *
	 * @param comm the command
	 * @param params the parameters
	 * @param c the card channel
	 */
	public APDU(String comm, Object[] params, CardChannel c){
		
		try {
			// Build the APDU based on its type
			this.chan = c;
			byte[][] apdus = APDUCommands.getAPDU(c, comm, params);
			this.command_data = APDUCommands.byteArrayToHexString(apdus[0]);
			String check = APDUCommands.byteArrayToHexString(apdus[1]);
			// A five-character hex form ("XX YY") is taken as a ready status word: nothing is sent
			// to the card and the response data stays empty.
			if(check.length() == 5){
				this.command = null;
				this.response = null;
				this.response_data = "";
				this.sw1 = check.split(" ")[0];
				this.sw2 = check.split(" ")[1];
			}
			else {
				this.command = new CommandAPDU(apdus[1]);
				response = chan.transmit(this.command);
				this.response_data = APDUCommands.byteArrayToHexString(response.getData());
				// Adding 256 forces three hex digits so substring(1) leaves a zero-padded pair:
				// SW1 0x09 gives 0x109, "109", "09"; 0x90 gives "190", "90".
				this.sw1 = Integer.toHexString(256+response.getSW1()).substring(1);
				this.sw2 = Integer.toHexString(256+response.getSW2()).substring(1);
				
			}
		} catch (CardException e) {

			// In case of exception, set parameters to empty
			this.sw2 = "";
			// command keeps whatever was built before the failure; the empty status words make
			// getSW return a single space, so wasOK is false.
			this.sw1 = "";
			this.response = null;
			this.response_data = "";
			this.command_data = "";
		}

	}

	/**
	 * Gets the command_data.
	 *
	 * @return the command_data
	 */
	public String getCommand_data() {
		return command_data;
	}

	/**
	 * Gets the response_data.
	 *
	 * @return the response_data
	 */
	public String getResponse_data() {
		return response_data;
	}

	/**
	 * Gets the sw1.
	 *
	 * @return the sw1
	 */
	public String getSw1() {
		return sw1;
	}

	/**
	 * Gets the sw2.
	 *
	 * @return the sw2
	 */
	public String getSw2() {
		return sw2;
	}

	/**
	 * Gets the SW.
	 *
	 * @return the SW
	 */
	public String getSW(){
		// The single space between the two bytes is the format that wasOK and SW.getSWDescription
		// receive.
		return this.sw1 + " " + this.sw2;
	}

	/**
	 * Display the APDU
	 *
	 * @return the string that includes the data
	 */
	public String display(){

		// Format the text to display
		StringBuilder to_return = new StringBuilder();
		to_return.append("==> ").append(this.command_data).append("\n<== ").append(this.response_data)
				.append("\n<== [").append(this.getSW()).append(" : ").append(SW.getSWDescription(this.getSW())).append("]");
		return to_return.toString();
	}

	/**
	 * Was the APDU ok.
	 *
	 * @return true, if it was ok
	 */
	public boolean wasOK(){
		// Case is ignored because Integer.toHexString yields lowercase digits.
		return this.getSW().equalsIgnoreCase("90 00");
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("APDU [command=").append(command).append(", response=").append(response)
				.append(", chan=").append(chan).append(", command_data=").append(command_data)
				.append(", response_data=").append(response_data).append(", sw1=").append(sw1).append(", sw2=")
				.append(sw2).append("]");
		return builder.toString();
	}



	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Covers the same seven fields as equals, including the channel and response objects;
		// change both methods together.
		result = prime * result + ((chan == null) ? 0 : chan.hashCode());
		result = prime * result + ((command == null) ? 0 : command.hashCode());
		result = prime * result + ((command_data == null) ? 0 : command_data.hashCode());
		result = prime * result + ((response == null) ? 0 : response.hashCode());
		result = prime * result + ((response_data == null) ? 0 : response_data.hashCode());
		result = prime * result + ((sw1 == null) ? 0 : sw1.hashCode());
		result = prime * result + ((sw2 == null) ? 0 : sw2.hashCode());
		return result;
	}



	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		APDU other = (APDU) obj;
		if (chan == null) {
			if (other.chan != null)
				return false;
		} else if (!chan.equals(other.chan))
			return false;
		if (command == null) {
			if (other.command != null)
				return false;
		} else if (!command.equals(other.command))
			return false;
		if (command_data == null) {
			if (other.command_data != null)
				return false;
		} else if (!command_data.equals(other.command_data))
			return false;
		if (response == null) {
			if (other.response != null)
				return false;
		} else if (!response.equals(other.response))
			return false;
		if (response_data == null) {
			if (other.response_data != null)
				return false;
		} else if (!response_data.equals(other.response_data))
			return false;
		if (sw1 == null) {
			if (other.sw1 != null)
				return false;
		} else if (!sw1.equals(other.sw1))
			return false;
		if (sw2 == null) {
			if (other.sw2 != null)
				return false;
		} else if (!sw2.equals(other.sw2))
			return false;
		return true;
	}

	
}
