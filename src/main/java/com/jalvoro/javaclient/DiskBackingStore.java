/*
 * Backs a FAT volume image with a file on disk, addressed in sectors of the boot record's
 * bytesPerSector. open must run first because it sets the layout, the volume and the file handle
 * that every other method uses. It either attaches to a file (mode 1) or creates one zero-filled
 * to the volume's size. Sector reads and writes seek to index times sector size, while
 * writeAtOffset and readAtOffset use the area just past the volume's size. Most I/O errors are
 * caught and reported as -1, null or 0.
 */
package com.jalvoro.javaclient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DiskBackingStore
	implements BackingStore
{
	File file;
	FatBootRecord blockLayout;
	RandomAccessFile raf;
	FatVolume context;
	String path;

	public long open(FatVolume vol, String path, int mode)
	{
		this.context = vol;
		this.path = path;
		// Mode 1 opens the file at path read-write without writing anything, so existing content
		// is kept; any other mode builds a fresh zeroed image below.
		if (mode == 1) {
			this.blockLayout = vol.getBootSector();
			try {
				this.raf = new RandomAccessFile(path, "rw");
				return 0L;
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return -1L;
		}

		this.blockLayout = vol.getBootSector();
		this.file = new File(path);
		try {
			this.file.createNewFile();
			this.raf = new RandomAccessFile(path, "rw");

			long volSize = vol.getSize();
			int clusterSize = 
				this.blockLayout.bytesPerSector * 
				this.blockLayout.sectorsPerCluster;

			byte[] b = new byte[clusterSize];
			// Writes zeroed clusters one at a time, so the buffer never exceeds a cluster; a
			// 1,000,000-byte volume with 512-byte sectors and 8 sectors per cluster gives
			// 4096-byte clusters, 244 full writes (999,424 bytes) and a 576-byte remainder.
			for (int clusterIndex = 0; clusterIndex < volSize / clusterSize; clusterIndex++) {
				this.raf.write(b);
			}
			int remainder = (int)(volSize % clusterSize);
			if (remainder > 0) {
				b = new byte[remainder];
				this.raf.write(b);
			}

			return 0L;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return -1L;
	}

	public boolean isWritable() {
		return false;
	}

	public boolean isSectorWritable(int index) {
		return false;
	}

	public void setOriginal(boolean value)
	{
	}

	public void close()
	{
		try {
			if (this.raf != null)
				this.raf.close();
		}
		catch (IOException e) {
		}
		this.raf = null;
	}

	public byte[] readBlock(int index)
	{
		// The long cast before multiplying keeps large indexes from overflowing int; sector 3 with
		// 512-byte sectors starts at byte 1536.
		long offset = (long)index * this.blockLayout.bytesPerSector;
		byte[] block = new byte[this.blockLayout.bytesPerSector];
		try {
			this.raf.seek(offset);
			this.raf.readFully(block);
		} catch (IOException e) {
			// readFully fails on a read past the end of the file, so the caller gets null rather
			// than a short block.
			return null;
		}
		return block;
	}

	public int writeBlock(int index, byte[] block, int offset)
	{
		long pos = (long)index * this.blockLayout.bytesPerSector;
		try {
			this.raf.seek(pos);
			// Always writes exactly one sector taken from offset within block, so block needs at
			// least offset plus bytesPerSector bytes; returns that size, or 0 on failure.
			this.raf.write(block, offset, this.blockLayout.bytesPerSector);

			return this.blockLayout.bytesPerSector;
		}
		catch (IOException e) {
		}
		return 0;
	}

	public int writeBlockDirect(int index, byte[] block, int offset)
	{
		return writeBlock(index, block, offset);
	}

	public void readBlockDirect(int index, byte[] dest, int offset)
	{
		// dest needs room for a full sector starting at offset.
		System.arraycopy(readBlock(index), 0, dest, offset, this.blockLayout.bytesPerSector);
	}

	public void writeAtOffset(byte[] block, int len)
	{
		try
		{
			// The extra data starts right after the volume's last byte, so it does not overlap any
			// sector inside the volume size.
			long offset = this.context.getSize();
			this.raf.seek(offset);
			this.raf.write(block, 0, len);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void readAtOffset(byte[] block)
	{
		try {
			long offset = this.context.getSize();
			this.raf.seek(offset);
			// Reads everything from there to the end of the file, so block must be at least that
			// long.
			int len = (int)(this.raf.length() - offset);
			this.raf.readFully(block, 0, len);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int flush()
	{
		try
		{
			// Closing and reopening the same path releases and reacquires the handle; 0 is
			// returned even if this fails.
			this.raf.close();
			this.raf = new RandomAccessFile(this.path, "rw");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	public byte[] readSector(int index)
	{
		return readBlock(index);
	}

	public int writeSector(int index, byte[] block, int offset)
	{
		return writeBlock(index, block, offset);
	}
}
