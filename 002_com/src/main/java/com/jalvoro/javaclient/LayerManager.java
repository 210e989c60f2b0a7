/*
 * Singleton that decides what the remote screen shows. It keeps eight overlay slots indexed by
 * layer type and shows them in one of two ways: slots 1 and 4 swap the ScreenRenderer's display
 * image, and the other slots are added to or removed from the layered pane as Swing components,
 * except that showing slot 0 puts the base buffer back. init must run first, because it takes the
 * renderer, pane and slot array from the frame. handleEvent passes packets through the NOSD
 * control panel and turns each dirty rectangle it returns into layer changes. Messages, titles and
 * the macro screen all go through setLayerVisible, and the synchronized entry points guard that
 * shared state.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JLayeredPane;

/**
 * <p>Description: ScreenRenderer与显示组件之间的调配层</p>
 * <p>这个类使用单例模式</p>
 */

public class LayerManager
{
    ScreenLayerPane layeredPane;
    /**
     * Base image that the renderer returns to when a renderer-backed layer is hidden; it is
     * supplied through setBuffer.
     */
    BufferedImage buffer = null; //缓冲区
    ScreenRenderer renderer;
    /**
     * The NOSD buffer recorded when that layer was put on the renderer, so hiding can recognise
     * it.
     */
    private BufferedImage savedBuffer = null;
    ControlPanel nosdLayer; // nosd控制层
    /**
     * Slots seen here: 1 macro screen, 2 message, 3 title, 4 and 5 the NOSD panel; showTitle also
     * clears slots 6 and 7.
     */
    BaseCanvas[] layers; //所有层
    RemoteViewerFrame display;
    /**
     * init sets this from the stored scale level as (10 - level) / 10, so level 2 gives 0.8.
     */
    float scale = 1f; //屏幕缩放因子
    private int activeLayer; // 活动层
    private TextBadge titleLayer; // 标题层
    private TextBadge messageLayer; // 消息层
    private CharScreen macroLayer = null; //宏指令层
    /**
     * Zero means no message is waiting to expire.
     */
    private long lastMessageTime = 0;

    private static LayerManager instance;

    /**
     * Follows the visibility of slot 4; while it is true, setMessage stores text without showing
     * it.
     */
    private boolean suspended = false;
    /**
     * Non-type-6 packets wait here until the NOSD panel processes them in order.
     */
    LinkedQueue queue = new LinkedQueue();

    /**
     * Built lazily; release clears the field, so the next call creates a fresh manager that needs
     * init again.
     */
    public static synchronized LayerManager getInstance()
    {
        if (instance==null)
        {
            instance = new LayerManager();
        }
        return instance;
    }

    private LayerManager()
    {
    }

    public synchronized void init(RemoteViewerFrame frame, boolean createNosd)
    {
        lastMessageTime = 0;
        activeLayer = 0;
        display = frame;
        renderer = frame.getFrameSource();
        layeredPane = frame.getScreenCanvas();
        // Eight slots; mirrorIndex and the loops in setScale and showTitle rely on this size.
        layers = new BaseCanvas[8];

        AppContext.getInstance().getConsole().log("LayerManager init.");
        if (createNosd)
        {
            AppContext.getInstance().getConsole().log("Create NOSDLayer.");
            // Without createNosd, nosdLayer keeps whatever value it already held, which is null on
            // a fresh instance.
            nosdLayer = new ControlPanel(4, display);
            layers[4] = nosdLayer;
            nosdLayer.setVisible(false);
            AppContext.getInstance().getConsole().log("Create NOSDLayer done.");
        }

        messageLayer = new TextBadge(2);
        messageLayer.reset();
        messageLayer.setBounds(2, 2, 500, 50);

        titleLayer = new TextBadge(3);
        titleLayer.reset();

        // Slot 5 holds the same panel as slot 4; in local mode handleEvent shows it as a pane
        // component at slot 5 instead of through the renderer.
        layers[5] = nosdLayer;

        layers[3] = titleLayer;
        layers[2] = messageLayer;

        setScale( (10 - AppContext.getInstance().getStore().getScaleLevel()) / 10f);

    }

    /**
     * Uses the active overlay's buffer, or the renderer's current image when slot 0 is active or
     * the active slot is empty.
     */
    public BufferedImage getActiveImage()
    {
        if (activeLayer != 0 && layers[activeLayer] != null)
        {
            return layers[activeLayer].getBuffer();
        }
        else
        {
            return renderer.getDisplayImage();
        }
    }

    /**
     * Only the renderer path yields a value; a repaint of an overlay always returns 0.
     */
    public int repaintRegion(int x, int y, int width, int height, boolean statsFlag)
    {
        int retVal = 0;
        if (activeLayer != 0 && layers[activeLayer] != null)
        {
            layers[activeLayer].repaint(x, y, width, height);
        }
        else
        {
            retVal = renderer.addDirtyRegion(x, y, width, height, statsFlag);
        }
        return retVal;
    }

    public void setBuffer(BufferedImage bi)
    {
        buffer = bi;
    }

    public void release()
    {
        if (nosdLayer != null)
        {
            nosdLayer.releaseResources();
        }
        for (int i = 0; i < layers.length; i++)
        {
            layers[i] = null;
        }

        instance = null;
        buffer = null;
    }

    public ControlPanel getNosdLayer()
    {
        return nosdLayer;
    }

    public Image getTitleImage()
    {
        if (titleLayer != null)
        {
            return titleLayer.getImage();
        }
        else
        {
            return null;
        }
    }

    /**
     * Shows or hides a renderer-backed layer by swapping the display image. Showing swaps only if
     * the renderer is not already on this buffer, and the NOSD and macro layers are installed
     * without marking them dirty. Hiding restores the cleared base buffer only if the renderer
     * still shows this layer's image (for NOSD, the image saved on show) and not the base buffer,
     * so hiding a layer that was never shown leaves the screen alone.
     */
    private void applyLayerState(boolean visible, BaseCanvas layer)
    {

        if (visible)
        {
            if (renderer.getDisplayImage() != layer.getBuffer())
            {
                boolean dirty = true;
                if (layer == nosdLayer)
                {
                    // Recording the installed buffer lets the hide branch compare against the
                    // exact image that was put on screen.
                    savedBuffer = layer.getBuffer();
                    dirty = false; //already updated by the repaint of the nosdLayer, so no need to mark it dirty
                }
                if (layer == macroLayer) //the macro layer is not marked dirty
                {
                    dirty = false;
                }
                renderer.setDisplayImage(layer.getBuffer(), dirty);
                renderer.repaintPanel();
            }
        }
        else
        {
            BufferedImage restoreImage = layer.getBuffer();
            if (layer == nosdLayer)
            {
                restoreImage = savedBuffer;
            }

            if ( (renderer.getDisplayImage() == restoreImage) && (renderer.getDisplayImage() != buffer))
            {
                // The base buffer is blanked before it is restored, and it is marked dirty so it
                // is fully redrawn.
                ThreadUtil.clearImage(buffer);
                renderer.setDisplayImage(buffer, true);
                renderer.repaintPanel();
            }
        }
    }

    /**
     * Slot 4 updates suspended even when the slot is empty. Slots 1 and 4 go through
     * applyLayerState; showing slot 0 puts the base buffer back on the renderer; every other case,
     * including hiding slot 0, adds or removes a component on the layered pane at PALETTE_LAYER.
     */
    synchronized void setLayerVisible(int layerType, boolean visible)
    {
    	if (layerType == 4)
    	{
    		this.suspended = visible;
    	}
        if (layers[layerType] != null)
        {
            // the NOSD layer and the macro layer are shown through the renderer
            if (layerType == 4 || layerType == 1)
            {
                applyLayerState(visible, layers[layerType]);
            }
            else if (layerType == 0 && visible)
            {
                renderer.setDisplayImage(buffer, true);
                renderer.repaintPanel();
            }
            else
            {
                if (visible)
                {
                    // A detached layer is added first; an attached one is set back to
                    // PALETTE_LAYER. In both cases it is then raised to the front and repainted.
                    if (!layers[layerType].isAttached())
                    {
                        layeredPane.add(layers[layerType], JLayeredPane.PALETTE_LAYER);
                        layers[layerType].setVisible(visible);
                        layeredPane.moveToFront(layers[layerType]);
                        layers[layerType].repaint();
                    }
                    else
                    {
                        layers[layerType].setVisible(visible);
                        layeredPane.setLayer(layers[layerType], JLayeredPane.PALETTE_LAYER.intValue());
                        layeredPane.moveToFront(layers[layerType]);
                        layers[layerType].repaint();
                    }
                }
                else
                {
                    if (layers[layerType].isAttached())
                    {
                        // The layer is moved to the back and hidden before it is removed, and then
                        // the whole pane is repainted so the area it covered is redrawn.
                        layeredPane.moveToBack(layers[layerType]);
                        layers[layerType].setVisible(visible);
                        layeredPane.remove(layers[layerType]);
                        layeredPane.repaint(); //force repaint
                    }
                }
            }
        }
    }

    /**
     * Type 6 packets go straight to the panel; all other packets are queued. Returns the panel's
     * result after the queue is handled, or at once when processing is blocked.
     */
    public synchronized int handleEvent(Frame2 packet)
    {
        if (packet.type == 6)
        {
            nosdLayer.processPacket(packet);
        }
        else
        {
            queue.enqueue(packet);
        }

        // While the panel holds an active target, anything except a type 6 packet for that target
        // returns at once and leaves the queue untouched.
        if (nosdLayer.getActiveTarget() >= 0 &&
            (packet.type != 6 || packet.target != nosdLayer.getActiveTarget()))
        {
            return nosdLayer.getResult();
        }

        // Process all in queue.
        while (!queue.isEmpty())
        {
            Frame2 enque = (Frame2) queue.peek();
            boolean prevValid = nosdLayer.isValid();
            boolean prevVisible = nosdLayer.isVisible();

            Rectangle recDirty = nosdLayer.processPacket(enque);
            // If this packet made the panel invalid or hidden, and that state changed from before,
            // both NOSD slots are hidden and the packet is dropped without handling its dirty
            // rectangle.
            if((!nosdLayer.isValid() || !nosdLayer.isVisible()) && (prevValid != nosdLayer.isValid() || prevVisible != nosdLayer.isVisible())){
                setLayerVisible(4, false);
                setLayerVisible(5, false);
                queue.dequeue();
                continue;
            }
            if (recDirty != null)
            {
                // In local mode the panel appears as a pane component in slot 5. Its rectangle is
                // shifted by the screen's location, so a rectangle at (10,20) on a screen at
                // (100,50) lands at (110,70).
                if (nosdLayer.isLocalMode())
                {
                    setLayerVisible(4, false);

                    Point point = this.layeredPane.getScreen().getLocation();

                    recDirty.x += point.x;
                    recDirty.y += point.y;

                    layers[5].setBounds(recDirty);

                    setLayerVisible(5, true);
                    // The dirty region is one pixel wider and taller than the rectangle.
                    renderer.addDirtyRegion(recDirty.x, recDirty.y, recDirty.width + 1, recDirty.height + 1, true);

                    layers[5].repaint();
                }
                else
                {
                    // In remote mode slot 5 and the message are hidden, and the panel is drawn
                    // through the renderer in slot 4.
                    setLayerVisible(5, false);
                    setLayerVisible(2, false);
                    setLayerVisible(4, true);
                    renderer.addDirtyRect(recDirty, true);
                    renderer.repaintPanel();
                }
            }

            ThreadUtil.sleep(1);

            // Breaking before the dequeue leaves this packet at the head for the next call.
            if (nosdLayer.getActiveTarget() >= 0)
            {
                break; //keep this event in the queue
            }

            queue.dequeue();

        }
        return nosdLayer.getResult();

    }

    /**
     * Maps 1 to 7 onto 7 to 1, so 2 becomes 6; 0 and values outside 1 to 7 come back unchanged.
     */
    public int mirrorIndex(int index)
    {
        if (index > 0 && index < 8)
        {
            return 8 - index;
        }

        return index;
    }

    /**
     * The new canvas takes the current scale so it matches the other layers. It fills the slot but
     * stays hidden until setLayerVisible.
     */
    public void createLayer(int layerType, int x, int y, int width, int height)
    {
        BaseCanvas layer = new BaseCanvas(layerType);
        layer.setBounds(x, y, width, height);
        layers[layerType] = layer;
        layer.setActive(true);
        layer.setScale(scale);
    }

    public void setLayerBounds(int layerType, int x, int y, int width, int height)
    {
        if (layers[layerType] != null)
        {
            layers[layerType].setBounds(x, y, width, height);
        }
    }

    /**
     * The active layer falls back to 0 first. The layer is then hidden while the slot still holds
     * it, so setLayerVisible can find and detach it.
     */
    public void removeLayer(int layerType)
    {
        if (layerType == activeLayer)
        {
            activeLayer = 0;
        }

        setLayerVisible(layerType, false);
        layers[layerType] = null;
    }

    /**
     * Choosing an empty slot selects slot 0, the renderer's image.
     */
    public void setActiveLayer(int layerType)
    {
        if (layers[layerType] != null)
        {
            activeLayer = layerType;
        }
        else
        {
            activeLayer = 0;
        }
    }

    public void refreshLayer(int layerType)
    {
        if (layers[layerType] != null)
        {
            layers[layerType].refresh();
        }
    }

    /**
     * setMessage always clears painted, and this then sets it to forceUpdate; with false,
     * refreshMessage will send the text again later.
     */
    public synchronized void showMessage(java.lang.String msg, boolean forceUpdate)
    {
    	setMessage(msg);
    	messageLayer.painted = forceUpdate;
    }
    public synchronized void setMessage(java.lang.String msg)
    {
        messageLayer.painted = false;
        // A null or empty message clears the text, stops expiry and hides the layer.
        if (msg == null || msg.length() == 0)
        {
            lastMessageTime = 0;
            messageLayer.setText("");
            if (messageLayer.isAttached())
            {
                setLayerVisible(2, false);
            }
            return;
        }
        boolean textChange = false;
        if (!msg.equals(messageLayer.getText()))
        {
            Rectangle rect = messageLayer.getBounds();
            // The width is the text width plus 6 pixels of padding, so text 120 pixels wide gives
            // a box 126 wide; the height is kept.
            rect.width = 2 + messageLayer.getTextWidth(msg) + 4;
            messageLayer.setSize(rect.width, rect.height);

            messageLayer.setText(msg);
            textChange = true;
        }

        // While suspended, the new text and size are stored but not shown, and the expiry time is
        // not restarted.
        if (this.suspended) return;

        if (textChange || !messageLayer.isAttached())
        {
            setLayerVisible(2, true);
        }

        // expireMessage measures its 3-second limit from here.
        lastMessageTime = System.currentTimeMillis();
    }

    public void showTitle(float x, float y, int color, int backcolor, int flags, java.lang.String message)
    {
    	int savedActiveLayer = 0;
        // Flag bit 2 only hides the title and skips all other work.
        if ((flags & 2) > 0){
        	setLayerVisible(3, false);
        	return;
        }

        // remove all layers from index 6 up, above the NOSD panel's two
        for (int i = 6; i < 8; i++){
        	if (layers[i] != null){
                removeLayer(i);
        	}
        }

        // Both colours arrive in RGB555 form.
        Color foreColor = ThreadUtil.rgb555ToColor(color);
        Color backColor = ThreadUtil.rgb555ToColor(backcolor);

        titleLayer.setTextColor(foreColor);
        titleLayer.setBackgroundColor(backColor);
        titleLayer.setText(message);

        Rectangle rect = computeTitleBounds(x, y, message);
        titleLayer.setBounds(rect);

        if (!message.equals("")) //nothing shown for a blank message
        	setLayerVisible(3, true);
    }

    /**
     * x and y are fractions of slot 0's size; slot 0 must be filled. For example, w=800, x=0.9 and
     * a text width of 150 give rect.x=720, and since 870 > 800 it moves to 650. Each edge is
     * clamped so the box fits, and the left and top checks run last, so they win when the text is
     * wider or taller than the screen.
     */
    protected Rectangle computeTitleBounds(float x, float y, java.lang.String title)
    {
        int w = (int) layers[0].getWidth();
        int h = (int) layers[0].getHeight();

        Rectangle rect = new Rectangle();
        rect.height = titleLayer.getTextHeight();
        rect.x = (int) (w * x);
        rect.y = (int) (h * y);
        rect.width = titleLayer.getTextWidth(title);
        if ( (rect.x + rect.width) > w)
        {
            rect.x = w - rect.width;
        }
        if (rect.x < 0)
        {
            rect.x = 0;
        }
        if ( (rect.y + rect.height) > h)
        {
            rect.y = h - rect.height;
        }
        if (rect.y < 0)
        {
            rect.y = 0;
        }

        return rect;
    }

    /**
     * The factor is stored so that later createLayer calls use it, and it is applied to every
     * filled slot now.
     */
    public void setScale(float factor)
    {
        scale = factor;
        for (int i = 0; i < 8; i++)
        {
            if (layers[i] != null)
            {
                layers[i].setScale(scale);
            }
        }
    }

    /**
     * Created once and attached to the renderer on first use; hideMacroLayer keeps this object.
     */
    public CharScreen getMacroLayer()
    {
        if (macroLayer == null)
        {
            macroLayer = new CharScreen(1);
            macroLayer.attach(renderer);
        }
        return this.macroLayer;
    }

    /**
     * Uses macroLayer directly, so getMacroLayer must have run first. The layer is shown only when
     * it holds content, and its screen is cleared after it is shown.
     */
    public void showMacroLayer()
    {
        if (!macroLayer.isBlank())
        {
            layers[1] = macroLayer;
            setLayerVisible(1, true);
            getMacroLayer().clearScreen();
        }
    }

    /**
     * Only a blank macro screen is hidden, reset and removed from slot 1.
     */
    public void hideMacroLayer()
    {
        if (macroLayer != null && macroLayer.isBlank())
        {
            setLayerVisible(1, false);
            macroLayer.resetScreen();
            layers[1] = null;
        }
    }

    /**
     * Hides the message once more than 3000 ms have passed. The timer restarts instead of being
     * cleared, so the check repeats every 3 seconds.
     */
    public void expireMessage()
    {
        if (lastMessageTime != 0 && (System.currentTimeMillis() - lastMessageTime) > 3000L)
        {
            if (messageLayer.isAttached())
            {
                setLayerVisible(2, false);
            }

            lastMessageTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Sends the stored text again when it was not marked painted; empty stored text makes
     * setMessage hide the layer.
     */
    public void refreshMessage()
    {
    	if (!this.suspended){
    		if (!messageLayer.painted){
    			setMessage(messageLayer.getText());
    		}
    	}
    }    
    
    public boolean isSuspended(){
    	return this.suspended;
    }  
    
    /**
     * Hiding and then showing slot 4 puts the NOSD image back on the renderer; the zero-size dirty
     * region is then followed by a full panel repaint.
     */
    public void reset(){
    	setLayerVisible(4, false);
        setLayerVisible(4, true);
        this.renderer.addDirtyRegion(0, 0, 0, 0, true);
        this.renderer.repaintPanel();
    }
}
