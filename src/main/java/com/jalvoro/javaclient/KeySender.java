package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Locale;

public class KeySender
{
	ViewerFrame target;
    boolean altDown = false;
    boolean ctrlDown = false;
    boolean shiftDown = false;
    boolean altGraphDown = false;
    boolean ctrlRight = false;
    boolean shiftRight = false;
    int heldKey = 0;
    boolean nativeMode;
    static final int VK_RIGHT_SHIFT = 18186;
    static final int VK_RIGHT_ALT = 18187;
    static final int VK_RIGHT_CTRL = 18188;
    static final int VK_NUMPADENTER = 18195;
    
    int pendingLeftCtrl = -1;
    int pendingRightAlt = -1;
    boolean altGrPending = false;

    KeySender(ViewerFrame viewer,boolean nativeMode)
    {
        this.nativeMode = nativeMode;
        target = viewer;
    }


    public boolean sendSpecialCombo(int keyCode)
    {
    	int state;

        // first pass presses the keys, second pass releases them
        boolean result = false;
        for (state = 0; state < 2; state++)
        {
        	switch (keyCode)
       		{
	        	case 17920: // Ctrl + Alt + Del
	                    sendRaw(state, KeyEvent.VK_CONTROL, 0);
	                	sendRaw(state, KeyEvent.VK_ALT, 0);
	                	sendRaw(state, 127, 0); // VK_DELETE
	                	result = true;
	                	break;

	        	case 17921: // Ctrl + Esc
	                    sendRaw(state, KeyEvent.VK_CONTROL, 0);
	                    sendRaw(state, 27, 0); // VK_ESCAPE
	                	result = true;
	                	break;

		        case 17922: // Alt + Tab
	                    sendRaw(state, KeyEvent.VK_ALT, 0);
	                    sendRaw(state, KeyEvent.VK_TAB, 0);
	                	result = true;
	                default:
	                	break;
        	}
        	if (state == 0)
    		{
                AppUtils.sleepMillis(100);
    		}
            
            if (result == false)
            {
                break;
            }
        }
        return result;
    }

    public boolean sendKey(int isPressed, int keyCode, KeyEvent e, Locale lang)
    {
    	return handleKey(isPressed, keyCode, e, lang);
    }
    
    synchronized boolean handleKey(int state, int keyCode, KeyEvent e, Locale lang)
    {
    	 boolean result = true;
    	 char charCode = '\0';
    	 int rawCode = keyCode;

    	 if (e != null)
         {
    		charCode = e.getKeyChar();

    		if ((e.getKeyCode() == KeyEvent.VK_ENTER) && (e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD))
            {
                e.setKeyCode(VK_NUMPADENTER);
                keyCode = VK_NUMPADENTER;
            }
    		
    		 if ((keyCode == KeyEvent.VK_CONTROL) && (e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT))
             {
                 keyCode = VK_RIGHT_CTRL;
             }
    		 
            if ((keyCode == KeyEvent.VK_ALT) && (e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT))
            {
                keyCode = VK_RIGHT_ALT;
            }
            
            if ((keyCode == KeyEvent.VK_SHIFT) && (e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT))
            {
                keyCode = VK_RIGHT_SHIFT;
            }
        	
             altDown = false;
             ctrlDown = false;
             shiftDown = false;
             ctrlRight = false;
             shiftRight = false;

                        
            if (e.isAltDown() || e.isAltGraphDown())
            {
                if ((e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) || (e.isAltGraphDown()))
                {
                    altGraphDown = true;
                }
                else
                {
                    altDown = true;
                }
            }
            else
            {
                altGraphDown = false;
            }
            
            if (e.isControlDown())
            {
                if (keyCode == KeyEvent.VK_PAUSE) // Ctrl + Pause is sent as Cancel
                {
                    keyCode = KeyEvent.VK_CANCEL;
                }

                if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT)
                {
                	ctrlRight = true;
                }
                else 
                {
                	ctrlDown = true;
                }
            }
            
            if (e.isShiftDown())
            {
                if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT)
                {
                	shiftRight = true;
                }
                else
                {
                	shiftDown = true;
                }
            }

            // Remember the last pressed key so a release can be compared with it
            if (state == 0)
            {
                heldKey = keyCode;
            }
            else
            {
                if ((! nativeMode) && (AppUtils.isSolaris()))
                {
                    if ((rawCode == KeyEvent.VK_BACK_QUOTE) ||
                            (rawCode == KeyEvent.VK_3) ||
                            (rawCode == KeyEvent.VK_4) ||
                            (rawCode == KeyEvent.VK_E))
                    {
                        if (heldKey != keyCode)
                        {
                            sendRaw(0, keyCode, charCode);
                        }
                    }
                }
                heldKey = 0;
            }
         }

        if ((! nativeMode) && (AppUtils.isWindows()) && (lang != null) && (lang.toString().equals("en_GB")))
        {
            if (handleModifiers(state, e) == -1)
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }
        else
        {
        	result = sendRaw(state, keyCode, charCode);
        }
    	 return result;
    }
    
    boolean sendRaw(int state, int keyCode, int charCode)
    {
    	boolean result = true;

    	int isPress = state;
        if (state == 0)
        {
        	isPress = KeyEvent.KEY_PRESSED;
        }
        else if (state == 1)
        {
        	isPress = KeyEvent.KEY_RELEASED;
        }
        
        target.sendValue(isPress,keyCode);
        return result;
    }
    
    // Handles left Ctrl followed by right Alt (AltGr) combinations
    int handleModifiers(int state, KeyEvent e)
    {
        int result = 0;

        if (state == 0) // Press
        {
            if ((e.getKeyCode() == KeyEvent.VK_CONTROL) && (e.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT))
            {
                // Left Ctrl press - hold it until the next key is known
                pendingLeftCtrl = e.getKeyCode();
                result = -1;
            }
            else
            {
                if ((pendingLeftCtrl != -1) && (e.getKeyCode() == KeyEvent.VK_ALT) && (e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) && (e.isControlDown()))
                {
                    sendRaw(state, VK_RIGHT_ALT, e.getKeyChar());
                    altGrPending = true;
                }
                else
                {
                    // Send the pending key, then this key
                    if (pendingLeftCtrl != -1)
                    {
                        sendRaw(state, pendingLeftCtrl, e.getKeyChar());
                    }
                    sendRaw(state, e.getKeyCode(), e.getKeyChar());
                }
                pendingLeftCtrl = -1;
            }
        }
        else // Release
        {
            if ((altGrPending) && (e.getKeyCode() == KeyEvent.VK_CONTROL) && (e.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT))
            {
                pendingRightAlt = e.getKeyCode();

                if (pendingLeftCtrl != -1)
                {
                    sendRaw(0, pendingLeftCtrl, e.getKeyChar());
                    sendRaw(state, pendingRightAlt, e.getKeyChar());
                    pendingLeftCtrl = -1;
                    pendingRightAlt = -1;
                }
                else
                {
                    result = -1;
                }
            }
            else
            {
                if ((pendingRightAlt != -1) && (e.getKeyCode() == KeyEvent.VK_ALT) && (e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT))
                {
                    sendRaw(state, VK_RIGHT_ALT, e.getKeyChar());
                    altGrPending = false;
                }
                else
                {
                    // Send anything pending before sending this key event
                    if (pendingLeftCtrl != -1)
                    {
                        sendRaw(0, pendingLeftCtrl, e.getKeyChar());
                        pendingLeftCtrl = -1;
                    }
                    if (pendingRightAlt != -1)
                    {
                        sendRaw(state, pendingRightAlt, e.getKeyChar());
                    }
                    sendRaw(state, e.getKeyCode(), e.getKeyChar());
                }
                pendingRightAlt = -1;
            }
        }
        return result;
    }

    static public int mapLocationKey(int k,int l)
    {
        // Map numpad Enter and the right-side modifier keys to their extended codes
        if ((k == KeyEvent.VK_ENTER) && (l == KeyEvent.KEY_LOCATION_NUMPAD))
        {
            k = VK_NUMPADENTER;
        }
        else if ((k == KeyEvent.VK_CONTROL) && (l == KeyEvent.KEY_LOCATION_RIGHT))
        {
            k = VK_RIGHT_CTRL;
        }
        else if ((k == KeyEvent.VK_ALT) && (l == KeyEvent.KEY_LOCATION_RIGHT))
        {
            k = VK_RIGHT_ALT;
        }
        else if ((k == KeyEvent.VK_SHIFT) && (l == KeyEvent.KEY_LOCATION_RIGHT))
        {
            k = VK_RIGHT_SHIFT;
        }
        return k;
    }
    
    static public KeyEvent createKeyEvent(Component source,int keyCode)
    {
        KeyEvent testEvent;

        if (keyCode == VK_NUMPADENTER)
        {
            testEvent = new KeyEvent(source, 0, 0, 0, KeyEvent.VK_ENTER, ' ', KeyEvent.KEY_LOCATION_NUMPAD);
        }
        else if (keyCode == VK_RIGHT_CTRL)
        {
            testEvent = new KeyEvent(source, 0, 0, 0, KeyEvent.VK_CONTROL, ' ', KeyEvent.KEY_LOCATION_RIGHT);
        }
        else if (keyCode == VK_RIGHT_ALT)
        {
            testEvent = new KeyEvent(source, 0, 0, 0, KeyEvent.VK_ALT, ' ', KeyEvent.KEY_LOCATION_RIGHT);
        }
        else if (keyCode == VK_RIGHT_SHIFT)
        {
            testEvent = new KeyEvent(source, 0, 0, 0, KeyEvent.VK_SHIFT, ' ', KeyEvent.KEY_LOCATION_RIGHT);
        }
        else if ((keyCode != KeyEvent.VK_CONTROL) && (keyCode != KeyEvent.VK_ALT) && (keyCode != KeyEvent.VK_SHIFT))
        {
            testEvent = new KeyEvent(source, 0, 0, 0, keyCode, ' ', KeyEvent.KEY_LOCATION_STANDARD);
        }
        else
        {
            testEvent = new KeyEvent(source, 0, 0, 0, keyCode, ' ', KeyEvent.KEY_LOCATION_LEFT);
        }
        return testEvent;
    }
}
