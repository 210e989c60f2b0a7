package com.jalvoro.javaclient.jni;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.ClientUtils;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarFile;

public class JniInterfaceClass {
   private boolean keyHook = false;
   Component hookComponent;
   static boolean loaded = false;
   private static String JNI_LIBNAME = "iKVMLib";
   private static String JNI_LIBNAME_64;
   private static String Extract_JNI_LIBNAME;
   private static String Extract_JNI_LIBNAME_64;

   public native void setKeyLed(boolean numLock, boolean capsLock, boolean scrollLock);

   public native void setCatchSystemKey(boolean enabled);

   public native int setKeyHook(boolean enabled);

   public static native void registerHook();

   public static native void unregisterHook();

   // Returns the path of the extracted native library, or null on 64-bit non-Windows systems
   // or if it does not match the bundled copy
   private static String prepareEnv(String jarPath) {
      String libName = JNI_LIBNAME;
      String extractName = Extract_JNI_LIBNAME;
      if (ClientUtils.is64Bit()) {
         if (!ClientUtils.isWindows()) {
            return null;
         }

         libName = JNI_LIBNAME_64;
         extractName = Extract_JNI_LIBNAME_64;
      }

      libName = System.mapLibraryName(libName);
      extractName = System.mapLibraryName(extractName);
      AppContext.getInstance().getConsole().log("User home:" + System.getProperty("user.home"));
      AppContext.getInstance().getConsole().log("User dir:" + System.getProperty("user.dir"));
      String tempDir = ClientUtils.getTempDirectory();
      extractName = tempDir + extractName;
      File libFile = new File(extractName);
      if (libFile.exists() && libFile.canRead() && libFile.length() > 0L && matchesBundled(jarPath, "jni/" + libName, libFile)) {
         return extractName;
      } else {
         int i = 1;
         boolean extracted;
         if (jarPath == null) {
            extracted = ClientUtils.copyResourcePrivileged("/jni/" + libName, extractName);
         } else {
            extracted = ClientUtils.extractJarEntry(jarPath, "jni/" + libName, extractName);
         }

         AppContext.getInstance().getConsole().log("Extact result:" + extracted);
         return matchesBundled(jarPath, "jni/" + libName, libFile) ? extractName : null;
      }
   }

   private static boolean matchesBundled(String jarPath, String entryName, File file) {
      try {
         byte[] actual = Files.readAllBytes(file.toPath());
         ByteArrayOutputStream expected = new ByteArrayOutputStream();
         JarFile jar = jarPath == null ? null : new JarFile(jarPath);
         try {
            InputStream in = jar == null ? JniInterfaceClass.class.getResourceAsStream("/" + entryName) : jar.getInputStream(jar.getJarEntry(entryName));
            if (in == null) {
               return false;
            }

            try {
               byte[] buffer = new byte[8192];
               int count;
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

   public static boolean notSupportHook() {
      return ClientUtils.getLinuxFcVersion() == 14;
   }

   public static boolean initLibrary(String jarPath) {
      if (loaded) {
         return true;
      } else {
         try {
            if (notSupportHook()) {
               return false;
            }

            String libPath = prepareEnv(jarPath);
            if (libPath == null) {
               return false;
            }

            System.load(libPath);
            registerHook();
            loaded = true;
         } catch (UnsatisfiedLinkError error) {
         } catch (Exception exception) {
         }

         return loaded;
      }
   }

   public static void closeLibrary() {
      if (loaded) {
         unregisterHook();
      }

      loaded = false;
   }

   public void setHookComponent(Component component) {
      this.hookComponent = component;
   }

   // Called from the native hook; turns a captured key into a KeyEvent on the hook component
   public void processKey(int keyCode, boolean pressed, int modifiers, int keyLocation) {
      int eventId = 402;
      if (pressed) {
         eventId = 401;
      }

      if (keyCode == 524) {
         if (keyLocation == 2) {
            keyCode = 18177;
         } else if (keyLocation == 3) {
            keyCode = 18178;
         }
      } else if (keyCode == 157) {
         if (keyLocation == 2) {
            keyCode = 18177;
         } else if (keyLocation == 3) {
            keyCode = 18178;
         }
      } else if (keyCode == 292) {
         keyCode = 18193;
      } else if (keyCode == 293) {
         keyCode = 18182;
      } else if (keyCode == 262) {
         keyCode = 18194;
         eventId = 401;
      } else if (keyCode == 263) {
         eventId = 401;
      }

      // Map the hook's modifier bits to extended AWT modifiers and tag the event
      int rawModifiers = modifiers;
      modifiers = 0;
      if ((rawModifiers & 1) != 0) {
         modifiers |= 64;
      }

      if ((rawModifiers & 2) != 0) {
         modifiers |= 128;
      }

      if ((rawModifiers & 8) != 0) {
         modifiers |= 512;
      }

      if ((rawModifiers & 256) != 0) {
         modifiers |= 256;
      }

      if ((rawModifiers & 8192) != 0) {
         modifiers |= 8192;
      }

      modifiers |= -1526726656;
      KeyEvent event = new KeyEvent(this.hookComponent, eventId, System.currentTimeMillis(), modifiers, keyCode, '\u0000', keyLocation);
      if (this.hookComponent != null) {
         this.hookComponent.dispatchEvent(event);
      }

      if (keyCode == 18194 || keyCode == 263) {
         modifiers |= -1526726656;
         event = new KeyEvent(this.hookComponent, 402, System.currentTimeMillis(), modifiers, keyCode, '\u0000', keyLocation);
         if (this.hookComponent != null) {
            this.hookComponent.dispatchEvent(event);
         }
      }

      if (keyCode == 242 && pressed) {
         this.processKey(keyCode, false, modifiers, keyLocation);
      }

   }

   static {
      JNI_LIBNAME_64 = JNI_LIBNAME + "64";
      Extract_JNI_LIBNAME = "iKVMLib_V1.8";
      Extract_JNI_LIBNAME_64 = Extract_JNI_LIBNAME + "_64";
   }
}
