package unnamed;

import java.io.InputStream;

/**
 * Thread that plays a sound and notifies the lock object when done.
 * An AudioPlayThread instance should be created and the start method called.
 */

class AudioPlayThread extends Thread {

    /**
     * Save the parameters.
     * @param src The input stream with the sound.
     * @param contentType The content type of the sound.
     * @param waitFor Object notified when playback ends, if any.
     */
    public AudioPlayThread(InputStream src, String contentType, Object waitFor) {
        this.source = src;
        this.contentType = contentType;
        this.lock = waitFor;
    }

    /**
     * The run method creates the music player and waits until
     * playback is complete.  It releases the player when done.
     */
    public void run() {
        MusicPlayer m = null;
        try {
            // Create the media player
            m = new MusicPlayer(source, contentType);

            // Holding m's monitor from start until wait releases it blocks a notifier that
            // synchronizes on m, so its notify cannot come before the wait.
            synchronized (m) {
                // Start the player
                MusicPlayer.startPlayerOf(m);
                // Wait until the playback is complete.
                m.wait();
            }

        } catch (Throwable e2) {
            // Log but otherwise ignore all errors.
            Log.logError("audiop.playsound: fail", e2);
        } finally {
            // Always release the player.
            if (m != null) {
                try {
                    // Release errors are ignored so the lock below is still notified.
                    MusicPlayer.releasePlayerOf(m);
                } catch (Throwable e2) {
                }
                m = null;
            }

            // Wake up any thread waiting on the lock.
            if (lock != null) {
                // Runs in finally, so waiters wake even when playback fails.
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }

    private InputStream source;
    private String contentType;
    private Object lock;

}
