/*
 * Stand-in for the phone's microphone player ("capture://audio"), which MicroEmulator 2.0.4 lacks: its
 * RecordControl copies the bytes of a file into the record stream while the player is started.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

final class CapturePlayer extends StandInPlayer {

   private final File file;

   /** Bytes per second; 0 writes everything at once. */
   private final int rate;

   /** Bytes after which RECORD_ERROR is posted; negative for never. */
   private final int failAfter;

   private final Recorder recorder = new Recorder();

   /** The captured "sound"; position is how far the microphone has got. Owned by the writer while it runs. */
   private byte[] data;

   private int position;

   /** Recording state, guarded by this. */
   private OutputStream stream;

   private boolean armed;

   private volatile boolean committed;

   private volatile int limit = Integer.MAX_VALUE;

   /** Bytes written in the current recording. Owned by the writer while it runs. */
   private int written;

   private Writer writer;

   private long startedAt;

   private long mediaTime;

   CapturePlayer(File file, String contentType, int rate, int failAfter) {
      super(contentType);
      this.file = file;
      this.rate = rate;
      this.failAfter = failAfter;
   }

   protected Control[] controls() {
      return new Control[] { recorder };
   }

   protected void doRealize() throws MediaException {
      try {
         InputStream in = new FileInputStream(file);
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
               bytes.write(buffer, 0, n);
            }
            data = bytes.toByteArray();
         } finally {
            in.close();
         }
      } catch (IOException e) {
         throw new MediaException("No audio capture device: " + e.getMessage());
      }
   }

   protected void doStart() {
      startedAt = System.currentTimeMillis();
      if (armed && !committed) {
         startWriter();
      }
   }

   protected void doStop() {
      // the recording goes to standby until the player is started again
      haltWriter();
      mediaTime += (System.currentTimeMillis() - startedAt) * 1000;
   }

   protected void doClose() {
      haltWriter();
      stream = null;
   }

   public synchronized long getMediaTime() {
      checkNotClosed();
      return mediaTime + (state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000 : 0);
   }

   public synchronized long getDuration() {
      checkNotClosed();
      return TIME_UNKNOWN;
   }

   public synchronized long setMediaTime(long now) throws MediaException {
      checkRealized();
      throw new MediaException("Capture is not seekable");
   }

   private void startWriter() {
      writer = new Writer(stream);
      post(PlayerListener.RECORD_STARTED, new Long(getMediaTime()));
      writer.start();
   }

   /** Stops and joins only the writer; returns whether one was running. */
   private boolean haltWriter() {
      Writer w = writer;
      if (w == null) {
         return false;
      }
      writer = null;
      w.halted = true;
      w.interrupt();
      boolean interrupted = false;
      while (w.isAlive()) {
         try {
            w.join();
         } catch (InterruptedException e) {
            interrupted = true;
         }
      }
      if (interrupted) {
         Thread.currentThread().interrupt();
      }
      return w.running;
   }

   private final class Writer extends Thread {
      private final OutputStream out;

      volatile boolean halted;

      /** False once the writer ended the recording itself (size limit, error). */
      volatile boolean running = true;

      Writer(OutputStream out) {
         super("standin-capture-writer");
         setDaemon(true);
         this.out = out;
      }

      public void run() {
         long begin = System.currentTimeMillis();
         long sent = 0;
         try {
            while (!halted) {
               long due = rate > 0 ? (System.currentTimeMillis() - begin) * rate / 1000 - sent : Long.MAX_VALUE;
               int n = (int) Math.min(Math.min(due, data.length - position), limit - written);
               if (failAfter >= 0) {
                  n = Math.min(n, failAfter - written);
               }
               if (n > 0) {
                  out.write(data, position, n);
                  position += n;
                  written += n;
                  sent += n;
               }
               if (failAfter >= 0 && (written >= failAfter || position >= data.length)) {
                  running = false;
                  post(PlayerListener.RECORD_ERROR, "Capture failed after " + written + " bytes");
                  return;
               }
               if (written >= limit) {
                  // size limit reached: implicit commit
                  running = false;
                  committed = true;
                  out.flush();
                  post(PlayerListener.RECORD_STOPPED, new Long(getMediaTimeUnlocked()));
                  return;
               }
               if (position >= data.length) {
                  // the source ends: stop writing quietly
                  return;
               }
               Thread.sleep(50);
            }
         } catch (InterruptedException e) {
         } catch (Throwable t) {
            running = false;
            post(PlayerListener.RECORD_ERROR, t.getMessage());
         }
      }
   }

   /** The writer must not take the player's lock: stopRecord holds it while joining the writer. */
   private long getMediaTimeUnlocked() {
      return mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
   }

   private final class Recorder implements RecordControl {

      public void setRecordStream(OutputStream out) {
         if (out == null) {
            throw new IllegalArgumentException("Record stream is null");
         }
         synchronized (CapturePlayer.this) {
            checkNotClosed();
            if (armed && !committed) {
               throw new IllegalStateException("Recording was started and not committed");
            }
            armed = false;
            stream = out;
            committed = false;
            written = 0;
         }
      }

      public void setRecordLocation(String locator) throws IOException, MediaException {
         if (locator == null) {
            throw new IllegalArgumentException("Locator is null");
         }
         throw new MediaException("Recording to a locator is not supported: " + locator);
      }

      public String getContentType() {
         return contentType;
      }

      public void startRecord() {
         synchronized (CapturePlayer.this) {
            checkNotClosed();
            if (stream == null || committed) {
               throw new IllegalStateException("No record stream set");
            }
            if (!armed) {
               armed = true;
               if (state == STARTED) {
                  startWriter();
               }
            }
         }
      }

      public void stopRecord() {
         synchronized (CapturePlayer.this) {
            if (armed) {
               armed = false;
               if (haltWriter()) {
                  post(PlayerListener.RECORD_STOPPED, new Long(getMediaTime()));
               }
            }
         }
      }

      public void commit() throws IOException {
         OutputStream out;
         synchronized (CapturePlayer.this) {
            if (committed) {
               return;
            }
            if (stream == null) {
               throw new IllegalStateException("No record stream set");
            }
            stopRecord();
            out = stream;
            stream = null;
            committed = true;
         }
         try {
            // the app's stream stays open: its owner closes it
            out.flush();
         } catch (IOException e) {
            post(PlayerListener.RECORD_ERROR, e.getMessage());
            throw e;
         }
      }

      public int setRecordSizeLimit(int size) throws MediaException {
         if (size <= 0) {
            throw new IllegalArgumentException("Size limit " + size);
         }
         limit = size;
         return size;
      }

      public void reset() throws IOException {
         synchronized (CapturePlayer.this) {
            if (committed) {
               return;
            }
            stopRecord();
            // bytes already handed to the stream cannot be taken back; the recording starts over
            written = 0;
         }
      }
   }
}
