// Stand-in for a real EMV chip card: this is not part of the program. It plugs into the virtual
// reader of vsmartcard-vpcd (run by pcscd) and answers as a T=0 card from a card file of
// "command = response" lines. Run it with `java stubs/VirtualCard.java stubs/card.txt [port]`;
// the card is inserted while it runs and removed when it stops.

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class VirtualCard {

	private static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();

	public static void main(String[] args) throws IOException {
		String atr = null;
		Map<String, byte[]> answers = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			line = line.replaceAll("#.*", "").trim();
			if (line.isEmpty()) {
				continue;
			}
			if (atr == null) {
				atr = line;
			} else {
				String[] parts = line.split("=");
				answers.put(parts[0].trim().toUpperCase(), HEX.parseHex(parts[1].trim()));
			}
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
		try (Socket reader = new Socket("localhost", port)) {
			DataInputStream in = new DataInputStream(reader.getInputStream());
			DataOutputStream out = new DataOutputStream(reader.getOutputStream());
			System.out.println("Card inserted in the reader on port " + port + ".");
			byte[] pending = null;
			while (true) {
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				byte[] answer;
				if (frame.length == 1) {
					// Controls: 00 power off, 01 power on, 02 reset, 04 asks for the ATR.
					if (frame[0] != 4) {
						continue;
					}
					answer = HEX.parseHex(atr);
				} else {
					String command = HEX.formatHex(withoutLe(frame));
					if (frame[1] == (byte) 0xC0 && pending != null) {
						answer = pending;
						pending = null;
					} else {
						answer = answers.getOrDefault(command, new byte[] { 0x6A, (byte) 0x82 });
						if (answer.length > 2) {
							// T=0: data waits for the GET RESPONSE announced by 61 LL.
							pending = answer;
							answer = new byte[] { 0x61, (byte) (answer.length - 2) };
						}
					}
					System.out.println("==> " + HEX.formatHex(frame) + "\n<== " + HEX.formatHex(answer));
				}
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		}
	}

	/** Drops the Le byte of a case 2 or case 4 command. */
	private static byte[] withoutLe(byte[] apdu) {
		int n = apdu.length;
		if (n == 5 || (n > 5 && n == 6 + (apdu[4] & 0xff))) {
			n--;
		}
		return java.util.Arrays.copyOf(apdu, n);
	}

}
