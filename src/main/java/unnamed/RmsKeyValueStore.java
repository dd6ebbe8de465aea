/*
 * Stores byte arrays under string keys in a MIDP RecordStore. Record 1 holds the store version.
 * Record 2 holds an index that maps each key's hashCode to the record id of its value, plus
 * whether a value was set. The constructor creates or checks the store, loads the index into
 * entries and closes the store again. put, update, get, remove and recordCount reopen it on
 * demand, and flush writes the index back to record 2 and closes it. Index changes made by put and
 * remove reach the device only through flush.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsKeyValueStore
{
    /**
     * This is null whenever the store is closed. openStore and closeStore keep that rule, so a
     * null check tells whether the store is open.
     */
    private RecordStore recordStore;
    private final String storeName;
    /**
     * This is compared with record 1 at construction. A different stored value wipes the store.
     */
    private final int version;
    /**
     * The in-memory index of StateRecord entries. It is loaded once and kept across close and
     * reopen.
     */
    private ObjectList entries;
    /**
     * A zero-length payload, written for the new index record and for keys stored with a null
     * value.
     */
    private static final byte[] EMPTY;
    
    public RmsKeyValueStore(final String storeName, final int version) {
        super();
        this.storeName = storeName;
        this.version = version;
        try {
            this.openStore();
            // record 1 holds the store version, record 2 the key index
            if (this.recordStore.getNumRecords() <= 0) {
                final byte[] bytes = IntBytes.encodeInt(version);
                this.recordStore.addRecord(bytes, 0, bytes.length);
                // The index starts as an empty record, which loadIndex reads as an index with no
                // keys.
                this.recordStore.addRecord(RmsKeyValueStore.EMPTY, 0, RmsKeyValueStore.EMPTY.length);
            }
            else {
                // For example, a store saved at version 3 and opened with version 4 is deleted and
                // rebuilt with an empty index, so every stored value is lost.
                final boolean sameVersion = IntBytes.decodeInt(this.recordStore.getRecord(1)) == this.version;
                if (!sameVersion) {
                    // version mismatch: rebuild the store from scratch
                    this.deleteStore();
                    this.openStore();
                    final byte[] bytes = IntBytes.encodeInt(version);
                    this.recordStore.addRecord(bytes, 0, bytes.length);
                    this.recordStore.addRecord(RmsKeyValueStore.EMPTY, 0, RmsKeyValueStore.EMPTY.length);
                }
            }
            // This runs after the version step, so it reads the index of the store that is now
            // open.
            this.loadIndex();
        }
        catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
            return;
        }
        catch (RecordStoreFullException ex) {
            ex.printStackTrace();
            return;
        }
        catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
            return;
        }
        catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
            return;
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
            return;
        }
        finally {
            this.closeStore();
        }
    }
    
    private synchronized void openStore() throws RecordStoreException {
        // Reopening is skipped when the store is already open. The true flag creates the store if
        // it does not exist.
        if (this.recordStore != null) {
            return;
        }
        this.recordStore = RecordStore.openRecordStore(this.storeName, true);
    }
    
    private synchronized void closeStore() {
        try {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
            }
        }
        catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreException ex2) {
            ex2.printStackTrace();
        }
        finally {
            // The field is cleared even if closing fails, so the next openStore opens a fresh
            // handle.
            this.recordStore = null;
        }
    }
    
    public final synchronized void ensureOpen() throws RecordStoreException {
        this.openStore();
    }
    
    public final synchronized void flush() throws RecordStoreException {
        // Index format: an int count, then one length-prefixed block per entry from
        // StateRecord.toBytes. loadIndex reads each block back as keyHash, recordId and hasValue.
        // The store must be open when this writes.
        if (this.entries != null && this.entries.size() != 0) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                dataOutputStream.writeInt(this.entries.size());
                for (int i = 0; i < this.entries.size(); ++i) {
                    final byte[] bytes = ((StateRecord)this.entries.elementAt(i)).toBytes();
                    dataOutputStream.writeInt(bytes.length);
                    dataOutputStream.write(bytes);
                }
                dataOutputStream.flush();
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                this.recordStore.setRecord(2, byteArray, 0, byteArray.length);
            }
            catch (IOException ex) {}
        }
        // The store is closed whether or not anything was written.
        this.closeStore();
    }
    
    public final synchronized int freeSpace() throws RecordStoreNotOpenException {
        // This needs an open store, so call ensureOpen or another method that reopens the store
        // first. This method does not open it.
        return this.recordStore.getSizeAvailable();
    }
    
    private void loadIndex() throws RecordStoreException {
        // The index is read only once for each object.
        if (this.entries != null) {
            return;
        }
        final byte[] record = this.recordStore.getRecord(2);
        if (record != null && record.length != 0) {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                final int count = dataInputStream.readInt();
                this.entries = new ObjectList(count);
                for (int i = 0; i < count; ++i) {
                    // Each entry is a length-prefixed block. A short entry leaves its unread
                    // fields at their defaults.
                    final byte[] array = new byte[dataInputStream.readInt()];
                    dataInputStream.read(array, 0, array.length);
                    final StateRecord stateRecord = new StateRecord();
                    final ByteArrayInputStream entryBytes = new ByteArrayInputStream(array);
                    final DataInputStream entryStream = new DataInputStream(entryBytes);
                    try {
                        stateRecord.keyHash = entryStream.readInt();
                        stateRecord.recordId = entryStream.readInt();
                        stateRecord.hasValue = entryStream.readBoolean();
                    }
                    catch (IOException ex) {}
                    this.entries.addElement(stateRecord);
                }
            }
            catch (IOException ex) {}
        }
        else {
            // An empty record 2 means there are no keys yet.
            this.entries = new ObjectList(5, 5);
        }
    }
    
    private StateRecord findRecord(final int keyHash) {
        if (this.entries == null) {
            return null;
        }
        for (int i = 0; i < this.entries.size(); ++i) {
            final StateRecord stateRecord = (StateRecord)this.entries.elementAt(i);
            // Keys are matched by hashCode alone, so two strings with the same hashCode map to one
            // entry.
            if (stateRecord.keyHash == keyHash) {
                return stateRecord;
            }
        }
        return null;
    }
    
    public final boolean contains(final String key) {
        final StateRecord stateRecord;
        // This answers from the in-memory index without opening the store. A key stored with a
        // null value counts as absent.
        if ((stateRecord = this.findRecord(key.hashCode())) == null) {
            return false;
        }
        return stateRecord.hasValue;
    }
    
    /**
     * Inserts or overwrites by the key's hashCode. A null value is stored as an empty record with
     * hasValue false, so the key keeps its record id. New keys take the id addRecord returns. The
     * index change persists only after flush.
     */
    public final synchronized void put(final String key, final byte[] array) throws RecordStoreException {
        this.openStore();
        final int hashCode = key.hashCode();
        final StateRecord record;
        if ((record = this.findRecord(hashCode)) == null) {
            final StateRecord stateRecord = new StateRecord();
            int recordId;
            if (array == null) {
                recordId = this.recordStore.addRecord(RmsKeyValueStore.EMPTY, 0, RmsKeyValueStore.EMPTY.length);
                stateRecord.hasValue = false;
            }
            else {
                recordId = this.recordStore.addRecord(array, 0, array.length);
                stateRecord.hasValue = true;
            }
            stateRecord.keyHash = hashCode;
            stateRecord.recordId = recordId;
            this.entries.addElement(stateRecord);
        }
        else if (array == null) {
            this.recordStore.setRecord(record.recordId, RmsKeyValueStore.EMPTY, 0, RmsKeyValueStore.EMPTY.length);
            record.hasValue = false;
        }
        else {
            this.recordStore.setRecord(record.recordId, array, 0, array.length);
            record.hasValue = true;
        }
    }
    
    public final synchronized void update(final String key, final byte[] array) throws RecordStoreException {
        this.openStore();
        final StateRecord record;
        if ((record = this.findRecord(key.hashCode())) == null) {
            // Unlike put, update never creates an entry.
            throw new IllegalArgumentException(new StringBuffer().append(key).append(" Record not exists!").toString());
        }
        if (array == null) {
            this.recordStore.setRecord(record.recordId, RmsKeyValueStore.EMPTY, 0, RmsKeyValueStore.EMPTY.length);
            record.hasValue = false;
        }
        else {
            this.recordStore.setRecord(record.recordId, array, 0, array.length);
            record.hasValue = true;
        }
    }
    
    public final synchronized int recordCount() throws RecordStoreException {
        this.openStore();
        // The version and index records are subtracted, so a new store reports 0.
        return this.recordStore.getNumRecords() - 2;
    }
    
    public final synchronized void remove(final String key) throws RecordStoreException {
        this.openStore();
        final StateRecord record;
        if ((record = this.findRecord(key.hashCode())) == null) {
            throw new IllegalArgumentException(new StringBuffer().append(key).append(" Record not exists!").toString());
        }
        // The index entry is removed before the record is deleted. The change reaches record 2
        // only on the next flush.
        this.entries.removeElement(record);
        this.recordStore.deleteRecord(record.recordId);
    }
    
    private synchronized void deleteStore() throws RecordStoreException {
        // The store is closed first, because RecordStore.deleteRecordStore refuses to delete an
        // open store.
        this.closeStore();
        RecordStore.deleteRecordStore(this.storeName);
    }
    
    public final synchronized byte[] get(final String key) throws RecordStoreException {
        this.openStore();
        final StateRecord record;
        if ((record = this.findRecord(key.hashCode())) != null) {
            // An unknown key gives null. Otherwise the value is read straight from the key's
            // record.
            return this.recordStore.getRecord(record.recordId);
        }
        return null;
    }
    
    static {
        EMPTY = new byte[0];
    }
}
