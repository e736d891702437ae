package selralin.rmc.utils;

/**
 * The definition of an EMV tag, as listed in EMVTags.
 */
public class AbstractEMVTag {

	/** The tag, in upper-case hex. */
	private String tag;

	/** The type, one of the EMVTags.TYPE_ codes. */
	private int type;

	/** The name. */
	private String name;

	/** The description. */
	private String description;

	/**
	 * Instantiates a new tag definition.
	 *
	 * @param tag the tag
	 * @param type the type
	 * @param name the name
	 * @param description the description
	 */
	public AbstractEMVTag(String tag, int type, String name, String description) {
		this.tag = tag;
		this.type = type;
		this.name = name;
		this.description = description;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

}
