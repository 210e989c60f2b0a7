/*
 * Loads a native decode library once per JVM and declares the native decoding methods that run
 * inside it. resolveLibraryPath picks the 32- or 64-bit library name and copies the library into
 * the temp directory, from a classpath resource or from a given jar. It skips the copy when a
 * readable copy over 1000 bytes is already there, and returns that path. loadLibrary passes the
 * path to System.load and records success in the static loaded flag, so the native methods are
 * only usable after it has returned true.
 */
package com.jalvoro.javaclient.jni;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.AppUtils;

import java.io.File;

public class Decode {

    /**
     * Set to true only after System.load succeeds, and never reset; once true, loadLibrary returns
     * at once without touching the disk again.
     */
    public static boolean loaded;
    private static String baseLibName = "iKVMDecodeKN";
    private static String baseLibName64 = baseLibName + "64";

    /**
     * Name of the copy written under the temp directory, kept apart from the resource name
     * baseLibName.
     */
    private static String extractLibName = "iKVMDecodeKN_V1.0.66";
    private static String extractLibName64 = extractLibName + "_64";

    static {
        loaded = false;
    }

    /**
     * s is a jar path to extract from, or null to copy the bundled resource instead.
     */
    private static String resolveLibraryPath(String s) {
        String libName = baseLibName;
        String extName = extractLibName;

        if (AppUtils.is64Bit()) {
            libName = baseLibName64; 
            extName = extractLibName64; 
        }

        libName = System.mapLibraryName(libName);
        extName = System.mapLibraryName(extName);

        AppContext.getInstance().getLogger().info(("User home:" + System.getProperty("user.home")));
        AppContext.getInstance().getLogger().info("User dir:" + System.getProperty("user.dir"));

        String tempDir = AppUtils.getTempDirPath();
        // The mapped file name is appended straight onto the temp directory path string.
        tempDir += extName;
        File file = new File(tempDir);

        //Only copy the library if no usable copy exists
        if (!(file.exists() && file.canRead() && file.length() >  1000)) {
            boolean result = false;
            if (s == null) {
                result = AppUtils.copyResourcePrivileged("/jni/" + libName, tempDir);
            } else {
                result = AppUtils.extractJarEntry(s, "jni/" + libName, tempDir);
            }

            AppContext.getInstance().getLogger().info("Extact result:" + result);
        }

        // The path is returned even when the copy failed; System.load then throws, and loadLibrary
        // reports false.
        return tempDir;
    }

    public static boolean isUnsupportedPlatform() {
        if (AppUtils.getFedoraVersion() == 14) {
            return true;
        }
        return false;
    }

    public static boolean loadLibrary(String s) {
        // Repeat calls are cheap once a load has succeeded.
        if (loaded) {
            return true;
        }

        try {
            // Returning here leaves loaded false, so a later call checks the platform again.
            if (isUnsupportedPlatform()) {
                return false;
            }
            String path = Decode.resolveLibraryPath(s);
            System.load(path);
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception e) {
        }

    	return loaded;
    }

    public native void SetQuality(int quality);

    public native void setCodec(int codec);

	public native int decode_start(long lValue, long lBufferAddr, byte[] bRGBBuffer, int nSize,int nBlockLength,boolean bColor);

    public native int decode_part(byte[] bBlockBuffer, int nLength,boolean bColor);

    public native void setRasterSize(int cx, int cy);

    public native void getDecodeResult(int result[]);
}
