/*
 * Stand-in for the phone's playback player (UI beeps, audio/amr), which MicroEmulator 2.0.4 lacks: it
 * consumes the stream, plays silence for a short while and then ends by itself (there is no sound device).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

/**
 * Unlike a real JSR-135 playback player, this one never reads the media: realizing drains the
 * stream, and every clip lasts 200 ms whatever its content.
 */
final class SilentPlayer extends StandInPlayer {

   /** Length of the silence, in microseconds. */
   static final long DURATION = 200000;

   private final InputStream source;

   private final Volume volume = new Volume();

   private long position;

   private long startedAt;

   private int loopsLeft;

   private Thread clock;

   SilentPlayer(InputStream source, String contentType) {
      super(contentType);
      this.source = source;
   }

   protected Control[] controls() {
      return new Control[] { volume };
   }

   protected void doRealize() throws MediaException {
      try {
         byte[] buffer = new byte[4096];
         while (source.read(buffer) >= 0) {
         }
      } catch (IOException e) {
         throw new MediaException("Cannot read media: " + e.getMessage());
      }
   }

   protected void doStart() {
      if (position >= DURATION) {
         position = 0;
      }
      startedAt = System.currentTimeMillis();
      loopsLeft = loopCount;
      clock = new Clock();
      clock.start();
   }

   protected void doStop() {
      position = getMediaTime();
      clock.interrupt();
      clock = null;
   }

   protected void doClose() {
      try {
         source.close();
      } catch (IOException e) {
      }
   }

   public synchronized long getMediaTime() {
      checkNotClosed();
      long now = position + (state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000 : 0);
      return Math.min(now, DURATION);
   }

   public synchronized long getDuration() {
      checkNotClosed();
      // A fixed 200 ms is reported whatever the stream held, unlike a real player, which reports
      // the length of the media.
      return DURATION;
   }

   public synchronized long setMediaTime(long now) throws MediaException {
      checkRealized();
      position = Math.max(0, Math.min(now, DURATION));
      startedAt = System.currentTimeMillis();
      return position;
   }

   /** Ends the playback (or a loop of it) from its own thread. */
   private final class Clock extends Thread {
      Clock() {
         super("standin-playback");
         setDaemon(true);
      }

      public void run() {
         try {
            while (true) {
               long wait;
               synchronized (SilentPlayer.this) {
                  if (clock != this) {
                     return;
                  }
                  wait = (DURATION - getMediaTime()) / 1000;
               }
               if (wait > 0) {
                  Thread.sleep(wait);
               }
               synchronized (SilentPlayer.this) {
                  if (clock != this) {
                     return;
                  }
                  // END_OF_MEDIA is posted once per loop, and looping stops after loopCount loops.
                  post(PlayerListener.END_OF_MEDIA, new Long(DURATION));
                  if (loopsLeft > 0 && --loopsLeft == 0) {
                     position = DURATION;
                     state = PREFETCHED;
                     clock = null;
                     return;
                  }
                  position = 0;
                  startedAt = System.currentTimeMillis();
               }
            }
         } catch (InterruptedException e) {
         }
      }
   }

   private final class Volume implements VolumeControl {
      private int level = 100;

      private boolean muted;

      public void setMute(boolean mute) {
         synchronized (SilentPlayer.this) {
            if (mute != muted) {
               muted = mute;
               post(PlayerListener.VOLUME_CHANGED, this);
            }
         }
      }

      public boolean isMuted() {
         return muted;
      }

      public int setLevel(int value) {
         synchronized (SilentPlayer.this) {
            value = Math.max(0, Math.min(100, value));
            if (value != level) {
               level = value;
               post(PlayerListener.VOLUME_CHANGED, this);
            }
            return level;
         }
      }

      public int getLevel() {
         return level;
      }
   }
}
