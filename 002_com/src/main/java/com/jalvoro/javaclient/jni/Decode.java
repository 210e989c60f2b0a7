/*
 * Loads the native decoding library and exposes its methods. initLibrary copies the platform
 * library into the temp directory under a versioned name, taking it from the jar, or from the
 * classpath when jarPath is null. It checks the copy byte for byte against the bundled entry,
 * loads it with System.load, and sets the static loaded flag. An existing copy is reused only if
 * it is readable, longer than 1000 bytes and identical to the bundled entry.
 */
package com.jalvoro.javaclient.jni;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.ClientUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarFile;

public class Decode {
   /**
    * Shared by every instance. It is set after System.load succeeds and cleared by closeLibrary.
    */
   public static boolean loaded = false;
   private static String JNI_LIBNAME = "iKVMDecodeKN";
   private static String JNI_LIBNAME_64;
   private static String Extract_JNI_LIBNAME;
   private static String Extract_JNI_LIBNAME_64;

   /**
    * These natives are bound only once initLibrary has loaded the library; before that, calling
    * one throws UnsatisfiedLinkError.
    */
   public native void set444Mode(int mode);

   public native void SetQuality(int quality);

   public native void SetGrayScaleFlag(int flag);

   public native int[] DecompressBlockVersionCpp(byte[] data, int length, int[] output);

   public native int[] DecompressBlockVersionJpg(byte[] data, int length, int[] output);

   public native int[] setOutputBuffer(int[] buffer, int width, int height);

   // Returns the path of the extracted native library, extracting it first if missing or
   // different from the bundled copy, or null if it does not match the bundled copy
   private static String prepareEnv(String jarPath) {
      String libName = JNI_LIBNAME;
      String extractName = Extract_JNI_LIBNAME;
      // On 64-bit, both names come from the static block with 64 suffixes.
      if (ClientUtils.is64Bit()) {
         libName = JNI_LIBNAME_64;
         extractName = Extract_JNI_LIBNAME_64;
      }

      // mapLibraryName adds the platform's prefix and suffix; for example, iKVMDecodeKN64 becomes
      // libiKVMDecodeKN64.so on Linux.
      libName = System.mapLibraryName(libName);
      extractName = System.mapLibraryName(extractName);
      AppContext.getInstance().getConsole().log("User home:" + System.getProperty("user.home"));
      AppContext.getInstance().getConsole().log("User dir:" + System.getProperty("user.dir"));
      String tempDir = ClientUtils.getTempDirectory();
      // No separator is added here, so the temp directory string must already end with one.
      extractName = tempDir + extractName;
      File libFile = new File(extractName);
      // Byte equality means a stale or different file under the same name is replaced rather than
      // loaded.
      if (libFile.exists() && libFile.canRead() && libFile.length() > 1000L && matchesBundled(jarPath, "jni/" + libName, libFile)) {
         return extractName;
      } else {
         int i = 1;
         boolean extracted;
         // With a null jarPath, matchesBundled also reads the classpath resource, so extraction
         // and check use the same source.
         if (jarPath == null) {
            extracted = ClientUtils.copyResourcePrivileged("/jni/" + libName, extractName);
         } else {
            extracted = ClientUtils.extractJarEntry(jarPath, "jni/" + libName, extractName);
         }

         AppContext.getInstance().getConsole().log("Extact result:" + extracted);
         // Reads the written file again, so a failed or partial extraction yields null.
         return matchesBundled(jarPath, "jni/" + libName, libFile) ? extractName : null;
      }
   }

   /**
    * Any exception, such as a missing file or an unreadable jar, yields false, and the caller then
    * extracts again.
    */
   private static boolean matchesBundled(String jarPath, String entryName, File file) {
      try {
         byte[] actual = Files.readAllBytes(file.toPath());
         ByteArrayOutputStream expected = new ByteArrayOutputStream();
         JarFile jar = jarPath == null ? null : new JarFile(jarPath);
         try {
            InputStream in = jar == null ? Decode.class.getResourceAsStream("/" + entryName) : jar.getInputStream(jar.getJarEntry(entryName));
            if (in == null) {
               return false;
            }

            try {
               byte[] buffer = new byte[8192];
               int count;
               // Collects the whole entry, because read can return fewer bytes than the buffer
               // holds.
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

         return Arrays.equals(actual, expected.toByteArray());
      } catch (Exception exception) {
         return false;
      }
   }

   public static boolean notSupportDLL() {
      // When this returns true, initLibrary refuses to load.
      return ClientUtils.getLinuxFcVersion() == 14;
   }

   /**
    * A second call after success returns true at once. A null path from prepareEnv makes
    * System.load throw, and that, like a link error, is swallowed, so the result is false.
    */
   public static boolean initLibrary(String jarPath) {
      if (loaded) {
         return true;
      } else {
         try {
            if (notSupportDLL()) {
               return false;
            }

            System.load(prepareEnv(jarPath));
            loaded = true;
         } catch (UnsatisfiedLinkError error) {
         } catch (Exception exception) {
         }

         return loaded;
      }
   }

   /**
    * Only clears the flag, so the next initLibrary runs extraction and System.load again.
    */
   public static void closeLibrary() {
      loaded = false;
   }

   static {
      // Runs after the field initializers above, so JNI_LIBNAME is already set. This gives
      // iKVMDecodeKN64, with the extract name iKVMDecodeKN_V1.0.63_64.
      JNI_LIBNAME_64 = JNI_LIBNAME + "64";
      Extract_JNI_LIBNAME = "iKVMDecodeKN_V1.0.63";
      Extract_JNI_LIBNAME_64 = Extract_JNI_LIBNAME + "_64";
   }
}
