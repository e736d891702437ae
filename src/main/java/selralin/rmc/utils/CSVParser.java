package selralin.rmc.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * The Class CSVParser.
 */
public class CSVParser {

	/** The filename. */
	private String filename;

	/**
	 * Instantiates a new CSV parser.
	 *
	 * @param filename the filename
	 */
	public CSVParser(String filename){
		this.filename = filename;
	}

	/**
	 * Search the file for an entry
	 *
	 * @param s the string to search for
	 * @param colNum the number of the column to search in
	 * @return the line which contains the string
	 */
	public String[] searchFor(String s, int colNum){
		String csvFile = this.filename;
		BufferedReader br = null;
		String line = "";
		String csvSplitBy = ";";
		String[] to_return = null;

		try {

			br = new BufferedReader(new FileReader(csvFile));
			// Every line is read and a later match overwrites an earlier one, so the last matching
			// line is returned, or null when none matches or the file cannot be read.
			while ((line = br.readLine()) != null) {
				// Fields are split on semicolons with no quote handling; empty trailing fields are
				// kept, and a line too short for the column is skipped.
				String[] data = line.split(csvSplitBy, -1);

				// Verify the entry
				if(data.length > colNum && data[colNum].equalsIgnoreCase(s)){
					to_return = data;
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return to_return;
	}

}
