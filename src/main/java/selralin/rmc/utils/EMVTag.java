package selralin.rmc.utils;

/**
 * One tag decoded from a card response.
 */
public class EMVTag {

	/** The tag definition. */
	private AbstractEMVTag tag;

	/** The length byte(s) as received. */
	private String length;

	/** The decoded value. */
	private String value;

	/**
	 * Instantiates a new decoded tag.
	 *
	 * @param tag the tag definition
	 * @param length the length
	 * @param value the value
	 */
	public EMVTag(AbstractEMVTag tag, String length, String value) {
		this.tag = tag;
		this.length = length;
		this.value = value;
	}

	/**
	 * Gets the tag definition.
	 *
	 * @return the tag
	 */
	public AbstractEMVTag getTag() {
		return tag;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

}
