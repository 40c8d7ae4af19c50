/*
 * Plays one audio stream through a MIDP Player and signals waiters when playback finishes.
 * playAsync notifies the monitor at once when the shared volume is zero, and otherwise hands the
 * stream to an AudioPlayThread. playerUpdate wakes any thread waiting on this instance when the
 * player ends, stops, fails or loses its device.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer implements PlayerListener {

	private Player player;

	/**
	 * Static, so one level set through setVolume applies to every player started afterwards.
	 */
	private static int volume = 100;

	public static void setVolume(int level) {
		volume = level;
	}

	MusicPlayer(InputStream audioStream, String type) throws IOException, MediaException {
		this.player = Manager.createPlayer(audioStream, type);
		this.player.addPlayerListener(this);
	}

	private void startPlayer() throws MediaException {
		// Realizing comes first because getControl needs a realized player; a level of zero skips
		// the control.
		this.player.realize();
		if (volume > 0) {
			((VolumeControl) this.player.getControl("VolumeControl"))
					.setLevel(volume);
		}
		this.player.prefetch();
		this.player.start();
	}

	static void startPlayerOf(MusicPlayer m) throws MediaException { m.startPlayer(); }

	public void playerUpdate(Player source, String event, Object data) {
		if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED)
				|| event.equals(PlayerListener.ERROR) || event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
			// notifyAll needs this monitor held, or it throws IllegalMonitorStateException.
			synchronized (this) {
				this.notifyAll();
			}
		}
	}

	private void releasePlayer() {
		if (this.player != null) {
			try {
				this.player.deallocate();
			} catch (Throwable e) {
			}
			this.player.removePlayerListener(this);
			try {
				this.player.close();
			} catch (Throwable e) {
			}
			this.player = null;
		}
	}

	static void releasePlayerOf(MusicPlayer m) { m.releasePlayer(); }

	public static void playAsync(InputStream audioStream, String type, Object monitorObj) {
		if (volume == 0) {
			if (monitorObj != null) {
				synchronized (monitorObj) {
					monitorObj.notifyAll();
				}
			}
			return;
		}
		new AudioPlayThread(audioStream, type, monitorObj).start();
	}

}
