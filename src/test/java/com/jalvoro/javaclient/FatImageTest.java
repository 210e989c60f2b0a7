package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// the FAT image a mounted folder is built into, read sector by sector as the switch reads it
class FatImageTest {

    static final int FILE_ID = 7;
    static SessionRegistry registry = new SessionRegistry();
    static VMData folder = new VMData();
    static byte[] data = new byte[100000];

    @TempDir
    static Path dir;

    @BeforeAll
    static void mountFolder() throws Exception {
        new Random(7).nextBytes(data);
        Files.write(dir.resolve("DATA.BIN"), data);
        VirtualDriveManager.getInstance().setBackend(registry);
        folder.type = 1;
        folder.path = dir.toString();
        folder.fileid = FILE_ID;
        assertEquals(1, VirtualDriveManager.getInstance().mount(folder));
    }

    static byte[] read(int sector, int count) {
        VMDataStruct range = VirtualDriveManager.getInstance().readSectors(FILE_ID, sector, count, registry);
        byte[] bytes = new byte[range.len];
        System.arraycopy(range.buf, range.startpos, bytes, 0, range.len);
        return bytes;
    }

    static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    static int le32(byte[] b, int off) {
        return le16(b, off) | le16(b, off + 2) << 16;
    }

    @Test
    void theBootRecordDescribesAFat16Volume() {
        byte[] boot = read(0, 1);
        int bytesPerSector = le16(boot, 11);
        int sectorsPerCluster = boot[13] & 0xFF;
        int reserved = le16(boot, 14);
        int fats = boot[16] & 0xFF;
        int rootEntries = le16(boot, 17);
        int sectorsPerFat = le16(boot, 22);
        long totalSectors = le16(boot, 19) != 0 ? le16(boot, 19) : le32(boot, 32) & 0xFFFFFFFFL;

        assertEquals(0x55, boot[510] & 0xFF);
        assertEquals(0xAA, boot[511] & 0xFF);
        assertEquals(0xEB, boot[0] & 0xFF);
        assertEquals("FAT16", new String(boot, 54, 8, StandardCharsets.ISO_8859_1).trim());
        assertEquals(0xF8, boot[21] & 0xFF, "media descriptor: fixed disk");
        assertEquals(0x29, boot[38] & 0xFF, "extended boot signature");
        assertEquals(512, bytesPerSector);
        assertEquals(folder.bps, bytesPerSector, "the sector size told to the switch");
        // the volume the client announces: its sectors, in the 32-bit field (too many for the 16-bit one)
        assertEquals(folder.sector_count, totalSectors);
        assertEquals(0, le16(boot, 19));
        // FAT16 cluster size for a volume of up to 2 GB (4194304 sectors): 64 sectors
        assertTrue(totalSectors > 2097152 && totalSectors <= 4194304);
        assertEquals(64, sectorsPerCluster);
        assertTrue(reserved >= 1);
        assertEquals(512, rootEntries);
        // every cluster has its 2-byte entry in the FAT, and a FAT16 volume has 4085..65524 clusters
        int rootSectors = (rootEntries * 32 + bytesPerSector - 1) / bytesPerSector;
        long clusters = (totalSectors - reserved - fats * (long) sectorsPerFat - rootSectors) / sectorsPerCluster;
        assertTrue(clusters >= 4085 && clusters < 65525, "clusters " + clusters);
        assertTrue(sectorsPerFat * bytesPerSector / 2 >= clusters + 2);
        assertEquals(0xFFF8, le16(read(reserved, 1), 0), "FAT entry 0: the media descriptor");
    }

    @Test
    void aFileLargerThanOneClusterIsAChainOfClusters() {
        byte[] boot = read(0, 1);
        int sectorsPerCluster = boot[13] & 0xFF;
        int reserved = le16(boot, 14);
        int rootStart = reserved + (boot[16] & 0xFF) * le16(boot, 22);
        int dataStart = rootStart + (le16(boot, 17) * 32 + 511) / 512;

        byte[] root = read(rootStart, 1);
        assertEquals("DATA    BIN", new String(root, 0, 11, StandardCharsets.ISO_8859_1));
        assertEquals(data.length, le32(root, 28));
        int cluster = le16(root, 26);

        int clusterBytes = sectorsPerCluster * 512;
        int expectedClusters = (data.length + clusterBytes - 1) / clusterBytes;
        assertTrue(expectedClusters > 1);

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int count = 0;
        while (true) {
            count++;
            content.write(read(dataStart + (cluster - 2) * sectorsPerCluster, sectorsPerCluster), 0, clusterBytes);
            byte[] fat = read(reserved + cluster * 2 / 512, 1);
            int next = le16(fat, cluster * 2 % 512);
            if (next >= 0xFFF8)
                break;
            assertTrue(next >= 2 && count < expectedClusters, "chain goes on to cluster " + next);
            cluster = next;
        }
        assertEquals(expectedClusters, count);
        byte[] read = new byte[data.length];
        System.arraycopy(content.toByteArray(), 0, read, 0, data.length);
        assertArrayEquals(data, read);
    }
}
