/*
 * Stand-in for the JSR-135 Player life cycle that MicroEmulator 2.0.4 lacks, shared by the shadow Manager's
 * players. Events are queued and delivered on the player's own thread, never on the caller's.
 */
package javax.microedition.media;

import java.util.Vector;

import org.microemu.MIDletBridge;

abstract class StandInPlayer implements Player {

   private static int count;

   /** Guarded by this. */
   protected volatile int state = UNREALIZED;

   protected int loopCount = 1;

   protected final String contentType;

   private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();

   private final Vector<Object[]> queue = new Vector<Object[]>();

   private Thread eventThread;

   StandInPlayer(String contentType) {
      this.contentType = contentType;
      // closed by the emulator when the MIDlet is destroyed; its list is not thread-safe
      synchronized (MIDletBridge.class) {
         MIDletBridge.addMediaPlayer(this);
      }
   }

   /** Controls offered once the player is realized. */
   protected abstract Control[] controls();

   /**
    * Empty by default, so realize only changes the state, unlike a JSR-135 player, which locates
    * and checks its media during realize and throws MediaException when it cannot.
    */
   protected void doRealize() throws MediaException {
   }

   /** Called with the lock held, after STARTED is queued. */
   protected void doStart() {
   }

   /** Called with the lock held while STARTED. */
   protected void doStop() {
   }

   protected void doClose() {
   }

   public synchronized void realize() throws MediaException {
      checkNotClosed();
      if (state == UNREALIZED) {
         doRealize();
         state = REALIZED;
      }
   }

   /**
    * Only moves the state from REALIZED to PREFETCHED, where a JSR-135 player acquires its
    * exclusive resources and fills its buffers.
    */
   public synchronized void prefetch() throws MediaException {
      realize();
      if (state == REALIZED) {
         state = PREFETCHED;
      }
   }

   /**
    * With the empty default doStart nothing plays, so no END_OF_MEDIA event ever follows STARTED,
    * unlike a JSR-135 player, which posts one when playback reaches the end of the media.
    */
   public synchronized void start() throws MediaException {
      prefetch();
      if (state != STARTED) {
         state = STARTED;
         post(PlayerListener.STARTED, new Long(getMediaTime()));
         doStart();
      }
   }

   public synchronized void stop() throws MediaException {
      checkNotClosed();
      if (state == STARTED) {
         doStop();
         state = PREFETCHED;
         post(PlayerListener.STOPPED, new Long(getMediaTime()));
      }
   }

   public synchronized void deallocate() {
      checkNotClosed();
      if (state == STARTED) {
         try {
            stop();
         } catch (MediaException e) {
         }
      }
      if (state == PREFETCHED) {
         state = REALIZED;
      }
   }

   public synchronized void close() {
      if (state == CLOSED) {
         return;
      }
      if (state == STARTED) {
         doStop();
      }
      doClose();
      state = CLOSED;
      post(PlayerListener.CLOSED, null);
      synchronized (MIDletBridge.class) {
         MIDletBridge.removeMediaPlayer(this);
      }
   }

   public synchronized int getState() {
      return state;
   }

   public synchronized String getContentType() {
      checkRealized();
      return contentType;
   }

   public synchronized void setLoopCount(int count) {
      checkNotClosed();
      if (state == STARTED) {
         throw new IllegalStateException("Player is started");
      }
      if (count == 0) {
         throw new IllegalArgumentException("Loop count 0");
      }
      loopCount = count;
   }

   public void addPlayerListener(PlayerListener listener) {
      checkNotClosed();
      if (listener != null && !listeners.contains(listener)) {
         listeners.addElement(listener);
      }
   }

   public void removePlayerListener(PlayerListener listener) {
      checkNotClosed();
      listeners.removeElement(listener);
   }

   public synchronized Control[] getControls() {
      checkRealized();
      return controls().clone();
   }

   public synchronized Control getControl(String type) {
      if (type == null) {
         throw new IllegalArgumentException("Control type is null");
      }
      checkRealized();
      String name = type.indexOf('.') < 0 ? "javax.microedition.media.control." + type : type;
      Control[] all = controls();
      for (int i = 0; i < all.length; i++) {
         if (implementsType(all[i].getClass(), name)) {
            return all[i];
         }
      }
      return null;
   }

   private static boolean implementsType(Class<?> c, String name) {
      if (c == null) {
         return false;
      }
      if (c.getName().equals(name)) {
         return true;
      }
      Class<?>[] interfaces = c.getInterfaces();
      for (int i = 0; i < interfaces.length; i++) {
         if (implementsType(interfaces[i], name)) {
            return true;
         }
      }
      return implementsType(c.getSuperclass(), name);
   }

   protected void checkNotClosed() {
      if (state == CLOSED) {
         throw new IllegalStateException("Player is closed");
      }
   }

   protected void checkRealized() {
      checkNotClosed();
      if (state == UNREALIZED) {
         throw new IllegalStateException("Player is not realized");
      }
   }

   /** Queues an event for the event thread; never blocks on listeners. */
   protected void post(String event, Object data) {
      synchronized (queue) {
         queue.addElement(new Object[] { event, data });
         queue.notifyAll();
         if (eventThread == null) {
            eventThread = new Thread(new Runnable() {
               public void run() {
                  deliverEvents();
               }
            }, "standin-player-events-" + (++count));
            eventThread.setDaemon(true);
            eventThread.start();
         }
      }
   }

   private void deliverEvents() {
      while (true) {
         Object[] event;
         synchronized (queue) {
            while (queue.isEmpty()) {
               try {
                  queue.wait();
               } catch (InterruptedException e) {
                  return;
               }
            }
            event = queue.elementAt(0);
            queue.removeElementAt(0);
         }
         Object[] targets;
         synchronized (listeners) {
            targets = new Object[listeners.size()];
            listeners.copyInto(targets);
         }
         for (int i = 0; i < targets.length; i++) {
            try {
               ((PlayerListener) targets[i]).playerUpdate(this, (String) event[0], event[1]);
            } catch (Throwable t) {
               t.printStackTrace();
            }
         }
         if (PlayerListener.CLOSED.equals(event[0])) {
            return;
         }
      }
   }
}
