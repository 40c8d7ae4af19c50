/*
 * Stand-in for the phone's MIDP record store sharing, which MicroEmulator 2.0.4 lacks: one RecordStore per
 * open name with open counting, listeners called with that object, no delete while open. Wraps microemu's manager.
 */
package standin;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.RecordStoreImpl;

/**
 * Gives every caller that opens a given name the same shared RecordStore object, and counts the
 * opens. The wrapped manager's store is closed, and that name's listeners dropped, only when the
 * last matching close arrives. A name cannot be deleted while it is still open. Record operations
 * first check that the store is open, then pass through to the wrapped store. That store's
 * listener events are re-sent with the shared object as their source. The manager's other methods
 * delegate to the wrapped manager unchanged.
 */
public class SharedRecordStoreManager implements RecordStoreManager {

   private final RecordStoreManager inner;

   /** Open stores by name. Guarded by this. */
   private final Hashtable<String, SharedRecordStore> open = new Hashtable<String, SharedRecordStore>();

   /** For config2.xml (recordStoreManager class): wraps a file manager. */
   public SharedRecordStoreManager() {
      this(new FileRecordStoreManager());
   }

   public SharedRecordStoreManager(RecordStoreManager inner) {
      this.inner = inner;
   }

   public synchronized RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
      SharedRecordStore store = open.get(name);
      if (store == null) {
         store = new SharedRecordStore(name, inner.openRecordStore(name, createIfNecessary));
         open.put(name, store);
      }
      store.openCount++;
      return store;
   }

   synchronized void close(SharedRecordStore store) throws RecordStoreException {
      store.checkOpen();
      if (--store.openCount == 0) {
         open.remove(store.name);
         store.listeners.removeAllElements();
         store.inner.closeRecordStore();
      }
   }

   public synchronized void deleteRecordStore(String name) throws RecordStoreNotFoundException, RecordStoreException {
      if (open.containsKey(name)) {
         throw new RecordStoreException("Record store " + name + " is open");
      }
      inner.deleteRecordStore(name);
   }

   public String getName() {
      return inner.getName();
   }

   public String[] listRecordStores() {
      return inner.listRecordStores();
   }

   public void saveChanges(RecordStoreImpl store) throws RecordStoreNotOpenException, RecordStoreException {
      inner.saveChanges(store);
   }

   public int getSizeAvailable(RecordStoreImpl store) {
      return inner.getSizeAvailable(store);
   }

   public void init(MicroEmulator emulator) {
      inner.init(emulator);
   }

   public void deleteStores() {
      inner.deleteStores();
   }

   public void setRecordListener(ExtendedRecordListener listener) {
      inner.setRecordListener(listener);
   }

   public void fireRecordStoreListener(int type, String name) {
      inner.fireRecordStoreListener(type, name);
   }

   /** The object the MIDlet holds; record operations go to the inner store. */
   final class SharedRecordStore extends RecordStore {
      final String name;

      final RecordStore inner;

      /** Guarded by the manager. */
      int openCount;

      final Vector<RecordListener> listeners = new Vector<RecordListener>();

      SharedRecordStore(String name, RecordStore inner) {
         this.name = name;
         this.inner = inner;
         // the inner store tells its own object; pass the events on with this one
         inner.addRecordListener(new RecordListener() {
            public void recordAdded(RecordStore store, int recordId) {
               RecordListener[] targets = targets();
               for (int i = 0; i < targets.length; i++) {
                  targets[i].recordAdded(SharedRecordStore.this, recordId);
               }
            }

            public void recordChanged(RecordStore store, int recordId) {
               RecordListener[] targets = targets();
               for (int i = 0; i < targets.length; i++) {
                  targets[i].recordChanged(SharedRecordStore.this, recordId);
               }
            }

            public void recordDeleted(RecordStore store, int recordId) {
               RecordListener[] targets = targets();
               for (int i = 0; i < targets.length; i++) {
                  targets[i].recordDeleted(SharedRecordStore.this, recordId);
               }
            }
         });
      }

      private RecordListener[] targets() {
         synchronized (listeners) {
            RecordListener[] targets = new RecordListener[listeners.size()];
            listeners.copyInto(targets);
            return targets;
         }
      }

      void checkOpen() throws RecordStoreNotOpenException {
         synchronized (SharedRecordStoreManager.this) {
            if (openCount == 0) {
               throw new RecordStoreNotOpenException(name);
            }
         }
      }

      public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
         close(this);
      }

      public void addRecordListener(RecordListener listener) {
         if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
         }
      }

      public void removeRecordListener(RecordListener listener) {
         listeners.removeElement(listener);
      }

      public String getName() throws RecordStoreNotOpenException {
         checkOpen();
         return name;
      }

      public int getVersion() throws RecordStoreNotOpenException {
         checkOpen();
         return inner.getVersion();
      }

      public int getNumRecords() throws RecordStoreNotOpenException {
         checkOpen();
         return inner.getNumRecords();
      }

      public int getSize() throws RecordStoreNotOpenException {
         checkOpen();
         return inner.getSize();
      }

      public int getSizeAvailable() throws RecordStoreNotOpenException {
         checkOpen();
         return inner.getSizeAvailable();
      }

      public long getLastModified() throws RecordStoreNotOpenException {
         checkOpen();
         return inner.getLastModified();
      }

      public int getNextRecordID() throws RecordStoreNotOpenException, RecordStoreException {
         checkOpen();
         return inner.getNextRecordID();
      }

      public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
         checkOpen();
         return inner.addRecord(data, offset, numBytes);
      }

      public void deleteRecord(int recordId) throws RecordStoreException {
         checkOpen();
         inner.deleteRecord(recordId);
      }

      public int getRecordSize(int recordId) throws RecordStoreException {
         checkOpen();
         return inner.getRecordSize(recordId);
      }

      public int getRecord(int recordId, byte[] buffer, int offset) throws RecordStoreException {
         checkOpen();
         return inner.getRecord(recordId, buffer, offset);
      }

      public byte[] getRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
         checkOpen();
         return inner.getRecord(recordId);
      }

      public void setMode(int authmode, boolean writable) throws RecordStoreException {
         checkOpen();
         inner.setMode(authmode, writable);
      }

      public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
         checkOpen();
         inner.setRecord(recordId, newData, offset, numBytes);
      }

      public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
            throws RecordStoreNotOpenException {
         checkOpen();
         return inner.enumerateRecords(filter, comparator, keepUpdated);
      }
   }
}
