/*
 * Loads the binary resource file 0 into three tables: properties keyed by Short id holding String,
 * Integer or Boolean values, styles keyed by their byte id, and image entries keyed by Short id.
 * setLocale caches the whole file in the static data array, after which openResource serves file 0
 * from memory while other numbered files still come from the classpath. Resource sections after
 * the first are applied only when their locale matches the current one. The typed getters and
 * createElement read from these tables.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;

/**
 * Holds the data from resource file 0. The constructor reads only the header and properties.
 * setLocale reads them again, then also reads styles and resources.
 */
public class StringResources {

	private Hashtable properties;

	private Hashtable styles;

	private Hashtable resources;

	private String name;

	private String versionString;

	private int[] versionNumbers;

	private Date buildDate;

	private String owner;

	private String locale;

	/**
	 * Shared by all instances; null until the first setLocale call, so until then file 0 is read
	 * from the classpath.
	 */
	private static byte[] data = null;

	public StringResources() throws IOException {
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = openResource(0);
			// printSummary true makes the header print a one-line summary; setLocale reads the same
			// header quietly.
			this.readHeader(dataInputStream, true);
			this.readProperties(dataInputStream);
		} finally {
			if (dataInputStream != null) {
				dataInputStream.close();
				dataInputStream = null;
			}
		}
	}

	public void setLocale(String locale) throws IOException {
		// The bytes are reloaded on every call, even when the locale turns out unchanged below.
		loadResourceBytes();
		FontMetrics.initMetrics();
		DataInputStream dataInputStream = null;
		// Returns when old and new locales are both null or equal; going from a set locale to null
		// still proceeds and reloads.
		if (this.locale == null) {
			if (locale == null) {
				return;
			}
		} else if (this.locale.equals(locale)) {
			return;
		}
		this.locale = locale;
		// Utils.setDebug receives true only for locales starting with zh.
		Utils.setDebug(locale != null && locale.startsWith("zh"));
		try {
			dataInputStream = openResource(0);
			this.readHeader(dataInputStream, false);
			this.readProperties(dataInputStream);
			this.readStyles(dataInputStream);
			this.readResources(dataInputStream);
		} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (Throwable e) {
				}
				dataInputStream = null;
			}
		}
	}

	/**
	 * The first pass reads to the end, a buffer at a time, to measure the file. The second pass
	 * opens the stream again, so data is sized exactly to bytesRead.
	 */
	private static void loadResourceBytes() throws IOException {
		String resPath = "/0.res";
		int bytesRead = 0;
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		try {
			// The buffer only sets the chunk size; files longer than 150000 bytes are counted over
			// several reads.
			byte[] buf = new byte[150000];
			inputStream = StringResources.class.getResourceAsStream(resPath);
			dataInputStream = new DataInputStream(inputStream);
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = dataInputStream.read(buf)) > 0; )
				bytesRead += n;
		} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (Throwable e) {
				}
				dataInputStream = null;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable e) {
				}
				inputStream = null;
			}
		}
		data = new byte[bytesRead];
		try {
			inputStream = StringResources.class.getResourceAsStream(resPath);
			// readFully fails with EOFException if this second stream yields fewer bytes than the
			// first pass counted.
			new DataInputStream(inputStream).readFully(data);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable e) {
				}
				inputStream = null;
			}
		}
	}

	public static DataInputStream openResource(int num) throws IOException {
		InputStream inputStream = null;
		if (num == 0 && data != null) {
			inputStream = new ByteArrayInputStream(data);
		} else {
			String path = new StringBuffer().append("/").append(num).append(".res").toString();
			inputStream = StringResources.class.getResourceAsStream(path);
			// getResourceAsStream gives null for a missing file, reported here as an IOException
			// carrying the path, such as /3.res.
			if (inputStream == null) {
				throw new IOException(path);
			}
		}
		return new DataInputStream(inputStream);
	}

	public Object getProperty(short id) {
		return this.properties.get(new Short(id));
	}

	public String getString(short id) {
		return (String) this.getProperty(id);
	}

	public int getInt(short id) {
		if (this.getProperty(id) == null) {
			// A missing id fails with PropertyException, and a value stored as another type fails
			// with ClassCastException. toHexString sign-extends the short, so id -1 shows as
			// 0xffffffff.
			throw new PropertyException(new StringBuffer().append("int val not found [ 0x")
					.append(Integer.toHexString(id)).append(" ]").toString());
		}
		return ((Integer) this.getProperty(id)).intValue();
	}

	public boolean getBoolean(short id) {
		Object value = this.getProperty(id);
		// Missing ids read as false, unlike getInt.
		if (value == null) {
			return false;
		}
		return ((Boolean) value).booleanValue();
	}

	public FontMetrics getStyle(byte id) {
		return (FontMetrics) this.styles.get(new Byte(id));
	}

	public ImageEntry getResource(short id) {
		ImageEntry frame = null;
		try {
			frame = (ImageEntry) this.resources.get(new Short(id));
			// Missing ids fail with an IOException, rethrown without a throws clause; id 0x2a
			// gives "missing resource 0x2a".
			if (frame == null) {
				throw new IOException(new StringBuffer().append("missing resource 0x")
						.append(Integer.toHexString(id)).toString());
			}
			return frame;
		} catch (Throwable e) {
			// the IOException leaves this method without being declared
			throw rethrowUnchecked(e);
		}
	}

	public LayoutNode createElement(short id, int anchor, int num) {
		return this.createElement(id, anchor, num, null);
	}

	public LayoutNode createElement(short id, int anchor, int num, Hashtable attrs) {
		// getResource throws for an unknown id, so no null frame reaches createFrame.
		return this.getResource(id).createFrame(this, anchor, num, attrs);
	}

	private void readHeader(DataInputStream dataInputStream, boolean printSummary) throws IOException {
		// The stream must open with the short 9600, otherwise parsing stops before anything is
		// stored.
		if (dataInputStream.readShort() != 9600) {
			throw new IOException("bad resource");
		}
		this.name = dataInputStream.readUTF();
		this.versionString = dataInputStream.readUTF();
		this.versionNumbers = new int[3];
		// readByte is signed, so stored bytes above 127 give negative version parts.
		this.versionNumbers[0] = dataInputStream.readByte();
		this.versionNumbers[1] = dataInputStream.readByte();
		this.versionNumbers[2] = dataInputStream.readByte();
		this.buildDate = new Date(dataInputStream.readLong());
		this.owner = dataInputStream.readUTF();
		if (printSummary) {
			System.out.println(new StringBuffer().append("<ROMER>  Resource [ ").append(this.name)
					.append(" ] ").append(this.versionString).append(" @ ").append(this.buildDate)
					.append(" for [ ").append(this.owner).append(" ]").toString());
		}
	}

	private void readProperties(DataInputStream dataInputStream) throws IOException {
		int total = dataInputStream.readShort();
		// The table is made once; a later pass puts into the same table, replacing equal keys and
		// keeping the rest.
		if (this.properties == null) {
			this.properties = new Hashtable(total);
		}
		for (int i = 0; i < total; i++) {
			Short key = new Short(dataInputStream.readShort());
			byte type = dataInputStream.readByte();
			switch (type) {
				case 1: {
					String str = dataInputStream.readUTF();
					this.properties.put(key, str);
					break;
				}
				case 2: {
					int val = dataInputStream.readInt();
					this.properties.put(key, new Integer(val));
					break;
				}
				case 3: {
					boolean flag = dataInputStream.readBoolean();
					this.properties.put(key, new Boolean(flag));
					break;
				}
				case 7: {
					// scrambled string: three bytes per character, middle byte ignored
					int len = dataInputStream.readByte() - 7;
					StringBuffer sb = new StringBuffer();
					for (int j = 0; j < len; j++) {
						byte c = dataInputStream.readByte();
						dataInputStream.readByte();
						sb.append((char) ((c << 4) + dataInputStream.readByte() ^ j + 107));
					}
					String s = sb.toString();
					this.properties.put(key, s);
					break;
				}
				default: {
					throw new IOException(new StringBuffer().append("bad property [ ").append(type)
							.append(" ]").toString());
				}
			}
		}
	}

	private void readStyles(DataInputStream dataInputStream) throws IOException {
		int total = dataInputStream.readShort();
		if (this.styles == null) {
			this.styles = new Hashtable(total);
		}
		for (int i = 0; i < total; i++) {
			FontMetrics style = new FontMetrics(dataInputStream);
			// Styles are keyed by their own id, so a repeated id replaces the earlier style.
			this.styles.put(style.getId(), style);
		}
	}

	private void readResources(DataInputStream dataInputStream) throws IOException {
		int total = dataInputStream.readShort();
		// Reused for entries of other locales, only so the stream advances past their bytes.
		ImageEntry scratch = null;
		for (int i = 0; i < total; i++) {
			String locale = dataInputStream.readUTF();
			int count = dataInputStream.readShort();
			boolean matchLocale = true;
			// The first section is always applied, since either resources is still null or i is 0;
			// later sections apply only when their locale matches. The table's initial size comes
			// from the first section's count.
			if (this.resources == null) {
				this.resources = new Hashtable(count);
			} else if (i > 0) {
				matchLocale = this.isLocaleMatch(locale);
			}
			for (int j = 0; j < count; j++) {
				Short key = new Short(dataInputStream.readShort());
				if (matchLocale) {
					ImageEntry imageEntry = (ImageEntry) this.resources.get(key);
					if (imageEntry == null) {
						this.resources.put(key, new ImageEntry(dataInputStream));
					} else {
						// A key seen before is passed to read on its existing entry rather than
						// replaced in the table.
						imageEntry.read(dataInputStream);
					}
				} else if (scratch == null) {
					scratch = new ImageEntry(dataInputStream);
				} else {
					scratch.read(dataInputStream);
				}
			}
		}
	}

	/**
	 * Matches exactly or as a language prefix: a current locale of pt_BR matches sections pt_BR
	 * and pt but not pt_PT.
	 */
	private boolean isLocaleMatch(String locale) {
		return this.locale != null
				&& (this.locale.equals(locale) || this.locale.startsWith(locale.concat("_")));
	}

	public boolean hasResource(short id) {
		// Before setLocale has loaded resources, every id reports absent.
		if (this.resources == null) {
			return false;
		}
		return this.resources.containsKey(new Short(id));
	}

	public String getVersion() {
		return this.versionString;
	}

	public Date getBuildDate() {
		return this.buildDate;
	}

	public String getOwner() {
		return this.owner;
	}

	/**
	 * The cast to T is erased at runtime, so the Throwable is thrown as is, checked or not; the
	 * RuntimeException return type only lets callers write throw before the call.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
