/*
 * Drives one remote session over a TCP socket. handleEvent logs in, sometimes first over a
 * separate helper channel, builds the session objects in initSession and starts this object as the
 * reader thread. The run loop reads framed packets into readBuffer and decrypts the flagged ones.
 * It routes them by type and command to the layer, server-message, dongle, tvwall, OSD,
 * raw-reassembly and drawing parsers, which report to the attached RemoteDisplay. Outgoing frames
 * from UI calls and from the reader all pass through writeBytes, serialized on this object, and a
 * lock/wakePending handshake lets handleEvent wait for the reader while refresh tears everything
 * down through reset.
 */
package com.jalvoro.javaclient.product.kvm;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.BlockCipher;
import com.jalvoro.javaclient.ChunkReader;
import com.jalvoro.javaclient.CipherKey;
import com.jalvoro.javaclient.ClickMessage;
import com.jalvoro.javaclient.ClientController;
import com.jalvoro.javaclient.ClientUtils;
import com.jalvoro.javaclient.ConnectionParams;
import com.jalvoro.javaclient.DeviceStatus;
import com.jalvoro.javaclient.DisplayOptions;
import com.jalvoro.javaclient.Event;
import com.jalvoro.javaclient.ExtInfo;
import com.jalvoro.javaclient.Frame2;
import com.jalvoro.javaclient.HostInfo;
import com.jalvoro.javaclient.HotkeyManager;
import com.jalvoro.javaclient.InputConfig;
import com.jalvoro.javaclient.LayerManager;
import com.jalvoro.javaclient.OsdEntry;
import com.jalvoro.javaclient.OutgoingPacket;
import com.jalvoro.javaclient.PacketHandler2;
import com.jalvoro.javaclient.PacketQueue;
import com.jalvoro.javaclient.PageTable;
import com.jalvoro.javaclient.Permissions;
import com.jalvoro.javaclient.PortInfo;
import com.jalvoro.javaclient.ProgressDialog;
import com.jalvoro.javaclient.RemoteDisplay;
import com.jalvoro.javaclient.ScreenSize;
import com.jalvoro.javaclient.ServerMessage;
import com.jalvoro.javaclient.StreamBuffer;
import com.jalvoro.javaclient.Translator;
import com.jalvoro.javaclient.VMDataStruct;

import java.awt.Color;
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
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class KNProductImp implements ClientController, Runnable {

    /**
     * Channel id set by selectChannel and passed as the source id in most listener callbacks;
     * parsePacket hands drawing packets to LayerManager only while it is 0.
     */
    int productId;
    /**
     * View handler returned by getCurrentView; created in selectChannel from the application
     * config and dropped by disconnect.
     */
    private PacketHandler2 currentTask = null;
    /**
     * Text returned by getTitle: "Login failed." while handleEvent runs, emptied once login passes
     * or when the reader ends on an exception, and replaced by the server's text when the login
     * status is negative.
     */
    private String errorMessage = "";
    /**
     * Login settings from handleEvent; their feature switches (2000, 2006, 2009, 2012, 2013, 2014)
     * steer login, initSession, startSession and translateKey, so this must be set before those
     * run.
     */
    InputConfig loginParams;
    private Socket socket;
    /**
     * Input side of the socket; run reads every header and payload from it, and data command 11
     * writes decoded bytes back into it.
     */
    private StreamBuffer socketReader;
    /**
     * Output side of the socket; writes go through writeBytes, which returns -1 once closeSocket
     * has nulled this field.
     */
    private DataOutputStream socketWriter;
    /**
     * True from selectChannel until startSession finishes. While it is true, close() does nothing
     * and refresh() skips its teardown; refresh sets it again before tearing down, so a repeated
     * refresh returns at once.
     */
    private boolean stoppedFlag;
    RemoteDisplay listener;
    DeviceStatus deviceStatus = new DeviceStatus();
    /**
     * Channel codec created per session in initSession; its params, key and cipher come from the
     * login status reply or the session token, sendTbCommand encodes through it and data command
     * 11 decodes through it.
     */
    private PacketQueue packetQueue = null;
    Vector osdItems = new Vector();
    private ScreenSize stats = new ScreenSize();
    JFrame frame;
    /**
     * Payload of the frame being handled. The header length field has at most 11 bits, so one
     * frame holds at most 2047 bytes. parsePacket and raw kind 50 also use the start of this array
     * as scratch space, so its contents hold only until the next read.
     */
    private byte[] readBuffer = new byte[10240];
    /**
     * The two header bytes of each incoming frame: the low length byte first, then a byte carrying
     * the type nibble, the encryption bit and the high length bits.
     */
    private byte[] headerBuffer = new byte[2];
    /**
     * Read cursor into readBuffer; reset to 0 for each frame and advanced by readShort, readInt
     * and the handlers.
     */
    private int readPos;
    /**
     * Byte count of the current payload, replaced by the decrypted length after decryption.
     */
    private int packetLength;
    VMDataStruct vmData = new VMDataStruct();
    int dongleId;
    MediaSession mediaSession = new MediaSession();
    LoginHelper loginHelper = new LoginHelper(this);
    /**
     * Twelve-byte key built in selectChannel and handed to the CipherKey used for login, so
     * handleEvent needs selectChannel to have run first.
     */
    byte[] sessionKey;
    ChunkReader decoder;
    BlockCipher packetCipher;
    ScreenController controller;
    boolean magnified = false;
    protected DataHandler dataHandler;
    Map options = new LinkedHashMap();
    DrawSender videoSender = null;
    CommandQueue inputSender = new CommandQueue(this);
    private ProgressDialog osdDialog;
    ProductSender singleView;
    UsbDeviceManager remoteView;
    FrameDecoder2 tvwallManager;
    DisplayOptions tvwallSettings = new DisplayOptions();
    PortSession tvwallController;
    boolean tvwallMode;
    boolean connected;
    /**
     * Monitor for the wakePending handshake between handleEvent and startSession or the end of the
     * reader thread.
     */
    final Object lock = new Object();
    /**
     * Set by wakeWaiter and consumed by waitForWake, so a wake that arrives before the wait begins
     * is not lost.
     */
    private boolean wakePending = false;
    /**
     * Permission bits parsed as a decimal number from the login settings; isKeyAllowed refuses
     * specific keys when bits 1, 2, 4, 8 or 16 are set.
     */
    int authFlags = 0;
    /**
     * Zero-based slot taken from the one-based login setting, or -1 when none is given.
     */
    int timeSlot = -1;
    /**
     * Device index from the login settings, passed to both login and completeLogin.
     */
    int deviceIndex = -1;
    boolean remoteViewActive = false;
    long lastEventTime = -1L;
    /**
     * Processor count read at login; a count of 1 lowers the reader thread's priority, shrinks the
     * receive buffer and makes run yield.
     */
    int cpuCount = 1;
    boolean stopped = false;
    byte[] headerKey = new byte[4];
    Vector osdList = new Vector();
    int osdState = 0;
    HostInfo hostInfo = new HostInfo();
    /**
     * True when a PIN code was supplied; after an accepted login status it triggers
     * controller.requestRefresh.
     */
    boolean hasHostKey = false;
    /**
     * Concatenation of server-message 8 chunks, kept until the chunk flagged as last arrives and
     * then dropped.
     */
    byte[] pendingData;
    /**
     * Holds a type-13 raw packet that spans several frames; reassemblyPos counts the bytes already
     * copied and reassemblyLeft the bytes still missing.
     */
    byte[] reassemblyBuffer;
    int reassemblyPos = 0;
    int reassemblyLeft = 0;
    /**
     * Accumulates type-5 payloads so parsePacket can handle packets that cross frame boundaries;
     * bufferRawData moves any unparsed tail back to the start.
     */
    byte[] rawBuffer = new byte[512000];
    int rawLength = 0;
    /**
     * 0 until the first type-5 frame arrives, which triggers a one-time pause of one second.
     */
    int rawStarted = 0;
    /**
     * Last port description received through tvwall command 3.
     */
    PortInfo currentWall;
    /**
     * Time of the last heartbeat in milliseconds; 0 forces a heartbeat on the next close() tick.
     */
    long lastHeartbeat = 0L;

    /**
     * Clears per-connection state so the next login starts fresh; selectChannel, disconnect,
     * handleEvent and refresh call it. After the option map is cleared, options 25 and 26 are put
     * back as explicit zeros, because isKeyAllowed would otherwise report those keys as allowed by
     * default. The video sender gets queueStop and the screen controller gets releaseBuffer before
     * both references are dropped. sessionKey, productId, currentTask and tvwallMode are left as
     * they are.
     */
    private void reset() {
        this.lastEventTime = -1L;
        this.errorMessage = "";
        this.deviceStatus.reset();
        this.osdItems.clear();
        this.stats.height = this.stats.width = this.stats.depth = 0;
        this.packetQueue = null;
        this.readPos = 0;
        this.packetLength = 0;
        this.decoder = null;
        this.packetCipher = null;
        this.loginHelper.reset();
        this.rawLength = 0;
        this.reassemblyPos = 0;
        this.reassemblyLeft = 0;
        this.remoteViewActive = false;
        this.options.clear();
        this.setOption(25, 0);
        this.setOption(26, 0);
        if (this.videoSender != null) {
            this.videoSender.queueStop();
        }
        this.videoSender = null;
        if (this.controller != null) {
            this.controller.releaseBuffer();
        }

        this.controller = null;
        this.lastHeartbeat = 0L;
        this.osdList.clear();
        this.osdState = 0;
        this.hostInfo.clear();
    }

    @Override
    public void selectChannel(int id) {
        this.tvwallMode = true;
        this.productId = id;
        Vector entries = AppContext.getInstance().getConfig().getEntries();
        this.currentTask = new ResponseHeader(entries, AppContext.getInstance().getConfig().getSettings());
        this.stoppedFlag = true;
        this.sessionKey = new byte[12];

        // two hex digits per key byte, low nibble first
        for (int i = 0; i < 12; ++i) {
            // As i runs from 0 to 11, characters are taken at offsets 11 to 22 and at offsets 23
            // to 34 of the fixed string, so the two ranges never overlap.
            int n = "CLSIDACS9K#00112233445566778899aabbccddeeff".charAt(11 + i);
            int n2 = "CLSIDACS9K#00112233445566778899aabbccddeeff".charAt(23 + i);
            // ASCII '0' to '9' (48 to 57) become 0 to 9 and uppercase 'A' to 'F' (65 to 70) become
            // 10 to 15, giving a nibble value for each hexadecimal digit.
            if (n >= 48 && n <= 57) {
                n -= 48;
            }

            if (n >= 65 && n <= 70) {
                n = n - 65 + 10;
            }

            if (n2 >= 48 && n2 <= 57) {
                n2 -= 48;
            }

            if (n2 >= 65 && n2 <= 70) {
                n2 = n2 - 65 + 10;
            }

            // The second character supplies the high nibble; for example, n = 3 and n2 = 10 give 3
            // + (10 << 4) = 163, the byte 0xA3.
            this.sessionKey[i] = (byte) (n + (n2 << 4));
        }

        // reset runs after the key is built and does not touch sessionKey, so the key survives
        // into handleEvent.
        this.reset();
    }

    @Override
    public void disconnect() {
        // Drops the view handler and clears connection state; reset itself does not close the
        // socket, which only closeSocket does.
        this.currentTask = null;
        this.reset();
    }

    @Override
    public PacketHandler2 getCurrentView() {
        return this.currentTask;
    }

    @Override
    public String getTitle() {
        return this.errorMessage;
    }

    @Override
    public void attachDisplay(RemoteDisplay display) {
        this.listener = display;
    }

    @Override
    public void attachFrame(JFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isChannelEnabled(int id) {
        // Reports every channel id as enabled.
        return true;
    }

    /**
     * Stores an option in insertion order and replaces any earlier value for the same id;
     * isKeyAllowed and the tvwall settings read these entries. A nonzero option 50 also registers
     * a translated "Open GUI" label with Translator.
     */
    void setOption(int id, int value) {
        this.options.put(new Integer(id), new Integer(value));
        if (id == 50 && value != 0) {
            Translator.getInstance().addText(4, "Open GUI", "\u6253\u5f00\u56fe\u5f62\u5316\u83dc\u5355");
        }

    }

    @Override
    public boolean isKeyAllowed(int key) {
        if (key == '\u03ec') {
            return true;
        } else if (key == '\u03ee') {
            return true;
        } else {
            if (this.authFlags != 0) {
                if (key == 200 && (this.authFlags & 1) != 0) {
                    return false;
                }

                if (key == 11 && (this.authFlags & 2) != 0) {
                    return false;
                }

                if (key == 9 && (this.authFlags & 4) != 0) {
                    return false;
                }

                if (key == 16 && (this.authFlags & 4) != 0) {
                    return false;
                }

                if (key == 4 && (this.authFlags & 8) != 0) {
                    return false;
                }

                if (key == 56 && (this.authFlags & 16) != 0) {
                    return false;
                }
            }

            // Key 24 is allowed only by an explicit nonzero option; with no entry it is refused.
            if (key == 24) {
                Integer n = (Integer) this.options.get(new Integer(key));
                if (n == null) {
                    return false;
                } else {
                    return n != 0;
                }
            } else if (key < 1000) {
                Integer n = (Integer) this.options.get(new Integer(key));
                if (n != null) {
                    return n != 0;
                } else if (key == 100) {
                    // Key 100 with no option of its own is allowed when any of keys 18 to 22 is
                    // allowed. Those keys default to refused, so one of them needs a nonzero
                    // option; for example, option 20 = 1 makes key 100 allowed.
                    return !this.isKeyAllowed(18) && !this.isKeyAllowed(19) && !this.isKeyAllowed(20) && !this.isKeyAllowed(21) && !this.isKeyAllowed(22) ? false : true;
                } else if (key != 18 && key != 19 && key != 20 && key != 21 && key != 22) {
                    // Without an option, keys 48, 49, 50, 202, 55 and 28 default to refused, and
                    // the remaining keys below 1000 default to allowed.
                    if (key == 48) {
                        return false;
                    } else if (key == 49) {
                        return false;
                    } else if (key == 50) {
                        return false;
                    } else if (key == 202) {
                        return false;
                    } else if (key == 55) {
                        return false;
                    } else {
                        return key != 28;

                    }
                } else {
                    return false;
                }
            } else {
                // Keys of 1000 and above, other than the two fixed ones, are always refused.
                return false;
            }
        }
    }

    @Override
    public JDialog createDialog(int id, JFrame frame) {
        // Creating a dialog always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sets the pending flag under the lock before notify, so the waiter sees the wake even if it
     * has not started waiting yet.
     */
    public void wakeWaiter() {
        synchronized (this.lock) {
            this.wakePending = true;
            this.lock.notify();

        }
    }

    /**
     * Blocks until wakePending is set, looping so that spurious wakeups are ignored, then consumes
     * the flag. An interrupt is printed and ends the wait without consuming the flag.
     */
    public void waitForWake() {
        synchronized (this.lock) {
            try {
                while (!this.wakePending) {
                    this.lock.wait();
                }
                this.wakePending = false;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

        }
    }

    @Override
    public boolean handleEvent(InputConfig ctx) {
        try {
            this.reset();
            this.hasHostKey = false;
            // With feature 2014 the Permissions instance is attached here, and translateKey later
            // lets it handle keys first.
            if (ctx.getFeatures().isEnabled(2014)) {
                Permissions.getInstance().attach(this);
            }

            this.connected = false;
            // Early returns leave this text for getTitle; it is cleared only after the socket
            // login steps have passed.
            this.errorMessage = "Login failed.";
            this.loginParams = ctx;
            String localhost = ctx.getHost();
            int port = Integer.parseInt(ctx.getPort());
            String user = ctx.getUser();
            String password = ctx.getPassword();
            String pinCode = ctx.getPinCode();
            String authText = ctx.getAuthFlags();
            this.deviceIndex = ctx.getDeviceIndex();
            if (pinCode != null) {
                this.hasHostKey = true;
            }

            this.authFlags = 0;
            if (authText != null && authText.length() > 0) {
                this.authFlags = Integer.parseInt(authText);
            }

            this.timeSlot = -1;
            String slotNum = ctx.getTimeSlot();
            if (slotNum != null && slotNum.length() > 0) {
                // The setting is one-based, so "3" becomes slot 2; an empty or missing value
                // leaves -1.
                this.timeSlot = Integer.parseInt(slotNum) - 1;
            }

            boolean done = false;
            // Login key built from sessionKey, so selectChannel must have run before this call.
            CipherKey key = new CipherKey(this.sessionKey, "8B5UM7030FEYKMPE2B32".getBytes(), (byte) 3);

            this.videoSender = new DrawSender(this, ctx.getFeatures().isEnabled(2004));
            // Without a session token and with feature 2000, a first login runs over the helper's
            // own channel. That channel is closed whether the login succeeds or not, and done then
            // prevents a second password login on the main socket below.
            if (ctx.getSessionToken() == null && ctx.getFeatures().isEnabled(2000)) {
                if (this.loginHelper.connect(localhost, port) < 0) {
                    return false;
                }

                if (!this.loginHelper.login(key, user, password, pinCode, this.authFlags, this.timeSlot, this.deviceIndex)) {
                    this.loginHelper.channel.close();
                    return false;
                }

                this.loginHelper.channel.close();
                done = true;
            }

            InetSocketAddress addr = new InetSocketAddress(localhost, port);

            this.socket = new Socket();
            // The connect times out after 20000 ms. TCP_NODELAY sends small input frames without
            // coalescing delay, and the send buffer is set to 2 MiB.
            this.socket.connect(addr, 20000);

            this.socket.setTcpNoDelay(true);
            this.socket.setSendBufferSize(2097152);

            // Reads go through a 128 KiB buffered stream wrapped in StreamBuffer, which run reads
            // frames from.
            this.socketReader = new StreamBuffer(new DataInputStream(new BufferedInputStream(this.socket.getInputStream(), 131072)));

            InetAddress inetAddress = addr.getAddress();
            // Records the resolved address, or the host text as given when it could not be
            // resolved.
            if (inetAddress != null) {
                this.hostInfo.address = inetAddress.getHostAddress();
            } else {
                this.hostInfo.address = localhost;
            }

            this.socketWriter = new DataOutputStream(this.socket.getOutputStream());

            // A session token logs in with the token; otherwise the password login runs here
            // unless the helper channel already did it.
            if (ctx.getSessionToken() != null) {
                if (!this.loginHelper.loginWithToken(key, ctx)) {
                    return false;
                }
            } else if (!done && !this.loginHelper.login(key, user, password, pinCode, this.authFlags, this.timeSlot, this.deviceIndex)) {
                return false;
            }

            // initSession returns true when no further login reply is awaited, that is, when a
            // token is used or feature 2000 is off.
            boolean r = this.initSession();

            this.errorMessage = "";

            Thread thread = new Thread(this);

            // On a single processor the receive buffer drops from 65536 to 2048 bytes and the
            // reader thread runs one priority step lower.
            this.cpuCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();

            this.socket.setReceiveBufferSize(65536);
            if (this.cpuCount == 1) {
                this.socket.setReceiveBufferSize(2048);
                thread.setPriority(thread.getPriority() - 1);
            }

            // Clears any stale wake before the reader starts, so the waitForWake call below
            // returns only for this session.
            synchronized (this.lock) {
                this.wakePending = false;
            }
            thread.start();
            // When no login reply is awaited, the session starts right away; startSession also
            // sets wakePending.
            if (r) {
                ClientUtils.sleep(1L);
                this.startSession();
            }
            // Without a token this waits until startSession runs, either just above or after the
            // login status frame, or until the reader loop ends. With a token there is no wait.
            if (ctx.getSessionToken() == null) {
                this.waitForWake();
            }
            // After a further 500 ms the result is the connected flag, which initSession, the
            // reader's login status handling or the reader's exit may have changed.
            ClientUtils.sleep(500L);
            return this.connected;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Closes the writer and the socket, ignoring close errors, and nulls the stream fields so
     * later writeBytes calls return -1; the media session is stopped as well.
     */
    private void closeSocket() {
        try {
            if (this.socketWriter != null) {
                this.socketWriter.close();
            }
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException ioex) {
        }

        this.socketReader = null;
        this.socketWriter = null;
        this.socket = null;
        if (this.mediaSession != null) {
            this.mediaSession.stop();
        }

    }

    @Override
    public void refresh() {
        if (!this.stoppedFlag) {
            this.stoppedFlag = true;
            this.inputSender.resendPending();
            if (this.tvwallMode && this.remoteView != null) {
                this.remoteView.reset();
            } else if (this.singleView != null) {
                this.singleView.flush();
            }
            this.closeSocket();
            ClientUtils.sleep(100L);
            if (this.listener != null) {
                this.listener.setQuality(this.productId);
            }
            this.reset();
        }
    }

    boolean isMagnified() {
        return this.magnified;
    }

    @Override
    public void setCursorPosition(Point pos) {
        this.magnified = true;
        this.controller.sendMouse(pos);
    }

    @Override
    public void resume() {
        this.magnified = false;
        this.controller.requestRefresh();
    }

    @Override
    public ScreenSize getScreenBuffer() {
        return this.stats;
    }

    @Override
    public boolean isConnected() {
        byte[] payload = new byte[4];
        payload[0] = (byte) (this.stats.width & 255);
        payload[1] = (byte) (this.stats.width >>> 8 & 255);
        payload[2] = (byte) (this.stats.height & 255);
        payload[3] = (byte) (this.stats.height >>> 8 & 255);
        this.controller.sendPacket(payload, 4, (byte) 32);
        return true;
    }

    @Override
    public int sendCommand(int event, ClickMessage params) {
        int pos;
        switch (event) {
            case 1: {
                // Case 1 builds the four body bytes 87, mode, 0, 0 behind a two-byte prefix
                // holding body length 4 and 80, then passes the video sender only the body,
                // starting at offset 2.
                pos = this.controller.normalizeFlag(params.value);

                byte[] packet = new byte[50];
                int packetLength = 2;

                packet[packetLength++] = 87;
                packet[packetLength++] = (byte) pos;
                packet[packetLength++] = 0;
                packet[packetLength++] = 0;
                packet[0] = (byte) (packetLength - 2 & 255);
                packet[1] = 80;

                this.videoSender.write(packet, 2, packetLength - 2);
                break;
            }
            case 2:
                this.inputSender.resendPending();
                break;
            case 3:
                this.mediaSession.request(2);
                break;
            case 4:
                this.mediaSession.request(params.param);
                break;
            case 5:
                this.videoSender.queueReset();
                break;
            case 6:
                // Case 6 sends an 11-byte frame: the length byte 9 (the bytes after the first
                // two), command bytes 0 and 6, then 0, 7, 7, three zero bytes and the hub value.
                // The value is also stored in the application store and passed to the remote
                // device view.
                byte[] payload = new byte[11];
                payload[0] = 9;
                payload[1] = 0;
                payload[2] = 0;
                payload[3] = 6;
                payload[4] = 0;
                payload[5] = 7;
                payload[6] = 7;
                payload[10] = (byte) params.value;
                this.writeBytes(payload, 0, payload.length);
                AppContext.getInstance().getStore().setHubMode(params.value);
                if (this.remoteView != null) {
                    this.remoteView.sendHubCommand((byte) params.value);
                }
                break;
            case 7:
                // The resolution is resent only while the view is magnified and the controller is
                // scaled.
                if (this.isMagnified() && this.controller.scaled) {
                    this.controller.sendResolution(true);
                }
                break;
            case 8:
                this.sendTbCommand(params.text);
                break;
            case 9:
                return 1296122703;
            case 10:
                params.text = "Remote View:" + this.controller.getText();
                break;
            case 11:
                params.text = this.controller.getTitle();
                break;
            case 12: {
                // Case 12 writes command 17 with a count and three bytes per entry (offset, index,
                // value). Index 255 selects every table entry; any other index selects only that
                // entry. With a count of 2 the frame ends at position 11 and its first byte is 9.
                PageTable table = (PageTable) params.data;
                int count = 1;
                if (params.index == 255) {
                    count = table.size;
                }

                byte[] packet = new byte[256];
                packet[0] = 0;
                packet[1] = 0;
                packet[2] = 0;
                packet[3] = 17;
                packet[4] = (byte) count;
                pos = 5;
                for (int i = 0; i < count; i++) {
                    int slot = params.index;
                    if (count > 1) {
                        slot = i;
                    }
                    packet[pos++] = (byte) table.offsets[slot];
                    packet[pos++] = (byte) table.indices[slot];
                    packet[pos++] = (byte) params.value;
                }
                packet[0] = (byte) (pos - 2);
                this.writeBytes(packet, 0, pos);
                break;
            }
            case 13:
                if (this.controller != null && this.controller.decoder != null) {
                    this.controller.decoder.setMode(params.value);
                }
                break;
            case 14:
                // Reports 0 when the controller's decoder is in its default mode and 1 otherwise;
                // unlike case 13, this case does not check that the controller and decoder exist.
                params.value = 1;
                if (this.controller.decoder.isDefaultMode()) {
                    params.value = 0;
                }
                break;
            case 15:
                if (this.remoteView != null) {
                    this.remoteView.selectPort(params.id, params.index);
                }
            case 104:
                params.data = this.hostInfo;
                break;
            case 101:
                this.tvwallManager.handleStatus(params.value);
                break;
            case 102:
                this.tvwallManager.handleClick(params.value, params.index);
                break;
            case 103:
                this.handleOsdSelect(params.text);
                break;
            default:
                break;
        }

        return 0;
    }

    @Override
    public int translateKey(int key, int value) {
        if (this.loginParams.getFeatures().isEnabled(2014) && Permissions.getInstance().handleKey(key, value)) {
            return 0;
        }
        if (key == 401) {
            key = 0;
        } else if (key == 402) {
            key = 1;
        }

        this.inputSender.enqueueCommand(key, value);
        return 0;
    }

    @Override
    public int handleMouse(MouseEvent e, int n, int n2, int n3) {
        if (LayerManager.getInstance().getNosdLayer().isOpen() && e.getID() != 503 && e.getID() != 506)
            return 0;

        int n4 = e.getModifiersEx();
        if (e.getID() == 501) {
            int n5 = 0;
            if ((n4 & 0x400) != 0) {
                n5 |= 1;
            }
            if ((n4 & 0x800) != 0) {
                n5 |= 4;
            }
            if ((n4 & 0x1000) != 0) {
                n5 |= 2;
            }
            this.videoSender.queueMask(n, 1, n5);
        } else if (e.getID() == 502) {
            n4 = e.getButton();
            // A release starts from 255 and clears the released button's bit: button 1 gives 254,
            // button 2 gives 251, button 3 gives 253, and any other button leaves 255.
            int n5 = 255;
            if (n4 == 1) {
                n5 &= -2;
            } else if (n4 == 2) {
                n5 &= -5;
            } else if (n4 == 3) {
                n5 &= -3;
            }

            this.videoSender.queueMask(n, 0, n5);
        } else if (e.getID() == 503 || e.getID() == 506) {
            SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), this.frame.getContentPane());
            // Moves and drags forward the event's own coordinates together with the two extra
            // arguments.
            this.videoSender.queueUpdate(n, e.getX(), e.getY(), n2, n3);
        } else if (e instanceof MouseWheelEvent) {
            this.videoSender.queueFill(n, ((MouseWheelEvent) e).getWheelRotation());
        }

        return 0;
    }

    @Override
    public int processMessage(ServerMessage msg) {
        return this.dataHandler.handle(msg);
    }

    @Override
    public int handleVideoData(int code, VMDataStruct data) {
        int result = 0;
        switch (code) {
            case 1:
                if (this.tvwallMode) {
                    this.remoteView.mountItems(data.vmlist, data.disableHighSpeed);
                } else {
                    this.singleView.sendDataList(data.vmlist, data.disableHighSpeed);
                }
                break;
            case 2:
                if (this.tvwallMode) {
                    // Devices are refreshed only while the session is running.
                    if (!this.stoppedFlag) {
                        this.remoteView.refreshDevices();
                    }
                } else {
                    this.singleView.sendHello();
                }
                break;
            case 6:
                data.devices = this.remoteView.deviceList;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public int processRequest(DisplayOptions settings) {
        return tvwallController.enqueue(settings);
    }

    @Override
    public void close() {
        if (this.stoppedFlag) {
            return;
        }

        this.videoSender.flush();
        this.inputSender.pump();
        this.tvwallController.tick();

        if (this.tvwallManager != null) {
            this.tvwallManager.tick();
        }
        if (this.remoteView != null) {
            this.remoteView.pollIfDue();
        }
        this.sendHeartbeat();
    }

    @Override
    public void run() {
        int pause = 0;

        try {
            boolean active = true;
            int idleStreak = 0;
            int pending = 0;
            while (active) {
                // Only on a single processor, and only after the controller has reported pending
                // work, each pass yields and every 51st pass sleeps 1 ms.
                if (this.cpuCount == 1 && pending > 0) {
                    Thread.yield();
                    ++idleStreak;
                    if (idleStreak > 50) {
                        ClientUtils.sleep(1L);
                        idleStreak = 0;
                    }
                }

                boolean encrypted = false;
                // Reads exactly two header bytes from socketReader; a failed read ends the loop.
                if (this.sendRaw(this.headerBuffer, 2) < 0) {
                    break;
                }

                // high nibble of the second header byte is the packet type, the rest holds the length
                int readType = (this.headerBuffer[1] & 240) >>> 4;
                // Types 1 and 4 carry a 10-bit length (up to 1023) and the other types an 11-bit
                // length (up to 2047). For header bytes 0x10 0x0B, the type is 0, bit 0x08 is set
                // so the frame is encrypted, and the length is (3 << 8) | 16 = 784.
                if (readType != 4 && readType != 1) {
                    this.packetLength = (this.headerBuffer[1] & 7) << 8 | this.headerBuffer[0] & 255;
                } else {
                    this.packetLength = (this.headerBuffer[1] & 3) << 8 | this.headerBuffer[0] & 255;
                }

                if ((this.headerBuffer[1] & 8) != 0) {
                    encrypted = true;
                }

                // Reads the whole payload into readBuffer before any handler runs.
                if (sendRaw(this.readBuffer, this.packetLength) < 0) {
                    break;
                }

                // A frame that fails to decrypt is dropped and the loop goes on. Otherwise
                // readBuffer and the cleartext go to the decoder, and the handlers below work with
                // the decrypted length.
                if (encrypted) {
                    byte[] clear = new byte[this.packetLength];
                    int cleared = this.packetCipher.decrypt(this.readBuffer, this.packetLength, clear);
                    if (cleared < 0) {
                        continue;
                    }

                    this.decoder.decode(this.readBuffer, clear, 0, cleared);
                    this.packetLength = cleared;
                }

                // Every handler below parses from the start of the payload.
                this.readPos = 0;
                switch (readType) {
                    case 0:
                        // Type 0 frames start with a two-byte big-endian command.
                        int command = readShort();
                        switch (command) {
                            case 1:
                                this.handleGlobalCommand();
                                continue;
                            case 2:
                                this.handleTvwallCommand();
                                continue;
                            case 4:
                                this.handleServerMessage();
                                continue;
                            case 5:
                                continue;
                            case 6:
                                this.handleDongleCommand();
                                continue;
                            case 7:
                                this.handleDongleRequest();
                                continue;
                            case 8:
                                // Command 8 hands the rest of the payload to the data layer.
                                LayerManager.getInstance().getDataLayer().update(this.readBuffer, this.readPos, this.packetLength - this.readPos);
                                continue;
                            case 9:
                                // Command 9 wraps the rest of the payload, still in readBuffer, in
                                // an event for listener kind 5.
                                Event event = new Event();
                                event.buffer = this.readBuffer;
                                event.offset = this.readPos;
                                event.length = this.packetLength - this.readPos;
                                System.currentTimeMillis();
                                // swap byte pairs
                                if (this.isKeyAllowed(48)) {
                                    // Only when option 48 is set nonzero, since its default is
                                    // refused; for example, bytes 12 34 56 78 become 34 12 78 56.
                                    for (int i = 0; i < event.length; i += 2) {
                                        int o1 = event.buffer[event.offset + i] & 255;
                                        event.buffer[event.offset + i] = event.buffer[event.offset + i + 1];
                                        event.buffer[event.offset + i + 1] = (byte) o1;
                                    }
                                }

                                this.listener.drawCell(this.productId, 5, event);
                                continue;
                            case 10:
                                // Command 10 is the login status. A negative status ends the loop
                                // with the server's text in errorMessage and a 600 ms pause before
                                // teardown.
                                int loginStatus = this.readInt();
                                if (loginStatus < 0) {
                                    this.errorMessage = ClientUtils.readNullTerminated(this.readBuffer, this.readPos, this.packetLength);
                                    active = false;
                                    this.connected = false;
                                    pause = 600;
                                    continue;
                                }

                                // Only two fixed status codes are accepted; any other non-negative
                                // status is ignored and the loop waits for further frames.
                                if (loginStatus != 16777276 && loginStatus != 16777277) {
                                    continue;
                                }
                                this.connected = true;
                                // The first value read becomes setParams' second argument and the
                                // second value read becomes its first.
                                int val1 = this.readInt();
                                int val = this.readInt();
                                int val2 = this.readInt();
                                this.packetQueue.setParams(val, val1, val2);
                                // A 256-byte key for the packet codec follows the three values.
                                byte[] secretKey = new byte[256];
                                System.arraycopy(this.readBuffer, this.readPos, secretKey, 0, 256);
                                this.readPos += 256;
                                this.packetQueue.setKey(secretKey);
                                if (this.loginHelper.hasSessionKeys()) {
                                    // With session keys the payload goes on with a 32-byte block,
                                    // a 256-byte key block and another 32-byte block. From the key
                                    // block, bytes 0-7 and 8-15 are taken as they are, bytes 16-19
                                    // are reversed (a b c d becomes d c b a) and bytes 20-51
                                    // become the cipher key.
                                    byte[] iv1 = new byte[32];
                                    byte[] keyBlock = new byte[256];
                                    byte[] iv2 = new byte[32];
                                    System.arraycopy(this.readBuffer, this.readPos, iv1, 0, iv1.length);
                                    this.readPos += iv1.length;
                                    System.arraycopy(this.readBuffer, this.readPos, keyBlock, 0, keyBlock.length);
                                    this.readPos += keyBlock.length;
                                    System.arraycopy(this.readBuffer, this.readPos, iv2, 0, iv2.length);
                                    this.readPos += iv2.length;
                                    byte[] iv = new byte[8];
                                    byte[] headerKey = new byte[8];
                                    byte[] iv3 = new byte[4];
                                    byte[] imageKey = new byte[32];
                                    System.arraycopy(keyBlock, 0, iv, 0, 8);
                                    System.arraycopy(keyBlock, 8, headerKey, 0, 8);
                                    iv3[0] = keyBlock[19];
                                    iv3[1] = keyBlock[18];
                                    iv3[2] = keyBlock[17];
                                    iv3[3] = keyBlock[16];
                                    System.arraycopy(keyBlock, 20, imageKey, 0, 32);
                                    this.decoder.setKeys(iv, headerKey, iv3);
                                    this.packetCipher.init(1, imageKey, 2, null);
                                    this.loginHelper.completeLogin(iv1, iv2, this.authFlags, this.timeSlot, this.deviceIndex);
                                    this.startSession();
                                } else {
                                    this.startSession();
                                }

                                // The codec receives the cipher only after the key block, if
                                // present, has initialised it.
                                this.packetQueue.setCipher(this.packetCipher);
                                // Replies with the frame from buildPacket, made of eight 0xFF id
                                // bytes and handle 0, 19 bytes in total.
                                byte[] authInfo = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
                                byte[] authData = new byte[128];
                                int authLen = this.buildPacket(authInfo, 0, authData);
                                this.writeBytes(authData, 0, authLen);
                                // A supplied PIN leads to a full screen refresh request once the
                                // login is accepted.
                                if (this.hasHostKey) {
                                    this.controller.requestRefresh();
                                }
                                continue;
                            case 11:
                                // Command 11 carries a two-byte channel; the data length excludes
                                // the two command bytes and the two channel bytes.
                                int channel = this.readShort();
                                OutgoingPacket outgoingPacket = new OutgoingPacket();
                                outgoingPacket.type = channel;
                                outgoingPacket.remaining = outgoingPacket.length = this.packetLength - 4;
                                outgoingPacket.buffer = this.readBuffer;
                                outgoingPacket.offset = this.readPos;
                                this.packetQueue.decode(outgoingPacket);
                                // The decoded output is written into socketReader, the same buffer
                                // this loop reads frames from.
                                this.socketReader.write(outgoingPacket.output, 0, outgoingPacket.outputLength);
                                continue;
                            case 13:
                                this.handleOsdList(this.readBuffer, this.readPos, this.packetLength - this.readPos);
                                continue;
                            case 16:
                                // Command 16 builds a page table. A zero first value gives an
                                // empty table; otherwise a count follows and each entry takes 68
                                // bytes: offset, index, a 32-byte name, a 32-byte suffix, size and
                                // flags.
                                int tableSize = this.readShort();
                                PageTable table = new PageTable();
                                if (tableSize == 0) {
                                    table.allocate(0);
                                } else {
                                    int tableCount = this.readShort();
                                    table.allocate(tableCount);
                                    for (int j = 0; j < tableCount; ++j) {
                                        table.offsets[j] = this.readBuffer[this.readPos++];
                                        table.indices[j] = this.readBuffer[this.readPos++];
                                        // The 33-byte arrays keep a zero after the 32 copied
                                        // bytes.
                                        byte[] tmp = new byte[33];
                                        System.arraycopy(this.readBuffer, this.readPos, tmp, 0, 32);
                                        this.readPos += 32;
                                        table.names[j] = ClientUtils.decodeMixedString(tmp, 0, 32);
                                        tmp = new byte[33];
                                        System.arraycopy(this.readBuffer, this.readPos, tmp, 0, 32);
                                        this.readPos += 32;
                                        table.suffixes[j] = ClientUtils.decodeMixedString(tmp, 0, 32);
                                        table.sizes[j] = this.readBuffer[this.readPos++];
                                        table.flags[j] = this.readBuffer[this.readPos++];
                                    }
                                }

                                Event e = new Event();
                                e.data = table;
                                this.listener.drawCell(this.productId, 12, e);
                                continue;
                            case 17:
                                // Frame type 0 calls beginFrame(0) and type 2 calls beginFrame(1);
                                // other values are ignored.
                                int frameType = this.readShort();
                                if (frameType == 0) {
                                    this.controller.beginFrame(0);
                                } else if (frameType == 2) {
                                    this.controller.beginFrame(1);
                                }

                                continue;
                            case '\u3001':
                                this.tvwallManager.receive(this.readBuffer, this.readPos, this.packetLength - this.readPos);
                                continue;
                            default:
                                System.out.println("unknow raw data protocol: " + command);
                                continue;
                        }
                    // Type 5 payloads go to the raw stream parser, type 13 to the reassembling raw
                    // packet handler, and every other type goes to the screen controller together
                    // with its header. The controller's return value becomes the pending count
                    // used for yielding.
                    case 5:
                        this.bufferRawData();
                        continue;
                    case 13:
                        this.handleRawPacket();
                        continue;
                    default:
                        pending = this.controller.processMessage(this.headerBuffer, this.readBuffer);
                        continue;
                }
            }
        } catch (Exception e) {
            // An exception clears errorMessage and is logged; a refused login instead leaves the
            // loop normally and keeps its text.
            this.errorMessage = "";
            AppContext.getInstance().getConsole().error(e.getMessage());
        }
        // handleEvent may be waiting, so it is woken after connected is cleared and before the
        // optional pause and teardown.
        this.connected = false;

        this.wakeWaiter();
        if (pause != 0) {
            ClientUtils.sleep((long) pause);
        }

        this.refresh();
    }

    /**
     * Maps a toolbar command name, ignoring case, to a request code: First 2, Previous 3, Scan 4,
     * Next 5, OSD 7, Array 10, Cat5 12, anything else 0. The body 5, code, 0, 0 sits behind a
     * prefix of length 4 and 80; packetQueue encodes it with type 32896 and it is sent as a
     * command-11 frame.
     */
    private void sendTbCommand(String cmd) {
        int reqType = 0;
        if (cmd.equalsIgnoreCase("TB_First")) {
            reqType = 2;
        } else if (cmd.equalsIgnoreCase("TB_Previous")) {
            reqType = 3;
        } else if (cmd.equalsIgnoreCase("TB_Next")) {
            reqType = 5;
        } else if (cmd.equalsIgnoreCase("TB_Last")) {
            reqType = 6;
        } else if (cmd.equalsIgnoreCase("TB_Scan")) {
            reqType = 4;
        } else if (cmd.equalsIgnoreCase("TB_Array")) {
            reqType = 10;
        } else if (cmd.equalsIgnoreCase("TB_Cat5")) {
            reqType = 12;
        } else if (cmd.equalsIgnoreCase("TB_OSD")) {
            reqType = 7;
        }

        int pos = 2;
        byte[] data = new byte[64];
        data[pos++] = 5;
        data[pos++] = (byte) reqType;
        data[pos++] = 0;
        data[pos++] = 0;
        data[0] = (byte) (pos - 2 & 255);
        data[1] = 80;
        OutgoingPacket packet = new OutgoingPacket();
        packet.buffer = data;
        packet.length = pos;
        packet.offset = 0;
        this.packetQueue.encode(32896, packet);
        this.sendPacket(packet);
    }

    PacketQueue getPacketQueue() {
        return this.packetQueue;
    }

    /**
     * Reads a signed big-endian 32-bit value at readPos and advances the cursor by 4.
     */
    int readInt() {
        int val = ClientUtils.readInt32BE(this.readBuffer, this.readPos);
        this.readPos += 4;
        return val;
    }

    /**
     * Reads an unsigned big-endian 16-bit value (0 to 65535) at readPos and advances the cursor by
     * 2.
     */
    int readShort() {
        int val = ClientUtils.readUint16BE(this.readBuffer, this.readPos);
        this.readPos += 2;
        return val;
    }

    /**
     * Frames codec output as command 11. The frame holds a 12-bit little-endian length counting
     * the output plus four bytes, command bytes 0 and 11, the big-endian packet type, then the
     * output. For 100 output bytes the frame starts 0x68 0x00 0x00 0x0B and is 106 bytes long. It
     * is synchronized on the same monitor as writeBytes.
     */
    synchronized int sendPacket(OutgoingPacket packet) {
        int pos = 0;
        byte[] data = new byte[10 + packet.outputLength];
        int n = packet.outputLength;

        data[pos++] = (byte) (n + 4 & 255);
        data[pos++] = (byte) (n + 4 >> 8 & 15);
        data[pos++] = 0;
        data[pos++] = 11;
        data[pos++] = (byte) (packet.type >> 8);
        data[pos++] = (byte) (packet.type & 255);
        System.arraycopy(packet.output, 0, data, pos, packet.outputLength);
        return this.writeBytes(data, 0, pos + packet.outputLength);
    }

    /**
     * Outgoing bytes pass through here, synchronized on this object so frames written from the UI
     * and from the reader thread do not interleave. Each call flushes and returns len, or returns
     * -1 when the socket is closed or the write fails.
     */
    synchronized int writeBytes(byte[] data, int pos, int len) {
        try {
            if (this.socketWriter == null) {
                return -1;
            } else {
                this.socketWriter.write(data, pos, len);
                this.socketWriter.flush();
                return len;
            }
        } catch (IOException ioex) {
            return -1;
        }

    }

    /**
     * Reads exactly len bytes from the socket into the start of data, returning len, or -1 on
     * IOException.
     */
    int sendRaw(byte[] data, int len) {
        return this.writeEncrypted(data, 0, len);
    }

    /**
     * Fills data from pos with exactly len bytes through socketReader.readFully.
     */
    int writeEncrypted(byte[] data, int pos, int len) {
        try {
            this.socketReader.readFully(data, pos, len);
            return len;
        } catch (IOException ioex) {
            return -1;
        }

    }

    /**
     * Returns the raw local address. When the peer is an IPv6 address, the address from
     * getLocalHost is used, or null if that lookup fails; otherwise the socket's own local address
     * bytes are returned, 4 or 16 of them.
     */
    byte[] getLocalAddress() {
        InetAddress addr = this.socket.getLocalAddress();
        if (((InetSocketAddress) this.socket.getRemoteSocketAddress()).getAddress() instanceof Inet6Address) {
            try {
                InetAddress local = Inet4Address.getLocalHost();
                return local.getAddress();
            } catch (UnknownHostException e) {
                return null;
            }
        }

        return addr.getAddress();
    }

    /**
     * Looks up a hardware address for the local address through ClientUtils.findMacAddress.
     */
    byte[] getLocalAddressBytes() {
        return ClientUtils.findMacAddress(this.getLocalAddress());
    }

    /**
     * Installs the frame decoder and cipher used by run and parsePacket, and hands the same pair
     * to the input sender, so both sides share one decoder and one cipher.
     */
    void setCodecs(ChunkReader decoder, BlockCipher cipher) {
        this.decoder = decoder;
        this.packetCipher = cipher;
        this.inputSender.init(decoder, cipher);
    }

    /**
     * Builds the per-session views once login has passed. It enables media on feature 2013, sets
     * tvwall mode from feature 2009 (replacing the selectChannel value) and creates a new tvwall
     * manager and controller. On 2006 it links the OSD layer to media, then creates either a
     * remote device view that sends hello or, with 2012, a single view. Clearing stoppedFlag
     * enables close ticks and refresh, and the wake releases handleEvent.
     */
    void startSession() {
        if (this.loginParams.getFeatures().isEnabled(2013)) {
            this.mediaSession.enable();
        }

        if (this.loginParams.getFeatures().isEnabled(2009)) {
            this.tvwallMode = true;
        } else {
            this.tvwallMode = false;
        }

        this.tvwallManager = new FrameDecoder2();
        this.tvwallManager.init(this);
        this.tvwallController = new PortSession(this);
        if (this.loginParams.getFeatures().isEnabled(2006)) {
            if (LayerManager.getInstance() == null) {
                System.out.println("Error1");
            }

            if (LayerManager.getInstance().getNosdLayer() == null) {
                System.out.println("Error2");
            }

            LayerManager.getInstance().getNosdLayer().setMediaSession(this.mediaSession);
        }
        if (this.tvwallMode) {
            this.remoteView = new UsbDeviceManager();
            this.remoteView.init(this, this.frame, this.mediaSession.getFileSystem());
            this.remoteView.sendHello();
        } else if (this.loginParams.getFeatures().isEnabled(2012)) {
            this.singleView = new ProductSender();
            this.singleView.init(this, this.frame, this.mediaSession.getFileSystem());
        }
        this.stoppedFlag = false;
        this.wakeWaiter();
    }

    /**
     * Creates the codec, media session, screen controller and data handler for a new connection.
     * With feature 2000 on and no token, the login helper is given the reader and false is
     * returned, so the session starts only after the login status frame. In every other case the
     * session counts as connected at once.
     */
    private boolean initSession() {
        this.packetQueue = null;

        this.packetQueue = new PacketQueue(2);
        this.mediaSession.init(this, this.frame);
        this.controller = new ScreenController(this);
        this.dataHandler = new DataHandler(this);
        boolean ready = false;
        if (this.loginParams.getFeatures().isEnabled(2000) && this.loginParams.getSessionToken() == null) {
            this.loginHelper.attachReader(this.socketReader);
        } else {
            if (this.loginParams.getSessionToken() != null) {
                // With a token, the codec params are zero and its key is the token's bytes at the
                // start of a zero-filled 256-byte array.
                this.packetQueue.setParams(0, 0, 0);
                byte[] data = new byte[256];
                byte[] newKey = this.loginParams.getSessionToken().getBytes();
                System.arraycopy(newKey, 0, data, 0, newKey.length);
                this.packetQueue.setKey(data);
                this.packetQueue.setCipher(this.packetCipher);
            }

            this.connected = true;
            ready = true;
        }

        // Hotkeys are configured with the input sender's command table each time a session is set
        // up.
        HotkeyManager.configure(false, this.inputSender.commands);
        return ready;
    }

    /**
     * Parses command 4 frames: a sub-command and a length follow the command, and each case reads
     * its own fields from readBuffer. Every path returns true.
     */
    private boolean handleServerMessage() {
        int subCmd = this.readShort();
        int packetLen = this.readShort();
        switch (subCmd) {
            case 8: {
                // The chunk header holds the message type, a request id, a 32-bit value and a
                // last-chunk flag, 7 bytes before the data.
                byte messageType = this.readBuffer[this.readPos++];
                byte requestId = this.readBuffer[this.readPos++];
                int value = this.readInt();
                byte lastChunk = this.readBuffer[this.readPos++];
                // payload after the 7 header bytes
                int chunkLen = packetLen - 7;
                if (chunkLen < 0) {
                    break;
                }
                // Chunks are appended in arrival order; a 100-byte chunk followed by a 50-byte
                // last chunk hands a 150-byte array to the data handler.
                if (this.pendingData == null) {
                    this.pendingData = new byte[chunkLen];
                    System.arraycopy(this.readBuffer, this.readPos, this.pendingData, 0, chunkLen);
                } else {
                    byte[] merged = new byte[this.pendingData.length + chunkLen];
                    System.arraycopy(this.pendingData, 0, merged, 0, this.pendingData.length);
                    System.arraycopy(this.readBuffer, this.readPos, merged, this.pendingData.length, chunkLen);
                    this.pendingData = merged;
                }

                // The cursor jumps to the end of the payload so nothing else reads this chunk.
                this.readPos = this.packetLength - 1;
                if (lastChunk == 1) {
                    if (this.dataHandler != null) {
                        this.dataHandler.handleChunk(messageType, requestId, value, this.pendingData);
                    }

                    this.pendingData = null;
                }
                break;
            }
            case 9: {
                byte messageType = this.readBuffer[this.readPos++];
                int remaining = this.packetLength - this.readPos;
                break;
            }
            case 10: {
                byte messageType = this.readBuffer[this.readPos++];
                int remaining = this.packetLength - this.readPos;
                // Sub-command 10 passes the type byte and the rest of the payload to the data
                // handler.
                if (this.dataHandler != null) {
                    this.dataHandler.handleData(messageType, this.readBuffer, this.readPos, remaining);
                }
                break;
            }
            case 11: {
                byte first = this.readBuffer[this.readPos++];
                byte second = this.readBuffer[this.readPos++];
                byte third = this.readBuffer[this.readPos++];
                byte fourth = this.readBuffer[this.readPos++];
                this.readInt();
                break;
            }
            case 12: {
                byte first = this.readBuffer[this.readPos++];
                byte second = this.readBuffer[this.readPos++];
                byte third = this.readBuffer[this.readPos++];
                byte fourth = this.readBuffer[this.readPos++];
                this.readInt();
                break;
            }
            case 15: {
                byte first = this.readBuffer[this.readPos++];
                this.readShort();
                byte second = this.readBuffer[this.readPos++];
                byte third = this.readBuffer[this.readPos++];
                int remaining = this.packetLength - this.readPos;
                break;
            }
            case 16:
                // Sub-command 16 is a list of (id, value) byte pairs ended by id 0; every pair is
                // stored as an option, and option 23 with value 1 marks the device status as
                // extended. For the bytes 17 1 23 1 0 0, options 17 and 23 become 1, extended is
                // set, and the status goes to the listener with code 4660.
                this.deviceStatus.extended = false;

                while (true) {
                    int optionId = this.readBuffer[this.readPos++] & 255;
                    int optionValue = this.readBuffer[this.readPos++] & 255;
                    if (optionId == 0) {
                        Event ev2 = new Event();
                        ev2.data = this.deviceStatus;
                        ev2.code = 4660;
                        this.listener.drawCell(this.productId, 1, ev2);
                        return true;
                    }

                    if (optionId == 15) {
                        this.setOption(optionId, optionValue);
                    } else {
                        this.setOption(optionId, optionValue);
                        if (optionId == 23 && optionValue == 1) {
                            this.deviceStatus.extended = true;
                        }
                    }
                }
            case 17: {
                // Sub-command 17 puts the store back to frame rate 20, colour depth 32 and
                // compression 0 and marks it ready before reporting the status.
                this.deviceStatus.mode = 1;
                AppContext.getInstance().getStore().setFrameRate(20);
                AppContext.getInstance().getStore().setColorDepth(32);
                AppContext.getInstance().getStore().setCompression(0);
                AppContext.getInstance().getStore().setReady(true);
                Event ev = new Event();
                ev.data = this.deviceStatus;
                this.listener.drawCell(this.productId, 1, ev);
                break;
            }
            case 18: {
                int first = this.readInt();
                int second = this.readInt();
                int third = this.readInt();
                // As with the login status, the second value read becomes setParams' first
                // argument.
                this.packetQueue.setParams(second, first, third);
                break;
            }
            case 37:
                // Sub-command 37 needs a length of at least 32. After one skipped value come two
                // IPv4 addresses as big-endian ints and a 20-byte name.
                if (packetLen >= 32) {
                    this.readInt();
                    int address1 = this.readInt();
                    int address2 = this.readInt();
                    int remoteAddress = ClientUtils.readInt32BE(this.socket.getInetAddress().getAddress(), 0);
                    // prefer the address in the same /24 network as the connected host
                    int portNumber;
                    if ((remoteAddress & -256) == (address1 & -256)) {
                        portNumber = address1;
                    } else if ((remoteAddress & -256) == (address2 & -256)) {
                        portNumber = address2;
                    } else {
                        portNumber = address1;
                    }

                    String computerName = ClientUtils.decodeMixedString(this.readBuffer, this.readPos, 20);
                    this.readPos += 20;
                    this.loginParams.getHost();
                    int port = Integer.parseInt(this.loginParams.getPort());
                    // The suggested connection reuses the current login port and user with the
                    // chosen address and name, and goes to the listener as kind 16.
                    ConnectionParams params = new ConnectionParams();
                    params.port = "" + port;
                    params.name = computerName;
                    params.address = ClientUtils.intToIpAddress(portNumber);
                    params.user = this.loginParams.getUser();
                    Event ev3 = new Event();
                    ev3.data = params;
                    this.listener.drawCell(this.productId, 16, ev3);
                }
                break;
            case 46: {
                // Sub-command 46 reads zero-terminated text and shows it through listener kind 19.
                String announcement = ClientUtils.readNullTerminated(this.readBuffer, this.readPos, this.packetLength - this.readPos);
                Event ev4 = new Event();
                ev4.data = announcement;
                this.listener.drawCell(this.productId, 19, ev4);
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * Handles type-13 payloads. Each raw packet starts with a two-byte big-endian length that
     * excludes those two bytes, followed by a kind byte. A packet longer than its frame is
     * collected in reassemblyBuffer across the following type-13 frames before it is parsed. Kinds
     * other than 0xA0 are processed only while the media session is ready.
     */
    void handleRawPacket() {
        byte[] packetData;
        int available = this.packetLength - this.readPos;
        int total;

        int payloadLen;
        // On a continuation frame, no more bytes are copied than are still missing, and the method
        // returns until the packet is complete.
        if (this.reassemblyLeft > 0) {
            payloadLen = this.reassemblyLeft > available ? available : this.reassemblyLeft;
            System.arraycopy(this.readBuffer, this.readPos, this.reassemblyBuffer, this.reassemblyPos, payloadLen);
            this.readPos += payloadLen;
            this.reassemblyPos += payloadLen;
            this.reassemblyLeft -= payloadLen;
            packetData = this.reassemblyBuffer;
            total = this.reassemblyPos;
            if (this.reassemblyLeft > 0) {
                return;
            }
        } else {
            packetData = this.readBuffer;
            total = available;
        }

        // A reassembled packet starts at 0; a packet taken straight from the frame starts at
        // readPos.
        int base = packetData == this.readBuffer ? this.readPos : 0;
        payloadLen = (packetData[base + 0] & 255) << 8 | packetData[base + 1] & 255;
        byte kind = packetData[base + 2];
        // keep the partial packet until the rest arrives
        if (total - 2 < payloadLen) {
            // The buffer is regrown, with 100 spare bytes, only when it cannot hold the length
            // plus the two length bytes.
            if (this.reassemblyBuffer == null || this.reassemblyBuffer.length < payloadLen + 2) {
                this.reassemblyBuffer = new byte[payloadLen + 100];
            }

            // For example, a length of 3000 with 1000 bytes in the first frame stores those bytes,
            // sets reassemblyPos to 1000 and reassemblyLeft to 3000 - 1000 + 2 = 2002. A following
            // frame of 2047 bytes supplies the 2002 bytes, and the packet is then parsed with a
            // total of 3002.
            System.arraycopy(this.readBuffer, this.readPos, this.reassemblyBuffer, 0, available);
            this.reassemblyPos = available;
            this.reassemblyLeft = payloadLen - available + 2;
            return;
        }

        byte[] channelId = new byte[32];
        byte[] sessionId = new byte[2];
        // Kind -96 (0xA0) carries the media status and is handled even before the session is
        // ready; other kinds are dropped until it is ready.
        if (kind == -96 || this.mediaSession.isReady()) {
            // available now counts the bytes after the length and kind, and pos points just past
            // the kind byte.
            available = total - 3;
            int pos = 3;

            byte flag;
            int strLen;
            byte subtype;
            byte extra;
            int value;
            switch (kind) {
                case -96:
                    flag = packetData[pos++];
                    --available;
                    extra = -1;
                    // The extra status byte is optional and stays -1 when the packet ends after
                    // the flag.
                    if (available > 0) {
                        extra = packetData[pos++];
                        --available;
                    }

                    this.mediaSession.onStatus(flag, extra);
                    break;
                case -94:
                    System.arraycopy(packetData, pos, sessionId, 0, 2);
                    pos += 2;
                    available -= 2;
                    subtype = packetData[pos++];
                    break;
                case -89:
                    System.arraycopy(packetData, pos, sessionId, 0, 2);
                    pos += 2;
                    available -= 2;
                    // Kind -89 (0xA7) reports a two-byte progress value and a state byte for the
                    // session id.
                    int progress = ClientUtils.readUint16BE(packetData, pos);
                    pos += 2;
                    --available;
                    byte state = packetData[pos];
                    ++pos;
                    --available;
                    this.mediaSession.onProgress(sessionId, progress, state);
                    break;
                case 33:
                    value = 0;
                    break;
                case 35:
                    flag = packetData[pos++];
                    System.arraycopy(packetData, pos, channelId, 0, channelId.length);
                    pos += channelId.length;
                    available -= channelId.length;
                    break;
                case 36:
                    strLen = ClientUtils.readInt32BE(packetData, pos);
                    pos += 4;
                    available -= 4;
                    value = ClientUtils.readInt32BE(packetData, pos);
                    pos += 4;
                    available -= 4;
                    System.arraycopy(packetData, pos, channelId, 0, channelId.length);
                    pos += channelId.length;
                    available -= channelId.length;
                    byte[] PublicKey = new byte[20];
                    System.arraycopy(packetData, pos, PublicKey, 0, PublicKey.length);
                    pos += PublicKey.length;
                    available -= PublicKey.length;
                    byte[] PublicKey1 = new byte[32];
                    System.arraycopy(packetData, pos, PublicKey1, 0, PublicKey1.length);
                    pos += PublicKey1.length;
                    available -= PublicKey1.length;
                    byte[] PublicKey2 = new byte[32];
                    System.arraycopy(packetData, pos, PublicKey2, 0, PublicKey2.length);
                    pos += PublicKey2.length;
                    available -= PublicKey2.length;
                    break;
                case 37:
                    System.arraycopy(packetData, pos, channelId, 0, channelId.length);
                    pos += channelId.length;
                    available -= channelId.length;
                    break;
                case 41:
                    System.arraycopy(packetData, pos, sessionId, 0, 2);
                    pos += 2;
                    available -= 2;
                    subtype = packetData[pos++];
                    --available;
                    strLen = 0;

                    // name is a zero-terminated field of 64 bytes
                    for (int j = 0; j < 64; ++j) {
                        // strLen stays 0 when no zero byte occurs within the 64 bytes, so the name
                        // is then empty.
                        if (packetData[pos + j] == 0) {
                            strLen = j;
                            break;
                        }
                    }

                    String fileName = ClientUtils.decodeMixedString(packetData, pos, strLen);
                    pos += 64;
                    available -= 64;
                    // Everything after the 64-byte name field is passed on as file data.
                    this.mediaSession.onFileData(sessionId, subtype, fileName, packetData, pos, available);
                    pos += available;
                    value = 0;
                    break;
                case 45:
                    System.arraycopy(packetData, pos, sessionId, 0, 2);
                    pos += 2;
                    available -= 2;
                    this.mediaSession.onData(packetData, pos, available);
                    break;
                case 48:
                    System.arraycopy(packetData, pos, sessionId, 0, 2);
                    pos += 2;
                    available -= 2;
                    subtype = packetData[pos++];
                    --available;
                    available -= 4;
                    value = ClientUtils.readInt32BE(packetData, pos);
                    pos += 4;
                    this.mediaSession.onResult(sessionId, subtype, value);
                    break;
                case 49:
                case 56:
                    System.arraycopy(packetData, pos, sessionId, 0, 2);
                    pos += 2;
                    available -= 2;
                    available -= 4;
                    // Kinds 49 and 56 share one layout: session id, a 32-bit code and
                    // zero-terminated directory text. Kind 49 goes to onOpen and kind 56 to
                    // onList.
                    int code = ClientUtils.readInt32BE(packetData, pos);
                    pos += 4;
                    String workingDir = ClientUtils.readNullTerminated(packetData, pos, available);
                    int commandPos = pos + 0;
                    if (kind == 49) {
                        this.mediaSession.onOpen(sessionId, code, workingDir);
                    } else if (kind == 56) {
                        this.mediaSession.onList(sessionId, code, workingDir);
                    }
                    break;
                case 50:
                    System.arraycopy(packetData, pos, sessionId, 0, 2);
                    pos += 2;
                    available -= 2;
                    subtype = packetData[pos++];
                    --available;
                    // Kind 50 copies its block to the start of readBuffer before handing it on;
                    // arraycopy handles the overlap when the packet itself lives in readBuffer.
                    System.arraycopy(packetData, pos, this.readBuffer, 0, available);
                    this.mediaSession.onBlock(sessionId, subtype, this.readBuffer, available);
                    value = 0;
                    break;
                case 53:
                    System.arraycopy(packetData, pos, sessionId, 0, 2);
                    pos += 2;
                    available -= 2;
                    int count = ClientUtils.readUint16BE(packetData, pos);
                    pos += 2;
                    available -= 2;
                    value = ClientUtils.readInt32BE(packetData, pos);
                    pos += 4;
                    available -= 4;
                    int totalSize = ClientUtils.readInt32BE(packetData, pos);
                    pos += 4;
                    this.mediaSession.onRange(sessionId, count, value, totalSize);
                    break;
                case 54:
                    System.arraycopy(packetData, pos, sessionId, 0, 2);
                    pos += 2;
                    available -= 2;
                    this.mediaSession.onClose(sessionId);
                    break;
                case 55:
                    System.arraycopy(packetData, pos, sessionId, 0, 2);
                    pos += 2;
                    available -= 2;
                    this.mediaSession.onDelete(sessionId);
                    break;
                case 57:
                    // Kind 57 drives a progress dialog. A value of 0 creates it, shown only if the
                    // frame is visible. A value of 100 sets full progress and disposes it. Any
                    // other value shows a hidden dialog while the frame is visible and updates the
                    // percent.
                    int percent = ClientUtils.readUint16BE(packetData, pos);
                    pos += 2;
                    switch (percent) {
                        case 0:
                            this.osdDialog = new ProgressDialog(this.frame);
                            if (this.frame.isVisible()) {
                                this.osdDialog.setVisible(true);
                                return;
                            }
                            this.osdDialog.setVisible(false);
                            return;
                        case 100:
                            this.osdDialog.setProgress(100);
                            this.osdDialog.dispose();
                            this.osdDialog = null;
                            return;
                        default:
                            if (this.frame != null && this.frame.isVisible() && this.osdDialog != null && !this.osdDialog.isVisible()) {
                                this.osdDialog.setVisible(true);
                            }

                            this.osdDialog.setProgress(percent);
                            return;
                    }
                case 58:
                case 59:
                    // Kinds 58 and 59 carry a two-byte length and text; 58 shows the text as a
                    // message through the login helper and 59 opens it with ClientUtils.openUrl.
                    strLen = ClientUtils.readUint16BE(packetData, pos);
                    pos += 2;
                    String file = ClientUtils.readNullTerminated(packetData, pos, strLen);
                    if (kind == 58) {
                        this.loginHelper.showMessage(file);
                    } else if (kind == 59) {
                        ClientUtils.openUrl(file);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Appends a type-5 payload to rawBuffer and parses as many complete packets as it holds.
     * Parsing stops when fewer than three bytes remain or when parsePacket returns 0 for an
     * incomplete packet. The unparsed tail is moved to the start for the next frame; for example,
     * 20 bytes are moved when 480 of 500 were consumed. The first call pauses one second before
     * parsing.
     */
    public void bufferRawData() {
        int availableBytes = this.packetLength - this.readPos;
        if (this.rawStarted == 0) {
            this.rawStarted = 1;
            ClientUtils.sleep(1000L);
        }

        System.arraycopy(this.readBuffer, this.readPos, this.rawBuffer, this.rawLength, availableBytes);
        this.rawLength += availableBytes;

        int bytesConsumed;
        int consumed;
        for (bytesConsumed = 0; this.rawLength - bytesConsumed > 2; bytesConsumed += consumed) {
            consumed = this.parsePacket(this.rawBuffer, bytesConsumed, this.rawLength - bytesConsumed);
            if (consumed <= 0) {
                break;
            }
        }

        this.rawLength -= bytesConsumed;
        System.arraycopy(this.rawBuffer, bytesConsumed, this.rawBuffer, 0, this.rawLength);
    }

    /**
     * Parses one drawing packet at startPos and returns the number of bytes it read, or 0 when the
     * packet is not yet complete. The layout is a two-byte big-endian length, six header bytes
     * (id, type, channel, layer, flags, version) and then type-specific fields. Only when
     * productId is 0 is the packet handed to LayerManager and acknowledged.
     */
    public int parsePacket(byte[] data, int startPos, int availableLength) {
        int pos = 0;
        Frame2 e = new Frame2();
        if (availableLength < 2) {
            return 0;
        }

        // The length excludes its own two bytes; a zero length consumes just those two bytes.
        int packetLen = data[startPos] << 8 & '\uff00' | data[startPos + 1] & 255;
        int pos1 = pos + 2;
        if (packetLen + 2 > availableLength) {
            return 0;
        } else if (packetLen == 0) {
            return pos1;
        } else {
            // The six header bytes are staged in readBuffer, whose frame has already been copied
            // to rawBuffer.
            System.arraycopy(data, startPos + pos1, this.readBuffer, 0, 6);
            pos1 += 6;
            e.id = this.readBuffer[0] & 255;
            e.type = this.readBuffer[1] & 255;
            e.channel = this.readBuffer[2] & 255;
            e.layer = this.readBuffer[3] & 255;
            e.flags = this.readBuffer[4] & 255;
            e.version = this.readBuffer[5] & 255;
            e.data = null;
            // Flag 0x80 marks an encrypted body after the header. The shorter cleartext is written
            // back so it ends where the ciphertext ended, and pos1 moves forward by the
            // difference. For 64 encrypted bytes decrypting to 48, pos1 skips 16 bytes and the
            // fields are read from the last 48.
            if ((e.flags & 128) != 0) {
                byte[] encData = new byte[packetLen];
                byte[] decData = new byte[packetLen];
                int encrypted = packetLen - 6;
                System.arraycopy(data, pos1 + startPos, encData, 0, encrypted);
                int decrypted = this.packetCipher.decrypt(encData, encrypted, decData);
                // A packet that fails to decrypt is skipped whole.
                if (decrypted < 0) {
                    return packetLen + 2;
                }

                pos1 += encrypted - decrypted;
                System.arraycopy(decData, 0, data, startPos + pos1, decrypted);
            }

            // Each type reads its own fields, with pos1 counted from startPos; the returned value
            // is pos1, the number of bytes actually read.
            switch (e.type) {
                case 1:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    break;
                case 2:
                case 19:
                case 23:
                case 24:
                    break;
                case 3:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.srcX = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.srcY = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    break;
                case 4:
                    System.arraycopy(data, startPos + pos1, this.readBuffer, 0, 4);
                    pos1 += 4;
                    e.mode = this.readBuffer[0] & 255;
                    e.red = this.readBuffer[1] & 255;
                    e.green = this.readBuffer[2] & 255;
                    e.blue = this.readBuffer[3] & 255;
                    break;
                case 5:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    break;
                case 6:
                    // Type 6 returns 0 and waits for more data when fewer than dataLength bytes
                    // remain after its fields.
                    e.value = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.dataLength = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    if (availableLength - pos1 >= e.dataLength) {
                        e.data = new byte[e.dataLength];
                        System.arraycopy(data, startPos + pos1, e.data, 0, e.dataLength);
                        pos1 += e.dataLength;
                        break;
                    }
                    return 0;
                case 7:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    break;
                case 8:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    break;
                case 9:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.dataLength = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.data = new byte[e.dataLength];
                    System.arraycopy(data, startPos + pos1, e.data, 0, e.dataLength);
                    pos1 += e.dataLength;
                    break;
                case 10:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.srcX = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.srcY = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.value = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    System.arraycopy(data, startPos + pos1, this.readBuffer, 0, 4);
                    pos1 += 4;
                    e.alpha = this.readBuffer[0] & 255;
                    e.red = this.readBuffer[1] & 255;
                    e.green = this.readBuffer[2] & 255;
                    e.blue = this.readBuffer[3] & 255;
                    break;
                case 11:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    break;
                case 13:
                    System.arraycopy(data, startPos + pos1, this.readBuffer, 0, 1);
                    ++pos1;
                    e.mode = this.readBuffer[0] & 255;
                    break;
                case 14:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    break;
                case 15:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    System.arraycopy(data, startPos + pos1, this.readBuffer, 0, 4);
                    pos1 += 4;
                    e.mode = this.readBuffer[0] & 255;
                    e.format = this.readBuffer[1] & 255;
                    e.stride = ClientUtils.readUint16BE(this.readBuffer, 2);
                    e.imageWidth = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.imageHeight = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.dataLength = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.data = new byte[e.dataLength];
                    System.arraycopy(data, startPos + pos1, e.data, 0, e.dataLength);
                    pos1 += e.dataLength;
                    break;
                case 16:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.dataLength = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.mode = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    break;
                case 17:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    System.arraycopy(data, startPos + pos1, this.readBuffer, 0, 2);
                    pos1 += 2;
                    e.mode = this.readBuffer[0] & 255;
                    e.format = this.readBuffer[1] & 255;
                    e.imageWidth = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.imageHeight = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.stride = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.stride = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 4;
                    break;
                case 18:
                    ExtInfo param = new ExtInfo();
                    e.ext = param;
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    System.arraycopy(data, startPos + pos1, this.readBuffer, 0, 4);
                    pos1 += 4;
                    e.mode = this.readBuffer[0] & 255;
                    e.format = this.readBuffer[1] & 255;
                    e.imageWidth = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.imageHeight = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.value = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.dataLength = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.data = new byte[e.dataLength];
                    System.arraycopy(data, startPos + pos1, e.data, 0, e.dataLength);
                    pos1 += e.dataLength;

                    // optional extension block marked with 0x55AA
                    int marker = ClientUtils.readInt32BE(data, startPos + pos1);
                    // The 22 extension bytes are read only for version 1 and only when the marker
                    // matches; otherwise pos1 stays before the marker.
                    if (e.version == 1 && marker == 21930) {
                        pos1 += 4;
                        param.param1 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param2 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param3 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param4 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param5 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param6 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param7 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param8 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param9 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param10 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param11 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param12 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param13 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param14 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param15 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param16 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param17 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param18 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param19 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param20 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param21 = data[startPos + pos1] & 255;
                        ++pos1;
                        param.param22 = data[startPos + pos1] & 255;
                        ++pos1;
                    }
                    break;
                case 20:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    break;
                case 21:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    break;
                case 22:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.mode = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.format = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.dataLength = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.data = new byte[e.dataLength];
                    System.arraycopy(data, startPos + pos1, e.data, 0, e.dataLength);
                    pos1 += e.dataLength;
                    break;
                case 25:
                    e.x = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.y = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.width = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.height = ClientUtils.readUint16BE(data, startPos + pos1);
                    pos1 += 2;
                    e.mode = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.format = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.dataLength = ClientUtils.readInt32BE(data, startPos + pos1);
                    pos1 += 4;
                    e.data = new byte[e.dataLength];
                    System.arraycopy(data, startPos + pos1, e.data, 0, e.dataLength);
                    pos1 += e.dataLength;
                    break;
                default:
                    // Unknown types skip the whole packet, length bytes included.
                    pos1 = packetLen + 2;
                    break;
            }

            int result = 0;

            // With productId 0, LayerManager handles the packet; an exception there is logged and
            // the result stays 0.
            if (this.productId != 0) {
                return pos1;
            } else {
                try {
                    result = LayerManager.getInstance().handleEvent(e);
                } catch (Exception ex) {
                    AppContext.getInstance().getConsole().error(ex.getMessage());
                }

                // acknowledge the frame with the handler result
                if (result >= 0) {
                    // The ack frame has 14 bytes: length 12 and second header byte 16, whose high
                    // nibble 1 is the frame type as the reader decodes headers. Then come command
                    // 0 10, the packet id, 12, the result's low 16 bits, two zero bytes and the
                    // full result big-endian. A result of 5 ends with 00 05 00 00 00 00 00 05; a
                    // negative result sends nothing.
                    byte[] data1 = new byte[20];
                    int pos2 = 0;
                    data1[pos2++] = (byte) (10 + 2 & 255);
                    data1[pos2++] = 16;
                    data1[pos2++] = 0;
                    data1[pos2++] = (byte) 10;
                    data1[pos2++] = (byte) e.id;
                    data1[pos2++] = 12;
                    data1[pos2++] = (byte) (result >> 8 & 255);
                    data1[pos2++] = (byte) (result & 255);
                    data1[pos2++] = 0;
                    data1[pos2++] = 0;
                    data1[pos2++] = (byte) (result >> 24 & 255);
                    data1[pos2++] = (byte) (result >> 16 & 255);
                    data1[pos2++] = (byte) (result >> 8 & 255);
                    data1[pos2++] = (byte) (result & 255);
                    this.writeBytes(data1, 0, pos2);
                }

                return pos1;
            }
        }
    }

    /**
     * Handles command 1 frames about display layers. A sub-command and a layer id are read and the
     * id is mapped through LayerManager.mirrorIndex. The layer is then created, moved, activated,
     * refreshed, removed or titled. Always returns true.
     */
    private boolean handleGlobalCommand() {
        int commandId = this.readShort();
        int instanceId;
        switch (commandId) {
            case 0:
            case 2:
            case 5:
                instanceId = this.readShort();

                if (instanceId < 0) {
                    return true;
                }

                instanceId = LayerManager.getInstance().mirrorIndex(instanceId);

                if (commandId == 0) {
                    Event event;
                    // For sub-command 0, ids 65534 and 65533 notify the listener with event code
                    // 10 or 0, id 65532 tears the session down through refresh, and any other id
                    // removes that layer. Here the listener receives the mapped id rather than
                    // productId.
                    if ((instanceId & 0xffff) == 65534) {
                        event = new Event();
                        event.code = 10;
                        this.listener.drawCell(instanceId, 4, event);
                    } else if ((instanceId & 0xffff) == 65533) {
                        event = new Event();
                        event.code = 0;
                        this.listener.drawCell(instanceId, 4, event);
                    } else if ((instanceId & 0xffff) == 65532) {
                        this.refresh();
                    } else {
                        LayerManager.getInstance().removeLayer(instanceId);
                    }
                }

                if (commandId == 2) {
                    LayerManager.getInstance().setActiveLayer(instanceId);
                }

                if (commandId == 5) {
                    LayerManager.getInstance().refreshLayer(instanceId);
                }
                return true;
            case 1:
            case 3:
                instanceId = this.readShort();
                // Sub-commands 1 and 3 carry left, top, width and height; 1 creates a layer and 3
                // sets its bounds.
                int left = this.readShort();
                int top = this.readShort();
                int w = this.readShort();
                int h = this.readShort();
                if (instanceId < 0 || left < 0 || top < 0 || w < 0 || h < 0) {
                    return true;
                }

                instanceId = LayerManager.getInstance().mirrorIndex(instanceId);
                if (commandId == 1) {
                    LayerManager.getInstance().createLayer(instanceId, left, top, w, h);
                }

                if (commandId == 3) {
                    LayerManager.getInstance().setLayerBounds(instanceId, left, top, w, h);
                }

                return true;
            case 4:
                instanceId = this.readShort();
                LayerManager.getInstance().mirrorIndex(instanceId);
                return true;
            case 7:
                instanceId = this.readShort();
                LayerManager.getInstance().mirrorIndex(instanceId);
                // whole part plus hundredths, scaled to a fraction
                float x = (float) (this.readShort() + this.readShort() * 0.01) / 100.0F;
                // For example, the readings 50 and 25 give x = (50 + 0.25) / 100 = 0.5025; y is
                // computed the same way.
                float y = (float) (this.readShort() + this.readShort() * 0.01) / 100.0F;
                int r = this.readShort();
                int g = this.readShort();
                int b = this.readShort();
                // The title text follows as len bytes decoded as ISO-8859-1 and is shown with the
                // three colour values.
                int len = this.readShort();
                String text = null;
                try {
                    text = new String(this.readBuffer, this.readPos, len, "ISO-8859-1");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }

                LayerManager.getInstance().showTitle(x, y, r, g, b, text);
                return true;
            default:
                return true;
        }
    }

    /**
     * Handles command 6 frames for the single device view. Six header bytes (dongle, command, two
     * s bytes, two c bytes) fill vmData. The rest of readBuffer is referenced rather than copied,
     * so receivers must use it before the next frame is read.
     */
    private void handleDongleCommand() {
        byte[] buffer = this.readBuffer;
        int len = this.packetLength - this.readPos;
        int pos = this.readPos;
        this.vmData.dongle = buffer[pos];
        this.vmData.cmd = buffer[pos + 1];
        this.vmData.sdata1 = buffer[pos + 2];
        this.vmData.sdata2 = buffer[pos + 3];
        this.vmData.cdata1 = buffer[pos + 4];
        this.vmData.cdata2 = buffer[pos + 5];
        len -= 6;
        pos += 6;
        this.vmData.buf = buffer;
        this.vmData.startpos = pos;
        this.vmData.len = len;
        this.vmData.netfilesys2 = this.mediaSession.getFileSystem();

        int sector_id;
        int sector_count;
        switch (this.vmData.cmd) {
            // Command 1 queries one sector id, command 3 pushes with a sector id and count, and
            // command 4 pulls. All of them use singleView, which startSession creates only with
            // feature 2012 outside tvwall mode.
            case 1:
                sector_id = ClientUtils.readInt32BE(buffer, pos);
                pos += 4;
                sector_count = ClientUtils.readInt32BE(buffer, pos);
                this.vmData.sector_id = sector_id;
                this.vmData.trace();
                this.singleView.query(this.vmData);
                break;
            case 3:
                sector_id = ClientUtils.readInt32BE(buffer, pos);
                pos += 4;
                sector_count = ClientUtils.readInt32BE(buffer, pos);
                this.vmData.sector_id = sector_id;
                this.vmData.sector_count = sector_count;
                this.singleView.push(this.vmData);
                break;
            case 4:
                this.singleView.pull(this.vmData);
                break;
            case 5:
                // Command 5 takes the state from the eighth data byte: 0 gives status 0 level 0, 1
                // gives status 1 level 0, 2 gives status 1 level 1. Other values keep the previous
                // status, which is reported either way.
                switch (buffer[pos + 7]) {
                    case 0:
                        this.deviceStatus.status = 0;
                        this.deviceStatus.level = 0;
                        break;
                    case 1:
                        this.deviceStatus.status = 1;
                        this.deviceStatus.level = 0;
                        break;
                    case 2:
                        this.deviceStatus.status = 1;
                        this.deviceStatus.level = 1;
                        break;
                    default:
                        break;
                }

                Event event = new Event();
                event.data = this.deviceStatus;
                this.listener.drawCell(this.productId, 1, event);
                break;
            case 6:
                // Command 6 passes the first data byte with the reply as a sequence number.
                byte seq = buffer[pos];
                this.singleView.handleReply(this.vmData, seq);
                break;
            default:
                break;
        }

    }

    /**
     * Handles command 7 frames for the tvwall device view and ignores them when that view does not
     * exist. Four header bytes (a command and three parameters) are read. Commands 9 and 10 report
     * status, and anything else is dispatched with the rest of the payload.
     */
    private void handleDongleRequest() {
        byte[] buffer = this.readBuffer;
        int len = this.packetLength - this.readPos;
        int pos = this.readPos;
        if (this.remoteView == null) {
            return;
        } else {
            Event e;
            this.vmData.cmd = buffer[pos];
            this.vmData.param1 = buffer[pos + 1];
            this.vmData.param2 = buffer[pos + 2];
            this.vmData.param3 = buffer[pos + 3];
            if (this.vmData.cmd == 9) {
                this.vmData.dongle = this.vmData.param1;
                this.dongleId = this.vmData.param1;
                // The mask -13 & 15 equals 3, so only the two low bits pick the status. For
                // example, with param2 = 0x2A the low bits 2 give status 1 level 1 and bit 4 is
                // clear. Bit 8 is set, which enables the device list, and the high nibble 2 gives
                // kind 1 and mode 2.
                switch (this.vmData.param2 & -13 & 15) {
                    case 0:
                        this.deviceStatus.status = 0;
                        this.deviceStatus.level = 0;
                        break;
                    case 1:
                        this.deviceStatus.status = 1;
                        this.deviceStatus.level = 0;
                        break;
                    case 2:
                        this.deviceStatus.status = 1;
                        this.deviceStatus.level = 1;
                        break;
                    default:
                        break;
                }

                if ((this.vmData.param2 & 4) != 0) {
                    // Bit 4 overrides the status chosen from the low bits with 2.
                    this.deviceStatus.status = 2;
                }

                if ((this.vmData.param2 & 8) != 0) {
                    this.remoteView.deviceList.enabled = true;
                } else {
                    this.remoteView.deviceList.enabled = false;
                }

                if ((this.vmData.param2 >> 4 & 15) == 2) {
                    this.deviceStatus.kind = 1;
                } else {
                    this.deviceStatus.kind = 0;
                }

                this.remoteView.deviceList.mode = this.vmData.param2 >> 4 & 3;
                e = new Event();
                e.data = this.deviceStatus;
                this.listener.drawCell(this.productId, 1, e);
                return;
            }

            // Command 10 forwards the second and third parameters as code and value in listener
            // kind 14.
            if (this.vmData.cmd == 10) {
                e = new Event();
                e.code = this.vmData.param2;
                e.value = this.vmData.param3;
                this.listener.drawCell(this.productId, 14, e);
                return;
            }

            // Other commands get the data after the four header bytes, still in readBuffer.
            len -= 4;
            pos += 4;
            this.vmData.buf = buffer;
            this.vmData.startpos = pos;
            this.vmData.len = len;
            this.vmData.netfilesys2 = this.mediaSession.getFileSystem();
            this.remoteView.dispatch(this.vmData);
        }
    }

    /**
     * Handles command 2 frames that describe and switch the tvwall view; always returns true.
     */
    private boolean handleTvwallCommand() {
        PortInfo port = new PortInfo();
        int command = this.readShort();
        switch (command) {
            case 3:
                // Command 3 is a port description: twelve big-endian shorts, then a name length
                // from 0 to 1000 and the name. A length outside that range drops the packet.
                port.subIndex1 = this.readShort();
                port.subIndex2 = this.readShort();
                port.subIndex3 = this.readShort();
                port.subIndex4 = this.readShort();
                port.portIndex = this.readShort();
                port.type = this.readShort();
                port.flags = this.readShort();
                port.width = this.readShort();
                port.height = this.readShort();
                port.reserved = this.readShort();
                port.imageWidth = this.readShort();
                port.imageHeight = this.readShort();
                // A zero reserved field zeroes width and height.
                if (port.reserved == 0) {
                    port.height = 0;
                    port.width = 0;
                }

                int nameLen = this.readShort();
                if (nameLen < 0 || nameLen > 1000) {
                    return true;
                }

                if (nameLen > 0) {
                    byte[] nameData = new byte[nameLen];
                    System.arraycopy(this.readBuffer, this.readPos, nameData, 0, nameLen);
                    port.name = ClientUtils.decodeMixedString(nameData, 0, nameLen);
                } else {
                    port.name = "";
                }

                this.currentWall = port;
                this.tvwallController.onPortResult(port);
                break;
            case 4:
                port.subIndex1 = this.readShort();
                port.subIndex2 = this.readShort();
                port.subIndex3 = this.readShort();
                port.subIndex4 = this.readShort();
                port.portIndex = this.readShort();
                // Command 4 builds a port from five indices and starts it by its encoded id.
                this.tvwallController.startPort(port.getEncodedId());
                break;
            case 6:
                // Command 6 skips four values, enters mode 1, resets pending screen requests and
                // stops the tvwall controller.
                this.readShort();
                this.readShort();
                this.readShort();
                this.readShort();
                this.tvwallSettings.mode = 1;
                this.controller.resetPending();
                this.listener.applyUpdate(this.productId, this.tvwallSettings);
                this.tvwallController.stop();
                this.frame.setTitle(this.controller.getText());
                this.remoteViewActive = true;
                break;
            case 7:
                // Command 7 skips four values, reports mode 2, releases the controller and resets
                // the window title.
                this.readShort();
                this.readShort();
                this.readShort();
                this.readShort();
                this.tvwallSettings.mode = 2;
                this.listener.applyUpdate(this.productId, this.tvwallSettings);
                this.tvwallController.release();
                this.frame.setTitle("Remote View: ");
                this.remoteViewActive = false;
                break;
            case 8:
                // Command 8 carries display settings. The colours are cleared first, so a shorter
                // packet leaves them unset.
                this.tvwallSettings.colorFrom = null;
                this.tvwallSettings.colorTo = null;
                this.tvwallSettings.backColor = null;
                this.tvwallSettings.foreColor = null;
                this.readShort();
                this.readShort();
                this.readShort();
                this.readShort();
                int settingFlags = this.readShort();
                // Beyond 14 bytes, two four-byte colours follow with the colour in the last three
                // bytes of each; the first byte of the second one is the blend flag. The gradient
                // is kept only when the two colours differ, and an interval short follows.
                if (this.packetLength > 14) {
                    int alphaA = this.readBuffer[this.readPos++] & 255;
                    int redA = this.readBuffer[this.readPos++] & 255;
                    int greenA = this.readBuffer[this.readPos++] & 255;
                    int blueA = this.readBuffer[this.readPos++] & 255;
                    Color colorA = new Color(redA, greenA, blueA);
                    int blendFlag = this.readBuffer[this.readPos++] & 255;
                    int redB = this.readBuffer[this.readPos++] & 255;
                    int greenB = this.readBuffer[this.readPos++] & 255;
                    int blueB = this.readBuffer[this.readPos++] & 255;
                    Color colorB = new Color(redB, greenB, blueB);
                    if (!colorA.equals(colorB)) {
                        this.tvwallSettings.colorFrom = colorA;
                        this.tvwallSettings.colorTo = colorB;
                        if (blendFlag != 0) {
                            this.tvwallSettings.blend = true;
                        } else {
                            this.tvwallSettings.blend = false;
                        }
                    }

                    this.tvwallSettings.interval = this.readShort();
                }

                // Beyond 24 bytes, foreground and background colours follow in the same four-byte
                // form; equal colours are discarded as a pair.
                if (this.packetLength > 24) {
                    int alphaA = this.readBuffer[this.readPos++] & 255;
                    int redA = this.readBuffer[this.readPos++] & 255;
                    int greenA = this.readBuffer[this.readPos++] & 255;
                    int blueA = this.readBuffer[this.readPos++] & 255;
                    this.tvwallSettings.foreColor = new Color(redA, greenA, blueA);
                    int alphaB = this.readBuffer[this.readPos++] & 255;
                    int redB = this.readBuffer[this.readPos++] & 255;
                    int greenB = this.readBuffer[this.readPos++] & 255;
                    int blueB = this.readBuffer[this.readPos++] & 255;
                    this.tvwallSettings.backColor = new Color(redB, greenB, blueB);
                    if (this.tvwallSettings.foreColor.equals(this.tvwallSettings.backColor)) {
                        this.tvwallSettings.foreColor = null;
                        this.tvwallSettings.backColor = null;
                    }
                }

                this.tvwallSettings.mode = 0;
                // Bits 1, 2, 4 and 8 of the flags short set flag1, flag2, flag4 and flag8.
                if ((settingFlags & 1) > 0) {
                    this.tvwallSettings.flag1 = true;
                } else {
                    this.tvwallSettings.flag1 = false;
                }

                if ((settingFlags & 2) > 0) {
                    this.tvwallSettings.flag2 = true;
                } else {
                    this.tvwallSettings.flag2 = false;
                }

                if ((settingFlags & 4) > 0) {
                    this.tvwallSettings.flag4 = true;
                } else {
                    this.tvwallSettings.flag4 = false;
                }

                if ((settingFlags & 8) > 0) {
                    this.tvwallSettings.flag8 = true;
                } else {
                    this.tvwallSettings.flag8 = false;
                }

                Integer key = (Integer) this.options.get(new Integer(settingFlags));
                this.tvwallSettings.level = 0;
                if (key == null) {
                    this.tvwallSettings.level = 0;
                } else if ((key & 128) != 0) {
                    this.tvwallSettings.level |= 128;
                } else if ((key & 1) != 0) {
                    this.tvwallSettings.level |= 1;
                }

                this.tvwallSettings.level = 128;
                // Option 15, stored by server-message sub-command 16, is copied into the settings,
                // or 0 when it is absent.
                Integer set = (Integer) this.options.get(new Integer(15));
                this.tvwallSettings.option15 = 0;
                if (set != null) {
                    this.tvwallSettings.option15 = set;
                }

                this.listener.applyUpdate(this.productId, this.tvwallSettings);
                this.tvwallController.start(this.tvwallSettings.flag1, this.tvwallSettings.flag2, this.tvwallSettings.flag4, this.tvwallSettings.extra);
                break;
            default:
                System.out.println("Unknow tvwall command:" + command);
                break;
        }

        return true;
    }

    public boolean isRemoteView() {
        return this.remoteViewActive;
    }

    /**
     * Called from close(). Sends the four-byte frame 2 0 0 0 (length 2, command 0) at most once
     * every 15000 ms, and immediately after reset has zeroed lastHeartbeat.
     */
    public void sendHeartbeat() {
        if (this.lastHeartbeat == 0L || System.currentTimeMillis() - this.lastHeartbeat >= 15000L) {
            byte[] packet = new byte[11];
            packet[0] = 2;
            packet[1] = 0;
            packet[2] = 0;
            packet[3] = 0;
            this.writeBytes(packet, 0, 4);
            this.lastHeartbeat = System.currentTimeMillis();
        }

    }

    /**
     * Writes a command-13 frame into output and returns its size, 19 bytes. The frame holds
     * little-endian length 17, big-endian command 13, the 8-byte id, the bytes 69 84 10 and the
     * handle as a big-endian int. output must hold at least 19 bytes and deviceId at least 8.
     */
    int buildPacket(byte[] deviceId, int handle, byte[] output) {
        byte[] data = output;
        int pos = 4;
        System.arraycopy(deviceId, 0, data, pos, 8);
        pos += 8;
        data[pos++] = 69;
        data[pos++] = 84;
        data[pos++] = 10;
        ClientUtils.writeInt32BE(data, pos, handle);
        pos += 4;
        ClientUtils.writeUint16LE(data, 0, pos - 2);
        ClientUtils.writeUint16BE(data, 2, 13);
        return pos;
    }

    /**
     * Handles one page of the OSD port list. After two skipped bytes come one byte and the 8-byte
     * id that is echoed in the next request. At the entry start follow an 8-byte port path ended
     * by 0xFF, a more-data byte, a count byte, a 32-bit index and the label text.
     */
    private synchronized void handleOsdList(byte[] buffer, int startPos, int length) {
        int pos = startPos;
        pos += 2;
        byte[] id = new byte[8];
        System.arraycopy(buffer, pos + 1, id, 0, 8);
        String title = "";
        OsdEntry item = new OsdEntry();
        pos += 9;
        // These three fields sit at offsets 8, 9 and 10 from the entry start, and the label starts
        // at offset 14.
        byte moreData = buffer[pos + 8];
        byte totalItems = buffer[pos + 9];
        int currentIndex = ClientUtils.readInt32BE(buffer, pos + 10);
        // A path that starts with 0xFF adds no entry.
        if (buffer[pos] != -1) {
            // port path such as [1-2-3], terminated by 0xFF
            String idStr = "[";

            // Each path byte is shown plus one, so the bytes 0 1 2 0xFF yield three one-based
            // numbers; at most eight levels are read.
            for (int k = 0; k < 8; ++k) {
                idStr = idStr + String.format("%d", buffer[pos + k] + 1);
                if (buffer[pos + k + 1] == -1) {
                    break;
                }

                idStr = idStr + "-";
            }

            idStr = idStr + "]";
            idStr = idStr + ClientUtils.decodeMixedString(buffer, pos + 14, length - 14);
            // Index 0 marks the first page, so the list starts over.
            if (currentIndex == 0) {
                this.osdList.clear();
            }

            ++currentIndex;
            System.arraycopy(buffer, pos, item.address, 0, 8);
            item.label = idStr;
            item.type = totalItems;
            this.osdList.add(item);
            this.osdState = 0;
        }

        // With more data, the next page is requested with the same id and the index plus one. The
        // last page publishes the list to listener kind 103 and sets osdState to 1.
        if (moreData != 0) {
            byte[] packet = new byte[128];
            int packetLen = this.buildPacket(id, currentIndex, packet);
            this.writeBytes(packet, 0, packetLen);
        } else {
            // osdState is still 1 only when this last page added no entry after an earlier
            // finished list, so an empty list is published in that case.
            if (this.osdState != 0) {
                this.osdList.clear();
            }

            this.osdState = 1;
            Event e = new Event();
            e.data = this.osdList;
            this.listener.drawCell(this.productId, 103, e);
        }

    }

    /**
     * Finds the first OSD entry whose address text matches path, ignoring case, and sends a
     * 12-byte command-13 frame: an 11-bit little-endian length of 10, command bytes 0 and 13, then
     * the entry's 8-byte address. No match sends nothing.
     */
    private synchronized void handleOsdSelect(String path) {
        for (int i = 0; i < this.osdList.size(); ++i) {
            OsdEntry entry = (OsdEntry) this.osdList.get(i);
            if (entry.getAddressText().equalsIgnoreCase(path)) {
                int pos = 0;
                byte[] packet = new byte[20];
                int packetLength = 8;
                packet[0] = (byte) (2 + packetLength & 255);
                packet[1] = (byte) (2 + packetLength >> 8 & 7);
                packet[2] = (byte) (13 >> 8 & 255);
                packet[3] = (byte) (13 & 255);
                System.arraycopy(entry.address, 0, packet, 4, 8);
                this.writeBytes(packet, 0, 4 + packetLength);
                break;
            }
        }

    }
}
