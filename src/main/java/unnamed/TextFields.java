package unnamed;

/**
 * Simple bean holding a target, a text and a title.
 */
public class TextFields {

    private String target;
    private String text;
    private String title;
    
    /**
     * Set this object's title field to the String given.
     */
    public void setTitle(String newTitle) {
        // The setters store the given reference as is, null included.
        this.title = newTitle;
    }

    /** Analogous to {@link #setTitle(String)}. */
    public void setTarget(String newTarget) {
        this.target = newTarget;
    }

    /** Analogous to {@link #setTitle(String)}. */
    public void setText(String newText) {
        this.text = newText;
    }

}
