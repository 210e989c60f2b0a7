/*
 * Collects static helpers used across the client: big- and little-endian packing of integers in
 * byte arrays, a mixed ISO-8859-1/UTF-16 string format written by encodeStringBytes and read back
 * by decodeMixedString, platform detection, Swing dialog and screen-geometry helpers, resource and
 * jar extraction, URL download and process launch, and local network address lookup. Most methods
 * take everything they need as arguments and keep no state between calls. The shared state is the
 * platform flags, which stay at their defaults until initPlatform runs, the directory remembered
 * by chooseFile between calls, and a raster target that bindRaster must set before
 * drawRowsBottomUp is used. Many helpers catch their own exceptions and return null, false, an
 * empty string or zero-filled bytes, so callers must check the return value rather than expect a
 * throw.
 */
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
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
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
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Holds only static members, so every field below is shared by all callers in the process.
 */
public final class ThreadUtil {

    /**
     * These three flags are set only by detectPlatform and never reset; at most one of them
     * becomes true per call because the os.name checks form an else-if chain.
     */
    private static boolean isSolaris = false;
    private static boolean isWindows = false;
    private static boolean isMac = false;
    /**
     * Stays -1 unless os.name starts with Linux and os.version contains "fc" followed by a number.
     */
    private static int linuxFcVersion = -1;
    private static boolean is64Bit = false;
    private static Manifest manifest = null;
    /**
     * Starting folder for the next chooseFile dialog; "." means the process's working directory
     * until a selection is approved.
     */
    private static String lastDirectory = ".";

    /**
     * Masking each byte with 0xff stops sign extension, so the result is always in 0..65535; bytes
     * 0x12, 0x34 give 0x1234 = 4660.
     */
    public static int readUint16BE(byte[] r, int i) {
        return ((0xff & r[i + 0]) << 8) | (0xff & r[i + 1]);
    }

    /**
     * The first byte lands in the sign bit, so the result can be negative: bytes FF FF FF FE give
     * -2.
     */
    public static int readInt32BE(byte[] r, int i) {
        return ((0xff & r[i + 0]) << 24) | ((0xff & r[i + 1]) << 16) | ((0xff & r[i + 2]) << 8) | (0xff & r[i + 3]);
    }


    /**
     * Same as readUint16BE with the byte order swapped: bytes 0x34, 0x12 at i and i+1 give 0x1234.
     */
    public static int readUint16LE(byte[] r, int i) {
        return ((0xff & r[i + 1]) << 8) | (0xff & r[i + 0]);
    }

    /**
     * Signed like readInt32BE but with the lowest byte first: bytes 01 00 00 80 give 0x80000001, a
     * negative int.
     */
    public static int readInt32LE(byte[] bytes, int offset) {
        return ((0xff & bytes[offset + 3]) << 24) | ((0xff & bytes[offset + 2]) << 16) | ((0xff & bytes[offset + 1]) << 8) | (0xff & bytes[offset + 0]);
    }

    /**
     * Only three bytes are combined and none reaches bit 31, so the result is always in
     * 0..16777215.
     */
    public static int readUint24LE(byte[] bytes, int offset) {
        int i = 0;
        return i | ((0xff & bytes[offset + 2]) << 16) | ((0xff & bytes[offset + 1]) << 8) | (0xff & bytes[offset + 0]);
    }

    /**
     * Reads from the start of bytes regardless of any offset: value k comes from bytes 3k..3k+2.
     * Needs bytes.length >= 3 * count and values.length >= count, and returns the same array it
     * was given.
     */
    public static int[] readUint24LEArray(byte[] bytes, int[] values, int count) {
        for (int i = 0; i < count; i++) {
            values[i] = readUint24LE(bytes, i * 3);
        }
        return values;
    }

    /**
     * Only the low 16 bits are stored; higher bits are dropped, so 0x12345 writes 0x23, 0x45.
     */
    public static void writeUint16BE(byte[] bytes, int offset, int value16) {
        bytes[offset + 0] = (byte) (0xff & (value16 >> 8));
        bytes[offset + 1] = (byte) (0xff & value16);
    }

    /**
     * Exact inverse of readInt32BE, so any int round-trips through these four bytes.
     */
    public static void writeInt32BE(byte[] bytes, int offset, int value) {
        bytes[offset + 0] = (byte) (0xff & (value >> 24));
        bytes[offset + 1] = (byte) (0xff & (value >> 16));
        bytes[offset + 2] = (byte) (0xff & (value >> 8));
        bytes[offset + 3] = (byte) (0xff & (value));
    }

    /**
     * Low byte goes first; as with writeUint16BE, bits above 16 are lost.
     */
    public static void writeUint16LE(byte[] bytes, int offset, int value16) {
        bytes[offset + 0] = (byte) (0x00ff & value16);
        bytes[offset + 1] = (byte) ((0xff00 & value16) >> 8);
    }

    public static void writeInt32LE(byte[] bytes, int offset, int value) {
        bytes[offset + 0] = (byte) (value & 0xff);
        bytes[offset + 1] = (byte) ((value & 0xff00) >> 8);
        bytes[offset + 2] = (byte) ((value & 0xff0000) >> 16);
        // 0xff000000 is a negative int, so the shift sign-extends, but the byte cast keeps only
        // the low eight bits and the stored byte is still the top byte of value.
        bytes[offset + 3] = (byte) ((value & 0xff000000) >> 24);
    }

    public static String bytesToDottedString(byte[] bytes, int offset) {
        String addr = Integer.toString(0xff & bytes[offset + 0]) + "."
                + Integer.toString(0xff & bytes[offset + 1]) + "."
                + Integer.toString(0xff & bytes[offset + 2]) + "."
                + Integer.toString(0xff & bytes[offset + 3]);
        return addr;
    }

    public static String intToIpAddress(int ip) {
        int i = 0;
        String addr = Integer.toString(ip >> 24 & 0xff) + "."
                + Integer.toString(ip >> 16 & 0xff) + "."
                + Integer.toString(ip >> 8 & 0xff) + "."
                + Integer.toString(ip & 0xff);
        return addr;
    }

    /**
     * Copies exactly sizeof bytes from the start of the string and adds no terminator; see
     * copyStringToBytesAt for the bounds rule.
     */
    public static void copyStringToBytes(String p, byte[] bytes, int sizeof) {
        copyStringToBytesAt(p, 0, bytes, 0, sizeof);
    }

    public static void copyStringToBytes(String p, byte[] bytes, int offset, int sizeof) {
        copyStringToBytesAt(p, 0, bytes, offset, sizeof);
    }

    /**
     * The string is encoded with the platform default charset, and System.arraycopy throws if
     * fewer than at + sizeof encoded bytes exist or the target is too short.
     */
    public static void copyStringToBytesAt(String p, int at, byte[] bytes, int offset, int sizeof) {
        System.arraycopy(p.getBytes(), at, bytes, offset, sizeof);
    }

    /**
     * The int value is cast to byte, so only its low eight bits are written.
     */
    public static void fillBytes(byte[] array, int offset, int length, int value) {
        for (int i = offset; i < offset + length; i++) {
            array[i] = (byte) value;
        }
    }

    /**
     * Writes one byte and then copies the already-filled prefix onto the following bytes, doubling
     * the filled part each pass. With length 5 the copies are 1, 2 and then min(1, 4) = 1 byte, so
     * three arraycopy calls fill all five. length must be at least 1 because the first byte is
     * written unconditionally.
     */
    public static void fillBytesByDoubling(byte[] array, int offset, int length, int value) {
        array[offset] = (byte) value;
        int i;
        for (i = 1; i < length; i += i)
            System.arraycopy(array, offset, array, offset + i, length - i < i ? length - i : i);
    }

    /**
     * Compares byteCount bytes of two arrays starting at the given offsets.
     */
    public static boolean regionMatches(byte[] p1, int offset1,
            byte[] p2, int offset2, int byteCount) {
        // A range that runs past either array's end returns false instead of throwing; byteCount 0
        // returns true.
        if (p1.length < offset1 + byteCount || p2.length < offset2 + byteCount) {
            return false;
        }
        for (int i = 0; i < byteCount; i++) {
            if (p1[i + offset1] != p2[i + offset2]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Construct the timestamped path.
     */
    public static String buildTimestampedPath(String directory,
            String extension, String prefix) {
        String dir;
        String file;

        // A null or empty directory means the working directory.
        if (directory == null || directory.equals("")) {
            dir = ".";
        } else {
            dir = directory;
        }
        // Either slash style counts as a trailing separator, so Windows and Unix paths both avoid
        // a doubled separator.
        if (!dir.endsWith("/") && !dir.endsWith("\\")) {
            dir += System.getProperty("file.separator");
        }

        if (prefix == null) {
            // Quoted text is copied literally; kk is the hour 1-24 and SSSS is the milliseconds
            // padded to four digits. The result is dir + "Date=<date>, time=<time>." + extension.
            SimpleDateFormat fmt = new SimpleDateFormat("'Date='yyyy-MM-dd', time='kk-mm-ss-SSSS");
            file = dir + fmt.format(new Date()) + "." + extension;
        } else {
            // With a prefix the name becomes dir + prefix + "-" + the dash-separated timestamp +
            // "." + extension.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss-SS");
            file = dir + prefix + "-" + fmt.format(new Date()) + "." + extension;
        }
        return file;
    }

    /**
     * Fills the static platform flags from system properties.
     */
    private static void detectPlatform() {
        String osName = System.getProperty("os.name");
        // Solaris needs an exact, case-insensitive match, while the other names are case-sensitive
        // prefixes.
        if (osName.equalsIgnoreCase("Solaris")) {
            isSolaris = true;
        } else if (osName.startsWith("Windows")) {
            isWindows = true;
        } else if (osName.startsWith("Mac")) {
            isMac = true;
        } else if (osName.startsWith("Linux")) {
            String osVersion = System.getProperty("os.version");
            if (osVersion != null) {
                osVersion = osVersion.toLowerCase();
                // The Fedora-style tag is found in the lowercased kernel version; for
                // "5.3.7-301.fc31.x86_64" pos points at "fc" and pos2 at the next dot, so "31" is
                // parsed.
                int pos = osVersion.indexOf("fc");
                if (pos >= 0) {
                    int pos2 = osVersion.indexOf(".", pos);
                    if (pos2 < 0) {
                        osVersion = osVersion.substring(pos + 2);
                    } else {
                        osVersion = osVersion.substring(pos + 2, pos2);
                    }

                    // If the text between "fc" and the next dot is not a plain integer,
                    // NumberFormatException propagates out of initPlatform.
                    linuxFcVersion = Integer.parseInt(osVersion);
                }
            }
        }
        // Any architecture name containing "64", such as amd64, x86_64 or aarch64, sets is64Bit.
        String osArch = System.getProperty("os.arch");
        if (osArch.indexOf("64") >= 0) {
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

    public static int getLinuxFcVersion() {
        return linuxFcVersion;
    }

    /**
     * Must run before isSolaris, isWindows, isMac, getLinuxFcVersion or is64Bit; until then they
     * report false and -1.
     */
    public static void initPlatform() {
        detectPlatform();
    }

    public static boolean is64Bit() {
        return is64Bit;
    }

    /**
     * An interrupt ends the sleep early and is swallowed; Thread.sleep clears the thread's
     * interrupted status when it throws, and this method returns without setting it again.
     */
    public static void sleep(long msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Scans at most limit bytes from offset and stops at the first zero; with no zero, all limit
     * bytes are used. Bytes 'a', 'b', 0, 'c' with limit 4 give "ab".
     */
    public static String readNullTerminated(byte[] bytes, int offset, int limit) {
        int next_null = limit;
        for (int i = 0; i < limit; i++) {
            if (bytes[i + offset] == 0) {
                next_null = i;
                break;
            }
        }
        // Decoded with the platform default charset; the zero byte itself is never included.
        return new String(bytes, offset, next_null);
    }

    /**
     * Turn possible UTF-16 string to UTF-16 with BOM string.
     */
    public static String decodeUtf16WithBom(
            byte[] bytes,
            int offset,
            int length) throws UnsupportedEncodingException {
        // Each input byte yields at most two output bytes, plus two for the leading mark, so this
        // size cannot overflow.
        byte[] newBytes = new byte[bytes.length * 2 + 2];
        boolean isBigEndian = false;
        int newOffset = 0;
        // The output always starts with FE FF, so the returned text is a big-endian UTF-16 byte
        // stream with its mark.
        newBytes[newOffset++] = (byte) 0xFE;
        newBytes[newOffset++] = (byte) 0xFF;
        // Starts in the non-big-endian mode, where each byte stands alone; a FE FF pair switches
        // to copying byte pairs and a FF FE pair switches back. Mark pairs are consumed and not
        // copied.
        for (int i = 0; i < length; i++) {
            int byte_i = i + offset;
            // Big endian BOM found. Switch to Big endian
            if ((bytes[byte_i] & 0xff) == 0xFE
                    && i + 1 < length
                    && (bytes[byte_i + 1] & 0xFF) == 0xFF) {
                isBigEndian = true;
                i++;
            } // Little endian BOM found. Switch to Little endian
            else if ((bytes[byte_i] & 0xff) == 0xFF
                    && i + 1 < length
                    && (bytes[byte_i + 1] & 0xFF) == 0xFE) {
                isBigEndian = false;
                i++;
            } else if (isBigEndian) {
                newBytes[newOffset++] = (byte) (bytes[byte_i] & 0xff);
                boolean halfWCH = false;
                // Odd input WCH length case handling
                if (i + 1 < length) {
                    if (i + 1 == length - 1 && bytes[byte_i + 1] == 0) {
                        halfWCH = true;
                    } else {
                        newBytes[newOffset++] = (byte) (bytes[byte_i + 1] & 0xff);
                    }
                } else {
                    halfWCH = true;
                }
                // Moves the byte just written one slot right and puts 00 before it: trailing input
                // 41 00 becomes output 00 41.
                if (halfWCH) {
                    newBytes[newOffset] = newBytes[newOffset - 1];
                    newBytes[newOffset - 1] = 0x00;
                    newOffset++;
                }
                // Skips the second byte of the pair; for a lone last byte this moves i past length
                // and the loop ends.
                i++;
            } else {
                // Outside big-endian mode each byte becomes one character with a zero high byte:
                // input 41 42 becomes 00 41 00 42.
                newBytes[newOffset++] = 0;
                newBytes[newOffset++] = (byte) (bytes[byte_i] & 0xff);
            }
        }
        // ISO-8859-1 maps each byte to the char with the same value 0..255, so the String carries
        // the raw bytes unchanged rather than decoded UTF-16 text.
        return new String(newBytes, 0, newOffset, "ISO-8859-1");
    }

    /**
     * Translate the message text and the title before displaying them.
     */
    public static void showMessage(
            Component parent,
            Object message,
            String title,
            int messageType) {
        // Only String messages are translated; other objects, such as components, go to
        // JOptionPane unchanged, while the title is always translated.
        if (message instanceof String) {
            message = Translator.getInstance().translate((String) message);
        }
        JOptionPane.showMessageDialog(parent, message, Translator.getInstance().translate(title), messageType);
    }

    /**
     * Translate the message text and the title before displaying them.
     */
    public static int showOptionDialog(
            Component parent,
            Object message,
            String title,
            int optionType,
            int messageType) {
        if (message instanceof String) {
            message = Translator.getInstance().translate((String) message);
        }

        // Null icon, options and initial value give JOptionPane's default buttons; the result is
        // the chosen option index or CLOSED_OPTION when the dialog is closed.
        return JOptionPane.showOptionDialog(parent, message, Translator.getInstance().translate(title), optionType, messageType, null, null, null);
    }

    /**
     * Asks the toolkit for the taskbar and menu bar insets of the screen that holds comp.
     */
    public static Insets getScreenInsets2(Component comp) {
        Insets insetsTmp = null;
        try {
            GraphicsConfiguration gc = comp.getGraphicsConfiguration();
            Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
            insetsTmp = tk.getScreenInsets(gc);
        } catch (Exception ex) {
        }

        // Any failure, such as a null comp or a headless toolkit, yields zero insets instead of
        // null.
        if (insetsTmp == null) {
            insetsTmp = new Insets(0, 0, 0, 0);
        }
        return insetsTmp;
    }

    public static void doNothing(byte[] p, int x, int y) {
    }

    /**
     * Returns the path of the jar or file that loaded clazz, or null when the class came from a
     * directory, the location is not an existing regular file, or any step throws, such as a
     * missing code source.
     */
    public static String getCodeSourcePath(Class clazz) {
        String path = null;

        try {
            path = clazz.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

            // Return the path only if it points to a regular file
            if (new File(path).isFile()) {
                return path;
            }
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Returns the named main-manifest attribute of the jar at path, or null when the attribute is
     * absent, the jar has no manifest or the file cannot be opened.
     */
    public static String readManifestAttribute(String path, String attribute) {
        String value = null;
        try {
            value = new JarFile(path).getManifest().getMainAttributes().getValue(attribute);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Reports the last-modified day of the class's code source, formatted yyyy-MM-dd in the
     * default time zone.
     */
    public static String getJarBuildDate(Class clazz) {
        try {
            java.net.URL location = clazz.getProtectionDomain().getCodeSource().getLocation();
            File f = new File(location.toURI());
            // File.lastModified returns 0 for a missing file, so that case yields the epoch day
            // rather than null.
            Date d = new Date(f.lastModified());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(d);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Enter triggers okButton through the root pane's default button.
     */
    public static void bindEscapeButton(final JRootPane rootPane, final JButton okButton, final JButton cancelButton) {
        rootPane.setDefaultButton(okButton);

        // Without a cancel button only Enter is bound.
        if (cancelButton == null) {
            return;
        }

        // The cancel button's action command links the Escape key in the input map to the entry in
        // the action map, so both maps must use the same key.
        String fireCancel = cancelButton.getActionCommand();
        KeyStroke strokeESC = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(strokeESC, fireCancel);
        ActionListener[] actions = cancelButton.getActionListeners();
        // Captures the listeners the cancel button has at this moment; listeners added later are
        // not in this ActionFanOut.
        ActionFanOut actionFanout = new ActionFanOut(actions);
        rootPane.getActionMap().put(fireCancel, actionFanout);
    }

    /**
     * Returns the usable desktop area as reported by GraphicsEnvironment.getMaximumWindowBounds.
     */
    public static Rectangle getMaxWindowBounds() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        return ge.getMaximumWindowBounds();
    }

    /**
     * Reports the default screen's display-mode width and height in device pixels; x and y are
     * zero, so they add nothing.
     */
    public static Dimension getPrimaryScreenSize() {
        int x = 0, y = 0;
        Dimension size = new Dimension(x, y);
        GraphicsDevice gs = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        GraphicsConfiguration gc = gs.getDefaultConfiguration();
        DisplayMode dm = gs.getDisplayMode();
        size.setSize(x + dm.getWidth(), y + dm.getHeight());
        return size;
    }

    /**
     * Returns null when the user cancels or closes the dialog.
     */
    public static String chooseFilePath(Component parent, int dialogOption, int fileSelectionMode) {
        File file = chooseFile(parent, dialogOption, fileSelectionMode);
        if (file != null) {
            return file.getPath();

        }
        return null;
    }

    /**
     * A new chooser is built on each call, so only lastDirectory carries over between dialogs.
     */
    public static File chooseFile(Component parent, int dialogOption, int fileSelectionMode) {
        int approve = -1;
        JFileChooser jFileChooser = null;
        String jc_title = "Choose file";
        if (jFileChooser == null) {
            jFileChooser = new JFileChooser();
        }

        // set default directory
        jFileChooser.setCurrentDirectory(new File(lastDirectory));
        // Files and directories are both selectable unless a CUSTOM_DIALOG with mode 1 or 2
        // narrows the choice below.
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        jFileChooser.resetChoosableFileFilters();

        // Other dialogOption values and other modes keep the defaults and the title "Choose file".
        if (dialogOption == JFileChooser.CUSTOM_DIALOG) {
            // 2 selects directories, 1 selects filtered files
            if (fileSelectionMode == 2) {
                jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                jFileChooser.setAcceptAllFileFilterUsed(false);
                jc_title = "Choose directory";
            } else if (fileSelectionMode == 1) {
                jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jFileChooser.setFileFilter(new IsoFileFilter());
            }
        }
        // Directory mode uses a standard Open dialog with the title set; other modes use
        // showDialog, where the title text also becomes the approve button label.
        if (jFileChooser.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {

            jFileChooser.setDialogTitle(jc_title);
            approve = jFileChooser.showOpenDialog(parent);
        } else {
            approve = jFileChooser.showDialog(parent, jc_title);
        }
        // Remembers a selected directory itself, or the parent of a selected file, as the next
        // starting folder.
        if (approve == JFileChooser.APPROVE_OPTION) {
            if (jFileChooser.getSelectedFile().isDirectory()) {
                lastDirectory = jFileChooser.getSelectedFile().getPath();
            } else {
                lastDirectory = jFileChooser.getSelectedFile().getParent();
            }
            return jFileChooser.getSelectedFile();

        }
        return null;
    }

    /**
     * Reads the whole classpath resource into a new array, or returns null if anything fails.
     */
    public static byte[] readResourceBytes(String name) {
        byte[] data = null;
        try {
            URL jarURL = null;
            // Names without a leading "/" resolve relative to this class's package; a missing
            // resource gives null, and the resulting exception is caught, so the method returns
            // null.
            java.net.URL resource = ThreadUtil.class.getResource(name);
            InputStream i = null;
            i = resource.openStream();
            // The array length is whatever available() reports right after opening, and the loop
            // reads until that many bytes are filled.
            int size = i.available();
            data = new byte[size];
            for (int off = 0; off
                    < size; ) {
                off += i.read(data, off, size - off);
            }
            i.close();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Convert all bytes to dotted string
     */
    public static String bytesToDottedStringAll(byte[] bytes, int offset, int length) {
        // Writes every byte as an unsigned decimal and joins them with dots: bytes 1, 2, 3 give
        // "1.2.3".
        String output = "";
        try {
            for (int i = 0; i < length; i++) {
                String addr = Integer.toString(0xff & bytes[i + offset], 10);
                output += addr + ".";
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
        // An index past the array end stops the loop but keeps the numbers already written. length
        // must be at least 1 with the first byte in range, or the empty output makes this
        // substring throw.
        return output.substring(0, output.length() - 1); // cut last dot
    }

    /**
     * Process a chunk of data using a reader and a cipher
     * @param reader Chunk reader
     * @param cipher Cipher object
     * @param byteArr The byte array to read chunk from
     * @param offset The offset of the byte array to read from
     * @param dest The byte array to hold the result
     * @param destOffset The offset of the destination array to write to
     * @param headerLen Number of source bytes to process
     * @return Number of bytes written to the dest array
     */
    public static int processChunk(ChunkReader reader, BlockCipher cipher,
            byte[] byteArr, int offset, byte[] dest, int destOffset, int headerLen) {
        // Fresh scratch buffers are made on each call, each headerLen + 32 bytes long, so whatever
        // readChunk and process write must fit in that size.
        byte[] exchangBuf = new byte[headerLen + 32];
        byte[] resultData = new byte[headerLen + 32];
        int copyLen = 0;

        // Get processed data from reader
        copyLen = reader.readChunk(exchangBuf, 0, byteArr, offset, headerLen);

        // Process data
        int bytesWritten = cipher.process(exchangBuf, copyLen, resultData);

        // Copy processed data to target buffer
        System.arraycopy(resultData, 0, dest, destOffset, bytesWritten);
        // readChunk fills exchangBuf from byteArr and returns a count, process turns that many
        // bytes into resultData, and only bytesWritten bytes reach dest, which must have room from
        // destOffset onward.
        return bytesWritten;
    }

    /**
     * Target raster state shared by bindRaster and drawRowsBottomUp; it stays unset until
     * bindRaster runs.
     */
    static int targetWidth;
    static int targetHeight;
    static int[] targetBits;

    /**
     * The raster must be backed by a DataBufferInt or the cast throws. getData returns the live
     * backing array, so drawRowsBottomUp writes straight into the image; rebinding switches the
     * target for all later calls.
     */
    public static void bindRaster(WritableRaster targetRaster) {
        targetWidth = targetRaster.getWidth();
        targetHeight = targetRaster.getHeight();
        targetBits = ((DataBufferInt) targetRaster.getDataBuffer()).getData();
    }

    /**
     * newPixels is row-major with a stride of width; source row i lands on target row y + i, so
     * the image is not flipped, and rows are only copied from the last one upward.
     */
    public static void drawRowsBottomUp(int x, int y, int width, int height, int[] newPixels) {
        // Bottom up mode
        int drawHeight = height;
        int drawWidth = width;
        // Only rows below the target's bottom edge are clipped; x and width are not clipped, so
        // each row must fit horizontally. With targetHeight 100, y 90 and height 20, drawHeight
        // becomes 10 and only source rows 0..9 are copied.
        if (y + drawHeight > targetHeight) {
            drawHeight = targetHeight - y;
            if (drawHeight < 1) {
                return;
            }
        }

        // Both offsets start at the last row to draw and move back one stride per step: with width
        // 4, drawHeight 10 and targetWidth 100, the source starts at 36 and the target at x + 99 *
        // 100.
        int newPixelsOffset = width * (drawHeight - 1);
        int targetBitsOffset = x + (y + drawHeight - 1) * targetWidth;

        for (int i = drawHeight - 1; i >= 0; --i) {
            System.arraycopy(newPixels, newPixelsOffset, targetBits, targetBitsOffset, drawWidth);
            newPixelsOffset -= width;
            targetBitsOffset -= targetWidth;
        }
    }

    /**
     * Same copy as drawRowsBottomUp, but it reads the size and pixel array from the given raster
     * on each call instead of using bound state.
     */
    public static void drawRowsToRaster(WritableRaster targetRaster,
            int x, int y, int width, int height, int[] pixels) {
        int raster_w = targetRaster.getWidth();
        int raster_h = targetRaster.getHeight();
        int[] raster_bits = ((DataBufferInt) targetRaster.getDataBuffer()).getData();
        int actual_h = height;
        int pixels_offset = 0;
        int raster_offset = 0;
        if (y + actual_h > raster_h) {
            actual_h = raster_h - y;
            if (actual_h < 1) {
                return;
            }
        }

        // Offsets are recomputed from i on each pass, so row order does not affect the result;
        // rows past the raster's bottom were already dropped above.
        for (int i = actual_h - 1; i >= 0; --i) {
            pixels_offset = width * i;
            raster_offset = x + (y + i) * raster_w;
            System.arraycopy(pixels, pixels_offset, raster_bits, raster_offset, width);
        }
    }

    /**
     * Bits 10-14 are red, 5-9 green and 0-4 blue, each from 0 to 31.
     */
    public static Color rgb555ToColor(int rgb555) {
        int r = 0x1f & (rgb555 >> 10);
        int g = 0x1f & (rgb555 >> 5);
        int b = 0x1f & (rgb555);

        // Shifting left by 3 scales 0..31 to 0..248, so 0x7FFF gives (248, 248, 248), not pure
        // white.
        return new Color(r << 3, g << 3, b << 3);
    }

    /**
     * Fill the whole image with black
     *
     * @param image The buffered image to clear
     */
    public static void clearImage(BufferedImage image) {
        // A null image is silently ignored.
        if (image == null) {
            return;
        }
        int length_x = image.getWidth();
        int length_y = image.getHeight();

        // Use Graphics class to fill rectangle with black
        Graphics2D g = image.createGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, length_x, length_y);
        g.dispose();
    }

    /**
     * Check Java runtime version. Return true if Java 1.6 or later.
     */
    public static boolean isJava16OrLater() {
        // Compares the first three characters of java.version as a float.
        String JavaVersion = System.getProperty("java.version");
        // "1.8.0_292" gives 1.8, "11.0.2" gives "11." = 11.0, and "17" stays 17, all of which
        // pass. For "1.6" the float 1.6f widened to double is slightly above 1.6, so it passes
        // too. A version whose first three characters are not a number throws
        // NumberFormatException.
        if (JavaVersion != null && Float.parseFloat(JavaVersion.substring(0, Math.min(3, JavaVersion.length()))) >= 1.6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Open url using self-defined BrowserLauncher
     */
    private static boolean openBrowserFallback(String url) {
        // Any exception from the launcher becomes false.
        try {
            com.jalvoro.javaclient.BrowserLauncher.openUrl(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cope with the Java version and open url using the correct method.
     *
     * @return true if the url was opened without an exception.
     */
    public static boolean openUrl(String url) {
        // Returns true only when Desktop.browse finishes without throwing; otherwise the result
        // comes from the fallback launcher.
        boolean bSuccess = false;
        try {
            // Desktop.getDesktop throws where desktop browsing is not supported, and new URI
            // throws on bad syntax; both reach the catch and use the fallback.
            if (isJava16OrLater()) {
                AppRegistry.getInstance().getConsole().log("Open url:" + url);
                Desktop.getDesktop().browse(new URI(url));
                bSuccess = true;
            } else {
                // Older runtimes: open url using the fallback launcher
                return openBrowserFallback(url);
            }
        } catch (Exception e) {
            // If the desktop browser fails, fall back to the launcher here.
            return openBrowserFallback(url);
        }
        return bSuccess;
    }

    /**
     * Return non-null string if bytes represents well-formed mixed string. Mixed
     * string contains ASCII string segment and optional UTF-16 string segment.
     * String ended with null byte.
     * @param bytes byte array
     * @param offset the starting position of the byte array
     * @param length the length of the byte array
     * @return a string
     */
    public static String decodeMixedString(byte[] bytes,
            int offset,
            int length) {
        // Stays -1 unless a FE FF pair appears before the first zero byte.
        int bom_byte_offset = -1;
        if (length <= 0 || bytes == null) {
            return "";
        }

        // Find v1 mixed string with non-utf16 part ended with null terminator
        // Trim length by removing the null terminator
        for (int i = 0; i < length; i++) {
            // Setting length to i makes the loop condition fail on the next pass, so the scan ends
            // at the first zero and length becomes the count of bytes before it. Because
            // encodeStringBytes leaves no zero byte in text without U+0000, that zero is the
            // terminator.
            if (bytes[i + offset] == 0) {
                length = i;
            }

            // Check for utf16 BOM bytes
            if (i - 1 < length
                    && bytes[i + offset] == (byte) 0xFE
                    && bytes[i + offset + 1] == (byte) 0xFF) {
                // Records the position of an FE FF pair; after the loop this splits the text into
                // an ISO-8859-1 head and a UTF-16 tail.
                bom_byte_offset = i;
            }
        }

        // if ascii string is found, length = 0, we will return this empty string
        // return zero length string in case we don't have any byte
        if (length <= 0) {
            return "";
        }

        try {
            // Account for terminal null
            if (bytes[offset + length - 1] == 0) {
                length--;
            }

            // Split v1 mixed string in ascii string part and WCH string part
            String result = "";
            // A mark at position 0 leaves no narrow head; a mark further in, for example 'A', 'B',
            // FE, FF, ..., gives the head "AB" and moves offset to the FE.
            if (bom_byte_offset > 0) {
                result = new String(bytes, offset, bom_byte_offset, "ISO-8859-1");
                offset += bom_byte_offset;
                length -= bom_byte_offset;
            }

            // Process string according to string type
            if (bytes[offset] == (byte) 0xFE && bytes[offset + 1] == (byte) 0xFF) {
                /*
                 * Undo the encoding done by encodeStringBytes:
                 * 0x02 stands for a zero byte, and 0xF1 marks a character
                 * whose low byte is zero (the following byte moves forward).
                 * The bytes are modified in place.
                 */
                // the first two bytes are mark bytes FE FF
                for (int i = 0; i < length - 2; i++) {
                    // Example: encoded FE FF 02 41 F1 30 becomes FE FF 00 41 30 00, that is 'A'
                    // followed by U+3000. Each F1 writes a zero into the next slot, and that zero
                    // is then skipped as neither 0x02 nor 0xF1.
                    if (bytes[offset + 2 + i] == 0x02) {
                        bytes[offset + 2 + i] = 0;
                    } else if (bytes[offset + 2 + i] == (byte) 0xF1) {
                        bytes[offset + 2 + i] = bytes[offset + 2 + i + 1];
                        bytes[offset + 2 + i + 1] = 0;
                    }
                }
                // A trailing FF FE pair is dropped from the decoded length.
                if (bytes[offset + length - 2] == (byte) 0xFF
                        && bytes[offset + length - 1] == (byte) 0xFE) {
                    length -= 2;
                }
                // Java's UTF-16 decoder reads the leading FE FF as the byte-order mark and leaves
                // it out of the text, so only the characters follow the head.
                return result += new String(bytes, offset, length, "UTF-16");
            } else {
                // Without a mark at offset, each byte becomes one char with the same value.
                return new String(bytes, offset, length, "ISO-8859-1");
            }
        } catch (UnsupportedEncodingException ex) {
            // This should not happen
            return null;
        }
    }

    /**
     * Returns true if any char is above 256.
     */
    public static boolean containsWideChar(String p) {
        char[] charlist = p.toCharArray();
        for (int i = 0; i < charlist.length; i++) {
            // For example, é (233) counts as narrow and € (8364) as wide.
            if (charlist[i] > 256) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convert a string to byte array
     *
     */
    public static byte[] encodeStringBytes(String p) {
        // A null p makes containsWideChar throw inside the try, so the result is null.
        byte[] dataBuffer = null;
        int code = 0;
        try {
            // Wide text becomes UTF-16 with zero bytes replaced; other text becomes ISO-8859-1
            // with one byte per char.
            if (containsWideChar(p)) {
                byte[] bytes = p.getBytes("UTF-16");
                int dataLength = bytes.length;
                dataBuffer = new byte[dataLength];
                System.arraycopy(bytes, 0, dataBuffer, 0, dataLength);
                // Java's "UTF-16" encoder writes FE FF followed by big-endian pairs, so i always
                // points at a high byte.
                for (int i = 0; i < dataLength; i += 2) {
                    // A zero high byte becomes 0x02: 'A' (00 41) is stored as 02 41.
                    if (dataBuffer[i] == 0) {
                        dataBuffer[i] = 0x02;
                    } else if (dataBuffer[i + 1] == 0) {
                        dataBuffer[i + 1] = dataBuffer[i];
                        dataBuffer[i] = (byte) 0xF1;
                    }
                }
            } else {
                dataBuffer = p.getBytes("ISO-8859-1");
                code = dataBuffer.length;
            }
        } catch (Exception e) {
        }
        return dataBuffer;
    }

    /**
     * Copy a resource to the file system inside a privileged block.
     */
    public static boolean copyResourcePrivileged(String src, String dest) {
        // ResourceCopier takes the destination first and the source second, the reverse of this
        // method's parameters.
        ResourceCopier copier = new ResourceCopier(dest, src);
        // The result counts as success only if the action returns Boolean.TRUE; null or any other
        // value gives false.
        Object copied = AccessController.doPrivileged(copier);
        // Every privileged copy waits a fixed second before returning, whether or not it
        // succeeded.
        sleep(1000);
        return Boolean.TRUE.equals(copied);
    }

    /**
     * Returns true after a direct stream copy; a missing resource or an IOException during the
     * copy falls through to copyResourcePrivileged.
     */
    public static boolean extractResource(String res, String dest) {
        // First try a plain copy of the resource stream
        OutputStream outStream = null;
        InputStream resStream = null;
        try {
            File file = new File(dest);
            // Resolution follows Class.getResourceAsStream: a leading "/" is from the classpath
            // root, otherwise relative to this class's package.
            resStream = ThreadUtil.class.getResourceAsStream(res);
            if (resStream == null) {
                // Resource not found directly: use the privileged copy instead
                return copyResourcePrivileged(res, dest);
            }
            // Copies in 2048-byte chunks until read reports end of stream; FileOutputStream
            // creates or truncates dest.
            BufferedInputStream bufInStream = new BufferedInputStream(resStream);
            outStream = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[2048];
            while (true) {
                int nRead = bufInStream.read(buffer);
                if (nRead <= 0) {
                    break;
                }
                outStream.write(buffer, 0, nRead);
            }

            outStream.flush();
            outStream.close();
            bufInStream.close();
            return true;
        } catch (java.io.IOException e) {
            // The failure is only logged; the privileged copy after the finally block still gets a
            // chance.
            java.util.logging.Logger.getLogger(ThreadUtil.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(ThreadUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // If the default copy failed try copying using doPrivileged
        return copyResourcePrivileged(res, dest);
    }

    /**
     * With a null jar the name is a classpath resource; otherwise it is an entry path inside the
     * given jar file.
     */
    public static boolean extractJarEntry(String jar, String name, String dest) {
        try {
            if (jar == null) {
                // Attempt to extract a resource from inside the application jar in the normal way
                return com.jalvoro.javaclient.ThreadUtil.extractResource(name, dest);
            } else {
                // Any exception, such as an unreadable jar, makes the method return false.
                JarFile jarFile = new JarFile(jar);

                // Attempt to extract a resource from a jar other than the application jar
                ZipEntry currentEntry = jarFile.getEntry(name);
                if (currentEntry == null) {
                    return false;
                }

                // dest is created or truncated, and the entry is copied in 2048-byte chunks.
                File destCapture = new File(dest);
                BufferedInputStream bufInStream = new BufferedInputStream(jarFile.getInputStream(currentEntry));
                OutputStream outStream = new BufferedOutputStream(new FileOutputStream(destCapture));
                byte data[] = new byte[2048];

                while (true) {
                    int nRead = bufInStream.read(data);
                    if (nRead <= 0) {
                        break;
                    }
                    outStream.write(data, 0, nRead);
                }

                outStream.flush();
                outStream.close();
                bufInStream.close();
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Return the default directory to use for temporary files, ending with a
     * file separator. Falls back to the current directory if java.io.tmpdir
     * is not set.
     * @return temp directory in string
     */
    public static String getTempDirectory() {
        String tempDirectoryPath = System.getProperty("java.io.tmpdir");
        if (tempDirectoryPath == null || tempDirectoryPath.length() == 0) {
            tempDirectoryPath = ".";
        }

        // Format the default directory so it can be used directly as a prefix
        // and/or as an output directory.
        if (!tempDirectoryPath.endsWith("/")
                && !tempDirectoryPath.endsWith("\\")) {
            tempDirectoryPath += System.getProperty("file.separator");
        }

        return tempDirectoryPath;
    }

    /**
     * Get the first non-loopback IPv4 address of an active, non-virtual
     * network interface.
     * @return local ip address
     */
    public static byte[] getLocalIpAddress() {
        // Four zero bytes are returned when no interface qualifies or the lookup throws
        // SocketException.
        byte[] localIpAddress = new byte[4];

        try {
            // Interfaces and addresses are taken in the order the platform enumerates them; the
            // first match wins.
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
                // Interfaces that are down, loopback or virtual are skipped.
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                Enumeration addrEnum = ni.getInetAddresses();
                while (addrEnum.hasMoreElements()) {
                    InetAddress address = (InetAddress) addrEnum.nextElement();
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    if (address instanceof Inet6Address) {
                        continue;
                    }
                    // Only 4-byte IPv4 addresses reach this line, because IPv6 addresses are
                    // skipped above.
                    return address.getAddress();
                }
            }
        } catch (SocketException se) {
        }

        // Reached only when nothing matched or enumeration failed.
        return localIpAddress;
    }

    /**
     * Prefers the hardware address of the interface that holds currentIpAddress, else the first
     * non-null hardware address found; on older runtimes, or when nothing is found, the result is
     * six zero bytes.
     */
    public static byte[] findMacAddress(byte[] currentIpAddress) {
        byte[] macAddress = null;
        // isJava16OrLater is called outside the try, so a version string it cannot parse throws
        // out of this method.
        if (isJava16OrLater()) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                // Iterate all network interfaces and find the one with the correct IP address
                boolean addressMatch = false;
                while (interfaces.hasMoreElements()) {
                    NetworkInterface net = interfaces.nextElement();
                    if (net.isLoopback()) {
                        continue;
                    }
                    // Does the current interface have an ip address matching the one we are using?
                    Enumeration<InetAddress> inetAddresses = net.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        byte[] inetAddressBytes = inetAddress.getAddress();
                        // regionMatches compares currentIpAddress.length bytes and returns false
                        // when the interface address is shorter.
                        if (regionMatches(inetAddressBytes, 0, currentIpAddress, 0, currentIpAddress.length)) {
                            addressMatch = true;
                            break;
                        }
                    }
                    // Interfaces without a hardware address are skipped and cannot be chosen.
                    byte[] candidate = net.getHardwareAddress();
                    if (candidate == null) {
                        continue;
                    }
                    // The first candidate is kept as a fallback until an interface with a matching
                    // address replaces it.
                    if (addressMatch || macAddress == null) {
                        macAddress = candidate;
                    }
                    if (addressMatch) {
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Guarantees a non-null 6-byte result.
        if (macAddress == null) {
            macAddress = new byte[6];
        }
        return macAddress;
    }

    /**
     * Returns the text after the last "/" of the URL's file part; a URL whose path is /dir/app.jar
     * gives "app.jar". A malformed URL is logged and gives "".
     */
    public static String getFileNameFromUrl(String url) {
        try {
            URL current_url = new URL(url);
            // URL.getFile includes any query string, so a query stays in the returned name.
            url = current_url.getFile();
            String path = url.substring(url.lastIndexOf("/") + 1);
            return path;
        } catch (MalformedURLException ex) {
            java.util.logging.Logger.getLogger(ThreadUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * Downloads into a .tmp file and renames it to the final name only if the whole transfer
     * finished and was not cancelled; returns false on cancel or I/O failure.
     */
    public static boolean downloadFile(String url, String currentDir, StatusDialog statusDialog) {
        InputStream in = null;
        OutputStream out = null;
        String tmpFileName = "";
        String destFileName = "";
        int byteswritten = 0;
        boolean isTransferSuccess = false;
        try {
            TrustAllManager.installTrustAll();
            AppRegistry.getInstance().getConsole().log("Download url:" + url);
            java.net.URL downloaded_url = new java.net.URL(url);
            // A target ending in .jar is the full destination path; otherwise currentDir is joined
            // to the file name with no separator added, so it must end with one, as
            // getTempDirectory's result does.
            if (currentDir.endsWith(".jar")) {
                destFileName = currentDir;
                tmpFileName = currentDir + ".tmp";
            } else {
                tmpFileName = currentDir + getFileNameFromUrl(url) + ".tmp";
                destFileName = currentDir + getFileNameFromUrl(url);
            }
            AppRegistry.getInstance().getConsole().log("to :" + tmpFileName);
            in = downloaded_url.openStream();
            // The temporary file is created or truncated.
            out = new FileOutputStream(tmpFileName);

            byte[] buf = new byte[2048];
            int bytesread = 0;
            // Copies in chunks of up to 2048 bytes until read returns -1.
            while ((bytesread = in.read(buf)) >= 0) {
                byteswritten += bytesread;
                out.write(buf, 0, bytesread);
                // A confirmed status dialog means cancel: the loop stops after the current chunk
                // and the partial .tmp file is left in place.
                if (statusDialog != null && statusDialog.isConfirmed()) {
                    break;
                }
            }

            // Cancellation is rechecked after the loop, so a cancel during the last chunk still
            // counts as failure.
            if (statusDialog != null && statusDialog.isConfirmed()) {
                isTransferSuccess = false;
            } else {
                isTransferSuccess = true;
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e2) {
            }
        }
        // Runs after both streams are closed, so the rename works on a complete file; any existing
        // destination is deleted first.
        if (isTransferSuccess == true) {
            File temp_file = new File(tmpFileName);
            File dest_file = new File(destFileName);
            dest_file.delete();
            temp_file.renameTo(dest_file);
        }
        return isTransferSuccess;

    }

    /**
     * Find the index of the screen that contains the
     * specified point; use -1 for cases where no such screen was found
     *
     * @param point the point to look up
     * @return the screen index that contains the point, or -1 if not found
     */
    static int screenIndexOf(Point point) {
        // Any exception, including HeadlessException from getScreenDevices, gives -1.
        try {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] screens = env.getScreenDevices();
            if (screens == null) {
                return -1;
            }
            for (int i = 0; i < screens.length; i++) {
                GraphicsDevice currentScreen = screens[i];
                GraphicsConfiguration gc = currentScreen.getDefaultConfiguration();
                Rectangle virtualBounds = gc.getBounds();
                // Bounds are in virtual desktop coordinates, so a point on a secondary screen can
                // have negative or large coordinates; the first screen whose bounds contain the
                // point wins.
                if (virtualBounds.contains(point)) {
                    return i;
                }
            }
            return -1;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Find the screen index that contains the
     * specified point; use 0 for cases where no such screen was found
     *
     * @param point the point to look up
     * @return the screen index that contains the point or 0
     */
    public static int screenIndexOrZero(Point point) {
        // Screen 0 is used when no screen contains the point.
        int index = screenIndexOf(point);
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    /**
     * Center a point indicating where the center of a rectangular object should
     * be placed on a screen
     *
     * @param screenIndex the index of the screen where the object should be
     * centered
     * @param objectWidth the width of the object to be centered
     * @param objectHeight the height of the object to be centered
     * @return coordinates of the upper-left corner of the point where the object
     * should be placed, or null if the specified screen could not be found
     */
    public static Point centerPointOnScreen(int screenIndex, int objectWidth, int objectHeight) {
        // Returns null for an index past the last screen; a negative index throws
        // ArrayIndexOutOfBoundsException.
        Point point = new Point(0, 0);
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] screens = env.getScreenDevices();
        if (screens == null || screens.length <= screenIndex) {
            return null;
        }
        GraphicsDevice currentScreen = screens[screenIndex];
        GraphicsConfiguration gc = currentScreen.getDefaultConfiguration();
        Rectangle currentScreenBounds = gc.getBounds();
        // Centers inside the screen's virtual bounds: a screen at x 1920 with width 1920 and an
        // 800-wide object gives 1920 + 560 = 2480.
        point.x = currentScreenBounds.x+ (currentScreenBounds.width - objectWidth) / 2;
        point.y = currentScreenBounds.y+ (currentScreenBounds.height - objectHeight) / 2;
        // A negative coordinate is clamped to 0: a 1400-wide object on a 1280-wide screen at x 0
        // gives (1280 - 1400) / 2 = -60, which becomes 0.
        if(point.x<0){
            point.x = 0;
        }
        if(point.y<0){
            point.y = 0;
        }
        return point;
    }

    public static boolean runJar(String jarSrc, String argumentStr){
        // Construct new process
        try {
            // Uses the java launcher of the running runtime so the child runs on the same Java
            // installation.
            String jvm = System.getProperty("java.home")
                    + System.getProperty("file.separator")
                    + "bin"
                    + System.getProperty("file.separator")
                    + "java";
            ArrayList<String> params = new ArrayList<>();
            params.add(jvm);
            params.add("-jar");
            params.add(jarSrc);
            if(argumentStr!=null){
               // Arguments are split on single spaces, so none can contain a space, and "a  b"
               // yields "a", "" and "b".
               params.addAll(Arrays.asList(argumentStr.split(" ")));
            }
            ProcessBuilder builder = new ProcessBuilder(params);
            // The process is started but not waited for and its output is not read; true means
            // only that it started.
            builder.start();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(ThreadUtil.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    // Use NIO methods to copy the file
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // FileOutputStream creates or truncates destFile before the transfer.
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            // If opening the source throws, neither channel is set and nothing needs closing;
            // otherwise both channels are closed in the finally block.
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
     *
     * @param currentPos the point to look up
     * @return the screen's size that contains the point
     */
    public static Dimension getScreenSizeAt(Point currentPos) {
        // Without a point, or when no screen contains it, the result is 1920 x 1080.
        Dimension currentSize = new Dimension(1920, 1080);
        if (currentPos == null) {
            return currentSize;
        }
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] screens = env.getScreenDevices();
        // The full screen bounds are returned, including areas covered by taskbars or menu bars.
        for (int i = 0; i < screens.length; i++) {
            GraphicsConfiguration gc = screens[i].getDefaultConfiguration();
            Rectangle currentScreenBounds = gc.getBounds();
            if (currentScreenBounds.contains(currentPos)) {
                currentSize = currentScreenBounds.getSize();
                return currentSize;
            }
        }
        return currentSize;

    }

    /**
     * Terminate the application with the specified exit code.
     * @param exitcode exit code for termination
     */
    public static void exitApp(final int exitcode) {
        System.exit(exitcode);
    }

    /**
     * Reflection keeps this class free of a compile-time dependency on the Apple extension
     * classes; on any other platform Class.forName throws and only the message is printed.
     */
    public static void setMacFullScreenCapable(java.awt.Window window) {
        try {
            Class fullscreen = Class.forName("com.apple.eawt.FullScreenUtilities");
            java.lang.reflect.Method setWindowCanFullScreenMethod = fullscreen.getMethod("setWindowCanFullScreen", new Class<?>[]{java.awt.Window.class, boolean.class});
            // setWindowCanFullScreen is static, so the first argument to invoke is ignored.
            setWindowCanFullScreenMethod.invoke(fullscreen, window, true);

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Asks the Apple Application object to toggle full screen for the window; any failure prints a
     * fixed message and leaves the window unchanged.
     */
    public static void toggleMacFullScreen(java.awt.Window window) {
        try {
            Class appClass = Class.forName("com.apple.eawt.Application");
            // getApplication is static, so the target passed to invoke is ignored;
            // requestToggleFullScreen is then called on the returned instance.
            Object app = appClass.getMethod("getApplication").invoke(appClass);
            java.lang.reflect.Method setFullScreen = app.getClass().getMethod("requestToggleFullScreen", new Class<?>[]{java.awt.Window.class});
            setFullScreen.invoke(app, window);
        }
        catch (Exception e) {
            System.out.println("An exception occurred while trying to toggle full screen mode");
        }
    }

}
