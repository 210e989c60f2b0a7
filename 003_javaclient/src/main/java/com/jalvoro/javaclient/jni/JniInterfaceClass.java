/*
 * Loads a native keyboard hook library and turns key events passed to processKey into AWT
 * KeyEvents dispatched on a chosen component. initLibrary copies the platform-specific library to
 * a local directory if needed, loads it and registers the hook. It keeps the static loaded flag,
 * so later calls return at once; closeLibrary unregisters the hook and clears the flag. processKey
 * remaps some key codes, rewrites the modifiers into tagged extended masks and sends a press to
 * hookComponent, plus a release for some keys.
 */
package com.jalvoro.javaclient.jni;

import com.jalvoro.javaclient.ByteUtil;
import com.jalvoro.javaclient.AppContext;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

/**
 * This class is used to call the interface's functions in the JNI library.
 */
public class JniInterfaceClass {
    
    static boolean loaded = false;
    private static String libName = "iKVMLib";
    private static String libName64 = libName + "64";
    private static String extractLibName = "iKVMLib_V1.5";
    private static String extractLibName64 = extractLibName + "_64";
    private boolean hookActive = false;
    
    java.awt.Component hookComponent;
    
    /**
     * Returns the local path to load, or null when the JVM is 64-bit but no 64-bit library is
     * supported. On Linux, for example, System.mapLibraryName turns "iKVMLib" into
     * "libiKVMLib.so".
     */
    private static String prepareEnv(String driverURI) {
        String currentLibName = libName;
        String currentExtractLibName = extractLibName;
        if (ByteUtil.is64Bit()) {
            if (!ByteUtil.support64BitLibrary()) {
                return null;
            }
            currentLibName = libName64;
            currentExtractLibName = extractLibName64;
        }
        String libFileName = System.mapLibraryName(currentLibName);
        String extractFileName = System.mapLibraryName(currentExtractLibName);
        
        AppContext.getInstance().getLogger().log("User home:" + System.getProperty("user.home"));
        AppContext.getInstance().getLogger().log("User dir:" + System.getProperty("user.dir"));
        
        String dirPath = ByteUtil.getLibraryDir();
        String libPath = dirPath + extractFileName;
        
        File libFile = new File(libPath);
        // A readable, non-empty file left by an earlier run is reused as it is, so the resource is
        // extracted only when the file is missing or empty.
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
        
        // The path is returned whatever the extraction result, so a failed extraction shows up
        // only in the log and as a load error caught in initLibrary.
        return libPath;
    }
    
    public static boolean notSupportHook() {
        int osId = ByteUtil.getOsType();
        if (osId == 14) {
            return true;
        }
        return false;
    }
    
    public static boolean initLibrary(String libUri) {
        if (loaded) {
            return true;
        }
        try {
            if (notSupportHook()) {
                return false;
            }
            
            String loadLibName = prepareEnv(libUri);
            if (loadLibName == null) {
                return false;
            }
            AppContext.getInstance().getLogger().log("Load library " + loadLibName);
            // The library must be loaded before registerHook, since calling a native method before
            // its library is loaded throws UnsatisfiedLinkError. loaded is set only after both
            // succeed.
            System.load(loadLibName);
            
            // register hook
            registerHook();
            loaded = true;
        } catch (UnsatisfiedLinkError ex) {
        } catch (Exception ex) {
            System.out.println(ex);
        }
        return loaded;
    }
    
    public static void closeLibrary() {
        if (loaded) {
            // unregister hook
            unregisterHook();
        }
        // The flag is cleared even when it was already false, so a later initLibrary runs
        // prepareEnv, System.load and registerHook again.
        loaded = false;
    }
    
    public void setHookComponent(java.awt.Component comp) {
        hookComponent = comp;
    }
    
    public static native void registerHook();
    
    public static native void unregisterHook();
    
    public native int setKeyHook(boolean lockOnFullScreen);
    
    public native void setKeyLed(boolean capsLed, boolean numLed, boolean scrollLed);
    
    public native void setCatchSystemKey(boolean catchSysKey);
    
    public void processKey(int vk, boolean isPressed, int modifier, int keyLocation) {
        
        int eventID = java.awt.event.KeyEvent.KEY_PRESSED;
        if(!isPressed)
        {
            eventID = java.awt.event.KeyEvent.KEY_RELEASED;
        }
        
        // map hooked key codes to the client's own key codes
        if ((vk == java.awt.event.KeyEvent.VK_WINDOWS)) {
            if (keyLocation == java.awt.event.KeyEvent.KEY_LOCATION_LEFT) {
                vk = 18177;
            } else if (keyLocation == java.awt.event.KeyEvent.KEY_LOCATION_RIGHT) {
                vk = 18178;
            }
        }
        else if(vk == 292)
        {
            vk = 18193;
        }
        else if(vk == 293)
        {
            vk = 18182;
        }
        else if(vk == 262)
        {
            vk = 18194;
            eventID = java.awt.event.KeyEvent.KEY_PRESSED;
        }
        else if(vk == 263)
        {
            eventID = java.awt.event.KeyEvent.KEY_PRESSED;
        }
        
        // convert modifier masks to extended masks, tagged with 0xa5 in the top byte
        int extraFlags = 0;
        // Example: a modifier of SHIFT_MASK|CTRL_MASK (1|2) becomes SHIFT_DOWN_MASK|CTRL_DOWN_MASK
        // (64|128 = 192). META_DOWN_MASK and ALT_GRAPH_DOWN_MASK are already extended bits and are
        // copied as they are.
        if ((modifier & InputEvent.SHIFT_MASK) != 0) {
            extraFlags |= java.awt.event.KeyEvent.SHIFT_DOWN_MASK;
        }
        if ((modifier & InputEvent.CTRL_MASK) != 0) {
            extraFlags |= java.awt.event.KeyEvent.CTRL_DOWN_MASK;
        }
        if ((modifier & InputEvent.ALT_MASK) != 0) {
            extraFlags |= java.awt.event.KeyEvent.ALT_DOWN_MASK;
        }
        if ((modifier & InputEvent.META_DOWN_MASK) != 0) {
            extraFlags |= java.awt.event.KeyEvent.META_DOWN_MASK;
        }
        if ((modifier & InputEvent.ALT_GRAPH_DOWN_MASK) != 0) {
            extraFlags |= java.awt.event.KeyEvent.ALT_GRAPH_DOWN_MASK;
        }
        int modifierEx = (0xa5 << 24) | extraFlags;
        
        KeyEvent inputEvent = null;
        // When hookComponent is null, nothing is dispatched, although the remapping above still
        // runs.
        if (hookComponent != null) {
            inputEvent = new java.awt.event.KeyEvent(hookComponent, eventID, System.currentTimeMillis(), modifierEx, vk, (char) 0, keyLocation);
            hookComponent.dispatchEvent(inputEvent);
        }
        
        
        // these keys get a release event right after the press
        if (vk == 18194 || vk == 263) {
            eventID = java.awt.event.KeyEvent.KEY_RELEASED;
            modifierEx = (0xa5 << 24) | extraFlags;
            
            if (hookComponent != null) {
                inputEvent = new java.awt.event.KeyEvent(hookComponent, eventID, System.currentTimeMillis(), modifierEx, vk, (char) 0, keyLocation);
                hookComponent.dispatchEvent(inputEvent);
            }
        }
           
        int extEvent = 242;
        // For 242, a press leads to a recursive call with isPressed false, which dispatches the
        // matching release using modifierEx as the modifier. The recursion stops there because the
        // inner call sees isPressed false.
        if (vk == extEvent && isPressed) {
            processKey(vk, false, modifierEx, keyLocation);
        }
    }
    
}
