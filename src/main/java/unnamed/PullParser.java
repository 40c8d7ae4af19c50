package unnamed;

import java.io.IOException;

/**
 * Event types returned by next() and getEventType() index EVENT_NAMES; for example, 2 is
 * START_TAG.
 */
public interface PullParser {

	/** Symbolic equivalents for event types returned by next */
	public static final String[] EVENT_NAMES = {
		"START_DOCUMENT",
		"END_DOCUMENT",
		"START_TAG",
		"END_TAG",
		"TEXT",
		"CDSECT",
		"ENTITY_REF",
		"IGNORABLE_WHITESPACE",
		"PROCESSING_INSTRUCTION",
		"COMMENT",
		"DOCDECL"
	};

	public abstract void setProperty(int name, String value, String value2) throws LocatedException;

	/**
	 * @return type of event
	 */
	public abstract int next() throws IOException, LocatedException;

	public abstract int getAttributeCount();

	/**
	 * Attributes are looked up by namespace and name together.
	 */
	public abstract String getAttributeValue(String namespace, String name);

	public abstract boolean isEmptyElementTag() throws LocatedException;

	public abstract String getName();

	public abstract String getPrefix();

	public abstract int getDepth();

	public abstract int getEventType();

	public abstract String getText();

	public abstract String nextText() throws IOException, LocatedException;

	public abstract int nextTag() throws IOException, LocatedException;

}
