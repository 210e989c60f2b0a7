package com.jalvoro.javaclient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Page source that keeps whole pages in a temporary cache file, loading one page at a time into
 * memory, and in mode 3 also keeps single blocks in a separate write cache file.
 */
public class FileCache implements PageSource {
    /**
     * CacheGeometry object that describes the geometry of the cache
     */
    CacheGeometry geometry;

    /**
     * Map of page numbers to their byte offsets in the cache file.
     */
    Map pageOffsets = new HashMap();
    
    /**
     * OffsetIndex object that keeps track of offsets 
     * of blocks in the write cache file.
     */
    OffsetIndex writeIndex = new OffsetIndex();
    
    /**
     * OffsetIndex object that records the pages that have 
     * blocks in the write cache file.
     */
    OffsetIndex loadedIndex = new OffsetIndex();
    
    /**
     * PageMap object for this cache.
     */
    PageMap pageMap;
    /**
     * RandomAccessFile for the temporary file used by the 
     * cache.
     */
    RandomAccessFile cacheRaf;
    /**
     * RandomAccessFile for the temporary file used by the 
     * write cache.
     */
    RandomAccessFile writeRaf;
    
    /**
     * Buffer holding the currently loaded page.
     */
    byte[] cacheBuffer;
    
    /**
     * Buffer for a single block.
     */
    byte[] blockBuffer;
    
    /**
     * Next byte offset to use for the cache.
     */
    int nextOffset = 0;
    /**
     * Byte offset of the currently loaded page in the cache file.
     */
    int currentOffset = 0;
    
    /**
     * Current position in write cache file.
     */
    long writePosition = 0;
    
    /**
     * Index of currently loaded page.
     */
    int currentPage;
    
    /**
     * Counter that gives each instance its own temporary file names.
     */
    static int instanceCount = 0;
    
    /**
     * Flag that makes readPage skip the write cache.
     */ 
    boolean readOnly = false;
    /**
     * File object for temporary cache file.
     */
    File tempFile;
    /**
     * File object for temporary write cache file.
     */
    File tempWriteFile;
    
    /**
     * Create a new FileCache object
     */
    public FileCache(){
        currentPage = -1;
    }

    @Override
    public long open(PageMap map, String filename, int mode) {
        pageMap = map;
        geometry = map.getGeometry();
        cacheBuffer = new byte[geometry.blockSize *
             geometry.blocksPerPage];
        
        blockBuffer = new byte[geometry.blockSize];
        // The instance number plus the identity part of toString keeps the temporary file names of
        // different instances apart.
        int instance = instanceCount;
        instanceCount++;
        String s = toString();
        if (s != null){
            // Only the text after "@" is kept; when there is no "@", or it is the first character,
            // the whole string is used.
            int i = s.indexOf("@");
            if (i > 0)
                s = s.substring(i + 1);
        }
        else
            s = "";
            
        String fileName = ClientUtils.getTempDirectory() +
        "Cache.tmp"+instance+s;
        tempFile = new File(fileName);
        
        // RandomAccessFile in "rw" mode does not truncate, so a leftover file with this name is
        // removed first to start empty.
        tempFile.delete();
        try {
            cacheRaf = new RandomAccessFile(tempFile,"rw");
            nextOffset = 0;
            currentOffset = 0;
            // Mode 3 also uses a write cache file
            if (mode == 3){
                fileName = ClientUtils.getTempDirectory() +"CacheWrite.tmp"+
                    instance+s;
                tempWriteFile = new File(fileName);
                tempWriteFile.delete();
                writeRaf = new RandomAccessFile(tempWriteFile,"rw");
                writePosition = 0;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            // Returns -1 if either file cannot be opened, 0 otherwise.
            return -1;
        }
        return 0;
    }
    
    @Override
    public boolean hasPendingWrites(){
        if ((writeRaf != null) && (writeIndex.size() > 0))
            return true;
        
        return false;
    }
    
    @Override
    public boolean isCached(int index){
        // Looks in loadedIndex, which only writePage fills, not in pageOffsets.
        int i = loadedIndex.indexOf(index);
        if (i < 0)
            return false;
        return true;
    }
    
    @Override
    public void setReadOnly(boolean readOnly){
        this.readOnly = readOnly;
    }
    
    @Override
    public void close(){
        try {
            if (cacheRaf != null){
                cacheRaf.close();
                tempFile.delete();
            }
            if (writeRaf != null){
                writeRaf.close();
                tempWriteFile.delete();
            }
        }
        catch(IOException e){
        }
        cacheRaf = null;
        writeIndex = null;
        loadedIndex = null;
    }
    
    @Override
    public byte[] getPage(int index){
        int page = pageMap.getPageNumber((long)index);
        // Page -1 means the block belongs to no page and is read straight from the page map.
        if (currentPage == page && page != -1){
            int blockNo = pageMap.getBlockInPage(index);
            System.arraycopy(cacheBuffer,
                    blockNo * geometry.blockSize,blockBuffer,0,
                    blockBuffer.length);
        }
        else if (page == -1){
            readBlock(index,blockBuffer,0);
        }
        else { 
            // Set before loading so later blocks of the same page are copied from cacheBuffer.
            currentPage = page;
            Integer K = (Integer) pageOffsets.get(new Integer(page));
            if (K == null){ 
                // Page not cached yet: start it empty at the next
                // free offset.
                ClientUtils.fillBytes(cacheBuffer,0,cacheBuffer.length,0);
                ClientUtils.fillBytes(blockBuffer,0,blockBuffer.length,0);
                // A new page reserves its slot without writing anything; with a pageSize of 4096
                // the pages get offsets 0, 4096 and 8192.
                pageOffsets.put(new Integer(page),new Integer(
                        nextOffset));
                currentOffset = nextOffset;
                nextOffset += pageMap.pageSize;
            }
            else {
                try {
                    currentOffset = K.intValue();
                    cacheRaf.seek(currentOffset);
                    cacheRaf.readFully(cacheBuffer);
                    int blockNo = pageMap.getBlockInPage(index);
                    System.arraycopy(cacheBuffer,
                            blockNo * geometry.blockSize,blockBuffer,0,
                            blockBuffer.length);
                }    
                catch(IOException e){
                    // On failure the returned block holds whatever blockBuffer held before.
                    System.out.println(e);
                }
            }
        }
        // The same array is returned every time and is overwritten by the next call.
        return blockBuffer;
    }
    
    @Override
    public int updateBlock(int index,byte[] buffer,int offset){
        // The block is written into the page now in cacheBuffer, so index must belong to
        // currentPage.
        int blockNo = pageMap.getBlockInPage(index);
        System.arraycopy(buffer,offset,cacheBuffer,
                blockNo * geometry.blockSize,
                geometry.blockSize);
        
        // The whole page is written back, not just the changed block.
        flushBuffer();
        return 0;
    }

    @Override
    public int storeBlock(int blockNo,byte[] data,int offset){
        byte[] bytes = pageMap.getBlockData(blockNo);
        int index = pageMap.getBlockOffset(blockNo);
        System.arraycopy(data,offset,bytes,index,geometry.blockSize);
        return 0;
    }
    
    @Override
    public void readBlock(int blockNo,byte[] buffer,int offset){
        // Blocks are read from the page map's in-memory data, not from the cache file.
        byte[] bytes = pageMap.getBlockData(blockNo);
        ClientUtils.doNothing(bytes,0,geometry.blockSize);
        int index = pageMap.getBlockOffset(blockNo);
        System.arraycopy(bytes,index,buffer,offset,geometry.blockSize);
    }

    @Override
    public void prefetch(byte[] bytes,int len){
        
    }

    @Override
    public void release(byte[] bytes){
    }
    
    @Override
    public int flushBuffer(){
        try {
            cacheRaf.seek(currentOffset);
            cacheRaf.write(cacheBuffer);
        }
        catch(IOException e){
            return -1;
        }
        return 0;
    }

    @Override
    public byte[] readPage(int index){
        // First look for the page in the write cache
        if (!readOnly){
            int i = writeIndex.indexOf(index);
            if (i >= 0){
                try {
                    i = writeIndex.valueAt(i);
                    // Seeking is skipped when the file pointer is already there; after reading a
                    // 512-byte block at 1024 the position is 1536.
                    if (writePosition != i){
                        writeRaf.seek(i);
                        writePosition = (long)i;
                    }
                    writeRaf.readFully(blockBuffer);
                    writePosition += (long)blockBuffer.length;
                    return blockBuffer;
                }
                catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        // If the page is in the page cache, read it from there
        int page = pageMap.getPageNumber((long)index);
        Integer K = (Integer) pageOffsets.get(new Integer(page));
        // Only pages that already have a slot go through getPage, which would otherwise create an
        // empty page.
        if (K != null)
            return getPage(index);
        
        // Pages of type 4 are not read
        int i = pageMap.getPageType(index);
        // A type 4 page returns null.
        if (i != 4){
            readBlock(index,blockBuffer,0);
            return blockBuffer;
        }        
        return null;
    }
    
    @Override
    public int writePage(int index,byte[] buffer,int offset){
        // Without a write cache file (any mode but 3) nothing is stored.
        if (writeRaf == null) return 0;
        int i = writeIndex.indexOf(index);
        long location = 0;
        try {
            // A block already in the write file is overwritten in place; a new one is appended at
            // the end.
            if (i >= 0){
                location = (long)writeIndex.valueAt(i);
            }
            else {
                location = writeRaf.length();
                writeIndex.put(index,(int)location);
                int j = pageMap.getPageNumber((long)index);
                // Records the block's page so isCached reports it.
                loadedIndex.add(j);
            }
            if (writePosition != location){
                writeRaf.seek(location);
                writePosition = location;
            }
            writeRaf.write(buffer,offset,geometry.blockSize);
            writePosition += (long)geometry.blockSize;
        }
        catch(IOException e){
            e.printStackTrace();
        }
        return 0;
    }
}
