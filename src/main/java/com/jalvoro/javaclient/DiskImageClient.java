/*
 * Wraps an ImageBuilder that mounts a disk image and gives sector-level access to it. On unmount,
 * it mirrors the image's directory tree into a host folder. fromRequest picks one of seven mount
 * calls by request method and then caches the builder's tracker and volume. Writes arrive as
 * prepareBuffer followed by writeData calls, which fill one chunk and store it sector by sector.
 * When the tracker is writable, unmount walks the tree from the root, rewrites changed files, and
 * queues vanished names, which are deleted once the device has closed.
 */
package com.jalvoro.javaclient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.JFrame;

public class DiskImageClient {
	int chunkLength = 0;
	int chunkPos = 0;
	byte chunkBuffer[] = new byte[1];
	int startSector;
	int sectorCount;
	byte altBuffer[];
	byte origBuffer[];
	Vector pendingDeletes = new Vector();
	ImageBuilder device;
	BackingStore tracker;
	FatVolume table;
	int status = 0;

	/**
	 * Methods 2 and 4 leave status at 0, and other method values mount nothing. The listener is
	 * attached before the mount call. loadState runs afterwards because it reads the builder's
	 * tracker and volume.
	 */
	public static DiskImageClient fromRequest(MountRequest request, StatusListener sl) {
		DiskImageClient client = new DiskImageClient();
		client.getImageBuilder().setListener(sl);

		switch (request.getMethod()) {
		case 1:
			client.status = client.getImageBuilder().mountNormal(request);
			break;
		case 2:
			client.getImageBuilder().mountRaw(request);
			break;
		case 3:
			client.status = client.getImageBuilder().mountAdopt(request);
			break;
		case 4:
			client.getImageBuilder().mountRtc(request);
			break;
		case 5:
			client.status = client.getImageBuilder().mountDevice(request, false);
			break;
		case 6:
			client.status = client.getImageBuilder().mountDevice(request, true);
			break;
		case 7:
			client.status = client.getImageBuilder().mountUmsc(request);
			break;
		}

		client.loadState();
		return client;
	}

	private DiskImageClient() {
		device = new ImageBuilder();
	}

	public FatBootRecord getBootRecord() {

		return device.getBootRecord();
	}

	public ImageBuilder getImageBuilder() {
		return device;
	}

	private void loadState() {
		tracker = device.getTracker();
		table = device.getVolume();
	}

	/**
	 * Order matters: the tree syncs while the device is open, queued deletions run only after
	 * device.close(), and the tracker closes last. Device and tracker are then nulled, so later
	 * calls cannot use them.
	 */
	void unmount(JFrame parent) {
		if (tracker.isWritable()) {
			MessageWaitDialog dlg = new MessageWaitDialog(parent, false, false);
			dlg.setMessage("Unmounting...");
			dlg.show();

			System.currentTimeMillis();
			loadTree();

			dlg.dispose();
		}

		device.close();
		removeStale();

		tracker.close();
		tracker = null;
		device = null;
	}

	/**
	 * Copies length sectors from start into buffer, which must hold length × bytesPerSector. Any
	 * exception ends the copy silently and leaves the rest of buffer as it was.
	 */
	private void readSectors(int start, int length, byte buffer[]) {
		try {
			int pos = 0;

			for (int i = start; i < start + length; i++) {
				System.arraycopy(device.readSector(i), 0, buffer, pos, device.info.bytesPerSector);
				pos += device.info.bytesPerSector;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns a copy of the requested sectors.
	 */

	public VMDataStruct readRange(int start, int length) {
		// For example, length 4 with 512-byte sectors yields a fresh 2048-byte buf with startpos
		// 0.
		final int sectorSize = getBootRecord().bytesPerSector;
		VMDataStruct range = new VMDataStruct();

		// Get any sectors that we need
		range.len = length * sectorSize;
		range.buf = new byte[range.len];
		range.startpos = 0;
		int pos = 0;

		for (int i = 0; i < length; i++) {
			System.arraycopy(device.readSector(i + start), 0, range.buf, pos, sectorSize);
			pos += sectorSize;
		}

		return range;
	}

	/**
	 * Sets up a chunk of sectorCount sectors from startSector. The buffer only grows, with 10
	 * spare bytes: 8 sectors of 512 bytes need 4096 and get 4106, and a smaller later chunk reuses
	 * that buffer.
	 */
	public void prepareBuffer(int startSector, int sectorCount) {
		this.startSector = startSector;
		this.sectorCount = sectorCount;

		chunkLength = this.sectorCount * getBootRecord().bytesPerSector;
		chunkPos = 0;

		if (chunkBuffer.length < chunkLength)
			chunkBuffer = new byte[chunkLength + 10];
	}

	/**
	 * Appends bytes to the chunk; sectors are stored only when chunkPos lands exactly on
	 * chunkLength. chunkPos is not reset here, so each chunk must begin with prepareBuffer.
	 */
	public void writeData(byte[] data, int offset, int length) {
		System.arraycopy(data, offset, chunkBuffer, chunkPos, length);
		chunkPos += length;

		// once the whole chunk has arrived, store it sector by sector
		if (chunkPos == chunkLength) {
			int endSector = sectorCount, startSector = this.startSector;

			for (int i = 0; i < endSector; i++) {
				int sector = i + startSector;
				int srcPos = i * getBootRecord().bytesPerSector;

				device.writeSector(sector, chunkBuffer, srcPos);
			}
		}
	}

	public int getStatus() {

		return status;
	}

	/**
	 * true selects altBuffer, the FAT re-read from disk in loadTree; false selects the FAT array
	 * that was in use before it.
	 */
	void swapBuffer(boolean orig) {
		if (orig)
			device.writer.fat = altBuffer;
		else
			device.writer.fat = origBuffer;
	}

	void loadTree() {
		FatVolume writer = device.writer;
		altBuffer = new byte[writer.fat.length];
		origBuffer = writer.fat;
		// Reads one FAT's share of sectors starting at bootEnd, fatEnd / numFats, e.g. 18 / 2 = 9
		// sectors.
		readSectors(writer.bootEnd, writer.fatEnd / device.info.numFats, altBuffer);

		extractTo(0, device.params.getPath());
	}

	/**
	 * Collects the used entries of cluster's directory into dest. Cluster 0 reads the fixed root
	 * region. Other clusters follow the chain via nextCluster until -1, reading sectorsPerCluster
	 * sectors from each cluster's first sector.
	 */
	void collectEntries(int cluster, Vector dest) {
		FatEntry data = new FatEntry();
		FatBootRecord info = device.info;
		FatVolume writer = device.writer;

		int start = 0;
		int size = info.sectorsPerCluster;

		// cluster 0 stands for the root directory
		if (cluster == 0) {
			start = writer.rootDirStart;
			size = writer.rootDirSectors;
		}

		for (int i = cluster; i != -1; i = writer.nextCluster(i)) {
			if (cluster != 0)
				start = writer.sectorOfCluster(i);

			for (int j = 0; j < size; j++) {
				byte buffer[] = device.readSector(j + start);
				int pos = 0;

				while (true) {
					// One FatEntry accumulates across slots, and an entry is taken only when
					// readEntries returns ATTR_SYSTEM.
					int attributes = data.readEntries(buffer, pos);
					pos += FatEntry.getEntrySize();

					if (attributes == FatEntry.ATTR_SYSTEM) {
						if (data.isUsedEntry(data.nameBytes)) {
							dest.add(data);
							// dest keeps the added object, so a new one must replace it before
							// reset clears the fields.
							data = new FatEntry();
						}

						data.reset();
					}

					// The loop exits only on an exact match, so the sector size must be a multiple
					// of the entry size.
					if (pos == info.bytesPerSector)
						break;
				}
			}
		}
	}

	/**
	 * Mirrors one directory into folder. updated comes from a pass with setOriginal(true) and the
	 * FAT in use before loadTree; snapshot comes from a pass with setOriginal(false) and the
	 * re-read FAT. Snapshot entries are created or written, and updated names missing from
	 * snapshot go into pendingDeletes.
	 */
	void extractTo(int cluster, String folder) {
		Vector snapshot = new Vector();
		Vector updated = new Vector();
		FatBootRecord info = device.info;
		FatVolume writer = device.writer;

		// get information about the current state of the volume
		tracker.setOriginal(true);
		swapBuffer(false);
		collectEntries(cluster, updated);
		tracker.setOriginal(false);

		swapBuffer(true);
		collectEntries(cluster, snapshot);

		int limit = snapshot.size();

		for (int i = 0; i < limit; i++) {
			FatEntry entry = (FatEntry) snapshot.get(i);

			// directory entry
			if ((entry.attributes & 0x10) != 0) {
				String subFolder = folder + File.separator + entry.getDisplayName();
				File dir = new File(subFolder);

				// take action if a file exists instead of a folder
				if (!dir.isDirectory())
					dir.delete();

				if (!dir.exists())
					dir.mkdir();

				// Skipping "." and ".." keeps the recursion from re-entering the same or the
				// parent directory.
				if (!entry.getDisplayName().equals(".") && !entry.getDisplayName().equals(".."))
					extractTo(entry.getCluster(), subFolder); // recurse
			} else {
				if (needsWrite(entry, folder))
					writeFile(entry, folder);
			}
		}

		// find the deleted files
		int len2 = updated.size();

		for (int i = 0; i < len2; i++) {
			FatEntry dyn = (FatEntry) updated.get(i);

			// ignore this folder and parent
			if (dyn.getDisplayName().equals(".") || dyn.getDisplayName().equals(".."))
				continue;

			boolean found = false;
			int size = snapshot.size();

			for (int j = 0; j < size; j++) {
				FatEntry rec = (FatEntry) snapshot.get(j);

				// is this dynamic entry found in the static (cached) list?
				if (dyn.getDisplayName().equals(rec.getDisplayName())) {
					found = true;
					// Removing the match lets each snapshot entry pair with at most one updated
					// name; this runs after the write loop, so the writes are unaffected.
					snapshot.remove(j);
					break;
				}
			}

			if (!found) {
				String path = folder + File.separator + dyn.getDisplayName();
				pendingDeletes.add(path);
			}
		}
	}

	void removeStale() {
		int len = pendingDeletes.size();

		for (int i = 0; i < len; i++) {
			String name = (String) pendingDeletes.get(i);
			deleteRecursive(new File(name));
		}
	}

	/**
	 * Deletes depth first, children before their directory, because File.delete does not remove a
	 * non-empty directory. A plain file reaches only the final delete.
	 */
	void deleteRecursive(File dir) {
		if (dir.exists() && dir.isDirectory()) {
			File list[] = dir.listFiles();

			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory())
					deleteRecursive(list[i]);
				else
					list[i].delete();
			}
		}

		dir.delete();
	}

	/**
	 * Returns true at the first difference: a missing file, a directory in its place (removed
	 * first), a different size, a changed timestamp, or a cluster in its chain that the tracker
	 * reports writable. It returns false only when all of these match.
	 */
	boolean needsWrite(FatEntry entry, String folder) {
		String filePath = folder + File.separator + entry.getDisplayName();
		FatBootRecord info = device.info;
		FatVolume writer = device.writer;

		// check to ensure the file exists.
		File ioFile = new File(filePath);

		if (!ioFile.exists())
			return true;

		// remove the local folder (not a file)
		if (ioFile.isDirectory()) {
			deleteRecursive(new File(filePath));
			return true;
		}

		// check to make sure they are the same size
		if (ioFile.length() != entry.fileSize)
			return true;

		// check if timestamps match
		if (entry.isTimestampChanged(ioFile.lastModified()))
			return true;

		// check to see if any cluster in this file has been modified
		int cluster = entry.getCluster();

		while (cluster != -1) {
			if (tracker.isSectorWritable(cluster))
				return true;

			cluster = writer.nextCluster(cluster);
		}

		return false;
	}

	/**
	 * Streams the file's clusters to folder in chain order, writing at most fileSize bytes; with
	 * 512-byte sectors, a 1300-byte file gets 512, 512 and then 276. Null sectors are skipped, and
	 * exceptions are swallowed.
	 */
	void writeFile(FatEntry entry, String folder) {
		try {
			FatBootRecord info = device.info;
			FatVolume writer = device.writer;

			String destFile = folder + File.separator + entry.getDisplayName();
			File f = new File(destFile);
			BufferedOutputStream build = new BufferedOutputStream(new FileOutputStream(f), 4096);

			// traverse the cluster chain
			int cluster = entry.getCluster();
			int length = entry.fileSize;
			int pos = 0;

			while (cluster != -1) {
				byte sectors = info.sectorsPerCluster;
				int start = writer.sectorOfCluster(cluster);

				for (int i = 0; i < sectors; i++) {
					byte data[] = device.readSector(start + i);

					if (data != null) {
						int sectorLength = info.bytesPerSector;

						if (pos + sectorLength > length)
							sectorLength = length - pos;

						build.write(data, 0, sectorLength);
						pos += sectorLength;

						if (pos == length) {
							build.close();
							break;
						}
					}
				}

				cluster = writer.nextCluster(cluster);
			}
		} catch (Exception ex) {
		}
	}
}
