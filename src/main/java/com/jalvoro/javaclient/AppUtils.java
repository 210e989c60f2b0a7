package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Core byte/IO helper library shared by the Java client. Besides byte endian
 * conversions (BE/LE), it gathers utilities for UTF-16/ISO-8859-1 string
 * munging, file and stream helpers, platform/OS detection, simple crypto
 * block helpers, image/raster helpers, and Swing/AWT glue.
 */
public final class AppUtils {
    private static boolean isSolaris = false;
    private static boolean isWindows = false;
    private static boolean isMac = false;
    private static int fedoraVersion = -1;
    private static boolean is64Bit = false;
    private static int tempDirWritable = -1;
    private static String currentDirectory = ".";

    static int rasterWidth;
    static int rasterHeight;
    static int[] rasterPixels;
    
    // Byte array to unsigned value conversion
    public static int readUnsignedShortBE(byte[] input, int offset) {
        byte[] temp = input;
        int pos = offset;
  
        return (temp[pos] & 0xff) << 8 | (temp[pos + 1] & 0xff);
    }

    public static int readIntBE(byte[] input, int offset) {
        byte[] temp = input;
        int pos = offset;
  
        return (temp[pos] & 0xff) << 24 | (temp[pos + 1] & 0xff) << 16 | (temp[pos + 2] & 0xff) << 8 | temp[pos + 3] & 0xff;
    }

    public static int readUnsignedShortLE(byte[] input, int offset) {
        byte[] temp = input;
        int pos = offset;
  
        return (temp[pos + 1] & 0xff) << 8 | temp[pos + 0] & 0xff;
    }

    public static int readIntLE(byte[] input, int offset) {
        byte[] temp = input;
        int pos = offset;
  
        return (temp[pos + 3] & 0xff) << 24 | (temp[pos + 2] & 0xff) << 16 | (temp[pos + 1] & 0xff) << 8 | temp[pos + 0] & 0xff;
    }

    public static void writeShortBE(byte[] output, int offset, int sVal) {
        byte[] temp = output;
        int pos = offset;
        int value = sVal;
  
        temp[pos + 0] = (byte) (value >> 8 & 0xff);
        temp[pos + 1] = (byte) (value & 0xff);
    }

    public static void writeIntBE(byte[] output, int offset, int iVal) {
        byte[] temp = output;
        int pos = offset;
        int value = iVal;
  
        temp[pos + 0] = (byte) (value >> 24 & 0xff);
        temp[pos + 1] = (byte) (value >> 16 & 0xff);
        temp[pos + 2] = (byte) (value >> 8 & 0xff);
        temp[pos + 3] = (byte) (value & 0xff);
    }

    public static void writeShortLE(byte[] output, int offset, int sVal) {
        byte[] temp = output;
        int pos = offset;
        int value = sVal;
  
        temp[pos] = (byte) (value & 0xff);
        temp[pos + 1] = (byte) ((value & 0xff00) >> 8);
    }

    public static void writeIntLE(byte[] output, int offset, int iVal) {
        byte[] temp = output;
        int pos = offset;
        int value = iVal;
  
        temp[pos + 0] = (byte) (value & 0xff);
        temp[pos + 1] = (byte) ((value & 0xff00) >> 8);
        temp[pos + 2] = (byte) ((value & 0xff0000) >> 16);
        temp[pos + 3] = (byte) ((value & 0xff000000) >> 24);
    }

    public static String bytesToIpString(byte[] input, int offset) {
        byte[] temp = input;
        int pos = offset;
  
        return Integer.toString(temp[pos + 0] & 0xff) + "." + Integer.toString(temp[pos + 1] & 0xff) + "." + Integer.toString(temp[pos + 2] & 0xff) + "."
                + Integer.toString(temp[pos + 3] & 0xff);
    }

    public static String intToIpString(int value) {
        int ip = value;
        int offset = 0;
  
        return Integer.toString(ip >> 24 & 0xff) + "." + Integer.toString(ip >> 16 & 0xff) + "." + Integer.toString(ip >> 8 & 0xff) + "."
                + Integer.toString(ip & 0xff);
    }

    public static void copyStringToBytes(String value, byte[] output, int len) {
        String str = value;
        byte[] temp = output;
        int length = len;
  
        copyStringRegionToBytes(str, 0, temp, 0, length);
    }

    public static void copyStringToBytesAt(String value, byte[] output, int outputOffset, int len) {
        String str = value;
        byte[] temp = output;
        int dstOffset = outputOffset;
        int length = len;
  
        copyStringRegionToBytes(str, 0, temp, dstOffset, length);
    }

    public static void copyStringRegionToBytes(String value, int valueOffset, byte[] output, int outputOffset, int len) {
        String str = value;
        int srcOffset = valueOffset;
        byte[] temp = output;
        int dstOffset = outputOffset;
        int length = len;
  
        System.arraycopy(str.getBytes(), srcOffset, temp, dstOffset, length);
    }

    public static void fillBytes(byte[] output, int offset, int len, int value) {
        byte[] temp = output;
        int pos = offset;
        int length = len;
        int val = value;
  
        for (int i = pos; i < (pos + length); i++) {
            temp[i] = (byte) val;
        }
    }

    public static boolean bytesMatch(byte[] buf, int bufOffset, byte[] refBuf, int refOffset, int length) {
        byte[] buffer = buf;
        int offset = bufOffset;
        int len = length;
  
        if (buffer.length < (offset + len) || refBuf.length < (refOffset + len)) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (buffer[i + offset] != refBuf[i + refOffset]) {
                return false;
            }
        }
  
        return true;
    }

    public static String buildTimestampedPath(String dir, String extension, String prefix) {
        String directory = dir;
        SimpleDateFormat sm = null;
        String sdate = "";
        String f = extension;
        String p = prefix;
  
        // if the directory is empty - use current directory or a temp dir
        if (directory == null || directory.equals("")) {
            if (!AppUtils.useCurrentDirForTemp()) {
                directory = System.getProperty("java.io.tmpdir");
            } else {
                directory = ".";
            }
        }
  
        // make sure it ends with a separator
        if (!directory.endsWith("/") && !directory.endsWith("\\")) {
            directory += System.getProperty("file.separator");
        }
  
        if (p == null) {
            sm = new SimpleDateFormat("'Date='yyyy-MM-dd', time='kk-mm-ss-SSSS");
            sdate = sm.format(new Date());
            sdate = directory + sdate + "." + f;
        } else {
            sm = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss-SS");
            sdate = directory + p + "-" + sm.format(new Date()) + "." + f;
        }
  
        return sdate;
    }

    private static void detectOperatingSystem() {
        String osName = System.getProperty("os.name");
  
        if (osName.equalsIgnoreCase("Solaris")) {
            isSolaris = true;
        } else if (osName.startsWith("Windows")) {
            isWindows = true;
        } else if (osName.startsWith("Mac")) {
            isMac = true;
        } else if (osName.startsWith("Linux")) {
            String osVer = System.getProperty("os.version");
            if (osVer != null) {
                osVer = osVer.toLowerCase();
                int idx = osVer.indexOf("fc");
                if (idx >= 0) {
                    String sVer = "";
                    int eidx = osVer.indexOf(".", idx);
                    if (eidx < 0)
                        sVer = osVer.substring(idx + 2);
                    else
                        sVer = osVer.substring(idx + 2, eidx);
                    if (sVer.matches("\\d+")) // a kernel such as 6.18.44-fc-v1523 names no Fedora release
                        fedoraVersion = Integer.parseInt(sVer);
                }
            }
        }
        String arch = System.getProperty("os.arch");
        if (arch.indexOf("64") >= 0) {
            is64Bit = true;
        }
    }

    public static boolean isSolaris() {
        return isSolaris;
    }

    public static boolean isWindows() {
        return isWindows;
    }

    public static boolean isMac() {
        return isMac;
    }

    public static int getFedoraVersion() {
        return fedoraVersion;
    }

    public static boolean useCurrentDirForTemp() {
        // cache whether the current directory is writable
        if (tempDirWritable < 0) {
            if (AppUtils.testWritePermission()) {
                tempDirWritable = 1;
            } else {
                tempDirWritable = 0;
            }
        }
  
        return (tempDirWritable != 0);
    }

    private static boolean testWritePermission() {
        boolean success = true;
        BufferedWriter writer = null;
        SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
        String date = sm.format(new Date());
        String fileName = date + ".probetemp";
        File fileObj = new File(fileName);
        try {
            writer = new BufferedWriter(new FileWriter(fileObj));
            writer.write("test writing");
            sleepMillis(500);
        } catch (IOException e) {
            success = false;
        }
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        fileObj.delete();
        return success;
    }

    public static void detectPlatform() {
        detectOperatingSystem();
    }

    public static boolean is64Bit() {
        return is64Bit;
    }

    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // do nothing...
        }
    }

    public static String bytesToCStringNullTerminated(byte[] bytes, int stIndex, int length) {
        byte[] buf = bytes;
        int offset = stIndex;
        int len = length;
        int index = len;
  
        for (int i = 0; i < len; i++) {
            if (buf[i + offset] == 0) {
                index = i;
                break;
            }
        }
        return new String(buf, offset, index);
    }

    public static String decodeUtf16Mixed(byte[] encoded, int offset, int length) throws UnsupportedEncodingException {
        byte[] buf = encoded;
        int bufOff = offset;
        int bufLen = length;
        String resultStr = null;
        byte[] newByteBuf;
        // prepend a UTF-16 big-endian byte order mark
        newByteBuf = new byte[buf.length * 2 + 2];
        newByteBuf[0] = -2;
        newByteBuf[1] = -1;
        int bIdx = 2;
        boolean wide = false;
  
        for (int idx = 0; idx < bufLen; idx++) {
            if ((buf[idx + bufOff] & 0xff) == 0xfe && idx + 1 < bufLen && (buf[idx + bufOff + 1] & 0xff) == 0xff) {
                wide = true;
                idx++;
            } else if ((buf[idx + bufOff] & 0xff) == 0xff && idx + 1 < bufLen && (buf[idx + bufOff + 1] & 0xff) == 0xfe) {
                wide = false;
                idx++;
            } else if (wide) {
                // copy two bytes as they are
                newByteBuf[bIdx++] = (byte) (buf[idx + bufOff] & 0xff);
                boolean addEndPad = false;
                if (idx + 1 < bufLen) {
                    if (idx + 1 == bufLen - 1 && buf[idx + 1 + bufOff] == 0) {
                        // the following byte is the final byte and it is null:
                        // skip it and pad the copied byte instead
                        addEndPad = true;
                    } else {
                        newByteBuf[bIdx++] = (byte) (buf[idx + 1 + bufOff] & 0xff);
                    }
                } else {
                    addEndPad = true;
                }
                if (addEndPad) {
                    newByteBuf[bIdx] = newByteBuf[bIdx - 1];
                    newByteBuf[bIdx - 1] = 0;
                    bIdx++;
                }
                idx++;
            } else {
                // prepend a null byte
                newByteBuf[bIdx++] = 0;
                newByteBuf[bIdx++] = (byte) (buf[idx + bufOff] & 0xff);
            }
        } // end for
  
        resultStr = new String(newByteBuf, 0, bIdx, "ISO-8859-1");
  
        return resultStr;
    }

    public static void showMessage(Component parentComp, Object message, String title, int messageType) {
        Object msg = message;
        if (msg instanceof String) {
            msg = Localizer.getInstance().getString((String) msg);
        }
        JOptionPane.showMessageDialog(parentComp, msg, Localizer.getInstance().getString(title), messageType);
    }

    public static int showOptionDialog(Component parentComp, Object message, String title, int optionType, int messageType) {
        Object msg = message;
        if (msg instanceof String) {
            msg = Localizer.getInstance().getString((String) msg);
        }
        return JOptionPane.showOptionDialog(parentComp, msg, Localizer.getInstance().getString(title), optionType, messageType, null, null, null);
    }

    public static Insets getScreenInsets2(java.awt.Component comp) {
        java.awt.Component component = comp;
        Insets inset = null;
  
        try {
            GraphicsConfiguration config = component.getGraphicsConfiguration();
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            inset = toolkit.getScreenInsets(config);
        } catch (Exception e) {
        }
        if (inset == null) {
            inset = new Insets(0, 0, 0, 0);
        }
  
        return inset;
    }

    public static void doNothing(byte[] buf, int off, int count) {
        // do nothing;
    }

    public static String getClassLocation(Class<?> clazz) {
        Class<?> cl = clazz;
        String spath = null;
  
        try {
            URI uri = cl.getProtectionDomain().getCodeSource().getLocation().toURI();
            spath = uri.getPath();
            File file = new File(spath);
            if (!file.isFile())
                return null;
        } catch (Exception e) {
            return null;
        }
  
        return spath;
    }

    public static String getManifestAttribute(String jarPath, String structness) {
        String struct = null;
  
        try {
            Manifest mm = new java.util.jar.JarFile(jarPath).getManifest();
            Attributes attrs = mm.getMainAttributes();
            struct = attrs.getValue(structness);
        } catch (Exception e) {
            // can't return the attribute value
            // it is not present or there is a jar reading error
        }
        return struct;
    }

    public static void bindEscapeToButton(JRootPane rootPane, final JButton defaultButton, JButton sourceButton) {
        JRootPane root = rootPane;
        final JButton defButton = defaultButton;
        JButton srcButton = sourceButton;
  
        root.setDefaultButton(defButton);
        if (srcButton != null) {
            final String actionKey = srcButton.getActionCommand();
            InputMap inputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), actionKey);
            ActionListener[] actionListeners = srcButton.getActionListeners();
            DelegatingAction delegatingAction = new DelegatingAction(actionListeners);
            root.getActionMap().put(actionKey, delegatingAction);
        }
    }

    public static Rectangle getMaxWindowBounds() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        return ge.getMaximumWindowBounds();
    }

    public static Dimension getScreenSize() {
        Dimension screenSize = new Dimension(0, 0);
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice screenDevice = env.getDefaultScreenDevice();
        GraphicsConfiguration config = screenDevice.getDefaultConfiguration();
        DisplayMode mode = screenDevice.getDisplayMode();
        screenSize.setSize(mode.getWidth() + 0, mode.getHeight() + 0);
        return screenSize;
    }

    public static String chooseFilePath(Component parent, int mode, int fileChooserType) {
        File file = AppUtils.chooseFile(parent, mode, fileChooserType);
        if (file != null) {
            return file.getPath();
        }
        return null;
    }

    public static File chooseFile(Component parent, int fileChooserPurpose, int fileChooserType) {
        JFileChooser fileChooser = null;
        if (fileChooser == null)
            fileChooser = new JFileChooser();
        File f = new File(currentDirectory);
        fileChooser.setCurrentDirectory(f);
        String choosePrompt = "Choose file";
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.resetChoosableFileFilters();
        if (fileChooserPurpose == JFileChooser.CUSTOM_DIALOG) {
            if (fileChooserType == 2) {
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                choosePrompt = "Choose directory";
            } else if (fileChooserType == 1) {
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fileChooser.setFileFilter(new FileOnlyFilter());
            }
        }
        int result = fileChooser.showDialog(parent, choosePrompt);
        if (result == JFileChooser.APPROVE_OPTION) {
            if (fileChooser.getSelectedFile().isDirectory()) {
                currentDirectory = fileChooser.getSelectedFile().getPath();
            } else {
                currentDirectory = fileChooser.getSelectedFile().getParent();
            }
            return fileChooser.getSelectedFile();
        }
        return null;
    }

    public static byte[] readResourceBytes(String fileName) {
        String name = fileName;
        URL urlResource = null;
        InputStream istream = null;
        int count = 0;
        byte[] buf = null;
  
        // read the resource from the class path
        try {
            urlResource = AppUtils.class.getResource(name);
            istream = urlResource.openStream();
            count = istream.available();
            buf = new byte[count];
            int pos = 0;
            while (pos < count) {
                pos += istream.read(buf, pos, count - pos);
            }
            istream.close();
        } catch (Exception e) {
        }
  
        return buf;
    }

    public static String toDottedDecimal(byte[] input, int offset, int length) {
        byte[] buf = input;
        int pos = offset, len = length;
        String temp = "";
  
        try {
            for (int i = 0; i < len; i++) {
                String s1 = Integer.toString(buf[i + pos] & 0xff, 10);
                temp = temp + s1 + ".";
            }
        } catch (ArrayIndexOutOfBoundsException e1) {
            // stop at the end of the buffer
        }
  
        return temp.substring(0, temp.length() - 1);
    }

    public static int cipherBlocks(CounterModeCipher cipherImpl, CipherEngine cipherEngine, byte[] buffer, int codedRead, byte[] targetBuf, int bytesRead, int packetProcessed) {
        CounterModeCipher dataCipher = cipherImpl;
        CipherEngine cipher = cipherEngine;
        byte[] buf = buffer;
        int bufOffset = codedRead;
        byte[] targetBAry = targetBuf;
        int uvalue = bytesRead;
        int iuvalue = packetProcessed;
  
        byte[] ad = new byte[iuvalue + 32];
        byte[] dp = new byte[iuvalue + 32];
        int cop = dataCipher.encrypt(ad, 0, buf, bufOffset, iuvalue);
        int outLen = cipher.process(ad, cop, dp);
        System.arraycopy(dp, 0, targetBAry, uvalue, outLen);
        return outLen;
    }

    public static void copyRasterRows(Raster sourceRaster, int x, int y, int width, int height, int[] output) {
        Raster raster = sourceRaster;
        int rowX = x;
        int rowY = y;
        int rowWidth = width;
        int numRows = height;
        int[] buf = output;
        int rasterWidth = raster.getWidth();
        int[] pixels = ((DataBufferInt) raster.getDataBuffer()).getData();
  
        for (int i = 0; i < numRows; i++) {
            System.arraycopy(pixels, rowX + (rowY + i) * rasterWidth, buf, i * rowWidth, rowWidth);
        }
    }

    public static void setRasterTarget(WritableRaster raster) {
        rasterWidth = raster.getWidth();
        rasterHeight = raster.getHeight();
        rasterPixels = ((DataBufferInt) raster.getDataBuffer()).getData();
    }

    public static void drawRowsUpward(int xOffset, int yOffset, int rowLen, int count, int[] ary) {
        int rectX = xOffset;
        int rectY = yOffset;
        int rectWidth = rowLen;
        int rowsToDraw = count;
        int[] buf = ary;
  
        if (rectY + count > rasterHeight) {
            rowsToDraw = rasterHeight - rectY;
            if (rowsToDraw < 1)
                return;
        }
        int srcPos = (rowsToDraw - 1) * rectWidth;
        int rasterY = rectY + rowsToDraw - 1;
        int dstPos = rectX + rasterY * rasterWidth;
  
        for (int j = rowsToDraw - 1; j >= 0; j--) {
            System.arraycopy(buf, srcPos, rasterPixels, dstPos, rectWidth);
            srcPos -= rectWidth;
            dstPos -= rasterWidth;
        }
    }

    // copy the rows, starting with the last one, clipped to the raster height
    public static void copyRowsToRaster(WritableRaster raster, int x, int y, int width, int height, int[] input) {
        WritableRaster raster2 = raster;
        int rx = x;
        int ry = y;
        int w = width;
        int h = height;
        int[] buf = input;
        int rasterWidth = raster2.getWidth();
        int rasterHeight = raster2.getHeight();
        int[] rasterPixels = ((DataBufferInt) raster2.getDataBuffer()).getData();
        int lastRowToDraw = h;
        if (ry + h > rasterHeight) {
            lastRowToDraw = rasterHeight - ry;
            if (lastRowToDraw < 1)
                return;
        }
        int posy = lastRowToDraw - 1;
        for (int i = lastRowToDraw - 1; i >= 0; i--) {
            System.arraycopy(buf, i * w, rasterPixels, rx + (ry + posy) * rasterWidth, w);
            posy--;
        }
    }

    public static Color rgb555ToColor(int value) {
        Color color;
        int cRed = 0;
        cRed = (value >> 10) & 0x1f;
        cRed <<= 3;
        int cGreen = 0;
        cGreen = (value >> 5) & 0x1f;
        cGreen <<= 3;
        int cBlue = 0;
        cBlue = (value) & 0x1f;
        cBlue <<= 3;
        color = new Color(cRed, cGreen, cBlue);
        return color;
    }

    public static void clearImage(BufferedImage image) {
        BufferedImage hostImage = image;
        int width = 0;
        int height = 0;
        Graphics2D g = null;
        if (hostImage == null)
            return;
  
        width = hostImage.getWidth();
        height = hostImage.getHeight();
        g = hostImage.createGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, width, height); // fillRect(x, y, w, h)
        g.dispose();
    }

    public static boolean isJava16OrLater() {
        String ver = System.getProperty("java.version");
        boolean java16plus = false;
        if (ver != null && (Float.parseFloat(ver.length() >= 3 ? ver.substring(0, 3) : ver) >= 1.6)) {
            java16plus = true;
        }
  
        return java16plus;
    }

    private static boolean openWithFallback(String url) {
        try {
            BrowserLauncher.openUrl(url);
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    public static boolean openUrl(String url) {
        String urlSpec = url;
  
        try {
            if (AppUtils.isJava16OrLater()) {
                AppContext.getInstance().getLogger().log("Open url:" + url);
                // java 6 way of opening a web page
                URI uri = new URI(urlSpec);
                Desktop.getDesktop().browse(uri);
                return true;
            }
        } catch (Exception e) {
        }
        // try fallback
        return openWithFallback(url);
    }

    public static String decodeStringTrimmed(byte[] rawbytes, int offset, int length) {
        byte[] bytes = rawbytes;
        int offst = offset, maxlen = length;
        int len = maxlen;
        String temp = null;
        if (maxlen <= 0 || bytes == null) return "";
        // find null terminator
        for (int i = 0; i < maxlen; i++) {
            if (bytes[i + offst] == 0) {
                len = i;
                break;
            }
        }
        if (len <= 0) return "";
        try {
            if (bytes[offst + len - 1] == 0) len--;
            if ((bytes[offst] == -2) && (bytes[offst + 1] == -1)) {
                for (int i = 0; i < len - 2; i++) {
                    if (bytes[offst + 2 + i] == 2) {
                        bytes[offst + 2 + i] = 0;
                    } else if (bytes[offst + 2 + i] == -15) {
                        bytes[offst + 2 + i] = bytes[offst + 2 + i + 1];
                        bytes[offst + 2 + i + 1] = 0;
                    }
                }
  
                temp = new String(bytes, offst, len, "UTF-16");
            } else {
                temp = new String(bytes, offst, len, "ISO-8859-1");
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return temp;
    }

    public static boolean containsWideChars(String s) {
        String str = s;
  
        char[] chars = str.toCharArray();
  
        for (int j = 0; j < chars.length; j++) {
            if (chars[j] > 256) {
                return true;
            }
        }
        return false;
    }

    public static byte[] encodeString(String str) {
        String s = str;
        byte[] finalBuf = null;
        int offset = 0;
  
        try {
            if (AppUtils.containsWideChars(s)) {
                byte[] bts = s.getBytes("UTF-16");
                int btsLen = bts.length;
                finalBuf = new byte[btsLen];
                System.arraycopy(bts, 0, finalBuf, 0, btsLen);
  
                // replace the zero bytes of each pair by markers
                for (int i = 0; i < btsLen; i += 2) {
                    if (finalBuf[i] == 0) {
                        // the first byte is zero: mark it
                        finalBuf[i] = 2;
  
                    } else if (finalBuf[i + 1] == 0) {
                        // the second byte is zero: move the first byte there
                        finalBuf[i + 1] = finalBuf[i];
                        // and mark the first byte
                        finalBuf[i] = -15;
                    }
                }
            } else {
                finalBuf = s.getBytes("ISO-8859-1");
                int btsLen = finalBuf.length;
            }
        } catch (Exception e) {
        }
        return finalBuf;
    }

    public static boolean copyResourcePrivileged(final String resourceName, final String outputFileName) {
        String fileName = outputFileName;
        String sourceName = resourceName;
        ResourceCopyAction copier = new ResourceCopyAction(fileName, sourceName);
        Object copied = AccessController.doPrivileged(copier);
  
        // give the copy some time to finish
        AppUtils.sleepMillis(1000);
  
        return Boolean.TRUE.equals(copied);
    }

    public static boolean copyResource(String cpath, String fileName) {
        String fileToSave = cpath;
        String dstPath = fileName;
        InputStream in = null;
        OutputStream out = null;
  
        try {
            File f = new File(dstPath);
            fileToSave = cpath;
            in = AppUtils.class.getResourceAsStream(fileToSave);
            if (in == null) {
                // allow alternative access method
                return copyResourcePrivileged(cpath, fileName);
            }
  
            in = new BufferedInputStream(in);
            out = new BufferedOutputStream(new FileOutputStream(f));
            byte[] buf = new byte[2048];
  
            for (;;) {
                int nread = in.read(buf);
                if (nread <= 0)
                    break;
                out.write(buf, 0, nread);
            }
  
            out.flush();
            out.close();
            in.close();
            return true;
        } catch (IOException ex) {
            Logger.getLogger(AppUtils.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(AppUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
  
        // try another way
        return copyResourcePrivileged(cpath, fileName);
    }

    public static boolean extractJarEntry(String jarPath, String jarEntry, String outputFileName) {
        String fileName = jarPath;
        String jarElement = jarEntry;
        String fileToSave = outputFileName;
        JarFile jarFile = null;
        ZipEntry zipEntry = null;
        InputStream in = null;
        OutputStream out = null;
  
        try {
            if (fileName == null) {
                // not running from a jar: copy from the class path
                return AppUtils.copyResource(jarElement, fileToSave);
            }
  
            jarFile = new JarFile(fileName);
            zipEntry = jarFile.getEntry(jarElement);
            if (zipEntry == null)
                return false;
            File f = new File(fileToSave);
            in = new BufferedInputStream(jarFile.getInputStream(zipEntry));
            out = new BufferedOutputStream(new FileOutputStream(f));
            byte[] buf = new byte[2048];
  
            for (;;) {
                int nread = in.read(buf);
                if (nread <= 0)
                    break;
                out.write(buf, 0, nread);
            }
  
            out.flush();
            out.close();
            in.close();
        } catch (Exception ex1) {
            return false;
        }
  
        return true;
    }

    public static String getTempDirPath() {
        String tPath = System.getProperty("java.io.tmpdir");
  
        if (tPath == null || tPath.length() == 0) {
            tPath = ".";
        }
  
        // make sure it ends with a separator
        if (!tPath.endsWith("/") && !tPath.endsWith("\\")) {
            tPath += System.getProperty("file.separator");
        }
  
        return tPath;
    }

    public static byte[] getLocalIpAddress() {
        byte[] targetIP = null;
        NetworkInterface ni = null;
  
        targetIP = new byte[4];
  
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
  
            while (interfaces.hasMoreElements()) {
                ni = interfaces.nextElement();
                if (ni.isUp() && !ni.isLoopback() && !ni.isVirtual()) {
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        if (!addr.isLoopbackAddress() && !(addr instanceof Inet6Address)) {
                            return addr.getAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            ;
        }
  
        return targetIP;
    }

    public static byte[] getHardwareAddress(byte[] ip) {
        byte[] macAddr = null;
        NetworkInterface ni = null;
        boolean isLocalAlias = false;
        byte[] iaddr = ip;

        if (AppUtils.isJava16OrLater()) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                while (interfaces.hasMoreElements()) {
                    // check each network interface, skipping loopback
                    ni = interfaces.nextElement();
                    if (ni.isLoopback()) {
                        continue;
                    }
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    // check each ip address of the current network interface
                    while (addresses.hasMoreElements()) {
                        InetAddress tempAddr = addresses.nextElement();
                        if (AppUtils.bytesMatch(tempAddr.getAddress(), 0, iaddr, 0, iaddr.length)) {
                            isLocalAlias = true;
                            break;
                        }
                    }
                    // retrieve the mac address on the first iteration and...
                    byte[] hAddr = ni.getHardwareAddress();
                    if (hAddr != null) {
                        if (isLocalAlias || (macAddr == null)) {
                            macAddr = hAddr;
                        }
                        // ...if this is the correct interface stop looking, exit immediately
                        if (isLocalAlias) {
                            break;
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // either failed or Java 5, return the array of zeros
        if (macAddr == null) {

            macAddr = new byte[6];
        }

        return macAddr;
    }

    public static String getUrlFileName(String urlSpec) {
        String spec = urlSpec;
        String path = "", fileName = "";
        try {
            URL url = new URL(spec);
            path = url.getFile();
            fileName = path.substring(path.lastIndexOf("/") + 1);
        } catch (MalformedURLException ex) {
            Logger.getLogger(AppUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return fileName;
    }

    /**
     * Downloads a URL into a directory, through a temporary file.
     * 
     * @param urlSpec
     *            - the URL to download
     * @param dstDirPath
     *            - directory
     * @param waitDialog
     *            - dialog that may cancel the download, or null
     * @return true if the download completed and was not cancelled
     */
    public static boolean downloadFile(String urlSpec, String dstDirPath, WaitDialog waitDialog) {
        InputStream input = null;
        OutputStream output = null;
        String url1 = urlSpec, url2 = "";
        String url3 = "";
        String destDir = dstDirPath;
        boolean allOK = false;
        WaitDialog dlg = waitDialog;

        try {
            url1 = urlSpec;
            AppContext.getInstance().getLogger().log("Download url:" + url1);
            URL url = new URL(url1);
            url2 = destDir + getUrlFileName(url1) + ".tmp";
            url3 = destDir + getUrlFileName(url1);
            AppContext.getInstance().getLogger().log("to :" + url2);
            input = url.openStream();
            output = new FileOutputStream(url2);
            byte[] buffer = new byte[2 * 1024];
            int length;
            while ((length = input.read(buffer)) >= 0) {
                output.write(buffer, 0, length);
                if (dlg != null && dlg.isCancelled()) {
                    break;
                }
            }
            allOK = true;

            if (dlg != null && dlg.isCancelled()) {
                // normal return: cancel pressed
                allOK = false;
            }
        } catch (MalformedURLException e) {
            allOK = false;            
        } catch (IOException e) {
            allOK = false;            
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException ioe) {
            }
        }
        if (allOK) {
            // rename
            new File(url2).renameTo(new File(url3));
        }
        return allOK;
    }

    static int findScreenDeviceIndex(Point p) {
        int index = -1;
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            if (gs == null) {
                return index;
            }
            for (int i = 0; i < gs.length; i++) {
                GraphicsDevice gd = gs[i];
                GraphicsConfiguration myGC = gd.getDefaultConfiguration();
                Rectangle bounds = myGC.getBounds();
                if (bounds.contains(p)) {
                    return i;
                }
            }
        } catch (Exception ex) {
        }
        return index;
    }

    public static int getScreenIndexOrZero(Point p) {
        int index = AppUtils.findScreenDeviceIndex(p);
        if (index < 0) {
            index = 0;
        }

        return index;
    }

    public static Point centerPointOnScreen(int index, int w, int h) {
        int x1 = 0;
        int y1 = 0;
        Point p = new Point(0, 0);
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        if ((gs != null) && gs.length > index) {
            GraphicsDevice gd = gs[index];
            GraphicsConfiguration myGC = gd.getDefaultConfiguration();
            Rectangle bounds = myGC.getBounds();
            int width = bounds.width;
            int height = bounds.height;
            x1 = bounds.x + (width - w) / 2;
            y1 = bounds.y + (height - h) / 2;
            if (x1 < 0) {
                x1 = 0;
            }
            if (y1 < 0) {
                y1 = 0;
            }
            p.x = x1;
            p.y = y1;
            return p;
        }
        return null;
    }

    public static void exitProcess(int code) {
        System.exit(code);
    }

    public static int runJarProcess(String pathToJar, String stringArgs) {
        try {
            String line = "java -jar " + pathToJar + " " + stringArgs;
            Runtime.getRuntime().exec(line);
        } catch (IOException ex) {
            Logger.getLogger(AppUtils.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
        return 0;
    }

    public static boolean launchJarProcess(String pathToJar, String stringArgs) {
        try {
            String separator = System.getProperty("file.separator");
            String jvm = System.getProperty("java.home") + separator + "bin" + separator + "java";
            String jarString = pathToJar;
            List<String> arguments = new ArrayList<String>();
            arguments.add(jvm);
            arguments.add("-jar");
            arguments.add(jarString);
            if (stringArgs != null) {
                arguments.addAll(Arrays.asList(stringArgs.split(" ")));
            }
            ProcessBuilder processBuilder = new ProcessBuilder(arguments);
            Process process = processBuilder.start();
        } catch (IOException ex) {
            Logger.getLogger(AppUtils.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    /**
     * file copy
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }
    
    /**
     * find a free port 
     * @return a port that could be bound on 127.0.0.1
     */
    public static int findFreePort() {
        int freePort = 10234;
        int mininum = 10000;
        int maximum = 20000;
        ServerSocket server = null;
        Random rnumber = new Random();
        boolean connected = false;
        try {
            server = new ServerSocket();
            while (!connected) {
                freePort = rnumber.nextInt((maximum - mininum)) + mininum;
                try {
                    server.bind(new InetSocketAddress("127.0.0.1", freePort));
                } catch (Exception e) {
                    // port taken; try another...
                    continue;
                }
                connected = true;
            }
            if (server != null) {
                server.close();
            }
        } catch (IOException ex) {
        }
        return freePort;
    }
    
    public static void convertEndianness(byte[] ary, int off, int length){
        // byte length rounded up to whole 4-byte words
        int len = (length/4);
        if (length%4 != 0) len++;
        len = len * 4;
        for (int i = 0; i < len; i += 4){
            writeIntLE(ary, off + i, readIntBE(ary, off + i));
        }
    }
}
