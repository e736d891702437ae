/*
 * Simulates a T=0 card for the tests. The constructor reads stubs/card.txt: the first non-comment
 * line becomes the ATR and each later command = response line becomes an entry of answers, which
 * tests may change before calling the program. The basic channel strips Le and looks the command
 * up. Any answer longer than a status word is held in pending and announced with 61 LL until a C0
 * command collects it. The inner Terminal lets a test insert or remove the card by flipping
 * present while another thread waits on it.
 */
package selralin.rmc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A T=0 card for the tests, answering from the sample card stubs/card.txt: data comes after 61 LL
 * and a GET RESPONSE, as the program expects with the JDK's automatic GET RESPONSE off.
 */
public class TestCard extends Card {

	/**
	 * Keys are formatted upper-case with single spaces, so card-file commands must be written in
	 * that form to match.
	 */
	static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();
	/** Commands without Le, as in the card file, and their responses with SW1 SW2. */
	final Map<String, String> answers = new HashMap<>();
	private byte[] atr;
	/**
	 * Holds one whole response with its SW1 SW2; a new command other than C0 replaces it.
	 */
	private byte[] pending;
	final CardChannel channel = new CardChannel() {

		public ResponseAPDU transmit(CommandAPDU command) {
			byte[] apdu = command.getBytes();
			// A C0 command returns the held bytes whatever its Le; with nothing held it is looked
			// up like any other command.
			if (apdu[1] == (byte) 0xC0 && pending != null) {
				byte[] data = pending;
				pending = null;
				return new ResponseAPDU(data);
			}
			int n = apdu.length;
			// Length 5 is header plus Le, and 6 plus Lc is header, Lc, data and Le. For example 80
			// A8 00 00 02 83 00 00 has n = 8 = 6 + 2, so the final 00 is dropped.
			if (n == 5 || (n > 5 && n == 6 + (apdu[4] & 0xff))) {
				n--;
			}
			byte[] answer = HEX.parseHex(answers.getOrDefault(HEX.formatHex(Arrays.copyOf(apdu, n)), "6A 82"));
			if (answer.length > 2) {
				pending = answer;
				// A 6-byte answer becomes 61 04.
				answer = new byte[] { 0x61, (byte) (answer.length - 2) };
			}
			return new ResponseAPDU(answer);
		}

		public Card getCard() {
			return TestCard.this;
		}

		public int getChannelNumber() {
			return 0;
		}

		public int transmit(ByteBuffer command, ByteBuffer response) {
			throw new UnsupportedOperationException();
		}

		public void close() {
		}
	};

	public TestCard() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/card.txt"))) {
			// Everything after a # is dropped, so comment-only lines become empty and are skipped.
			line = line.replaceAll("#.*", "").trim();
			if (line.isEmpty()) {
				continue;
			}
			if (atr == null) {
				atr = HEX.parseHex(line);
			} else {
				String[] parts = line.split("=");
				answers.put(parts[0].trim(), parts[1].trim());
			}
		}
	}

	public ATR getATR() {
		return new ATR(atr);
	}

	public String getProtocol() {
		return "T=0";
	}

	public CardChannel getBasicChannel() {
		return channel;
	}

	public CardChannel openLogicalChannel() {
		throw new UnsupportedOperationException();
	}

	public void beginExclusive() {
	}

	public void endExclusive() {
	}

	public byte[] transmitControlCommand(int code, byte[] command) {
		throw new UnsupportedOperationException();
	}

	public void disconnect(boolean reset) {
	}

	/** A reader holding this card while present is set. */
	class Terminal extends CardTerminal {

		/**
		 * Volatile, so a test thread setting it is seen by a thread polling in waitFor.
		 */
		volatile boolean present;

		public String getName() {
			return "Test reader";
		}

		public Card connect(String protocol) throws CardException {
			if (!present) {
				throw new CardException("No card present");
			}
			return TestCard.this;
		}

		public boolean isCardPresent() {
			return present;
		}

		/**
		 * The timeout plays no part: waitFor polls every 50 ms until present matches, so both
		 * waits only ever return true.
		 */
		public boolean waitForCardPresent(long timeout) throws CardException {
			return waitFor(true);
		}

		public boolean waitForCardAbsent(long timeout) throws CardException {
			return waitFor(false);
		}

		private boolean waitFor(boolean state) throws CardException {
			try {
				while (present != state) {
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a CardException, the only checked exception these
				// methods declare.
				throw new CardException(e);
			}
			return true;
		}
	}

}
