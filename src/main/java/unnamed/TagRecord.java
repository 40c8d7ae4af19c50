package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * Fields of a track record.
 */

public class TagRecord {

    /**
     * Set the duration of this track.
     * @param duration time
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Add a listener to this record.
     * @param field textfields.
     */
    public void addListener(TextFields field) {
        listeners.addElement(field);
    }

    /**
     * set title for this track.
     * @param title string.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Update the artist record for this track and trim the value.
     * An empty value is stored as null.
     */
    public void setArtist(String artist) {
        // Trims the value and stores blank as null. For example, "  " becomes null and " A "
        // becomes "A".
        if (artist != null) {
            artist = artist.trim();
            if (artist.length() == 0) {
                artist = null;
            }
        }
        this.artist = artist;
    }

    /**
     * Update the release date for this track.
     * @param date new date
     */
    public void setReleaseDate(Date date) {
        this.releaseDate = date;
    }

    /**
     * Update the track number for this track.
     * @param trackNum value
     */
    public void setTrackNumber(int trackNum) {
        this.trackNumber = trackNum;
    }

    private String title;
    private String artist;
    private int duration;
    private int trackNumber;
    private Date releaseDate;
    /**
     * Listeners are only added here, never removed.
     */
    private Vector listeners = new Vector(1);
}
