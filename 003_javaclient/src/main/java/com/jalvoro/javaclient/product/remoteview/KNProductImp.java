/*
 * Runs one remote-view session with a device over a single TCP connection. login authenticates,
 * opens the socket, starts a reader thread on this object's run method, and blocks until that
 * thread signals. The thread then reads packets that each start with a 2-byte header, decrypts
 * them when flagged, and sends them by type to handlers for device commands, TV-wall layout,
 * frames, storage, control, channel streams and protocol messages. The fields buffer, position and
 * length hold the packet being parsed, and readShort and readInt read through them. Outgoing data
 * from the UI and the reader both go through the synchronized send method, and disconnect tears
 * the session down once.
 */
package com.jalvoro.javaclient.product.remoteview;

import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.ByteUtil;
import com.jalvoro.javaclient.ProductCommand;
import com.jalvoro.javaclient.FrameQueue;
import com.jalvoro.javaclient.OutPacket;
import com.jalvoro.javaclient.UiEvent;
import com.jalvoro.javaclient.ScreenUpdater;
import com.jalvoro.javaclient.StreamCipher;
import com.jalvoro.javaclient.KeyCipher;
import com.jalvoro.javaclient.DeviceManager;
import com.jalvoro.javaclient.Request;
import com.jalvoro.javaclient.ChannelInfo;
import com.jalvoro.javaclient.ExtendedInfo;
import com.jalvoro.javaclient.ChannelTable;
import com.jalvoro.javaclient.Product;
import com.jalvoro.javaclient.EventListener;
import com.jalvoro.javaclient.ProgressDialog;
import com.jalvoro.javaclient.Localizer;
import com.jalvoro.javaclient.LoginParams;
import com.jalvoro.javaclient.Player;
import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.SessionInfo;
import com.jalvoro.javaclient.TvWallInfo;
import com.jalvoro.javaclient.DeviceState;
import com.jalvoro.javaclient.Counters;
import com.jalvoro.javaclient.KeyboardHook;
import com.jalvoro.javaclient.BufferedDataReader;
import com.jalvoro.javaclient.PacketCipher;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Serves as the Product the UI drives and as the Runnable for its own reader thread, so the
 * session state in the fields below is shared between the UI thread and the reader thread.
 */
public class KNProductImp implements Product, Runnable {
    /**
     * Identifies this product in every listener callback; init sets it.
     */
    int productType;
    private Player player = null;
    private String message = "";
    LoginParams loginParams;
    /**
     * Set by login and cleared by closeSocket; once output is null, send returns -1 instead of
     * writing.
     */
    private Socket socket;
    private BufferedDataReader reader;
    private DataOutputStream output;
    /**
     * True from init until startStreams runs. While it is true, disconnect returns at once and
     * pause does nothing, so a second disconnect (for example from the reader's exit path) has no
     * effect.
     */
    private boolean closed;
    EventListener listener;
    DeviceState deviceState = new DeviceState();
    private FrameQueue frameQueue = null;
    Vector pendingEvents = new Vector();
    private Counters counters = new Counters();
    JFrame frame;
    /**
     * Holds the body of the current packet. The header's length field has at most 11 bits (0x7FF =
     * 2047), so a body fits. parseChannel and protocol message 50 also use it as scratch space,
     * which overwrites the packet already copied elsewhere.
     */
    private byte[] buffer = new byte[10240];
    private byte[] header = new byte[2];
    /**
     * Read cursor into buffer for the current packet; run resets it to 0 for each packet, and
     * readShort and readInt move it forward.
     */
    private int position;
    /**
     * Number of valid body bytes in buffer. After a decrypted packet it is the plaintext length,
     * not the header value.
     */
    private int length;
    /**
     * Reused by handleStorage and handleControl for every packet. Its buf points at the shared
     * packet buffer, so the data is only valid until the next packet is read.
     */
    VMDataStruct vmData = new VMDataStruct();
    int dongle;
    DisplayHandler display = new DisplayHandler();
    AuthHandler auth = new AuthHandler(this);
    /**
     * Twelve bytes built by init from a fixed hex string; login passes them to KeyCipher.
     */
    byte[] key;
    StreamCipher streamCipher;
    PacketCipher packetCipher;
    private InputHandler input;
    boolean pointerActive = false;
    private UserListHandler userList;
    /**
     * Maps Integer option codes to Integer values in insertion order. handleFrame frame type 16
     * fills it from the device, and hasFeature reads it before falling back to defaults.
     */
    Map options = new LinkedHashMap();
    MouseSender mouse;
    KeyboardSender keyboard = new KeyboardSender(this);
    private ProgressDialog progressDialog;
    VideoViewer videoViewer;
    DesktopViewer desktopViewer;
    SessionInfo session = new SessionInfo();
    TvWallController tvWall;
    boolean desktopMode;
    boolean loggedIn;
    /**
     * lock and signalled form a one-shot handshake. signal sets the flag and notifies one waiter,
     * and waitSignal waits for the flag and then clears it.
     */
    final Object lock = new Object();
    boolean signalled = false;
    /**
     * Bitmask parsed from the login flags string; in hasFeature each set bit turns off one or two
     * feature codes, whatever the options say.
     */
    int restrictions = 0;
    /**
     * Zero-based channel from the 1-based login channel string, or -1 when none was given.
     */
    int channelIndex = -1;
    boolean wallActive = false;
    long lastTime = -1;
    /**
     * Set only by startThread. While it is 1, the reader loop throttles itself after input
     * packets.
     */
    int processors = 1;
    /**
     * Collects the fragments of a frame-type-8 message until the end-of-message flag arrives.
     */
    byte[] pendingData;
    /**
     * streamBuffer, streamLength and streamRemaining rebuild one protocol message whose declared
     * length runs past the packet that started it.
     */
    byte[] streamBuffer;
    int streamLength = 0;
    int streamRemaining = 0;
    /**
     * Holds channel-stream bytes not yet parsed, across packets; channelLength counts the valid
     * bytes at its start.
     */
    byte[] channelBuffer = new byte[512000];
    int channelLength = 0;
    /**
     * Set to 1 on the first bufferStream call. resetState does not clear it, so the one-second
     * pause happens once per instance.
     */
    int started = 0;

    /**
     * Returns the session state to its starting values. init, release, the start of login and
     * disconnect call it. Options 25 and 26 are stored as 0 so that hasFeature reports them off
     * instead of using its default of true for unknown codes below 1000.
     */
    private void resetState() {
        this.lastTime = -1;
        this.message = "";
        this.deviceState.reset();
        this.pendingEvents.clear();
        this.counters.depth = (this.counters.width = (this.counters.height = 0));
        this.frameQueue = null;
        this.length = (this.position = 0);
        this.streamCipher = null;
        this.packetCipher = null;
        this.auth.reset();
        this.channelLength = 0;
        this.streamLength = (this.streamRemaining = 0);
        this.wallActive = false;
        this.options.clear();
        putOption(25, 0);
        putOption(26, 0);
        Localizer.getInstance().setMode(1);
    }

    /**
     * Prepares the product before any login: it creates the player on the configured port, marks
     * the session closed, builds the key, and resets state.
     */
    public void init(int type) {
        this.desktopMode = true;
        this.productType = type;
        int port = AppContext.getInstance().getConfiguration().getPort();
        // In local mode the configured port is replaced by 65535.
        if (AppContext.isLocalMode())
            port = 65535;
        this.player = new RemotePlayer(port);
        // Marking the product closed makes a disconnect before any session a no-op.
        this.closed = true;
        // build the 12 key bytes from two runs of hex digits in the string
        this.key = new byte[12];
        // For each i, the character at index 11+i gives the low nibble and the character at index
        // 23+i gives the high nibble.
        for (int i2 = 0; i2 < 12; i2++) {
            int key0 =  "CLSIDACS9K#00112233445566778899aabbccddeeff".charAt(11 + i2);
            int key1 =  "CLSIDACS9K#00112233445566778899aabbccddeeff".charAt(23 + i2);
            // Characters '0' to '9' (codes 48 to 57) become 0 to 9, and 'A' to 'F' (codes 65 to
            // 70) become 10 to 15.
            if ((key0 >= 48) && (key0 <= 57))
                key0 -= 48;
            if ((key0 >= 65) && (key0 <= 70))
                key0 = 10 + (key0 - 65);
            if ((key1 >= 48) && (key1 <= 57))
                key1 -= 48;
            if ((key1 >= 65) && (key1 <= 70))
                key1 = 10 + (key1 - 65);
            // Combines the two nibbles into one byte, high nibble first. For example, a low digit
            // 'A' (10) and a high digit '3' give 10 + (3 << 4) = 0x3A.
            this.key[i2] = (byte) (key0 + (key1 << 4));
        }
        resetState();
    }

    /**
     * Drops the player and resets state but leaves the socket untouched; disconnect is the method
     * that closes the connection.
     */
    public void release() {
        this.player = null;
        resetState();
    }

    public Player getPlayer() {
        return this.player;
    }

    public String getMessage() {
        return this.message;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void setFrame(JFrame frame) {
        this.frame = frame;
    }

    public boolean isSupported(int type) {
        return true;
    }

    /**
     * Stores a code and value boxed as Integers, which is the key form that hasFeature and
     * handleTvWall use for lookups.
     */
    private void putOption(int code, int value) {
        this.options.put(new Integer(code), new Integer(value));
    }

    /**
     * Checks run in a fixed order. Codes 1004 and 1006 are always true. Restriction bits then veto
     * specific codes, so restrictions = 0x4 makes codes 9 and 16 false even if an option enables
     * them. Code 24 needs a stored nonzero value. Other codes below 1000 use a stored option if
     * one exists. Otherwise, 100 is true when any of 18 to 22 is true, codes 18 to 22 and 28 are
     * false, and every other code below 1000 is true. Codes of 1000 and above, apart from 1004 and
     * 1006, are false.
     */
    public boolean hasFeature(int code) {
        if (code == 1004)
            return true;
        if (code == 1006)
            return true;
        if (this.restrictions != 0) {
            if ((code == 200) && ((this.restrictions & 0x1) != 0))
                return false;
            if ((code == 11) && ((this.restrictions & 0x2) != 0))
                return false;
            if ((code == 9) && ((this.restrictions & 0x4) != 0))
                return false;
            if ((code == 16) && ((this.restrictions & 0x4) != 0))
                return false;
            if ((code == 4) && ((this.restrictions & 0x8) != 0))
                return false;
            if ((code == 201) && ((this.restrictions & 0x10) != 0))
                return false;
        }
        if (code == 24) {
            Integer v = (Integer) this.options.get(new Integer(code));
            if (v == null)
                return false;
            if (v.intValue() == 0)
                return false;
            return true;
        }
        if (code < 1000) {
            Integer v = (Integer) this.options.get(new Integer(code));
            if (v != null) {
                if (v.intValue() != 0) {
                    return true;
                } else {
                    return false;
                }
            }
            // Calls itself for codes 18 to 22, so with no options stored hasFeature(100) is false,
            // and storing option 20 = 1 makes it true.
            if (code == 100) {
                if ((!hasFeature(18)) && (!hasFeature(19)) && (!hasFeature(20)) && (!hasFeature(21))
                        && (!hasFeature(22)))
                    return false;
                return true;
            }
            if ((code != 18) && (code != 19) && (code != 20)
                    && (code != 21) && (code != 22)) {
                if (code == 28)
                    return false;
                return true;
            }
            return false;
        }
        return false;
    }

    public JDialog createDialog(int productId, JFrame frame) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Releases the thread blocked in waitSignal, or lets the next waitSignal return at once,
     * because the flag stays set until it is consumed.
     */
    public void signal() {
        synchronized (this.lock) {
            this.signalled = true;
            this.lock.notify();
        }
    }

    /**
     * The while loop copes with spurious wakeups. Clearing the flag afterwards makes the next wait
     * block again. If the thread is interrupted, the stack trace is printed and the method returns
     * without clearing the flag.
     */
    public void waitSignal() {
        synchronized (this.lock) {
            try {
                while (!this.signalled)
                    this.lock.wait();
                this.signalled = false;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts run on another thread, using either a pooled thread or a dedicated one as AppContext
     * decides.
     */
    void startReader(Socket s) throws SocketException {
        if (AppContext.useThreadPool())
            startPool(s);
        else
            startThread(s);
    }

    /**
     * Submits this Runnable once to a new fixed pool sized to the processor count, so one pool
     * thread runs the reader loop. This path does not set processors, so it stays at its starting
     * value of 1 unless an earlier startThread changed it.
     */
    void startPool(Socket s) {
        ArrayList futures = new ArrayList();
        Future<?> f = Executors.newFixedThreadPool(Runtime.getRuntime()
                .availableProcessors()).submit(this);
        futures.add(f);
    }

    /**
     * Records the processor count. On a single-processor machine it shrinks the socket receive
     * buffer to 2048 bytes and lowers the reader thread's priority by one step before starting it.
     */
    void startThread(Socket s) throws SocketException {
        Thread t = new Thread(this);
        this.processors = ManagementFactory.getOperatingSystemMXBean()
                .getAvailableProcessors();
        if (this.processors == 1) {
            s.setReceiveBufferSize(2048);
            t.setPriority(t.getPriority() - 1);
        }
        t.start();
    }

    /**
     * Order matters: reset state, read the parameters, authenticate (on a separate connection when
     * feature 2000 is on), open the main socket, set up the session, start the reader, then block
     * until the reader signals. It returns loggedIn, which the reader sets from the device's login
     * reply. Any exception, such as a non-numeric port or a failed connect, is logged and the
     * method returns false.
     */
    public boolean login(LoginParams params) {
        try {
            resetState();
            // Feature 2014 attaches the global keyboard hook to this session; sendKey then lets
            // the hook consume keys first.
            if (params.getFeatures().isEnabled(2014)) {
                KeyboardHook.getInstance().attach(this);
            }
            this.loggedIn = false;
            // Set before any early return so that a failed attempt reports this text; it is
            // cleared once the session is set up.
            this.message = "Login failed.";
            this.loginParams = params;

            String host = params.getHost();
            int port = Integer.parseInt(params.getPort());
            String account = params.getUser();
            String pwd = params.getPassword();
            String tfa = params.getToken();
            String vmport = params.getFlags();
            this.restrictions = 0;
            // The flags string must be a decimal integer when present; null or empty leaves
            // restrictions at 0, and anything else throws and ends in the catch below.
            if ((vmport != null) && (vmport.length() > 0))
                this.restrictions = Integer.parseInt(vmport);
            this.channelIndex = -1;
            String mport = params.getChannel();
            // Turns the 1-based channel string into a zero-based index, so "3" becomes 2.
            if ((mport != null) && (mport.length() > 0))
                this.channelIndex = (Integer.parseInt(mport) - 1);

            boolean success = false;
            KeyCipher dc = new KeyCipher(this.key,
                    "CIPHER_KEY_PLACEHOLDER".getBytes(), (byte) 3);

            // Feature 2004 is passed to the mouse sender when it is created; a new sender is made
            // for every login.
            this.mouse = new MouseSender(this, params.getFeatures().isEnabled(2004));

            // With feature 2000, authentication runs on its own connection first. That connection
            // is closed whether the login succeeds or fails, and a negative connect result ends
            // the login.
            if (params.getFeatures().isEnabled(2000)) {
                int ret = this.auth.connect(host, port);
                if (ret < 0)
                    return false;
                if (!this.auth.login(dc, account, pwd, tfa, this.restrictions,
                        this.channelIndex)) {
                    this.auth.connection.close();
                    return false;
                }
                this.auth.connection.close();
                success = true;
            }

            InetSocketAddress inetAddress = new InetSocketAddress(host, port);
            this.socket = new Socket();
            // The connect attempt gives up after 20000 ms and throws, which the catch turns into a
            // false result.
            this.socket.connect(inetAddress, 20000);
            // Disables Nagle's algorithm so that small key and mouse packets are sent without
            // delay.
            this.socket.setTcpNoDelay(true);
            this.reader = new BufferedDataReader(
                    new DataInputStream(this.socket.getInputStream()));
            this.output = new DataOutputStream(this.socket.getOutputStream());

            // When authentication was not done on the separate connection, it runs now, after the
            // main socket and its streams exist.
            if (!success) {
                success = this.auth.login(dc, account, pwd, tfa, this.restrictions,
                        this.channelIndex);
                if (!success) {
                    return false;
                }
            }

            initSession();

            this.message = "";
            // Clearing the flag here throws away the signal that initSession's direct startStreams
            // call raises when feature 2000 is off. The wait below is therefore released only by
            // the reader thread.
            synchronized (this.lock) {
                this.signalled = false;
            }
            startReader(this.socket);
            // Returns after the reader calls startStreams on a successful login reply, or after
            // run exits for any reason, since run signals before it disconnects.
            waitSignal();
            // A fixed 500 ms pause follows the signal before loggedIn is read and returned.
            ByteUtil.sleep(500L);
            return this.loggedIn;
        } catch (Exception ex) {
            AppContext.getInstance().getLogger().error(ex.getMessage());
        }
        return false;
    }

    /**
     * Closes the output stream and then the socket, ignoring IOException. It then nulls the
     * fields, so later send calls return -1 and no stale stream is reused.
     */
    private void closeSocket() {
        try {
            if (this.output != null)
                this.output.close();
            if (this.socket != null)
                this.socket.close();
        } catch (IOException ex) {
        }
        this.reader = null;
        this.output = null;
        this.socket = null;
    }

    /**
     * Runs only once per session because of the closed flag. It releases held keys, closes
     * whichever viewer is active, closes the socket, pauses 100 ms, tells the listener and resets
     * state. Closing the socket makes the reader's readFully fail, and its own call to disconnect
     * then returns at once. The listener must have been set, since it is called without a null
     * check.
     */
    @Override
    public void disconnect() {
        if (this.closed)
            return;
        this.closed = true;
        this.keyboard.releaseAll();
        if ((this.desktopMode) && (this.desktopViewer != null)) {
            this.desktopViewer.close();
        } else if (this.videoViewer != null) {
            this.videoViewer.close();
        }
        closeSocket();
        ByteUtil.sleep(100L);
        this.listener.onClosed(this.productType);
        resetState();
    }

    boolean isPointerActive() {
        return this.pointerActive;
    }

    /**
     * Both pointer methods use input, which initSession creates, so they need a session to have
     * been set up.
     */
    public void showPointer(Point p) {
        this.pointerActive = true;
        this.input.show(p);
    }

    public void hidePointer() {
        this.pointerActive = false;
        this.input.hide();
    }

    public Counters getCounters() {
        return this.counters;
    }

    /**
     * Packs width and height as 16-bit little-endian values and drops higher bits. For example,
     * 1920 x 1080 (0x0780, 0x0438) becomes 0x80 0x07 0x38 0x04. The bytes are sent through the
     * input handler with type 32.
     */
    public boolean sendCounters() {
        byte[] data = new byte[4];
        data[0] = (byte) (this.counters.width & 0xFF);
        data[1] = (byte) (this.counters.width >>> 8 & 0xFF);
        data[2] = (byte) (this.counters.height & 0xFF);
        data[3] = (byte) (this.counters.height >>> 8 & 0xFF);

        this.input.send(data, 4, (byte) 32);
        return true;
    }

    /**
     * Runs one UI command and returns 0 for every code except 9.
     */
    public int execute(int code, ProductCommand cmd) {
        switch (code) {
            case 1:
                // Builds [4, 80, 87, key, 0, 0]: the first byte is the body length excluding the
                // first two bytes. Only the four body bytes, from offset 2, are handed to the
                // mouse sender.
                int keycode = this.input.mapKey(cmd.value);
                byte[] devBuf = new byte[50];
                int buflen = 2;

                devBuf[(buflen++)] = 87;
                devBuf[(buflen++)] = (byte) keycode;

                devBuf[(buflen++)] = 0;

                devBuf[(buflen++)] = 0;

                devBuf[0] = (byte) (buflen - 2 & 0xFF);
                devBuf[1] = 80;

                this.mouse.send(devBuf, 2, buflen - 2);
                break;
            case 2:
                this.keyboard.releaseAll();
                break;
            case 3:
                this.display.setMode(2);
                break;
            case 4:
                this.display.setMode(cmd.mode);
                break;
            case 5:
                this.mouse.reset();
                break;
            case 6:
                // The first byte, 9, follows the same rule as the others: the buffer length minus
                // 2. The chosen value goes in the last byte, and bytes 7 to 9 stay zero. The value
                // is also saved in the settings and passed to the desktop viewer when one exists.
                byte[] usb = new byte[11];
                usb[0] = 9;
                usb[1] = 0;
                usb[2] = 0;

                usb[3] = 6;
                usb[4] = 0;

                usb[5] = 7;
                usb[6] = 7;
                usb[10] = (byte) cmd.value;
                send(usb, 0, usb.length);
                AppContext.getInstance().getSettings().setUsbMode(cmd.value);
                if (this.desktopViewer != null)
                    this.desktopViewer.setMode((byte) cmd.value);
                break;
            case 7:
                if (isPointerActive())
                    this.input.refresh(true);
                break;
            case 8:
                sendTvWallCommand(cmd.text);
                break;
            case 9:
                // Returns a fixed numeric constant instead of 0, without touching the session.
                return 1296122703;
            case 10:
                cmd.text = ("Remote View:" + this.input.getTitle());
                break;
            case 11:
                cmd.text = this.input.getStatus();
                break;
            case 12:
                // Encodes [length, 0, 0, 17, count] followed by (port, channel, value) triples.
                // Index 255 sends every table entry. Otherwise only entry cmd.index is sent. For
                // example, a table of 2 with index 255 gives pos 11 and a first byte of 9. The
                // 256-byte buffer holds up to 83 triples (5 + 3 x 83 = 254 bytes).
                ChannelTable chTable = (ChannelTable) cmd.data;
                int num = 1;

                if (cmd.index == 255) {
                    num = chTable.count;
                }
                byte[] buffer = new byte[256];
                int pos = 0;
                buffer[(pos++)] = 0;
                buffer[(pos++)] = 0;
                buffer[(pos++)] = 0;
                buffer[(pos++)] = 17;
                buffer[(pos++)] = (byte) num;
                for (int i = 0; i < num; i++) {
                    int idx = cmd.index;
                    if (num > 1) {
                        idx = i;
                    }
                    buffer[(pos++)] = (byte) chTable.ports[idx];
                    buffer[(pos++)] = (byte) chTable.channels[idx];
                    buffer[(pos++)] = (byte) cmd.value;
                }
                buffer[0] = (byte) (pos - 2);
                send(buffer, 0, pos);
                break;
            case 13:
                if (this.desktopViewer != null)
                    this.desktopViewer.select(cmd.arg, cmd.index);
                break;
        }
        return 0;
    }

    /**
     * The hook may consume the key when feature 2014 is on. Otherwise AWT KEY_PRESSED (401)
     * becomes 0 and KEY_RELEASED (402) becomes 1, any other type is passed through unchanged, and
     * the keyboard sender does the encoding.
     */
    @Override
    public int sendKey(int type, int param) {
        if (loginParams.getFeatures().isEnabled(2014)) {
            if (KeyboardHook.getInstance().handleKey(type, param))
                return 0;
        }
        switch (type) {
            case 401:
                type = 0;
                break;
            case 402:
                type = 1;
        }

        this.keyboard.sendKey(type, param);
        return 0;
    }

    /**
     * While input is locked, only MOUSE_MOVED (503) and MOUSE_DRAGGED (506) get through. Presses
     * (501) send a mask built from the extended modifiers, releases (502) send a mask with one bit
     * cleared, moves send coordinates, and other events are sent as wheel steps if they are
     * MouseWheelEvents.
     */
    @Override
    public int sendMouse(MouseEvent e, int totalWidth, int totalHeight, int index) {
        if ((DeviceManager.getInstance().getInputState().isLocked()) && (e.getID() != 503)
                && (e.getID() != 506)) {
            return 0;
        }
        MouseEvent transformMiddleMouse = e;

        int modifier = transformMiddleMouse.getModifiersEx();
        if (transformMiddleMouse.getID() == 501) {
            int buttons = 0;
            // Maps BUTTON1_DOWN (0x400) to 1, BUTTON2_DOWN (0x800) to 4 and BUTTON3_DOWN (0x1000)
            // to 2, so a right-button press sends 2 and a middle-button press sends 4.
            if ((modifier & 0x400) != 0) {
                buttons |= 1;
            }
            if ((modifier & 0x800) != 0) {
                buttons |= 4;
            }
            if ((modifier & 0x1000) != 0) {
                buttons |= 2;
            }
            this.mouse.sendButtons(1, buttons);
        } else if (transformMiddleMouse.getID() == 502) {
            // Starts from all bits set and clears the released button's bit: button 1 gives 0xFE,
            // button 2 (middle) clears bit value 4 to give 0xFB, and button 3 clears 2 to give
            // 0xFD.
            int buttons = 255;
            int b = transformMiddleMouse.getButton();
            if (b == 1) {
                buttons &= -2;
            } else if (b == 2) {
                buttons &= -5;
            } else if (b == 3) {
                buttons &= -3;
            }

            this.mouse.sendButtons(0, buttons);
        } else if ((transformMiddleMouse.getID() == 503)
                || (transformMiddleMouse.getID() == 506)) {
            SwingUtilities.convertPoint(transformMiddleMouse.getComponent(),
                    transformMiddleMouse.getPoint(), this.frame.getContentPane());

            // Sends the event's own getX and getY, which are relative to the source component,
            // together with the total size and index the caller supplies.
            this.mouse.sendMove(totalWidth, transformMiddleMouse.getX(), transformMiddleMouse.getY(), totalHeight, index);
        } else if ((transformMiddleMouse instanceof MouseWheelEvent)) {
            this.mouse
                    .sendWheel(((MouseWheelEvent) transformMiddleMouse).getWheelRotation());
        }

        return 0;
    }

    /**
     * Delegates to the user-list handler that initSession creates, so a request made before any
     * login reaches a null handler.
     */
    public int handleRequest(Request request) {
        return this.userList.handle(request);
    }

    /**
     * Message 1 mounts the given list on the desktop or video viewer, depending on the mode.
     * Message 2 unmounts, but in desktop mode only while the session is open. Message 6 copies the
     * desktop viewer's device info into dataStruct. The result is 0 in every case.
     */
    public int handleVm(int messageID, VMDataStruct dataStruct) {
        int ret = 0;
        switch (messageID) {
            case 1:
                if (this.desktopMode) {
                    this.desktopViewer.mount(dataStruct.vmlist, dataStruct.disableHighSpeed);
                } else {
                    this.videoViewer.mount(dataStruct.vmlist, dataStruct.disableHighSpeed);
                }
                break;
            case 2:
                if (this.desktopMode) {
                    if (!this.closed)
                        this.desktopViewer.unmount();
                } else {
                    this.videoViewer.unmount();
                }

                break;

            case 6:
                dataStruct.devices = this.desktopViewer.devices;
        }
        return ret;
    }

    /**
     * Uses tvWall, which startStreams creates, so it needs a session that has started its streams.
     */
    @Override
    public int updateSession(SessionInfo info) {
        return this.tvWall.update(info);
    }

    /**
     * Does nothing while closed. Otherwise it stops the mouse and keyboard senders, releases the
     * TV-wall controller, and releases the desktop viewer if one exists, without closing the
     * connection.
     */
    @Override
    public void pause() {
        if (this.closed) {
            return;
        }
        this.mouse.stop();
        this.keyboard.stop();
        this.tvWall.release();
        if (this.desktopViewer != null)
            this.desktopViewer.release();
    }

    /**
     * The reader loop reads a header, reads the body, decrypts it when flagged, and dispatches on
     * the packet type until a read fails, decryption fails, the device rejects the login, or an
     * exception occurs. Whatever ends the loop, run signals any waiting login, waits quitWait ms
     * if set, and disconnects.
     */
    @Override
    public void run() {
        int quitWait = 0;
        try {
            boolean loopFlag = true;

            int sleepCount = 0;

            int readCount = 0;
            while (loopFlag) {
                // On a single-processor machine, once input packets have been seen, the loop
                // yields each time round and sleeps 1 ms every 51st time, giving other threads
                // room to run.
                if ((this.processors == 1) && (readCount > 0)) {
                    Thread.yield();
                    sleepCount++;
                    if (sleepCount > 50) {
                        ByteUtil.sleep(1L);
                        sleepCount = 0;
                    }
                }

                boolean packetCop = false;

                // A negative result means readFully failed, for example at end of stream or after
                // closeSocket, which ends the session.
                int ret = readPacket(this.header, 2);
                if (ret < 0)
                    break;
                // the 2-byte header holds the packet type in the high nibble and the body length
                int packetType = (this.header[1] & 0xF0) >>> 4;
                // Type 4 uses the low 2 bits of byte 1 as the high length bits (up to 1023), and
                // other types use 3 bits (up to 2047). For example, header 0x10 0x0A gives type 0,
                // the encryption bit 0x8 set, and a length of (2 << 8) | 0x10 = 528.
                if (packetType == 4)
                    this.length = ((this.header[1] & 0x3) << 8 | this.header[0] & 0xFF);
                else {
                    this.length = ((this.header[1] & 0x7) << 8 | this.header[0] & 0xFF);
                }
                if ((this.header[1] & 0x8) != 0)
                    packetCop = true;
                ret = readPacket(this.buffer, this.length);
                if (ret < 0) {
                    break;
                }
                // Decryption has two stages: the packet cipher writes plaintext into a temporary
                // array, and the stream cipher then decodes it back into buffer. The plaintext
                // length replaces the header length, and a negative length ends the session. Both
                // ciphers must be set before any flagged packet arrives.
                if (packetCop) {
                    byte[] buffer = new byte[this.length];
                    int length = this.packetCipher.decrypt(this.buffer, this.length, buffer);
                    if (length < 0) {
                        break;
                    }
                    this.streamCipher.decode(this.buffer, buffer, 0, length);
                    this.length = length;
                }
                this.position = 0;
                switch (packetType) {
                    // Type-0 bodies start with a 2-byte command that chooses the handler; each
                    // handler reads on from the current position.
                    case 0:
                        int command = readShort();
                        switch (command) {
                            case 1:
                                handleDeviceCmd();
                                break;
                            case 2:
                                handleTvWall();
                                break;
                            case 4:
                                handleFrame();
                                break;
                            case 5:
                                break;
                            case 6:
                                handleStorage();
                                break;
                            case 7:
                                handleControl();
                                break;
                            case 8:
                                // Command 8 passes the rest of the body unchanged to the device
                                // manager's data channel.
                                DeviceManager.getInstance().getDataChannel().write(this.buffer, this.position, this.length - this.position);
                                break;

                            case 9: {
                                // The event points straight into the shared packet buffer, which
                                // the next packet overwrites, so the listener must use or copy the
                                // bytes before it returns.
                                UiEvent e = new UiEvent();
                                e.buffer = this.buffer;
                                e.offset = this.position;
                                e.length = (this.length - this.position);
                                this.listener.onEvent(this.productType, 5, e);
                                break;
                            }
                            case 10: {
                                int error = readInt();
                                // A negative code is a login rejection. The rest of the body
                                // becomes the message, loggedIn is cleared, the loop stops, and
                                // quitWait holds back the final disconnect by 600 ms.
                                if (error < 0) {
                                    this.message = ByteUtil.readString(this.buffer, this.position, this.length);
                                    loopFlag = false;
                                    this.loggedIn = false;

                                    quitWait = 600;
                                } else if ((error == 16777276) || (error == 16777277)) {
                                    this.loggedIn = true;

                                    int width = readInt();
                                    int height = readInt();
                                    int color = readInt();
                                    this.frameQueue.setFormat(height, width, color);
                                    byte[] temp = new byte[256];
                                    System.arraycopy(this.buffer, this.position, temp, 0, temp.length);
                                    this.position += temp.length;
                                    this.frameQueue.setHeader(temp);
                                    if (this.auth.isSecure()) {
                                        byte[] logonName = new byte[32];
                                        byte[] srvKey = new byte[256];
                                        byte[] iv = new byte[32];
                                        System.arraycopy(this.buffer, this.position, logonName, 0, logonName.length);
                                        this.position += logonName.length;
                                        System.arraycopy(this.buffer, this.position, srvKey, 0, srvKey.length);
                                        this.position += srvKey.length;
                                        System.arraycopy(this.buffer, this.position, iv, 0, iv.length);
                                        this.position += iv.length;
                                        byte[] sKey0 = new byte[8];
                                        byte[] sKey1 = new byte[8];
                                        byte[] cKey1 = new byte[4];
                                        byte[] piv = new byte[32];
                                        // Splits the server key block: bytes 0 to 7 and 8 to 15
                                        // are the two stream keys, bytes 16 to 19 are reversed
                                        // into cKey1 (01 02 03 04 becomes 04 03 02 01), and bytes
                                        // 20 to 51 form the packet cipher IV.
                                        System.arraycopy(srvKey, 0, sKey0, 0, 8);
                                        System.arraycopy(srvKey, 8, sKey1, 0, 8);
                                        cKey1[0] = srvKey[19];
                                        cKey1[1] = srvKey[18];
                                        cKey1[2] = srvKey[17];
                                        cKey1[3] = srvKey[16];
                                        System.arraycopy(srvKey, 20, piv, 0, 32);
                                        this.streamCipher.setKeys(sKey0, sKey1, cKey1);
                                        this.packetCipher.init(1, piv, 2, null);

                                        this.auth.setSession(logonName, iv, this.restrictions, this.channelIndex);
                                        // Both branches call startStreams, which marks the session
                                        // open and signals the waiting login; the frame queue gets
                                        // the packet cipher after either one.
                                        startStreams();
                                    } else {
                                        startStreams();
                                    }
                                    this.frameQueue.setCipher(this.packetCipher);
                                }
                                break;
                            }
                            case 11: {
                                // Wraps the rest of the body, which is the length minus the 2-byte
                                // command and the 2-byte endpoint, in an OutPacket for the frame
                                // queue. The bytes the queue produces are pushed back into the
                                // reader.
                                final int endpoint = readShort();
                                OutPacket pkt = new OutPacket();
                                pkt.id = endpoint;
                                pkt.size = (pkt.length = this.length - 4);
                                pkt.data = this.buffer;
                                pkt.offset = this.position;
                                this.frameQueue.process(pkt);
                                this.reader.unread(pkt.out, 0, pkt.outLength);
                                break;
                            }
                            case 17:
                                readShort();
                                this.input.reset();
                                break;
                            case 16: {
                                int sysFlag = readShort();
                                // sysFlag 0 gives an empty table. Otherwise each entry has a port
                                // byte, a channel byte, a 32-byte name, a 32-byte description, a
                                // flag byte and a state byte, 68 bytes in all. The table is handed
                                // to the listener as event 12.
                                ChannelTable tbl = new ChannelTable();
                                if (sysFlag == 0) {
                                    int num = 0;
                                    tbl.allocate(num);
                                } else {
                                    int num = readShort();
                                    tbl.allocate(num);
                                    for (int i = 0; i < num; i++) {
                                        tbl.ports[i] = this.buffer[(this.position++)];
                                        tbl.channels[i] = this.buffer[(this.position++)];

                                        // The arrays are 33 bytes long, so the 32 copied bytes are
                                        // followed by a zero byte when read as a C string.
                                        byte[] temp = new byte[33];
                                        System.arraycopy(this.buffer, this.position, temp, 0, 32);
                                        this.position += 32;
                                        tbl.names[i] = ByteUtil.readCString(temp, 0, 32);
                                        temp = new byte[33];
                                        System.arraycopy(this.buffer, this.position, temp, 0, 32);
                                        this.position += 32;
                                        tbl.descriptions[i] = ByteUtil.readCString(temp, 0, 32);

                                        tbl.flags[i] = this.buffer[(this.position++)];
                                        tbl.states[i] = this.buffer[(this.position++)];
                                    }
                                }

                                UiEvent e = new UiEvent();
                                e.data = tbl;

                                this.listener.onEvent(this.productType, 12, e);
                                break;
                            }
                            default:
                                // Unknown commands are printed and skipped; the loop goes on with
                                // the next packet.
                                System.out.println("unknow raw data protocol: "
                                        + command);
                        }
                        break;
                    case 5:
                        // Type 5 carries channel-stream data, which may be split across packets,
                        // so it is buffered and parsed as records.
                        bufferStream();
                        break;

                    case 13:
                        handleProtocol();
                        break;

                    default:
                        // Any other type goes to the input handler, which returns a count; the
                        // count drives the single-processor throttle at the top of the loop.
                        readCount = this.input.process(this.header, this.buffer);
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.message = "";
            AppContext.getInstance().getLogger().error(ex.getMessage());
        }
        // Signalling here releases a login still blocked in waitSignal even if the session never
        // started.
        signal();
        if (quitWait != 0)
            ByteUtil.sleep(quitWait);
        disconnect();
    }

    /**
     * Maps toolbar names, ignoring case, to command codes; an unrecognised name sends command 0.
     * It builds [4, 80, 5, cmd, 0, 0], encodes it through the frame queue with id 32896, and sends
     * it framed as a command-11 packet. It needs the frame queue that initSession creates.
     */
    private void sendTvWallCommand(String evt) {
        int command = 0;
        if (evt.equalsIgnoreCase("TB_First"))
            command = 2;
        else if (evt.equalsIgnoreCase("TB_Previous"))
            command = 3;
        else if (evt.equalsIgnoreCase("TB_Next"))
            command = 5;
        else if (evt.equalsIgnoreCase("TB_Last"))
            command = 6;
        else if (evt.equalsIgnoreCase("TB_Scan"))
            command = 4;
        else if (evt.equalsIgnoreCase("TB_Array"))
            command = 10;
        else if (evt.equalsIgnoreCase("TB_Cat5"))
            command = 12;
        else if (evt.equalsIgnoreCase("TB_OSD")) {
            command = 7;
        }
        byte[] devBuf = new byte[64];
        int buflen = 2;

        devBuf[(buflen++)] = 5;
        devBuf[(buflen++)] = (byte) command;

        devBuf[(buflen++)] = 0;

        devBuf[(buflen++)] = 0;

        devBuf[0] = (byte) (buflen - 2 & 0xFF);
        devBuf[1] = 80;

        OutPacket pkt = new OutPacket();
        pkt.data = devBuf;
        // Unlike execute case 1, the length here counts the two header bytes as well, so all six
        // bytes are encoded.
        pkt.length = buflen;
        pkt.offset = 0;
        this.frameQueue.encode(32896, pkt);
        sendPacket(pkt);
    }

    FrameQueue getFrameQueue() {
        return this.frameQueue;
    }

    /**
     * Reads 4 bytes at the cursor with ByteUtil's byte order and moves the cursor past them.
     */
    int readInt() {
        int n = ByteUtil.readInt(this.buffer, this.position);
        this.position += 4;
        return n;
    }

    /**
     * Reads 2 bytes at the cursor with ByteUtil's byte order and moves the cursor past them.
     */
    int readShort() {
        int n = ByteUtil.readShort(this.buffer, this.position);
        this.position += 2;
        return n;
    }

    /**
     * Frames an encoded packet. Bytes 0 and 1 hold outLength + 4 as the low 8 bits and the next 4
     * bits, with the type nibble and encryption bit left 0. Bytes 2 and 3 are 0 and 11, the
     * command. Bytes 4 and 5 are the id, high byte first. The payload follows. For example,
     * outLength 6 gives 0x0A 0x00 0x00 0x0B, then the id and payload, 12 bytes in all. This
     * matches how run reads command 11.
     */
    synchronized int sendPacket(OutPacket pkt) {
        int bufLen = 0;
        byte[] buffer = new byte[10 + pkt.outLength];
        int packetLen = pkt.outLength;
        buffer[(bufLen++)] = (byte) (packetLen + 4 & 0xFF);
        buffer[(bufLen++)] = (byte) (packetLen + 4 >> 8 & 0xF);
        buffer[(bufLen++)] = 0;
        buffer[(bufLen++)] = 11;
        buffer[(bufLen++)] = (byte) (pkt.id >> 8);
        buffer[(bufLen++)] = (byte) (pkt.id & 0xFF);
        System.arraycopy(pkt.out, 0, buffer, bufLen, pkt.outLength);
        bufLen += pkt.outLength;
        return send(buffer, 0, bufLen);
    }

    /**
     * Synchronized so that writes from the UI and the reader thread do not interleave, and it
     * flushes after each write. It returns the byte count, or -1 when the socket is closed or the
     * write throws.
     */
    synchronized int send(byte[] pktBuf, int offset, int length) {
        try {
            if (this.output == null) {
                return -1;
            }
            this.output.write(pktBuf, offset, length);
            this.output.flush();
            return length;
        } catch (IOException ex) {
        }
        return -1;
    }

    int readPacket(byte[] out, int length) {
        return receive(out, 0, length);
    }

    /**
     * Blocks until exactly length bytes have arrived. End of stream or any IOException gives -1,
     * which run treats as the end of the session.
     */
    int receive(byte[] in, int offset, int length) {
        try {
            this.reader.readFully(in, offset, length);
            return length;
        } catch (IOException ex) {
        }
        return -1;
    }

    /**
     * Returns the socket's local address bytes. When the peer is IPv6, it uses the address from
     * getLocalHost instead, and returns null if that lookup fails.
     */
    byte[] localAddress() {
        InetAddress addr = this.socket.getLocalAddress();

        InetSocketAddress remoteSocketAddress = (InetSocketAddress) this.socket.getRemoteSocketAddress();

        if ((remoteSocketAddress.getAddress() instanceof Inet6Address)) {
            try {
                addr = Inet4Address.getLocalHost();
            } catch (UnknownHostException ex) {
                return null;
            }
        }
        return addr.getAddress();
    }

    byte[] localAddressBytes() {
        return ByteUtil.convertAddress(localAddress());
    }

    /**
     * Installs both ciphers and passes them to the keyboard sender, so outgoing keys use the same
     * ciphers that run uses to decrypt incoming packets.
     */
    void setCiphers(StreamCipher sc, PacketCipher pc) {
        this.streamCipher = sc;
        this.packetCipher = pc;
        this.keyboard.setCiphers(this.streamCipher, this.packetCipher);
    }

    /**
     * Feature flags choose what starts. 2013 enables the display handler, 2009 selects desktop
     * mode, 2006 registers the display handler with the input state, and 2012 (outside desktop
     * mode) creates the video viewer. A new TV-wall controller is made on each call. Clearing
     * closed at the end enables disconnect and pause, and the signal releases login.
     */
    void startStreams() {
        if (loginParams.getFeatures().isEnabled(2013)) {
            this.display.enable();
        }

        if (loginParams.getFeatures().isEnabled(2009)) {
            this.desktopMode = true;
        } else {
            this.desktopMode = false;
        }

        this.tvWall = new TvWallController(this);
        if (loginParams.getFeatures().isEnabled(2006)) {
            if (DeviceManager.getInstance() == null)
                System.out.println("Error1");
            if (DeviceManager.getInstance().getInputState() == null) {
                System.out.println("Error2");
            }
            DeviceManager.getInstance().getInputState().setDisplayHandler(this.display);
        }

        if (this.desktopMode) {
            this.desktopViewer = new DesktopViewer();
            this.desktopViewer.init(this, this.frame, this.display.getFileSystem());
            this.desktopViewer.start();

        } else if (loginParams.getFeatures().isEnabled(2012)) {
            this.videoViewer = new VideoViewer();
            this.videoViewer.init(this, this.frame, this.display.getFileSystem());
        }

        this.closed = false;

        signal();
    }

    /**
     * Creates a new frame queue, input handler and user-list handler for this login and sets up
     * the display. With feature 2000, the auth handler gets the reader and startStreams waits for
     * the login reply; otherwise startStreams runs right away.
     */
    private void initSession() {
        this.frameQueue = null;
        this.frameQueue = new FrameQueue(2);
        this.display.init(this, this.frame);
        this.input = new InputHandler(this);
        this.userList = new UserListHandler(this);

        if (loginParams.getFeatures().isEnabled(2000)) {
            this.auth.start(this.reader);
        } else {
            startStreams();
        }
        ScreenUpdater.configure(false, this.keyboard.state);
    }

    /**
     * Reads a frame type and a body length, then handles the type-specific fields. It returns true
     * in every case.
     */
    private boolean handleFrame() {
        int frameType = readShort();
        int dataBodyLen = readShort();
        int readCount = 0;
        byte devIndex;
        byte seq;
        int txID;
        byte eomFlag;
        int datalen;
        switch (frameType) {
            // A fragmented message has device index, sequence, a 4-byte transaction id and an end
            // flag (7 bytes), then payload. Fragments are added to pendingData, and an end flag of
            // 1 delivers the whole message. For example, bodies of 107 and 57 bytes give 100 + 50
            // = 150 bytes. A negative payload size means the fragment is ignored.
            case 8:
                devIndex = this.buffer[(this.position++)];
                seq = this.buffer[(this.position++)];
                readCount += 2;
                txID = readInt();
                readCount += 4;
                eomFlag = this.buffer[(this.position++)];
                readCount++;

                datalen = dataBodyLen - readCount;
                if (datalen < 0)
                {
                    break;
                }
                if (this.pendingData == null) {
                    this.pendingData = new byte[datalen];
                    System.arraycopy(this.buffer, this.position, this.pendingData, 0, datalen);
                } else {
                    byte[] temp = new byte[this.pendingData.length + datalen];
                    System.arraycopy(this.pendingData, 0, temp, 0, this.pendingData.length);
                    System.arraycopy(this.buffer, this.position, temp, this.pendingData.length, datalen);
                    this.pendingData = temp;
                }
                // The cursor is moved to the end of the packet after the fragment is stored.
                this.position = (this.length - 1);
                if (eomFlag == 1) {
                    if (this.userList != null) {
                        this.userList.onMessage(devIndex, seq, txID, this.pendingData);
                    }
                    this.pendingData = null;
                }
                break;
            case 9:
                devIndex = this.buffer[(this.position++)];

                datalen = this.length - this.position;
                break;
            case 10:
                // Raw data for a device index goes to the user-list handler when one exists.
                devIndex = this.buffer[(this.position++)];
                datalen = this.length - this.position;
                if (this.userList != null) {
                    this.userList.onData(devIndex, this.buffer, this.position, datalen);
                }
                break;
            case 11:
                devIndex = this.buffer[(this.position++)];
                txID = this.buffer[(this.position++)];
                eomFlag = this.buffer[(this.position++)];
                seq = this.buffer[(this.position++)];
                int errno = readInt();
                break;
            case 12:
                devIndex = this.buffer[(this.position++)];
                readCount += 8;

                eomFlag = this.buffer[(this.position++)];
                datalen = this.buffer[(this.position++)];
                seq = this.buffer[(this.position++)];
                txID = readInt();
                break;
            case 15:
                devIndex = this.buffer[(this.position++)];
                readShort();
                seq = this.buffer[(this.position++)];
                datalen = this.buffer[(this.position++)];
                datalen = this.length - this.position;
                break;
            case 16:
                // virtualMedia is cleared first and is set again only if this option list has type
                // 23 with value 1.
                this.deviceState.virtualMedia = false;
                UiEvent e = new UiEvent();
                int type = 0;
                int value = 0;
                int videoStatus = 0;
                int videoStandard = 0;
                int videoResolution = 0;
                // Reads unsigned (type, value) byte pairs until a type of 0; the list must end
                // with that terminator. For example, 0x17 0x01 0x1D 0x01 0x00 0x00 stores option
                // 23 = 1, which sets virtualMedia, and option 29 = 1, which switches the mouse to
                // absolute mode, then stops.
                do {
                    type = this.buffer[(this.position++)] & 0xFF;
                    value = this.buffer[(this.position++)] & 0xFF;
                    readCount += 2;
                    if (type == 0)
                        break;
                    if (type == 15) {
                        putOption(type, value);
                    } else if (type == 31) {
                        // Type 31 carries three more bytes: video standard, resolution and color.
                        // They go to event 15 packed into status, value, length and offset. That
                        // event object is then reused for the closing event 1.
                        videoStatus = value;
                        videoStandard = this.buffer[(this.position++)] & 0xFF;
                        videoResolution = this.buffer[(this.position++)] & 0xFF;
                        int videoColor = this.buffer[(this.position++)] & 0xFF;
                        e = new UiEvent();
                        e.status = videoStatus;
                        e.value = videoStandard;
                        e.length = videoResolution;
                        e.offset = videoColor;
                        this.listener.onEvent(this.productType, 15, e);
                    } else
                    {
                        putOption(type, value);

                        if (type == 29) {
                            this.mouse.setAbsoluteMode(true);
                        }
                        if ((type == 23) &&
                                (value == 1)) {
                            this.deviceState.virtualMedia = true;
                        }
                    }
                }
                while (true);
                e.data = this.deviceState;
                this.listener.onEvent(this.productType, 1, e);
                break;
            case 17:
                // Standalone mode fixes the settings at 20 frames per second, 32-bit color,
                // quality 0 and full screen, then reports the device state.
                this.deviceState.standalone = 1;
                AppContext.getInstance().getSettings().setFrameRate(20);
                AppContext.getInstance().getSettings().setColorDepth(32);
                AppContext.getInstance().getSettings().setQuality(0);
                AppContext.getInstance().getSettings().setFullScreen(true);

                e = new UiEvent();
                e.data = this.deviceState;
                this.listener.onEvent(this.productType, 1, e);
                break;
            case 18:
                videoStatus = readInt();
                int videoWidth = readInt();
                int videoHeight = readInt();
                this.frameQueue.setFormat(videoWidth, videoStatus, videoHeight);
        }

        return true;
    }

    /**
     * Handles one protocol message per call. Bytes 0 and 1 give the length of what follows them,
     * high byte first, byte 2 is the type, and the payload comes after. A message longer than the
     * current packet is collected in streamBuffer over the following packets and parsed from there
     * once streamRemaining reaches 0.
     */
    void handleProtocol() {
        int pckStartPos = 0;

        int len2 = this.length - this.position;
        byte[] buf;
        int available;
        if (this.streamRemaining > 0) {
            // Copies no more than the packet holds. While bytes are still missing, the method
            // returns and waits for the next packet.
            int len = this.streamRemaining > len2 ? len2 : this.streamRemaining;
            System.arraycopy(this.buffer, this.position, this.streamBuffer, this.streamLength, len);
            this.position += len;
            this.streamLength += len;
            this.streamRemaining -= len;
            buf = this.streamBuffer;
            available = this.streamLength;
            if (this.streamRemaining > 0) {
                return;
            }
        }
        else {
            buf = this.buffer;
            available = len2;
        }

        int base = (buf == this.buffer) ? this.position : 0;
        int len1 = (buf[(base + 0)] & 0xFF) << 8 | buf[(base + 1)] & 0xFF;
        byte type = buf[(base + 2)];
        // Takes the first part of a message that does not fit. For example, len1 = 3000 with 1000
        // bytes present stores 1000 and expects 3000 - 1000 + 2 = 2002 more, reaching len1 + 2
        // bytes in all. The buffer is replaced, with 100 bytes of slack, only when it is too
        // small.
        if (available - 2 < len1) {
            if ((this.streamBuffer == null) || (this.streamBuffer.length < len1 + 2)) {
                this.streamBuffer = new byte[len1 + 100];
            }
            System.arraycopy(this.buffer, this.position, this.streamBuffer, 0, len2);
            this.streamLength = len2;
            this.streamRemaining = (len1 - len2 + 2);
            return;
        }
        byte[] devIndex = new byte[32];
        byte[] seq2 = new byte[2];
        // Until the display handler reports ready, only type -96 status messages are handled, and
        // all others are dropped.
        if ((type != -96) && (!this.display.isReady())) {
            return;
        }
        len2 = available - 3;
        // pos counts from the start of buf, which matches base only because run resets position to
        // 0 before this method runs.
        int pos = 3;
        switch (type) {
            case -96: {
                // A status message has a sub-command and, if present, a key-scan byte, which
                // defaults to -1.
                byte subCmd = buf[(pos++)];
                len2--;
                byte keyScan = -1;
                if (len2 > 0) {
                    keyScan = buf[(pos++)];
                    len2--;
                }
                this.display.onStatus(subCmd, keyScan);
                break;
            }
            case -94: {
                System.arraycopy(buf, pos, seq2, 0, 2);
                pos += 2;
                len2 -= 2;
                byte subCmd = buf[(pos++)];
                break;
            }
            // Reads a 2-byte sequence, a 2-byte index and a sub-command for onAttach.
            case -89: {
                System.arraycopy(buf, pos, seq2, 0, 2);
                pos += 2;
                len2 -= 2;
                int index = ByteUtil.readShort(buf, pos);
                pos += 2;
                len2--;
                byte subCmd = buf[pos];
                pos++;
                len2--;
                this.display.onAttach(seq2, index, subCmd);
                break;
            }
            case 33: {
                int reserved = 0;
                break;
            }
            case 35: {
                byte subCmd = buf[(pos++)];
                System.arraycopy(buf, pos, devIndex, 0,
                        devIndex.length);
                pos += devIndex.length;
                len2 -= devIndex.length;
                break;
            }
            case 36: {
                int simulatorType = ByteUtil.readInt(buf, pos);
                pos += 4;
                len2 -= 4;
                int reserved = ByteUtil.readInt(buf, pos);
                pos += 4;
                len2 -= 4;
                System.arraycopy(buf, pos, devIndex, 0,
                        devIndex.length);
                pos += devIndex.length;
                len2 -= devIndex.length;

                byte[] key1 = new byte[20];
                System.arraycopy(buf, pos, key1, 0, key1.length);
                pos += key1.length;
                len2 -= key1.length;

                byte[] option1 = new byte[32];
                System.arraycopy(buf, pos, option1, 0, option1.length);
                pos += option1.length;
                len2 -= option1.length;

                byte[] pkey1 = new byte[32];
                System.arraycopy(buf, pos, pkey1, 0, pkey1.length);
                pos += pkey1.length;
                len2 -= pkey1.length;
                break;
            }
            case 37:
                System.arraycopy(buf, pos, devIndex, 0,
                        devIndex.length);
                pos += devIndex.length;
                len2 -= devIndex.length;
                break;
            // Reads a sequence, a sub-command and a fixed 64-byte file name field ending at the
            // first zero byte (an empty name if there is none), then passes the rest as file data.
            // The name is decoded with the platform's default charset.
            case 41: {
                System.arraycopy(buf, pos, seq2, 0, 2);
                pos += 2;
                len2 -= 2;
                byte subCmd = buf[(pos++)];
                len2--;
                int strLen = 0;
                for (int i = 0; i < 64; i++) {
                    if (buf[(pos + i)] == 0) {
                        strLen = i;
                        break;
                    }
                }
                String fileName = new String(buf, pos, strLen);
                pos += 64;
                len2 -= 64;
                this.display.onFileData(seq2, subCmd, fileName, buf, pos,
                        len2);
                pos += len2;
                break;
            }
            case 45:
                System.arraycopy(buf, pos, seq2, 0, 2);
                pos += 2;
                len2 -= 2;
                this.display.onData(buf, pos, len2);
                break;
            // Reads a sequence, a reserved byte and a 4-byte result code for onResult.
            case 48: {
                System.arraycopy(buf, pos, seq2, 0, 2);
                pos += 2;
                len2 -= 2;
                byte reserved = buf[(pos++)];
                len2--;
                len2 -= 4;
                int rs = ByteUtil.readInt(buf, pos);
                pos += 4;
                this.display.onResult(seq2, reserved, rs);
                break;
            }
            case 49:
            // Types 49 and 56 share a layout: sequence, a 4-byte value, and the rest as a file
            // name. 49 reports file info and 56 reports an opened file.
            case 56: {
                System.arraycopy(buf, pos, seq2, 0, 2);
                pos += 2;
                len2 -= 2;
                len2 -= 4;
                int reserved = ByteUtil.readInt(buf, pos);
                pos += 4;
                String fileName = ByteUtil.readString(buf, pos, len2);
                if (type == 49) {
                    this.display.onFileInfo(seq2, reserved, fileName);
                    break;
                }
                if (type == 56) {
                    this.display.onFileOpened(seq2, reserved, fileName);
                }
                break;
            }
            case 50: {
                System.arraycopy(buf, pos, seq2, 0, 2);
                pos += 2;
                len2 -= 2;
                byte subCmd = buf[(pos++)];
                len2--;
                // Copies the block to the start of the shared packet buffer before passing it on;
                // System.arraycopy handles overlapping source and target correctly.
                System.arraycopy(buf, pos, this.buffer, 0, len2);
                this.display.onBlock(seq2, subCmd, this.buffer, len2);
                break;
            }
            // Reads a sequence, a 2-byte index, then 4-byte seconds and frame counts for
            // onPosition.
            case 53: {
                System.arraycopy(buf, pos, seq2, 0, 2);
                pos += 2;
                len2 -= 2;
                int index = ByteUtil.readShort(buf, pos);
                pos += 2;
                len2 -= 2;
                int seconds = ByteUtil.readInt(buf, pos);
                pos += 4;
                len2 -= 4;
                int frame = ByteUtil.readInt(buf, pos);
                pos += 4;
                this.display.onPosition(seq2, index, seconds, frame);
                break;
            }
            case 54:
                System.arraycopy(buf, pos, seq2, 0, 2);
                pos += 2;
                len2 -= 2;
                this.display.onClose(seq2);
                break;
            case 55:
                System.arraycopy(buf, pos, seq2, 0, 2);
                pos += 2;
                len2 -= 2;
                this.display.onAbort(seq2);
                break;
            case 57: {
                // Progress 0 creates the dialog and shows it only if the frame is visible. 100
                // sets full progress and disposes of the dialog. Other values show the dialog if
                // needed and update it, so they need a dialog made by an earlier 0.
                int percent = ByteUtil.readShort(buf, pos);
                pos += 2;
                switch (percent) {
                    case 0:
                        this.progressDialog = new ProgressDialog(this.frame);
                        if (this.frame.isVisible()) {
                            this.progressDialog.setVisible(true);
                            return;
                        }
                        this.progressDialog.setVisible(false);
                        return;
                    case 100:
                        this.progressDialog.setProgress(100);
                        this.progressDialog.dispose();
                        this.progressDialog = null;
                        return;
                    default:
                        if (this.frame.isVisible() && !this.progressDialog.isVisible()) {
                            this.progressDialog.setVisible(true);
                        }
                        this.progressDialog.setProgress(percent);
                        return;
                }
            }
            case 58:
            case 59: {
                // A 2-byte length precedes the string. Type 58 goes to the auth handler and type
                // 59 is shown to the user.
                int len4 = ByteUtil.readShort(buf, pos);
                pos += 2;
                String split = ByteUtil.readString(buf, pos, len4);
                if (type == 58) {
                    this.auth.handleMessage(split);
                    break;
                }
                if (type == 59) {
                    ByteUtil.showMessage(split);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Adds the packet body to channelBuffer, parses complete records from the front, and moves the
     * unparsed rest to index 0. For example, 1500 bytes holding records of 602 and 802 bytes leave
     * 96 bytes, with channelLength 96.
     */
    public void bufferStream() {
        int len = this.length - this.position;
        if (this.started == 0) {
            this.started = 1;
            ByteUtil.sleep(1000L);
        }
        System.arraycopy(this.buffer, this.position, this.channelBuffer, this.channelLength, len);
        this.channelLength += len;

        int pos = 0;
        int chewedBytes = 0;
        // A result of 0 means the next record is not yet complete, so parsing stops and waits for
        // more data.
        while (this.channelLength - pos > 2) {
            int chewed = parseChannel(this.channelBuffer, pos, this.channelLength - pos);
            if (chewed <= 0)
                break;
            pos += chewed;
            chewedBytes += chewed;
        }
        this.channelLength -= chewedBytes;
        System.arraycopy(this.channelBuffer, pos, this.channelBuffer, 0, this.channelLength);
    }

    /**
     * Parses one record: a 2-byte size, high byte first, counting the bytes after it; a 6-byte
     * header of id, command, channel, subType, flags and version; then fields for the command. It
     * returns the bytes consumed, 0 when the record is incomplete, and 2 for a size of 0. After
     * processing, it sends an acknowledgement carrying the device manager's result.
     */
    public int parseChannel(byte[] buf, int off, int len) {
        int pckStartPos = 0;
        ChannelInfo pk = new ChannelInfo();

        if (len < 2)
            return 0;
        // Masking with 0xFF00 removes sign extension from the high byte, so 0x01 0x2C gives 300.
        int size = buf[off] << 8 & 0xFF00 | buf[(off + 1)] & 0xFF;
        pckStartPos += 2;

        if (size + 2 > len)
            return 0;
        if (size == 0) {
            return pckStartPos;
        }
        // The header bytes pass through the packet buffer as scratch space, which is safe because
        // that packet's bytes are already in channelBuffer.
        System.arraycopy(buf, off + pckStartPos, this.buffer, 0, 6);
        pckStartPos += 6;

        pk.id = (this.buffer[0] & 0xFF);
        pk.command = (this.buffer[1] & 0xFF);
        pk.channel = (this.buffer[2] & 0xFF);
        pk.subType = (this.buffer[3] & 0xFF);
        pk.flags = (this.buffer[4] & 0xFF);
        pk.version = (this.buffer[5] & 0xFF);
        pk.data = null;

        // Flag bit 0x80 marks an encrypted body of size - 6 bytes. The plaintext is written back
        // so it ends where the ciphertext ended, and the cursor moves to where it begins. For
        // example, size 70 with 50 plaintext bytes gives offset 8 + 14 = 22, and the plaintext
        // ends at 72 = size + 2. If decryption fails, the body is skipped.
        if ((pk.flags & 0x80) != 0) {
            byte[] cipher = new byte[size];
            byte[] plain = new byte[size];
            int encLen = size - 6;
            System.arraycopy(buf, off + pckStartPos, cipher, 0, encLen);
            int plainLen = this.packetCipher.decrypt(cipher, encLen, plain);
            if (plainLen < 0) {
                pckStartPos += encLen;
                return pckStartPos;
            }
            pckStartPos += encLen - plainLen;

            System.arraycopy(plain, 0, buf, off + pckStartPos, plainLen);
        }
        switch (pk.command) {
            case 2:
                break;
            case 19:
                break;
            case 1:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                break;
            case 3:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.srcX = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.srcY = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                break;
            case 23:
                break;
            case 24:
                break;
            case 4:
                System.arraycopy(buf, off + pckStartPos, this.buffer, 0, 4);
                pckStartPos += 4;
                pk.mode = (this.buffer[0] & 0xFF);
                pk.red = (this.buffer[1] & 0xFF);
                pk.green = (this.buffer[2] & 0xFF);
                pk.blue = (this.buffer[3] & 0xFF);
                break;
            case 5:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                break;
            case 6:
                pk.param = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.dataLength = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                // Unlike the other data commands, command 6 checks that the declared data is all
                // present, and returns 0 to wait for more bytes if it is not.
                if (len - pckStartPos >= pk.dataLength) {
                    pk.data = new byte[pk.dataLength];
                    System.arraycopy(buf, off + pckStartPos, pk.data, 0, pk.dataLength);
                    pckStartPos += pk.dataLength;
                } else {
                    return 0;
                }
                break;
            case 7:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                break;
            case 8:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                break;
            case 9:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;

                pk.dataLength = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;

                pk.data = new byte[pk.dataLength];
                System.arraycopy(buf, off + pckStartPos, pk.data, 0, pk.dataLength);
                pckStartPos += pk.dataLength;
                break;
            case 10:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.srcX = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.srcY = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.param = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                // The four color bytes come in the order alpha, red, green, blue.
                System.arraycopy(buf, off + pckStartPos, this.buffer, 0, 4);
                pckStartPos += 4;
                pk.alpha = (this.buffer[0] & 0xFF);
                pk.red = (this.buffer[1] & 0xFF);
                pk.green = (this.buffer[2] & 0xFF);
                pk.blue = (this.buffer[3] & 0xFF);
                break;
            case 11:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                break;

            case 22:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.mode = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.format = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.dataLength = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.data = new byte[pk.dataLength];
                System.arraycopy(buf, off + pckStartPos, pk.data, 0, pk.dataLength);
                pckStartPos += pk.dataLength;
                break;
            case 13:
                System.arraycopy(buf, off + pckStartPos, this.buffer, 0, 1);
                pckStartPos++;
                pk.mode = (this.buffer[0] & 0xFF);
                break;
            case 14:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                break;
            case 25:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.mode = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.format = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.dataLength = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.data = new byte[pk.dataLength];
                System.arraycopy(buf, off + pckStartPos, pk.data, 0, pk.dataLength);
                pckStartPos += pk.dataLength;
                break;
            case 15:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;

                // This 4-byte block holds a mode byte, a format byte and a 2-byte stride.
                System.arraycopy(buf, off + pckStartPos, this.buffer, 0, 4);
                pckStartPos += 4;
                pk.mode = (this.buffer[0] & 0xFF);
                pk.format = (this.buffer[1] & 0xFF);
                pk.stride = ByteUtil.readShort(this.buffer, 2);

                pk.srcWidth = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.srcHeight = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.dataLength = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.data = new byte[pk.dataLength];
                System.arraycopy(buf, off + pckStartPos, pk.data, 0, pk.dataLength);
                pckStartPos += pk.dataLength;
                break;
            case 16:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.dataLength = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.mode = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                break;
            case 17:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;

                System.arraycopy(buf, off + pckStartPos, this.buffer, 0, 2);
                pckStartPos += 2;

                pk.mode = (this.buffer[0] & 0xFF);
                pk.format = (this.buffer[1] & 0xFF);
                pk.srcWidth = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.srcHeight = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.stride = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.stride = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 4;
                break;
            case 18:
                ExtendedInfo ext = new ExtendedInfo();
                pk.extended = ext;

                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.width = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.height = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;

                System.arraycopy(buf, off + pckStartPos, this.buffer, 0, 4);
                pckStartPos += 4;
                pk.mode = (this.buffer[0] & 0xFF);
                pk.format = (this.buffer[1] & 0xFF);
                pk.srcWidth = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.srcHeight = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.param = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.dataLength = ByteUtil.readInt(buf, off + pckStartPos);
                pckStartPos += 4;
                pk.data = new byte[pk.dataLength];
                System.arraycopy(buf, off + pckStartPos, pk.data, 0, pk.dataLength);
                pckStartPos += pk.dataLength;

                // The tag is read without moving the cursor. The cursor passes it only when the
                // version is 1 and the tag matches, so otherwise those four bytes are not counted
                // as consumed.
                int tag = ByteUtil.readInt(buf, off + pckStartPos);
                // an optional 22-byte trailer follows when tagged with 0x55AA
                if ((pk.version == 1) &&
                        (tag == 21930)) {
                    pckStartPos += 4;
                    ext.byte0 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;
                    ext.byte1 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;
                    ext.byte2 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;
                    ext.byte3 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte4 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte5 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte6 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte7 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte8 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte9 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte10 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte11 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte12 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte13 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte14 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte15 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte16 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte17 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte18 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte19 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte20 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;

                    ext.byte21 = (buf[(off + pckStartPos)] & 0xFF);
                    pckStartPos++;
                }
                break;
            case 20:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                break;
            case 21:
                pk.x = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                pk.y = ByteUtil.readShort(buf, off + pckStartPos);
                pckStartPos += 2;
                break;
            default:
                // For unknown commands the whole record is consumed, so parsing carries on with
                // the next record.
                pckStartPos = size + 2;
                break;
        }

        int len1;
        try {
            // An exception from the device manager is logged and treated as -1, which means no
            // acknowledgement is sent.
            len1 = DeviceManager.getInstance().process(pk);
        } catch (Exception ex) {
            AppContext.getInstance().getLogger().error(ex.getMessage());
            len1 = -1;
        }

        // Sends a 14-byte acknowledgement: [12, 16, 0, 10, id, 12], the low 16 bits of the result,
        // two zero bytes, then the full result high byte first. For example, 300 gives 0x01 0x2C
        // and 00 00 01 2C. Byte 1 (16) gives header type 1 with no encryption.
        if (len1 >= 0) {
            byte[] buf1 = new byte[20];
            int bf1Len = 10;
            buf1[0] = (byte) (bf1Len + 2);

            buf1[1] = 16;

            buf1[2] = 0;

            buf1[3] = (byte) bf1Len;

            buf1[4] = (byte) pk.id;

            buf1[5] = 12;

            buf1[6] = (byte) (len1 >> 8 & 0xFF);
            buf1[7] = (byte) (len1 & 0xFF);
            buf1[8] = 0;
            buf1[9] = 0;
            buf1[10] = (byte) (len1 >> 24 & 0xFF);
            buf1[11] = (byte) (len1 >> 16 & 0xFF);
            buf1[12] = (byte) (len1 >> 8 & 0xFF);
            buf1[13] = (byte) (len1 & 0xFF);

            send(buf1, 0, 14);
        }
        return pckStartPos;
    }

    /**
     * Handles device commands by sub-command: mapping, opening, closing or refreshing a channel,
     * updating or moving a channel, and GPS reports. It returns true in every case.
     */
    private boolean handleDeviceCmd() {
        int cmd = readShort();
        switch (cmd) {
            case 4:
                int pkt_adaptor = readShort();
                int end = DeviceManager.getInstance().mapChannel(pkt_adaptor);
                break;
            case 0:
            case 2:
            case 5:
                int chlIdx = readShort();
                // A negative channel index is ignored.
                if (chlIdx < 0) {
                    break;
                }
                int portIdx = DeviceManager.getInstance().mapChannel(chlIdx);

                if (cmd == 0) {
                    // Only the low 16 bits are compared. 65534 and 65533 raise event 4 with status
                    // 10 and 0, and 65532 ends the session; any other value opens the mapped port.
                    // These events pass portIdx, not productType, as the first argument.
                    if ((portIdx & 0xFFFF) == 65534) {
                        UiEvent e = new UiEvent();
                        e.status = 10;
                        this.listener.onEvent(portIdx, 4, e);
                    } else if ((portIdx & 0xFFFF) == 65533) {
                        UiEvent e = new UiEvent();
                        e.status = 0;
                        this.listener.onEvent(portIdx, 4, e);
                    } else if ((portIdx & 0xFFFF) == 65532) {
                        disconnect();
                    } else {
                        DeviceManager.getInstance().openChannel(portIdx);
                    }
                }

                if (cmd == 2) {
                    DeviceManager.getInstance().closeChannel(portIdx);
                }

                if (cmd == 5)
                    DeviceManager.getInstance().refreshChannel(portIdx);
                break;
            case 1:
            case 3:
                chlIdx = readShort();
                int subCmd = readShort();
                int data1 = readShort();
                int data2 = readShort();
                int data3 = readShort();
                // If any of the five fields is negative, the command is dropped. Command 1 updates
                // the port and command 3 moves it.
                if ((chlIdx < 0) || (subCmd < 0) || (data1 < 0) || (data2 < 0)
                        || (data3 < 0)) {
                    break;
                }
                portIdx = DeviceManager.getInstance().mapChannel(chlIdx);
                if (cmd == 1)
                    DeviceManager.getInstance().updateChannel(portIdx, subCmd, data1,
                            data2, data3);
                if (cmd == 3)
                    DeviceManager.getInstance().moveChannel(portIdx, subCmd, data1,
                            data2, data3);
                break;
            case 7:
                chlIdx = readShort();
                portIdx = DeviceManager.getInstance().mapChannel(chlIdx);

                int h_m = readShort();
                int h_l = readShort();
                // Each coordinate is a whole part plus hundredths, divided by 100. For example,
                // 12130 and 50 give (12130 + 0.5) / 100 = 121.305.
                float gpsLongitude = (float) (h_m + h_l * 0.01D) / 100.0F;

                h_m = readShort();
                h_l = readShort();
                float gpsLatitude = (float) (h_m + h_l * 0.01D) / 100.0F;

                int gpsSpeed = readShort();
                int gpsDirection = readShort();
                int gpsAlt = readShort();
                int gpsNSsize = readShort();
                String gpasNS = null;
                try {
                    // The N/S indicator is gpsNSsize bytes read at the cursor as ISO-8859-1. On a
                    // decoding error it stays null and is passed on as null.
                    gpasNS = new String(this.buffer, this.position, gpsNSsize, "ISO-8859-1");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }

                DeviceManager.getInstance().updateGps(gpsLongitude, gpsLatitude,
                        gpsSpeed, gpsDirection, gpsAlt, gpasNS);

                break;
            case 6:
                break;
        }

        return true;
    }

    /**
     * Reads a 6-byte header (dongle, cmd and four data bytes) into vmData and points vmData at the
     * rest of the packet. Commands 1, 3, 4 and 6 use videoViewer, which startStreams creates only
     * outside desktop mode with feature 2012.
     */
    private void handleStorage() {
        byte[] buf = this.buffer;
        int pktlen = this.length - this.position;

        int pos = this.position;
        this.vmData.dongle = buf[pos];
        this.vmData.cmd = buf[(pos + 1)];
        this.vmData.sdata1 = buf[(pos + 2)];
        this.vmData.sdata2 = buf[(pos + 3)];
        this.vmData.cdata1 = buf[(pos + 4)];
        this.vmData.cdata2 = buf[(pos + 5)];
        int len2 = pktlen - 6;
        int pos2 = pos + 6;

        this.vmData.buf = buf;
        this.vmData.startpos = pos2;
        this.vmData.len = len2;
        this.vmData.netfilesys2 = this.display.getFileSystem();
        int sector_count;
        switch (this.vmData.cmd) {
            case 1:
                // Both read and write payloads start with a 4-byte start sector and a 4-byte
                // sector count; only write stores the count in vmData.
                int start_sector = ByteUtil.readInt(buf, pos2);
                pos2 += 4;

                sector_count = ByteUtil.readInt(buf, pos2);

                this.vmData.sector_id = start_sector;

                this.vmData.trace();
                this.videoViewer.read(this.vmData);
                break;
            case 3:
                start_sector = ByteUtil.readInt(buf, pos2);
                pos2 += 4;

                sector_count = ByteUtil.readInt(buf, pos2);

                this.vmData.sector_id = start_sector;
                this.vmData.sector_count = sector_count;
                this.videoViewer.write(this.vmData);
                break;
            case 4:
                this.videoViewer.query(this.vmData);
                break;
            case 5:
                // The state byte is at offset 7 of the payload. 0 means no media (state 0, mode
                // 0), 1 means state 1 mode 0, 2 means state 1 mode 1, and other values leave the
                // state as it was. In every case the listener gets event 1.
                int dongle = buf[(pos2 + 7)];
                switch (dongle) {
                    case 0:
                        this.deviceState.mediaState = 0;
                        this.deviceState.mediaMode = 0;
                        break;
                    case 1:
                        this.deviceState.mediaState = 1;
                        this.deviceState.mediaMode = 0;
                        break;
                    case 2:
                        this.deviceState.mediaState = 1;
                        this.deviceState.mediaMode = 1;
                }

                UiEvent e = new UiEvent();
                e.data = this.deviceState;
                this.listener.onEvent(this.productType, 1, e);
                break;
            case 6:
                byte used = buf[pos2];

                this.videoViewer.setState(this.vmData, used);
        }
    }

    /**
     * Reads a command byte and three parameter bytes. 9 is a device status update, 10 raises event
     * 14, and anything else passes the rest of the body to the desktop viewer. Branch 9 and the
     * last branch need desktopViewer, which exists only in desktop mode.
     */
    private void handleControl() {
        byte[] buf = this.buffer;
        int pktlen = this.length - this.position;

        int pos = this.position;
        this.vmData.cmd = buf[pos];
        this.vmData.param1 = buf[(pos + 1)];
        this.vmData.param2 = buf[(pos + 2)];
        this.vmData.param3 = buf[(pos + 3)];

        if (this.vmData.cmd == 9) {
            this.vmData.dongle = this.vmData.param1;
            this.dongle = this.vmData.param1;

            // Clearing bits 2 and 3 leaves the media mode in the low nibble. For example, param2 =
            // 0x26 gives 0x22, so state 1 and mode 1. Bit 2 is set, so mediaState becomes 2; bit 3
            // is clear, so there is no hardware control. The high nibble is 2, so highSpeed is 1
            // and speed is 2 & 3 = 2.
            int data = this.vmData.param2 & 0xFFFFFFF3;
            switch (data & 0xF) {
                case 0:
                    this.deviceState.mediaState = 0;
                    this.deviceState.mediaMode = 0;
                    break;
                case 1:
                    this.deviceState.mediaState = 1;
                    this.deviceState.mediaMode = 0;
                    break;
                case 2:
                    this.deviceState.mediaState = 1;
                    this.deviceState.mediaMode = 1;
            }

            if ((this.vmData.param2 & 0x4) != 0) {
                this.deviceState.mediaState = 2;
            }

            boolean hwctrl = false;
            if ((this.vmData.param2 & 0x8) != 0) {
                hwctrl = true;
            }

            if ((this.vmData.param2 >> 4 & 0xF) == 2) {
                this.deviceState.highSpeed = 1;
            } else {
                this.deviceState.highSpeed = 0;
            }

            this.desktopViewer.devices.speed = (this.vmData.param2 >> 4 & 0x3);
            this.desktopViewer.devices.hardwareControl = hwctrl;
            UiEvent e = new UiEvent();
            e.data = this.deviceState;
            this.listener.onEvent(this.productType, 1, e);
        } else if (this.vmData.cmd == 10) {
            UiEvent e = new UiEvent();
            e.status = this.vmData.param2;
            e.value = this.vmData.param3;

            this.listener.onEvent(this.productType, 14, e);
        } else {
            int pos2 = pos + 4;
            int len2 = pktlen - 4;
            this.vmData.buf = buf;
            this.vmData.startpos = pos2;
            this.vmData.len = len2;
            this.vmData.netfilesys2 = this.display.getFileSystem();
            this.desktopViewer.handle(this.vmData);
        }
    }

    /**
     * Handles TV-wall sub-commands: add window (3), remove window (4), open session (6), close
     * session (7) and update session state (8). Others are printed. Exceptions are logged, and the
     * method returns true in every case.
     */
    private boolean handleTvWall() {
        TvWallInfo wallInfo = new TvWallInfo();
        try {
            int subCmd = readShort();

            switch (subCmd) {
                case 3:
                    wallInfo.x = readShort();
                    wallInfo.y = readShort();
                    wallInfo.width = readShort();
                    wallInfo.height = readShort();
                    wallInfo.id = readShort();
                    wallInfo.type = readShort();
                    wallInfo.mode = readShort();

                    wallInfo.rows = readShort();
                    wallInfo.columns = readShort();
                    wallInfo.enabled = readShort();
                    wallInfo.index = readShort();
                    wallInfo.count = readShort();
                    // A disabled window is recorded with 0 rows and 0 columns.
                    if (wallInfo.enabled == 0) {
                        wallInfo.columns = 0;
                        wallInfo.rows = 0;
                    }
                    int transferDataLength = readShort();
                    // A name length outside 0 to 1000 drops the whole window. A length of 0 gives
                    // an empty name.
                    if ((transferDataLength < 0) || (transferDataLength > 1000))
                        break;
                    if (transferDataLength > 0) {
                        byte[] dstBuf = new byte[transferDataLength];
                        System.arraycopy(this.buffer, this.position, dstBuf, 0,
                                transferDataLength);
                        wallInfo.name = ByteUtil.readCString(dstBuf, 0,
                                transferDataLength);
                    } else {
                        wallInfo.name = "";
                    }
                    this.tvWall.addWindow(wallInfo);
                    break;
                case 6:
                    // Open and close start with four shorts that are skipped. Open sets state 1
                    // and marks the wall active; close sets state 2, resets the title and marks it
                    // inactive. The listener hears about both.
                    int relay1 = readShort();

                    int relay2 = readShort();
                    int relayItems1 = readShort();
                    int relayItems2 = readShort();
                    this.session.state = 1;
                    this.input.prepare();
                    this.listener.onSession(this.productType, this.session);
                    this.tvWall.open();
                    this.frame.setTitle(this.input.getTitle());
                    this.wallActive = true;
                    break;
                case 7:
                    relay1 = readShort();

                    relay2 = readShort();
                    relayItems1 = readShort();
                    relayItems2 = readShort();
                    this.session.state = 2;
                    this.listener.onSession(this.productType, this.session);
                    this.tvWall.close();
                    this.frame.setTitle("Remote View: ");
                    this.wallActive = false;
                    break;
                case 8:
                    relay1 = readShort();

                    relay2 = readShort();
                    relayItems1 = readShort();
                    relayItems2 = readShort();

                    int cur = readShort();

                    this.session.state = 0;

                    // Bit 0 of cur sets active and bit 1 sets visible, so cur = 3 gives both.
                    // osType comes from option 15 as stored by handleFrame, or 0 if it is absent.
                    if ((cur & 0x1) > 0)
                        this.session.active = true;
                    else {
                        this.session.active = false;
                    }

                    if ((cur & 0x2) > 0)
                        this.session.visible = true;
                    else {
                        this.session.visible = false;
                    }

                    if (hasFeature(24))
                        this.session.option = 1;
                    else {
                        this.session.option = 0;
                    }

                    Integer os = (Integer) this.options.get(new Integer(15));
                    this.session.osType = 0;
                    if (os != null) {
                        this.session.osType = os.intValue();
                    }
                    this.listener.onSession(this.productType, this.session);
                    this.tvWall.configure(this.session.active, this.session.visible, this.session.layout);
                    break;
                case 4:
                    wallInfo.x = readShort();
                    wallInfo.y = readShort();
                    wallInfo.width = readShort();
                    wallInfo.height = readShort();
                    wallInfo.id = readShort();
                    // Removes windows by the region built from the five shorts just read.
                    int count = this.tvWall.removeWindow(wallInfo.getRegion());

                    break;
                case 5:
                default:
                    System.out.println("Unknow tvwall command:" + subCmd);
            }
        } catch (Exception ex) {
            AppContext.getInstance().getLogger().error(ex.getMessage());
        }

        return true;
    }

    /**
     * Reports whether a TV-wall session is open: sub-command 6 sets it, and sub-command 7 and
     * resetState clear it.
     */
    public boolean isWallActive() {
        return this.wallActive;
    }
}
