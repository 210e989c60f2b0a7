package com.jalvoro.javaclient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches clusters in a temporary file, with an optional second file for written sectors.
 */
public class FileCache implements BackingStore
{
    /**
     * Temporary file holding the cached clusters.
     */
    RandomAccessFile dataFile;
    RandomAccessFile writeFile;
    File dataPath;
    File writePath;
    static int counter=0;

    /**
     * The layout layer in use.
     */
    FatVolume layout;

    /**
     * The volume information of the layout layer in use.
     */
    FatBootRecord info;

    /**
     * Relation list between logical block and binary offset.
     */
    Map offsets;

    /**
     * Relation list between sector and binary offset of the write file.
     */
    SortedIntMap freeMap;

    /**
     * Clusters that have sectors in the write file.
     */
    SortedIntMap dirtyMap;

    /**
     * Offset tracker.
     */
    int currentOffset;

    long writePos;

    /**
     * Offset tracker.
     */
    int nextOffset;

    /**
     * Buffer used by {@link #readBlock(int)}.
     */
    byte[] blockBuffer;
    byte[] lineBuffer;

    int currentBlock;

    boolean readOnly;

    /**
     * Initialize this layer.
     */
    public FileCache()
    {
        this.offsets = new HashMap();
        this.freeMap = new SortedIntMap();
        this.dirtyMap=new SortedIntMap();
        this.nextOffset = 0;
        this.currentOffset = 0;
        this.writePos=0;
        this.readOnly = false;
        this.currentBlock = -1;
    }

    /**
     * Open the cache file.
     *
     * @return 0 on success; otherwise -1.
     */
    public long open(FatVolume layout, String filename, int requestMode)
    {
        int index=0;
        this.layout = layout;
        this.info = layout.getBootSector();

        this.blockBuffer = new byte[this.info.bytesPerSector * this.info.sectorsPerCluster];
        this.lineBuffer=new byte[this.info.bytesPerSector];

        index=counter;
        counter++;
        String host=this.toString();
        if(host!=null)
        {
            int p=host.indexOf("@");
            if(p>0)
                host=host.substring(p+1);
        } else
        {
            host="";
        }

        String cachePath=AppUtils.getTempDirPath()+"Cache.tmp"+index+host;
        this.dataPath=new File(cachePath);
        this.dataPath.delete();
        try
        {
            this.dataFile = new RandomAccessFile(this.dataPath, "rw");
            this.nextOffset = 0;
            this.currentOffset = 0;
            /* mode 3 also keeps a file for written sectors */
            if(requestMode==3){
                String writeCachePath=AppUtils.getTempDirPath()+"CacheWrite.tmp"+index+host;
                writePath=new File(writeCachePath);
                writePath.delete();
                writeFile=new RandomAccessFile(writePath, "rw");
                this.writePos=0;
            }
            return 0L;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return -1L;
        }
    }

    public boolean isWritable()
    {
        if(writeFile==null)
            return false;
        if(this.freeMap.size()>0)
            return true;
        return false;
    }
    public boolean isSectorWritable(int block)
    {
        int fp=this.dirtyMap.indexOfKey(block);
        if(fp<0)
            return false;
        return true;
    }
    /**
     * Set if this file is to be accessed as read-only.
     *
     * @param readOnly <code>true</code> if that is the case, otherwise <code>false</code>.
     */
    public void setOriginal(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * Destroy the data cached. If there is a temporary file used by this layer, delete it.
     */
    public void close()
    {
        try
        {
            if(dataFile!=null){
                dataFile.close();
                dataPath.delete();
            }
            if(writeFile!=null){
                writeFile.close();
                writePath.delete();
            }
        } catch (IOException e1)
        {
        }
        dataFile = null;
        freeMap = null;
        dirtyMap=null;
    }

    /**
     * Read a single sector through the cluster cache.
     *
     * @param offset The ID of the sector targeted
     * @return The sector read.
     */
    public byte[] readBlock(int offset)
    {
        int blockNumber=layout.clusterAt(offset);
        if (this.currentBlock == blockNumber && blockNumber != -1)
        {
            /* this cluster has been read to buffer */
            int partitionOffset=layout.offsetInCluster(offset);
            System.arraycopy(blockBuffer, partitionOffset * info.bytesPerSector, lineBuffer, 0, lineBuffer.length);
            return lineBuffer;
        }
        if(blockNumber==-1)
        {
            /* the sector is not in a cluster: read it from the layout */
            this.readBlockDirect(offset, lineBuffer,0);
            return lineBuffer;
        }
        this.currentBlock = blockNumber;

        Object objOffset = this.offsets.get(new Integer(blockNumber));
        if (objOffset == null)
        {
            /* the cluster to read has not been loaded before */
            AppUtils.fillBytes(this.blockBuffer, 0, this.blockBuffer.length, 0);
            AppUtils.fillBytes(this.lineBuffer, 0, this.lineBuffer.length, 0);
            offsets.put(new Integer(blockNumber), new Integer(this.nextOffset));
            this.currentOffset = this.nextOffset;
            this.nextOffset += this.layout.clusterBytes;
            return lineBuffer;
        }
        try
        {
            this.currentOffset = ((Integer) objOffset).intValue();
            this.dataFile.seek(this.currentOffset);
            this.dataFile.readFully(this.blockBuffer);
            int partitionOffset=layout.offsetInCluster(offset);
            System.arraycopy(blockBuffer, partitionOffset * info.bytesPerSector, lineBuffer, 0, lineBuffer.length);
        } catch (IOException ex)
        {
            System.out.println(ex);
        }
        return lineBuffer;
    }

    /**
     * Write a sector to buffer.
     *
     * @param offset The ID of the sector targeted
     * @param buffer The data to store
     * @param size The start position in buffer
     * @return Always 0.
     */
    public int writeBlock(int offset, byte[] buffer, int size)
    {
        int inCluster=layout.offsetInCluster(offset);
        System.arraycopy(buffer,size,this.blockBuffer,inCluster*info.bytesPerSector,info.bytesPerSector);
        flush();
        return 0;
    }

    /**
     * Write sector to the layout directly.
     *
     * @param block The ID of the sector targeted.
     * @param buffer The data to store
     * @param size The start position in buffer
     * @return Always 0.
     */
    public int writeBlockDirect(int block, byte[] buffer, int size)
    {
        byte[] sector=layout.getSectorBuffer(block);
        System.arraycopy(buffer,size,sector,layout.getSectorOffset(block),info.bytesPerSector);
        return 0;
    }

    /**
     * Read a sector from the layout directly.
     *
     * @param block The block ID targeted.
     * @param buffer The destination
     * @param size The start position in buffer
     */
    public void readBlockDirect(int block, byte[] buffer, int size)
    {
        byte[] bytes=layout.getSectorBuffer(block);
        AppUtils.doNothing(bytes,0,info.bytesPerSector);
        System.arraycopy(bytes,layout.getSectorOffset(block),buffer,size,info.bytesPerSector);
    }

    /**
     * NOT used.
     *
     * @param data
     * @param contentLength
     */
    public void writeAtOffset(byte[] data, int contentLength)
    {
        /* NOT used */
    }

    /**
     * NOT used.
     * @param data
     */
    public void readAtOffset(byte[] data)
    {
        /* NOT used */
    }

    /**
     * Write the current cluster to the cache file.
     *
     * @return 0 on success; -1 on error.
     */
    public int flush()
    {
        try
        {
            this.dataFile.seek(this.currentOffset);
            this.dataFile.write(blockBuffer);
        } catch (IOException ex)
        {
            return -1;
        }
        return 0;
    }

    /**
     * Read a sector, preferring written data if available.
     *
     * @param block The ID of the sector required
     * @return The sector data, or null if there is none.
     */
    public byte[] readSector(int block)
    {
        if(readOnly==false)
        {
            int p=freeMap.indexOfKey(block);
            if(p>=0){
                try {
                    int fp=freeMap.valueAt(p);
                    if(writePos!=fp){
                        writeFile.seek(fp);
                        writePos=fp;
                    }
                    writeFile.readFully(this.lineBuffer);
                    writePos+=lineBuffer.length;
                    return this.lineBuffer;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        int blockNumber=layout.clusterAt(block);
        Object objOffset=this.offsets.get(new Integer(blockNumber));
        if(objOffset!=null)
            /* the sector is contained in a cached cluster */
            return readBlock(block);
        int p=this.layout.getSectionType(block);
        if(p!=4)
        {
            readBlockDirect(block,this.lineBuffer,0);
            return this.lineBuffer;
        }
        return null;
    }

    /**
     * Store a sector in the write file.
     *
     * @param offset The ID of the sector to store
     * @param buffer The data to store
     * @param size The start position in buffer
     * @return Always 0.
     */
    public int writeSector(int offset, byte[] buffer, int size)
    {
        if(writeFile==null)
            return 0;
        int p;
        long fp;
        p=freeMap.indexOfKey(offset);
        try {
            if(p>=0){
                fp=(long)freeMap.valueAt(p);
            }
            else{
                fp=writeFile.length();
                freeMap.put(offset, (int)fp);
                int clusterNumber=layout.clusterAt(offset);
                dirtyMap.insertKey(clusterNumber);
            }
            if(writePos!=fp){
                writeFile.seek(fp);
                writePos=fp;
            }
            writeFile.write(buffer, size, info.bytesPerSector);
            writePos+=info.bytesPerSector;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

}
