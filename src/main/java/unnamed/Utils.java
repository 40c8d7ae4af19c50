/*
 * Static layout helpers: flag tests, anchoring a coordinate within an area, typed lookups in
 * property tables, splitting text into lines at real or escaped newlines and fitting them to a
 * width, and substituting variables. The debug flag set by setDebug is passed to TextSplitter on
 * each wrapText call.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Utils {
	private static boolean debug;

	public static void setDebug(boolean debugFlag) {
		debug = debugFlag;
	}

	/**
	 * True only if every bit of flags is set in value, so flags 0 always passes.
	 */
	public static boolean hasFlag(int value, int flags) {
		return (value & flags) == flags; 
	}
	/**
	 * LEFT adds margin, RIGHT adds areaWidth - margin, and otherwise half of areaWidth is added.
	 * LEFT wins if both are set. Example: x=10, margin 30, areaWidth 100 with RIGHT gives 80.
	 */
	public static int alignX(int x, int alignment, int margin, int areaWidth) {
		int out = x;
		if (Utils.hasFlag(alignment, Graphics.LEFT)) {
			out += margin;
		} else if (Utils.hasFlag(alignment, Graphics.RIGHT)) {
			out += areaWidth - margin;
		} else {
			out += areaWidth / 2;
		}
		return out;
	}
	/**
	 * Same scheme as alignX, using TOP and BOTTOM.
	 */
	public static int alignY(int y, int alignment, int margin, int areaHeight) {
		int out = y;
		if (Utils.hasFlag(alignment, Graphics.TOP)) {
			out += margin;
		} else if (Utils.hasFlag(alignment, Graphics.BOTTOM)) {
			out += areaHeight - margin;
		} else {
			out += areaHeight / 2;
		}
		return out;
	}
	
	/**
	 * Keys are boxed as Short, so entries stored under other key types are not found. A value
	 * whose class is not exactly valueType, a subclass included, yields null, and a null table
	 * throws PropertyException.
	 */
	public static Object getProperty(Hashtable props, short key, Class valueType) {
		Object propVal = null;
		if (props != null) {
			propVal = props.get(new Short(key));
			if (propVal != null) {
				if (propVal.getClass() != valueType) {
					propVal = null;
				}
			}
		} else {
			throw new PropertyException("getProperty (key 0x"+Integer.toHexString(key)+
					", class "+valueType.getName()+")"+" no properties provided");
		}
		return propVal;
	}

	public static Object getStringProperty(Hashtable props, String key, Class valueType) {
		Object propVal = null;
		propVal = props.get(key);
		return propVal;
	}

	/**
	 * Splits at whichever comes first, a newline character or the two characters backslash and n,
	 * and wraps each piece to width; blank pieces become empty lines. Integer.MIN_VALUE as width
	 * skips wrapping. The returned width is the widest line in result, including any lines that
	 * were there before the call.
	 */
	public static int wrapText(Vector result, String str, Font f, int width) {
		int start = 0;
		int sepLength;
		TextSplitter.setCharMode(debug);
		do {
			int p1 = str.indexOf('\n', start);
			int p2 = str.indexOf("\\n", start);
			int p3;
			if (
			    ((p2 < p1) || (p1 == -1)) &&
			     (p2 > -1)) {
				p3 = p2;
				sepLength = 2;
			} else {
				p3 = p1;
				sepLength = 1;
			}
		        if (p3 == -1) {
				p3 = str.length();
			}
			String word = str.substring(start, p3);
			if (width != Integer.MIN_VALUE) {
				if (word.trim().length() == 0) {
					result.addElement("");
				} else {
					Vector splitVector = TextSplitter.split(word, f, width, width);
					for (int i=0; i<splitVector.size(); i++) {
						result.addElement(splitVector.elementAt(i));
					}
					splitVector.removeAllElements();
				}
			} else {
				result.addElement(word);
			}
			start = p3 + sepLength;
		} while(start <= str.length());
		int maxWidth = 0;
		for (int i=0; i<result.size(); i++) {
			int w = f.stringWidth((String)result.elementAt(i));
			if (w > maxWidth)  maxWidth = w;
		}
		return maxWidth;
	}

	/**
	 * Replaces every occurrence of each String key with its value's string form, matching the key
	 * literally, so a key "{name}" with value Bob turns "Hi {name}" into "Hi Bob". Text without a
	 * '{' is returned unchanged, even if a key without braces occurs in it.
	 */
	public static String replaceVariables(String text, Hashtable variables) {
		String result = text;
		int pos;
		if (variables == null) return text;
		if (text.indexOf('{') < 0) return text;
		for (Enumeration e = variables.keys(); e.hasMoreElements(); ) {
			Object key = e.nextElement();
			if (!(key instanceof String)) continue;
			String var = (String)key;
			String value = String.valueOf(variables.get(var));
			pos = result.indexOf(var);
			// The search goes on after the inserted value, so a value holding its own key is
			// left as it is.
			while(pos >= 0) {
				String head = result.substring(0, pos);
				String tail = result.substring(pos + var.length());
				result = head + value + tail;
				pos = result.indexOf(var, pos + value.length());
			}
		}
		return result;
	}
}
