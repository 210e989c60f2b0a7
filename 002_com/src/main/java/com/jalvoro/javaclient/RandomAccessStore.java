/*
 * Backs a PageSource with one local file, reading and writing fixed-size blocks at blockIndex *
 * blockSize. open either keeps an existing file (mode 1) or writes zeros from the start up to the
 * request's length in chunk-sized writes. Extra data past that length is appended by writeAt and
 * read back by readRemaining. Nothing is cached, so every block read goes to the file.
 */
package com.jalvoro.javaclient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessStore implements PageSource {

	String path;

	File file;

	RandomAccessFile raf;

	CacheGeometry layout;

	PageMap request;

	public RandomAccessStore() {
	}

	@Override
	public void setCaching(boolean b) {

	}

	@Override
	public long open(PageMap request, String path, int mode) {
		this.request = request;
		this.path = path;
		// Mode 1 keeps the file's current contents; any other mode overwrites it with zeros up to
		// request.getLength().
		if (mode == 1) {
			layout = request.getGeometry();
			try {
				raf = new RandomAccessFile(path, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1L;
			}
			return 0L;
		}
		layout = request.getGeometry();
		file = new File(path);

		long size;
		int blockSize;
		try {
			file.createNewFile();
			raf = new RandomAccessFile(path, "rw");

			size = request.getLength();
			// For example, a length of 10000 with 4096-byte chunks writes two full chunks, then a
			// 1808-byte tail.
			blockSize = layout.blockSize * layout.blocksPerChunk;
			byte[] blockFill = new byte[blockSize];

			for (int i = 0; i < size / blockSize; i++) {
				raf.write(blockFill);
			}

			int tail = (int) (size % blockSize);
			if (tail > 0) {
				blockFill = new byte[tail];
				raf.write(blockFill);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1L;
		} catch (IOException e) {
			e.printStackTrace();
			return -1L;
		}
		return 0L;
	}

	@Override
	public boolean isCached() {
		return false;
	}

	@Override
	public boolean isBlockCached(int index) {
		return false;
	}

	/**
	 * Can be called again after closing; raf is null afterwards.
	 */
	@Override
	public void close() {
		try {
			if (raf != null)
				raf.close();
		} catch (IOException ignored) {
		}
		raf = null;
	}

	/**
	 * Returns null on any read error, including a block that runs past the end of the file.
	 */
	@Override
	public byte[] readBlock(int blockIndex) {
		long position = ((long) blockIndex * layout.blockSize);
		byte[] buffer = new byte[layout.blockSize];
		try {
			raf.seek(position);
			raf.readFully(buffer);
			return buffer;
		} catch (IOException e) {
		}
		return null;
	}

	@Override
	public int writeBlock(int blockIndex, byte[] buffer, int start) {
		long position = ((long) blockIndex * layout.blockSize);
		try {
			raf.seek(position);
			// Always writes a full block, so buffer needs blockSize bytes after start; returns 0
			// on failure.
			raf.write(buffer, start, layout.blockSize);
			return layout.blockSize;
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	public void readBlockInto(int blockIndex, byte[] buffer, int start) {
		byte[] blockFrom = readBlock(blockIndex);
		System.arraycopy(blockFrom, 0, buffer, start, layout.blockSize);
	}

	@Override
	public void writeAt(byte[] buffer, int length) {
		try {
			// Extra data sits right after the block area at request.getLength(); length bounds how
			// much is written.
			long position = request.getLength();
			raf.seek(position);
			raf.write(buffer, 0, length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void readRemaining(byte[] buffer) {
		try {
			long position = request.getLength();
			raf.seek(position);
			// Reads everything from that point to the end of the file, so buffer must hold at
			// least that many bytes.
			int length = (int) (raf.length() - position);
			raf.readFully(buffer, 0, length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps in a fresh handle on the same path; returns 0 even when reopening fails.
	 */
	@Override
	public int reopen() {
		try {
			raf.close();
			raf = new RandomAccessFile(path, "rw");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The keyed, copy and sync variants all map to plain block reads and writes.
	 */
	@Override
	public byte[] fetchBlock(int key) {
		return readBlock(key);
	}

	@Override
	public int writeBlockCopy(int key, byte[] data, int start) {
		return writeBlock(key, data, start);
	}

	@Override
	public int writeBlockSync(int key, byte[] data, int start) {
		return writeBlock(key, data, start);
	}

}
