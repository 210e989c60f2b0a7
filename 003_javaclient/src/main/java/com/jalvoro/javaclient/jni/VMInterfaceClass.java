/*
 * Loads a native media library and exposes its virtual media, sector read and write, and USB
 * pass-through functions as native methods. initLibrary extracts the library to a local directory
 * if needed before loading it, while initLibraryDirect loads a given path. Both share the static
 * support flag, so once either succeeds the other returns true without loading again.
 * onUSBSearchDeviceResult forwards USB search results, together with the instance's buffer, to
 * UsbSearchHandler.
 */
package com.jalvoro.javaclient.jni;

import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.ByteUtil;
import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.UsbSearchHandler;

import java.io.File;
import java.util.List;

public class VMInterfaceClass {

    /** Creates a new instance of VMInterfaceClass */
    public VMInterfaceClass() {
        // Each instance gets its own 4096-byte buffer, which onUSBSearchDeviceResult passes on.
        usb_search_buffer = new byte[4096];
    }
    
    static boolean support = false;
    private static String JNI_LIBNAME = "iMediaLib";
    private static String Extract_JNI_LIBNAME = "iMediaLib_V1.8";
    
    public byte usb_search_buffer[];
    
    /**
     * Follows the same steps as JniInterfaceClass.prepareEnv, but with a single library name and
     * no 64-bit variant, so it never returns null.
     */
    private static String prepareEnv(String driverURI) {
        String libFileName = System.mapLibraryName(JNI_LIBNAME);
        String extractFileName = System.mapLibraryName(Extract_JNI_LIBNAME);
        
        AppContext.getInstance().getLogger().log("User home:" + System.getProperty("user.home"));
        AppContext.getInstance().getLogger().log("User dir:" + System.getProperty("user.dir"));
        
        String dirPath = ByteUtil.getLibraryDir();
        String libPath = dirPath + extractFileName;
        
        File libFile = new File(libPath);
        if (libFile.exists() && libFile.canRead() && libFile.length() > 0) {
            return libPath;
        }
        
        // library does not exist or is empty, extract it
        boolean extActResult = false;
        if (driverURI == null) {
            extActResult = ByteUtil.extractResource("/jni/" + libFileName, libPath);
        } else {
            extActResult = ByteUtil.extractResourceFrom(driverURI, "jni/" + libFileName, libPath);
        }
        AppContext.getInstance().getLogger().log("Extact result:" + extActResult);
        
        // The path is returned whatever the extraction result; a failed extraction shows up as a
        // load error that initLibrary catches.
        return libPath;
    }
    
    /**
     * The native methods here bind only after initLibrary or initLibraryDirect has loaded the
     * library; calling one earlier throws UnsatisfiedLinkError.
     */
    public native void reset();
    
    public static boolean initLibrary(String libUri) 
    {
        if(support)
            return true;
        
        try
        {
            
            String loadLibName = prepareEnv(libUri);
            AppContext.getInstance().getLogger().log("Load library " + loadLibName);
            
            // Any UnsatisfiedLinkError or Exception from loading is swallowed with no output,
            // which leaves support false, so a later call tries again.
            System.load(loadLibName);
            support = true;
        } 
        catch (UnsatisfiedLinkError ex) 
        {
        } 
        catch (Exception ex) 
        {
        }    	
        return support;
    }
    
    public static boolean initLibraryDirect(String libUri)    
    {
        if(support)
            return true;
        
        try
        {
            AppContext.getInstance().getLogger().log("Load library " + libUri);
            
            // System.load needs an absolute path, so libUri must name the library file itself;
            // nothing is extracted or checked first.
            System.load(libUri);
            support = true;
        } 
        catch (UnsatisfiedLinkError ex) 
        {
            System.out.println(ex);
        } 
        catch (Exception ex) 
        {
            System.out.println(ex);
        }
        
        return support;
    }
    
    public native int isAllowDriveAccess(String driveName);
    
    public native int 	getVMNameList(int type, List vmList);   
    
    public native int 	createVM(VMData vmData);
    
    public native void releaseVM(int vmID);
    
    public native void changeFileId(int vmID, int fileID);
    
    public native int	readSectorData(int vmID, int sectorOffset, int sectorCount, VMDataStruct vmDataStruct);
    
    public native void writeSectorData(int vmID, byte[] data, int offset, int size);
    
    public native void writeSectorParam(int vmID, int sectorOffset, int sectorCount);
    
    public native boolean needWriteBack(int vmID);
    
    public native int usbSmartCardCmd(VMDataStruct vmDataStruct);
    
    public void onUSBSearchDeviceResult(String drivePath, int lun, int hubCount)
    {
        // Passes the array reference itself, so the handler sees whatever usb_search_buffer holds
        // at the time of the call.
        UsbSearchHandler.getInstance().onSearchResult(drivePath, lun, usb_search_buffer, hubCount);
    }
    
    public native void sendUSBPing(byte buf[], int len, int type);
    
    /*native functions for usb-pass through*/
    public native int lockUSBVNC(String devName, int isReadOnly);
    public native int reOpenUSBVNC(int linkLen);
    public native int releaseUSBVNC(int devID);
    public native int writeUSBPacket(int devID, byte buf[], int ep, int packLen);
    public native int readUSBPacket(int devID, byte buf[]);
}
