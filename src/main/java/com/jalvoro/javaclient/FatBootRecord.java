/*
 * Builds, serializes and parses the 512-byte FAT boot sector, keeping each on-disk field in its
 * own member and a few derived values alongside. To format a volume, a caller sets the FAT type
 * and calls applyDefaults. It then chooses sectorsPerCluster (pickClusterSize suggests one) and
 * calls setVolumeSize to derive the sector counts and FAT size, after which writeBootSector lays
 * the fields out little-endian. readBootSector goes the other way, filling the common fields and
 * then using detectFatType to decide which extended block layout follows. fatType steers the
 * values and layout in applyDefaults, writeBootSector and setVolumeSize, so it must be set before
 * they run.
 */
package com.jalvoro.javaclient;

public class FatBootRecord
{
    byte[] jumpInstruction = new byte[3];
    byte[] oemName = new byte[8];
    public int bytesPerSector;
    byte sectorsPerCluster;
    int reservedSectors;
    byte numFats;
    int rootEntryCount;
    int totalSectors16;
    byte mediaDescriptor;
    int sectorsPerFat16;
    int sectorsPerTrack;
    int numHeads;
    int hiddenSectors;
    int totalSectors32;
    byte driveNumber;
    byte reservedByte;
    byte extendedBootSignature;
    int volumeSerial;
    byte[] volumeLabel = new byte[11];
    byte[] fsTypeLabel = new byte[8];     // Changes according to FAT type
    int fat32ExtFlags;
    int fat32FsVersion;
    int rootCluster;
    int fsInfoSector;
    int backupBootSector;
    byte[] spareBytes = new byte[12];

    /**
     * Parallel to clusterSizeValues: pickClusterSize walks these sector-count limits until one is
     * not below the volume's sector count, and -1 stops the walk at the last entry.
     */
    private int[] clusterSizeLimits = new int[] { 8400, 32680, 262144, 524288, 1048576, 2097152, 4194304, -1 };
    /**
     * Sectors per cluster matching each limit above by index; the first and last entries are 0.
     */
    private byte[] clusterSizeValues = new byte[] { 0, 2, 4, 8, 16, 32, 64, 0 };

    String fat12Label = "FAT12   ";
    String fat16Label = "FAT16   ";
    String fat32Label = "FAT32   ";

    // 1 = FAT12, 2 = FAT16, 3 = FAT32
    int fatType;
    /**
     * Sectors per FAT used in the geometry math; setVolumeSize computes it and readBootSector
     * copies it from sectorsPerFat16 for types 1 and 2, while writeBootSector emits only
     * sectorsPerFat16 or sectorsPerFat32.
     */
    int sectorsPerFat;
    int sectorsPerFat32;
    /**
     * Total sector count taken from whichever of totalSectors16 and totalSectors32 holds it; set
     * by setVolumeSize and detectFatType.
     */
    int totalSectors;

    FatBootRecord()
    {
        // 4 matches none of the types 1 to 3 the other methods test, so until setFatType or
        // readBootSector changes it, fatEntryBytes returns 0 and writeBootSector emits only the 36
        // common bytes, zeros and the signature.
        this.fatType = 4;
    }

    public void setFatType(int type)
    {
        // No range check: values other than 1, 2 and 3 fall to the non-FAT32 branches of
        // applyDefaults and setVolumeSize.
        this.fatType = type;
    }

    /**
     * FAT type.
     */
    public int getFatType()
    {
        return this.fatType;
    }

    /**
     * Apply default values to the boot sector.
     */
    public void applyDefaults()
    {
        jumpInstruction[0] = (byte)0xEB; jumpInstruction[1] =  (byte)0x3E; jumpInstruction[2] =  (byte)0x90; // x86 jump instruction to bootstrap
        AppUtils.copyStringToBytes("MSWIN4.1", this.oemName, this.oemName.length);
        this.bytesPerSector = 512;
        // Left at 0 for the caller to fill, for example from pickClusterSize; setVolumeSize uses
        // this value, and detectFatType divides by it, so 0 there throws ArithmeticException.
        this.sectorsPerCluster = 0;
        if (this.fatType == 3)
        {
            // FAT32 reserves 32 sectors, enough to hold the FS info sector at 1 and the backup
            // boot sector at 6 set below.
            this.reservedSectors = 32;
        }
        else
        {
            this.reservedSectors = 1;
        }
        this.numFats = 1;
        if (this.fatType == 3)
        {
            // FAT32 keeps its root directory in a cluster (rootCluster 2) rather than a fixed
            // region, so it has no fixed root entries; 512 entries on FAT12/16 take 32 sectors of
            // 512 bytes.
            this.rootEntryCount = 0;
        }
        else
        {
            this.rootEntryCount = 512;
        }
        if (this.fatType == 3)
        {
            // For FAT32 the 16-bit size fields stay 0 and the 32-bit fields carry those values;
            // for other types they are left as they were.
            this.sectorsPerFat16 = 0;
            this.totalSectors16 = 0;
        }
        this.mediaDescriptor = (byte)0xF8;
        this.sectorsPerTrack = 63;
        this.numHeads = 255;
        this.hiddenSectors = 63;
        this.totalSectors32 = 0;                // Set by setVolumeSize
        if (this.fatType == 3)
        {
            this.fat32ExtFlags = 0;
            this.fat32FsVersion = 0;
            this.rootCluster = 2;
            this.fsInfoSector = 1;
            this.backupBootSector = 6;
            AppUtils.copyStringToBytes(this.fat32Label, this.fsTypeLabel, this.fsTypeLabel.length);
        }
        else
        {
            // Every non-FAT32 type, including FAT12, gets the FAT16 label here.
            AppUtils.copyStringToBytes(this.fat16Label, this.fsTypeLabel, this.fsTypeLabel.length);
        }
        this.driveNumber = (byte)0x80;
        this.reservedByte = 0;
        this.extendedBootSignature = 0x29;
        this.volumeSerial = 0;
        for (int i = 0; i < this.volumeLabel.length; ++i)
        {
            this.volumeLabel[i] = (byte)' ';    // Default volume label
        }
        this.numFats = 1;

    }

    /*
     * Number of bytes in a FAT entry.
     */
    public int fatEntryBytes()
    {
        // Gives bytes per entry only for FAT16 (2) and FAT32 (4); FAT12 and any other value give
        // 0.
        if (fatType == 2)
        {
            return 2;
        }
        else if (fatType == 3)
        {
            return 4;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Volume label (up to 11 characters).  Will be space padded if shorter than 11 characters.
     */
    public void setVolumeLabel(String label)
    {
        // Appends spaces until the label is 11 characters, so "DATA" gains 7 spaces; a null label
        // throws NullPointerException.
        for (int i = label.length(); i < this.volumeLabel.length; ++i)
        {
            label = label + " ";
        }
        AppUtils.copyStringToBytes(label, this.volumeLabel, this.volumeLabel.length);
    }

    /**
     * Write the boot sector to a buffer.
     */
    public int writeBootSector(byte[] buffer, int offset)
    {
        // Needs a full 512-byte sector from offset; otherwise returns -1 without writing anything.
        if (buffer.length - offset < 512)
        {
            return -1;
        }

        // The common fields below occupy sector bytes 0 to 35, each multi-byte value
        // little-endian.
        int pos = offset;
        System.arraycopy(this.jumpInstruction, 0, buffer, pos, this.jumpInstruction.length);
        pos += this.jumpInstruction.length;

        System.arraycopy(this.oemName, 0, buffer, pos, this.oemName.length);
        pos += this.oemName.length;

        AppUtils.writeShortLE(buffer, pos, this.bytesPerSector);
        pos += 2;
        buffer[pos++] = this.sectorsPerCluster;

        AppUtils.writeShortLE(buffer, pos, this.reservedSectors);
        pos += 2;

        buffer[pos++] = this.numFats;

        AppUtils.writeShortLE(buffer, pos, this.rootEntryCount);
        pos += 2;

        AppUtils.writeShortLE(buffer, pos, this.totalSectors16);
        pos += 2;

        buffer[pos++] = this.mediaDescriptor;

        AppUtils.writeShortLE(buffer, pos, this.sectorsPerFat16);
        pos += 2;

        AppUtils.writeShortLE(buffer, pos, this.sectorsPerTrack);
        pos += 2;

        AppUtils.writeShortLE(buffer, pos, this.numHeads);
        pos += 2;

        AppUtils.writeIntLE(buffer, pos, this.hiddenSectors);
        pos += 4;

        AppUtils.writeIntLE(buffer, pos, this.totalSectors32);
        pos += 4;

        if (this.fatType == 1 || this.fatType == 2)
        {

            // FAT12/16 extended block: 26 bytes starting at sector offset 36 and ending at 62.
            buffer[pos++] = this.driveNumber;

            buffer[pos++] = this.reservedByte;

            buffer[pos++] = this.extendedBootSignature;

            AppUtils.writeIntLE(buffer, pos, this.volumeSerial);
            pos += 4;

            System.arraycopy(this.volumeLabel, 0, buffer, pos, this.volumeLabel.length);
            pos += this.volumeLabel.length;

            System.arraycopy(this.fsTypeLabel, 0, buffer, pos, this.fsTypeLabel.length);
            pos += this.fsTypeLabel.length;
        }
        else if (this.fatType == 3)
        {
            // FAT32 block: 28 bytes of FAT32-only fields from offset 36, then the same 26-byte
            // extended block at 64, ending at 90.
            AppUtils.writeIntLE(buffer, pos, this.sectorsPerFat32);
            pos += 4;

            AppUtils.writeShortLE(buffer, pos, this.fat32ExtFlags);
            pos += 2;

            AppUtils.writeShortLE(buffer, pos, this.fat32FsVersion);
            pos += 2;

            AppUtils.writeIntLE(buffer, pos, this.rootCluster);
            pos += 4;

            AppUtils.writeShortLE(buffer, pos, this.fsInfoSector);
            pos += 2;

            AppUtils.writeShortLE(buffer, pos, this.backupBootSector);
            pos += 2;

            System.arraycopy(this.spareBytes, 0, buffer, pos, this.spareBytes.length);
            pos += this.spareBytes.length;

            buffer[pos++] = this.driveNumber;

            buffer[pos++] = this.reservedByte;

            buffer[pos++] = this.extendedBootSignature;

            AppUtils.writeIntLE(buffer, pos, this.volumeSerial);
            pos += 4;

            System.arraycopy(this.volumeLabel, 0, buffer, pos, this.volumeLabel.length);
            pos += this.volumeLabel.length;

            System.arraycopy(this.fsTypeLabel, 0, buffer, pos, this.fsTypeLabel.length);
            pos += this.fsTypeLabel.length;
        }

        // Zeroes the rest of the sector, including where boot code would go, so no stale buffer
        // bytes remain before the signature.
        for (int i = pos; i < offset + 512; ++i)
        {
            buffer[i] = 0;
        }

        /* Signature */
        buffer[offset + 510] = (byte)0x55;
        buffer[offset + 511] = (byte)0xAA;    // 55 AA signature

        // Returns the number of bytes written.
        return 512;
    }

    /**
     * Detects the FAT type from the properties of the bootsector.
     */
    public int detectFatType()
    {
        // Root directory size in whole sectors, rounded up: 512 entries of 32 bytes at 512 bytes
        // per sector give 32.
        int rootDirSectors = ((rootEntryCount * 32) + (bytesPerSector - 1)) / bytesPerSector;
        // Only one of the two counts is normally nonzero, so the maximum picks it; this also
        // updates the totalSectors field.
        this.totalSectors = Math.max(totalSectors16, totalSectors32);
        int dataSectors = this.totalSectors - (reservedSectors + (numFats * sectorsPerFat) + rootDirSectors);
        int countOfClusters = dataSectors / sectorsPerCluster;
        // The cluster count decides the type. Example: 131072 sectors, 1 reserved, 1 FAT of 128
        // sectors and 32 root sectors leave 130911 data sectors; at 4 per cluster that is 32727
        // clusters, so FAT16.
        if (countOfClusters < 4085)
        {
            return 1;
        }
        else if (countOfClusters >= 65525)
        {
            return 3;
        }
        else
        {
            return 2;
        }
    }

    /**
     * Populates the boot sector from a buffer.
     */
    public int readBootSector(byte[] buffer, int offset)
    {
        // Reads without a length check; System.arraycopy throws IndexOutOfBoundsException if the
        // buffer ends before the fields it reaches.
        int pos = offset;
        System.arraycopy(buffer, pos, this.jumpInstruction, 0, this.jumpInstruction.length);
        pos += this.jumpInstruction.length;

        System.arraycopy(buffer, pos, this.oemName, 0, this.oemName.length);
        pos += this.oemName.length;

        this.bytesPerSector = AppUtils.readUnsignedShortLE(buffer, pos);
        pos += 2;

        this.sectorsPerCluster = buffer[pos++];

        this.reservedSectors = AppUtils.readUnsignedShortLE(buffer, pos);
        pos += 2;

        this.numFats = buffer[pos++];

        this.rootEntryCount = AppUtils.readUnsignedShortLE(buffer, pos);
        pos +=2;

        this.totalSectors16 = AppUtils.readUnsignedShortLE(buffer, pos);
        pos +=2;

        this.mediaDescriptor = buffer[pos++];

        this.sectorsPerFat16 = AppUtils.readUnsignedShortLE(buffer, pos);
        pos +=2;

        this.sectorsPerTrack = AppUtils.readUnsignedShortLE(buffer, pos);
        pos +=2;

        this.numHeads = AppUtils.readUnsignedShortLE(buffer, pos);
        pos +=2;

        this.hiddenSectors = AppUtils.readIntLE(buffer, pos);
        pos +=4;

        this.totalSectors32 = AppUtils.readIntLE(buffer, pos);
        pos +=4;

        // The type is derived from the geometry just read, not from the label string, and it
        // selects which extended block to parse.
        this.fatType = detectFatType();
        if (this.fatType == 1 || this.fatType == 2)
        {
            this.sectorsPerFat = this.sectorsPerFat16;

            this.driveNumber = buffer[pos++];

            this.reservedByte = buffer[pos++];

            this.extendedBootSignature = buffer[pos++];

            this.volumeSerial = AppUtils.readIntLE(buffer, pos);
            pos +=4;

            System.arraycopy(buffer, pos, this.volumeLabel, 0, this.volumeLabel.length);
            pos += this.volumeLabel.length;

            System.arraycopy(buffer, pos, this.fsTypeLabel, 0, this.fsTypeLabel.length);
            pos += this.fsTypeLabel.length;
        }

        // Returns 512, the sector size consumed, regardless of bytesPerSector.
        return 512;
    }

    /**
     * Pick a cluster size based on the image capacity.
     */
    public byte pickClusterSize(long diskImageCapacity, int bytesPerSector)
    {
        // Dividing bytes by the sector size gives a sector count: 64 MiB at 512 bytes per sector
        // is 131072, which passes limits 8400 and 32680 and stops at 262144, giving 4. A count at
        // or below 8400 gives 0, and any count above 4194304 reaches the -1 sentinel and also
        // gives 0.
        int totalClusters = (int)(diskImageCapacity / bytesPerSector);
        int i = 0;
        while (clusterSizeLimits[i] < totalClusters && clusterSizeLimits[i] != -1)
        {
            ++i;
        }
        return clusterSizeValues[i];
    }

    /**
     * Specifies the size of the disk image.  By specifying the disk image in advance, a FAT geometry can be
     * determined.  Calling this method populates values in the boot sector.
     */
    public void setVolumeSize(long diskImageCapacity)
    {
        // Uses the field bytesPerSector, so applyDefaults or readBootSector must set it first; a
        // zero value throws ArithmeticException.
        int totalSectors = (int)(diskImageCapacity / this.bytesPerSector);
        // Counts that fit in 16 bits go in totalSectors16 with totalSectors32 zeroed; larger
        // counts go the other way.
        if (totalSectors < 65536)
        {
            this.totalSectors16 = totalSectors;
            this.totalSectors32 = 0;
            this.totalSectors = totalSectors;
        }
        else
        {
            this.totalSectors16 = 0;
            this.totalSectors32 = totalSectors;
            this.totalSectors = this.totalSectors32;
        }
        int rootDirSectors = ((this.rootEntryCount * 32) + (this.bytesPerSector - 1)) / this.bytesPerSector;

        // FAT sectors are left out here because the divisor below accounts for them.
        int dataSectors = totalSectors - (this.reservedSectors + rootDirSectors);

        int divisor = 256 * this.sectorsPerCluster + this.numFats;

        // Rounds up dataSectors / (256 * sectorsPerCluster + numFats). Example for FAT16 defaults
        // on 64 MiB with 4 sectors per cluster: 131072 - 33 = 131039 data sectors and a divisor of
        // 1025 give 128 sectors per FAT. With sectorsPerCluster still 0, the divisor is just
        // numFats.
        this.sectorsPerFat = (dataSectors + (divisor -1)) / divisor;

        if (this.fatType == 3)
        {
            this.sectorsPerFat32 = this.sectorsPerFat;
        }
        else
        {
            // Masked to 16 bits because the on-disk field is two bytes.
            this.sectorsPerFat16 = (short)(this.sectorsPerFat & 0xFFFF);
        }
    }
}
