/*
 * Holds one FAT directory entry in memory: the 11-byte short name, attributes, timestamps, first
 * cluster, size, and an optional long name kept as UTF-16 in dataBuffer. For writing, setName
 * derives both names from a path, then writeEntries emits the long-name slots followed by the
 * 32-byte short slot into a caller's buffer. For reading, readEntries parses one 32-byte slot per
 * call, so one instance must be fed every long-name slot of a file and then its short slot, with
 * dataBuffer gathering the pieces. Static helpers convert names to and from 8.3 form. Two shared
 * static entries stand for "." and "..".
 */
package com.jalvoro.javaclient;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public class FatEntry {
    /**
     * On-disk short name: 8 base bytes then 3 extension bytes, padded with spaces, with no dot.
     */
    byte[] nameBytes = new byte[11];
    /**
     * Long name as big-endian UTF-16 without BOM, which is how Java's "UTF-16" encoder orders
     * bytes. On reading it is filled piece by piece at (sequence - 1) × 26.
     */
    byte[] dataBuffer = new byte[1024];
    /**
     * Byte count of the long name in dataBuffer, excluding the two-byte terminator.
     */
    int dataLength = 0;
    /**
     * Long-name bytes not yet written; writeLfnEntries subtracts 26 per slot until it reaches zero
     * or below.
     */
    int remainingLength = 0;
    byte lfnType;
    byte lfnChecksum;
    byte attributes;
    byte ntReserved;
    byte creationTenths;
    int createTime;
    int createDate;
    int currentDate;
    int clusterHigh;
    int writeTime;
    int writeDate;
    int clusterLow;
    int fileSize;
    int spare;
    /**
     * Last "~n" alias number used. writeEntries pre-increments it, and readEntries raises it from
     * an alias parsed off disk.
     */
    int retryCount = 0;
    /**
     * Once set, makeUniqueAlias returns early, so an entry keeps its first alias.
     */
    boolean aliasAssigned = false;
    String longName;
    String shortName;
    String fullName;
    boolean isDosName;
    /**
     * Buffer index where writeEntries last placed the short slot.
     */
    int offset = 0;
    /**
     * Created on first use by getRootEntry and getParentEntry and shared from then on.
     */
    public static FatEntry currentDir = null;
    public static FatEntry parentDir = null;
    /**
     * Characters dropped by truncateDosName and rejected by isValidShortName.
     */
    public static char[] reservedChars = {' ', '+', ',', ';', '=', '[', ']'};
    public static int ATTR_READ_ONLY = 1;
    public static int ATTR_HIDDEN = 2;
    public static int ATTR_SYSTEM = 4;
    /**
     * Returned by writeEntries. writeLfnEntries returns RESULT_FAIL on overflow but otherwise
     * returns an offset.
     */
    public static int RESULT_FAIL = 1;
    public static int RESULT_PARTIAL = 2;
    public static int RESULT_OK = 4;
    /**
     * updateType values for setTimestamp; UPDATE_ACCESS updates only currentDate.
     */
    public static int UPDATE_CREATE = 1;
    public static int UPDATE_WRITE = 2;
    public static int UPDATE_ACCESS = 3;

    FatEntry() {
        reset();
    }

    /**
     * Zeroes the time, cluster, size and long-name fields and fills dataBuffer with zeros. Names,
     * attributes, createDate, writeDate, remainingLength and retryCount keep their values.
     */
    public void reset() {
        this.ntReserved = (byte) 0;
        this.creationTenths = (byte) 0;
        this.createTime = 0;
        this.currentDate = 0;
        this.clusterHigh = 0;
        this.writeTime = 0;
        this.clusterLow = 0;
        this.fileSize = 0;
        this.dataLength = 0;
        this.isDosName = true;
        this.aliasAssigned = false;
        AppUtils.fillBytes(this.dataBuffer, 0, this.dataBuffer.length, 0);
    }

    public void setName(String name) {
        this.longName = name;
        this.isDosName = isValidShortName(name);
        if (this.isDosName) {
            // The root "\\" is kept whole, because getBaseName would reduce it to an empty string.
            this.shortName = toDosPath(name.equals("\\") ? name : getBaseName(name));
        } else {
            this.shortName = toDosPath(toShortName(name));
            this.fullName = getBaseName(name);
            try {
                byte[] fn = this.fullName.getBytes("UTF-16");
                // Two bytes are subtracted for the BOM, so "ab" (6 encoded bytes) gives dataLength
                // 4.
                this.dataLength = fn.length - 2;
                this.remainingLength = this.dataLength;
                // skip the byte order mark
                System.arraycopy(fn, 2, this.dataBuffer, 0, fn.length - 2);
                // A zero UTF-16 terminator follows the name, and the rest of the buffer becomes
                // 0xFF bytes, the padding FAT uses for unused long-name characters.
                this.dataBuffer[fn.length - 2] = 0;
                this.dataBuffer[fn.length - 1] = 0;
                for (int pos = fn.length; pos < this.dataBuffer.length; pos++) {
                    this.dataBuffer[pos] = -1;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // nameBytes always mirrors shortName, since writeDirEntry and nameChecksum read the bytes
        // rather than the string.
        AppUtils.copyStringToBytes(this.shortName, this.nameBytes, this.nameBytes.length);
    }

    public String getDisplayName() {
        if (!isDosNameValid()) {
            return getFullName();
        }
        return formatShortName();
    }

    boolean isDosNameValid() {
        return this.isDosName;
    }

    String getShortName() {
        return this.shortName;
    }

    /**
     * Splits at byte 8, trims the padding, and adds a dot only if an extension remains. "README
     * TXT" gives "README.TXT", and "DIR        " gives "DIR".
     */
    String formatShortName() {
        byte[] name = getShortName().getBytes();
        String base = new String(name, 0, 8).trim();
        String ext = new String(name, 8, 3).trim();
        return !ext.equals("") ? base + "." + ext : base;
    }

    String getFullName() {
        return this.fullName;
    }

    /**
     * Replaces the end of the base with "~num", cutting the base so the whole stays 8 bytes. For
     * "MYFILE  TXT", num 1 gives "MYFILE~1TXT", while num 12 (tail of 3) keeps only 5 base bytes:
     * "MYFIL~12TXT".
     */
    void makeUniqueAlias(int num) {
        if (this.aliasAssigned) {
            return;
        }
        this.aliasAssigned = true;
        String filename = getShortName();
        String aliasTail = "~" + Integer.toString(num);
        int aliasTailLength = aliasTail.length();
        String baseName = new String(filename.getBytes(), 0, 8).trim();
        String extName = new String(filename.getBytes(), 8, 3);
        int baseNameLength = baseName.getBytes().length;
        int aliasBaseLength = 8 - aliasTailLength < baseNameLength ? 8 - aliasTailLength : baseNameLength;
        String aliasBase = padRight(new String(filename.getBytes(), 0, aliasBaseLength) + aliasTail, 8);
        this.shortName = aliasBase + extName;
        AppUtils.copyStringToBytes(this.shortName, this.nameBytes, this.nameBytes.length);
    }

    /**
     * The mask 65535 ^ -1 is 0xFFFF0000, keeping clusterHigh in the top half, and that is ORed
     * with the low 16 bits of clusterLow. High 1 and low 2 give 65538.
     */
    public int getCluster() {
        return (this.clusterHigh << 16) & (65535 ^ (-1)) | (65535 & this.clusterLow);
    }

    /**
     * Writes the 32-byte short slot: name, attribute, reserved byte, tenths, then little-endian
     * create time and date, access date, cluster high, write time and date, cluster low, and
     * 4-byte size. There is no bounds check, so the caller must leave 32 bytes free at index.
     */
    public int writeDirEntry(byte[] data, int index) {
        int ixt = index;
        // 0xE5 marks a deleted entry, so a name starting with it is stored as 0x05
        if ((this.nameBytes[0] & 255) == 229) {
            this.nameBytes[0] = 5;
        }
        System.arraycopy(this.nameBytes, 0, data, ixt, this.nameBytes.length);
        int ixt2 = ixt + this.nameBytes.length;
        int ixt3 = ixt2 + 1;
        data[ixt2] = this.attributes;
        int ixt4 = ixt3 + 1;
        data[ixt3] = this.ntReserved;
        int ixt5 = ixt4 + 1;
        data[ixt4] = this.creationTenths;
        AppUtils.writeShortLE(data, ixt5, this.createTime);
        int ixt6 = ixt5 + 2;
        AppUtils.writeShortLE(data, ixt6, this.createDate);
        int ixt7 = ixt6 + 2;
        AppUtils.writeShortLE(data, ixt7, this.currentDate);
        int ixt8 = ixt7 + 2;
        AppUtils.writeShortLE(data, ixt8, this.clusterHigh);
        int ixt9 = ixt8 + 2;
        AppUtils.writeShortLE(data, ixt9, this.writeTime);
        int ixt10 = ixt9 + 2;
        AppUtils.writeShortLE(data, ixt10, this.writeDate);
        int ixt11 = ixt10 + 2;
        AppUtils.writeShortLE(data, ixt11, this.clusterLow);
        int ixt12 = ixt11 + 2;
        AppUtils.writeIntLE(data, ixt12, this.fileSize);
        int ixt13 = ixt12 + 4;
        // Always 32, the same as getEntrySize().
        return ixt13 - index;
    }

    /**
     * An 8.3 entry takes one slot at index. Any other entry gets an alias, then its long-name
     * slots, then the short slot directly after them. Because remainingLength is consumed, a
     * second call writes only the short slot unless setName runs again.
     */
    public int writeEntries(byte[] data, int index) {
        if (isDosNameValid()) {
            this.offset = index;
            writeDirEntry(data, index);
            return RESULT_OK;
        }
        int retries = this.retryCount;
        if (retries > 1000) {
            System.out.println("E");
        }
        // Pre-increment makes the first alias "~1", or one above a number readEntries recovered
        // from disk; retryCount 3 gives "~4".
        makeUniqueAlias(++this.retryCount);
        // ret is the offset just past the last long-name slot, or RESULT_FAIL.
        int ret = writeLfnEntries(data, index);
        if (ret == RESULT_FAIL) {
            return RESULT_FAIL;
        }
        // The short slot must still fit after the long-name slots.
        int ixt = ret + getEntrySize();
        if (ixt > data.length) {
            return RESULT_FAIL;
        }
        this.offset = ret;
        writeDirEntry(data, ret);
        return RESULT_OK;
    }

    /**
     * Rewrites only the short slot at index; any long-name slots before it stay as they are.
     */
    public int updateEntry(byte[] data, int index) {
        writeDirEntry(data, index);
        return RESULT_OK;
    }

    // long-name checksum over the 11-byte short name
    byte nameChecksum(byte[] name, int offset) {
        int sum = 0;
        int offset2 = 0;
        int remaining = 11;
        while (remaining != 0) {
            // Adding 128 when the low bit is set, plus sum >> 1, rotates the 8-bit sum right by
            // one. The & 255 folds negative signed name bytes back into 0..255.
            int sum2 = (((sum & 1) > 0 ? 128 : 0) + (sum >> 1) + name[offset + offset2]) & 255;
            offset2++;
            remaining--;
            sum = sum2;
        }
        return (byte) sum;
    }

    // writes the long-name entries recursively, the last part of the name first
    public int writeLfnEntries(byte[] data, int index) {
        byte attr;
        int offset = index;
        int numLfnEntries = this.remainingLength / 26;
        if (this.remainingLength % 26 > 0) {
            numLfnEntries++;
        }
        // This check runs before the base case, so the final recursive call also requires 32 free
        // bytes, which is the room the short slot then uses.
        if (index + getEntrySize() > data.length) {
            return RESULT_FAIL;
        }
        if (this.remainingLength <= 0) {
            return offset;
        }
        // Only the first slot written, which has the highest sequence, carries the 0x40 last-piece
        // flag. For example, 3 becomes 0x43.
        if (this.remainingLength == this.dataLength) {
            attr = (byte) (numLfnEntries | 64);
        } else {
            attr = (byte) numLfnEntries;
        }
        int attrPos = offset;
        offset++;
        data[attrPos] = attr;
        int idx = (numLfnEntries - 1) * 26;
        // Characters 1 to 5 of this piece. Each pair is swapped from dataBuffer's big-endian order
        // to the little-endian order stored on disk.
        for (int i = 0; i < 5; i++) {
            data[offset + (i * 2)] = this.dataBuffer[idx + (i * 2) + 1];
            data[offset + (i * 2) + 1] = this.dataBuffer[idx + (i * 2)];
        }
        int offset2 = offset + 10;
        int typePos = offset2;
        int offset3 = offset2 + 1;
        // Attribute 15 is the long-name marker that readEntries tests for.
        data[typePos] = 15;
        int offset4 = offset3 + 1;
        this.lfnType = (byte) 0;
        data[offset3] = this.lfnType;
        offset = offset4 + 1;
        // The checksum is taken over nameBytes, so the alias must already be in place.
        data[offset4] = nameChecksum(this.nameBytes, 0);
        for (int i = 0; i < 6; i++) {
            data[offset + (i * 2)] = this.dataBuffer[idx + 10 + (i * 2) + 1];
            data[offset + (i * 2) + 1] = this.dataBuffer[idx + 10 + (i * 2)];
        }
        int offset5 = offset + 12;
        // The cluster field of a long-name slot is always zero.
        AppUtils.writeShortLE(data, offset5, 0);
        int offset6 = offset5 + 2;
        // The last two characters go in bytes 28 to 31 of the slot.
        for (int i = 0; i < 2; i++) {
            data[offset6 + (i * 2)] = this.dataBuffer[idx + 10 + 12 + (i * 2) + 1];
            data[offset6 + (i * 2) + 1] = this.dataBuffer[idx + 10 + 12 + (i * 2)];
        }
        int offset7 = offset6 + 4;
        this.remainingLength -= 26;
        return writeLfnEntries(data, offset7);
    }

    /**
     * Mirrors writeDirEntry, reading each 16-bit field unsigned, and returns 32.
     */
    public int readDirEntry(byte[] data, int index) {
        int ixt = index;
        System.arraycopy(data, ixt, this.nameBytes, 0, this.nameBytes.length);
        int ixt2 = ixt + this.nameBytes.length;
        int ixt3 = ixt2 + 1;
        this.attributes = data[ixt2];
        int ixt4 = ixt3 + 1;
        this.ntReserved = data[ixt3];
        int ixt5 = ixt4 + 1;
        this.creationTenths = data[ixt4];
        this.createTime = AppUtils.readUnsignedShortLE(data, ixt5);
        int ixt6 = ixt5 + 2;
        this.createDate = AppUtils.readUnsignedShortLE(data, ixt6);
        int ixt7 = ixt6 + 2;
        this.currentDate = AppUtils.readUnsignedShortLE(data, ixt7);
        int ixt8 = ixt7 + 2;
        this.clusterHigh = AppUtils.readUnsignedShortLE(data, ixt8);
        int ixt9 = ixt8 + 2;
        this.writeTime = AppUtils.readUnsignedShortLE(data, ixt9);
        int ixt10 = ixt9 + 2;
        this.writeDate = AppUtils.readUnsignedShortLE(data, ixt10);
        int ixt11 = ixt10 + 2;
        this.clusterLow = AppUtils.readUnsignedShortLE(data, ixt11);
        int ixt12 = ixt11 + 2;
        this.fileSize = AppUtils.readIntLE(data, ixt12);
        int ixt13 = ixt12 + 4;
        // Undoes writeDirEntry's substitution, turning 0x05 back into 0xE5 (-27 as a signed byte).
        if (this.nameBytes[0] == 5) {
            this.nameBytes[0] = -27;
        }
        this.shortName = new String(this.nameBytes);
        return ixt13 - index;
    }

    /**
     * Stores this slot's 26 bytes at (sequence - 1) × 26 in dataBuffer, swapped back to
     * big-endian, so the pieces land in name order whatever order they arrive in. For example,
     * 0x42 becomes sequence 2, idx 26.
     */
    public int readLfnEntry(byte[] data, int index) {
        int ixt = index;
        byte seq = data[ixt];
        ixt++;
        // clear the "last long-name entry" flag
        if ((seq & 64) > 0) {
            seq &= ~64;
        }
        byte entryIndex = (byte) (seq - 1);
        int idx = 26 * entryIndex;
        int firstLength = 0;
        for (int i = 0; i < 5; i++) {
            int ch = AppUtils.readUnsignedShortLE(data, ixt + (i * 2));
            // A zero terminator or 0xFFFF padding ends the group; each real character adds 2 to
            // dataLength.
            if (ch == 0 || ch == -1 || ch == 65535) {
                break;
            }
            this.dataBuffer[idx + (i * 2)] = data[ixt + (i * 2) + 1];
            this.dataBuffer[idx + (i * 2) + 1] = data[ixt + (i * 2)];
            this.dataLength += 2;
            firstLength += 2;
        }
        ixt += 10;
        this.attributes = data[ixt];
        ixt++;
        this.lfnType = data[ixt];
        ixt++;
        this.lfnChecksum = data[ixt];
        ixt++;
        int j;
        for (j = 0; j < 6; j++) {
            int ch = AppUtils.readUnsignedShortLE(data, ixt + (j * 2));
            if (ch == 0 || ch == -1 || ch == 65535) {
                break;
            }
            // Offsets continue after the bytes the first group stored, so a full first group
            // places this one at idx + 10.
            this.dataBuffer[idx + (j * 2) + firstLength] = data[ixt + (j * 2) + 1];
            this.dataBuffer[idx + (j * 2) + firstLength + 1] = data[ixt + (j * 2)];
            this.dataLength += 2;
        }
        int secondLength = firstLength + (j * 2);
        ixt += 12;
        // The long-name cluster word lands in clusterLow, and readDirEntry overwrites it when the
        // short slot is parsed.
        this.clusterLow = AppUtils.readUnsignedShortLE(data, ixt);
        ixt += 2;
        int k;
        for (k = 0; k < 2; k++) {
            int ch = AppUtils.readUnsignedShortLE(data, ixt + (k * 2));
            if (ch == 0 || ch == -1 || ch == 65535) {
                break;
            }
            this.dataBuffer[idx + (k * 2) + secondLength] = data[ixt + (k * 2) + 1];
            this.dataBuffer[idx + (k * 2) + secondLength + 1] = data[ixt + (k * 2)];
            this.dataLength += 2;
        }
        this.nameBytes[0] = 32;
        try {
            // The name is decoded only at sequence 1, the last piece on disk, when all pieces are
            // in dataBuffer. "UTF-16" without a BOM decodes as big-endian, matching the swap
            // above.
            if (entryIndex == 0) {
                this.fullName = new String(this.dataBuffer, 0, this.dataLength, "UTF-16");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returns 1 to mark a long-name slot; readEntries returns 4 for every other slot.
        return ATTR_READ_ONLY;
    }

    /**
     * A first byte of 0 (end of directory) or 0xE5 (deleted) marks a free slot.
     */
    public boolean isUsedEntry(byte[] data) {
        return (data[0] == 0 || data[0] == -27) ? false : true;
    }

    /**
     * Parses one 32-byte slot at offset. Returns -1 for null data, 1 for a used long-name slot,
     * and 4 otherwise.
     */
    public int readEntries(byte[] data, int offset) {
        if (data == null) {
            return -1;
        }
        int ixt = offset;
        System.arraycopy(data, ixt, this.nameBytes, 0, this.nameBytes.length);
        this.attributes = data[ixt + this.nameBytes.length];
        if (isUsedEntry(this.nameBytes) && this.attributes == 15) {
            this.isDosName = false;
            return readLfnEntry(data, offset);
        }
        readDirEntry(data, offset);
        // Free slots are still copied in, but they skip the alias handling below.
        if (this.nameBytes[0] == 0 || this.nameBytes[0] == -27) {
            return ATTR_SYSTEM;
        }
        // isDosName is false only if long-name slots came first. The alias number is then carried
        // forward, so "MYFILE~3TXT" sets retryCount to 3 and the next alias becomes "~4".
        if (!this.isDosName) {
            int count = parseAliasNumber(this.shortName);
            if (count > 1000) {
                count = parseAliasNumber(this.shortName);
            }
            if (count > 0) {
                this.retryCount = count;
            }
        }
        return ATTR_SYSTEM;
    }

    /**
     * Collects digits after the last '~' up to index 8, the end of the base part, so "MYFIL~12TXT"
     * yields 12. Returns -1 if there is no '~' past index 0 or no digits follow it.
     */
    protected int parseAliasNumber(String filename) {
        int count = -1;
        int tilde = filename.lastIndexOf(126);
        if (tilde > 0) {
            int pos = tilde + 1;
            String nstr = "";
            int maxPos = filename.length() > 8 ? 8 : 8;
            while (pos < maxPos) {
                int pos2 = pos + 1;
                char ch = filename.charAt(pos);
                if (ch < '0' || ch > '9') {
                    break;
                }
                nstr = nstr + ch;
                pos = pos2;
            }
            if (!nstr.equals("")) {
                try {
                    count = Integer.parseInt(nstr);
                } catch (NumberFormatException e) {
                }
            }
        }
        return count;
    }

    /**
     * For 8.3 entries, the query must itself be a valid short name and is compared in padded
     * 11-byte form. A lowercase query fails isValidShortName, so it never matches such an entry.
     * Long-name entries compare the query's BOM-free UTF-16 bytes with dataBuffer, exactly and
     * with case.
     */
    public boolean matchesName(String filename) {
        byte[] dosbytes;
        int labelLength;
        // Attribute 8, the FAT volume-label bit, never matches a file name.
        if (this.attributes == 8) {
            return false;
        }
        byte[] filenameb = filename.getBytes();
        if (isDosNameValid()) {
            dosbytes = this.nameBytes;
            labelLength = this.nameBytes.length;
            if (!isValidShortName(filename)) {
                return false;
            }
            filenameb = toDosFileName(filename).getBytes();
        } else {
            dosbytes = this.dataBuffer;
            labelLength = this.dataLength;
            try {
                byte[] newbytes2 = filename.getBytes("UTF-16");
                filenameb = new byte[newbytes2.length - 2];
                System.arraycopy(newbytes2, 2, filenameb, 0, newbytes2.length - 2);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Lengths must be equal first; only then are bytes compared one by one.
        if (filenameb.length != labelLength) {
            return false;
        }
        int len = Math.min(filenameb.length, labelLength);
        for (int i = 0; i < len; i++) {
            if (filenameb[i] != dosbytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Packs day into bits 0-4, month (Calendar is 0-based, hence +1) into bits 5-8, and year minus
     * 1980 into bits 9-15. Day 15 of month 3 fills the low bits with 15 | 3 << 5 = 111.
     */
    int encodeDate(Calendar cal) {
        int value = cal.get(5) & 31;
        int value2 = (value | (((cal.get(2) + 1) & 15) << 5)) | (((cal.get(1) - 1980) & 127) << 9);
        return value2 & 65535;
    }

    /**
     * Stores seconds halved (2-second steps) in bits 0-4, minutes in bits 5-10 and hours in bits
     * 11-15. 13:45:30 gives 15 | 45 << 5 | 13 << 11 = 28079.
     */
    int encodeTime(Calendar cal) {
        int value = (cal.get(13) / 2) & 31;
        int value2 = (value | ((cal.get(12) & 63) << 5)) | ((cal.get(11) & 31) << 11);
        return value2 & 65535;
    }

    /**
     * Compares at FAT resolution, so two times within the same 2-second step count as unchanged.
     */
    boolean isTimestampChanged(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp));
        int newDate2 = encodeDate(cal);
        int newTime2 = encodeTime(cal);
        if (newDate2 != this.writeDate || newTime2 != this.writeTime) {
            return true;
        }
        return false;
    }

    /**
     * A timestamp of 0 means the current time. currentDate always changes. UPDATE_CREATE also sets
     * the create and write fields, UPDATE_WRITE sets only the write fields, and other types change
     * nothing else.
     */
    public void setTimestamp(int updateType, long timestamp) {
        Calendar cal = Calendar.getInstance();
        if (timestamp != 0) {
            cal.setTime(new Date(timestamp));
        }
        this.currentDate = encodeDate(cal);
        int newTime = encodeTime(cal);
        if (updateType == UPDATE_CREATE) {
            this.createDate = this.currentDate;
            this.createTime = newTime;
            this.creationTenths = (byte) 0;
            this.writeDate = this.currentDate;
            this.writeTime = newTime;
        }
        if (updateType == UPDATE_WRITE) {
            this.writeDate = this.currentDate;
            this.writeTime = newTime;
        }
    }

    /**
     * Every slot, short or long-name, is 32 bytes.
     */
    public static int getEntrySize() {
        return 32;
    }

    /**
     * Drops spaces, dots and reserved characters, then cuts the result to max bytes in the default
     * charset. "a b+c" with max 8 gives "abc".
     */
    public static String truncateDosName(String name, int max) {
        String newName = "";
        for (int ixt = 0; ixt < name.length(); ixt++) {
            char ch = name.charAt(ixt);
            if (ch != ' ' && ch != '.') {
                int ixt2 = 0;
                while (ixt2 < reservedChars.length && ch != reservedChars[ixt2]) {
                    ixt2++;
                }
                if (ixt2 == reservedChars.length) {
                    newName = newName + ch;
                }
            }
        }
        if (newName.getBytes().length > max) {
            return new String(newName.getBytes(), 0, max);
        }
        return newName;
    }

    public static String toShortName(String longName) {
        String newExt;
        String newExt2;
        String newBase;
        if (longName.equals("\\")) {
            return longName;
        }
        String newExt3 = "";
        String name = getBaseName(longName);
        int index = name.lastIndexOf(46);
        if (index > 0) {
            newBase = truncateDosName(name.substring(0, index), 8);
            newExt2 = truncateDosName(name.substring(index + 1), 3);
        } else {
            newBase = truncateDosName(name, 8);
            newExt2 = newExt3;
        }
        // An empty base becomes "a", so "+++.txt" gives "a.txt".
        if (newBase.equals("")) {
            newExt = "a";
        } else {
            newExt = newBase;
        }
        if (!newExt2.equals("")) {
            newExt = newExt + "." + newExt2;
        }
        return newExt;
    }

    /**
     * Accepts "." and "..". Otherwise the name needs at most 12 bytes, no character above 255, no
     * lowercase, at most one dot with at most 8 characters before it and 3 bytes after, and no
     * reserved character. "README.TXT" passes; "readme.txt" and "A.B.C" fail.
     */
    public static boolean isValidShortName(String name) {
        String name2 = getBaseName(name);
        if (name2.equals(".") || name2.equals("..")) {
            return true;
        }
        int byteLength = name2.getBytes().length;
        String name3 = name2.trim();
        if (byteLength > 12) {
            return false;
        }
        char[] chars = name3.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > 255 || chars[i] < 0) {
                return false;
            }
        }
        if (!name3.equals(name3.toUpperCase())) {
            return false;
        }
        int firstDot = name3.indexOf(46);
        int lastDot = name3.lastIndexOf(46);
        if (firstDot != lastDot) {
            return false;
        }
        if (firstDot > 8) {
            return false;
        }
        for (int i = 0; i < reservedChars.length; i++) {
            if (name3.indexOf(reservedChars[i]) >= 0) {
                return false;
            }
        }
        if (lastDot >= 0) {
            if ((byteLength - (lastDot + 1)) > 3) {
                return false;
            }
        } else if (byteLength > 8) {
            return false;
        }
        return true;
    }

    /**
     * A single element becomes one 11-character FAT name. A path with backslashes keeps its
     * leading "\\", drops elements[0], and joins the converted parts, so "\\DIR\\A.TXT" gives
     * "\\DIR        \\A       TXT".
     */
    public static String toDosPath(String path) {
        String newPath = "\\";
        if (path.equals("\\")) {
            return path;
        }
        String[] elements = path.split("\\\\");
        if (elements == null) {
            return null;
        }
        if (elements.length == 1) {
            newPath = toFatName(elements[0]);
        } else {
            int ixt = 1;
            while (ixt < elements.length - 1) {
                newPath = newPath + toFatName(elements[ixt]);
                ixt++;
                newPath = newPath + "\\";
            }
            newPath = newPath + toFatName(elements[ixt]);
        }
        return newPath;
    }

    /**
     * Returns the padded 11-character form for valid 8.3 names, but toShortName's dotted, unpadded
     * form for all other names.
     */
    public static String toDosFileName(String filename) {
        if (filename.equals("\\")) {
            return filename;
        }
        if (isValidShortName(filename)) {
            return toDosPath(filename);
        }
        return toShortName(filename);
    }

    /**
     * parts[1] is null when there is no dot; padRight then turns it into spaces.
     */
    public static void splitExtension(String filename, String[] parts) {
        int extIndex = filename.lastIndexOf(46);
        if (extIndex < 0) {
            parts[0] = filename;
            parts[1] = null;
        } else {
            parts[0] = filename.substring(0, extIndex);
            parts[1] = filename.substring(extIndex + 1, filename.length());
        }
    }

    /**
     * Pads with spaces up to len bytes in the default charset and never truncates; null or empty
     * input becomes len spaces.
     */
    public static String padRight(String prefix, int len) {
        String ps = prefix;
        int ixt = 0;
        if (ps == null || ps.equals("")) {
            ps = "";
        } else {
            ixt = ps.getBytes().length;
        }
        int ixt2 = ixt;
        while (ixt2 < len) {
            ps = ps + " ";
            ixt2++;
        }
        return ps;
    }

    /**
     * Uppercases the name, then pads the base to 8 and the extension to 3. Longer parts are not
     * cut, so the result is 11 characters only for input within 8.3.
     */
    public static String toFatName(String filename) {
        String filename2 = filename.toUpperCase();
        String[] parts = new String[2];
        if (filename.equals(".") || filename.equals("..")) {
            for (int ixt = filename2.length(); ixt < 11; ixt++) {
                filename2 = filename2 + " ";
            }
            return filename2;
        }
        splitExtension(filename2, parts);
        return padRight(parts[0], 8) + padRight(parts[1], 3);
    }

    /**
     * "\\A" gives "\\", "\\A\\B" gives "\\A", and a path without a backslash gives null.
     */
    public static String getParentPath(String path) {
        int lastSlash = path.lastIndexOf(92);
        if (lastSlash < 0) {
            return null;
        }
        return lastSlash == 0 ? path.substring(0, 1) : path.substring(0, lastSlash);
    }

    /**
     * Returns the text after the last backslash, the whole string if there is none, and "" for
     * "\\".
     */
    public static String getBaseName(String path) {
        int lastSlash = path.lastIndexOf(92);
        return path.substring(lastSlash + 1, path.length());
    }

    /**
     * Builds the shared "." directory entry (attribute 16) once, stamped with the current time.
     * Every caller gets the same instance, so changes to it are seen everywhere.
     */
    public static FatEntry getRootEntry() {
        if (currentDir == null) {
            currentDir = new FatEntry();
            currentDir.setName(".");
            currentDir.setTimestamp(UPDATE_CREATE, 0L);
            currentDir.attributes = (byte) 16;
        }
        return currentDir;
    }

    /**
     * Same lazy, shared construction as getRootEntry, for "..".
     */
    public static FatEntry getParentEntry() {
        if (parentDir == null) {
            parentDir = new FatEntry();
            parentDir.setName("..");
            parentDir.setTimestamp(UPDATE_CREATE, 0L);
            parentDir.attributes = (byte) 16;
        }
        return parentDir;
    }
}
