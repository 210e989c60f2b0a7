/*
 * Loads the native media library and declares the native methods for virtual drives, USB services
 * and video recording. initLibrary extracts the library into the temp directory the same way the
 * other loaders do, reusing a readable copy over 1000 bytes, and then loads it. initLibraryDirect
 * loads a library path given by the caller. Both set the shared static support flag, and once it
 * is true later calls of either method return true at once. onUSBSearchDeviceResult forwards the
 * shared usb_search_buffer, along with its arguments, to VirtualDriveManager.
 */
package com.jalvoro.javaclient.jni;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.VirtualDriveManager;

import java.io.File;
import java.util.List;

public class VMInterfaceClass {

    /**
     * Shared by both load paths, so whichever succeeds first satisfies the other.
     */
    static boolean support = false;

    private static String JNI_LIBNAME = "iMediaLib";
    private static String JNI_LIBNAME_64 = JNI_LIBNAME + "64";

    private static String Extract_JNI_LIBNAME = "iMediaLib_V2.91";
    private static String Extract_JNI_LIBNAME_64 = Extract_JNI_LIBNAME + "_64";
    /**
     * One 4096-byte array per instance, handed by reference to VirtualDriveManager on each search
     * result; it is not copied here.
     */
    public byte[] usb_search_buffer = new byte[4096];

    /**
     * Unlike JniInterfaceClass.prepareEnv, this never returns null; 64-bit names are used on every
     * platform.
     */
    private static String prepareEnv(String s) {
        String libName = JNI_LIBNAME;
        String extName = Extract_JNI_LIBNAME;

        if (AppUtils.is64Bit()) {
            libName = JNI_LIBNAME_64; 
            extName = Extract_JNI_LIBNAME_64; 
        }

        libName = System.mapLibraryName(libName);
        extName = System.mapLibraryName(extName);

        AppContext.getInstance().getLogger().info(("User home:" + System.getProperty("user.home")));
        AppContext.getInstance().getLogger().info("User dir:" + System.getProperty("user.dir"));

        String tempDir = AppUtils.getTempDirPath();
        tempDir += extName;
        File file = new File(tempDir);

        //Only copy the library if no usable copy exists
        if (!(file.exists() && file.canRead() && file.length() > 1000)) {
            boolean result = false;
            if (s == null) {
                result = AppUtils.copyResourcePrivileged("/jni/" + libName, tempDir);
            } else {
                result = AppUtils.extractJarEntry(s, "jni/" + libName, tempDir);
            }

            AppContext.getInstance().getLogger().info("Extact result:" + result);
        }

        return tempDir;
    }

    public static boolean initLibrary(String s) {
        if (support) {
            return true;
        }

        try {
            String path = VMInterfaceClass.prepareEnv(s);
            AppContext.getInstance().getLogger().info("Load library " + path);
            // A failed extraction shows up here as an UnsatisfiedLinkError, which leaves support
            // false.
            System.load(path);
            support = true;
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception e) {
        }

        return support;
    }

    /**
     * s must be the full path of the library file, since System.load requires an absolute path.
     */
    public static boolean initLibraryDirect(String s) {
        if (support) {
            return true;
        }

        try {
            AppContext.getInstance().getLogger().info("Load library " + s);
            System.load(s);
            support = true;
        } catch (UnsatisfiedLinkError e) {
            // Both kinds of failure are printed and leave support false, so a later call can try
            // again.
            System.out.println(e);
        } catch (Exception e) {
            System.out.println(e);
        }

        return support;
    }

    /**
     * The callback carries no buffer of its own, so it passes the instance's usb_search_buffer on
     * with the count and error code.
     */
    public void onUSBSearchDeviceResult(String s, int nDeviceCount, int nErrCode) {
        VirtualDriveManager.getInstance().notifyCallback(s, nDeviceCount, usb_search_buffer, nErrCode);
    }

    public native void reset();

    public native int isAllowDriveAccess(String s);

    public native int getVMNameList(int fileId, List list);

    public native int createVM(VMData data);

    public native void releaseVM(int fileId);

    public native void changeFileId(int old, int e);

    public native int readSectorData(int fileId, int blockNum, int blockCount, VMDataStruct struct);

    public native void writeSectorData(int fileId, byte[] buffer, int bufferStart, int size);

    public native void writeSectorParam(int fileId, int sector, int count);

    public native boolean needWriteBack(int fileId);

    public native int usbSmartCardCmd(VMDataStruct info);

    public native void sendUSBPing(byte[] bytes, int bufferStart, int datalength);

    public native int lockUSBVNC(String s, int port);

    public native int reOpenUSBVNC(int iPort);

    public native int releaseUSBVNC(int iPort);

    public native int writeUSBPacket(int iPort, byte[] bytes, int bufferStart, int iLen);

    public native int readUSBPacket(int iPort, byte[] bytes);

    public native int initUSBService();

    public native int getUSBServiceList(int devlist[], String[] names);

    public native int openUSBSevice(int iDevInitStamp, int mode);

    public native int closeUSBSevice(int iPort);

    public native int freeUSBService();

    public native int setVideoInfor(int frameCount, int frameRate);

    public native int startRecord(String filepath);

    public native int setVideoBlockData(int frameOffset, int m, int blocksize, byte[] bytes, int encoding, int index, int count, int keySize);

    public native int stopRecord();

    public native int recordOneFrame();

    public native int recordMousePreseed(int x, int y);

    public native int recordKey(byte bytes[], int num);

    public native void setCurrentDirectory(String s);
}
