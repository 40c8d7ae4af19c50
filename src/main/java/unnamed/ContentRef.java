/*
 * Holds a key and an optional name that serialise as a long followed by a flag-prefixed string in
 * Track's format. The static writeRef and readRef add a leading boolean, so a null reference
 * round-trips as null. A fresh instance starts with key -1 and no name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ContentRef {
	private long key;
	private String name;

	public ContentRef() {
		key = -1;
	}

	public void write(DataOutputStream dout) throws IOException {
		dout.writeLong(key);
		Track.writeOptionalString(name, dout);
	}
	private void read(DataInputStream din) throws IOException {
		setKey(din.readLong());
		setName(Track.readOptionalString(din));
	}

	public static void writeRef(ContentRef ref, DataOutputStream dout) throws IOException {
		dout.writeBoolean(ref != null);
		if (ref != null ) {
			ref.write(dout);
		}
	}
	public static ContentRef readRef(DataInputStream din) throws IOException {
		if (din.readBoolean()) {
			ContentRef ref;
			ref = new ContentRef();
			ref.read(din);
			return ref;
		} else {
			return null;
		}
			
	}

	public void setKey(long key) { this.key = key; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String toString() {
		return getName();
	}
}
