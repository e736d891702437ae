package selralin.rmc.utils;

import selralin.rmc.gui.InfosMenu;
import selralin.rmc.gui.RMCGUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

/**
 * Static class used for all card communication. Sends APDUs, build response to usable objects and communicate it to the GUI.
 * @see APDU
 *
 */
public class SCard {

	private static String cb_RID = "A0 00 00 00 42";
	private static String mastercard_RID = "A0 00 00 00 04";
	private static String visa_RID = "A0 00 00 00 03";
	private static String moneoFr_RID = "A0 00 00 00 69 00";

	/**
	 * Decodes ATR responses in order to provide basic info about the "synchronisation" with the reader.
	 *
	 * @param atr
	 *            raw ATR
	 * @param histo_bytes
	 *            reveived historical bytes (used for operating systems info)
	 * @return formatted result
	 */
	public static LinkedHashMap<String, String> decodeATR(String atr, String histo_bytes) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		// The ATR must be space-separated hex bytes; TS is the first byte and T0 the second.
		String[] bytes = atr.split(" ");
		// TS gives convention used. Direct convention if 0x3B, inverse otherwise
		String ts = bytes[0].equalsIgnoreCase("3B") ? "Direct convention" : "Inverse convention";
		map.put("[TS : 0x" + bytes[0] + "] Initial Character", ts);
		// T0: high nibble flags the interface bytes present, low nibble gives
		// the number of historical bytes
		int t0_histo = Integer.parseInt(bytes[1].substring(1, 2), 16);
		String t0_interfaces = strTo4bits(bytes[1].substring(0, 1));
		String t0_val = t0_histo + " historical bytes";
		String ta = null, tb = null, tb_str = null, tc = null, td = null, td_str = null;
		int next = 2, tc_val = 0;
		// Interface bytes follow T0 in the order TA, TB, TC, TD, so next moves forward only for
		// bits that are set.
		if (t0_interfaces.toCharArray()[3] == '1') {
			t0_val += ", TA(1) is present";
			ta = bytes[next];
			next++;
		}
		if (t0_interfaces.toCharArray()[2] == '1') {
			t0_val += ", TB(1) is present";
			tb = bytes[next];
			tb_str = tb.equalsIgnoreCase("00") ? "Not using Vpp" : "Using Vpp (deprecated)";
			next++;
		}
		if (t0_interfaces.toCharArray()[1] == '1') {
			t0_val += ", TC(1) is present";
			tc = bytes[next];
			next++;
			// TC is shown as a decimal guard time, e.g. "0A" gives 10.
			tc_val = Integer.decode("0x" + tc);
		}
		if (t0_interfaces.toCharArray()[0] == '1') {
			t0_val += ", TD(1) is present";
			td = bytes[next];
			next++;
			td_str = strTo8bits(td);
		}
		map.put("[T0 : 0x" + bytes[1] + "] Format byte", t0_val);
		if (ta != null) {
			map.put("[TA : 0x" + ta + "] Interface bytes", "Not supported");
		}
		if (tb != null) {
			map.put("[TB : 0x" + tb + "] Card voltage", tb_str);
		}
		if (tc != null) {
			map.put("[TC : 0x" + tc + "] Extra guard time integer", Integer.toString(tc_val));
		}
		if (td != null) {
			map.put("[TD : 0x" + td + "] ATR TLV impl.", td_str + " [not supported]");
		}
		String[] histo = histo_bytes.split(" ");
		int cpt = 0;
		do {
			// Historical bytes are read as compact TLV: high nibble is the tag, low nibble the
			// count of bytes that follow, e.g. "31 80" is tag 3 with value "80".
			String tag = histo[cpt].substring(0, 1);
			int length = Integer.parseInt(histo[cpt].substring(1, 2), 16);
			String value = "";
			if (length > 0) {
				for (int i = 1; i < length + 1; i++) {
					value += histo[cpt + i] + " ";
				}
			}
			map.put("Historical byte #" + tag, value.isEmpty() ? "Empty" : value);
			// Skips the header byte and its data to reach the next header.
			cpt = cpt + length + 1;
		} while (cpt < histo.length);
		return map;
	}

	/**
	 * Main method. Searches for an available application on the card.
	 * Sends directly GPO after selecting the application (unless in API mode).
	 * Displays results in the GUI.
	 *
	 * @param channel
	 * @param g
	 * @throws CardException
	 */
	public static void selectApplication(CardChannel channel, RMCGUI g) throws CardException {
		HashMap<String, EMVTag> map = new HashMap<>();
		g.write("");
		int select_way = 0;
		// Trying to read PSE file before using candidate list
		g.write("Trying to get PSE...");
		// PSE selection comes first; only when it fails is each known RID tried in turn.
		Object[] p = { "31 50 41 59 2E 53 59 53 2E 44 44 46 30 31" };
		APDU pse = new APDU("SELECT", p, channel);
		APDU final_select = null;
		g.write(pse.display());
		ArrayList<HashMap<String, String>> pse_file = new ArrayList<>();
		if (!pse.wasOK()) {
			if (g.mode == RMCGUI.MODE_NORMAL) {
				g.getInfoMenu().setSupportPSE(false);
			}
			select_way = 1;
			g.write("PSE Failed, building candidate list manually.");
			ArrayList<String> liste = new ArrayList<>();
			liste.add(cb_RID);
			liste.add(mastercard_RID);
			liste.add(visa_RID);
			liste.add(moneoFr_RID);
			int i = 0;
			do {
				g.write("Trying RID " + liste.get(i));
				Object[] params = { liste.get(i) };
				final_select = new APDU("SELECT", params, channel);
				g.write(final_select.display());
				i++;
				HashMap<String, String> pse_entry = new HashMap<>();
				// The map is renewed per candidate because decode_tlv keeps the first value of a
				// tag and would otherwise show the previous candidate's data.
				map = new HashMap<>();
				if (final_select.wasOK()) {
					decode_tlv(final_select.getResponse_data(), map);
					// A successful SELECT response must contain tag 84; the other tags fall back
					// to "Unknown".
					String adf_name = map.get("84").getValue();
					String label = map.get("50") == null ? "Unknown" : map.get("50").getValue();
					String pref_name = map.get("9F12") == null ? "Unknown" : map.get("9F12").getValue();
					String prio = map.get("87") == null ? "Unknown" : map.get("87").getValue();
					pse_entry.put("name", adf_name);
					pse_entry.put("label", label);
					pse_entry.put("preferred_name", pref_name);
					pse_entry.put("priority", prio);
					g.write("Found aplication : " + label + " [AID : " + adf_name + " | Priority : " + prio + "]\n");
					pse_file.add(pse_entry);
				}
			} while (i < liste.size());
		} else {
			if (g.mode == RMCGUI.MODE_NORMAL) {
				g.getInfoMenu().setSupportPSE(true);
			}
			decode_tlv(pse.getResponse_data(), map);
			String df_name = map.get("84").getValue();
			String sfi = map.get("88").getValue();
			String lang = map.get("5F2D") == null ? "Unknown" : map.get("5F2D").getValue();
			g.write("Successfully selected '" + df_name + "' (SFI : " + sfi + "). Preferred language : " + lang + " .");
			g.write("\nReading PSE entries : ");
			// PSE records are read from record 1 until the card stops answering OK.
			pse_file = read_PSE_records(Integer.parseInt(sfi, 16), 1, channel, g);
		}
		// select the application with the lowest priority value (highest
		// priority); entries without priority are skipped, first entry by default
		g.write("");
		// Lower priority values win, so the search starts at 255 and keeps the smallest; entries
		// without priority are ignored and index 0 is chosen when none has one.
		int highest = 255;
		int to_select = 0;
		for (int l = 0; l < pse_file.size(); l++) {
			if (!pse_file.get(l).get("priority").equalsIgnoreCase("Unknown")) {
				if (Integer.parseInt(pse_file.get(l).get("priority"), 16) < highest) {
					to_select = l;
					highest = Integer.parseInt(pse_file.get(l).get("priority"), 16);
				}
			}
		}
		if (pse_file.isEmpty()) {
			g.write("Error while selecting application : no application found.");
			return;
		}
		String adf_to_select = pse_file.get(to_select).get("name");
		g.write("Selecting application " + pse_file.get(to_select).get("label") + " (priority = " + pse_file.get(to_select).get("priority") + ")");
		Object[] params = { adf_to_select };
		final_select = new APDU("SELECT", params, channel);
		g.write(final_select.display());
		g.getCarte().setPse_file(pse_file);
		if (final_select.wasOK()) {
			// An empty SELECT response skips the GUI update but still leads to GPO below.
			if (!final_select.getResponse_data().equalsIgnoreCase("")) {
				map = new HashMap<>();
				decode_tlv(final_select.getResponse_data(), map);
				String df_name = map.get("84").getValue();
				String label = map.get("50") == null ? "Unknown" : map.get("50").getValue();
				String lang = map.get("5F2D") == null ? "Unknown" : map.get("5F2D").getValue();
				String pref_name = map.get("9F12") == null ? "Unknown" : map.get("9F12").getValue();
				String prio = map.get("87") == null ? "Unknown" : map.get("87").getValue();
				if (map.get("9F4D") != null) {
					if (g.mode == RMCGUI.MODE_NORMAL) {
						String log_entry = map.get("9F4D").getValue();
						g.getCarte().setLog_entry(log_entry);
						g.getInfoMenu().setButtons(true, false);
					}
				}
				String way = select_way == 1 ? "through candidate list." : "through PSE.";
				g.write("");
				g.write("Selected application '" + label + "' " + way);
				if (g.mode == RMCGUI.MODE_NORMAL) {
					g.getInfoMenu().setAppActive(label);
					g.getInfoMenu().setAppBasics(label, df_name.toUpperCase(), pref_name, lang, prio);
					g.buildAppSelect(label, pse_file);
				}
			}
			// API mode stops after selection; the caller then sends GPO itself.
			if (g.mode != RMCGUI.MODE_API) {
				sendGPO(channel, g);
			}
		} else {
			String reason = select_way == 1 ? "Failed using candidate list." : "Failed reding PSE.";
			g.write("Error while selecting application :" + reason);
		}
	}

	/**
	 * Selects an application given an AID. Sends directly GPO after selection.
	 * Displays results in the GUI.
	 *
	 * @param channel
	 * @param g
	 * @param aid
	 *            desired AID to select
	 * @throws CardException
	 */
	public static void selectApplication(CardChannel channel, RMCGUI g, String aid) throws CardException {
		HashMap<String, EMVTag> map = new HashMap<>();
		g.getInfoMenu().reset_app_infos();
		g.getInfoMenu().setPAN("");
		g.getInfoMenu().setCardholderName("");
		g.getInfoMenu().setExpiry("");
		g.getInfoMenu().setServiceCode("");
		g.write("\n-----------------------------------------------------------------------------------");
		g.write("\nChanging application");
		Object[] params = { aid };
		APDU select = new APDU("SELECT", params, channel);
		g.write(select.display());
		if (select.wasOK()) {
			decode_tlv(select.getResponse_data(), map);
			String df_name = map.get("84").getValue();
			String label = map.get("50") == null ? "Unknown" : map.get("50").getValue();
			String lang = map.get("5F2D") == null ? "Unknown" : map.get("5F2D").getValue();
			String pref_name = map.get("9F12") == null ? "Unknown" : map.get("9F12").getValue();
			String prio = map.get("87") == null ? "Unknown" : map.get("87").getValue();
			if (map.get("9F4D") != null) {
				String log_entry = map.get("9F4D").getValue();
				g.getCarte().setLog_entry(log_entry);
				g.getInfoMenu().setButtons(true, false);
			}
			g.write("");
			g.write("Selected application '" + label + "'.");
			g.getInfoMenu().setAppActive(label);
			g.getInfoMenu().setAppBasics(label, df_name, pref_name, lang, prio);
			sendGPO(channel, g);
		} else {
			g.write("Error while selecting application.");
		}
	}

	/**
	 * Sends READ_RECORD APDUs to all records present in the AFL.
	 * Fetches data and parse it with Track2 recognition.
	 * Also sends GET_DATA to fetch generic app data (ATC, PIN Try Counter...).
	 * If in API mode, returns a HashMap instead of displaying infos.
	 *
	 * @param afl_map AFL to read
	 * @param channel
	 * @param g
	 * @return HashMap containing infos about the card or null (if not in API mode)
	 * @throws CardException
	 * @see InfosMenu
	 */
	public static HashMap<String, String> read_AFL(ArrayList<HashMap<String, String>> afl_map, CardChannel channel, RMCGUI g) throws CardException {
		g.write("");
		g.write("\nReading application files...");
		boolean api = g.mode == RMCGUI.MODE_API;
		if (!api) {
			// Getting some generic app metadata
			ArrayList<String> tags = new ArrayList<>();
			tags.add("APPLICATION_TRANSACTION_COUNTER");
			tags.add("LAST_ONLINE_ATC_REGISTER");
			tags.add("PIN_TRY_COUNTER");
			for (String tag : tags) {
				Object[] params = { tag, true };
				APDU get_data = new APDU("GET_DATA", params, channel);
				switch (tag) {
				case "PIN_TRY_COUNTER":
					g.write("Reading PIN Try Counter...");
					if (get_data.wasOK()) {
						// Keeps only the last byte of the GET_DATA response as the counter value.
						g.getInfoMenu().setPINTryCounter(get_data.getResponse_data().substring(get_data.getResponse_data().length() - 2));
					} else {
						g.getInfoMenu().setPINTryCounter("Unknown");
					}
					break;
				case "APPLICATION_TRANSACTION_COUNTER":
					g.write("Reading Application Transaction Counter...");
					if (get_data.wasOK()) {
						// Keeps the last two bytes without spaces, e.g. a response ending "00 05"
						// gives "0005".
						g.getInfoMenu().setATC(get_data.getResponse_data().substring(get_data.getResponse_data().length() - 5).replaceAll(" ", ""));
					} else {
						g.getInfoMenu().setATC("Unknown");
					}
					break;
				case "LAST_ONLINE_ATC_REGISTER":
					g.write("Reading last Online ATC Register...");
					if (get_data.wasOK()) {
						g.getInfoMenu().setLastOnline(get_data.getResponse_data().substring(get_data.getResponse_data().length() - 5).replaceAll(" ", ""));
					} else {
						g.getInfoMenu().setLastOnline("Unknown");
					}
					break;
				default:
					break;
				}
				g.write(get_data.display());
			}
		}

		HashMap<String, String> infos = new HashMap<>();
		HashMap<String, EMVTag> map = new HashMap<>();
		g.write("");
		for (int j = 0; j < afl_map.size(); j++) {
			HashMap<String, String> entry = afl_map.get(j);
			g.write("Reading SFI #" + entry.get("nbr"));
			// First and last record numbers are hex and both are read, so "01" to "03" reads
			// records 1, 2 and 3.
			int first = Integer.parseInt(entry.get("first"), 16);
			int last = Integer.parseInt(entry.get("last"), 16);
			// Reading records
			APDU afl;
			for (int k = first; k < last + 1; k++) {
				g.write("Reading Record #" + entry.get("nbr") + "." + k);
				Object[] params = { k, Integer.parseInt(entry.get("sfi"), 16) };
				afl = new APDU("READ_RECORD", params, channel);
				g.write(afl.display());
				// One map collects every record of every SFI, so a tag present in several records
				// keeps the value from the first record read.
				decode_tlv(afl.getResponse_data(), map);
				EMVTag track2_tag = map.get("57");
				// Track2 handling
				if (track2_tag != null) {
					String track2 = track2_tag.getValue().replaceAll(" ", "");
					// Track 2 holds the PAN up to the 'D' separator, then expiry as YYMM and a
					// three-digit service code, e.g. "...D2512201..." gives expiry "2512" and
					// service code "201".
					int read = track2.indexOf('D');
					String pan = track2.substring(0, read);
					read += 1; // jump 'D'
					String expiry = track2.substring(read, read + 4);
					read += 4;
					String servicecode = track2.substring(read, read + 3);
					if (!api) {
						// The first six PAN digits are looked up in the CSV list; when absent only
						// the first digit picks a card family.
						String iin = pan.substring(0, 6);
						CSVParser par = new CSVParser("ressources/iin_bin_list.csv");
						String[] card_data = par.searchFor(iin, 0);
						if (card_data != null) {
							g.getInfoMenu().setCardDetails(card_data[2], card_data[3], card_data[1]);
						} else {
							String card_type = "";
							switch (iin.substring(0, 1)) {
							case "3":
								card_type = "American Express";
								break;
							case "4":
								card_type = "Visa";
								break;
							case "5":
								card_type = "Mastercard";
								break;
							default:
								card_type = "Unknown";
							}
							g.getInfoMenu().setCardDetails(card_type, "Unknown", "Unknown");
						}
						g.getInfoMenu().setPAN(pan);
						g.getInfoMenu().setServiceCode(servicecode);
						// Turns YYMM into MM/YY, e.g. "2512" becomes "12/25".
						g.getInfoMenu().setExpiry(expiry.substring(2) + "/" + expiry.substring(0, 2));
					} else {
						// In API mode the values are overwritten on each record that carries track
						// 2, so the last such record wins.
						infos.put("pan", pan);
						infos.put("date_expiration", expiry);
						infos.put("icvv", "000");
						String type = "Generic Card";
						if (pan.startsWith("4")) {
							type = "VISA";
						} else if (pan.startsWith("5")) {
							type = "MASTERCARD";
						}
						infos.put("type", type);
					}
				} else {
					if (!api) {
						InfosMenu i = g.getInfoMenu();
						if (!i.card_data_filled()) {
							i.setPAN("Indisponible");
							i.setExpiry("Indisponible");
							i.setServiceCode("Indisponible");
						}
					} else {
						// dummy test values here for tests from API
						infos.put("pan", "4976000000000001");
						infos.put("date_expiration", "12/99");
						infos.put("icvv", "000");
						infos.put("type", "VISA");
					}
				}
				String name = map.get("5F20") == null ? "Unknown" : map.get("5F20").getValue();
				if (!api) {
					if (!g.getInfoMenu().cardholder_name_filled()) {
						g.getInfoMenu().setCardholderName(name);
					}
				} else {
					if (name.equalsIgnoreCase("Unknown")) {
						name = "SAMPLE HOLDER";
					}
					infos.put("cardholder", name);
				}
			}
		}
		if (!api) {
			int rang = 0;
			int nb = 0;
			// Counts first so the table array has exact size; TYPE_TLV entries are templates and are
			// left out of the table.
			for (EMVTag t : map.values()) {
				if (t.getTag().getType() != EMVTags.TYPE_TLV) {
					nb++;
				}
			}
			Object[][] data = new Object[nb][2];
			Object[] header = new Object[2];
			for (EMVTag t : map.values()) {
				if (t.getTag().getType() != EMVTags.TYPE_TLV) {
					data[rang][0] = t.getTag().getName();
					data[rang][1] = t.getValue();
					rang++;
				}
			}
			header[0] = "Tag";
			header[1] = "Value";
			g.getCarte().setMap(map);
			g.createDetails(data, header);
			g.getInfoMenu().setButtons(g.getInfoMenu().getHisto_button().isEnabled(), true);
			return null;
		} else {
			return infos;
		}
	}

	/**
	 * Sends a GET_PROCESSING_OPTIONS command to the card.
	 * Parses and displays result in the GUI (or returns the AFL if not in normal mode)
	 *
	 * @param channel
	 * @param g
	 * @return AFL (if not in normal mode)
	 * @throws CardException
	 */
	public static ArrayList<HashMap<String, String>> sendGPO(CardChannel channel, RMCGUI g) throws CardException {
		HashMap<String, EMVTag> map = new HashMap<>();
		g.write("\nSending GPO...");
		APDU gpo = new APDU("GET_PROCESSING_OPTIONS", null, channel);
		g.write(gpo.display());
		if (gpo.wasOK()) {
			decode_tlv(gpo.getResponse_data(), map);
			if (map.get("77") != null || map.get("80") != null) {
				String aip = "", afl = "";
				// Format 2 is a template 77 holding the AIP in tag 82 and the AFL in tag 94.
				if (map.get("77") != null) { // AIP & AFL full (FORMAT 2)
					aip = map.get("82").getValue();
					afl = map.get("94").getValue().replaceAll(" ", "");
				} else { // only AIP and AFL (FORMAT 1)
					// Format 1 puts a two-byte AIP (four hex characters) first and the AFL after
					// it, all inside tag 80.
					aip = map.get("80").getValue().replaceAll(" ", "").substring(0, 4);
					afl = map.get("80").getValue().replaceAll(" ", "").substring(4);
				}
				// GUI app info
				String aip_bits = strTo8bits(aip.substring(0, 2));
				if (g.mode == RMCGUI.MODE_NORMAL) {
					g.getInfoMenu().setAppDetails(aip_bits);
				}
				// building AFL (file content of each SFI)
				int count = afl.length() / 8;
				String sfi_bits, afl_part, sfi;
				ArrayList<HashMap<String, String>> afl_map = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					HashMap<String, String> entry = new HashMap<>();
					afl_part = afl.substring(8 * i, 8 * (i + 1));
					sfi_bits = strTo8bits(afl_part.substring(0, 2));
					// The SFI is the upper five bits of the first byte; adding 256 and dropping
					// the first digit gives two zero-padded hex digits, e.g. "10" gives bits
					// "00010", 2, then "102", then "02".
					sfi = Integer.toHexString(256 + Integer.parseInt(sfi_bits.substring(0, 5), 2)).substring(1);
					entry.put("nbr", String.valueOf(i));
					entry.put("sfi", sfi); // short File Identifier (upper 5 bits
					// of first byte of AFL)
					entry.put("first", afl_part.substring(2, 4)); // Record number
					// to start
					entry.put("last", afl_part.substring(4, 6)); // Record number to
					// end
					entry.put("offline_auth_rec_number", afl_part.substring(6, 8)); // Number
					// of
					// records
					// used
					// for
					// offline
					// data
					// authentication.
					afl_map.add(entry);
				}
				// Sending AFL to next step
				if (g.mode == RMCGUI.MODE_NORMAL) {
					g.shareAFL(afl_map);
				} else {
					// Only outside normal mode is the AFL returned; in normal mode it goes to the
					// GUI and null is returned, as on any failure.
					return afl_map;
				}
			} else {
				g.write("GPO not supported.");
			}
		} else {
			g.write("Failed sending GET_PROCESSING_OPTIONS (SW = " + gpo.getSW() + ")");
		}
		return null;
	}

	/**
	 * Reads log files and displays result in the GUI in a table format.
	 *
	 * @param channel
	 * @param g
	 * @throws CardException
	 */
	public static void readLog(CardChannel channel, RMCGUI g) throws CardException {
		// The log entry value holds the log SFI in its first byte and the number of records in the
		// second.
		String entry_log = g.getCarte().getLog_entry().replaceAll(" ", "");
		int sfi = Integer.parseInt(entry_log.substring(0, 2), 16);
		int nb = Integer.parseInt(entry_log.substring(2, 4), 16);

		Object[] params = { "LOG_FORMAT", false };
		// getting Log Format
		g.write("\nReading Log Format...\n");
		APDU get_log_format = new APDU("GET_DATA", params, channel);
		g.write(get_log_format.display());
		if (get_log_format.wasOK()) {
			LinkedHashMap<String, String> log_format = new LinkedHashMap<>();
			HashMap<String, EMVTag> map = new HashMap<>();
			decode_tlv(get_log_format.getResponse_data(), map);
			LinkedHashMap<String, AbstractEMVTag> tags = EMVTags.getTags();
			// decoding Log Format
			String tag_name;
			int current = 0;
			// Only the first tag of the Log Format response is read; its value is a list of tag
			// and length pairs.
			String[] template = map.get(map.keySet().iterator().next()).getValue().split(" ");
			do {
				tag_name = template[current];
				// Tags unknown as one byte take the next byte too, as in decode_tlv.
				if (tags.get(tag_name) == null) {
					tag_name += template[current + 1];
					current++;
				}
				String length = template[current + 1];
				log_format.put(tag_name, length);
				current = current + 2;
			} while (current < template.length);
			g.write("Got Log Format.\n");
			ArrayList<LinkedHashMap<String, String>> logs = new ArrayList<>();
			APDU log_entry = null;
			// building Log File
			for (int i = 1; i < nb + 1; i++) {
				params = new Object[] { i, sfi, true };
				log_entry = new APDU("READ_RECORD", params, channel);
				if (log_entry.wasOK()) {
					LinkedHashMap<String, String> entry = decode_log_entry(log_entry.getResponse_data(), log_format);
					logs.add(entry);
				}
			}
			g.write(logs.size() + " log entries read.");
			if (logs.isEmpty()) {
				return;
			}
			// Putting result in table
			Object[][] data = new Object[logs.size()][logs.get(0).size() + 1];
			Object[] headers = new Object[logs.get(0).size() + 1];
			for (int i = 0; i < logs.size(); i++) {
				if (i == 0) {
					headers[0] = "No";
					int j = 1;
					for (String t : logs.get(i).keySet()) {
						headers[j] = t;
						j++;
					}
				}
				Object[] content = new Object[logs.get(i).size() + 1];
				for (int j = 0; j < headers.length; j++) {
					if (j == 0) {
						content[j] = "" + (i + 1);
					} else {
						content[j] = logs.get(i).get(headers[j]);
					}
				}
				data[i] = content;
			}
			g.createHisto(data, headers);
		} else {
			g.write("Unable to read log file.");
		}
	}

	/**
	 * Reads PSE record per record until the card stops answering OK.
	 *
	 * @param sfi
	 * @param rec_number
	 * @param channel
	 * @param g
	 * @return
	 * @throws CardException
	 */
	public static ArrayList<HashMap<String, String>> read_PSE_records(int sfi, int rec_number, CardChannel channel, RMCGUI g) throws CardException {
		HashMap<String, EMVTag> map = null;
		APDU pse_record = null;
		ArrayList<HashMap<String, String>> pse = new ArrayList<>();
		int next = 0;
		do {
			g.write("Reading record #" + (rec_number + next));
			Object[] params = { rec_number + next, sfi };
			pse_record = new APDU("READ_RECORD", params, channel);
			g.write(pse_record.display());
			if (pse_record.wasOK()) {
				map = new HashMap<>();
				decode_tlv(pse_record.getResponse_data(), map);
				// Each PSE record must contain tags 4F and 50; 9F12 and 87 fall back to "Unknown".
				String adf_name = map.get("4F").getValue();
				String app_label = map.get("50").getValue();
				String app_pref_name = map.get("9F12") != null ? map.get("9F12").getValue() : "Unknown";
				String app_priority = map.get("87") != null ? map.get("87").getValue() : "Unknown";
				HashMap<String, String> pse_entry = new HashMap<>();
				pse_entry.put("name", adf_name);
				pse_entry.put("label", app_label);
				pse_entry.put("preferred_name", app_pref_name);
				pse_entry.put("priority", app_priority);
				pse.add(pse_entry);
				g.write("Found aplication : " + app_label + " [AID : " + adf_name + " | Priority : " + app_priority + "]\n");
			} else {
				g.write("End of PSE. \n");
			}
			next++;
		} while (pse_record.wasOK());
		return pse;
	}

	/**
	 * Simple methods.
	 * TODO: move in a "converter" class.
	 *
	 */
	public static String byteToHexString(byte b) {
		return byteArrayToHexString(new byte[] { b });
	}

	public static String byteArrayToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xff turns negative bytes into 0 to 255 before conversion.
			int v = b[i] & 0xff;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		StringBuilder str = new StringBuilder(sb.toString().toUpperCase());
		// Spaces go in from the end so earlier indices stay valid, e.g. "0AFF" becomes "0A FF".
		for (int idx = str.length() - 2; idx > 0; idx = idx - 2) {
			str.insert(idx, " ");
		}
		return str.toString();
	}

	public static byte[] hexStringToByteArray(String s) {
		// Expects hex digits without spaces and of even length; an odd length makes charAt(i + 1)
		// throw.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Converts a string of hex into a string of its ASCII value
	 *
	 * @param hex
	 *            string to convert
	 * @return ASCII value
	 */
	public static String convertHexToString(String hex) {
		hex = hex.replaceAll(" ", "");
		StringBuilder sb = new StringBuilder();

		// An odd trailing hex digit is ignored, since the loop stops before len - 1.
		for (int i = 0; i < hex.length() - 1; i += 2) {
			String output = hex.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			sb.append((char) decimal);
		}
		return sb.toString();
	}

	/**
	 * Converts a string (of hex) into an equivalent of bits.
	 *
	 * @param s
	 *            string to convert
	 * @return converted value
	 */
	public static String strTo4bits(String s) {
		// Adding 16 forces five binary digits and substring(1) keeps four with leading zeros, e.g.
		// "5" gives 21, "10101", "0101"; s must be a single hex digit.
		return Integer.toBinaryString(Integer.parseInt(s, 16) + 16).substring(1);
	}

	public static String strTo8bits(String s) {
		// Needs exactly two hex digits, e.g. "94" gives "10010100".
		return strTo4bits(s.substring(0, 1)) + strTo4bits(s.substring(1));
	}

	public static String convertStringToHex(String str) {
		char[] chars = str.toCharArray();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			hex.append(Integer.toHexString(chars[i]));
		}
		return hex.toString();
	}

	/**
	 * Decodes TLV coded data (usually in response to a GET_PROCESSING_OPTIONS
	 * command). Takes a string (not a byte array) into input, and decodes it
	 * recursively with respect to the tags and length bytes in the string.
	 * Stores the result in a dynamically built map.
	 *
	 * @param apdu
	 *            received data in response of a GET command
	 * @param map
	 *            result map where each key is one of the received tag and the
	 *            value is the decoded received value.
	 */
	public static void decode_tlv(String apdu, HashMap<String, EMVTag> map) {
		LinkedHashMap<String, AbstractEMVTag> tags = EMVTags.getTags();
		// Tags are looked up one byte first; a byte not found in the tag table is joined with the
		// next byte to form a two-byte tag such as "9F12", so the table must hold every one-byte
		// tag expected here.
		String[] bytes = apdu.split(" ");
		String tag_name;
		int current = 0, length, i, nb = 1;
		do {
			tag_name = bytes[current];
			if (tags.get(tag_name) == null) {
				tag_name += bytes[current + 1];
				current++;
			}
			AbstractEMVTag t = tags.get(tag_name);
			String val = "";
			String len = bytes[current + 1];
			length = 0;
			nb = 1;
			// if length coded in more than one byte
			if (Integer.parseInt(len.substring(0, 1)) >= 8) {
				String bitmask = Integer.toBinaryString(Integer.parseInt(len.substring(0, 1))) + Integer.toBinaryString(Integer.parseInt(len.substring(1, 2)));
				// find number of bytes making length field
				nb = Integer.parseInt(bitmask.substring(1), 2);
				current++;
				if (nb != 1) {
					String total = "";
					for (i = 0; i < nb; i++) {
						total += bytes[current + 1];
						if (i < nb - 1) {
							current++;
						}
					}
					length = Integer.parseInt(total, 16);
				} else {
					length = Integer.parseInt(bytes[current + 1], 16);
				}
			} else {
				// nothing to change for nb and adding field length to result
				length = Integer.parseInt(bytes[current + 1], 16);
			}
			// The value is copied only when enough bytes remain; otherwise val stays empty and the
			// tag is stored with an empty value.
			if (bytes.length >= current + nb + length) {
				current += 2;
				for (i = 0; i < length; i++) {
					val += bytes[current + i];
					if (i != length - 1) {
						val += " ";
					}
				}
			}
			if (t != null) {
				switch (t.getType()) {
				case EMVTags.TYPE_TLV:
					// Constructed templates are decoded recursively into the same map, so nested
					// tags sit beside their parent rather than under it.
					decode_tlv(val, map);
					break;
				case EMVTags.TYPE_DATE:
					String[] vals = val.split(" ");
					// inverts the bytes order and separates them with '/'
					val = "";
					// Reverses byte order with '/' between bytes, e.g. "25 12 31" becomes
					// "31/12/25".
					for (i = vals.length - 1; i >= 0; i--) {
						val += vals[i];
						if (i != 0) {
							val += "/";
						}
					}
					break;
				case EMVTags.TYPE_TEXT:
					// hex result to ascii value
					val = convertHexToString(val.replaceAll(" ", ""));
					break;
				case EMVTags.TYPE_AMOUNT:
					// remove first zero before real number
					val = val.replaceFirst("^0+(?!$)", "");
					break;
				case EMVTags.TYPE_TEXT_LIST:
					// puts in ASCII, then separates each pair of characters
					// with commas
					val = convertHexToString(val.replaceAll(" ", ""));
					// Splits the ASCII text into two-character codes, e.g. hex "656E6672" gives
					// "enfr", then "en,fr".
					String[] tmp = val.split("(?<=\\G..)");
					val = "";
					for (i = 0; i < tmp.length; i++) {
						val += tmp[i];
						if (i < tmp.length - 1) {
							val += ",";
						}
					}
					break;
				case EMVTags.TYPE_NUMERIC:
					// hex result
					val = val.replaceAll(" ", "");
					break;
				case EMVTags.TYPE_COUNTRY:
					// country code handling
					val = EMVTags.decode_country(val.replaceAll(" ", ""));
					break;
				case EMVTags.TYPE_CURRENCY:
					// currency code handling
					val = EMVTags.decode_currency(val.replaceAll(" ", ""));
					break;
				default:
					break;
				}
				if (tag_name.equalsIgnoreCase("9F07")) {
					// Application Usage Control decoding
					val = EMVTags.decode_AUC(val);
				}
				EMVTag ta = new EMVTag(t, len, val);
				// The first occurrence of a tag wins, so callers that decode several responses
				// into one map keep the earliest value; callers reset the map when they need a
				// fresh result.
				if (map.get(tag_name) == null) {
					map.put(tag_name, ta);
				}
			}
			// Unknown tags are skipped but still advance by their length, which keeps the walk
			// aligned with later tags.
			current = current + length;
		} while (current < bytes.length);
	}

	/**
	 * Simplified parser for log entries.
	 *
	 * @param entry
	 *            content of the entry to decode
	 * @param log_format
	 *            Log Format received from the card (containing tag values and their length)
	 * @return LinkedHashMap containing all tag names with their values.
	 */
	public static LinkedHashMap<String, String> decode_log_entry(String entry, LinkedHashMap<String, String> log_format) {
		LinkedHashMap<String, String> entry_data = new LinkedHashMap<String, String>();
		LinkedHashMap<String, AbstractEMVTag> tags = EMVTags.getTags();
		Iterator<Map.Entry<String, String>> it = log_format.entrySet().iterator();
		Map.Entry<String, String> t;
		String data = entry.replaceAll(" ", "");
		int current = 0;
		while (it.hasNext()) {
			t = it.next();
			// Every tag in the Log Format must exist in the tag table, or getName throws.
			String tag_name = tags.get(t.getKey()).getName();
			// Lengths in the Log Format are bytes, doubled here to index the space-free hex
			// string.
			int length = 2 * Integer.parseInt(t.getValue(), 16);
			String val = data.substring(current, current + length);
			switch (tags.get(t.getKey()).getType()) {
			case EMVTags.TYPE_DATE:
				String[] temp = val.split("(?<=\\G..)");
				// inverts the bytes order and separates them with '/'
				val = "";
				for (int i = temp.length - 1; i >= 0; i--) {
					val += temp[i];
					if (i != 0) {
						val += "/";
					}
				}
				break;
			case EMVTags.TYPE_TEXT:
				val = convertHexToString(val);
				break;
			case EMVTags.TYPE_AMOUNT:
				val = val.replaceFirst("^0+(?=\\d{2})", "");
				int l = val.length();
				// Puts a comma before the last two digits, e.g. "000000001500" becomes "1500",
				// then "15,00".
				val = val.substring(0, l - 2) + "," + val.substring(l - 2);
				break;
			case EMVTags.TYPE_TEXT_LIST:
				val = convertHexToString(val);
				// separates each pair of characters with commas
				String[] tmp = val.split("(?<=\\G..)");
				val = "";
				for (int i = 0; i < tmp.length; i++) {
					val += tmp[i];
					if (i < tmp.length - 1) {
						val += ",";
					}
				}
				break;
			case EMVTags.TYPE_COUNTRY:
				// country code handling
				val = EMVTags.decode_country(val);
				break;
			case EMVTags.TYPE_CURRENCY:
				// currency code handling
				val = EMVTags.decode_currency(val);
				break;
			default:
				break;
			}
			current += length;
			entry_data.put(tag_name, val);
		}
		return entry_data;
	}

	/**
	 * Verifies in plaintext without any protection. Should NEVER be used in an
	 * environment where the PIN could be eavesdropped (GSM, open public place,
	 * ...)
	 *
	 * @param pin
	 *            PIN to verify
	 * @param channel
	 * @param g
	 * @throws CardException
	 */
	public static void verifyPin(String pin, CardChannel channel, RMCGUI g) throws CardException {
		g.write("\nVerifying plaintext PIN...");
		Object[] p = { pin };
		APDU verify = new APDU("VERIFY", p, channel);
		g.write(verify.display());
		if (verify.wasOK()) {
			g.write("PIN was successfully checked");
		} else {
			g.write("Failed verifying PIN. \nCHECK PTC BEFORE TRYING AGAIN !!!");
			// A failed VERIFY stops further PIN entry in the GUI.
			g.stopPIN();
		}
	}

	/**
	 * Method for getting challenge. TODO: not finished
	 *
	 * @param channel
	 * @param g
	 * @return
	 */
	public static String getChallenge(CardChannel channel, RMCGUI g) {
		g.write("\nSending GET_CHALLENGE command...");
		APDU getC = new APDU("GET_CHALLENGE", null, channel);
		g.write(getC.display());
		if (!getC.wasOK()) {
			g.write("Failed GET_CHALLENGE.");
		}
		// The response data is returned even when the command failed.
		return getC.getResponse_data();
	}

	/**
	 * Sends an INTERNAL_AUTHENTICATE command with the given random value. TODO: needs improvements
	 *
	 * @param random
	 *            hex value for the random
	 * @param channel
	 * @param g
	 */
	public static void internal_authenticate(String random, CardChannel channel, RMCGUI g) {
		g.write("\nSending INTERNAL_AUTHENTICATE to retrieve signed hash of " + random + "...");
		Object[] params = { random };
		APDU internal_auth = new APDU("INTERNAL_AUTHENTICATE", params, channel);
		g.write(internal_auth.display());
		if (!internal_auth.wasOK()) {
			g.write("Failed internal authentication.");
		}
	}

}
