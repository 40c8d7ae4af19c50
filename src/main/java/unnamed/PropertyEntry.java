/*
 * Holds four strings for one property: a header, a value, a MIME type and a label. The constructor
 * sets them through the public setters, and they can be replaced afterwards; no getters exist in
 * this class.
 */
package unnamed;

public class PropertyEntry {
    private String mime;
    private String header;
    private String value;
    private String label;


    public PropertyEntry(String header, String value, String mime, String label) {
        setHeader(header);
        setValue(value);
        setMime(mime);
        setLabel(label);
    }


    public void setMime(String pValue) {
        this.mime = pValue;
    }

    public void setHeader(String pValue) {
        this.header = pValue;
    }

    public void setValue(String pValue) {
        this.value = pValue;
    }

    public void setLabel(String pLabel) {
        this.label = pLabel;
    }
}
