/*
 * Holds a track's metadata and serialises it in a versioned binary format, in which each optional
 * string and reference carries a leading presence flag. read replaces the four lists wholesale,
 * but it overwrites the product reference only for format 2. loadData prefers the inline base64
 * art and otherwise downloads the URL with fetch. fetch checks a static downloading flag between
 * chunks and returns null once that flag reads false.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Metadata for one track and its cover art, which is either base64 data held inline or a URL to
 * fetch. It round-trips through write/read.
 */
public class Track {


	private long id;
	private int rank;
	private String title;
	private String subtitle;
	private String encodedData;
	private String url;
	private ContentRef label;
	private ContentRef genre;
	private ContentRef subGenre;
	private ContentRef product;

	private Vector artists = new Vector(1);
	private Vector links;
	private Vector addOns = new Vector(0);
	private Vector products = new Vector(0);

	private String thumbArtData;
	private String thumbArtUrl;
	private String shareLanguage;
	private String shareMessage;

	/**
	 * fetch sets this to true and checks it before each chunk is buffered; volatile makes a change
	 * from another thread visible to that loop.
	 */
	private static volatile boolean downloading = false;

	public Track() {
		links = new Vector(0);
		rank = 0;
	}


	/**
	 * Always writes format 2. The field order must match read exactly: id, four optional
	 * strings, four refs (product first), four counted lists, rank, then four more optional
	 * strings.
	 */
	public void write(DataOutputStream dout) throws IOException {
		dout.writeShort(2);
		dout.writeLong(id);
		writeOptionalString(title, dout);
		writeOptionalString(subtitle, dout);
		writeOptionalString(encodedData, dout);
		writeOptionalString(url, dout);
		ContentRef.writeRef(product, dout);
		ContentRef.writeRef(label, dout);
		ContentRef.writeRef(genre, dout);
		ContentRef.writeRef(subGenre, dout);
		dout.writeInt(artists.size());
		for (int i=0; i<artists.size(); i++) {
			((ArtistBean)artists.elementAt(i)).write(dout);
		}
		dout.writeInt(links.size());
		for (int i=0; i<links.size(); i++) {
			((LinkBean)links.elementAt(i)).write(dout);
		}
		dout.writeInt(products.size());
		for (int i=0; i<products.size(); i++) {
			((ProductBean)products.elementAt(i)).write(dout);
		}
		dout.writeInt(addOns.size());
		for (int i=0; i<addOns.size(); i++) {
			((AddonBean)addOns.elementAt(i)).write(dout);
		}
		dout.writeInt(rank);
		writeOptionalString(thumbArtData, dout);
		writeOptionalString(thumbArtUrl, dout);
		writeOptionalString(shareLanguage, dout);
		writeOptionalString(shareMessage, dout);

	}
	/**
	 * Accepts formats 1 and 2. Format 1 has no product ref, so product keeps its current
	 * value. Any other format throws Error rather than IOException.
	 */
	public void read(DataInputStream din) throws IOException {
		short format = din.readShort();
		if ((format == 1) || (format == 2)) {

			setId(din.readLong());
			setTitle(readOptionalString(din));
			setSubtitle(readOptionalString(din));
			setEncodedData(readOptionalString(din));
			setUrl(readOptionalString(din));
			if (format == 2) {
				setProduct(ContentRef.readRef(din));
			}
			setLabel(ContentRef.readRef(din));
			setGenre(ContentRef.readRef(din));
			setSubGenre(ContentRef.readRef(din));
			int n;
			n = din.readInt();
			// A negative or zero artist count still gives capacity 1 and adds no artists, whereas
			// the other lists pass the count straight to Vector, which throws
			// IllegalArgumentException when it is negative.
			artists = new Vector(n < 1 ? 1 : n);
			for (int i=0; i<n; i++) {
				ArtistBean bean;
				bean = new ArtistBean();
				bean.read(din);
				addArtist(bean);
			}
			n = din.readInt();
			links = new Vector(n);
			for (int i=0; i<n; i++) {
				LinkBean bean;
				bean = new LinkBean();
				bean.read(din);
				addLink(bean);
			}
			n = din.readInt();
			products = new Vector(n);
			for (int i=0; i<n; i++) {
				ProductBean bean;
				bean = new ProductBean();
				bean.read(din);
				addProduct(bean);
			}
			n = din.readInt();
			addOns = new Vector(n);
			for (int i=0; i<n; i++) {
				AddonBean bean;
				bean = new AddonBean();
				bean.read(din);
				addAddOn(bean);
			}
			setRank(din.readInt());
			setThumbArtData(readOptionalString(din));
			setThumbArtUrl(readOptionalString(din));
			setShareLanguage(readOptionalString(din));
			setShareMessage(readOptionalString(din));
		} else {
			throw new Error("Unsupported track bean format ("+format+")");
		}
	}
	public void setId(long id) { this.id = id; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
	public void addArtist(ArtistBean bean) { artists.addElement(bean); }

	/**
	 * Joins the names with " / ", so artists A and B give "A / B"; an empty list gives an empty
	 * string.
	 */
	public String getArtistNames() {
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<artists.size(); i++) {
			if (i > 0) buf.append(" / ");
			buf.append(((ArtistBean)artists.elementAt(i)).getName());
		}
		return buf.toString();
	}

	public void setRank(int rank) { this.rank = rank; }
	public void setLabel(ContentRef label) { this.label = label; }
	public void setProduct(ContentRef product) { this.product = product; }
	public void setGenre(ContentRef genre) { this.genre = genre; }
	public void setSubGenre(ContentRef subGenre) { this.subGenre = subGenre; }

	public int getAddOnCount() { return addOns.size(); }
	public void addAddOn(AddonBean addOn) { addOns.addElement(addOn); }
	public AddonBean getAddOn(int idx) {return (AddonBean)addOns.elementAt(idx); }
	public void addProduct(ProductBean prod) { products.addElement(prod); }
	public void addLink(LinkBean link) { links.addElement(link); }
	public void setEncodedData(String encodedData) { this.encodedData = encodedData; }
	public void setUrl(String url) { this.url = url; }
	public void setThumbArtData(String thumbArtData) { this.thumbArtData = thumbArtData; }
	public void setThumbArtUrl(String thumbArtUrl) { this.thumbArtUrl = thumbArtUrl; }

	/**
	 * Inline data takes priority over the URL when both are present.
	 */
	public String getSourceType() {
		if (encodedData != null) {
			return "base64";
		} else if (url != null) {
			return "url";
		} else {
			return "none";
		}	
	}
	
	/**
	 * If decoding throws, the inline data is dropped, so this call and later ones go straight to
	 * the URL; a null URL then yields null.
	 */
	public byte[] loadData() {
		if (encodedData != null) {
			try {
				return Base64.decode(encodedData.getBytes());
			} catch(Throwable t) {

				t.printStackTrace();
				encodedData = null;
			}
		}
		return fetch(url);
	}

	/**
	 * Only a 200 response gives data. Any other code, an Is-Default header of true, a downloading
	 * flag that reads false or any throwable returns null, and the finally block closes the stream
	 * and connection, ignoring errors on close.
	 */
	public static byte[] fetch(String source) {
		if (source == null) return null;
		downloading = true;
		HttpConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpConnection)Connector.open(source);
			// Asks the server to close the connection after this response.
			conn.setRequestProperty("Connection", "close");
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpConnection.HTTP_OK) {
				String isDefault = conn.getHeaderField("Is-Default");
				if (isDefault != null && isDefault.equalsIgnoreCase("true")) {
					return null;
				}
				int len = (int)conn.getLength();
				in = conn.openInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int read;
				byte[] data = new byte[256];
				read = 0;
				// Each pass writes the previous chunk before reading the next, so the first pass
				// writes zero bytes and the final -1 read is never written.
				do {
					if (!downloading) {
						return null;
					}
					buffer.write(data, 0, read);
					read = in.read(data);
				} while(read != -1);
				return buffer.toByteArray();
			}
		} catch (IOException e) {
			Log.logError("<image> = IOE", e);
		} catch (Throwable t) {
			Log.logError("<image> = TH", t);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
				}
				in = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException ioe) {
				}
				conn = null;
			}
		}
		return null;
	}

	/**
	 * A null title is appended as the text "null".
	 */
	public String getDisplayName() {
		StringBuffer buf = new StringBuffer();
		buf.append(title);
		if (subtitle != null) {
			// A subtitle already wrapped in ( or [ follows after a space, e.g. "Song [Live]".
			// Otherwise it is parenthesised, e.g. "Song (Band)".
			if (subtitle.startsWith("(") || subtitle.startsWith("[")) {
				buf.append(" ");
				buf.append(subtitle);
			} else {
				buf.append(" (");
				buf.append(subtitle);
				buf.append(")");
			}
		}
		return buf.toString();
	}

	public void setShareLanguage(String shareLanguage) { this.shareLanguage = shareLanguage; }
	public void setShareMessage(String shareMessage) { this.shareMessage = shareMessage; }

	/**
	 * The flag comes before writeUTF's own length prefix, so null and the empty string stay
	 * distinct.
	 */
	public static String readOptionalString(DataInputStream din) throws IOException {
		String value = null;
		if (din.readBoolean()) {
			value = din.readUTF();
		}
		return value;
	}
	/**
	 * writeUTF throws UTFDataFormatException when the string's encoded form exceeds 65535 bytes.
	 */
	public static void writeOptionalString(String str, DataOutputStream dout) throws IOException {
		if (str == null) {
			dout.writeBoolean(false);
		} else {
			dout.writeBoolean(true);
			dout.writeUTF(str);
		}
	}
	public String getEncodedData() {
		return encodedData;
	}
	/**
	 * After this, getSourceType and loadData fall back to the URL.
	 */
	public void clearEncodedData() {
		this.encodedData = null;
	}
}
