package com.jalvoro.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the switch's side of virtual media, and
 * the remote computer behind it, which reads what the client mounts and prints what it finds.
 * Written from what the client's product/jpeg/DeviceProtocol sends and KNProductImp.handleDongleCommand9
 * parses (the viewer mode of feature 2009).
 *
 * Client to switch: type 0, body 0x00 0x07 (tag, signature), then the command byte and its fields:
 *  0x07 hello       0, 0, hub id, time(4), rate(4), name(32)
 *  0x08 item        0, 0, file id, address(4), hub id(4), bytes per sector(4), sectors(4), mode(4), name
 *  0x05 mount list  dongle, has image, count (0x80 = autoload), then per item: resource id(4), mode(4)
 *  0x02 read data   p1, p2, p3 (as the read asked), resource id(4), up to 512 bytes of the sectors
 *  0x06 close       dongle, 0, 0
 * Switch to client: type 0, body = the raw-data command 7 (2 bytes), then cmd, p1, p2, p3 and fields:
 *  9  dongle state  p1 = dongle, p2 = bits 0-1: 0 no media, 1 media free, 2 media mounted;
 *                   bit 2: writes allowed
 *  7  hub info      p1 = 1: resource id(4) is the switch's hub, (4) its parent
 *  8  item handle   p1 = 1, p3 = the client's file id: resource id(4) given to it, hub id(4)
 *  1  sector read   resource id(4), sector(4), count(4); the client answers with 0x02 messages
 *  3  sector write  resource id(4), sector(4), count(4); the sectors follow in cmd 4 messages
 *  4  write data    resource id(4), data
 *  6  detach        p1 = dongle: all items of the dongle are gone
 * The video status item 1 is 0 while media is mounted (the client's Virtual Media button then
 * unmounts) and 1 when it is free.
 *
 * The remote computer: a 2048-byte-sector item is a CD: it reads the volume descriptor (sector 16) and
 * prints the volume name. Another item is a disk: it reads the FAT boot sector, the root directory,
 * prints the file names, follows the first file's cluster chain and prints its content; then it saves
 * the file in capitals (writes its first sector) and reads that sector again: the client keeps the
 * write only where the item was mounted with Enable Write.
 */
public class VirtualMediaSide implements StandInSwitch.Feature {

    static final int DONGLE = 1;
    static final int HUB = 0x20;
    static final int MOUNTED = 2;
    static final int FREE = 1;
    static final int WRITES_ALLOWED = 4;

    final StandInSwitch sw;
    StandInSwitch.Link link;
    final Map<Integer, Disk> disks = new LinkedHashMap<Integer, Disk>();
    int nextResource = 0x100;
    int nextTag = 0;

    // the read in progress: its resource, length and the data that came so far
    Disk reading;
    int readLength;
    ByteArrayOutputStream readData = new ByteArrayOutputStream();
    final BlockingQueue<byte[]> reads = new LinkedBlockingQueue<byte[]>();

    static class Disk {
        int resource;
        int fileId;
        int sectorSize;
        int sectors;
        int mode;
        String name;
    }

    public VirtualMediaSide(StandInSwitch sw) {
        this.sw = sw;
    }

    public void start(StandInSwitch.Link link) {
        this.link = link;
    }

    public boolean handle(StandInSwitch.Link link, int type, byte[] body) throws IOException {
        if (type != 0 || body.length < 3 || body[0] != 0 || body[1] != 7)
            return false;
        int pos = 2;
        int cmd = body[pos++] & 0xFF;
        switch (cmd) {
        case 0x07: {
            String name = cString(body, 14, 32);
            sw.record("vmedia hello: " + name);
            send(7, 1, 0, 0, ints(HUB, 0));
            send(9, DONGLE, FREE | WRITES_ALLOWED, 0, new byte[0]);
            break;
        }
        case 0x08: {
            Disk disk = new Disk();
            disk.fileId = body[5] & 0xFF;
            disk.sectorSize = StandInSwitch.beInt(body, 14);
            disk.sectors = StandInSwitch.beInt(body, 18);
            disk.mode = StandInSwitch.beInt(body, 22);
            disk.name = cString(body, 26, body.length - 26);
            disk.resource = nextResource++;
            synchronized (disks) {
                disks.put(disk.resource, disk);
            }
            sw.record("vmedia item: file id " + disk.fileId + ", " + disk.sectors + " sectors of " + disk.sectorSize
                    + " bytes, mode " + disk.mode + " -> resource " + disk.resource);
            send(8, 1, 0, disk.fileId, ints(disk.resource, HUB));
            break;
        }
        case 0x05: {
            int count = body[5] & 0x7F;
            int hasImage = body[4];
            final List<Disk> mounted = new ArrayList<Disk>();
            for (int i = 0, p = 6; i < count + hasImage && p + 8 <= body.length; i++, p += 8) {
                Disk disk;
                synchronized (disks) {
                    disk = disks.get(StandInSwitch.beInt(body, p));
                }
                if (disk == null)
                    continue;
                disk.mode = StandInSwitch.beInt(body, p + 4);
                mounted.add(disk);
                sw.record("vmedia mounted: resource " + disk.resource + ", mode " + disk.mode
                        + ((disk.mode & 1) != 0 ? " (write enabled)" : " (read only)"));
            }
            send(9, DONGLE, MOUNTED | WRITES_ALLOWED, 0, new byte[0]);
            sendMediaState(0);
            new Thread("stand-in remote computer") {
                public void run() {
                    for (Disk disk : mounted) {
                        try {
                            explore(disk);
                        } catch (IOException e) {
                            sw.record("vmedia read failed: " + e.getMessage());
                        }
                    }
                }
            }.start();
            break;
        }
        case 0x02: {
            int resource = StandInSwitch.beInt(body, 6);
            synchronized (this) {
                if (reading == null || reading.resource != resource)
                    break;
                readData.write(body, 10, body.length - 10);
                if (readData.size() >= readLength) {
                    reads.add(readData.toByteArray());
                    reading = null;
                }
            }
            break;
        }
        case 0x06: {
            int dongle = body[3];
            synchronized (disks) {
                disks.clear();
            }
            send(6, dongle, 0, 0, new byte[0]);
            send(9, DONGLE, FREE | WRITES_ALLOWED, 0, new byte[0]);
            sendMediaState(1);
            sw.record("vmedia unmounted");
            break;
        }
        default:
            sw.record("vmedia packet " + cmd + ": " + StandInSwitch.hex(body, 2, Math.min(body.length - 2, 16)));
        }
        return true;
    }

    // the switch's virtual media command: the raw-data command 7, then cmd, p1, p2, p3 and the fields
    void send(int cmd, int p1, int p2, int p3, byte[] fields) throws IOException {
        byte[] body = new byte[6 + fields.length];
        body[1] = 7;
        body[2] = (byte) cmd;
        body[3] = (byte) p1;
        body[4] = (byte) p2;
        body[5] = (byte) p3;
        System.arraycopy(fields, 0, body, 6, fields.length);
        byte[] msg = new byte[2 + body.length];
        msg[0] = (byte) body.length;
        msg[1] = (byte) (body.length >> 8 & 7);
        System.arraycopy(body, 0, msg, 2, body.length);
        link.send(msg);
    }

    // the video status (frame id 6) with the current resolution and the item 1 (0 = media in use)
    void sendMediaState(int free) throws IOException {
        int width = sw.screen.getWidth();
        int height = sw.screen.getHeight();
        byte[] body = {(byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8),
                0, 0, 0, 0, 60, 1, 0, 0, 1, 0, (byte) free, 0};
        link.send(ScreenEncoder.message(0x60, body, 0, body.length, body.length - 10));
    }

    static byte[] ints(int a, int b) {
        byte[] f = new byte[8];
        StandInSwitch.putBe(f, 0, a);
        StandInSwitch.putBe(f, 4, b);
        return f;
    }

    static String cString(byte[] b, int off, int max) {
        int end = off;
        while (end < off + max && end < b.length && b[end] != 0)
            end++;
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
    }

    // ---- the remote computer ----------------------------------------------------------------------

    // one read at a time: the client's answers carry the resource, not the request
    byte[] read(Disk disk, int sector, int count) throws IOException {
        synchronized (reads) {
            synchronized (this) {
                reading = disk;
                readLength = count * disk.sectorSize;
                readData.reset();
            }
            int tag = ++nextTag & 0xFF;
            byte[] fields = new byte[12];
            StandInSwitch.putBe(fields, 0, disk.resource);
            StandInSwitch.putBe(fields, 4, sector);
            StandInSwitch.putBe(fields, 8, count);
            send(1, DONGLE, 0, tag, fields);
            try {
                byte[] data = reads.poll(10, TimeUnit.SECONDS);
                if (data == null)
                    throw new IOException("no answer to the read of sector " + sector);
                return data;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    void write(Disk disk, int sector, byte[] data) throws IOException {
        int count = data.length / disk.sectorSize;
        byte[] fields = new byte[12];
        StandInSwitch.putBe(fields, 0, disk.resource);
        StandInSwitch.putBe(fields, 4, sector);
        StandInSwitch.putBe(fields, 8, count);
        send(3, DONGLE, 0, 0, fields);
        for (int off = 0; off < data.length; off += 512) {
            int n = Math.min(512, data.length - off);
            byte[] chunk = new byte[4 + n];
            StandInSwitch.putBe(chunk, 0, disk.resource);
            System.arraycopy(data, off, chunk, 4, n);
            send(4, DONGLE, 0, 0, chunk);
        }
    }

    void explore(Disk disk) throws IOException {
        if (disk.sectorSize == 2048) {
            byte[] pvd = read(disk, 16, 1);
            if (pvd[0] == 1 && "CD001".equals(new String(pvd, 1, 5, StandardCharsets.ISO_8859_1)))
                sw.record("vmedia iso volume: " + new String(pvd, 40, 32, StandardCharsets.ISO_8859_1).trim());
            else
                sw.record("vmedia iso: no volume descriptor");
            return;
        }
        byte[] boot = read(disk, 0, 1);
        if ((boot[510] & 0xFF) != 0x55 || (boot[511] & 0xFF) != 0xAA) {
            sw.record("vmedia disk: no boot sector");
            return;
        }
        Fat fat = new Fat(disk, boot);
        sw.record("vmedia fat volume: " + fat.label + ", " + fat.type + ", " + fat.bytesPerSector + " bytes a sector, "
                + fat.sectorsPerCluster + " sectors a cluster");
        List<String[]> files = new ArrayList<String[]>();
        byte[] root = read(disk, fat.rootStart, fat.rootSectors);
        String longName = "";
        for (int off = 0; off + 32 <= root.length && root[off] != 0; off += 32) {
            int attr = root[off + 11] & 0xFF;
            if ((root[off] & 0xFF) == 0xE5) {
                longName = "";
            } else if (attr == 0x0F) {
                longName = lfnPart(root, off) + longName;
            } else {
                String name = longName.length() > 0 ? longName : shortName(root, off);
                longName = "";
                int cluster = le16(root, off + 26);
                int size = le32(root, off + 28);
                if ((attr & 0x18) != 0)
                    continue;
                sw.record("vmedia fat file: " + name + " (" + size + " bytes)");
                files.add(new String[] { name, "" + cluster, "" + size });
            }
        }
        if (files.isEmpty())
            return;
        String name = files.get(0)[0];
        int cluster = Integer.parseInt(files.get(0)[1]);
        int size = Integer.parseInt(files.get(0)[2]);
        byte[] content = fat.readFile(cluster, size);
        String text = new String(content, StandardCharsets.ISO_8859_1);
        sw.record("vmedia fat content " + name + ": " + text);

        // the remote computer saves the file in capitals: its first sector
        int sector = fat.sectorOf(cluster);
        byte[] first = read(disk, sector, 1);
        byte[] upper = text.toUpperCase().getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(upper, 0, first, 0, Math.min(upper.length, first.length));
        write(disk, sector, first);
        sw.record("vmedia fat wrote sector " + sector + " of " + name);
        byte[] again = read(disk, sector, 1);
        sw.record("vmedia fat reread " + name + ": " + new String(again, 0, Math.min(size, again.length), StandardCharsets.ISO_8859_1));
    }

    static String shortName(byte[] e, int off) {
        String base = new String(e, off, 8, StandardCharsets.ISO_8859_1).trim();
        String ext = new String(e, off + 8, 3, StandardCharsets.ISO_8859_1).trim();
        return ext.length() > 0 ? base + "." + ext : base;
    }

    // the 13 UTF-16 characters of one long-name entry
    static String lfnPart(byte[] e, int off) {
        int[] at = { 1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30 };
        StringBuilder s = new StringBuilder();
        for (int a : at) {
            char c = (char) le16(e, off + a);
            if (c == 0 || c == 0xFFFF)
                break;
            s.append(c);
        }
        return s.toString();
    }

    // the FAT16 layout of a disk, as its boot sector gives it
    class Fat {
        final Disk disk;
        final int bytesPerSector, sectorsPerCluster, reserved, fats, rootEntries, sectorsPerFat;
        final int rootStart, rootSectors, dataStart;
        final String label, type;
        byte[] fatSector;
        int fatSectorNumber = -1;

        Fat(Disk disk, byte[] boot) {
            this.disk = disk;
            bytesPerSector = le16(boot, 11);
            sectorsPerCluster = boot[13] & 0xFF;
            reserved = le16(boot, 14);
            fats = boot[16] & 0xFF;
            rootEntries = le16(boot, 17);
            sectorsPerFat = le16(boot, 22);
            label = new String(boot, 43, 11, StandardCharsets.ISO_8859_1).trim();
            type = new String(boot, 54, 8, StandardCharsets.ISO_8859_1).trim();
            rootStart = reserved + fats * sectorsPerFat;
            rootSectors = (rootEntries * 32 + bytesPerSector - 1) / bytesPerSector;
            dataStart = rootStart + rootSectors;
        }

        int sectorOf(int cluster) {
            return dataStart + (cluster - 2) * sectorsPerCluster;
        }

        int next(int cluster) throws IOException {
            int sector = reserved + cluster * 2 / bytesPerSector;
            if (sector != fatSectorNumber) {
                fatSector = read(disk, sector, 1);
                fatSectorNumber = sector;
            }
            int value = le16(fatSector, cluster * 2 % bytesPerSector);
            return value >= 0xFFF8 ? -1 : value;
        }

        byte[] readFile(int cluster, int size) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (cluster >= 2 && out.size() < size) {
                out.write(read(disk, sectorOf(cluster), sectorsPerCluster));
                cluster = next(cluster);
            }
            byte[] all = out.toByteArray();
            byte[] content = new byte[Math.min(size, all.length)];
            System.arraycopy(all, 0, content, 0, content.length);
            return content;
        }
    }

    static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    static int le32(byte[] b, int off) {
        return le16(b, off) | le16(b, off + 2) << 16;
    }
}
