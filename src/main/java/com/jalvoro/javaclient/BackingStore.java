package com.jalvoro.javaclient;

/**
 * The sector store behind a mounted disk image: an image file, a cluster cache
 * of a folder built as a FAT image, or a CD image.
 */
public interface BackingStore {

    /**
     * Open the store for the volume layout given.
     *
     * @return 0 or the size of the image on success; a negative value on error.
     */
    long open(FatVolume volume, String path, int mode);

    /**
     * @return <code>true</code> if the store holds sectors written by the switch.
     */
    boolean isWritable();

    /**
     * @return <code>true</code> if the cluster has sectors written by the switch.
     */
    boolean isSectorWritable(int cluster);

    /**
     * Set if reads return the original data, ignoring the sectors written by the switch.
     */
    void setOriginal(boolean original);

    void close();

    /**
     * Read a sector for the file system layer.
     */
    byte[] readBlock(int sector);

    /**
     * Write a sector from the file system layer.
     */
    int writeBlock(int sector, byte[] buffer, int offset);

    /**
     * Write a boot, FAT or root directory sector.
     */
    int writeBlockDirect(int sector, byte[] buffer, int offset);

    /**
     * Read a boot, FAT or root directory sector into the buffer.
     */
    void readBlockDirect(int sector, byte[] buffer, int offset);

    /**
     * Store the data (the mirror FAT) past the end of the volume.
     */
    void writeAtOffset(byte[] buffer, int length);

    /**
     * Read the data (the mirror FAT) stored past the end of the volume.
     */
    void readAtOffset(byte[] buffer);

    int flush();

    /**
     * Read a sector for the switch.
     *
     * @return The sector data, or null when it has to be read from the source file.
     */
    byte[] readSector(int sector);

    /**
     * Write a sector sent by the switch.
     */
    int writeSector(int sector, byte[] buffer, int offset);
}
