/*
 * Describes one entry inside a numbered resource: the resource index, the byte offset to skip to,
 * a type code and, for some types, a length and sizes, all read on construction. Each accessor
 * reopens the resource through StringResources and skips to the offset, so an entry can be read
 * any number of times and keeps no stream open between calls. toImage decodes length bytes as an
 * image, readText reads one UTF string, and createFrame reads a short-prefixed block that holds a
 * counted list of layout nodes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ImageEntry extends Component {
	private byte resourceIndex;
	private int offset;
	private byte mimeType;
	private int length;

	protected int imageWidth;
	protected int imageHeight;
	protected int width;
	protected int height;
	
	public ImageEntry(DataInputStream din) throws IOException {
		read(din);
	}

	public void read(DataInputStream din) throws IOException {

		resourceIndex = din.readByte();
		offset = din.readInt();
		mimeType = din.readByte();
		// Types 1 and 17 carry no length. 33 adds the image size, 34 adds the image size and a
		// frame size, and 49-51 add only a length. An unknown type throws, because the remaining
		// fields could not be aligned.
		switch (mimeType) {
			case 1:
			case 17:
				break;
			case 33: {
				length = din.readInt();
				imageWidth = din.readShort();
				imageHeight = din.readShort();
				break;
			}
			case 34: {
				length = din.readInt();
				imageWidth = din.readShort();
				imageHeight = din.readShort();
				width = din.readShort();
				height = din.readShort();
				break;
			}
			case 49:
			case 50:
			case 51:
				length = din.readInt();	
				break;
			default:
				throw new IOException("unknown mime type "+Integer.toHexString(mimeType));
		}
		
	}

	/**
	 * The caller owns the returned stream, which is positioned at the entry's offset, and must
	 * close it.
	 */
	public DataInputStream openStream() throws IOException {
		return openData();
	}
	public String readText() {
		DataInputStream din = null;
		try {
			try {
				din = openData();
				return din.readUTF();
			} finally {
				if (din != null) {
					din.close();
				}
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe.toString());
		}
	}

	public Image toImage() {
		try {
			byte[] data = readBytes(false);
			return Image.createImage(data, 0, data.length);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe.toString());
		}
	}

	/**
	 * Only type 34 reads these sizes from the stream; other types leave them unset by read.
	 */
	public int getWidth() { return width; }
	public int getHeight() { return height; }


	public LayoutNode createFrame(StringResources strres, int pad, int margin, Hashtable props) {
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(readBytes(true));
			DataInputStream din = new DataInputStream(bin);
			// The first byte counts the child nodes, and each child reads its own fields from the
			// same stream in turn.
			LayoutNode[] children = new LayoutNode[din.readByte()];
			for (int i=0; i<children.length; i++) {
				children[i] = new LayoutNode(strres, din, pad, margin, props);
			}
			return new LayoutNode(strres, children);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe.toString());
		}
	}

	private DataInputStream openData() throws IOException {
		DataInputStream din = StringResources.openResource(resourceIndex);
		din.skipBytes(offset);
		return din;
	}

	/**
	 * With includeLength, the first short at the offset gives the byte count in place of the
	 * stored length. readFully throws EOFException if the resource ends early, and the stream is
	 * closed whether or not reading succeeds.
	 */
	private byte[] readBytes(boolean includeLength) throws IOException {
		DataInputStream din = null;
		try {
			din = openData();
			int n = length;
			if (includeLength) {
				n = din.readShort();
			}
			byte[] data = new byte[n];
			din.readFully(data);
			return data;
		} finally {
			if (din != null) {
				din.close();
				din = null;
			}
		}
	}

	public byte getMimeType() { return mimeType; }
}
