package com.jalvoro.stub;

import com.jalvoro.javaclient.PacketCodec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for the KVM switch, for runs and tests of the client: NOT part of the product.
 *
 * It speaks the client's protocol from the switch's end, written from what the client's code sends
 * and parses (product/jpeg/ProductConnection, KNProductImp, KeySender, PacketSender,
 * VideoMessageHandler). It listens on a loopback port, accepts the login of one user and password and
 * refuses others, sends a test screen in the codec it announces, and prints every keyboard and mouse
 * packet it gets (and keeps them for tests in {@link #events()}).
 *
 * The login: the client first logs in on a connection of its own (PacketCodec-framed), then opens
 * the session connection. The switch's RSA key is absent from the client (KeyDeriver's modulus is a
 * placeholder of zeros, under which the client's "public key" step is x^7 without reduction), so the
 * stand-in picks its two key blocks so that the client derives the exponent 1 and a modulus above
 * 2^1008: the client then sends its login fields, and takes its session keys, as they are.
 *
 * Usage: StandInSwitch PORT USER PASSWORD [CODEC]   (codec 0x60, 0x61 or 0x62, as hex or decimal)
 */
public class StandInSwitch extends Thread {

    static final byte[] MAGIC = "QVRFTiBDQU5BREEgVEVDSE5PTE9HSUVT".getBytes();
    static final int LOGIN_OK = 16777276;

    final int port;
    final String user;
    final String password;
    final int codec;
    final ServerSocket server;
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    final List<Feature> features = new ArrayList<Feature>();
    final SecureRandom random = new SecureRandom();
    BufferedImage screen = testScreen(640, 480);
    byte[] queueKey;                    // the key of the client's packet queue (command 11 messages), per session
    private byte[] loginKeys;           // the stream login's key block, taken up by the next connection

    public StandInSwitch(int port, String user, String password, int codec) throws IOException {
        super("stand-in switch");
        this.port = port;
        this.user = user;
        this.password = password;
        this.codec = codec;
        this.server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        setDaemon(true);
        add(new BoardSide(this));
        add(new PortSide(this));
        add(new OsdSide(this));
        add(new AudioSide(this));
        add(new LanguageSide(this));
        add(new VirtualMediaSide(this));
        add(new VideoSide(this));
        add(new MacroSide(this));
        add(new InputSide(this));
        add(new SearchSide(this));
        add(new LaunchSide(this));
        add(new WebPageSide(this));
    }

    public static void main(String[] args) throws IOException {
        StandInSwitch sw = fromArgs("StandInSwitch", args);
        if (sw != null)
            sw.run();
    }

    // the stand-in of a command line "PORT USER PASSWORD [CODEC]"; null, after the usage, without one
    static StandInSwitch fromArgs(String name, String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("usage: " + name + " PORT USER PASSWORD [CODEC]");
            return null;
        }
        int codec = args.length > 3 ? Integer.decode(args[3]) : 0x62;
        StandInSwitch sw = new StandInSwitch(Integer.parseInt(args[0]), args[1], args[2], codec);
        System.out.println("stand-in switch on 127.0.0.1:" + sw.getLocalPort() + ", codec 0x" + Integer.toHexString(codec));
        return sw;
    }

    public void add(Feature feature) {
        features.add(feature);
    }

    // the feature of this type of a running stand-in
    <T extends Feature> T feature(Class<T> type) {
        for (Feature f : features) {
            if (type.isInstance(f))
                return type.cast(f);
        }
        return null;
    }

    /** what a script step does */
    interface Step {
        void perform(String what) throws Exception;
    }

    // for runs by hand: the steps "what@seconds" (seconds after the session's start), comma-separated,
    // each performed when due, on a thread of its own
    void runScript(final String name, final String script, final Step step) {
        if (script == null || script.trim().length() == 0)
            return;
        Thread t = new Thread("stand-in " + name + " script") {
            public void run() {
                long begin = System.currentTimeMillis();
                try {
                    for (String s : script.split(",")) {
                        String[] at = s.trim().split("@");
                        Thread.sleep(Math.max(0, begin + (long) (Double.parseDouble(at[1]) * 1000) - System.currentTimeMillis()));
                        step.perform(at[0]);
                    }
                } catch (Exception e) {
                    record(name + " script stopped: " + e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public int getLocalPort() {
        return server.getLocalPort();
    }

    // what the switch received from the client, one line a packet ("key ...", "mouse ...", "video ...")
    public BlockingQueue<String> events() {
        return events;
    }

    public void close() {
        try {
            server.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                final byte[] keys;
                synchronized (this) {
                    keys = loginKeys;
                    loginKeys = null;
                }
                new Thread("stand-in connection") {
                    public void run() {
                        try {
                            if (keys == null)
                                login(socket);
                            else
                                session(socket, keys);
                        } catch (IOException e) {
                            record("closed: " + e.getMessage());
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void record(String event) {
        System.out.println(event);
        events.add(event);
    }

    // ---- the login connection -------------------------------------------------------------------

    void login(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] hello = readCoded(in);
        if (hello == null || !startsWith(hello, MAGIC))
            return;

        // two key blocks: the client raises them to the 7th power and takes its modulus and exponent from them
        byte[] reply = new byte[512];
        putBlock(reply, 256, BigInteger.ONE.shiftLeft(80).add(BigInteger.ONE));
        putBlock(reply, 384, seventhRootAbove(960));
        writeCoded(out, reply, reply.length);

        byte[] sealed = readCoded(in);
        if (sealed == null || sealed.length < 128)
            return;
        // with the exponent 1 the block comes back as it went: one zero word, then the fields
        byte[] fields = Arrays.copyOfRange(sealed, 4, 128);
        String[] credentials = readCredentials(fields);
        if (!user.equals(credentials[0]) || !password.equals(credentials[1]) && !LaunchSide.of(this).accepts(fields)) {
            record("login refused: " + credentials[0]);
            return;
        }
        // the key block must stay below the client's modulus (a 1008-bit number): its top word is zero
        byte[] keys = new byte[128];
        random.nextBytes(keys);
        Arrays.fill(keys, 0, 4, (byte) 0);
        synchronized (this) {
            loginKeys = keys;
        }
        writeCoded(out, keys, keys.length);
        record("login: " + credentials[0]);
    }

    static String[] readCredentials(byte[] fields) {
        String[] result = { "", "" };
        int pos = 2;
        for (int f = 0; f < 2 && pos < fields.length; f++) {
            int type = fields[pos++];
            int end = pos;
            while (end < fields.length && fields[end] != 0)
                end++;
            if (type == f + 1)
                result[f] = new String(fields, pos, end - pos);
            pos = end + 1;
        }
        return result;
    }

    // the smallest x whose 7th power reaches 2^bit: its power has exactly the bit set in that 64-bit window
    static BigInteger seventhRootAbove(int bit) {
        BigInteger target = BigInteger.ONE.shiftLeft(bit);
        BigInteger lo = BigInteger.ONE;
        BigInteger hi = BigInteger.ONE.shiftLeft(bit / 7 + 1);
        while (lo.compareTo(hi) < 0) {
            BigInteger mid = lo.add(hi).shiftRight(1);
            if (mid.pow(7).compareTo(target) >= 0)
                hi = mid;
            else
                lo = mid.add(BigInteger.ONE);
        }
        return lo;
    }

    // 32 words, most significant first, each word little-endian (KeyDeriver.derive)
    static void putBlock(byte[] buf, int offset, BigInteger value) {
        for (int i = 0; i < 32; i++) {
            int word = value.shiftRight((31 - i) * 32).intValue();
            for (int b = 0; b < 4; b++)
                buf[offset + i * 4 + b] = (byte) (word >>> (8 * b));
        }
    }

    // the client's key derivation (KeyDeriver.computeKeys) under the exponent 1
    static Session sessionFromLoginKeys(byte[] keys) {
        int sum = 0;
        for (int j = 0; j < 8; j++)
            sum += leInt(keys, j * 4);
        byte[] verifier = Arrays.copyOf(keys, 32);
        for (int b = 0; b < 4; b++)
            verifier[b] = (byte) (sum >>> (8 * b));
        return new Session(Arrays.copyOfRange(keys, 4, 12), Arrays.copyOfRange(keys, 12, 20), leInt(keys, 20), verifier);
    }

    static int leInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    static int beInt(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    static byte[] readCoded(DataInputStream in) throws IOException {
        int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        return decode(in, len);
    }

    static byte[] decode(DataInputStream in, int len) throws IOException {
        byte[] coded = new byte[8096];
        in.readFully(coded, 0, len);
        byte[] plain = new byte[8096];
        PacketCodec codec = new PacketCodec();
        codec.setTableSize(3968);
        int n = codec.decode(coded, plain, len);
        return n < 0 ? null : Arrays.copyOf(plain, n);
    }

    static void writeCoded(OutputStream out, byte[] data, int len) throws IOException {
        PacketCodec codec = new PacketCodec();
        codec.setTableSize(3968);
        byte[] coded = new byte[8096];
        int n = codec.encode(coded, data, len);
        byte[] msg = new byte[n + 2];
        msg[0] = (byte) n;
        msg[1] = (byte) (n >>> 8);
        System.arraycopy(coded, 0, msg, 2, n);
        out.write(msg);
        out.flush();
    }

    static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }

    // ---- the session connection -----------------------------------------------------------------

    void session(Socket socket, byte[] loginKeys) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        Session stream = sessionFromLoginKeys(loginKeys);

        // login status: packet queue off, its key, and the session's own keys for the prelude
        byte[] auth0 = new byte[32];
        byte[] auth1 = new byte[256];
        byte[] auth2 = new byte[32];
        random.nextBytes(auth0);
        random.nextBytes(auth1);
        random.nextBytes(auth2);
        byte[] status = new byte[2 + 4 + 12 + 256 + 32 + 256 + 32];
        status[1] = 10;
        putBe(status, 2, LOGIN_OK);
        int pos = 18;
        queueKey = new byte[256];
        random.nextBytes(queueKey);
        System.arraycopy(queueKey, 0, status, pos, 256);
        pos += 256;
        System.arraycopy(auth0, 0, status, pos, 32);
        pos += 32;
        System.arraycopy(auth1, 0, status, pos, 256);
        pos += 256;
        System.arraycopy(auth2, 0, status, pos, 32);
        out.write(stream.seal(0, status));
        out.flush();

        Session keys = new Session(Arrays.copyOfRange(auth1, 0, 8), Arrays.copyOfRange(auth1, 8, 16),
                beInt(auth1, 16), Arrays.copyOfRange(auth1, 20, 52));
        for (int i = 0; i < 4; i++) {
            if (in.readUnsignedByte() != 0xFF)
                return;
        }
        byte[] prelude = readCoded(in);
        int head = MAGIC.length + 4 + 4;
        if (prelude == null || !startsWith(prelude, MAGIC)
                || !Arrays.equals(Arrays.copyOfRange(prelude, head, head + 32), auth0))
            return;
        byte[] fields = keys.open(Arrays.copyOfRange(prelude, head + 32, prelude.length));
        if (fields == null || !containsField(fields, 8, Arrays.copyOf(auth2, 16))) {
            record("session refused");
            return;
        }
        record("session started");

        Link link = new Link(out, keys);
        for (Feature f : features)
            f.start(link);
        byte[] header = new byte[2];
        while (true) {
            in.readFully(header);
            int type = (header[1] & 0xF0) >>> 4;
            int len = (header[1] & 7) << 8 | header[0] & 0xFF;
            byte[] body = new byte[len];
            in.readFully(body);
            if ((header[1] & 8) != 0) {
                body = keys.open(body);
                if (body == null)
                    return;
            }
            boolean taken = false;
            for (int i = 0; i < features.size() && !taken; i++)
                taken = features.get(i).handle(link, type, body);
            if (!taken)
                handle(type, body, link);
        }
    }

    /** a part of the switch: it may send at the session's start, and take the client's messages */
    public interface Feature {
        void start(Link link) throws IOException;

        // returns true where it took the message
        boolean handle(Link link, int type, byte[] body) throws IOException;
    }

    /** the session connection, as the features see it */
    public class Link {
        final OutputStream out;
        final Session keys;

        Link(OutputStream out, Session keys) {
            this.out = out;
            this.keys = keys;
        }

        public StandInSwitch getSwitch() {
            return StandInSwitch.this;
        }

        // a complete message: 2-byte header and body, as it is
        public synchronized void send(byte[] message) throws IOException {
            out.write(message);
            out.flush();
        }

        // a message of this type with the cipher flag, its body enciphered with the session keys
        // (sealed and sent under one lock: the client deciphers with counters in the order of arrival)
        public synchronized void sendSealed(int type, byte[] body) throws IOException {
            send(keys.seal(type, body));
        }
    }

    // looks for field `type` with the value `value` among the login fields (ProductConnection.appendField)
    static boolean containsField(byte[] fields, int type, byte[] value) {
        for (int i = 2; i + value.length < fields.length; i++) {
            if (fields[i] == type && Arrays.equals(Arrays.copyOfRange(fields, i + 1, i + 1 + value.length), value))
                return true;
        }
        return false;
    }

    void handle(int type, byte[] body, Link link) throws IOException {
        if (type == 4 && body.length >= 4 && (body[0] & 0xFF) == 0xAA && body[1] == 0x55) {
            int n = (body[2] & 0xFF) | (body[3] & 0xFF) << 8;
            record("key " + hex(body, 4, Math.min(n, body.length - 4)));
        } else if (type == 5) {
            if (body.length >= 4 && (body[0] & 0xFF) == 0xAB && body[1] == 0x55) {
                int n = (body[2] & 0xFF) | (body[3] & 0xFF) << 8;
                record("mouse " + hex(body, 4, Math.min(n, body.length - 4)));
            } else {
                record("mouse " + hex(body, 0, body.length));
            }
        } else if (type == 6 && body.length > 0 && body[0] == 'V') {
            record("video start");
            sendScreen(link);
        } else if (type == 7 && body.length > 0 && body[0] == 'S') {
            record("video stop");
        } else {
            record("packet " + type + ": " + hex(body, 0, Math.min(body.length, 16)));
        }
    }

    synchronized void sendScreen(Link link) throws IOException {
        // a port showing a text screen has no picture (a late request must not undo its text mode)
        PortSide ports = PortSide.of(this);
        if (ports != null && ports.getText(ports.getCurrent()) != null) {
            ports.sendText(ports.getText(ports.getCurrent()));
            return;
        }
        List<byte[]> messages = new ScreenEncoder(codec).encode(screen);
        for (byte[] msg : messages)
            link.send(msg);
    }

    static void putBe(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    static String hex(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0)
                s.append(' ');
            s.append(String.format("%02x", b[off + i] & 0xFF));
        }
        return s.toString();
    }

    // the test screen: four quadrants of clearly different colours and a white bar across the middle
    public static BufferedImage testScreen(int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, width / 2, height / 2);
        g.setColor(Color.GREEN);
        g.fillRect(width / 2, 0, width - width / 2, height / 2);
        g.setColor(Color.BLUE);
        g.fillRect(0, height / 2, width / 2, height - height / 2);
        g.setColor(Color.YELLOW);
        g.fillRect(width / 2, height / 2, width - width / 2, height - height / 2);
        g.setColor(Color.WHITE);
        g.fillRect(0, height / 2 - 16, width, 32);
        g.dispose();
        return img;
    }

    // the test screen of port `port` (0 = the first, the screen above): its quadrant colours turned on
    // by `port` places, and "PORT n" in the white bar
    public static BufferedImage testScreen(int width, int height, int port) {
        BufferedImage img = testScreen(width, height);
        if (port == 0)
            return img;
        Color[] colours = { Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE };
        int[][] quadrants = { { 0, 0 }, { width / 2, 0 }, { width / 2, height / 2 }, { 0, height / 2 } };
        Graphics2D g = img.createGraphics();
        for (int q = 0; q < 4; q++) {
            g.setColor(colours[(q + port) % 4]);
            int w = q == 1 || q == 2 ? width - width / 2 : width / 2;
            int h = q >= 2 ? height - height / 2 : height / 2;
            g.fillRect(quadrants[q][0], quadrants[q][1], w, h);
        }
        g.setColor(Color.WHITE);
        g.fillRect(0, height / 2 - 16, width, 32);
        g.setColor(Color.BLACK);
        g.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 24));
        g.drawString("PORT " + (port + 1), 8, height / 2 + 9);
        g.dispose();
        return img;
    }

    /**
     * The two cipher layers of an enciphered message, as the client's KNProductImp.run opens them:
     * the counter-mode double DES of CounterModeCipher, then the 32-byte-key AES of CipherEngine.
     */
    static class Session {
        final byte[] key1;
        final byte[] key2;
        int sendCounter;
        int receiveCounter;
        final SecretKeySpec aes;

        Session(byte[] key1, byte[] key2, int counter, byte[] aesKey) {
            this.key1 = key1;
            this.key2 = key2;
            this.sendCounter = counter;
            this.receiveCounter = counter;
            this.aes = new SecretKeySpec(aesKey, 0, 32, "AES");
        }

        // a whole message: 2-byte header (type, cipher flag, length) and the enciphered body
        synchronized byte[] seal(int type, byte[] plain) {
            try {
                byte[] padded = Arrays.copyOf(plain, (plain.length + 7) / 8 * 8);
                for (int i = 0; i < padded.length; i += 8)
                    block(padded, i, sendCounter++, true);
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, aes);
                byte[] sealed = c.doFinal(padded);
                byte[] msg = new byte[sealed.length + 2];
                msg[0] = (byte) sealed.length;
                msg[1] = (byte) (type << 4 | 8 | (sealed.length >>> 8 & 7));
                System.arraycopy(sealed, 0, msg, 2, sealed.length);
                return msg;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        synchronized byte[] open(byte[] sealed) {
            try {
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, aes);
                byte[] plain = c.doFinal(sealed);
                for (int i = 0; i + 8 <= plain.length; i += 8)
                    block(plain, i, receiveCounter++, false);
                return plain;
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        // one 8-byte block: DES under key1, then DES under the counter enciphered with key2
        void block(byte[] data, int off, int counter, boolean encipher) throws GeneralSecurityException {
            byte[] ctr = new byte[8];
            for (int b = 0; b < 4; b++)
                ctr[4 + b] = (byte) (counter >>> (8 * b));
            byte[] stage = des(key2, ctr, true);
            byte[] in = Arrays.copyOfRange(data, off, off + 8);
            byte[] out = encipher ? des(stage, des(key1, in, true), true) : des(key1, des(stage, in, false), false);
            System.arraycopy(out, 0, data, off, 8);
        }

        static byte[] des(byte[] key, byte[] in, boolean encipher) throws GeneralSecurityException {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(encipher ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
            return c.doFinal(in);
        }
    }
}
