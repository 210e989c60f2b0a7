package com.jalvoro.javaclient;

/**
 * An open file handle or a located directory entry of a {@link FatVolume}.
 */
public class FileEntry {
    String path;
    FatEntry dirEntry;
    int sector;
    int sectorIndex;
    int sectorOffset;
    int currentSector;
    int startSector;
    long size;
    long offset;
    int mode;
    int inUse;
}
