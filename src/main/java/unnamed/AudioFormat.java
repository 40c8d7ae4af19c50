package unnamed;

import java.util.Hashtable;

/**
 * Information about supported known file formats:
 * SIG, AMR, QCP, ...
 */
public class AudioFormat {

	/**
	 * Signature format
	 */
	public static final AudioFormat SIG = new AudioFormat("SIG", "sig");
	
	/**
	 * AMR format
	 */
	public static final AudioFormat AMR = new AudioFormat("AMR", "amr");
	
	/**
	 * QCELP format
	 */
	public static final AudioFormat QCELP = new AudioFormat("QCELP", "qcp");
	
	/**
	 * Converts content type to audio format
	 * @param contentType content type reported by native API
	 * @return audio format or null if unknown
	 */
	public static AudioFormat fromMimeType(String contentType) {
		// The lookup is exact and case-sensitive. A type with parameters, such as
		// "audio/amr;rate=8000", gives null.
		return contentType == null ? null : (AudioFormat) mimeTypes.get(contentType);
	}
	
	/**
	 * Checks if given format is known by this client
	 */
	public static boolean isKnown(AudioFormat format) {
		// deal with invalid data
		if (format == null) return false;

		// lookup in hashtable
		return mimeTypes.contains(format);
	}

	/**
	 * Constructs audio format
	 * @param name name
	 * @param extension extension without dot
	 */
	protected AudioFormat(String name, String extension) {
		this.name = name;
		this.extension = extension;
	}
	
	/**
	 * Gets format extension without dot
	 */
	public String getExtension() { return this.extension; }
	
	/**
	 * Gets name for example for logging
	 */
	public String toString() { return this.name; }
	
	/** Name */
	private String name;
	
	/** Default extension */
	private String extension;
	
	/** MIME types hashtable */
	private static final Hashtable mimeTypes;
	
	/** Initializes types */
	static {
		// isKnown() checks the table values by identity, so only these three constants count as
		// known, not other instances with the same name.
		Hashtable hashtable = new Hashtable();

		// init types Hashtable
		hashtable.put("audio/vnd.shazam.sig", SIG);
		// Both AMR types map to the same AMR instance, so the two are not told apart.
		hashtable.put("audio/amr-wb", AMR);
		hashtable.put("audio/amr", AMR);
		hashtable.put("audio/qcelp", QCELP);
		hashtable.put("audio/vnd.qcelp", QCELP);

		// assign to field
		mimeTypes = hashtable;
	}
}
