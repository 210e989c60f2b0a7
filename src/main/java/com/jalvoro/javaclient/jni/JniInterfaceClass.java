/*
 * Loads the native keyboard-hook library and turns key events given to processKey into AWT
 * KeyEvents sent to a chosen component. initLibrary extracts the library, loads it and calls
 * registerHook, in that order. On 64-bit JVMs this only happens on Windows. closeLibrary
 * unregisters the hook and clears the shared static loaded flag. processKey remaps a few key
 * codes, converts old-style modifier masks to extended ones and dispatches a press, a release or
 * both to the component given to setHookComponent.
 */
package com.jalvoro.javaclient.jni;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.AppUtils;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;

public class JniInterfaceClass {

    /**
     * Package-private static flag shared by initLibrary and closeLibrary; true only after both the
     * load and registerHook have succeeded.
     */
    static boolean loaded = false;
    private static String baseLibName = "iKVMLib";
    private static String baseLibName64 = baseLibName + "64";

    private static String extractLibName = "iKVMLib_V1.5";
    private static String extractLibName64 = extractLibName + "_64";
    /**
     * Target of dispatched events; while it is null, processKey builds events but dispatches none.
     */
    Component component;
    private boolean hookEnabled = false;

    /**
     * Returns null on a 64-bit JVM that is not Windows, and initLibrary treats that as failure.
     */
    private static String prepareEnv(String s) {
        String libName = baseLibName;
        String extName = extractLibName;

        if (AppUtils.is64Bit()) {
            if (!AppUtils.isWindows()) {
                return null;
            }
            libName = baseLibName64; 
            extName = extractLibName64; 
        }

        libName = System.mapLibraryName(libName);
        extName = System.mapLibraryName(extName);

        AppContext.getInstance().getLogger().info(("User home:" + System.getProperty("user.home")));
        AppContext.getInstance().getLogger().info("User dir:" + System.getProperty("user.dir"));

        String tempDir = AppUtils.getTempDirPath();
        tempDir += extName;
        File file = new File(tempDir);

        //Only copy the library if no usable copy exists
        if (!(file.exists() && file.canRead() && file.length() > 0)) {
            // Unlike the other loaders, any non-empty existing copy is reused here, because the
            // test is length greater than zero.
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

    public static boolean notSupportHook() {
        if (AppUtils.getFedoraVersion() == 14) {
            return true;
        }
        return false;
    }

    /**
     * System.load must come before registerHook, which is itself native and needs the loaded
     * library.
     */
    public static boolean initLibrary(String s) {
        if (loaded) { 
            return true; 
        }

        try {
            if (notSupportHook()) {
                return false;
            }
            String path = JniInterfaceClass.prepareEnv(s);
            if (path == null) {
                return false;
            }
            AppContext.getInstance().getLogger().info("Load library " + path);
            System.load(path);
            // If registerHook throws UnsatisfiedLinkError, loaded stays false even though
            // System.load succeeded.
            registerHook();
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception e) {
            // Link errors are swallowed silently; other exceptions are printed, and the method
            // returns false in both cases.
            System.out.println(e);
        }

        return loaded;
    }

    /**
     * The hook is unregistered only if the library was loaded; the flag is cleared either way.
     */
    public static void closeLibrary() {
        if (loaded) {
            unregisterHook();
        }
        loaded = false;
    }

    public void setHookComponent(Component component) {
        this.component = component;
    }

    //Convert to awt key
    public void processKey(int keycode, boolean isPress, int modifiers, int keyLocation) {
        // For example, keycode 262 with isPress false becomes 18194, is forced to a press, and is
        // then followed by a release below, so one call always yields a press and a release.
        // Keycode 263 gets the same pair with its code unchanged.
        int eventType = KeyEvent.KEY_RELEASED;
        if (isPress) {
            eventType = KeyEvent.KEY_PRESSED;
        }

        //Convert native keyCode to the codes used by the viewer
        if (keycode == KeyEvent.VK_WINDOWS) {
            // A Windows key with any other location keeps VK_WINDOWS unchanged.
            if (keyLocation == KeyEvent.KEY_LOCATION_LEFT) {
                keycode = 18177;
            } else if (keyLocation == KeyEvent.KEY_LOCATION_RIGHT) {
                keycode = 18178;
            }
        } else if (keycode == 292) {
            keycode = 18193;
        } else if (keycode == 293) {
            keycode = 18182;
        } else if (keycode == 262) {
            keycode = 18194;
            eventType = KeyEvent.KEY_PRESSED;
        } else if (keycode == 263) {
            eventType = KeyEvent.KEY_PRESSED;
        }

        //Map old-style modifier masks to extended modifier masks

        int processedModifiers = 0;

        // SHIFT, CTRL and ALT are tested with the old-style masks, while META and ALT_GRAPH are
        // tested with their extended masks, so those two pass through only if they are already in
        // extended form.
        if ((modifiers & KeyEvent.SHIFT_MASK) != 0) {
            processedModifiers |= KeyEvent.SHIFT_DOWN_MASK;
        }

        if ((modifiers & KeyEvent.CTRL_MASK) != 0) {
            processedModifiers |= KeyEvent.CTRL_DOWN_MASK;
        }

        if ((modifiers & KeyEvent.ALT_MASK) != 0) {
            processedModifiers |= KeyEvent.ALT_DOWN_MASK;
        }

        if ((modifiers & KeyEvent.META_DOWN_MASK) != 0) {
            processedModifiers |= KeyEvent.META_DOWN_MASK;
        }

        if ((modifiers & KeyEvent.ALT_GRAPH_DOWN_MASK) != 0) {
            processedModifiers |= KeyEvent.ALT_GRAPH_DOWN_MASK;
        }

        //fixed marker bits in the high byte
        processedModifiers |= 0xa5000000;

        KeyEvent e = new KeyEvent(component, eventType, System.currentTimeMillis(), processedModifiers, keycode, '\0', keyLocation);
        if (component != null) {
            component.dispatchEvent(e);
        }

        // The second event uses the same modifiers and location, changing only the type to
        // KEY_RELEASED.
        if (keycode == 18194 || keycode == 263) {
            eventType = KeyEvent.KEY_RELEASED;
            processedModifiers |= 0xa5000000;
            e = new KeyEvent(component, eventType, System.currentTimeMillis(), processedModifiers, keycode, '\0', keyLocation);
            if (component != null) {
                component.dispatchEvent(e);
            }
        }

        // A press of keycode 242 is followed by a synthetic release through a recursive call; the
        // recursion stops because that call has isPress false.
        if (keycode == 242 && isPress) {
            processKey(keycode, false, processedModifiers, keyLocation);
        }
    }

    public native void setCatchSystemKey(boolean set);

    public native int setKeyHook(boolean set);

    public native void setKeyLed(boolean numLockState, boolean capLockState, boolean scrollLockState);

    /**
     * Static natives used only by initLibrary and closeLibrary to install and remove the hook.
     */
    public static native void registerHook();

    public static native void unregisterHook();
}
