/*
 * Loads the native library behind the methods below and passes search results from the native side
 * on to DeviceManager. initLibrary extracts the platform library from the jar at jarPath into the
 * temp directory under a versioned name, checks it byte for byte against the bundled entry, loads
 * it, and sets the static support flag. initLibraryDirect loads a path the caller gives, with no
 * extraction or check. Both methods return at once once support is set.
 */
package com.jalvoro.javaclient.jni;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.ClientUtils;
import com.jalvoro.javaclient.DeviceManager;
import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

public class VMInterfaceClass {
   /**
    * Shared by all instances. Once it is true, neither init method loads anything else, so a later
    * call with another path just returns true.
    */
   static boolean support = false;
   private static String JNI_LIBNAME = "iMediaLib";
   private static String JNI_LIBNAME_64;
   private static String Extract_JNI_LIBNAME;
   private static String Extract_JNI_LIBNAME_64;
   /**
    * 4096 bytes per instance; onUSBSearchDeviceResult hands this same array to DeviceManager.
    */
   public byte[] usb_search_buffer = new byte[4096];

   // Returns the path of the extracted native library, extracting it first if missing or
   // different from the bundled copy, or null if it does not match the bundled copy
   private static String prepareEnv(String jarPath) {
      String libName = JNI_LIBNAME;
      String extractName = Extract_JNI_LIBNAME;
      // The 64-bit names are chosen on every operating system.
      if (ClientUtils.is64Bit()) {
         libName = JNI_LIBNAME_64;
         extractName = Extract_JNI_LIBNAME_64;
      }

      // For example, on Windows iMediaLib64 becomes iMediaLib64.dll.
      libName = System.mapLibraryName(libName);
      extractName = System.mapLibraryName(extractName);
      AppContext.getInstance().getConsole().log("User home:" + System.getProperty("user.home"));
      AppContext.getInstance().getConsole().log("User dir:" + System.getProperty("user.dir"));
      String tempDir = ClientUtils.getTempDirectory();
      // No separator is added, so the temp directory string must already end with one.
      extractName = tempDir + extractName;
      File libFile = new File(extractName);
      // An existing copy is reused only if it is readable, longer than 1000 bytes and
      // byte-identical to the bundled entry.
      if (libFile.exists() && libFile.canRead() && libFile.length() > 1000L && matchesBundled(jarPath, "jni/" + libName, libFile)) {
         return extractName;
      } else {
         // Extraction always goes through extractJarEntry, even when jarPath is null, while
         // matchesBundled reads the classpath resource in that case.
         boolean extracted = ClientUtils.extractJarEntry(jarPath, "jni/" + libName, extractName);
         AppContext.getInstance().getConsole().log("Extact result:" + extracted);
         // The file is checked again after extraction; a mismatch or unreadable file gives null.
         return matchesBundled(jarPath, "jni/" + libName, libFile) ? extractName : null;
      }
   }

   /**
    * Returns false on any exception, including a missing file or jar entry.
    */
   private static boolean matchesBundled(String jarPath, String entryName, File file) {
      try {
         byte[] actual = Files.readAllBytes(file.toPath());
         ByteArrayOutputStream expected = new ByteArrayOutputStream();
         JarFile jar = jarPath == null ? null : new JarFile(jarPath);
         try {
            InputStream in = jar == null ? VMInterfaceClass.class.getResourceAsStream("/" + entryName) : jar.getInputStream(jar.getJarEntry(entryName));
            if (in == null) {
               return false;
            }

            try {
               byte[] buffer = new byte[8192];
               int count;
               // Reads until the stream ends, since one read may return only part of the entry.
               while ((count = in.read(buffer)) > 0) {
                  expected.write(buffer, 0, count);
               }
            } finally {
               in.close();
            }
         } finally {
            if (jar != null) {
               jar.close();
            }
         }

         // Only exact full-content equality counts as a match.
         return Arrays.equals(actual, expected.toByteArray());
      } catch (Exception exception) {
         return false;
      }
   }

   /**
    * These natives are bound only after a successful initLibrary or initLibraryDirect; earlier
    * calls throw UnsatisfiedLinkError.
    */
   public native void reset();

   public native int isAllowDriveAccess(String drive);

   public native int getVMNameList(int type, List names);

   public native int createVM(VMData data);

   public native void releaseVM(int vmId);

   public native void changeFileId(int vmId, int fileId);

   public native int readSectorData(int vmId, int sector, int count, VMDataStruct data);

   public native void writeSectorData(int vmId, byte[] data, int sector, int count);

   public native void writeSectorParam(int vmId, int sector, int count);

   public native boolean needWriteBack(int vmId);

   public native int usbSmartCardCmd(VMDataStruct data);

   public native void sendUSBPing(byte[] data, int offset, int length);

   public native int lockUSBVNC(String device, int port);

   public native int reOpenUSBVNC(int handle);

   public native int releaseUSBVNC(int handle);

   public native int writeUSBPacket(int handle, byte[] data, int offset, int length);

   public native int readUSBPacket(int handle, byte[] buffer);

   public static boolean initLibrary(String jarPath) {
      if (support) {
         return true;
      } else {
         try {
            String libPath = prepareEnv(jarPath);
            // A null path from prepareEnv is logged as "Load library null". System.load then
            // throws, which is swallowed, so the result is false.
            AppContext.getInstance().getConsole().log("Load library " + libPath);
            System.load(libPath);
            support = true;
         } catch (UnsatisfiedLinkError error) {
         } catch (Exception exception) {
         }

         return support;
      }
   }

   /**
    * The given file is loaded as is, with no extraction or byte check. Failures are printed to
    * standard output rather than to the application console, and false is returned.
    */
   public static boolean initLibraryDirect(String libPath) {
      if (support) {
         return true;
      } else {
         try {
            AppContext.getInstance().getConsole().log("Load library " + libPath);
            System.load(libPath);
            support = true;
         } catch (UnsatisfiedLinkError error) {
            System.out.println(error);
         } catch (Exception exception) {
            System.out.println(exception);
         }

         return support;
      }
   }

   // Called from native code with the search result in usb_search_buffer
   public void onUSBSearchDeviceResult(String device, int index, int length) {
      // Passes the whole buffer along with length, so the receiver must read only the first length
      // bytes.
      DeviceManager.getInstance().handleUsbSearchResult(device, index, this.usb_search_buffer, length);
   }

   static {
      // Runs after the field initializers, so the names become iMediaLib64, iMediaLibKN_V2.3 and
      // iMediaLibKN_V2.3_64.
      JNI_LIBNAME_64 = JNI_LIBNAME + "64";
      Extract_JNI_LIBNAME = "iMediaLibKN_V2.3";
      Extract_JNI_LIBNAME_64 = Extract_JNI_LIBNAME + "_64";
   }
}
