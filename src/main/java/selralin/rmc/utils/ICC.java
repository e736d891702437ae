package selralin.rmc.utils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;

/**
 * The ICC (Integrated Chip Card)
 */
public class ICC {

	/** The AFL */
	private ArrayList<HashMap<String, String>> afl_map = null;
	
	/** Entry in the Log */
	private String log_entry = null; // Log Entry
	
	/** The ICC instance as Card */
	private Card card = null;
	
	/** The channel as CardChannel*/
	private CardChannel channel = null;

	/** The PSE */
	private ArrayList<HashMap<String, String>> pse_file = null;
	
	/** The map which stores all the tags and their respective value */
	private HashMap<String,EMVTag> map;
	
	/**
	 * Instantiates a new ICC.
	 */
	public ICC(){
		// Every field stays null until its setter is called, so any getter on a fresh instance can
		// return null.
		this.map = null;
	}
	
	/**
	 * Gets the AFL
	 *
	 * @return the AFL
	 */
	public ArrayList<HashMap<String, String>> getAfl_map() {
		// The stored list itself is returned, so changes made by the caller show up in this ICC.
		return afl_map;
	}
	
	/**
	 * Sets the AFL
	 *
	 * @param afl_map the new AFL 
	 */
	public void setAfl_map(ArrayList<HashMap<String, String>> afl_map) {
		// Keeps the given reference, so later changes to that list by the caller are seen here.
		this.afl_map = afl_map;
	}
	
	/**
	 * Gets the log entry.
	 *
	 * @return the log entry
	 */
	public String getLog_entry() {
		return log_entry;
	}
	
	/**
	 * Sets the log entry.
	 *
	 * @param log_entry the new log entry
	 */
	public void setLog_entry(String log_entry) {
		this.log_entry = log_entry;
	}
	
	/**
	 * Gets the channel.
	 *
	 * @return the channel
	 */
	public CardChannel getChannel() {
		return channel;
	}
	
	/**
	 * Sets the channel.
	 *
	 * @param channel the new channel
	 */
	public void setChannel(CardChannel channel) {
		this.channel = channel;
	}

	/**
	 * Gets the card.
	 *
	 * @return the card
	 */
	public Card getCard() {
		return card;
	}

	/**
	 * Sets the card.
	 *
	 * @param card the new card
	 */
	public void setCard(Card card) {
		this.card = card;
	}
	
	/**
	 * Gets the PSE.
	 *
	 * @return the pSE
	 */
	public ArrayList<HashMap<String, String>> getPse_file() {
		return pse_file;
	}

	/**
	 * Sets the PSE.
	 *
	 * @param pse_file the new PSE
	 */
	public void setPse_file(ArrayList<HashMap<String, String>> pse_file) {
		this.pse_file = pse_file;
	}

	/**
	 * Gets the map.
	 *
	 * @return the map
	 */
	public HashMap<String, EMVTag> getMap() {
		// Null until setMap is called.
		return map;
	}

	/**
	 * Sets the map.
	 *
	 * @param map the new map
	 */
	public void setMap(HashMap<String, EMVTag> map) {
		this.map = map;
	}
	
}
