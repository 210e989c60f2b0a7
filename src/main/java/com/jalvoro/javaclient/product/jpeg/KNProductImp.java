/*
 * Drives one remote-console session over TCP. handleMessage resets state, logs in either over a
 * separate ProductConnection stream or on the main socket, calls initSession, starts run on a
 * receiver thread and blocks in awaitSignal until run reaches startSession or exits. run reads
 * framed packets into recvBuffer, decrypts flagged ones and routes them by type and command to the
 * layer, dongle, TV-wall, control and drawing handlers; other types go to VideoMessageHandler.
 * Outgoing input from sendCommand, sendValue and handleMouse goes through PacketSender, KeySender
 * or writeBytes, which shares this instance's lock with sendPacket. reset clears per-session state
 * between connections.
 */
package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.AudioFrame;
import com.jalvoro.javaclient.BufferedStreamReader;
import com.jalvoro.javaclient.CipherEngine;
import com.jalvoro.javaclient.ConnectionInfo;
import com.jalvoro.javaclient.ClientSettings;
import com.jalvoro.javaclient.CommandMessage;
import com.jalvoro.javaclient.ConnectRequest;
import com.jalvoro.javaclient.CounterModeCipher;
import com.jalvoro.javaclient.ExtInfo;
import com.jalvoro.javaclient.FileInfo;
import com.jalvoro.javaclient.HotkeyManager;
import com.jalvoro.javaclient.VideoSize;
import com.jalvoro.javaclient.KeyDeriver;
import com.jalvoro.javaclient.KeySequenceMatcher;
import com.jalvoro.javaclient.LayerManager;
import com.jalvoro.javaclient.Localizer;
import com.jalvoro.javaclient.RequestMessage;
import com.jalvoro.javaclient.Packet;
import com.jalvoro.javaclient.PacketQueue;
import com.jalvoro.javaclient.PortInfo;
import com.jalvoro.javaclient.ProgressDialog;
import com.jalvoro.javaclient.ScanSettings;
import com.jalvoro.javaclient.SettingsRecord;
import com.jalvoro.javaclient.TableData;
import com.jalvoro.javaclient.UiEvent;
import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.VideoDisplay;
import com.jalvoro.javaclient.ViewerFrame;
import com.jalvoro.javaclient.VirtualDriveManager;
import com.jalvoro.javaclient.KeyEventMessage;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.BufferedInputStream;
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
 * Runnable so that startReceiver can hand this same instance to a thread or pool; run and the
 * private handlers it calls execute on that receiver thread and share its parse cursor.
 */
public class KNProductImp implements ViewerFrame, Runnable {

    /**
     * Channel index set by switchChannel and passed as the first argument of most listener
     * callbacks.
     */
    int mode;
    /**
     * ResponseParser created by switchChannel from the server id; refresh drops it and getStatus
     * returns it, so it is null before the first switchChannel.
     */
    private ScanSettings surface;
    /**
     * Returned by getHostName as the last error: set to "Login failed." at the start of
     * handleMessage, replaced by the server's text on a negative login status, and emptied on
     * success or on an exception in run.
     */
    private String errorMessage;
    /**
     * Connection request of the current login; many methods test its feature switches, so they
     * need handleMessage to have stored it first.
     */
    ConnectRequest loginParams;
    private Socket socket;
    private BufferedStreamReader packetReader;
    private DataOutputStream outputStream;
    /**
     * True until startSession completes; disconnect and stop return early while it is set, which
     * also makes disconnect do its work only once per session.
     */
    private boolean stopped;
    VideoDisplay listener;
    /**
     * Updated by option lists and dongle status commands and published to the listener as the
     * payload of event 1.
     */
    SettingsRecord dongleState;
    /**
     * Created in initSession and configured from the login reply; it encodes sendTransportButton
     * packets and decodes command 11 packets.
     */
    private PacketQueue packetQueue;
    Vector pending;
    /**
     * width and height are what isConnected sends to the device; reset zeroes offset, width and
     * height.
     */
    private VideoSize counters;
    JFrame frame;
    /**
     * Holds one packet payload at a time; the header length field has at most 11 bits (2047
     * bytes), so a payload always fits. It is overwritten by every packet and also reused as
     * scratch space by parseMessage and control type 50, so anything handed out that points into
     * it is valid only until the next read.
     */
    private byte[] recvBuffer = new byte[10240];
    /**
     * The two-byte header read before each payload: length bits, a type nibble and the encryption
     * bit.
     */
    private byte[] headerBuf = new byte[2];
    /**
     * Parse cursor into recvBuffer; run sets it to 0 for each packet and readShort and readInt32
     * advance it.
     */
    private int readPos;
    /**
     * Length of the current payload, replaced by the decrypted length when the packet was
     * encrypted.
     */
    private int packetLen;
    /**
     * Reused for every dongle command; it points into recvBuffer instead of holding a copy of the
     * payload.
     */
    VMDataStruct vmData;
    int dongleId;
    NetDisk netDisk;
    /**
     * Performs the login calls and the optional pre-login stream; reset restarts it for each
     * connection.
     */
    ProductConnection auth;
    /**
     * Twelve bytes built by switchChannel and used to seed the KeyDeriver in handleMessage.
     */
    byte[] key;
    /**
     * cipher and crypto are installed through setCrypto and initialised from the login reply; run
     * and parseMessage use them for encrypted payloads, and reset sets both back to null.
     */
    CounterModeCipher cipher;
    CipherEngine crypto;
    private VideoMessageHandler display;
    /**
     * Set by setMousePosition and cleared by start; command 7 resends the resolution only while it
     * is true.
     */
    boolean displayActive;
    private ProtocolHandler router;
    /**
     * Option id to value map filled from the server's option lists; isSupported, sendCommand 14
     * and the TV-wall settings read it.
     */
    Map options;
    PacketSender inputSender;
    KeySender sender;
    /**
     * Progress dialog driven by control type 57; it exists only between progress value 0 and
     * progress value 100.
     */
    private ProgressDialog settingsDialog;
    /**
     * startSession creates viewer when viewerMode is set, or overlay when it is not and feature
     * 2012 is enabled; the dongle handlers and receiveData pick one of them by the same mode.
     */
    KNVMCommandSender overlay;
    DeviceProtocol viewer;
    /**
     * Reused for every TV-wall state update sent to the listener; its type field tells which
     * update it is.
     */
    KeyEventMessage callState;
    TvWallController tvWall;
    boolean viewerMode;
    /**
     * Set by run from the login reply and returned by handleMessage once the receiver has
     * signalled.
     */
    boolean loggedIn;
    /**
     * lock and signaled form a one-shot handshake: handleMessage clears signaled, starts the
     * receiver and waits, and startSession or the end of run sets it and notifies.
     */
    final Object lock = new Object();
    boolean signaled;

    /**
     * Bit mask parsed from the login parameters; bits 1, 2, 4, 8 and 16 switch off particular ids
     * in isSupported, and the mask is also passed to the login calls.
     */
    int flags;
    /**
     * Zero-based TV channel parsed from the login request, or -1 when none was given.
     */
    int tvChannel;
    boolean tvwallActive;

    long lastTime;
    /**
     * Processor count measured by startThread; a value of 1 makes run yield between packets while
     * the display reports it is busy.
     */
    int cpuCount;

    /**
     * Toggled by sendCommand 15; while true, display streaming is on and mouse presses are
     * recorded with the virtual drive manager.
     */
    boolean mouseHeld;
    FileInfo sessionInfo;
    /**
     * Chunks of a raw-data sub-8 transfer, collected until the chunk marked last arrives.
     */
    byte[] pendingData;
    /**
     * pendingBuf, pendingOff and pendingRemain reassemble a type-13 control message spanning
     * several packets: pendingOff bytes are held and pendingRemain more are still awaited.
     */
    byte[] pendingBuf;
    int pendingOff;
    int pendingRemain;
    /**
     * textBuf, textLen and textReady gather type-5 payloads into a byte stream that parseMessage
     * consumes one whole message at a time; textReady makes only the first such payload wait a
     * second.
     */
    byte[] textBuf;
    int textLen;
    int textReady;

    /**
     * Creates the long-lived helpers once; per-session fields are cleared later by reset, which
     * every connect, channel switch and disconnect calls.
     */
    public KNProductImp() {
        this.surface = null;
        this.errorMessage = "";
        this.dongleState = new SettingsRecord();
        this.packetQueue = null;
        this.pending = new Vector();
        this.counters = new VideoSize();
        this.vmData = new VMDataStruct();
        this.netDisk = new NetDisk();
        this.auth = new ProductConnection(this);
        this.displayActive = false;
        this.options = new LinkedHashMap();
        this.sender = new KeySender(this);
        this.callState = new KeyEventMessage();

        this.flags = 0;
        this.tvChannel = -1;
        this.tvwallActive = false;

        this.lastTime = -1L;
        this.cpuCount = 1;

        this.mouseHeld = false;
        this.sessionInfo = new FileInfo();
        this.pendingOff = 0;
        this.pendingRemain = 0;
        this.textBuf = new byte[512000];
        this.textLen = 0;
        this.textReady = 0;
    }

    /**
     * Returns the object to its pre-login state; called by switchChannel, refresh, handleMessage
     * and disconnect.
     */
    private void reset() {
        this.lastTime = -1L;
        this.errorMessage = "";
        this.dongleState.unlock();
        this.pending.clear();
        // c and d both alias counters, so these three stores clear offset, width and height of the
        // same object.
        VideoSize c = this.counters;
        VideoSize d = this.counters;
        this.counters.offset = 0;
        d.width = 0;
        c.height = 0;
        this.packetQueue = null;
        this.packetLen = 0;
        this.readPos = 0;
        this.cipher = null;
        this.crypto = null;
        this.auth.reset();
        this.textLen = 0;
        this.pendingOff = 0;
        this.pendingRemain = 0;
        this.tvwallActive = false;

        // After the clear, options 25 and 26 are stored as 0 explicitly, because isSupported
        // treats an id below 1000 with no entry as supported.
        this.options.clear();
        this.setOption(25, 0);
        this.setOption(26, 0);
        Localizer.getInstance().setMode(1);
        this.sessionInfo.reset();
    }

    /**
     * Prepares a new connection on channel i: the device's server id, or 0xFFFF in debug mode,
     * builds the ResponseParser, the session is marked stopped, key is rebuilt and session state
     * cleared.
     */
    @Override
    public void switchChannel(int i) {
        this.mouseHeld = false;
        this.viewerMode = true;
        this.mode = i;
        int x = AppContext.getInstance().getDeviceTag().getServerId();
        if (AppContext.isDebug()) {
            x = '\uFFFF';
        }

        this.surface = new ResponseParser(x);
        this.stopped = true;
        this.key = new byte[12];
        // Each key byte j combines two hexadecimal characters of the string, the one at 11+j as
        // low nibble and the one at 23+j as high nibble; digits and uppercase A to F are first
        // turned into 0 to 15. For example characters '3' and '5' give 3 + (5 << 4) = 0x53.
        String s = "CLSIDACS9K#00112233445566778899aabbccddeeff";
        for (int j = 0; j < 12; ++j) {
            int k = s.charAt(11 + j);
            int l = s.charAt(23 + j);
            if (k >= 48 && k <= 57) {
                k -= 48;
            }
            if (k >= 65 && k <= 70) {
                k = 10 + k - 65;
            }
            if (l >= 48 && l <= 57) {
                l -= 48;
            }
            if (l >= 65 && l <= 70) {
                l = 10 + l - 65;
            }
            this.key[j] = (byte) (k + (l << 4));
        }
        this.reset();
    }

    /**
     * Uses the text last reported through VideoMessageHandler and falls back to "Remote View" when
     * it is empty; display is created in initSession, so this needs a connection attempt to have
     * reached that point.
     */
    @Override
    public String getTitle() {
        if (this.display.lastText.length() > 0) {
            return this.display.lastText;
        }
        return "Remote View";
    }

    /**
     * Drops the ResponseParser as well as session state, so getStatus returns null until the next
     * switchChannel.
     */
    public void refresh() {
        this.surface = null;
        this.reset();
    }

    public ScanSettings getStatus() {
        return this.surface;
    }

    public String getHostName() {
        return this.errorMessage;
    }

    public void setDisplay(VideoDisplay videodisplay) {
        this.listener = videodisplay;
    }

    public void attachFrame(JFrame jframe) {
        this.frame = jframe;
    }

    /**
     * Reports every feature id as available; per-id availability is decided by isSupported
     * instead.
     */
    public boolean hasFeature(int i) {
        return true;
    }

    /**
     * Records a server option. Id 33 is also mirrored to the preferences' active flag, any nonzero
     * value meaning active.
     */
    private void setOption(int i, int j) {
        this.options.put(new Integer(i), new Integer(j));
        if (i == 33) {
            int k = j;
            ClientSettings pb = AppContext.getInstance().getPreferences();
            if (k != 0) {
                pb.setActive(true);
            } else {
                pb.setActive(false);
            }
        }
    }

    /**
     * Decides per id in a fixed order: 1004 and 1006 are always true; set bits in flags then force
     * particular ids false; id 24 needs an explicit nonzero option; other ids below 1000 use their
     * stored option when present and a built-in default otherwise; ids of 1000 and above are
     * false.
     */
    @Override
    public boolean isSupported(int i) {
        if (i == 1004) {
            return true;
        }
        if (i == 1006) {
            return true;
        }
        // Because this runs before the option lookup, a flag bit wins over a stored option: flags
        // bit 1 makes 200 false even when option 200 is 1. Bit 4 disables both 9 and 16, so flags
        // = 6 turns off 11, 9 and 16.
        if (this.flags != 0) {
            if (i == 200 && (this.flags & 1) != 0) {
                return false;
            }
            if (i == 11 && (this.flags & 2) != 0) {
                return false;
            }
            if (i == 9 && (this.flags & 4) != 0) {
                return false;
            }
            if (i == 16 && (this.flags & 4) != 0) {
                return false;
            }
            if (i == 4 && (this.flags & 8) != 0) {
                return false;
            }
            if (i == 201 && (this.flags & 16) != 0) {
                return false;
            }
        }
        if (i == 24) {
            Integer integer = (Integer) this.options.get(new Integer(i));
            if (integer == null) {
                return false;
            }
            if (integer.intValue() == 0) {
                return false;
            }
            return true;
        }
        // A stored option for the id decides alone, nonzero meaning supported; the defaults below
        // apply only to ids the server never sent.
        if (i < 1000) {
            Integer integer = (Integer) this.options.get(new Integer(i));
            if (integer != null) {
                if (integer.intValue() != 0) {
                    return true;
                }
                return false;
            }

            if (i == 34) {
                return false;
            }
            // Id 100 follows ids 18 to 22: it is supported if any of them is, for instance when
            // option 19 is stored as 1, even though each of 18 to 22 defaults to false.
            if (i == 100) {
                if (!isSupported(18) && !isSupported(19)
                        && !isSupported(20) && !isSupported(21)
                        && !isSupported(22)) {
                    return false;
                }
                return true;
            }

            if (i == 18 || i == 19 || i == 20 || i == 21 || i == 22) {
                return false;
            }

            if (i == 28) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public JDialog createDialog(int type, JFrame owner) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Setting the flag before notifying lets a caller that has not started waiting yet still see
     * the signal.
     */
    public void signal() {
        synchronized (this.lock) {
            this.signaled = true;
            this.lock.notify();
        }
    }

    /**
     * Loops on the flag to ignore spurious wake-ups; an interrupt ends the wait early with only a
     * printed stack trace.
     */
    public void awaitSignal() {
        synchronized (this.lock) {
            try {
                while (!this.signaled) {
                    this.lock.wait();
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Chooses between a pooled and a plain receiver thread; both run this instance's run method.
     */
    void startReceiver(Socket socket) throws SocketException {
        if (AppContext.isMultiCore()) {
            this.startPool(socket);
        } else {
            this.startThread(socket);
        }
    }

    /**
     * Runs the receiver loop on a fixed pool sized to the processor count; only this one task is
     * submitted and cpuCount keeps its current value on this path.
     */
    void startPool(Socket socket) {
        ArrayList<Future<?>> futureList = new ArrayList<>();
        java.util.concurrent.ExecutorService pool = Executors
                .newFixedThreadPool(Runtime.getRuntime()
                        .availableProcessors());
        futureList.add(pool.submit(this));
    }

    /**
     * On a single-processor machine the socket receive buffer is cut to 2048 bytes and the
     * receiver thread runs one priority step below its creator; run also yields more in that case.
     */
    void startThread(Socket socket) throws SocketException {
        Thread t = new Thread(this);
        this.cpuCount = ManagementFactory.getOperatingSystemMXBean()
                .getAvailableProcessors();
        if (this.cpuCount == 1) {
            socket.setReceiveBufferSize(2048);
            t.setPriority(t.getPriority() - 1);
        }
        t.start();
    }

    /**
     * Performs a full connect and returns whether login succeeded. Any exception, such as a
     * non-numeric port, flags or channel string, is logged and yields false. On success the result
     * comes only after the receiver has signalled and a further 500 ms pause.
     */
    public boolean handleMessage(ConnectRequest connectionInfo) {
        try {
            this.reset();
            if (connectionInfo.getFeatures().isFeatureEnabled(2014)) {
                KeySequenceMatcher.getInstance().setOwner(this);
            }
            this.loggedIn = false;
            this.errorMessage = "Login failed.";
            this.loginParams = connectionInfo;
            String s = connectionInfo.getHost();
            int port = Integer.parseInt(connectionInfo.getPort());
            String user = connectionInfo.getUser();
            String password = connectionInfo.getPassword();
            String disk = connectionInfo.getDisk();
            String flagValue = connectionInfo.getFlags();
            this.flags = 0;
            if (flagValue != null && flagValue.length() > 0) {
                this.flags = Integer.parseInt(flagValue);
            }
            this.tvChannel = -1;
            String channel = connectionInfo.getChannel();
            if (channel != null && channel.length() > 0) {
                // The request's channel is one-based: "3" becomes 2 here, while an empty or
                // missing value leaves -1.
                this.tvChannel = Integer.parseInt(channel) - 1;
            }

            boolean loginDone = false;
            String tail = "8B5UM7030FEYKMPE2B32";
            // The derived key feeds every login call below, so key must already hold what
            // switchChannel built.
            KeyDeriver enc1 = new KeyDeriver(this.key, tail.getBytes(), (byte) 3);
            this.inputSender = new PacketSender(this, connectionInfo.getFeatures().isFeatureEnabled(2004));

            // With feature 2000 the credentials go over a separate stream opened by auth; that
            // stream is closed whether or not login succeeds, and loginDone stops the main socket
            // from logging in a second time.
            if (connectionInfo.getFeatures().isFeatureEnabled(2000)) {
                int outcome = this.auth.openStream(s, port);
                if (outcome < 0) {
                    return false;
                }
                boolean loginOk = this.auth.login(enc1, user, password, disk, this.flags, this.tvChannel);
                if (!loginOk) {
                    this.auth.stream.close();
                    return false;
                }
                this.auth.stream.close();
                loginDone = true;
            }
            InetSocketAddress addr = new InetSocketAddress(s, port);
            this.socket = new Socket();
            // The connection attempt gives up after 20 seconds; TCP_NODELAY sends small input
            // packets without Nagle delay.
            this.socket.connect(addr, 20000);
            this.socket.setTcpNoDelay(true);
            // A 32 KB buffered stream wrapped by BufferedStreamReader, which command 11 also feeds
            // with decoded bytes through appendData.
            this.packetReader = new BufferedStreamReader(
                    new DataInputStream(new BufferedInputStream(this.socket.getInputStream(), 32768)));
            // Records the resolved numeric address in sessionInfo, or the host string as given
            // when it did not resolve.
            InetAddress actual = addr.getAddress();
            if (actual != null) {
                this.sessionInfo.extension = actual.getHostAddress();
            } else {
                this.sessionInfo.extension = s;
            }
            this.outputStream = new DataOutputStream(this.socket.getOutputStream());
            // Feature 2100 always logs in with the legacy method on the main socket, even after a
            // feature-2000 login; otherwise the main socket logs in only if that has not happened
            // yet.
            if (connectionInfo.getFeatures().isFeatureEnabled(2100)) {
                boolean loginOk = this.auth.loginLegacy(enc1, user, password, disk, this.flags, this.tvChannel);
                if (!loginOk) {
                    return false;
                }
            } else if (!loginDone) {
                boolean loginOk = this.auth.login(enc1, user, password, disk, this.flags, this.tvChannel);
                if (!loginOk) {
                    return false;
                }
            }
            // initSession must create display, router and packetQueue before the receiver starts,
            // since run dispatches to them.
            this.initSession();
            this.errorMessage = "";
            // Clearing signaled before the receiver starts keeps a signal left from an earlier
            // session from ending the wait at once.
            synchronized (this.lock) {
                this.signaled = false;
            }
            this.startReceiver(this.socket);
            this.awaitSignal();
            AppUtils.sleepMillis(500L);
            return this.loggedIn;
        } catch (Exception ex) {
            AppContext.getInstance().getLogger().error(ex.getMessage());
            return false;
        }
    }

    /**
     * Close errors are ignored; the fields are nulled afterwards so writeBytes returns -1 from
     * then on.
     */
    private void closeSocket() {
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException ex) {
        }
        this.packetReader = null;
        this.outputStream = null;
        this.socket = null;
    }

    /**
     * Tears the session down once, guarded by stopped: keys are released and viewer or overlay
     * state is flushed while the socket is still open, then after a 100 ms pause the listener's
     * channel is cleared and state reset.
     */
    @Override
    public void disconnect() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        this.sender.releaseAllKeys();
        if (this.viewerMode && this.viewer != null) {
            this.viewer.reset();
        } else if (this.overlay != null) {
            this.overlay.flushBuffer();
        }
        this.closeSocket();
        AppUtils.sleepMillis(100L);
        this.listener.clear(this.mode);
        this.reset();
    }

    boolean isDisplayActive() {
        return this.displayActive;
    }

    /**
     * Marks the display active and starts video from the given point; start does the opposite and
     * sends a stop.
     */
    public void setMousePosition(Point point) {
        this.displayActive = true;
        this.display.startVideo(point);
    }

    public void start() {
        this.displayActive = false;
        this.display.sendStop();
    }

    public VideoSize getSettings() {
        return this.counters;
    }

    /**
     * Sends counters.width and counters.height to the device as two little-endian 16-bit values in
     * a type-32 display packet and always returns true. Width 1280 (0x0500) and height 1024
     * (0x0400) go out as 00 05 00 04.
     */
    public boolean isConnected() {
        int b0 = this.counters.width;
        int b1 = b0 >>> 8 & 255;
        b0 &= 255;
        int b2 = this.counters.height;
        int b3 = b2 >>> 8 & 255;
        b2 &= 255;
        byte[] bytes = new byte[]{(byte) b0, (byte) b1, (byte) b2, (byte) b3};
        this.display.sendPacket(bytes, 4, (byte) 32);
        return true;
    }

    @Override
    public int sendCommand(int command, AudioFrame cmd) {
        switch (command) {
            // Builds a 2-byte header (body length 4, then 80) and a 4-byte body 87, level, 0, 0,
            // but hands only the body starting at offset 2 to the input sender.
            case 1: {
                int level = this.display.normalizeLevel(cmd.value);
                byte[] packet = new byte[50];
                int out = 2;
                packet[out++] = 87;
                packet[out++] = (byte) level;
                packet[out++] = 0;
                packet[out++] = 0;
                packet[0] = (byte) (out - 2 & 0xFF);
                packet[1] = 80;
                this.inputSender.sendData(packet, 2, out - 2);
                break;
            }
            case 2: {
                this.sender.releaseAllKeys();
                break;
            }
            case 3: {
                this.netDisk.setMode(2);
                break;
            }
            case 4: {
                this.netDisk.setMode(cmd.option);
                break;
            }
            case 5: {
                this.inputSender.enqueueReset();
                break;
            }
            // An 11-byte frame whose first byte 9 is the length after the first two bytes; bytes 7
            // to 9 stay zero and byte 10 carries the value. The value is also saved as the audio
            // mode preference and, when a viewer exists, sent to it.
            case 6: {
                byte[] packet = new byte[11];
                int out = 0;
                packet[out++] = 9;
                packet[out++] = 0;
                packet[out++] = 0;
                packet[out++] = 6;
                packet[out++] = 0;
                packet[out++] = 7;
                packet[out++] = 7;
                packet[10] = (byte) cmd.value;
                this.writeBytes(packet, 0, packet.length);
                AppContext.getInstance().getPreferences().setAudioMode(cmd.value);
                if (this.viewer != null) {
                    this.viewer.sendByteCommand((byte) cmd.value);
                    break;
                }
                break;
            }
            case 7: {
                if (this.isDisplayActive()) {
                    this.display.sendResolution(true);
                    break;
                }
                break;
            }
            case 8: {
                this.sendTransportButton(cmd.text);
                break;
            }
            case 9: {
                return 1296122703;
            }
            case 10: {
                cmd.text = this.getTitle();
                break;
            }
            case 11: {
                cmd.text = this.display.getPortName();
                break;
            }
            // Index 0xFF means every row of the table, otherwise only row cmd.index is sent. Each
            // row adds id, version and value, and the first byte becomes the length after the two
            // leading bytes: two rows give out = 11 and packet[0] = 9. The 256-byte buffer holds
            // at most 83 rows.
            case 12: {
                TableData table = (TableData) cmd.data;
                int count = 1;
                if (cmd.index == '\u00ff') {
                    count = table.count;
                }

                byte[] packet = new byte[256];
                int out = 0;
                packet[out++] = 0;
                packet[out++] = 0;
                packet[out++] = 0;
                packet[out++] = 17;
                packet[out++] = (byte) count;
                for (int i = 0; i < count; ++i) {
                    int idx = cmd.index;
                    if (count > 1) {
                        idx = i;
                    }

                    packet[out++] = (byte) table.ids[idx];
                    packet[out++] = (byte) table.versions[idx];
                    packet[out++] = (byte) cmd.value;
                }
                packet[0] = (byte) (out - 2);

                this.writeBytes(packet, 0, out);
                break;
            }
            case 13: {
                if (this.viewer != null) {
                    this.viewer.sendChunked((byte[]) cmd.data, cmd.length);
                    break;
                }
                break;
            }
            // Looks up the option whose id is in cmd.value and writes its value back there, or -1
            // when the server never sent that option.
            case 14: {
                Integer integer = (Integer) this.options.get(new Integer(cmd.value));
                cmd.value = -1;
                if (integer != null) {
                    cmd.value = integer;
                }
                break;
            }
            // Nonzero turns mouseHeld on, which switches display streaming and makes handleMouse
            // record presses with the virtual drive manager.
            case 15: {
                if (cmd.value != 0) {
                    this.mouseHeld = true;
                } else {
                    this.mouseHeld = false;
                }
                this.display.setStreaming(this.mouseHeld);
                break;
            }
            case 104: {
                cmd.data = this.sessionInfo;
                break;
            }
            default:
        }
        return 0;
    }

    /**
     * Queues a key event. With feature 2014 the key sequence matcher may consume it first. AWT's
     * KEY_PRESSED (401) and KEY_RELEASED (402) become 0 and 1 before enqueueing; any other n
     * passes unchanged. Needs loginParams from handleMessage.
     */
    @Override
    public int sendValue(int n, int n2) {
        if (this.loginParams.getFeatures().isFeatureEnabled(2014)
                && KeySequenceMatcher.getInstance().matchKey(n, n2)) {
            return 0;
        }
        if (n == 401) {
            n = 0;
        } else if (n == 402) {
            n = 1;
        }

        this.sender.enqueue(n, n2);
        return 0;
    }

    /**
     * Translates AWT mouse events into input-sender calls and always returns 0. While the no-SD
     * layer is showing, only moves (503) and drags (506) get through.
     */
    @Override
    public int handleMouse(MouseEvent mouseEvent, int n, int n2, int n3) {
        if (LayerManager.getInstance().getNoSdLayer().isShowing()
                && mouseEvent.getID() != 503 && mouseEvent.getID() != 506) {
            return 0;
        }
        // A press (501) while mouseHeld is set records the input sender's last position before the
        // new button state is queued.
        if (mouseEvent.getID() == 501 && this.mouseHeld) {
            VirtualDriveManager.getInstance().getVMInterface()
                    .recordMousePreseed(this.inputSender.posX, this.inputSender.posY);
        }

        int n4 = mouseEvent.getModifiersEx();
        // Button masks map to bits: button 1 gives 1, button 3 gives 2 and button 2 gives 4, so a
        // press with buttons 1 and 3 down queues flags 3.
        if (mouseEvent.getID() == 501) {
            int flags = 0;
            if ((n4 & 1024) != 0) {
                flags |= 1;
            }
            if ((n4 & 2048) != 0) {
                flags |= 4;
            }
            if ((n4 & 4096) != 0) {
                flags |= 2;
            }
            this.inputSender.enqueueFlags(1, flags);
        } else if (mouseEvent.getID() == 502) {
            int button = mouseEvent.getButton();
            int flags = 255;
            if (button == 1) {
                flags &= -2;
            } else if (button == 2) {
                flags &= -5;
            } else if (button == 3) {
                flags &= -3;
            }
            this.inputSender.enqueueFlags(0, flags);
        } else if (mouseEvent.getID() == 503 || mouseEvent.getID() == 506) {
            SwingUtilities.convertPoint(mouseEvent.getComponent(),
                    mouseEvent.getPoint(), this.frame.getContentPane());
            this.inputSender.enqueueUpdate(n, mouseEvent.getX(), mouseEvent.getY(),
                    n2, n3);
        } else if (mouseEvent instanceof MouseWheelEvent) {
            int speed = ((MouseWheelEvent) mouseEvent).getWheelRotation();
            this.inputSender.enqueueSpeed(speed);
        }
        return 0;
    }

    @Override
    public int handleEvent(CommandMessage e) {
        return this.router.handleNotice(e);
    }

    /**
     * Routes virtual-media requests to viewer in viewerMode and to overlay otherwise: 1 mounts a
     * list, 2 closes (viewer only while a session runs) or asks for status, 6 copies the viewer's
     * device list out. Returns 0 for every n.
     */
    @Override
    public int receiveData(int n, VMDataStruct vMDataStruct) {
        int n2 = 0;
        switch (n) {
            case 1: {
                if (this.viewerMode) {
                    this.viewer.mountItems(vMDataStruct.vmlist,
                            vMDataStruct.disableHighSpeed);
                } else {
                    this.overlay.sendVMList(vMDataStruct.vmlist,
                            vMDataStruct.disableHighSpeed);
                }
                break;
            }
            case 2: {
                if (this.viewerMode) {
                    if (!this.stopped) {
                        this.viewer.sendClose();
                    }
                } else {
                    this.overlay.sendStatusRequest();
                }
                break;
            }
            case 6: {
                vMDataStruct.devices = this.viewer.deviceList;
                break;
            }
            default: {
                break;
            }
        }
        return n2;
    }

    public int handleData(KeyEventMessage wallState) {
        return this.tvWall.enqueue(wallState);
    }

    /**
     * Periodic idle step for a running session: gives the input sender, key sender, TV wall and
     * viewer their turn, and does nothing while stopped.
     */
    public void stop() {
        if (this.stopped) {
            return;
        }
        this.inputSender.onIdle();
        this.sender.pump();
        this.tvWall.tick();
        if (this.viewer != null) {
            this.viewer.pollIfDue();
        }
    }

    /**
     * Builds the per-session helpers after login, then clears stopped and signals handleMessage.
     * Called from initSession when feature 2000 is off, otherwise from run when a successful login
     * reply arrives.
     */
    public void startSession() {
        if (this.loginParams.getFeatures().isFeatureEnabled(2013)) {
            this.netDisk.enable();
        }

        if (this.loginParams.getFeatures().isFeatureEnabled(2009)) {
            this.viewerMode = true;
        } else {
            this.viewerMode = false;
        }

        this.tvWall = new TvWallController(this);

        if (this.loginParams.getFeatures().isFeatureEnabled(2006)) {
            if (LayerManager.getInstance() == null) {
                System.out.println("Error1");
            }
            if (LayerManager.getInstance().getNoSdLayer() == null) {
                System.out.println("Error2");
            }
            LayerManager.getInstance().getNoSdLayer().attach(this.netDisk);
        }

        // In viewer mode the device protocol is started at once with a hello; overlay needs no
        // first message.
        if (this.viewerMode) {
            this.viewer = new DeviceProtocol();
            this.viewer.initialize(this, this.frame, this.netDisk.getFileSystem());
            this.viewer.sendHello();
        } else if (this.loginParams.getFeatures().isFeatureEnabled(2012)) {
            this.overlay = new KNVMCommandSender();
            this.overlay.init(this, this.frame, this.netDisk.getFileSystem());
        }

        // stopped is cleared only after viewer or overlay has been built, so stop and disconnect
        // act on a finished session.
        this.stopped = false;
        this.signal();
    }

    /**
     * With feature 2000 the login already ran on the auth stream, so its buffered data is handed
     * to packetReader and startSession waits for the login reply in run; without it the session
     * starts now.
     */
    private void initSession() {
        this.packetQueue = null;
        this.packetQueue = new PacketQueue(2);
        this.netDisk.attach(this, this.frame);
        this.display = new VideoMessageHandler(this);
        this.router = new ProtocolHandler(this);

        if (this.loginParams.getFeatures().isFeatureEnabled(2000)) {
            this.auth.flushTo(this.packetReader);
        } else {
            this.startSession();
        }

        HotkeyManager.setup(false,
                this.sender.keymap);
    }

    /**
     * Receiver loop: reads a 2-byte header then the payload, decrypts when flagged, dispatches,
     * and repeats until a read fails, decryption fails, an exception occurs or login is refused.
     * Afterwards it always signals handleMessage, waits delay ms if set, and disconnects.
     */
    @Override
    public void run() {
        int delay = 0;
        try {
            boolean running = true;
            int yieldCount = 0;
            int busy = 0;

            while (running) {
                // On a single processor, while the display reports busy, each packet yields first
                // and every 51st yield sleeps 1 ms instead.
                if (this.cpuCount == 1 && busy > 0) {
                    Thread.yield();
                    if (++yieldCount > 50) {
                        AppUtils.sleepMillis(1L);
                        yieldCount = 0;
                    }
                }

                boolean compressed = false;

                if (this.receiveBytes(this.headerBuf, 2) < 0) {
                    break;
                }

                // The type is the high nibble of the second header byte. Type 4 lengths use 10
                // bits, others 11: bytes 0x34, 0x05 give type 0 and length (5 << 8) | 0x34 = 1332.
                int msgType = (this.headerBuf[1] & '\u00f0') >>> 4;
                if (msgType == 4) {
                    this.packetLen = (this.headerBuf[1] & 3) << 8
                            | this.headerBuf[0] & 255;
                } else {
                    this.packetLen = (this.headerBuf[1] & 7) << 8
                            | this.headerBuf[0] & 255;
                }

                // Bit 3 of the second byte marks a payload run through crypto.decrypt into a
                // temporary buffer and back through cipher.decrypt into recvBuffer; packetLen then
                // becomes the decrypted length.
                if ((this.headerBuf[1] & '\b') != 0) {
                    compressed = true;
                }

                if (this.receiveBytes(this.recvBuffer, this.packetLen) < 0) {
                    break;
                }

                if (compressed) {
                    byte[] tmp = new byte[this.packetLen];
                    int newLen = this.crypto.decrypt(this.recvBuffer,
                            this.packetLen, tmp);
                    if (newLen < 0) {
                        break;
                    }
                    this.cipher.decrypt(this.recvBuffer, tmp, 0,
                            newLen);
                    this.packetLen = newLen;
                }

                this.readPos = 0;

                switch (msgType) {
                    case 0: {
                        // Type 0 carries a 16-bit command code followed by that command's fields.
                        int cmd = this.readShort();
                        switch (cmd) {
                            case 10: {
                                // Login reply. A negative status ends the loop with the server's
                                // text as the error; the 600 ms delay runs after the signal, so
                                // handleMessage returns false first.
                                int status = this.readInt32();
                                if (status < 0) {
                                    this.errorMessage = AppUtils
                                            .bytesToCStringNullTerminated(this.recvBuffer,
                                            this.readPos, this.packetLen);
                                    running = false;
                                    this.loggedIn = false;
                                    delay = 600;
                                    break;
                                }
                                // Three status values mean success; any other nonnegative status
                                // leaves loggedIn false and the loop running.
                                if (status == 16777276 || status == 16777277
                                        || status == 16777278) {
                                    this.loggedIn = true;
                                    // A 128-byte block follows: bytes 0-7 and 8-15 are two cipher
                                    // keys, bytes 16-19 in reversed order the counter IV, bytes
                                    // 20-51 the engine key. cipher and crypto must already be
                                    // installed with setCrypto, since reset leaves them null.
                                    if (status == 16777278) {
                                        // Session key material carried in the login reply
                                        byte[] authBuf = new byte[128];
                                        System.arraycopy(this.recvBuffer, this.readPos,
                                                authBuf, 0, authBuf.length);
                                        this.readPos += authBuf.length;
                                        byte[] keyA = new byte[8];
                                        byte[] keyB = new byte[8];
                                        byte[] iv = new byte[4];
                                        byte[] key = new byte[32];
                                        System.arraycopy(authBuf, 0, keyA, 0, 8);
                                        System.arraycopy(authBuf, 8, keyB, 0, 8);
                                        iv[0] = authBuf[19];
                                        iv[1] = authBuf[18];
                                        iv[2] = authBuf[17];
                                        iv[3] = authBuf[16];
                                        System.arraycopy(authBuf, 20, key, 0, key.length);

                                        this.cipher.init(keyA, keyB, iv);
                                        this.crypto.init(1, key, 2, null);

                                        this.startSession();
                                        break;
                                    }
                                    // Otherwise three ints configure packetQueue, passed in the
                                    // order second, first, third, followed by its 256-byte key.
                                    int hdr0 = this.readInt32();
                                    int hdr1 = this.readInt32();
                                    int hdr2 = this.readInt32();
                                    this.packetQueue.configure(hdr1, hdr0, hdr2);
                                    byte[] block0 = new byte[256];
                                    System.arraycopy(this.recvBuffer, this.readPos, block0, 0, block0.length);
                                    this.readPos += block0.length;
                                    this.packetQueue.setKey(block0);

                                    // When auth is streaming, three more blocks of 32, 256 and 32
                                    // bytes follow; the middle one has the same layout as the
                                    // 128-byte block above and the outer two go to
                                    // auth.sendPrelude before the session starts.
                                    if (this.auth.isStreaming()) {
                                        // Session key material plus data for the auth stream
                                        byte[] auth0 = new byte[32];
                                        byte[] auth1 = new byte[256];
                                        byte[] auth2 = new byte[32];

                                        System.arraycopy(this.recvBuffer, this.readPos, auth0, 0, auth0.length);
                                        this.readPos += auth0.length;
                                        System.arraycopy(this.recvBuffer, this.readPos, auth1, 0, auth1.length);
                                        this.readPos += auth1.length;
                                        System.arraycopy(this.recvBuffer, this.readPos, auth2, 0, auth2.length);
                                        this.readPos += auth2.length;

                                        byte[] keyA = new byte[8];
                                        byte[] keyB = new byte[8];
                                        byte[] iv = new byte[4];
                                        byte[] key = new byte[32];
                                        System.arraycopy(auth1, 0, keyA, 0, 8);
                                        System.arraycopy(auth1, 8, keyB, 0, 8);
                                        iv[0] = auth1[19];
                                        iv[1] = auth1[18];
                                        iv[2] = auth1[17];
                                        iv[3] = auth1[16];
                                        System.arraycopy(auth1, 20, key, 0, key.length);
                                        this.cipher.init(keyA, keyB, iv);
                                        this.crypto.init(1, key, 2, null);

                                        this.auth.sendPrelude(auth0, auth2, this.flags, this.tvChannel);
                                        this.startSession();
                                    } else {
                                        this.startSession();
                                    }

                                    this.packetQueue.setCipher(this.crypto);
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                this.handleTuning();
                                break;
                            }
                            case 6: {
                                this.handleDongleCommand();
                                break;
                            }
                            case 8: {
                                LayerManager.getInstance().getPopupLayer()
                                        .process(this.recvBuffer, this.readPos,
                                                this.packetLen - this.readPos);
                                break;
                            }
                            case 2: {
                                this.handleTvWall();
                                break;
                            }
                            case 7: {
                                this.handleDongleCommand9();
                                break;
                            }
                            case 4: {
                                this.handleRawData();
                                break;
                            }
                            // Decoded by packetQueue; the output is appended to packetReader and
                            // so is read by this loop as further packets. The 4 bytes of command
                            // and sub code are excluded from the length.
                            case 11: {
                                int sub = this.readShort();
                                Packet packet = new Packet();
                                packet.type = sub;
                                packet.capacity = packet.length = this.packetLen - 4;
                                packet.data = this.recvBuffer;
                                packet.offset = this.readPos;
                                this.packetQueue.decode(packet);
                                this.packetReader.appendData(packet.output, 0, packet.outputLength);
                                break;
                            }
                            case 17: {
                                this.readShort();
                                this.display.pauseVideo();
                                break;
                            }
                            // A first short of 0 means an empty table; otherwise a second short
                            // gives the row count. Each row is 68 bytes: id, version, two 32-byte
                            // text fields, length and offset. The table reaches the listener as
                            // event 12.
                            case 16: {
                                int count = this.readShort();
                                UiEvent event = new UiEvent();
                                TableData table = new TableData();
                                if (count == 0) {
                                    table.allocate(0);
                                }
                                else {
                                    count = this.readShort();
                                    table.allocate(count);
                                    for (int i = 0; i < count; ++i) {
                                        table.ids[i] = this.recvBuffer[this.readPos++];
                                        table.versions[i] = this.recvBuffer[this.readPos++];

                                        byte[] famBuf = new byte[33];
                                        System.arraycopy(this.recvBuffer, this.readPos, famBuf, 0, 32);
                                        this.readPos += 32;
                                        table.names[i] = AppUtils.decodeStringTrimmed(famBuf, 0, 32);

                                        byte[] modBuf = new byte[33];
                                        System.arraycopy(this.recvBuffer, this.readPos, modBuf, 0, 32);
                                        this.readPos += 32;
                                        table.suffixes[i] = AppUtils.decodeStringTrimmed(modBuf, 0, 32);
                                        table.lengths[i] = this.recvBuffer[this.readPos++];
                                        table.offsets[i] = this.recvBuffer[this.readPos++];
                                    }
                                }
                                event.payload = table;
                                this.listener.drawPatch(this.mode, 12, event);
                                break;
                            }
                            case 5:
                                break;
                            // Hands the rest of the payload to the listener as event 5 by
                            // reference into recvBuffer, so it is valid only until the next packet
                            // is read.
                            case 9: {
                                UiEvent event = new UiEvent();
                                event.bytes = this.recvBuffer;
                                event.offset = this.readPos;
                                event.length = this.packetLen - this.readPos;
                                this.listener.drawPatch(this.mode, 5,
                                        event);
                                break;
                            }
                            default: {
                                System.out.println("unknow raw data protocol: " + cmd);
                                break;
                            }
                        }
                        break;
                    }
                    case 13: {
                        this.handleControlMessage();
                        break;
                    }
                    case 5: {
                        this.bufferText();
                        break;
                    }
                    // Every other type goes to VideoMessageHandler, whose result sets busy for the
                    // yield logic at the top of the loop.
                    default: {
                        busy = this.display.handleMessage(this.headerBuf,
                                this.recvBuffer);
                    }
                }
            }
        } catch (Exception ex) {
            // An exception ends the loop like a failed read; errorMessage is left empty and the
            // message is logged.
            ex.printStackTrace();
            this.errorMessage = "";
            AppContext.getInstance().getLogger().error(ex.getMessage());
        }

        this.signal();
        if (delay != 0) {
            AppUtils.sleepMillis(delay);
        }
        this.disconnect();
    }

    /**
     * Maps a toolbar id, compared case-insensitively, to a code (0 if unknown), wraps it as body
     * 5, code, 0, 0 under a 2-byte header of length 4 and 80, and sends it encoded by packetQueue.
     */
    private void sendTransportButton(String id) {
        int code = 0;
        if (id.equalsIgnoreCase("TB_First")) {
            code = 2;
        } else if (id.equalsIgnoreCase("TB_Previous")) {
            code = 3;
        } else if (id.equalsIgnoreCase("TB_Next")) {
            code = 5;
        } else if (id.equalsIgnoreCase("TB_Last")) {
            code = 6;
        } else if (id.equalsIgnoreCase("TB_Scan")) {
            code = 4;
        } else if (id.equalsIgnoreCase("TB_Array")) {
            code = 10;
        } else if (id.equalsIgnoreCase("TB_Cat5")) {
            code = 12;
        } else if (id.equalsIgnoreCase("TB_OSD")) {
            code = 7;
        }

        byte[] packet = new byte[64];
        int out = 2;
        packet[out++] = 5;
        packet[out++] = (byte) code;
        packet[out++] = 0;
        packet[out++] = 0;
        packet[0] = (byte) (out - 2 & 0xFF);
        packet[1] = 80;

        // sendPacket transmits pkt.output and pkt.outputLength, so the encode call must fill them
        // from data.
        Packet pkt = new Packet();
        pkt.data = packet;
        pkt.length = out;
        pkt.offset = 0;

        this.packetQueue.encode(32896, pkt);
        this.sendPacket(pkt);
    }

    PacketQueue getPacketQueue() {
        return this.packetQueue;
    }

    /**
     * Big-endian 32-bit read at readPos, advancing it by 4.
     */
    int readInt32() {
        int val = AppUtils.readIntBE(this.recvBuffer, this.readPos);
        this.readPos += 4;
        return val;
    }

    /**
     * Unsigned big-endian 16-bit read at readPos, advancing it by 2, so the result is never
     * negative.
     */
    int readShort() {
        int val = AppUtils.readUnsignedShortBE(this.recvBuffer, this.readPos);
        this.readPos += 2;
        return val;
    }

    /**
     * Frames an encoded packet as type-0 command 11, the layout run decodes: two length bytes hold
     * outputLength + 4 little-endian with 4 bits in the second byte, then 0, 11, the big-endian
     * type and the data. outputLength 100 gives 0x68, 0x00, 0, 11.
     */
    synchronized int sendPacket(Packet packet) {
        int out = 0;
        byte[] buffer = new byte[10 + packet.outputLength];

        int len = packet.outputLength;
        buffer[out++] = (byte) (len + 4 & 0xFF);
        buffer[out++] = (byte) (len + 4 >> 8 & 0xF);
        buffer[out++] = 0;
        buffer[out++] = 11;

        buffer[out++] = (byte) (packet.type >> 8);
        buffer[out++] = (byte) (packet.type & 0xFF);

        System.arraycopy(packet.output, 0, buffer, out, packet.outputLength);
        return this.writeBytes(buffer, 0, out + packet.outputLength);
    }

    /**
     * Socket writes from sendCommand, sendPacket and parseMessage go through here; it is
     * synchronized with sendPacket on this instance, flushes every write, and returns -1 when the
     * stream is gone or the write fails.
     */
    synchronized int writeBytes(byte[] data, int off, int len) {
        try {
            if (this.outputStream == null) {
                return -1;
            }

            this.outputStream.write(data, off, len);
            this.outputStream.flush();
            return len;
        } catch (IOException ex) {
            return -1;
        }
    }

    int receiveBytes(byte[] buffer, int len) {
        return this.readInto(buffer, 0, len);
    }

    /**
     * Blocks until len bytes arrive; end of stream or any I/O error returns -1, which run treats
     * as the end of the connection.
     */
    int readInto(byte[] buffer, int off, int len) {
        try {
            this.packetReader.readFully(buffer, off, len);
            return len;
        } catch (IOException ex) {
            return -1;
        }
    }

    /**
     * For an IPv6 peer returns the local host's address from a name lookup instead of the socket's
     * own, or null if that lookup fails.
     */
    byte[] getLocalIp() {
        InetAddress localAddress = this.socket.getLocalAddress();
        if (((InetSocketAddress) this.socket.getRemoteSocketAddress()).getAddress() instanceof Inet6Address) {
            try {
                return Inet4Address.getLocalHost().getAddress();
            } catch (UnknownHostException ex) {
                return null;
            }
        }
        return localAddress.getAddress();
    }

    /**
     * Passes the local address bytes through AppUtils.getHardwareAddress, so it inherits the null
     * case above.
     */
    byte[] getEncodedLocalIp() {
        return AppUtils.getHardwareAddress(this.getLocalIp());
    }

    /**
     * Installs both ciphers, which must happen before the login reply arrives, and shares them
     * with the key sender.
     */
    void setCrypto(CounterModeCipher counterModeCipher, CipherEngine cipherEngine) {
        this.cipher = counterModeCipher;
        this.crypto = cipherEngine;
        this.sender.configure(counterModeCipher,
                cipherEngine);
    }

    /**
     * Handles type-0 command 4: a sub code and a length short, then that sub's fields. Always
     * returns true.
     */
    private boolean handleRawData() {
        int sub = this.readShort();
        int length = this.readShort();
        int consumed = 0;
        switch (sub) {
            // File transfer chunk: 7 header bytes (type, id, 32-bit size, last flag) are counted
            // in consumed, so a length of 107 carries 100 data bytes. A negative remainder drops
            // the packet.
            case 8: {
                byte fileType = this.recvBuffer[this.readPos++];
                byte fileId = this.recvBuffer[this.readPos++];
                consumed += 2;
                int fileSize = this.readInt32();
                consumed += 4;
                byte last = this.recvBuffer[this.readPos++];
                consumed++;
                int chunkLen = length - consumed;
                if (chunkLen < 0) {
                    break;
                }
                // Collect chunks until the final one arrives
                if (this.pendingData == null) {
                    this.pendingData = new byte[chunkLen];
                    System.arraycopy(this.recvBuffer, this.readPos, this.pendingData, 0, chunkLen);
                } else {
                    byte[] joined = new byte[this.pendingData.length + chunkLen];
                    System.arraycopy(this.pendingData, 0, joined, 0, this.pendingData.length);
                    System.arraycopy(this.recvBuffer, this.readPos, joined, this.pendingData.length, chunkLen);
                    this.pendingData = joined;
                }
                // readPos is moved to the end of the payload so nothing after the chunk is parsed.
                this.readPos = this.packetLen - 1;
                // On the chunk marked last, the whole buffer goes to the router and pendingData is
                // cleared for the next transfer.
                if (last == 1) {
                    if (this.router != null) {
                        this.router.dispatch(fileType, fileId, fileSize, this.pendingData);
                    }
                    this.pendingData = null;
                }
                break;
            }
            case 9: {
                byte channel = this.recvBuffer[this.readPos++];
                break;
            }
            // Update for one channel: everything after the channel byte is handed to the router.
            case 10: {
                byte channel = this.recvBuffer[this.readPos++];
                int remaining = this.packetLen - this.readPos;
                if (this.router != null) {
                    this.router.handleUpdate(channel, this.recvBuffer, this.readPos, remaining);
                }
                break;
            }
            case 11: {
                byte first = this.recvBuffer[this.readPos++];
                byte second = this.recvBuffer[this.readPos++];
                byte third = this.recvBuffer[this.readPos++];
                byte fourth = this.recvBuffer[this.readPos++];
                this.readInt32();
                break;
            }
            case 12: {
                byte first = this.recvBuffer[this.readPos++];
                consumed += 8;
                byte second = this.recvBuffer[this.readPos++];
                byte third = this.recvBuffer[this.readPos++];
                byte fourth = this.recvBuffer[this.readPos++];
                this.readInt32();
                break;
            }
            case 15: {
                byte first = this.recvBuffer[this.readPos++];
                this.readShort();
                byte second = this.recvBuffer[this.readPos++];
                byte third = this.recvBuffer[this.readPos++];
                break;
            }
            // Option list: pairs of id and value until id 0, which publishes dongleState as event
            // 1 and returns. enabled starts false and only id 23 with value 1 sets it. For example
            // 23 1, 29 1, 0 0 stores both options, switches the input sender to absolute
            // positioning and publishes enabled = true.
            case 16: {
                this.dongleState.enabled = false;
                UiEvent event = new UiEvent();
                // List of option id/value pairs, terminated by id 0
                while (true) {
                    int id = this.recvBuffer[this.readPos++] & 0xff;
                    int value = this.recvBuffer[this.readPos++] & 0xff;
                    consumed += 2;
                    if (id == 0) {
                        event.payload = this.dongleState;
                        this.listener.drawPatch(this.mode, 1, event);
                        return true;
                    }
                    // Id 15 is stored without the checks further down.
                    if (id == 15) {
                        this.setOption(id, value);
                        continue;
                    }
                    // Id 31 is not stored: its value and three more bytes become an event 15 for
                    // the listener.
                    if (id == 31) {
                        int code = value;
                        int arg = this.recvBuffer[this.readPos++] & 0xff;
                        int lengthValue = this.recvBuffer[this.readPos++] & 0xff;
                        int offsetValue = this.recvBuffer[this.readPos++] & 0xff;
                        event = new UiEvent();
                        event.code = code;
                        event.value = arg;
                        event.length = lengthValue;
                        event.offset = offsetValue;
                        this.listener.drawPatch(this.mode, 15, event);
                        continue;
                    }
                    this.setOption(id, value);
                    if (id == 29) {
                        this.inputSender.setAbsoluteMode(true);
                    }
                    if (id == 23 && value == 1) {
                        this.dongleState.enabled = true;
                    }
                }
            }
            // Marks dongle status 1 and sets fixed video preferences (quality 20, 32-bit colour,
            // scale mode 0, auto balance on) before publishing dongleState.
            case 17: {
                this.dongleState.status = 1;
                AppContext.getInstance().getPreferences().setVideoQuality(20);
                AppContext.getInstance().getPreferences().setColorDepthValue(32);
                AppContext.getInstance().getPreferences().setScaleMode(0);
                AppContext.getInstance().getPreferences().setAutoBalanceEnable(true);
                UiEvent event = new UiEvent();
                event.payload = this.dongleState;
                this.listener.drawPatch(this.mode, 1, event);
                break;
            }
            // Reconfigures packetQueue with the same argument order as the login reply.
            case 18: {
                int first = this.readInt32();
                int second = this.readInt32();
                int third = this.readInt32();
                this.packetQueue.configure(second, first, third);
                break;
            }
            case 37:
                if (length >= 32) {
                    this.readInt32();
                    int addr1 = this.readInt32();
                    int addr2 = this.readInt32();
                    int remote = AppUtils.readIntBE(this.socket.getInetAddress().getAddress(), 0);
                    // Prefer the address on the same subnet as the connected host
                    int chosen;
                    if ((remote & ~0xff) == (addr1 & ~0xff)) {
                        chosen = addr1;
                    } else if ((remote & ~0xff) == (addr2 & ~0xff)) {
                        chosen = addr2;
                    } else {
                        chosen = addr1;
                    }
                    String name = AppUtils.decodeStringTrimmed(this.recvBuffer, this.readPos, 20);
                    this.readPos += 20;
                    this.loginParams.getHost();
                    int port = Integer.parseInt(this.loginParams.getPort());
                    ConnectionInfo info = new ConnectionInfo();
                    info.port = "" + port;
                    info.name = name;
                    info.address = AppUtils.intToIpString(chosen);
                    info.user = this.loginParams.getUser();
                    UiEvent event = new UiEvent();
                    event.payload = info;
                    this.listener.drawPatch(this.mode, 16, event);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Handles type-0 command 1, layer commands, mapping the server's layer number through
     * reverseIndex before acting on LayerManager.
     */
    private void handleTuning() {
        int sub = this.readShort();
        switch (sub) {
            case 0:
            case 2:
            case 5: {
                int raw = this.readShort();
                if (raw < 0) {
                    break;
                }
                int mapped = LayerManager.getInstance().reverseIndex(raw);
                // For a close (sub 0) three values in the low 16 bits are not layers: 65534 sends
                // event code 10 and 65533 code 0 to the listener with the mapped value as first
                // argument, and 65532 disconnects; any other value removes that layer. Sub 2
                // activates and sub 5 repaints the layer.
                if (sub == 0) {
                    if ((mapped & 65535) == 65534) {
                        UiEvent event = new UiEvent();
                        event.code = 10;
                        this.listener.drawPatch(mapped, 4, event);
                    } else if ((mapped & 65535) == 65533) {
                        UiEvent event = new UiEvent();
                        event.code = 0;
                        this.listener.drawPatch(mapped, 4, event);
                    } else if ((mapped & 65535) == 65532) {
                        this.disconnect();
                    } else {
                        LayerManager.getInstance().removeLayer(mapped);
                    }
                }

                if (sub == 2) {
                    LayerManager.getInstance().setActiveLayer(mapped);
                }

                if (sub == 5) {
                    LayerManager.getInstance().repaintLayer(mapped);
                }
                break;
            }
            // Sub 1 creates a layer and sub 3 moves or resizes it, both from five shorts for
            // layer, x, y, width and height.
            case 1:
            case 3: {
                int layer = this.readShort();
                int x = this.readShort();
                int y = this.readShort();
                int width = this.readShort();
                int height = this.readShort();
                if (layer < 0 || x < 0 || y < 0
                        || width < 0 || height < 0) {
                    break;
                }

                int mapped = LayerManager.getInstance().reverseIndex(layer);
                if (sub == 1) {
                    LayerManager.getInstance().createLayer(mapped, x, y, width, height);
                }

                if (sub == 3) {
                    LayerManager.getInstance().setLayerBounds(mapped, x, y, width, height);
                }
                break;
            }
            case 7: {
                int raw = this.readShort();
                int mapped = LayerManager.getInstance().reverseIndex(raw);
                // Each timing value is two shorts, whole part and hundredths, divided by 100: 250
                // and 50 give 250.5 / 100 = 2.505.
                float st = (float) (this.readShort() + this.readShort() * 0.01) / 100.0F;
                float ddelay = (float) (this.readShort() + this.readShort() * 0.01) / 100.0F;
                int lejust = this.readShort();
                int popwidth = this.readShort();
                int popheight = this.readShort();
                int len = this.readShort();
                String text = null;
                try {
                    // The text is len bytes read as ISO-8859-1, a charset every Java runtime
                    // provides.
                    text = new String(this.recvBuffer, this.readPos, len,
                            "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                LayerManager.getInstance().showMessage(st, ddelay, lejust, popwidth, popheight, text);
                break;
            }
            case 4: {
                int raw = this.readShort();
                LayerManager.getInstance().reverseIndex(raw);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles type-0 command 6: copies a 6-byte header into vmData, points vmData at the rest of
     * recvBuffer and dispatches on vmData.cmd. Commands 1, 3, 4 and 6 call overlay, which
     * startSession creates only outside viewer mode with feature 2012.
     */
    private void handleDongleCommand() {
        byte[] buf = this.recvBuffer;
        int len = this.packetLen - this.readPos;
        int pos = this.readPos;

        this.vmData.dongle = buf[pos++];
        this.vmData.cmd = buf[pos++];
        this.vmData.sdata1 = buf[pos++];
        this.vmData.sdata2 = buf[pos++];
        this.vmData.cdata1 = buf[pos++];
        this.vmData.cdata2 = buf[pos++];
        len -= 6;
        this.vmData.buf = buf;
        this.vmData.startpos = pos;
        this.vmData.len = len;
        this.vmData.netfilesys2 = this.netDisk.getFileSystem();

        switch (this.vmData.cmd) {
            case 1: {
                // Read request: the first int after the header is stored as the sector id.
                int sector = AppUtils.readIntBE(buf, pos);
                pos += 4;
                int dummy = AppUtils.readIntBE(buf, pos);

                this.vmData.sector_id = sector;
                this.vmData.trace();
                this.overlay.handleReadCommand(this.vmData);
                break;
            }
            case 3: {
                int sector = AppUtils.readIntBE(buf, pos);
                pos += 4;
                int count = AppUtils.readIntBE(buf, pos);

                this.vmData.sector_id = sector;
                this.vmData.sector_count = count;
                this.overlay.handleWriteCommand(this.vmData);
                break;
            }
            case 4: {
                this.overlay.handleSyncCommand(this.vmData);
                break;
            }
            case 5: {
                // The access state is the byte 7 past the header: 0 clears group and level, 1 sets
                // group 1, 2 sets group 1 and level 1, other values keep the previous state.
                // dongleState is published in every case.
                switch (buf[pos + 7]) {
                    case 0: {
                        this.dongleState.group = 0;
                        this.dongleState.level = 0;
                        break;
                    }
                    case 1: {
                        this.dongleState.group = 1;
                        this.dongleState.level = 0;
                        break;
                    }
                    case 2: {
                        this.dongleState.group = 1;
                        this.dongleState.level = 1;
                        break;
                    }
                    default:
                }

                UiEvent event = new UiEvent();
                event.payload = this.dongleState;
                this.listener.drawPatch(this.mode, 1, event);
                break;
            }
            case 6: {
                byte result = buf[pos];
                this.overlay.onCommandResult(this.vmData,
                        result);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles type-0 command 7 with a 4-byte header of cmd and three parameters. Commands 9 and 10
     * are status reports; every other command goes to viewer with vmData pointing past the header.
     */
    private void handleDongleCommand9() {
        byte[] buf = this.recvBuffer;
        int len = this.packetLen - this.readPos;
        int start = this.readPos;

        this.vmData.cmd = buf[start + 0];
        this.vmData.param1 = buf[start + 1];
        this.vmData.param2 = buf[start + 2];
        this.vmData.param3 = buf[start + 3];

        if (this.vmData.cmd == 9) {
            this.vmData.dongle = this.vmData.param1;
            this.dongleId = this.vmData.param1;
            // -13 & 15 leaves only bits 0 and 1 of param2 to pick group and level. Bit 2 then
            // forces group 2, bit 3 sets the device list's dirty flag, a high nibble of 2 sets
            // extra, and bits 4-5 give the generation. For param2 = 0x2E: group 1 level 1, then
            // group 2, dirty true, extra 1, generation 2.
            switch (this.vmData.param2 & -13 & 15) {
                case 0: {
                    this.dongleState.group = 0;
                    this.dongleState.level = 0;
                    break;
                }

                case 1: {
                    this.dongleState.group = 1;
                    this.dongleState.level = 0;
                    break;
                }

                case 2: {
                    this.dongleState.group = 1;
                    this.dongleState.level = 1;
                    break;
                }

                default:
            }

            if ((this.vmData.param2 & 4) != 0) {
                this.dongleState.group = 2;
            }

            boolean hub4 = (this.vmData.param2 & 8) != 0;
            if ((this.vmData.param2 >> 4 & 15) == 2) {
                this.dongleState.extra = 1;
            } else {
                this.dongleState.extra = 0;
            }

            this.viewer.deviceList.generation = this.vmData.param2 >> 4 & 3;
            this.viewer.deviceList.dirty = hub4;
            UiEvent event = new UiEvent();
            event.payload = this.dongleState;
            this.listener.drawPatch(this.mode, 1, event);
            return;
        }

        // Command 10 is passed to the listener as event 14 with param2 and param3.
        if (this.vmData.cmd == 10) {
            UiEvent event = new UiEvent();
            event.code = this.vmData.param2;
            event.value = this.vmData.param3;
            this.listener.drawPatch(this.mode, 14, event);
            return;
        }

        len -= 4;
        start += 4;
        this.vmData.buf = buf;
        this.vmData.startpos = start;
        this.vmData.len = len;
        this.vmData.netfilesys2 = this.netDisk.getFileSystem();

        this.viewer.dispatch(this.vmData);
    }

    /**
     * Handles type-0 command 2, the TV wall. Exceptions are logged and the method still returns
     * true.
     */
    private boolean handleTvWall() {
        PortInfo info = new PortInfo();
        boolean handled = true;
        try {
            int sub = this.readShort();
            switch (sub) {
                // Port result: twelve shorts, then a label of at most 1000 bytes; a larger length
                // drops the result. A zero reserved field zeroes width and height.
                case 3: {
                    info.subPort1 = this.readShort();
                    info.subPort2 = this.readShort();
                    info.subPort3 = this.readShort();
                    info.subPort4 = this.readShort();
                    info.port = this.readShort();
                    info.index = this.readShort();
                    info.status = this.readShort();
                    info.width = this.readShort();
                    info.height = this.readShort();
                    info.reserved = this.readShort();
                    info.imageWidth = this.readShort();
                    info.imageHeight = this.readShort();
                    if (info.reserved == 0) {
                        info.height = 0;
                        info.width = 0;
                    }

                    int len = this.readShort();
                    if (len < 0 || len > 1000) {
                        break;
                    }
                    if (len > 0) {
                        byte[] strBuf = new byte[len];
                        System.arraycopy(this.recvBuffer, this.readPos, strBuf, 0, len);
                        info.label = AppUtils.decodeStringTrimmed(strBuf, 0, len);
                    } else {
                        info.label = "";
                    }
                    this.tvWall.onPortResult(info);
                    break;
                }
                case 4: {
                    info.subPort1 = this.readShort();
                    info.subPort2 = this.readShort();
                    info.subPort3 = this.readShort();
                    info.subPort4 = this.readShort();
                    info.port = this.readShort();
                    this.tvWall.notifyComplete(info.encode());
                    break;
                }
                // Sub 6 enters TV-wall state: the listener gets type 1, the display is deactivated
                // and the window title comes from the display's last text. Sub 7 leaves it with
                // type 2 and the normal title.
                case 6: {
                    this.readShort();
                    this.readShort();
                    this.readShort();
                    this.readShort();
                    this.callState.type = 1;
                    this.display.deactivate();
                    this.listener.updateState(this.mode, this.callState);
                    this.tvWall.stop();
                    this.frame.setTitle(this.display.getLastText());
                    this.tvwallActive = true;
                    break;
                }
                case 7: {
                    this.readShort();
                    this.readShort();
                    this.readShort();
                    this.readShort();
                    this.callState.type = 2;
                    this.listener.updateState(this.mode, this.callState);
                    this.tvWall.clearStarted();
                    this.frame.setTitle(this.getTitle());
                    this.tvwallActive = false;
                    break;
                }
                // Settings: flags bit 0 sets visible and bit 1 enabled; originX reflects
                // isSupported(24) and originY option 15, 0 when unset. The same values then start
                // the TV wall controller.
                case 8: {
                    this.readShort();
                    this.readShort();
                    this.readShort();
                    this.readShort();
                    int flags = this.readShort();
                    this.callState.type = 0;
                    if ((flags & 1) > 0) {
                        this.callState.visible = true;
                    } else {
                        this.callState.visible = false;
                    }
                    if ((flags & 2) > 0) {
                        this.callState.enabled = true;
                    } else {
                        this.callState.enabled = false;
                    }
                    if (this.isSupported(24)) {
                        this.callState.originX = 1;
                    } else {
                        this.callState.originX = 0;
                    }
                    Integer zoom = (Integer) this.options.get(new Integer(15));
                    this.callState.originY = 0;
                    if (zoom != null) {
                        this.callState.originY = zoom;
                    }
                    this.listener.updateState(this.mode, this.callState);
                    this.tvWall.start(this.callState.visible, this.callState.enabled, this.callState.size);
                    break;
                }
                default: {
                    System.out.println("Unknow tvwall command:" + sub);
                }
            }
        } catch (Exception ex) {
            AppContext.getInstance().getLogger().error(ex.getMessage());
        }
        return handled;
    }

    /**
     * Handles type 13. A message starts with a 2-byte big-endian length that does not count those
     * two bytes, then a type byte. When it spans packets its bytes are gathered in pendingBuf and
     * parsed from there.
     */
    void handleControlMessage() {
        byte[] buf = null;
        int len = 0;

        int remain = this.packetLen - this.readPos;
        // Continue a control message that was split across packets
        if (this.pendingRemain > 0) {
            // Takes at most what the message still lacks, and returns until the message is
            // complete.
            int take = this.pendingRemain > remain ? remain : this.pendingRemain;
            System.arraycopy(this.recvBuffer, this.readPos, this.pendingBuf, this.pendingOff, take);
            this.readPos += take;
            this.pendingOff += take;
            this.pendingRemain -= take;
            buf = this.pendingBuf;
            len = this.pendingOff;
            if (this.pendingRemain > 0) {
                return;
            }
        } else {
            buf = this.recvBuffer;
            len = remain;
        }

        int base = buf == this.recvBuffer ? this.readPos : 0;
        int totalLen = (buf[base + 0] & 255) << 8 | (buf[base + 1] & 255);
        byte type = buf[base + 2];
        // Too short: keep what arrived and wait. For totalLen 3000 and remain 2040, pendingRemain
        // = 3000 - 2040 + 2 = 962; a next packet of 1500 bytes supplies 962 of them and the
        // 3002-byte message is parsed.
        if (len - 2 < totalLen) {
            // pendingBuf is replaced, with 100 spare bytes, only when the one held is too small.
            if (this.pendingBuf == null || this.pendingBuf.length < totalLen + 2) {
                this.pendingBuf = new byte[totalLen + 100];
            }
            System.arraycopy(this.recvBuffer, this.readPos, this.pendingBuf, 0, remain);
            this.pendingOff = remain;
            this.pendingRemain = totalLen - remain + 2;
            return;
        }

        byte[] hash = new byte[32];
        byte[] channelBytes = new byte[2];
        int pos = 0;

        // Only type -96 is handled before netDisk is ready; other types are parsed only once it
        // is.
        if (type == -96 || this.netDisk.isReady()) {
            int left = len - 3;
            pos = 3;
            switch (type) {
                // Auth message: a sub code and an optional parameter, -1 when the message has no
                // more bytes.
                case -96: {
                    byte sub = buf[pos++];
                    --left;

                    byte paramA = -1;
                    if (left > 0) {
                        paramA = buf[pos++];
                        --left;
                    }
                    this.netDisk.handleAuth(sub, paramA);
                    break;
                }

                case -94: {
                    System.arraycopy(buf, pos, channelBytes, 0, 2);
                    pos += 2;
                    left -= 2;

                    byte buttonMask = buf[pos++];

                    break;
                }

                // Channel open: 2-byte channel, 2-byte payload length and a flags byte, all passed
                // to netDisk.
                case -89: {
                    System.arraycopy(buf, pos, channelBytes, 0, 2);
                    pos += 2;
                    left -= 2;

                    int payloadLen = AppUtils.readUnsignedShortBE(buf, pos);
                    pos += 2;
                    --left;

                    byte flags = buf[pos];
                    pos += 1;
                    --left;

                    this.netDisk.handleChannelOpen(channelBytes, payloadLen, flags);
                    break;
                }

                case 33: {

                    break;
                }

                case 35: {
                    byte sub = buf[pos++];

                    System.arraycopy(buf, pos, hash, 0, hash.length);
                    pos += hash.length;
                    left -= hash.length;

                    break;
                }

                case 36: {
                    AppUtils.readIntBE(buf, pos);
                    pos += 4;
                    left -= 4;

                    AppUtils.readIntBE(buf, pos);
                    pos += 4;
                    left -= 4;

                    System.arraycopy(buf, pos, hash, 0, hash.length);
                    pos += hash.length;
                    left -= hash.length;

                    byte[] idBytes = new byte[20];
                    System.arraycopy(buf, pos, idBytes, 0, idBytes.length);
                    pos += idBytes.length;
                    left -= idBytes.length;

                    byte[] firstBlock = new byte[32];
                    System.arraycopy(buf, pos, firstBlock, 0, firstBlock.length);
                    pos += firstBlock.length;
                    left -= firstBlock.length;

                    byte[] secondBlock = new byte[32];
                    System.arraycopy(buf, pos, secondBlock, 0, secondBlock.length);
                    pos += secondBlock.length;
                    left -= secondBlock.length;
                    break;
                }

                case 37: {
                    System.arraycopy(buf, pos, hash, 0, hash.length);
                    pos += hash.length;
                    left -= hash.length;

                    break;
                }

                // Named data: channel, permission byte and a 64-byte name field ending at its
                // first zero byte (empty if there is none within 64); the rest goes to netDisk.
                case 41: {
                    System.arraycopy(buf, pos, channelBytes, 0, 2);
                    pos += 2;
                    left -= 2;

                    byte permissions = buf[pos++];
                    --left;

                    int famlen = 0;
                    for (int ip = 0; ip < 64; ++ip) {
                        if (buf[pos + ip] == 0) {
                            famlen = ip;
                            break;
                        }
                    }

                    String text = new String(buf, pos, famlen);
                    pos += 64;
                    left -= 64;

                    this.netDisk.handleNamedData(
                            channelBytes, permissions, text, buf, pos,
                            left);
                    pos += left;
                    left -= left;

                    break;
                }

                case 45: {
                    System.arraycopy(buf, pos, channelBytes, 0, 2);
                    pos += 2;
                    left -= 2;

                    this.netDisk.handlePayload(buf, pos, left);
                    pos += left;
                    left -= left;
                    break;
                }

                // Disk status: channel, status byte and a 32-bit value, passed to netDisk.
                case 48: {
                    System.arraycopy(buf, pos, channelBytes, 0, 2);
                    pos += 2;
                    left -= 2;

                    byte status = buf[pos++];
                    --left;

                    left -= 4;
                    int extra = AppUtils.readIntBE(buf, pos);
                    pos += 4;

                    this.netDisk.handleDiskStatus(channelBytes, status, extra);
                    break;
                }

                // Types 49 (device) and 56 (channel) share one layout: channel, 32-bit connection
                // id and a zero-terminated address string.
                case 49:
                case 56: {
                    System.arraycopy(buf, pos, channelBytes, 0, 2);
                    pos += 2;
                    left -= 2;

                    left -= 4;
                    int connectionId = AppUtils.readIntBE(buf, pos);
                    pos += 4;

                    String ipStr = AppUtils.bytesToCStringNullTerminated(buf, pos, left);
                    pos += 0;
                    if (type == 49) {
                        this.netDisk.handleDeviceReady(channelBytes, connectionId, ipStr);
                    } else if (type == 56) {
                        this.netDisk.handleChannelReady(channelBytes, connectionId, ipStr);
                    }

                    break;
                }

                // The block is copied to the front of recvBuffer before netDisk gets it,
                // overwriting the packet stored there.
                case 50: {
                    System.arraycopy(buf, pos, channelBytes, 0, 2);
                    pos += 2;
                    left -= 2;

                    byte dat1 = buf[pos++];
                    --left;

                    System.arraycopy(buf, pos, this.recvBuffer, 0, left);
                    this.netDisk.handleBlock(channelBytes, dat1, this.recvBuffer, left);
                    break;
                }

                // Disk parameters: channel, 16-bit message code, 32-bit count and 32-bit option.
                case 53: {
                    System.arraycopy(buf, pos, channelBytes, 0, 2);
                    pos += 2;
                    left -= 2;

                    int msg = AppUtils.readUnsignedShortBE(buf, pos);
                    pos += 2;
                    left -= 2;

                    int paramsCount = AppUtils.readIntBE(buf, pos);
                    pos += 4;
                    left -= 4;

                    int option = AppUtils.readIntBE(buf, pos);
                    pos += 4;

                    this.netDisk.handleDiskParams(channelBytes, msg, paramsCount, option);

                    break;
                }

                case 54: {
                    System.arraycopy(buf, pos, channelBytes, 0, 2);
                    pos += 2;
                    left -= 2;

                    this.netDisk.closeChannel(channelBytes);
                    break;
                }

                case 55: {
                    System.arraycopy(buf, pos, channelBytes, 0, 2);
                    pos += 2;
                    left -= 2;

                    this.netDisk.killChannel(channelBytes);
                    break;
                }

                // Progress reports: 0 creates the dialog, shown only if the frame is visible; 100
                // completes and disposes it; other values update it. Any value other than 0 needs
                // a dialog from an earlier 0.
                case 57: {
                    int subVal = AppUtils.readUnsignedShortBE(buf, pos);
                    pos += 2;
                    switch (subVal) {
                        case 0: {
                            this.settingsDialog = new ProgressDialog(this.frame);
                            if (this.frame.isVisible()) {
                                this.settingsDialog.setVisible(true);
                            } else {
                                this.settingsDialog.setVisible(false);
                            }
                            break;
                        }
                        case 100: {
                            this.settingsDialog.setProgress(100);
                            this.settingsDialog.dispose();
                            this.settingsDialog = null;
                            break;
                        }
                        default: {
                            if (this.frame.isVisible()) {
                                if (!this.settingsDialog.isVisible()) {
                                    this.settingsDialog.setVisible(true);
                                }
                            }

                            this.settingsDialog.setProgress(subVal);
                            break;
                        }
                    }

                    break;
                }

                // A length and a string of that length follow; 58 starts a fetch through auth and
                // 59 opens the string with AppUtils.openUrl.
                case 58:
                case 59: {
                    int subVal = AppUtils.readUnsignedShortBE(buf, pos);
                    pos += 2;
                    String ipStr = AppUtils.bytesToCStringNullTerminated(buf, pos, subVal);
                    if (type == 58) {
                        this.auth.startFetch(ipStr);
                    } else if (type == 59) {
                        AppUtils.openUrl(ipStr);
                    }

                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Collects type-5 payloads into textBuf and parses as many whole messages as it holds. The
     * first call ever sleeps one second; reset does not clear textReady, so later sessions skip
     * that wait.
     */
    public void bufferText() {
        int total = this.packetLen - this.readPos;
        if (this.textReady == 0) {
            this.textReady = 1;
            AppUtils.sleepMillis(1000L);
        }

        System.arraycopy(this.recvBuffer, this.readPos, this.textBuf, this.textLen, total);
        this.textLen += total;
        int used = 0;
        // parseMessage returns 0 for an incomplete message, ending the loop; leftover bytes move
        // to the front. With 27 bytes of which the first message takes 20, 7 bytes remain at
        // offset 0.
        while (this.textLen - used > 2) {
            int chunk = this.parseMessage(this.textBuf, used, this.textLen - used);
            if (chunk <= 0) {
                break;
            }
            used += chunk;
        }

        this.textLen -= used;
        System.arraycopy(this.textBuf, used, this.textBuf, 0, this.textLen);
    }

    /**
     * Parses one drawing message at offset and passes it to LayerManager.processEvent, returning
     * how many bytes to consume, or 0 when more data is needed.
     */
    public int parseMessage(byte[] buffer, int offset, int length) {
        int size = 0;
        RequestMessage event = new RequestMessage();

        if (length < 2) {
            return 0;
        }

        // A 2-byte big-endian length; a message needs payLen + 2 bytes, and a zero length consumes
        // just the two.
        int payLen = (buffer[offset] << 8 & 65280 | buffer[offset + 1] & 255);
        size += 2;
        if (payLen + 2 > length) {
            return 0;
        }

        if (payLen == 0) {
            return size;
        }

        // Six header bytes are copied through recvBuffer: id, type, channel, subtype, options and
        // version.
        System.arraycopy(buffer, offset + size, this.recvBuffer, 0, 6);
        size += 6;
        event.id = this.recvBuffer[0] & 255;
        event.type = this.recvBuffer[1] & 255;
        event.channel = this.recvBuffer[2] & 255;
        event.subType = this.recvBuffer[3] & 255;
        event.options = this.recvBuffer[4] & 255;
        event.version = this.recvBuffer[5] & 255;
        event.data = null;

        // Options bit 7 marks an encrypted body of payLen - 6 bytes. The plaintext is written to
        // end where the ciphertext ended: 32 encrypted bytes decrypting to 20 make size skip 12,
        // and the fields are read from the last 20. A failed decryption drops the whole message.
        if ((event.options & 128) != 0) {
            byte[] cipherBytes = new byte[payLen];
            byte[] packetBytes = new byte[payLen];
            int bodyLen = payLen - 6;
            System.arraycopy(buffer, size + offset, cipherBytes, 0, bodyLen);
            int dLen = this.crypto.decrypt(cipherBytes, bodyLen, packetBytes);
            if (dLen < 0) {
                return payLen + 2;
            }
            size += bodyLen - dLen;
            System.arraycopy(packetBytes, 0, buffer, offset + size, dLen);
        }

        // For known types size counts the 8 header bytes plus the fields actually read; only
        // unknown types skip by the declared length.
        switch (event.type) {
            case 1: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                break;
            }
            case 2:
            case 19:
            case 23:
            case 24: {
                break;
            }
            case 3: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.srcX = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.srcY = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                break;
            }
            case 4: {
                System.arraycopy(buffer, offset + size, this.recvBuffer, 0, 4);
                size += 4;
                event.style = this.recvBuffer[0] & 255;
                event.red = this.recvBuffer[1] & 255;
                event.green = this.recvBuffer[2] & 255;
                event.blue = this.recvBuffer[3] & 255;
                break;
            }
            case 5: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                break;
            }
            // This type checks that dataLength bytes are present, returning 0 to wait for more.
            case 6: {
                event.value = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.dataLength = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                if (length - size < event.dataLength) {
                    return 0;
                }
                event.data = new byte[event.dataLength];
                System.arraycopy(buffer, offset + size, event.data, 0, event.dataLength);
                size += event.dataLength;
                break;
            }
            case 7: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                break;
            }
            case 8: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                break;
            }
            case 9: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.dataLength = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.data = new byte[event.dataLength];
                System.arraycopy(buffer, offset + size, event.data, 0, event.dataLength);
                size += event.dataLength;
                break;
            }
            case 10: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.srcX = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.srcY = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.value = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                System.arraycopy(buffer, offset + size, this.recvBuffer, 0, 4);
                size += 4;
                event.alpha = this.recvBuffer[0] & 255;
                event.red = this.recvBuffer[1] & 255;
                event.green = this.recvBuffer[2] & 255;
                event.blue = this.recvBuffer[3] & 255;
                break;
            }
            case 11: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                break;
            }
            case 25: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.style = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.format = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.dataLength = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.data = new byte[event.dataLength];
                System.arraycopy(buffer, offset + size, event.data, 0, event.dataLength);
                size += event.dataLength;
                break;
            }
            case 13: {
                System.arraycopy(buffer, offset + size, this.recvBuffer, 0, 1);
                size += 1;
                event.style = this.recvBuffer[0] & 255;
                break;
            }
            case 14: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                break;
            }
            case 15: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                System.arraycopy(buffer, offset + size, this.recvBuffer, 0, 4);
                size += 4;
                event.style = this.recvBuffer[0] & 255;
                event.format = this.recvBuffer[1] & 255;
                event.extra = AppUtils.readUnsignedShortBE(this.recvBuffer, 2);
                event.startValue = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.endValue = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.dataLength = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.data = new byte[event.dataLength];
                System.arraycopy(buffer, offset + size, event.data, 0, event.dataLength);
                size += event.dataLength;
                break;
            }
            case 16: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.dataLength = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.style = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                break;
            }
            case 17: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                System.arraycopy(buffer, offset + size, this.recvBuffer, 0, 2);
                size += 2;
                event.style = this.recvBuffer[0] & 255;
                event.format = this.recvBuffer[1] & 255;
                event.startValue = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.endValue = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.extra = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.extra = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 4;
                break;
            }
            case 18: {
                ExtInfo extInfo = new ExtInfo();
                event.ext = extInfo;
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                System.arraycopy(buffer, offset + size, this.recvBuffer, 0, 4);
                size += 4;
                event.style = this.recvBuffer[0] & 255;
                event.format = this.recvBuffer[1] & 255;
                event.startValue = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.endValue = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.value = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.dataLength = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.data = new byte[event.dataLength];
                System.arraycopy(buffer, offset + size, event.data, 0, event.dataLength);
                size += event.dataLength;
                // A 22-byte extension follows only for version 1 when the next int equals a fixed
                // tag.
                int tag = AppUtils.readIntBE(buffer, offset + size);
                if (event.version == 1 && tag == 21930) {
                    size += 4;
                    extInfo.value0 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value1 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value2 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value3 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value4 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value5 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value6 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value7 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value8 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value9 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value10 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value11 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value12 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value13 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value14 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value15 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value16 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value17 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value18 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value19 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value20 = buffer[offset + size] & 255;
                    size += 1;
                    extInfo.value21 = buffer[offset + size] & 255;
                    size += 1;
                }
                break;
            }
            case 20: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                break;
            }
            case 21: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                break;
            }
            case 22: {
                event.x = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.y = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.width = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.height = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.style = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.format = AppUtils.readUnsignedShortBE(buffer, offset + size);
                size += 2;
                event.dataLength = AppUtils.readIntBE(buffer, offset + size);
                size += 4;
                event.data = new byte[event.dataLength];
                System.arraycopy(buffer, offset + size, event.data, 0, event.dataLength);
                size += event.dataLength;
                break;
            }
            default: {
                size = payLen + 2;
                break;
            }
        }
        // A nonnegative processEvent result is acknowledged to the server; -1, including after a
        // processEvent exception, sends nothing.
        int result = -1;
        try {
            result = LayerManager.getInstance().processEvent(event);
        } catch (Exception ex) {
            AppContext.getInstance().getLogger().error(ex.getMessage());
        }

        if (result >= 0) {
            byte[] resp = new byte[20];

            int out = 0;

            // The reply is 14 bytes: 12, 16, 0, 10, the message id, 12, the low 16 bits of result,
            // two zeros, then result as a big-endian int. Result 0x00010203 ends in 02 03, 00 00,
            // 00 01 02 03.
            int len = 10;
            resp[out++] = (byte) (len + 2);
            resp[out++] = 16;
            resp[out++] = 0;
            resp[out++] = (byte) len;
            resp[out++] = (byte) event.id;
            resp[out++] = 12;
            resp[out++] = (byte) (result >> 8 & 255);
            resp[out++] = (byte) (result & 255);
            resp[out++] = 0;
            resp[out++] = 0;
            resp[out++] = (byte) (result >> 24 & 255);
            resp[out++] = (byte) (result >> 16 & 255);
            resp[out++] = (byte) (result >> 8 & 255);
            resp[out++] = (byte) (result & 255);
            this.writeBytes(resp, 0, out);
        }

        return size;
    }
}
