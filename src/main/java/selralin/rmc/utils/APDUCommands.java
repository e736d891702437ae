package selralin.rmc.utils;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Builds the command APDUs by name and sends them to a T=0 card.
 * @see APDU
 */
public class APDUCommands {

	/**
	 * Builds the command, transmits it and tells what comes next. The automatic GET RESPONSE of
	 * the JDK is off (see RMCGUI.main), so 61xx and 6Cxx reach this method.
	 *
	 * @param c the card channel
	 * @param comm the command name
	 * @param params the command parameters
	 * @return the command sent, then GET RESPONSE after 61xx, the same command with Le = SW2 after
	 *         6Cxx, or the two status bytes otherwise
	 * @throws CardException the card exception
	 */
	public static byte[][] getAPDU(CardChannel c, String comm, Object[] params) throws CardException {
		CommandAPDU command;
		switch (comm) {
		case "SELECT":
			command = new CommandAPDU(0x00, 0xA4, 0x04, 0x00, hex(params[0]), 256);
			break;
		case "READ_RECORD":
			command = new CommandAPDU(0x00, 0xB2, (Integer) params[0], ((Integer) params[1] << 3) | 4, 256);
			break;
		case "GET_DATA":
			byte[] tag = SCard.hexStringToByteArray(dataTag((String) params[0]));
			command = new CommandAPDU(0x80, 0xCA, tag[0] & 0xff, tag[1] & 0xff, 256);
			break;
		case "GET_PROCESSING_OPTIONS":
			command = new CommandAPDU(0x80, 0xA8, 0x00, 0x00, new byte[] { (byte) 0x83, 0x00 }, 256);
			break;
		case "VERIFY":
			// Plaintext PIN block: control nibble 2, the PIN length, the digits, F padding.
			String pin = (String) params[0];
			String block = ("2" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
			command = new CommandAPDU(0x00, 0x20, 0x00, 0x80, SCard.hexStringToByteArray(block));
			break;
		case "GET_CHALLENGE":
			command = new CommandAPDU(0x00, 0x84, 0x00, 0x00, 256);
			break;
		case "INTERNAL_AUTHENTICATE":
			command = new CommandAPDU(0x00, 0x88, 0x00, 0x00, hex(params[0]), 256);
			break;
		default:
			throw new IllegalArgumentException("Unknown command " + comm);
		}
		ResponseAPDU response = c.transmit(command);
		int sw2 = response.getSW2();
		byte[] next;
		if (response.getSW1() == 0x61) {
			next = new CommandAPDU(0x00, 0xC0, 0x00, 0x00, sw2 == 0 ? 256 : sw2).getBytes();
		} else if (response.getSW1() == 0x6C) {
			next = new CommandAPDU(command.getCLA(), command.getINS(), command.getP1(), command.getP2(), command.getData(), sw2 == 0 ? 256 : sw2).getBytes();
		} else {
			next = new byte[] { (byte) response.getSW1(), (byte) sw2 };
		}
		return new byte[][] { command.getBytes(), next };
	}

	/**
	 * Gets the tag read by GET_DATA for a data object name.
	 */
	private static String dataTag(String name) {
		switch (name) {
		case "APPLICATION_TRANSACTION_COUNTER":
			return "9F36";
		case "LAST_ONLINE_ATC_REGISTER":
			return "9F13";
		case "PIN_TRY_COUNTER":
			return "9F17";
		case "LOG_FORMAT":
			return "9F4F";
		default:
			throw new IllegalArgumentException("Unknown data object " + name);
		}
	}

	private static byte[] hex(Object s) {
		return SCard.hexStringToByteArray(((String) s).replaceAll(" ", ""));
	}

	public static String byteArrayToHexString(byte[] b) {
		return SCard.byteArrayToHexString(b);
	}

}
