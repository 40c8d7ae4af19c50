package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Product metadata bean containing vendor and item information
 */
public class ProductBean {

	/**
	 * Initializes bean
	 */
	public ProductBean() {
		super();
		// Capacity 1 keeps an empty bean small; write() and read() both rely on items never being
		// null.
		this.items = new Vector(1);
	}

	/** Writes bean to stream
	 * @param out output stream
	 * @throws IOException 
	 */
	public void write(DataOutputStream out) throws IOException {
		
		// write format version
		out.writeShort(1);
		
		// write basic fields
		out.writeLong(this.productId);
		// Field order here is the wire format: version, id, title, vendor, item count, items.
		// read() must consume them in the same order.
		Track.writeOptionalString(this.title, out);
		Track.writeOptionalString(this.vendor, out);
		
		// write items
		out.writeInt(this.items.size());
		for (int i = 0; i < this.items.size(); i++) {
			Track.writeOptionalString((String)this.getItems().elementAt(i), out);
		}
	}
	
	/** Reads bean from stream
	 * @param in input stream
	 * @throws IOException 
	 */
	public void read(DataInputStream in) throws IOException {
		
		// check format version
		int format = in.readShort();
		// Only format 1 is understood, matching the version short written by write().
		if (format != 1) throw new IOException("Unsupported product bean format (" + format + ")");
		
		// get basic fields
		this.setProductId(in.readLong());
		this.setTitle(Track.readOptionalString(in));
		this.setVendor(Track.readOptionalString(in));

		// get items
		int count = in.readInt();
		// A count of 0 or a negative count still gives a valid vector, and a negative count adds
		// no items. Any items held before are replaced.
		this.items = new Vector(count < 1 ? 1 : count);
		for (int i = 0; i < count; i++) {
			this.addItem(Track.readOptionalString(in));
		}
	}

	/**
	 * @param productId The productId to set.
	 */
	public void setProductId(long productId) {
		this.productId = productId;
	}
	/**
	 * @param title The title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @param vendor The vendor to set.
	 */
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	
	/**
	 * @return Returns the items.
	 */
	public Vector getItems() {
		return items;
	}
	
	/**
	 * @param item The item to add.
	 */
	public void addItem(String item) {
		this.items.addElement(item);
	}

	/**
	 * Product identification number
	 */
	private long productId;
	
	/**
	 * Title
	 */
	private String title;
	
	/**
	 * Vendor
	 */
	private String vendor;
	
	/**
	 * Items
	 */
	private Vector items;
}
