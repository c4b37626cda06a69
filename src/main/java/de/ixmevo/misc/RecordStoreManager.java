package de.ixmevo.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The RecordStoreManager.
 */
public final class RecordStoreManager implements RecordFilter {

    /** Global storage container. */
    RecordStore store = null;

    /** The type of the current record. */
    private int recordType = -1;

    /** An input stream to read the current record. */
    private DataInputStream input = null;

    /** Enumeration of saved records. */
    private RecordEnumeration enumeration = null;

    /** The data of the current record. */
    private byte[] currentRecord = null;

    /** The name of the phone's storage. */
    private static String storeName = "Ebay-J2ME-Client";

    /**
     * Gets the size.
     *
     * @return the size
     */
    public int getSize() {
        if (store == null) {
            return -1;
        }

        try {
            return store.getSize();
        } catch (RecordStoreNotOpenException ignore) {
            return -1;
        }

    }

    /**
     * Gets the size available.
     *
     * @return the size available
     */
    public int getSizeAvailable() {
        if (store == null) {
            return -1;
        }

        try {
            return store.getSizeAvailable();
        } catch (RecordStoreNotOpenException ignore) {
            return -1;
        }
    }

    /**
     * Open store.
     *
     * @param createStore Create store?
     * @throws Throwable
     */
    public void openStore(boolean createStore) throws Throwable {
        try {
            store = RecordStore.openRecordStore(storeName, createStore);
        } catch (Throwable e) {
            store = null;
            throw e;
        }
    }

    /**
     * Close store.
     *
     * @throws Throwable
     */
    public void closeStore() throws Throwable {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    /**
     * Delete records.
     * 
     * @param type The type of the record
     * @throws Throwable
     */
    public void deleteRecords(byte type) throws Throwable {
        if (!isValidType(type)) {
            return;
        }

        if (store == null) {
            return;
        }

        recordType = type;

        try {
            // not kept updated: each delete would rebuild it under the running loop
            enumeration = store.enumerateRecords(this, null, false);

            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
                enumeration = null;
            }
        }
    }

    /**
     * Checks if the given type is defined in the client.
     *
     * @param type The type.
     * @return false if not defined
     */
    private static boolean isValidType(final byte type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return true;
            default:
                return false;
        }
    }

    /**
     * Read a record by type.
     *
     * @param type The type of the record
     * @return An InputStream to parse it
     * @throws Throwable
     */
    public DataInputStream readRecord(byte type) throws Throwable {
        if (!isValidType(type)) {
            return null;
        }

        if (store == null) {
            return null;
        }

        if (input != null) {
            try {
                input.close();
            } catch (Throwable ignore) {
            } finally {
                input = null;
            }
        }
        // Clear the current record
        currentRecord = null;

        recordType = type;

        try {
            // Enumerate records.
            enumeration = store.enumerateRecords(this, null, true);

            // Not empty?
            if (enumeration.hasNextElement()) {
                currentRecord = enumeration.nextRecord();
            }

            if (currentRecord != null) {
                input = new DataInputStream(new ByteArrayInputStream(currentRecord));
                input.readByte(); // skip the type byte
            } else {
                input = null;
            }

        } catch (Throwable ignore) {
            // Read errors return the stream as far as it was created
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
                enumeration = null;
            }
        }

        return input;
    }

    /**
     * Creates a new stream for the given type and adds a secondary count byte
     * to the stream.
     *
     * @param count The count number
     * @param type The type of the record
     * @return The stream
     */
    public ByteArrayOutputStream createPrefixedStream(final int count, final byte type) {
        if (!isValidType(type)) {
            return null;
        }

        // Create the stream holding the type byte
        ByteArrayOutputStream output = createStream(type);

        // Write the count after the type byte
        output.write((byte) count);

        return output;
    }

    /**
     * Creates a new stream for the given type.
     *
     * @param type The type of the record
     * @return The stream
     */
    public ByteArrayOutputStream createStream(final byte type) {
        if (!isValidType(type)) {
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Write the type as first byte
        output.write(type);

        return output;
    }

    /**
     * Deletes the current record store.
     */
    public void deleteStore() {
        try {
            RecordStore.deleteRecordStore(storeName);
            store = null;
        } catch (Throwable ignore) {
        }
    }

    /**
     * Match records.
     *
     * @param candidate The candidate belongs to the record store
     * @return If the type matches the key returns true
     */
    public boolean matches(final byte[] candidate) {
        return candidate[0] == recordType;
    }

    /**
     * Store a record.
     *
     * @param data The data of the record
     * @param type The type of the record
     * @throws Throwable
     */
    public void saveRecord(final byte[] data, final byte type) throws Throwable {
        if (store == null) {
            return;
        }

        if (!isValidType(type)) {
            return;
        }

        recordType = type;

        try {
            // No space left?
            if (store.getSizeAvailable() < data.length) {
                throw new Exception();
            }

            // Enumerate
            enumeration = store.enumerateRecords(this, null, true);

            if (enumeration.hasNextElement()) {
                store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
            } else {
                // Add a new record
                store.addRecord(data, 0, data.length);
            }
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
                enumeration = null;
            }
        }
    }
}
