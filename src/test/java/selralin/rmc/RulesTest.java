/*
 * Checks, one rule per test, the decoding and card-dialogue helpers against fixed inputs. Some
 * tests pass hex strings straight to SCard, SW or EMVTags, or a temporary file to CSVParser.
 * Others send commands through a TestCard channel that answers from the sample card file, or
 * through a channel that always fails. GUI-bound tests build an RMCGUI in normal or API mode and
 * read results back through JobsTest helpers. Where a test changes TestCard answers between calls,
 * the order of the puts and the calls decides what each call sees.
 */
package selralin.rmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import selralin.rmc.gui.RMCGUI;
import selralin.rmc.utils.APDU;
import selralin.rmc.utils.APDUCommands;
import selralin.rmc.utils.CSVParser;
import selralin.rmc.utils.ColumnsAutoSizer;
import selralin.rmc.utils.EMVTag;
import selralin.rmc.utils.EMVTags;
import selralin.rmc.utils.SCard;
import selralin.rmc.utils.SW;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.swing.JTable;

import org.junit.Test;

/**
 * The rules the jobs rest on: TLV decoding, 61xx and 6Cxx handling, status words, ATR decoding,
 * code names, GPO formats and the reading of application files.
 */
public class RulesTest {

	@Test
	public void tlvDecodingWalksNestedTemplatesLongLengthsAndTwoByteTags() {
		// decode_tlv fills this map keyed by the tag hex without spaces, each entry holding the
		// decoded EMVTag.
		HashMap<String, EMVTag> map = new HashMap<>();
		// 6F with a long-form length; an unknown tag 9F7F is skipped; the second 50 is ignored
		SCard.decode_tlv("6F 81 28 84 02 A0 00 9F 7F 01 00 A5 1B 50 02 43 42 5F 2D 04 66 72 65 6E 5F 24 03 28 12 31 "
				+ "5F 28 02 02 50 9F 42 02 09 78 50 01 58", map);
		assertEquals("A0 00", map.get("84").getValue());
		// Tag 50 sits inside the A5 template, so finding it shows decode_tlv descends into nested
		// templates rather than keeping A5 as one value.
		assertEquals("CB", map.get("50").getValue());
		assertEquals("fr,en", map.get("5F2D").getValue());
		// The value bytes 28 12 31 are read as year, month, day and shown day first, giving
		// 31/12/28.
		assertEquals("31/12/28", map.get("5F24").getValue());
		assertEquals("France", map.get("5F28").getValue());
		// The two value bytes 09 78 are looked up as a numeric currency code.
		assertEquals("Euro (EUR)", map.get("9F42").getValue());
		assertFalse(map.containsKey("9F7F"));
		// a two-byte length field
		map = new HashMap<>();
		// Length byte 82 announces two length bytes, 00 04, so the value is the four bytes 9F 17
		// 01 03, which decode as the nested 9F17.
		SCard.decode_tlv("70 82 00 04 9F 17 01 03", map);
		assertEquals("03", map.get("9F17").getValue());
	}

	@Test
	public void csvRowsKeepTheirEmptyTrailingFieldsAndLinesTooShortAreSkipped() throws Exception {
		Path csv = Files.createTempFile("iin", ".csv");
		// A header, an empty line and a line of bare separators come before the wanted row, whose
		// last field is empty.
		Files.write(csv, Arrays.asList("IIN;Issuer;Brand;Category", "", ";;;", "497010;Sample Bank;Visa;"));
		// The expected row keeps four fields, so the empty field after the final separator must
		// survive the split; the search looks in column 1.
		assertArrayEquals(new String[] { "497010", "Sample Bank", "Visa", "" }, new CSVParser(csv.toString()).searchFor("Sample Bank", 1));
		Files.delete(csv);
	}

	@Test
	public void unknownCodesHaveNoName() {
		// Codes absent from the tables give the literal Unknown instead of null.
		assertEquals("Unknown", EMVTags.decode_currency("0001"));
		assertEquals("Unknown", EMVTags.decode_country("0001"));
		assertEquals("United States", EMVTags.decode_country("0840"));
	}

	@Test
	public void statusWordsAreDescribedInEitherCaseAndByFamily() {
		assertEquals("Command successfully executed", SW.getSWDescription("90 00"));
		// Lower-case hex is accepted.
		assertEquals("File or application not found", SW.getSWDescription("6a 82"));
		// Family 61 reports the low byte as a count, written back in upper-case hex.
		assertEquals("0x1C response bytes still available", SW.getSWDescription("61 1c"));
		assertEquals("Wrong length Le, exact length is 0x10", SW.getSWDescription("6C 10"));
		// In family 63 Cx the low nibble, here 2, is the number of tries left.
		assertEquals("Verification failed, 2 tries left", SW.getSWDescription("63 c2"));
		assertEquals("Unknown status word", SW.getSWDescription("12 34"));
		// A blank status word falls through to the default text rather than throwing.
		assertEquals("Unknown status word", SW.getSWDescription(" "));
	}

	@Test
	public void responseBytesAvailableLeadToGetResponseAndWrongLengthToTheSameCommandWithLe() throws Exception {
		TestCard card = new TestCard();
		// The card-file answer to GET DATA is longer than two bytes, so TestCard replies 61 04 and
		// the helper follows with a GET RESPONSE asking for exactly 04.
		byte[][] apdus = APDUCommands.getAPDU(card.channel, "GET_DATA", new Object[] { "PIN_TRY_COUNTER", true });
		assertEquals("80 CA 9F 17 00", APDUCommands.byteArrayToHexString(apdus[0]));
		assertEquals("00 C0 00 00 04", APDUCommands.byteArrayToHexString(apdus[1]));
		// With a bare 6C 04 there is no pending data, and the helper resends the same command with
		// Le 04 as its second APDU.
		card.answers.put("80 CA 9F 17", "6C 04");
		apdus = APDUCommands.getAPDU(card.channel, "GET_DATA", new Object[] { "PIN_TRY_COUNTER", true });
		assertEquals("80 CA 9F 17 04", APDUCommands.byteArrayToHexString(apdus[1]));
		// The VERIFY answer is expected to be a bare 90 00, which lands as the second entry.
		apdus = APDUCommands.getAPDU(card.channel, "VERIFY", new Object[] { "1234" });
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, apdus[1]);
	}

	@Test
	public void anAPDUThatCannotBeSentIsNotOK() {
		// Every transmit throws, as when the card leaves the reader mid-exchange.
		CardChannel broken = new CardChannel() {
			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				throw new CardException("card removed");
			}

			public Card getCard() {
				return null;
			}

			public int getChannelNumber() {
				return 0;
			}

			public int transmit(ByteBuffer command, ByteBuffer response) {
				return 0;
			}

			public void close() {
			}
		};
		APDU apdu = new APDU("GET_CHALLENGE", null, broken);
		assertFalse(apdu.wasOK());
		// With no response, both hex fields stay empty and the blank status word gets the default
		// description.
		assertEquals("==> \n<== \n<== [  : Unknown status word]", apdu.display());
	}

	@Test
	public void atrInterfaceBytesFollowTheBitsOfT0() {
		// T0 13 has only bit 5 set in its high nibble, so only TA(1) follows, and its low nibble 3
		// counts the historical bytes 80 31 C0.
		LinkedHashMap<String, String> atr = SCard.decodeATR("3F 13 96 80 31 C0", "80 31 C0");
		assertEquals("Inverse convention", atr.get("[TS : 0x3F] Initial Character"));
		assertEquals("3 historical bytes, TA(1) is present", atr.get("[T0 : 0x13] Format byte"));
		assertEquals("Not supported", atr.get("[TA : 0x96] Interface bytes"));
		assertEquals("C0 ", atr.get("Historical byte #3"));
		// T0 61 sets the TB(1) and TC(1) bits and one historical byte, so 00 is TB and 0A is TC,
		// shown as decimal 10.
		atr = SCard.decodeATR("3B 61 00 0A 80", "80");
		assertEquals("Not using Vpp", atr.get("[TB : 0x00] Card voltage"));
		assertEquals("10", atr.get("[TC : 0x0A] Extra guard time integer"));
	}

	@Test
	public void selectionWithoutPSELanguageOrWithoutAnyApplication() throws Exception {
		TestCard card = new TestCard();
		// The FCI template A5 of this SELECT answer holds only tag 88 and no language preference.
		card.answers.put("00 A4 04 00 0E 31 50 41 59 2E 53 59 53 2E 44 44 46 30 31",
				"6F 15 84 0E 31 50 41 59 2E 53 59 53 2E 44 44 46 30 31 A5 03 88 01 01 90 00");
		RMCGUI gui = new RMCGUI(RMCGUI.MODE_NORMAL);
		SCard.selectApplication(card.channel, gui);
		assertEquals("CB", JobsTest.info(gui, "Active application"));
		// With every SELECT answer gone, each selection gets TestCard's default 6A 82.
		card.answers.keySet().removeIf(command -> command.startsWith("00 A4"));
		gui = new RMCGUI(RMCGUI.MODE_NORMAL);
		SCard.selectApplication(card.channel, gui);
		assertTrue(JobsTest.log(gui).endsWith("Error while selecting application : no application found.\n"));
	}

	@Test
	public void transactionLogWithoutRecordsOrWithAZeroAmount() throws Exception {
		TestCard card = new TestCard();
		// READ RECORD P2 is SFI shifted left three bits plus 4, so SFI 0B gives 5C, and dropping
		// those answers makes every log record read fail.
		card.answers.keySet().removeIf(command -> command.endsWith(" 5C"));
		RMCGUI gui = new RMCGUI(RMCGUI.MODE_NORMAL);
		gui.getCarte().setLog_entry("0B 03");
		SCard.readLog(card.channel, gui);
		assertTrue(JobsTest.log(gui).endsWith("0 log entries read.\n"));
		LinkedHashMap<String, String> format = new LinkedHashMap<>();
		format.put("9F02", "06");
		// The format gives 9F02 a length of 06, and six zero bytes give the amount ,00.
		assertEquals(",00", SCard.decode_log_entry("00 00 00 00 00 00", format).get("Amount"));
	}

	@Test
	public void gpoFormatOneCarriesTheAIPThenTheAFL() throws Exception {
		TestCard card = new TestCard();
		RMCGUI api = new RMCGUI(RMCGUI.MODE_API);
		// In format 1, tag 80 with length 0A holds the 2-byte AIP 5C 00, then AFL entries of 4
		// bytes. 08 01 01 00 gives SFI 08>>3 = 1, and 10 01 03 01 gives SFI 2 with records 1 to 3.
		card.answers.put("80 A8 00 00 02 83 00", "80 0A 5C 00 08 01 01 00 10 01 03 01 90 00");
		ArrayList<HashMap<String, String>> afl = SCard.sendGPO(card.channel, api);
		assertEquals(2, afl.size());
		assertEquals("01", afl.get(0).get("sfi"));
		assertEquals("02", afl.get(1).get("sfi"));
		assertEquals("01", afl.get(1).get("first"));
		assertEquals("03", afl.get(1).get("last"));
		// A bare 69 85 carries no data, and sendGPO returns null.
		card.answers.put("80 A8 00 00 02 83 00", "69 85");
		assertNull(SCard.sendGPO(card.channel, api));
	}

	@Test
	public void cardDataComesFromTheFirstRecordWithTrack2AndTheTypeFromTheFirstDigitOutsideTheList() throws Exception {
		TestCard card = new TestCard();
		// the first record has no track 2, a later one carries a PAN whose IIN is not in the list
		card.answers.put("00 B2 01 14", "70 10 5F 20 0D 48 4F 4C 44 45 52 2F 53 41 4D 50 4C 45 90 00");
		// P2 1C selects SFI 3. Tag 57 holds PAN 5100000000000001, separator D, then 2710, read as
		// year 27 and month 10.
		card.answers.put("00 B2 01 1C", "70 15 57 13 51 00 00 00 00 00 00 01 D2 71 01 01 00 00 00 00 00 00 0F 90 00");
		RMCGUI gui = new RMCGUI(RMCGUI.MODE_NORMAL);
		SCard.selectApplication(card.channel, gui);
		SCard.read_AFL(gui.getCarte().getAfl_map(), card.channel, gui);
		// The IIN is not in the list, so the type comes from the leading 5 and the issuer stays
		// Unknown.
		assertEquals("Mastercard", JobsTest.info(gui, "Card type"));
		assertEquals("Unknown", JobsTest.info(gui, "Issuer"));
		assertEquals("5100000000000001", JobsTest.info(gui, "PAN"));
		assertEquals("10/27", JobsTest.info(gui, "Expiry"));
		assertEquals("HOLDER/SAMPLE", JobsTest.info(gui, "Cardholder name"));
		// without any track 2 the acquisition falls back on its sample values
		card.answers.put("00 B2 01 1C", "70 04 5F 34 01 01 90 00");
		RMCGUI api = new RMCGUI(RMCGUI.MODE_API);
		// In API mode, read_AFL returns its findings as a map keyed in lower case.
		HashMap<String, String> infos = SCard.read_AFL(SCard.sendGPO(card.channel, api), card.channel, api);
		assertEquals("4976000000000001", infos.get("pan"));
		assertEquals("HOLDER/SAMPLE", infos.get("cardholder"));
	}

	@Test
	public void columnsAreSizedToTheirWidestCell() {
		// Column 1's cell is wider than its header V, while column 0's header Tag is wider than
		// its cell a.
		JTable table = new JTable(new Object[][] { { "a", "a much longer cell than its header" } }, new Object[] { "Tag", "V" });
		// The second argument is a margin of 0, so each expected width equals a rendered preferred
		// width exactly.
		ColumnsAutoSizer.sizeColumnsToFit(table, 0);
		int cell = table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1).getPreferredSize().width;
		assertEquals(cell, table.getColumnModel().getColumn(1).getPreferredWidth());
		int header = table.getTableHeader().getDefaultRenderer()
				.getTableCellRendererComponent(table, "Tag", false, false, -1, 0).getPreferredSize().width;
		assertEquals(header, table.getColumnModel().getColumn(0).getPreferredWidth());
	}

}
