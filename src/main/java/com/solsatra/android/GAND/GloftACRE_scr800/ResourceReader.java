package com.solsatra.android.GAND.GloftACRE_scr800;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A J2ME record store: one file per store in the host's files folder, holding the count of
 * records, then each record's length and bytes. Records are numbered from 1.
 */
public class ResourceReader {
	private final File file;
	private final List<byte[]> records = new ArrayList<>();

	private ResourceReader(File file) {
		this.file = file;
	}

	/** Opens the store; a missing one is made empty if create is set, else it is an error. */
	public static ResourceReader open(String name, boolean create) throws ResourceException {
		ResourceReader store = new ResourceReader(new File(BaseActivity.host.getFilesDir(), name));
		if (!store.file.exists()) {
			if (!create) {
				throw new ResourceException();
			}
			store.save();
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(store.file))) {
			for (int count = in.readInt(); count > 0; count--) {
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				store.records.add(record);
			}
		} catch (IOException e) {
			throw new ResourceException();
		}
		return store;
	}

	/** The number of records. */
	public int getNumRecords() {
		return records.size();
	}

	/** Sets record id. */
	public void write(int id, byte[] data, int offset, int length) throws ResourceException {
		records.set(id - 1, Arrays.copyOfRange(data, offset, offset + length));
		save();
	}

	/** Adds a record and returns its id. */
	public int write(byte[] data, int offset, int length) throws ResourceException {
		records.add(Arrays.copyOfRange(data, offset, offset + length));
		save();
		return records.size();
	}

	public byte[] read(int id) throws ResourceException {
		if (id < 1 || id > records.size()) {
			throw new ResourceException();
		}
		return records.get(id - 1);
	}

	public void close() {
	}

	private void save() throws ResourceException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(records.size());
			for (byte[] record : records) {
				out.writeInt(record.length);
				out.write(record);
			}
		} catch (IOException e) {
			throw new ResourceException();
		}
	}
}
