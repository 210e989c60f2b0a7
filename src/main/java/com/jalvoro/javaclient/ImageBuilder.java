/*
 * Builds a FAT volume image from a host directory tree and then serves its sectors on demand. Each
 * mount method formats or mounts a FatVolume, attaches a BackingStore, walks the directory with
 * addDirectory where needed, flushes and caches the boot record. readSector answers a sector from
 * the backing store when it has data. Otherwise it maps the sector to a cluster and reads the
 * matching bytes from the host file. It keeps the current entry, last cluster and one open
 * RandomAccessFile between calls, so sequential reads continue without new lookups.
 */
package com.jalvoro.javaclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ImageBuilder {
    FatBootRecord info;
    MountRequest params;
    BackingStore source;
    FatVolume writer;
    int dirCount;
    int fileCount;
    StatusListener progress;
    /**
     * Holds a cluster number, not a sector: the cluster of the last sector served by readSector.
     */
    int lastSector;
    /**
     * File entry whose host bytes the last readSector call returned; cleared when the backing
     * store supplies the sector.
     */
    FileEntry currentEntry;
    /**
     * Shared result array of readFileBytes, grown to the largest length asked for and returned to
     * every caller.
     */
    byte[] buffer;
    RandomAccessFile file;
    String openPath;
    long fileLength;
    /**
     * File offset where the next sequential read would start, letting readFileBytes skip the seek.
     */
    long lastPos;

    public ImageBuilder() {
        this.writer = new FatVolume();
        this.progress = null;
        this.dirCount = 0;
        this.fileCount = 0;
        this.lastSector = 0;
        this.currentEntry = null;
        this.buffer = new byte[1];
        this.file = null;
        this.openPath = "";
        this.fileLength = 0;
        this.lastPos = 0;
    }

    public FatVolume getVolume() {
        return this.writer;
    }

    public void setListener(StatusListener listener) {
        this.progress = listener;
    }

    /**
     * Must run before the boot record or size is used: it formats a fresh volume with the given
     * sector count and reloads its state.
     */
    public void initImage(long sectors) {
        this.writer.format(2, sectors);
        this.writer.refresh();
        this.info = this.writer.getBootSector();
    }

    public FatBootRecord getBootRecord() {
        return this.info;
    }

    public long getSectorCount() {
        // Only mountUmsc sets the volume to null, so the count then comes from the request as
        // updated there.
        if (this.writer == null) {
            return this.params.getSectorCount();
        }
        return this.writer.getSize();
    }

    /** Copies the file into the open volume handle; returns -2 when the volume refuses the data. */
    protected int writeFileData(int hFile, File file) {
        int retVal = 1;
        try {
            FileInputStream stream = new FileInputStream(file);
            int available = stream.available();
            byte[] buf = new byte[512];
            // available() serves as the remaining byte count; a 1300-byte file is copied in chunks
            // of 512, 512 and 276.
            while (true) {
                if (available <= 0) {
                    // The handle is closed only after all data has been written.
                    this.writer.closeHandle(hFile);
                    stream.close();
                    break;
                }
                int toRead = Math.min(available, buf.length);
                stream.read(buf, 0, toRead);
                available = stream.available();
                if (this.writer.writeHandle(hFile, buf, 0, toRead) <= 0) {
                    retVal = -2;
                    stream.close();
                    break;
                }
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Recursively adds each entry of dirName to the volume under subDirName; with writeData false
     * only size and time are recorded, otherwise the bytes are copied. Returns 0, -1 when the
     * directory cannot be listed, or the first negative status from the volume.
     */
    protected int addDirectory(String dirName, String subDirName, boolean writeData) {
        File[] dirContents = new File(dirName).listFiles();
        if (dirContents == null) {
            return -1;
        }
        AppUtils.sleepMillis(1L);
        for (int i = 0; i < dirContents.length; i++) {
            this.fileCount++;
            // Reports progress on the 1st, 11th, 21st entry and so on, counting directories too.
            if (this.progress != null && this.fileCount % 10 == 1) {
                this.progress.onStateChanged(this.fileCount);
            }
            String fullName = dirContents[i].getPath();
            // Cuts dirName and the separator off the path: dirName /data and /data/a.txt give
            // a.txt, which becomes \a.txt under the root prefix.
            String shortName = fullName.substring(fullName.indexOf(dirName) + dirName.length() + 1);
            String relativeName = subDirName + shortName;
            if (dirContents[i].isDirectory()) {
                // A null result stops the whole walk with -2.
                if (this.writer.readEntry(relativeName) == null) {
                    System.out.println("Not enough room for " + relativeName);
                    return -2;
                }
                // Children get a backslash-terminated prefix so their names join as \sub\file.
                int error = addDirectory(fullName, relativeName + "\\", writeData);
                if (error < 0) {
                    System.out.println("Not enough room for " + relativeName);
                    return error;
                }
            } else if (!writeData) {
                if (this.writer.createFile(relativeName, (int) dirContents[i].length(), dirContents[i].lastModified()) < 0) {
                    return -2;
                }
            } else {
                int hFile = this.writer.createAndOpenFile(relativeName);
                if (hFile < 0) {
                    return hFile;
                }
                int status = writeFileData(hFile, dirContents[i]);
                if (status < 0) {
                    return status;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the total byte size of all files below dirName and counts every entry, files and
     * directories alike, in dirCount; an unreadable directory counts as 0.
     */
    protected int measureDirectory(String dirName) {
        File[] dirContents = new File(dirName).listFiles();
        if (dirContents == null) {
            return 0;
        }
        AppUtils.sleepMillis(1L);
        long totalSize = 0;
        for (int i = 0; i < dirContents.length; i++) {
            this.dirCount++;
            String fullName = dirContents[i].getPath();
            if (dirContents[i].isDirectory()) {
                totalSize += measureDirectory(fullName);
            } else {
                totalSize = totalSize + dirContents[i].length();
            }
        }
        // Sums above Integer.MAX_VALUE are clamped to it.
        return (int) Math.min(totalSize, Integer.MAX_VALUE);
    }

    public int mountNormal(MountRequest params) {
        this.params = params;
        initImage(params.getSectorCount());
        this.source = new DiskBackingStore();
        this.writer.setDevice(this.source);
        this.source.open(this.writer, params.getImageName(), 2);
        this.fileCount = 0;
        if (this.progress != null) {
            this.progress.onUpdate(0);
        }
        int result = addDirectory(params.getPath(), "\\", true);
        if (this.progress != null) {
            this.progress.onFinished();
        }
        this.writer.flush();
        this.info = this.writer.getBootSector();
        return result;
    }

    public int mountAdopt(MountRequest params) {
        this.params = params;
        initImage(params.getSectorCount());
        this.source = new DiskBackingStore();
        this.writer.setDevice(this.source);
        this.source.open(this.writer, params.getImageName(), 2);
        this.fileCount = 0;
        if (this.progress != null) {
            this.progress.onUpdate(0);
        }
        int result = addDirectory(params.getPath(), "\\", false);
        if (this.progress != null) {
            this.progress.onFinished();
        }
        this.writer.flush();
        this.info = this.writer.getBootSector();
        return result;
    }

    public void mountRaw(MountRequest params) {
        this.params = params;
        this.source = new DiskBackingStore();
        this.writer.setDevice(this.source);
        this.source.open(this.writer, params.getImageName(), 1);
        this.writer.mount(false);
        this.info = this.writer.getBootSector();
    }

    public void mountRtc(MountRequest params) {
        this.params = params;
        this.source = new DiskBackingStore();
        this.writer.setDevice(this.source);
        this.source.open(this.writer, params.getImageName(), 1);
        this.writer.mount(true);
        this.info = this.writer.getBootSector();
    }

    /**
     * Builds a volume held in a FileCache instead of an image file, recording only file metadata;
     * when the request gives no sector count the size is estimated from the directory.
     */
    public int mountDevice(MountRequest params, boolean usb) {
        this.params = params;
        long baseSectors = params.getSectorCount() & ~0;
        this.dirCount = 0;
        if (baseSectors == 0) {
            // No size given: use the directory's total size plus 30%, at least 7 MiB
            long baseSize = measureDirectory(params.getPath());
            // For example, 10,000,000 bytes of content gives 13,000,000.
            baseSectors = (long) (baseSize + (baseSize * 0.3d));
            if (baseSectors < 7340032) {
                baseSectors = 7340032;
            }
        }
        if (this.progress != null) {
            // Reports the entry count found while measuring before formatting starts.
            this.progress.onUpdate(this.dirCount);
        }
        initImage(baseSectors);
        this.source = new FileCache();
        this.writer.setDevice(this.source);
        this.source.open(this.writer, null, usb ? 3 : 2);
        this.fileCount = 0;
        int result = addDirectory(params.getPath(), "\\", false);
        if (this.progress != null) {
            this.progress.onFinished();
        }
        if (this.progress != null) {
            this.progress.onFinished();
        }
        this.writer.flush();
        this.info = this.writer.getBootSector();
        return result;
    }

    /**
     * Serves an .iso or .bin file directly without a FAT volume; any other extension returns -2
     * before anything is opened.
     */
    public int mountUmsc(MountRequest params) {
        this.params = params;
        String fileBuilder = params.getImageName();
        this.source = null;
        if (fileBuilder.toLowerCase().endsWith(".iso")) {
            this.source = new IsoSource();
        }
        if (fileBuilder.toLowerCase().endsWith(".bin")) {
            this.source = new BinSource();
        }
        if (this.source == null) {
            return -2;
        }
        // With no volume, getSectorCount falls back to the request, which receives the size
        // returned by open.
        this.writer = null;
        long size = this.source.open((FatVolume) null, fileBuilder, 1);
        if (this.progress != null) {
            this.progress.onFinished();
        }
        this.info = new FatBootRecord();
        // Fixed geometry for these images: 2048-byte sectors, one sector per cluster.
        this.info.bytesPerSector = 2048;
        this.info.sectorsPerCluster = 1;
        // The count is stored before the error check, so a failed open leaves -2 in the request.
        params.setSectorCount((int) size);
        if (size == -2) {
            return -2;
        }
        return 0;
    }

    public BackingStore getTracker() {
        return this.source;
    }

    /**
     * Returns one sector of the image. Data held by the backing store takes priority. Otherwise
     * the sector is mapped to its cluster and read from the host file named by that cluster's
     * entry, reusing currentEntry while reads stay in the same cluster or step to the next one in
     * the chain. A sector with no file data comes back zero-filled.
     */
    public byte[] readSector(int i) {
        // Method 7 bypasses all cluster mapping and reads straight from the source.
        if (this.params.getMethod() == 7) {
            return this.source.readSector(i);
        }
        // The sector just past the volume's last one is answered with zeros.
        if (i == this.writer.getSize() / this.info.bytesPerSector) {
            return new byte[this.info.bytesPerSector];
        }
        int cluster = this.writer.clusterAt(i);
        byte[] data2 = this.source.readSector(i);
        if (data2 != null) {
            this.currentEntry = null;
            this.lastSector = cluster;
            return data2;
        } else if (cluster == this.lastSector) {
            // Same cluster as the previous read: advance within the current file
            if (this.currentEntry != null) {
                FileEntry fileEntry = this.currentEntry;
                // Moves the file offset by the sectors passed since the last read: entry sector
                // 100 and i of 102 with 512-byte sectors add 1024.
                fileEntry.offset += (i - fileEntry.sector) * this.info.bytesPerSector;
                this.currentEntry.sector = i;
                byte[] data3 = readFileBytes(this.currentEntry, this.info.bytesPerSector);
                if (data3 == null) {
                    return new byte[this.info.bytesPerSector];
                }
                return data3;
            }
            return new byte[this.info.bytesPerSector];
        } else if (this.writer.nextCluster(this.lastSector) == cluster && this.currentEntry != null) {
            // Next cluster in the chain: skip the rest of the previous cluster
            int startSector2 = this.writer.sectorOfCluster(this.lastSector);
            FileEntry fileEntry2 = this.currentEntry;
            // First advances to the end of the previous cluster: start sector 200, 4 sectors per
            // cluster and entry sector 202 add 2 × 512; then the sector's position within the new
            // cluster is added.
            fileEntry2.offset += ((this.info.sectorsPerCluster + startSector2) - fileEntry2.sector) * this.info.bytesPerSector;
            FileEntry fileEntry3 = this.currentEntry;
            fileEntry3.offset += this.writer.offsetInCluster(i) * this.info.bytesPerSector;
            this.currentEntry.sector = i;
            this.lastSector = cluster;
            byte[] data4 = readFileBytes(this.currentEntry, this.info.bytesPerSector);
            if (data4 == null) {
                return new byte[this.info.bytesPerSector];
            }
            return data4;
        } else {
            // Any other cluster starts a new lookup, and the entry's offset is moved by the
            // sector's place within that cluster.
            this.currentEntry = this.writer.getDirEntry(cluster);
            if (this.currentEntry == null) {
                return new byte[this.info.bytesPerSector];
            }
            this.currentEntry.offset += this.writer.offsetInCluster(i) * this.info.bytesPerSector;
            this.lastSector = cluster;
            this.currentEntry.sector = i;
            byte[] data5 = readFileBytes(this.currentEntry, this.info.bytesPerSector);
            if (data5 == null) {
                return new byte[this.info.bytesPerSector];
            }
            return data5;
        }
    }

    public void writeSector(int sector, byte[] data, int len) {
        this.source.writeSector(sector, data, len);
    }

    void close() {
        // Releases the file kept open by readFileBytes.
        if (this.file != null) {
            try {
                this.file.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads up to maxLen bytes of the entry's host file at its offset, returning null past the end
     * or on any error. One RandomAccessFile stays open until a different path is requested, and a
     * seek happens only when the offset differs from where the previous read ended.
     */
    protected byte[] readFileBytes(FileEntry fileEntry, int maxLen) {
        String pathLen = fileEntry.path;
        String path = this.params.getPath() + pathLen.replace('\\', File.separatorChar);
        try {
            if (!path.equals(this.openPath) && this.file != null) {
                this.file.close();
                this.file = null;
            }
            if (this.file == null) {
                this.file = new RandomAccessFile(path, "r");
                this.fileLength = this.file.length();
                this.lastPos = 0;
                this.openPath = path;
            }
            if (this.lastPos != fileEntry.offset) {
                this.file.seek(fileEntry.offset);
            }
            if (this.fileLength < fileEntry.offset) {
                return null;
            }
            this.lastPos = fileEntry.offset + maxLen;
            // Near the end only the remaining bytes are read: length 1000, offset 512 and maxLen
            // 512 read 488.
            long bytesLeft = Math.min(this.fileLength - fileEntry.offset, maxLen);
            if (bytesLeft < 0) {
                return this.buffer;
            }
            if (this.buffer.length < maxLen) {
                this.buffer = new byte[maxLen];
            }
            // The shared buffer is returned, so a caller must use it before the next call.
            this.file.readFully(this.buffer, 0, (int) bytesLeft);
            return this.buffer;
        } catch (Exception e) {
            // Clearing the tracking state forces the next call to reopen the file and seek.
            this.openPath = "";
            this.fileLength = 0;
            this.lastPos = 0;
            return null;
        }
    }
}
