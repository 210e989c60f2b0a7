package com.jalvoro.javaclient;

public class FatVolume {
    FatBootRecord bootSector = new FatBootRecord();
    FileEntry[] openHandles = new FileEntry[16];
    byte[] fat;
    byte[] mirrorFat;
    byte[] rootDir;
    byte[] bootBuffer = null;
    int rootDirSectors;
    int dataClusters;
    int clusterCount;
    int fatStart;
    int rootDirStart;
    int dataStart;
    int clusterBytes;
    long totalSize = 0L;
    BackingStore device;
    int bootEnd;
    int fatEnd;
    int rootEnd;
    int freeHint = 0;
    String lastPath;
    int lastPathCluster;
    String currentDirPath = null;
    int currentDirCluster = -100;
    public static final int ENTRY_FREE = FatEntry.UPDATE_ACCESS;
    public static final int ENTRY_FILE = FatEntry.UPDATE_WRITE;
    public static final int ENTRY_DIR = FatEntry.UPDATE_CREATE;

    FatVolume() {
        int i;
        for(i = 0; i < this.openHandles.length; ++i) {
            this.openHandles[i] = new FileEntry();
        }

    }

    public void setDevice(BackingStore device) {
        this.device = device;
    }

    public long getSize() {
        return this.totalSize;
    }

    public FatBootRecord getBootSector() {
        return this.bootSector;
    }

    public FatBootRecord format(int diskType, long size) {
        this.bootSector.setFatType(2);
        this.bootSector.applyDefaults();
        this.bootSector.setVolumeLabel("NO NAME");
        this.bootSector.bytesPerSector = 512;
        this.bootSector.sectorsPerCluster = this.bootSector.pickClusterSize(size, this.bootSector.bytesPerSector);
        this.bootSector.setVolumeSize(size);
        this.computeLayout();
        this.totalSize = size;
        return this.bootSector;
    }

    public FatBootRecord mount(boolean updatemirror) {
        int rsect = 0;
        this.bootSector.bytesPerSector = 1024;
        byte[] bootsect = new byte[this.bootSector.bytesPerSector];
        this.device.readBlockDirect(rsect, bootsect, 0);
        ++rsect;
        this.bootSector.readBootSector(bootsect, 0);
        this.bootBuffer = this.readBootSector();
        this.totalSize = this.bootSector.totalSectors * this.bootSector.bytesPerSector;
        this.computeLayout();
        this.initFatTables();

        int currentSector;
        for(currentSector = 0; currentSector < this.bootSector.sectorsPerFat; ++currentSector) {
            this.device.readBlockDirect(rsect, this.fat, currentSector * this.bootSector.bytesPerSector);
            ++rsect;
        }

        rsect += this.bootSector.sectorsPerFat * (this.bootSector.numFats - 1);
        this.initRootDir();

        for(currentSector = 0; currentSector < this.rootDirSectors; ++currentSector) {
            this.device.readBlockDirect(rsect, this.rootDir, currentSector * this.bootSector.bytesPerSector);
            ++rsect;
        }

        if (updatemirror) {
            this.device.readAtOffset(this.mirrorFat);
        }

        this.bootEnd = this.bootBuffer.length / this.bootSector.bytesPerSector;
        this.fatEnd = this.bootEnd + this.fat.length / this.bootSector.bytesPerSector * this.bootSector.numFats;
        this.rootEnd = this.fatEnd + this.rootDir.length / this.bootSector.bytesPerSector;
        return this.bootSector;
    }

    public byte[] readBootSector() {
        if (this.bootBuffer == null) {
            this.bootBuffer = new byte[512];
        }

        this.bootSector.writeBootSector(this.bootBuffer, 0);
        return this.bootBuffer;
    }

    private void computeLayout() {
        this.rootDirSectors = (this.bootSector.rootEntryCount * 32 + (this.bootSector.bytesPerSector - 1)) / this.bootSector.bytesPerSector;
        this.dataClusters = this.bootSector.totalSectors - (this.bootSector.reservedSectors + this.bootSector.numFats * this.bootSector.sectorsPerFat + this.rootDirSectors);
        this.clusterCount = this.dataClusters / this.bootSector.sectorsPerCluster;
        if (this.clusterCount < 4085) {
            this.bootSector.setFatType(1);
        } else if (this.clusterCount >= 65525) {
            this.bootSector.setFatType(3);
        } else {
            this.bootSector.setFatType(2);
        }

        this.fatStart = this.bootSector.reservedSectors;
        this.rootDirStart = this.bootSector.reservedSectors + this.bootSector.numFats * this.bootSector.sectorsPerFat;
        this.dataStart = this.rootDirStart + this.rootDirSectors;
        this.clusterBytes = this.bootSector.bytesPerSector * this.bootSector.sectorsPerCluster;
    }

    int clusterAt(long sector) {
        if (sector < (long)this.dataStart) {
            return 0;
        } else {
            int cluster = (int)((sector - (long)this.dataStart) / (long)this.bootSector.sectorsPerCluster + 2L);
            if (cluster < 0) {
                cluster = 0;
            }

            return cluster;
        }
    }

    int sectorOfCluster(int cluster) {
        return this.dataStart + (cluster - 2) * this.bootSector.sectorsPerCluster;
    }

    int offsetInCluster(int sector) {
        return (sector - this.dataStart) % this.bootSector.sectorsPerCluster;
    }

    byte[] readSector(int sector) {
        byte[] sectbuf;
        int offset;
        if (sector == 0) {
            return this.readBootSector();
        } else if (sector < this.rootDirStart) {
            sectbuf = new byte[this.bootSector.bytesPerSector];
            offset = (sector - this.fatStart) % this.bootSector.sectorsPerFat * this.bootSector.bytesPerSector;
            System.arraycopy(this.fat, offset, sectbuf, 0, this.bootSector.bytesPerSector);
            return sectbuf;
        } else if (sector < this.dataStart) {
            sectbuf = new byte[this.bootSector.bytesPerSector];
            offset = (sector - this.rootDirStart) * this.bootSector.bytesPerSector;
            System.arraycopy(this.rootDir, offset, sectbuf, 0, this.bootSector.bytesPerSector);
            return sectbuf;
        } else {
            return this.device.readBlock(sector);
        }
    }

    int writeSector(int sector, byte[] outbuf) {
        return this.writeSectorAt(sector, outbuf, 0);
    }

    int writeSectorAt(int sector, byte[] outbuf, int offset) {
        if (sector == 0) {
            return -1;
        } else if (sector < this.rootDirStart) {
            int idx = (sector - this.fatStart) % this.bootSector.sectorsPerFat * this.bootSector.bytesPerSector;
            System.arraycopy(outbuf, 0, this.fat, idx, this.bootSector.bytesPerSector);
            return 0;
        } else if (sector < this.dataStart) {
            int idx = (sector - this.rootDirStart) * this.bootSector.bytesPerSector;
            System.arraycopy(outbuf, 0, this.rootDir, idx, this.bootSector.bytesPerSector);
            return 0;
        } else {
            this.device.writeBlock(sector, outbuf, offset);
            return 0;
        }
    }

    // Values 0xFFF8..0xFFFF mark the end of a cluster chain.
    int nextCluster(int cluster) {
        int value = (short)AppUtils.readUnsignedShortLE(this.fat, cluster * this.bootSector.fatEntryBytes()) & '\uffff';
        return value >= 65528 && value <= '\uffff' ? -1 : value;
    }

    int nextMirrorCluster(int cluster) {
        int value = (short)AppUtils.readUnsignedShortLE(this.mirrorFat, cluster * this.bootSector.fatEntryBytes()) & '\uffff';
        return value >= 65528 && value <= '\uffff' ? -1 : value;
    }

    int allocateCluster(int link) {
        if (this.freeHint == 0) {
            this.freeHint = link;
        }

        int i;
        for(i = this.freeHint; i < this.bootSector.bytesPerSector * this.bootSector.sectorsPerFat / this.bootSector.fatEntryBytes(); ++i) {
            if (AppUtils.readUnsignedShortLE(this.fat, i * 2) == 0) {
                AppUtils.writeShortLE(this.fat, i * this.bootSector.fatEntryBytes(), 65535);
                this.freeHint = i;
                if (link != 0) {
                    AppUtils.writeShortLE(this.fat, link * this.bootSector.fatEntryBytes(), this.freeHint);
                }

                if (link != 0) {
                    AppUtils.writeShortLE(this.mirrorFat, i * this.bootSector.fatEntryBytes(), link);
                } else {
                    AppUtils.writeShortLE(this.mirrorFat, i * this.bootSector.fatEntryBytes(), 65535);
                }

                return this.freeHint;
            }
        }

        for(i = this.bootSector.fatEntryBytes(); i < this.bootSector.bytesPerSector * this.bootSector.sectorsPerFat / this.bootSector.fatEntryBytes(); ++i) {
            if (AppUtils.readUnsignedShortLE(this.fat, i * 2) == 0) {
                AppUtils.writeShortLE(this.fat, i * this.bootSector.fatEntryBytes(), 65535);
                this.freeHint = i;
                if (link != 0) {
                    AppUtils.writeShortLE(this.fat, link * this.bootSector.fatEntryBytes(), this.freeHint);
                }

                return this.freeHint;
            }
        }

        return -1;
    }

    public int initFatTables() {
        int i;
        if (this.bootSector == null) {
            return -1;
        } else {
            this.fat = new byte[this.bootSector.sectorsPerFat * this.bootSector.bytesPerSector];
            this.mirrorFat = new byte[this.fat.length];

            for(i = 0; i < this.bootSector.sectorsPerFat; ++i) {
                AppUtils.fillBytes(this.fat, i * this.bootSector.bytesPerSector, this.bootSector.bytesPerSector, 0);
            }

            return 0;
        }
    }

    public int initRootDir() {
        if (this.bootSector == null) {
            return -1;
        } else {
            this.rootDir = new byte[this.rootDirSectors * this.bootSector.bytesPerSector];
            AppUtils.fillBytes(this.rootDir, 0, this.rootDir.length, 0);
            AppUtils.writeShortLE(this.fat, 0, 65528);
            AppUtils.writeShortLE(this.fat, 2, 65535);
            AppUtils.writeShortLE(this.mirrorFat, 0, 65535);
            AppUtils.writeShortLE(this.mirrorFat, 2, 65535);
            return 0;
        }
    }

    int matchEntry(int sector, String filename, FileEntry fe, FatEntry entry) {
        int offset = 0;
        byte[] sectbuf = this.readSector(sector);
        int attr = entry.readEntries(sectbuf, offset);
        if (entry.nameBytes[0] == 0) {
            return  -2;
        } else {
            int i;
            for(i = 1; entry.nameBytes[0] != 0 && i < this.bootSector.bytesPerSector / FatEntry.getEntrySize(); ++i) {
                if (attr == FatEntry.ATTR_SYSTEM) {
                    if (entry.matchesName(filename)) {
                        if (fe != null) {
                            fe.sector = sector;
                            fe.sectorIndex = i - 1;
                            fe.dirEntry = entry;
                        }

                        return this.sectorOfCluster(entry.clusterLow);
                    }

                    entry.reset();
                }

                attr = entry.readEntries(sectbuf, i * FatEntry.getEntrySize());
            }

            if (attr == FatEntry.ATTR_SYSTEM) {
                if (entry.matchesName(filename)) {
                    if (fe != null) {
                        fe.sector = sector;
                        fe.sectorIndex = i - 1;
                        fe.dirEntry = entry;
                    }

                    return this.sectorOfCluster(entry.clusterLow);
                }

                entry.reset();
            }

            return -1;
        }
    }

    int findEntryInChain(int startSector, String dirName, FileEntry fe) {
        FatEntry entry = new FatEntry();
        int sector;
        int i;
        if (startSector == this.rootDirStart) {
            for(i = 0; i < this.bootSector.rootEntryCount * FatEntry.getEntrySize() / this.bootSector.bytesPerSector; ++i) {
                sector = this.matchEntry(startSector++, dirName, fe, entry);
                if (sector != -1 && sector != -2) {
                    return sector;
                }

                if (sector == -2) {
                    return -1;
                }
            }

            return -1;
        } else {
            sector = this.clusterAt((long)startSector);

            while(sector != -1) {
                for(i = 0; i < this.bootSector.sectorsPerCluster; ++i) {
                    int retval = this.matchEntry(startSector++, dirName, fe, entry);
                    if (retval != -1 && retval != -2) {
                        return retval;
                    }

                    if (retval == -2) {
                        break;
                    }
                }

                sector = this.nextCluster(sector);
                startSector = this.sectorOfCluster(sector);
            }

            return -1;
        }
    }

    int resolvePath(String path, FileEntry fe) {
        int index = 0;
        int sector = this.rootDirStart;
        ++index;

        do {
            if (index >= path.length()) {
                return sector;
            }

            int pos = path.indexOf(92, index);
            String dirName;
            if (pos > 0) {
                dirName = path.substring(index, pos);
                index = pos + 1;
            } else {
                dirName = path.substring(index);
                index = path.length();
            }

            sector = this.findEntryInChain(sector, dirName, fe);
        } while(sector != -1);

        return -1;
    }

    int locateEntry(int sect, FileEntry fe) {
        return sect == this.rootDirStart ? this.findFreeSlotInRoot(sect, fe) : this.findFreeSlotInChain(sect, fe);
    }

    int findFreeSlotInChain(int sect, FileEntry fe) {
        int prev = 0;
        int sector = sect;
        FatEntry entry = new FatEntry();
        int j = this.clusterAt((long)sect);

        while(j != -1) {
            for(int i = 0; i < this.bootSector.sectorsPerCluster; ++i) {
                byte[] sectbuf = this.readSector(sector);
                int pos = 0;
                int offset = pos + 0;

                while(offset < pos + this.bootSector.bytesPerSector) {
                    int attr = entry.readEntries(sectbuf, offset);
                    // A free slot is either unused (0) or deleted (0xE5)
                    if (entry.nameBytes[0] == 0 || entry.nameBytes[0] == -27) {
                        if (fe != null) {
                            fe.sector = sector;
                            fe.sectorIndex = offset / FatEntry.getEntrySize();
                            fe.dirEntry = entry;
                        }

                        return 0;
                    }

                    if (attr == FatEntry.ATTR_SYSTEM) {
                        entry.reset();
                    }

                    offset += FatEntry.getEntrySize();
                }

                ++sector;
            }

            prev = j;
            j = this.nextCluster(j);
            sector = this.sectorOfCluster(j);
        }

        int newcluster = this.allocateCluster(prev);
        if (newcluster == -1) {
            return 4;
        } else {
            sector = this.sectorOfCluster(newcluster);
            if (fe != null) {
                fe.sector = sector;
                fe.sectorIndex = 0;
                fe.dirEntry = entry;
            }

            return 0;
        }
    }

    int findFreeSlotInRoot(int sect, FileEntry fe) {
        FatEntry entry = new FatEntry();
        int sector = sect;

        for(int i = 0; i < this.bootSector.rootEntryCount * FatEntry.getEntrySize() / this.bootSector.bytesPerSector; ++i) {
            int pos = i * this.bootSector.bytesPerSector;
            int offset = pos + 0;

            int attr;
            while(offset < pos + this.bootSector.bytesPerSector) {
                attr = entry.readEntries(this.rootDir, offset);
                if (entry.nameBytes[0] == 0 || entry.nameBytes[0] == -27) {
                    if (fe != null) {
                        fe.sector = sector;
                        fe.sectorIndex = (offset - pos) / FatEntry.getEntrySize();
                        fe.dirEntry = entry;
                    }

                    return 0;
                }

                if (attr == FatEntry.ATTR_SYSTEM) {
                    entry.reset();
                }

                offset += FatEntry.getEntrySize();
            }

            ++sector;
        }

        return -3;
    }

    private FileEntry createEntry(String path, byte attr) {
        return this.createEntryWith(path, attr, ENTRY_DIR, 0, 0L);
    }

    private FileEntry createEntryWith(String path, byte attr, int updatemode, int size, long instant) {
        FileEntry file = new FileEntry();
        String dirname = path;
        String parentPath = FatEntry.getParentPath(dirname);
        int sector;
        if (this.lastPath != null && this.lastPath.equals(parentPath)) {
            sector = this.lastPathCluster;
        } else {
            sector = this.resolvePath(parentPath, (FileEntry)null);
            if (sector == -1) {
                return null;
            }

            this.lastPath = parentPath;
            this.lastPathCluster = sector;
        }

        if (this.locateEntry(sector, file) != 0) {
            return null;
        } else {
            int newcluster = this.allocateCluster(0);
            if (newcluster == -1) {
                return null;
            } else {
                FatEntry entry;
                if (file.dirEntry == null) {
                    file.dirEntry = new FatEntry();
                    entry = file.dirEntry;
                } else {
                    entry = file.dirEntry;
                }

                entry.setName(FatEntry.getBaseName(dirname));
                entry.attributes = attr;
                entry.setTimestamp(ENTRY_DIR, instant);
                entry.setTimestamp(updatemode, instant);
                entry.fileSize = size;
                int result = FatEntry.RESULT_FAIL;
                int nextSector = file.sector;
                int nextIndex = file.sectorIndex;

                // Keep writing while the entry spills over into the next sector
                while(true) {
                    byte[] sectbuf = this.readSector(nextSector);
                    entry.clusterLow = newcluster;
                    entry.spare = this.clusterAt((long)sector);
                    int retval = entry.writeEntries(sectbuf, nextIndex * FatEntry.getEntrySize());
                    this.writeSector(nextSector, sectbuf);
                    if (retval != result) {
                        return file;
                    }

                    int logicalCluster = this.clusterAt((long)nextSector);
                    if (logicalCluster != this.clusterAt((long)(nextSector + 1))) {
                        logicalCluster = this.allocateCluster(logicalCluster);
                        if (logicalCluster == -1) {
                            return null;
                        }

                        nextSector = this.sectorOfCluster(logicalCluster);
                    } else {
                        ++nextSector;
                    }

                    nextIndex = 0;
                }
            }
        }
    }

    public FatEntry readEntry(String path) {
        FileEntry file = this.createEntry(path, (byte)16);
        if (file != null && file.dirEntry != null) {
            FatEntry entry = file.dirEntry;
            int firstSector = this.sectorOfCluster(entry.clusterLow);
            byte[] sectbuf = this.readSector(firstSector);
            if (sectbuf == null) {
                return null;
            } else {
                FatEntry direntry = FatEntry.getRootEntry();
                FatEntry dirparent = FatEntry.getParentEntry();
                direntry.clusterLow = entry.clusterLow;
                dirparent.clusterLow = entry.spare;
                direntry.writeEntries(sectbuf, 0 * FatEntry.getEntrySize());
                dirparent.writeEntries(sectbuf, 1 * FatEntry.getEntrySize());
                this.writeSector(firstSector, sectbuf);
                this.flushDevice();
                return entry;
            }
        } else {
            return null;
        }
    }

    public int createFile(String path, int size, long modified) {
        int clusters = size / this.clusterBytes;
        if (size % this.clusterBytes > 0) {
            ++clusters;
        }

        FileEntry file = this.createEntryWith(path, (byte)32, ENTRY_FILE, size, modified);
        if (file != null && file.dirEntry != null) {
            FatEntry direntry = file.dirEntry;
            AppUtils.writeShortLE(this.mirrorFat, direntry.clusterLow * this.bootSector.fatEntryBytes(), direntry.spare);
            int prev = direntry.clusterLow;

            for(int i = 1; i < clusters; ++i) {
                prev = this.allocateCluster(prev);
                if (prev < 0) {
                    return -2;
                }
            }

            this.flushDevice();
            return 0;
        } else {
            return -2;
        }
    }

    public int createAndOpenFile(String path) {
        FileEntry file = this.createEntry(path, (byte)32);
        if (file != null && file.dirEntry != null) {
            FatEntry direntry = file.dirEntry;
            AppUtils.writeShortLE(this.mirrorFat, direntry.clusterLow * this.bootSector.fatEntryBytes(), direntry.spare);
            this.flushDevice();
            return this.openHandle(path, ENTRY_FILE);
        } else {
            return -2;
        }
    }

    int openHandle(String path, int type) {
        FileEntry fh = null;

        int index;
        for(index = 0; index < 16; ++index) {
            if (this.openHandles[index].inUse == 0) {
                fh = this.openHandles[index];
                break;
            }
        }

        if (fh == null) {
            return -1;
        } else {
            int sector = this.resolvePath(path, fh);
            if (sector == -1) {
                return -2;
            } else {
                fh.startSector = sector;
                fh.currentSector = fh.startSector;
                fh.sectorOffset = 0;
                fh.size = 0L;
                fh.inUse = 1;
                fh.mode = type;
                return index;
            }
        }
    }

    int closeHandle(int fd) {
        if (fd >= 0 && fd < this.openHandles.length) {
            FileEntry fh = this.openHandles[fd];
            fh.dirEntry.setTimestamp(fh.mode, 0L);
            byte[] sectbuf = this.readSector(fh.sector);
            if (sectbuf == null) {
                return -2;
            } else {
                fh.dirEntry.updateEntry(sectbuf, fh.sectorIndex * FatEntry.getEntrySize());
                this.writeSector(fh.sector, sectbuf);
                this.flushDevice();
                this.openHandles[fd].inUse = 0;
                return 0;
            }
        } else {
            return -1;
        }
    }

    int writeHandle(int fd, byte[] data, int offset, int length) {
        int totalwritten = 0;
        if (fd >= 0 && fd < this.openHandles.length) {
            FileEntry fh = this.openHandles[fd];
            int startCluster = this.clusterAt((long)fh.currentSector);
            int cluster = startCluster;
            int sec = (fh.currentSector - this.dataStart) % this.bootSector.sectorsPerCluster;
            int remainder = offset;
            int i;
            int prev;
            // Finish the partially written cluster first
            if (sec != 0) {
                for(i = sec; i < this.bootSector.sectorsPerCluster; ++i) {
                    byte[] sectbuf = this.readSector(fh.currentSector);
                    if (sectbuf == null) {
                        return 0;
                    }

                    int destOffset = fh.sectorOffset;
                    int lengthtocopy = this.bootSector.bytesPerSector - fh.sectorOffset > length - totalwritten ? length - totalwritten : this.bootSector.bytesPerSector - fh.sectorOffset;
                    System.arraycopy(data, remainder, sectbuf, destOffset, lengthtocopy);
                    this.writeSector(fh.currentSector, sectbuf);
                    this.flushDevice();
                    totalwritten += lengthtocopy;
                    fh.sectorOffset += lengthtocopy;
                    fh.size += (long)lengthtocopy;
                    remainder += lengthtocopy;
                    fh.dirEntry.fileSize += lengthtocopy;
                    if (fh.sectorOffset == this.bootSector.bytesPerSector) {
                        if (i == this.bootSector.sectorsPerCluster - 1) {
                            prev = cluster;
                            cluster = this.nextCluster(cluster);
                            if (cluster != -1) {
                                fh.currentSector = this.sectorOfCluster(cluster);
                            } else {
                                cluster = this.allocateCluster(prev);
                                if (cluster == -1) {
                                    return 0;
                                }

                                fh.currentSector = this.sectorOfCluster(cluster);
                            }
                        } else {
                            ++fh.currentSector;
                        }

                        fh.sectorOffset = 0;
                    }

                    if (totalwritten == length) {
                        return length;
                    }
                }
            }

            while(true) {
                for(i = 0; i < this.bootSector.sectorsPerCluster; ++i) {
                    byte[] sectbuf = this.readSector(fh.currentSector);
                    if (sectbuf == null) {
                        return 0;
                    }

                    int destOffset = fh.sectorOffset;
                    int lengthtocopy = this.bootSector.bytesPerSector - fh.sectorOffset > length - totalwritten ? length - totalwritten : this.bootSector.bytesPerSector - fh.sectorOffset;
                    System.arraycopy(data, remainder, sectbuf, destOffset, lengthtocopy);
                    this.writeSector(fh.currentSector, sectbuf);
                    this.flushDevice();
                    totalwritten += lengthtocopy;
                    fh.sectorOffset += lengthtocopy;
                    fh.size += (long)lengthtocopy;
                    remainder += lengthtocopy;
                    fh.dirEntry.fileSize += lengthtocopy;
                    if (fh.sectorOffset == this.bootSector.bytesPerSector) {
                        if (i == this.bootSector.sectorsPerCluster - 1) {
                            prev = cluster;
                            cluster = this.nextCluster(cluster);
                            if (cluster != -1) {
                                fh.currentSector = this.sectorOfCluster(cluster);
                            } else {
                                cluster = this.allocateCluster(prev);
                                if (cluster == -1) {
                                    return 0;
                                }

                                fh.currentSector = this.sectorOfCluster(cluster);
                            }
                        } else {
                            ++fh.currentSector;
                        }

                        fh.sectorOffset = 0;
                    }

                    if (totalwritten == length) {
                        return length;
                    }
                }
            }
        } else {
            return 0;
        }
    }

    public int flushDevice() {
        return this.device.flush();
    }

    public int refresh() {
        if (this.bootSector == null) {
            return -1;
        } else {
            this.initFatTables();
            if (this.bootSector.getFatType() == 1 || this.bootSector.getFatType() == 2) {
                this.initRootDir();
            }

            this.readBootSector();
            this.bootEnd = this.bootBuffer.length / this.bootSector.bytesPerSector;
            this.fatEnd = this.bootEnd + this.fat.length / this.bootSector.bytesPerSector * this.bootSector.numFats;
            this.rootEnd = this.fatEnd + this.rootDir.length / this.bootSector.bytesPerSector;
            return 0;
        }
    }

    public int flush() {
        byte[] bs = this.readBootSector();
        int rsect = 0;

        int cursect;
        for(cursect = 0; cursect < bs.length; cursect += this.bootSector.bytesPerSector) {
            this.device.writeBlockDirect(rsect, bs, cursect);
            ++rsect;
        }

        int i;
        for(i = 0; i < this.bootSector.numFats; ++i) {
            for(cursect = 0; cursect < this.fat.length; cursect += this.bootSector.bytesPerSector) {
                this.device.writeBlockDirect(rsect, this.fat, cursect);
                ++rsect;
            }
        }

        for(cursect = 0; cursect < this.rootDir.length; cursect += this.bootSector.bytesPerSector) {
            this.device.writeBlockDirect(rsect, this.rootDir, cursect);
            ++rsect;
        }

        this.flushDevice();
        this.device.writeAtOffset(this.mirrorFat, this.mirrorFat.length);
        this.flushDevice();
        return 0;
    }

    public byte[] getSectorBuffer(int sector) {
        switch(this.getSectionType(sector)) {
        case 1:
            return this.bootBuffer;
        case 2:
            return this.fat;
        case 3:
            return this.rootDir;
        default:
            return null;
        }
    }

    public int getSectorOffset(int sector) {
        int offset = 0;
        switch(this.getSectionType(sector)) {
        case 1:
            return sector * this.bootSector.bytesPerSector;
        case 2:
            offset = (sector - this.fatStart) * this.bootSector.bytesPerSector;
            if (offset >= this.fat.length) {
                offset -= this.fat.length;
            }

            return offset;
        case 3:
            return (sector - this.rootDirStart) * this.bootSector.bytesPerSector;
        default:
            return 0;
        }
    }

    public int getSectionType(int sector) {
        if (sector < this.bootEnd) {
            return 1;
        } else if (sector < this.fatEnd) {
            return 2;
        } else {
            return sector < this.rootEnd ? 3 : 4;
        }
    }

    public FileEntry getDirEntry(int cluster) {
        if (cluster >= this.clusterCount) {
            return null;
        } else {
            FileEntry fe = new FileEntry();
            int lastcluster = cluster;
            int siz = 0;
            int parent = 0;
            int prev = 0;

            // Walk the mirror chain back to its head
            while(lastcluster != -1) {
                prev = parent;
                parent = lastcluster;
                lastcluster = this.nextMirrorCluster(parent);
                siz += this.clusterBytes;
            }

            siz -= this.clusterBytes * 2;
            if (siz < 0) {
                return null;
            } else {
                if (this.currentDirCluster == parent) {
                    fe.path = this.buildPath(parent, prev, false);
                    if (fe.path == null) {
                        return null;
                    }

                    if (fe.path.startsWith("\\")) {
                        fe.path = this.currentDirPath + fe.path;
                    } else {
                        fe.path = this.currentDirPath + "\\" + fe.path;
                    }
                } else {
                    fe.path = this.buildPath(parent, prev, true);
                    if (fe.path == null) {
                        return null;
                    }

                    this.currentDirCluster = parent;
                    int index = fe.path.lastIndexOf("\\");
                    this.currentDirPath = fe.path.substring(0, index);
                }

                fe.offset = siz;
                return fe;
            }
        }
    }

    protected String buildPath(int lastcluster, int current, boolean allparents) {
        FatEntry parent = new FatEntry();
        int dircluster = lastcluster;
        int cluster = -1;

        do {
            parent = this.readDirEntry(dircluster, current, parent);
            if (parent.clusterLow > 0) {
                if (cluster != -1) {
                    parent.spare = cluster;
                }

                break;
            }

            if (parent.spare != -1) {
                cluster = parent.spare;
            }

            dircluster = this.nextCluster(dircluster);
        } while(dircluster != -1);

        if (parent.clusterLow < 0) {
            return null;
        }

        String name = parent.getDisplayName();
        if (parent.spare == -1) {
            return "\\" + name;
        }

        if (!allparents) {
            return name;
        }

        String path = this.buildPath(parent.spare, lastcluster, true);
        return path + "\\" + name;
    }

    protected FatEntry readDirEntry(int dirsect, int current, FatEntry entry) {
        int parent = -1;
        int rsect;
        int maxsectors;
        if (dirsect == 0) {
            rsect = this.rootDirStart;
            maxsectors = this.rootDirSectors;
        } else {
            rsect = this.sectorOfCluster(dirsect);
            maxsectors = this.bootSector.sectorsPerCluster;
        }

        for(int sector = 0; sector < maxsectors; ++sector) {
            int pos = 0;
            byte[] sectbuf = this.readSector(sector + rsect);
            int attr = entry.readEntries(sectbuf, pos);
            if (entry.nameBytes[0] == 0) {
                break;
            }

            int limit = this.bootSector.bytesPerSector / FatEntry.getEntrySize();

            for(int i = 1; entry.nameBytes[0] != 0 && i <= limit; ++i) {
                if (attr == FatEntry.ATTR_SYSTEM) {
                    if (entry.clusterLow == current) {
                        entry.spare = parent;
                        return entry;
                    }

                    if (entry.matchesName("..")) {
                        parent = entry.clusterLow;
                    } else {
                        entry.reset();
                    }
                }

                if (i == limit) {
                    break;
                }

                attr = entry.readEntries(sectbuf, i * FatEntry.getEntrySize());
            }
        }

        entry.clusterLow = -1;
        entry.spare = parent;
        return entry;
    }
}
