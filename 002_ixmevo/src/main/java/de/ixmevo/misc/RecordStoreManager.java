package de.ixmevo.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Wraps the single RMS store. The first byte of every record is its type tag. As a RecordFilter,
 * this class selects records whose tag equals recordType, so that field must be set before each
 * enumeration.
 */
public class RecordStoreManager implements RecordFilter
{
	RecordStore recordStore = null;
	private int recordType = -1;

	private static String storeName = "Ebay-J2ME-Client";

	private RecordEnumeration enumerator = null;
	private DataInputStream dataInputStream = null;
	private byte[] data = null;

	/**
	 * Returns -1 when the store is not open.
	 */
	public int getRecordStoreSize() {
		if (recordStore == null){
			return -1;
		}
		try{
			return recordStore.getSize();
		} catch ( RecordStoreNotOpenException e) {
			return -1;
		}
	}

	public int getAvailableSize() {
		if (recordStore == null){
			return -1;
		}
		try {
			return recordStore.getSizeAvailable();
		} catch ( RecordStoreNotOpenException e) {
			return -1;
		}
	}

	/**
	 * On failure the field is reset to null and the error rethrown. The log line in finally prints
	 * even then.
	 */
	public void openStore(boolean create) throws Throwable{
		try {
			recordStore = RecordStore.openRecordStore(storeName, create);

		} catch (Throwable t) {
			recordStore = null;
			throw t;
		} finally{
			System.out.println("[RECORDSTORE] New Record Store opened... Name:" + storeName);
		}
	}

	/**
	 * Does nothing if the store is not open. If the close throws, the field stays set.
	 */
	public void closeStore()throws Throwable{
		if(recordStore != null){
			try{
				recordStore.closeRecordStore();
				recordStore = null;
			} catch(Throwable t){
				throw t;
			} finally{
				System.out.println("[RECORDSTORE] Closed...");
			}
		}
	}

	/**
	 * Deletes every record carrying this tag; an invalid type is ignored.
	 */
	public void deleteRecords(byte recordType)throws Throwable{
		if(!isValidType(recordType)){
			return;
		}
		this.recordType = recordType;
		try{
			enumerator = recordStore.enumerateRecords(this, null, true);
			while(enumerator.hasNextElement()){
				recordStore.deleteRecord(enumerator.nextRecordId());
			}
		} catch(Throwable t){
			throw t;
		} finally{
			enumerator.destroy();
			enumerator = null;
		}
	}

	/**
	 * Accepts tags 0 to 17 inclusive.
	 */
	private boolean isValidType(byte recordType){
		switch(recordType){
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 14:
			case 17:
				return true;
		}
		return false;
	}

	/**
	 * Only the first matching record is read. It returns a stream positioned after the tag byte,
	 * or null for an invalid type, a closed store or no match. The previous stream is closed first
	 * because a single field holds it.
	 */
	public DataInputStream readRecord(byte recordType) throws Throwable{
		if(!isValidType(recordType)){
			return null;
		}

		if(recordStore == null){
			return null;
		}

		if(this.dataInputStream != null){
			try{
				dataInputStream.close();
			} catch (Throwable t){}
			finally{
				dataInputStream = null;
			}
		}
		data = null;
		this.recordType = recordType;
		try{
			enumerator = recordStore.enumerateRecords(this, null, true);

			System.out.println("ID:" + this.recordType + "--------------------------->number of records :" + enumerator.numRecords());
			if(enumerator.hasNextElement()){
				data = enumerator.nextRecord();
			}
			if(data != null){
				dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
				// Skips the tag so callers read the payload directly.
				dataInputStream.readByte();
			} else{
				dataInputStream = null;
			}
		} catch(Throwable t){
			throw t;
		} finally{
			enumerator.destroy();
			enumerator = null;
			System.out.println("[RECORDSTORE] Read successfully Record with ID:" + recordType);
			// returning here also swallows read errors
			return dataInputStream;
		}
	}

	/**
	 * Writes the tag, then only the low 8 bits of value; 300 is stored as 44.
	 */
	public ByteArrayOutputStream createRecordWithValue(int value, byte recordType){
		if(!isValidType(recordType)){
			return null;
		}

		ByteArrayOutputStream bo = createRecordStream(recordType);
		bo.write((byte)value);
		return bo;
	}

	/**
	 * The returned stream already holds the tag byte, matching the layout that matches and
	 * readRecord expect.
	 */
	public ByteArrayOutputStream createRecordStream(byte recordType){
		if(!isValidType(recordType)){
			return null;
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(recordType);
		return bo;
	}

	/**
	 * RMS refuses to delete a store that is still open. Failure is only logged.
	 */
	public void deleteStore(){
		try {
			RecordStore store = recordStore;
			RecordStore.deleteRecordStore(storeName);
			recordStore = null;
		} catch ( Throwable e )	{
			System.out.println("[RecordStoreManager][deleteRMS] Cannot delete RecordStore" );
		}
	}

	/**
	 * Assumes every record has at least the tag byte.
	 */
	public boolean matches(byte[] candidate) {
		return candidate[0] == recordType;
	}

	/**
	 * Overwrites the first record with this tag, or adds one if none exists. data must begin with
	 * the same tag, or the record will not be found under this type later. Returns silently when
	 * the store is closed or the type is invalid.
	 */
	public void writeRecord(byte[] data, byte recordType) throws Throwable{
		if(recordStore == null){
			return;
		}
		if(!isValidType(recordType)){
			return;
		}
		this.recordType = recordType;
		int recordId = -1;
		try{
			System.out.println("[RECORDSTORE] Size Available: " + recordStore.getSizeAvailable() + " bytes /  want to write: " + data.length + " bytes");
			// Refuses the write when free space is below the payload size; the plain Exception
			// reaches the caller.
			if(recordStore.getSizeAvailable() < data.length){
				throw new Exception();
			}
			enumerator = recordStore.enumerateRecords(this, null, true);
			if(enumerator.hasNextElement()){
				recordId = enumerator.nextRecordId();
				recordStore.setRecord(recordId, data, 0, data.length);
			} else{
				recordStore.addRecord(data, 0, data.length);
			}
		} catch (Throwable t){
			System.out.println(t.toString() + t.getMessage());
			throw t;
		} finally{
			data = null;
			enumerator.destroy();
			enumerator = null;
			System.out.println("[RECORDSTORE] Store Object with ID: " + recordType);
		}
	}
}
