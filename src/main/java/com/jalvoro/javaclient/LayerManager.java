package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JLayeredPane;

public class LayerManager
{
    ScreenPane backBuffer;

    BufferedImage currentImage = null;

    ViewRenderer screen;
    private BufferedImage noSdImage = null;

    NoSdLayer noSdLayer;

    final static int MAX_LAYER_COUNT =       8;
    final static int FRAME_BUFFER_LAYER =    0;
    final static int POPUP_MENU_LAYER =      1;
    final static int STATUS_LAYER =          2;
    final static int MESSAGE_LAYER =         3;
    final static int NO_SD_LAYER =           4;
    final static int ERROR_LAYER =           5;

    ImagePanel[]     layers;

    ViewerWindow     context;

    float            scale = 1.0F;
    private int      activeLayer;

    private TextBox   messageLayer;
    private TextBox   statusLayer;

    private TerminalRenderer popupLayer = null;

    private long      lastStatusTime = 0;

    // synchronized singleton
    private static LayerManager instance;
    public synchronized static LayerManager getInstance() {
        if (instance == null) {
            instance = new LayerManager();
        }
        return instance;
    }
    private LayerManager(){}

    private boolean noSdShown = false;

    public synchronized void init(ViewerWindow context, boolean noSdLayer) {
        lastStatusTime = 0;
        activeLayer = 0;
        this.context = context;

        screen = context.getFrameBuffer();
        backBuffer = context.getDesktop();
        layers = new ImagePanel[MAX_LAYER_COUNT];

        AppContext.getInstance().getLogger().info("LayerManager init.");

        if (noSdLayer) {
            AppContext.getInstance().getLogger().info("Create NOSDLayer.");

            this.noSdLayer = new NoSdLayer(NO_SD_LAYER, this.context);
            layers[LayerManager.NO_SD_LAYER] = this.noSdLayer;
            this.noSdLayer.setVisible(false);

            AppContext.getInstance().getLogger().info("Create NOSDLayer done.");
        }

        statusLayer = new TextBox(STATUS_LAYER);
        statusLayer.reset();
        statusLayer.setBounds(2, 2, 500, 50);

        messageLayer = new TextBox(MESSAGE_LAYER);
        messageLayer.reset();

        layers[ERROR_LAYER] = this.noSdLayer;
        layers[MESSAGE_LAYER] = messageLayer;
        layers[STATUS_LAYER] = statusLayer;

        setScale((10 - AppContext.getInstance().getPreferences().getTransparencyLevel()) / 10f);
    }

    public BufferedImage getCurrentImage() {
        if (activeLayer != 0 && layers[activeLayer] != null)
            return layers[activeLayer].getImage();
        else return screen.getImage();
    }

    public int repaintRegion(int x, int y, int width, int height, boolean force) {
        int res = 0;
        if (activeLayer != 0 && layers[activeLayer] != null)
            layers[activeLayer].repaint(x, y, width, height);
        else res = screen.sampleArea(x, y, width, height, force);
        return res;
    }

    public void setBackBuffer(BufferedImage image) {
        currentImage = image;
    }


    public void release() {
        if (noSdLayer != null) noSdLayer.cleanup();
        for (int i=0; i < layers.length; i++) {
            layers[i] = null;
        }

        instance = null;
    }

    public NoSdLayer getNoSdLayer() {
        return noSdLayer;
    }

    public Image getMessageImage() {
        if (messageLayer != null)
            return messageLayer.getTextImage();
        else return null;
    }

    private void updateLayer(boolean visible, ImagePanel layer) {
        if (visible) {
            if (screen.getImage() != layer.getImage()) {
                boolean all = true;
                if (layer == noSdLayer) { noSdImage = layer.getImage(); all = false; }
                if (layer == popupLayer) all = false;

                screen.setImage(layer.getImage(), all);
                screen.repaintAll();
            }
        }
        else {
            BufferedImage image = layer.getImage();
            if (layer == noSdLayer) image = noSdImage;
            if (screen.getImage() == image && screen.getImage() != currentImage) {
                AppUtils.clearImage(currentImage);
                screen.setImage(currentImage, true);
                screen.repaintAll();
            }
        }
    }

    synchronized void setLayerVisible(int layer, boolean visible) {
        if (layer == NO_SD_LAYER){
            noSdShown = visible;
        }
        if (layers[layer] != null) {
            if ((layer == NO_SD_LAYER) || (layer == POPUP_MENU_LAYER)) {
                updateLayer(visible, layers[layer]);
            } else {
                if ((layer == FRAME_BUFFER_LAYER) && visible) {

                    screen.setImage(currentImage, true);
                    screen.repaintAll();
                } else {
                    if (visible) {
                        if (!layers[layer].isAddedToWindow()) {
                            layers[layer].isAddedToWindow();

                                backBuffer.add(layers[layer], JLayeredPane.PALETTE_LAYER);
                                layers[layer].setVisible(visible);
                                backBuffer.moveToFront(layers[layer]);
                                layers[layer].repaint();
                        }
                    } else {
                        if (layers[layer].isAddedToWindow()) {
                            backBuffer.moveToBack(layers[layer]);
                            layers[layer].setVisible(visible);
                            backBuffer.remove(layers[layer]);
                            layers[layer].isAddedToWindow();
                            backBuffer.repaint();
                        }
                    }
                }
            }
        }
    }

    LinkedQueue eventQueue = new LinkedQueue();

    // Error requests go straight to the NOSD layer, everything else is queued.
    public synchronized int processEvent(RequestMessage msg) {

        if (msg.type == 6) {
            noSdLayer.processRequest(msg);
        }
        else { eventQueue.enqueue(msg); }

        if (noSdLayer.getPendingRequestId() >= 0 && (msg.type != 6 || msg.value != noSdLayer.getPendingRequestId()))
            return noSdLayer.getResult();

        while (!eventQueue.isEmpty()) {
            msg = (RequestMessage) eventQueue.peek();

            boolean valid = noSdLayer.isValid();
            boolean visible = noSdLayer.isVisible();

            Rectangle res = noSdLayer.processRequest(msg);

            if (noSdLayer.isValid() && noSdLayer.isVisible() || ((valid == noSdLayer.isValid()) && (visible == noSdLayer.isVisible()))) {
                if (res != null) {
                    if (noSdLayer.hasError()) {
                        setLayerVisible(NO_SD_LAYER, false);

                        Point p = backBuffer.getView().getLocation();
                        res.x += p.x;
                        res.y += p.y;

                        layers[ERROR_LAYER].setBounds(res);

                        setLayerVisible(ERROR_LAYER, true);

                        screen.sampleArea(res.x, res.y, res.width + 1, res.height + 1, true);

                        layers[ERROR_LAYER].repaint();

                    } else {

                        setLayerVisible(ERROR_LAYER, false);
                        setLayerVisible(STATUS_LAYER, false);
                        setLayerVisible(NO_SD_LAYER, true);

                        if (res.y + res.height < 768)
                        {
                            screen.sampleRect(res, true);
                            screen.repaintAll();
                        }
                        else screen.repaintAll();
                    }
                }

                AppUtils.sleepMillis(0);
                if (noSdLayer.getPendingRequestId() >= 0) break;
                eventQueue.dequeue();
            } else {
                setLayerVisible(NO_SD_LAYER, false);
                setLayerVisible(ERROR_LAYER, false);
                eventQueue.dequeue();
                return -1;
            }
        }

        return noSdLayer.getResult();
    }

    public int reverseIndex(int layer) {
        if (layer > FRAME_BUFFER_LAYER && layer < MAX_LAYER_COUNT)
            return MAX_LAYER_COUNT - layer;
        return layer;
    }

    public void createLayer(int layer, int x, int y, int w, int h) {
        ImagePanel buf = new ImagePanel(layer);
        buf.setBounds(x, y, w, h);

        layers[layer] = buf;

        buf.ensureImage(true);

        buf.setOpacity(scale);
    }

    public void setLayerBounds(int layer, int x, int y, int w, int h) {
        if (layers[layer] != null) {
            layers[layer].setBounds(x, y, w, h);
        }
    }

    public void removeLayer(int layer) {
        if (layer == activeLayer) {
            activeLayer = FRAME_BUFFER_LAYER;
        }
        setLayerVisible(layer, false);
        layers[layer] = null;
    }

    public void setActiveLayer(int layer) {
        if (layers[layer] != null) {
            activeLayer = layer;
        }
        else activeLayer = FRAME_BUFFER_LAYER;
    }

    public void repaintLayer(int layer) {
        if (layers[layer] != null) {
            layers[layer].clearImage();
        }
    }

    public synchronized void showStatusText(String text, boolean rendered) {
        setStatusText(text);
        statusLayer.rendered = rendered;
    }

    public synchronized void setStatusText(String text) {
        statusLayer.rendered = false;

        if (text == null || text.length() == 0) {

            lastStatusTime = 0;

            statusLayer.setText("");

            if (statusLayer.isAddedToWindow())
                setLayerVisible(STATUS_LAYER, false);
        }
        else {

            boolean changed = false;

            if (!text.equals(statusLayer.getText())) {

                Rectangle layerRect = statusLayer.getBounds();
                layerRect.width = 2 + statusLayer.getTextWidth(text) + 4;
                statusLayer.setSize(layerRect.width, layerRect.height);

                statusLayer.setText(text);

                changed = true;
            }

            if (noSdShown) return;

            if (changed || !statusLayer.isAddedToWindow())
                setLayerVisible(STATUS_LAYER, true);

            lastStatusTime = System.currentTimeMillis();
        }
    }

    public void showMessage(float xScale, float yScale, int fgColor, int bcColor, int flags, String text) {
        if ((flags & 2) > 0) {
            setLayerVisible(MESSAGE_LAYER, false);
            return;
        }

        for (int i=ERROR_LAYER + 1; i < MAX_LAYER_COUNT; i++) {
            if (layers[i] != null) {
                removeLayer(i);
            }
        }

        Color fgC = AppUtils.rgb555ToColor(fgColor);
        Color bcC = AppUtils.rgb555ToColor(bcColor);

        messageLayer.setTextColor(fgC);
        messageLayer.setBackgroundColor(bcC);
        messageLayer.setText(text);

        Rectangle bounds = computeMessageBounds(xScale, yScale, text);

        messageLayer.setBounds(bounds);

        if (!text.equals(""))
            setLayerVisible(MESSAGE_LAYER, true);
    }

    protected Rectangle computeMessageBounds(float xScale, float yScale, String text) {
        Rectangle bounds = new Rectangle();
        int width = layers[FRAME_BUFFER_LAYER].getWidth();
        int height = layers[FRAME_BUFFER_LAYER].getHeight();

        bounds.height = messageLayer.getTextHeight();

        bounds.x = (int)(width * xScale);
        bounds.y = (int)(height * yScale);
        bounds.width = messageLayer.getTextWidth(text);

        if (bounds.x + bounds.width > width) bounds.x = width - bounds.width;
        if (bounds.x < 0) bounds.x = 0;

        if (bounds.y + bounds.height > height) bounds.y = height - bounds.height;
        if (bounds.y < 0) bounds.y = 0;

        return bounds;
    }

    public void setScale(float scale) {
        this.scale = scale;
        for (int i=0; i < MAX_LAYER_COUNT; i++) {
            if (layers[i] != null)
                layers[i].setOpacity(this.scale);
        }
    }

    public TerminalRenderer getPopupLayer() {
        if (popupLayer == null) {

            popupLayer = new TerminalRenderer(POPUP_MENU_LAYER);
            popupLayer.attach(screen);
        }
        return popupLayer;
    }

    public void enterTextMode() {
        if (!getPopupLayer().isFrozen()) {

            layers[POPUP_MENU_LAYER] = popupLayer;
            setLayerVisible(POPUP_MENU_LAYER, true);

            getPopupLayer().freeze();
        }
    }

    public void exitTextMode() {
        if (popupLayer != null && popupLayer.isFrozen()) {

            setLayerVisible(POPUP_MENU_LAYER, false);
            popupLayer.clearScreen();
            layers[POPUP_MENU_LAYER] = null;
        }
    }

    public void tick() {
        if (lastStatusTime != 0 && System.currentTimeMillis() - lastStatusTime > 3000){
            if (statusLayer.isAddedToWindow())
                setLayerVisible(STATUS_LAYER, false);
            lastStatusTime = System.currentTimeMillis();
        }
    }

    public void refreshStatus() {
        if (!noSdShown && !statusLayer.rendered) {
            setStatusText(statusLayer.getText());
        }
    }

    public boolean isNoSdShown() {
        return noSdShown;
    }
}
