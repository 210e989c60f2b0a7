package com.jalvoro.javaclient;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Locale;

import javax.swing.JDialog;

/**
 * Non-modal dialog over the viewer frame. Key events are forwarded to the key handler with a fixed
 * en_US locale.
 */
public class OnScreenKeyboard extends JDialog implements KeyListener
{
	int widthNormal = 423;
	int widthNormalWide = 639;
	int widthWide = 477;
	int widthWideAlt = 693;
	int height = 224;
	boolean compact = false;
	boolean wide = false;
	static OnScreenKeyboard instance=null;
	
	public KeyboardPanel keyboardPanel;
	String layoutName=null;
	Locale locale;
	boolean opened=false;
	RemoteViewerFrame owner;
	InputHandler keyHandler;
	Point location=null;
	
	OnScreenKeyboard(RemoteViewerFrame owner, InputHandler keyHandler)
	{
		super(owner, "On-screen Keyboard", false);
	
		this.locale = new Locale("en","US");
		this.owner = owner;
		this.keyboardPanel = new KeyboardPanel(owner);
		this.keyHandler = keyHandler; 
	}
	
	public boolean isOpened()
	{
		return this.opened;
	}
	
	public void open()
	{
		if( this.opened ) return;
		// When the panel is not ready, opened stays false, so a later call tries again.
		if( !this.keyboardPanel.isReady()) return;

		this.opened = true;
		int keyboardIndex = AppContext.getInstance().getStore().getSoftKeyIndex();
		// A negative stored index falls back to layout 1.
		if( keyboardIndex < 0 ) keyboardIndex = 1;
		this.keyboardPanel.setOwner(this);
		keyboardPanel.setLayoutIndex(keyboardIndex);
		this.keyboardPanel.setMode(0);
		this.layoutName = this.keyboardPanel.loadLayout(keyboardIndex);
		keyboardPanel.toggleLabel.addMouseListener(new KeyboardClickListener(this));
		LayoutSelectionListener listen = new LayoutSelectionListener(this);
		keyboardPanel.layoutCombo.addActionListener(listen);
		if(ClientUtils.isMac())
		{
			// open() only gets past the guard once, so the 20 px Mac padding is added only once.
			this.widthNormal +=20;
			this.widthNormalWide +=20;
			this.widthWide +=20;
			this.widthWideAlt +=20;
			this.height +=20;
		}
		// Closing only hides the dialog through WindowCloseListener4, and opened stays true.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		getContentPane().add(keyboardPanel);
		setSize(this.widthNormal, this.height); 
	    this.addWindowListener(new WindowCloseListener4(this));
	    if( this.location == null )
	    {
	    	Rectangle r = this.owner.getBounds();
	    	// Default position sits near the owner's bottom-right corner, clamped to 0. For
	    	// example, an owner at x 0 with width 1280 gives 1280 - 639 - 20 = 621.
	    	int x = r.width - this.widthNormalWide - r.x - 20;
	    	int y = r.height - this.height - r.y - 80;
	    	if( x < 0 ) x = 0;  
	    	if( y < 0 ) y = 0;
	    	this.location = new Point(x, y);
	    }
		setLocation(location);
		setResizable(false);
	    this.addWindowListener(new WindowFocusListener(this));
	    this.setFocusable(false);
	    AppContext.getInstance().getManager().register(this);
		AppContext.getInstance().getManager().applyDefault(this);
	}
	
	public void setModifiers(boolean lock, boolean shift, boolean ctrl, boolean alt, boolean win)
	{
		// The argument order differs from this method's: shift and ctrl come before lock.
		if( this.keyboardPanel != null )
			this.keyboardPanel.setModifiers(shift, ctrl, lock, alt, win);
	}
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		keyHandler.handleKeyEvent(e, locale, false);
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		keyHandler.handleKeyEvent(e, locale, false);
		// Focus returns to the viewer frame after each key release.
		this.owner.requestFocus();
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
		keyHandler.handleKeyCode(e.getKeyCode());
	}
	
	final void toggleSize()
	{
		int x;
		// compact true selects the larger widths (639/693) and false the base widths (423/477).
		// The width is chosen for the state after the flip below.
		if (compact)
		{
			x = (wide) ? widthWide : widthNormal;
			if( this.keyboardPanel.showToggle )
			{
				// The toggle button and key 79 always share the same bounds and move together.
				this.keyboardPanel.toggleButton.setBounds(377,27,28,28); 
				this.keyboardPanel.keyButtons[79].setBounds(377,27,28,28);
			}
			this.keyboardPanel.toggleLabel.setText(">"); 
		}
		else
		{
			this.keyboardPanel.toggleLabel.setText("<"); 
			x  = (wide) ? widthWideAlt : widthNormalWide;
			if( this.keyboardPanel.showToggle )
			{
				this.keyboardPanel.toggleButton.setBounds(425,55,27,27); 
				this.keyboardPanel.keyButtons[79].setBounds(425,55,27,27);
			}
		}
		
		this.compact = !this.compact;
		setSize(x, this.height);
		this.keyboardPanel.refresh();
		this.keyboardPanel.requestFocus();
	}

}
