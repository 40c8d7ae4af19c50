package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Link bean class. A "link" consists of a target, a text and a title.
 */
public class LinkBean {


    public void write(DataOutputStream os) throws IOException {
        // The format version is written first, and read accepts only version 1.
        os.writeShort(1);
        Track.writeOptionalString(target, os);
        Track.writeOptionalString(text, os);
        Track.writeOptionalString(title, os);
    }
    
    public void read(DataInputStream is) throws IOException {
        short format = is.readShort();
        if (format != 1) throw new IOException(
            "Unsupported link bean format (" + format + ")");
        // The fields must be read in the order write puts them: target, text, then title.
        setTarget(Track.readOptionalString(is));
        setText(Track.readOptionalString(is));
        setTitle(Track.readOptionalString(is));
    }
    
    
    
    /**
     * Set this object's text field to the String given.
     */
    public void setText(String newText) {
        this.text = newText;
    }

    /** Analogous to {@link #setText(String)}. */
    public void setTarget(String newTarget) {
        this.target = newTarget;
    }

    /** Analogous to {@link #setText(String)}. */
    public void setTitle(String newTitle) {
        this.title = newTitle;
    }

    private String target;
    private String text;
    private String title;
    
}
