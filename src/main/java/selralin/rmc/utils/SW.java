package selralin.rmc.utils;

import java.util.HashMap;

/**
 * Plain descriptions of the ISO 7816-4 and EMV status words.
 */
public class SW {

	/** The status words known one by one, keyed in upper case as "XX YY". */
	private static final HashMap<String, String> WORDS = new HashMap<>();

	static {
		WORDS.put("90 00", "Command successfully executed");
		WORDS.put("62 81", "Part of returned data may be corrupted");
		WORDS.put("62 82", "End of file reached before reading Le bytes");
		WORDS.put("62 83", "Selected file invalidated");
		WORDS.put("62 84", "FCI not formatted according to ISO 7816-4");
		WORDS.put("63 00", "Verification failed");
		WORDS.put("64 00", "State of non-volatile memory unchanged");
		WORDS.put("65 81", "Memory failure");
		WORDS.put("67 00", "Wrong length");
		WORDS.put("68 81", "Logical channel not supported");
		WORDS.put("68 82", "Secure messaging not supported");
		WORDS.put("69 81", "Command incompatible with file structure");
		WORDS.put("69 82", "Security status not satisfied");
		WORDS.put("69 83", "Authentication method blocked");
		WORDS.put("69 84", "Referenced data invalidated");
		WORDS.put("69 85", "Conditions of use not satisfied");
		WORDS.put("69 86", "Command not allowed (no current EF)");
		WORDS.put("6A 80", "Incorrect parameters in the data field");
		WORDS.put("6A 81", "Function not supported");
		WORDS.put("6A 82", "File or application not found");
		WORDS.put("6A 83", "Record not found");
		WORDS.put("6A 84", "Not enough memory space in the file");
		WORDS.put("6A 86", "Incorrect parameters P1-P2");
		WORDS.put("6A 88", "Referenced data not found");
		WORDS.put("6B 00", "Wrong parameters P1-P2");
		WORDS.put("6D 00", "Instruction code not supported or invalid");
		WORDS.put("6E 00", "Class not supported");
		WORDS.put("6F 00", "No precise diagnosis");
	}

	/**
	 * Gets the description of a status word.
	 *
	 * @param sw the status word as "XX YY", in either case
	 * @return the description, or "Unknown status word"
	 */
	public static String getSWDescription(String sw) {
		String word = sw.trim().toUpperCase();
		if (WORDS.containsKey(word)) {
			return WORDS.get(word);
		}
		if (word.length() == 5) {
			String sw2 = word.substring(3);
			if (word.startsWith("61")) {
				return "0x" + sw2 + " response bytes still available";
			}
			if (word.startsWith("6C")) {
				return "Wrong length Le, exact length is 0x" + sw2;
			}
			if (word.startsWith("63 C")) {
				return "Verification failed, " + Integer.parseInt(word.substring(4), 16) + " tries left";
			}
		}
		return "Unknown status word";
	}

}
