package com.jalvoro.javaclient.product.jpeg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.BufferedStreamReader;
import com.jalvoro.javaclient.CommandMessage;
import com.jalvoro.javaclient.ConnectRequest;
import com.jalvoro.javaclient.HuffmanTable;
import com.jalvoro.javaclient.KeyEventMessage;
import com.jalvoro.javaclient.UiEvent;
import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.VideoDisplay;
import com.jalvoro.javaclient.VideoSize;
import com.jalvoro.stub.ScreenEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The stand-in switch's video messages, read by KNProductImp.run and decoded by VideoMessageHandler,
 * give back the picture, in each of the three codecs.
 */
class VideoDecodeTest {

    // A display that hands out one picture of the announced size and records the drawn rectangles
    static class Screen implements VideoDisplay {
        BufferedImage image;
        final List<Rectangle> drawn = new ArrayList<Rectangle>();

        public void applySettings(int index, VideoSize size) {
            if (size.width > 0) {
                image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            }
        }

        public BufferedImage getImage(int index) {
            return image;
        }

        public void drawRect(int index, int x, int y, int width, int height, boolean flush) {
            drawn.add(new Rectangle(x, y, width, height));
        }

        public void clear(int index) {
        }

        public void setSyncFlags(int index, boolean a, boolean b, boolean c, boolean d, boolean e) {
        }

        public void drawEvent(int index, CommandMessage evt) {
        }

        public void flush(int index) {
        }

        public void drawPatch(int index, int data, UiEvent event) {
        }

        public VMDataStruct readFrame(int index, int data, VMDataStruct vmData) {
            return vmData;
        }

        public void updateState(int index, KeyEventMessage data) {
        }
    }

    @BeforeAll
    static void startApp() {
        AppContext.initialize();
    }

    static BufferedImage picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int x = 0; x < width; x++) {
            g.setColor(new Color(x * 255 / width, 128, 255 - x * 255 / width));
            g.drawLine(x, 0, x, height);
        }
        g.setColor(Color.YELLOW);
        g.fillRect(40, 40, 96, 64);
        g.setColor(new Color(20, 20, 120));
        g.fillRect(width / 2, height / 2, 80, 80);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString("Stand-in", 150, 180);
        g.dispose();
        return image;
    }

    // Feeds the messages to a KNProductImp's reader and runs its receive loop until they end
    static Screen play(int codec, BufferedImage picture) throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (byte[] msg : new ScreenEncoder(codec).encode(picture)) {
            wire.write(msg);
        }
        KNProductImp product = new KNProductImp();
        Screen screen = new Screen();
        product.setDisplay(screen);
        ConnectRequest request = new ConnectRequest();
        request.setDeviceTag(AppContext.getInstance().getDeviceTag());
        product.loginParams = request;
        set(product, "packetReader", new BufferedStreamReader(new DataInputStream(new ByteArrayInputStream(wire.toByteArray()))));
        set(product, "display", new VideoMessageHandler(product));
        product.run();
        return screen;
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    // Flat areas come back within a few levels; over the whole picture (text edges included) the
    // sampled pixels differ by a few levels on average
    static void assertLooksLike(BufferedImage expected, Screen screen) {
        assertNotNull(screen.image, "no resolution announced");
        assertEquals(expected.getWidth(), screen.image.getWidth());
        assertEquals(expected.getHeight(), screen.image.getHeight());
        assertTrue(screen.drawn.contains(new Rectangle(0, 0, expected.getWidth(), expected.getHeight())), "frame not drawn");
        int[][] flat = {{88, 72}, {expected.getWidth() / 2 + 40, expected.getHeight() / 2 + 40}, {20, 200}, {300, 20}};
        for (int[] p : flat) {
            assertTrue(difference(expected.getRGB(p[0], p[1]), screen.image.getRGB(p[0], p[1])) <= 10, "pixel " + p[0] + "," + p[1]);
        }
        long sum = 0;
        int count = 0;
        for (int y = 3; y < expected.getHeight(); y += 7) {
            for (int x = 5; x < expected.getWidth(); x += 11) {
                sum += difference(expected.getRGB(x, y), screen.image.getRGB(x, y));
                count++;
            }
        }
        assertTrue(sum <= 4 * count, "mean difference " + (double) sum / count);
    }

    static int difference(int a, int b) {
        int max = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            max = Math.max(max, Math.abs((a >> shift & 255) - (b >> shift & 255)));
        }
        return max;
    }

    @Test
    void codec60FrameIsDrawn() throws Exception {
        BufferedImage picture = picture(320, 240);
        assertLooksLike(picture, play(0x60, picture));
    }

    @Test
    void codec61FrameIsDrawn() throws Exception {
        BufferedImage picture = picture(320, 240);
        assertLooksLike(picture, play(0x61, picture));
    }

    @Test
    void codec62FrameIsDrawn() throws Exception {
        BufferedImage picture = picture(320, 240);
        assertLooksLike(picture, play(0x62, picture));
    }

    @Test
    void standardLuminanceDcCodes() {
        HuffmanTable table = new HuffmanTable();
        table.build(HuffmanTable.dcLumaCounts, HuffmanTable.dcLumaSymbols);
        // T.81 Table K.3: one 2-bit code (00), five 3-bit codes from 010, then one code per length to 9 bits
        assertArrayEquals(new int[] {0, 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0}, table.codeCounts);
        assertArrayEquals(new int[] {0, 2, 14, 30, 62, 126, 254, 510}, Arrays.copyOfRange(table.firstCodes, 2, 10));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, HuffmanTable.lumaDcValues);
    }
}
