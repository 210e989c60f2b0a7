/*
 * Routes viewer key events to a KeySender, with optional detection of multi-key hotkey sequences.
 * handleKey can rewrite configured keys into Alt or Ctrl and notify the registered listener, then
 * pass the event to queueEvent. queueEvent matches it against HotkeyManager's pending sequences:
 * partial matches are buffered, a full match activates the hotkey and drops the buffer, and a
 * mismatch replays the buffer through processEvent. Events that get through go to dispatchToSender
 * in alternate mode, or to processEvent, which remaps them with KeyRemapper and updates the
 * on-screen keyboard. processPending must be polled so a stalled prefix is flushed after 2000 ms.
 */
package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JPanel;

public class KeyInputHandler
{
    /**
     * -1 means nothing pending; -2 means a press with an undefined code and char is waiting for
     * KEY_TYPED; any value of zero or more is the typed char to apply on the matching release.
     */
    int pendingKeyChar = -1;
    OnScreenKeyboard overlay;
    KeySender keySender;
    KeyListener keyListener;
    java.util.Locale locale;
    Object lastSource;
    /**
     * queued and queueTime say whether queuedEvents holds buffered keys and when the last one was
     * added.
     */
    boolean queued = false;
    long queueTime = 0;
    boolean alternateMode;
    Vector queuedEvents = new Vector();
    /**
     * Re-read from HotkeyManager on each matchSequences call, and holds the BufferState progress
     * objects.
     */
    Vector keySequences = null;
    /**
     * Zero means no sequence is in progress; otherwise it holds the time of the first partial
     * match.
     */
    long sequenceStartTime = 0;
    /**
     * Static, so the count of completed matches is shared by all instances.
     */
    static int matchCount = 0;

    public KeyInputHandler(ViewerWindow window,boolean nativeMode)
    {
        initComponents(window, nativeMode);
        alternateMode = nativeMode;
    }

    void initComponents(ViewerWindow window, boolean nativeMode)
    {
        overlay = new OnScreenKeyboard(window, this);
        keySender = new KeySender(window.getCommandSender(), nativeMode);
    }

    public OnScreenKeyboard getOverlay()
    {
        // The keyboard is opened lazily, on the first request.
        if (! overlay.isInitialized())
        {
            overlay.openKeyboard();
        }
        return overlay;
    }

    public void processPending()
    {
        if (queued)
        {
            long now = System.currentTimeMillis();
            // Without this poll, buffered keys would stay queued until the next key that does not
            // match.
            if (now - queueTime > 2000)
            {
                flushQueue();
            }
        }
    }

    public synchronized void sendCombo(int keyCode)
    {
        keySender.sendSpecialCombo(keyCode);
    }

    public synchronized void sendKey(int keyState, int keyCode)
    {
        keySender.sendRaw(keyState, keyCode, 0);
    }

    public void setKeyListener(KeyListener listener)
    {
        keyListener = listener;
    }

    public synchronized void handleKey(KeyEvent event, java.util.Locale locale, boolean applyModifiers)
    {
        lastSource = event.getSource();
        this.locale = locale;
        // KEY_TYPED skips the modifier rewrite, the listener and hotkey matching, and goes
        // straight to dispatch.
        if (event.getID() != 400) // KeyTyped
        {
            if (applyModifiers)
            {
                event = applyModifierKeys(event);
            }

            if (keyListener != null)
            {
                if (event.getID() == 401) // KeyPressed
                {
                    keyListener.keyPressed(event);
                }
                else if (event.getID() == 402) // KeyReleased
                {
                    keyListener.keyReleased(event);
                }
            }

            if (applyModifiers)
            {
                // The listener has already seen the event, even if the hotkey matcher swallows it
                // here.
                if (queueEvent(event) != 0)
                    return;  // the event belongs to a hotkey sequence, don't process it now
            }
        }

        if (alternateMode)
        {
            dispatchToSender(event, locale);
        }
        else
        {
            processEvent(event, locale);
        }
    }

    public synchronized void dispatchToSender(KeyEvent event, java.util.Locale locale)
    {
        String actionString = "";
        int sendState = 0;
        int keyCode;

        if (event.getID() == KeyEvent.KEY_PRESSED)
        {
            actionString = "Pressed";
        }
        else if (event.getID() == KeyEvent.KEY_TYPED)
        {
            actionString = "Typed";
        }
        else if (event.getID() == KeyEvent.KEY_RELEASED)
        {
            actionString = "Released";
        }
        
        // In alternate mode no remapping happens: the raw key code is sent with state 0 on press
        // and 1 on release, and typed events send nothing.
        if (event.getID() == KeyEvent.KEY_PRESSED)
        {
            keyCode = event.getKeyCode();
            sendState = 0;
            if (keyCode > 0)
            {
                if (overlay.isVisible())
                {
                    overlay.keyboardPanel.updateKey(event, true);
                }
                keySender.sendKey(sendState, keyCode, event, locale);
            }
            else
            {
                KeyRemapper.logKey("skiped press",event);
            }
        }
        else if (event.getID() == KeyEvent.KEY_RELEASED)
        {
            KeyRemapper.logKey("Before release",event);

            keyCode = event.getKeyCode();
            sendState = 1;
            if (keyCode > 0)
            {
                if (overlay.isVisible())
                {
                    overlay.keyboardPanel.updateKey(event, false);
                }
                keySender.sendKey(sendState, keyCode, event, locale);
            }
        }
    }

    public synchronized void processEvent(KeyEvent event, java.util.Locale locale)
    {
        String actionString = "";
        int isPress = 0;
        int keyCode;

        if (event.getID() == KeyEvent.KEY_PRESSED)
        {
            actionString = "Pressed";
        }
        else if (event.getID() == KeyEvent.KEY_TYPED)
        {
            actionString = "Typed";
        }
        else if (event.getID() == KeyEvent.KEY_RELEASED)
        {
            actionString = "Released";
        }
        
        if (event.getID() == KeyEvent.KEY_PRESSED)
        {
            // A press with neither a key code nor a char is consumed and recorded as -2. Outside
            // the Korean locale it stops here; for "ko" it still goes on to be remapped and sent.
            if (event.getKeyCode() == KeyEvent.VK_UNDEFINED)
            {
                pendingKeyChar = -1;
                if (event.getKeyChar() == KeyEvent.CHAR_UNDEFINED)
                {
                    pendingKeyChar = -2;
                    event.consume();
                    if (! locale.getLanguage().equals("ko"))
                    {
                        return;
                    }
                }
            }

            // Remapping may rewrite the event's key code; a positive result sends the press with
            // state 1 instead of 0.
            int idx = KeyRemapper.remapKey(event, locale);
            if (idx > 0)
            {
                isPress = 1;
            }
            else
            {
                isPress = 0;
            }

            KeyRemapper.logKey("After press", event);
            
            keyCode = event.getKeyCode();

            if (keyCode > 0)
            {
                if (overlay.isVisible())
                {
                    overlay.keyboardPanel.updateKey(event, true);
                }
                keySender.sendKey(isPress, keyCode, event, locale);
                // Alphanumeric, Hiragana and Katakana presses from the last handled source are
                // followed at once by a state-1 send of the same code.
                if ((event.getSource() == lastSource) && ((keyCode == KeyEvent.VK_ALPHANUMERIC) || (keyCode == KeyEvent.VK_HIRAGANA) || (keyCode == KeyEvent.VK_KATAKANA)))
                    {
                        keySender.sendKey(1, keyCode, event, locale);
                    }
                else if ((keyCode == KeyEvent.VK_NUM_LOCK) && AppUtils.isSolaris())
                    {
                    }
            }
            else
            {
                KeyRemapper.logKey("skiped press",event);
            }
        }
        else if (event.getID() == KeyEvent.KEY_TYPED)
        {
            KeyRemapper.logKey("Typed ",event);
            // Only a typed event that follows a -2 press is used: its char is saved for the
            // release, remapped and sent with state 0 and a null locale.
            if ((event.getKeyCode() == KeyEvent.VK_UNDEFINED) && (pendingKeyChar == -2))
            {
                pendingKeyChar = event.getKeyChar();

                KeyRemapper.remapKey(event, locale);
                keyCode = event.getKeyCode();
                keySender.sendKey(0, keyCode, event, null);
            }
        }
        else if (event.getID() == KeyEvent.KEY_RELEASED)
        {
            KeyRemapper.logKey("Before release",event);

            keyCode = event.getKeyCode();
            // A release with no code and no char is dropped when no typed char was stored;
            // otherwise the stored char is put on the event and the pending state is cleared.
            if ((event.getKeyCode() == KeyEvent.VK_UNDEFINED) && (event.getKeyChar() == KeyEvent.CHAR_UNDEFINED))
            {
                if (pendingKeyChar < 0)
                {
                    event.consume();
                    return;
                }
                event.setKeyChar((char)pendingKeyChar);
                pendingKeyChar = -1;
            }

            // This is the reverse of the press case: state 1 by default, or 0 when the remapper
            // returns a positive value.
            isPress = 1;
            int idx = KeyRemapper.remapKey(event, locale);
            if (idx > 0)
            {
                isPress = 0;
            }

            KeyRemapper.logKey("After release",event);

            keyCode = event.getKeyCode();
            if (keyCode > 0)
            {
                // A PrintScreen release coming from a JPanel first marks the overlay key down and
                // sends a state-0 press, so both a down and an up go out for this key.
                if ((event.getSource() instanceof JPanel) && (keyCode == KeyEvent.VK_PRINTSCREEN))
                {
                    overlay.keyboardPanel.updateKey(event, true);
                    keySender.sendKey(0, keyCode, event, locale);
                }
                if (overlay.isVisible())
                {
                    overlay.keyboardPanel.updateKey(event, false);
                }
                keySender.sendKey(isPress, keyCode, event, locale);
            }
            else
            {
                KeyRemapper.logKey("skiped press",event);
            }
        }
    }

    KeyEvent applyModifierKeys(KeyEvent event)
    {
        // When called from handleKey this check always passes, because lastSource was just set
        // from the same event.
        if (event.getSource() == lastSource)
        {
            HotkeyManager manager = HotkeyManager.getInstance();
            int keyCode = 0;
            int keyLocation = KeyEvent.KEY_LOCATION_LEFT;
            boolean modified = false;
            int modifiers = event.getModifiers();

            // Keys set as F6 in HotkeyManager become Alt and keys set as F5 become Ctrl. The down
            // mask is added only on press. If both match, the later F5 check wins and the result
            // is Ctrl.
            if ((event.getKeyCode() == manager.getF6KeyCode()) && (event.getKeyLocation() == manager.getF6KeyLocation()))
            {
                keyCode = KeyEvent.VK_ALT;
                modified = true;
                if (event.getID() == KeyEvent.KEY_PRESSED)
                {
                    modifiers |= KeyEvent.ALT_DOWN_MASK;
                }
            }

            if ((event.getKeyCode() == manager.getF5KeyCode()) && (event.getKeyLocation() == manager.getF5KeyLocation()))
            {
                keyCode = KeyEvent.VK_CONTROL;
                modified = true;

                if (event.getID() == KeyEvent.KEY_PRESSED)
                {
                    modifiers |= KeyEvent.CTRL_DOWN_MASK;
                }
            }

            if (modified)
            {
                // The replacement event always uses the left key location and a space char.
                event = new KeyEvent((Component)event.getSource(), event.getID(), event.getWhen(), modifiers, keyCode, ' ', keyLocation);
            }
        }
        return event;
    }

    synchronized void flushQueue() 
    {
        // The flag is cleared first; each buffered event is then replayed in order through
        // processEvent, using the locale from the latest handleKey call.
        queued = false;
        
        int size = queuedEvents.size();
        for (int i = 0; i < size; i++)
        {
            KeyEvent queuedEvent = (KeyEvent) queuedEvents.get(i);
            processEvent(queuedEvent, locale);
        }
        queuedEvents.clear();
    }

    int queueEvent(KeyEvent event)
    {
        int queueCommand = 0;

        // Press and release are matched as different sequence entries, because release sets the
        // 0x8000 bit in matchKey.
        if (event.getID() == KeyEvent.KEY_RELEASED)
        {
            queueCommand = 1;
        }

        int matchResult = matchKey(queueCommand, event);
        // On a full match the buffered keys are discarded and 1 is returned, so handleKey neither
        // sends this key nor the earlier prefix.
        if (matchResult >= 0)
        {
            queuedEvents.clear();
            queued = false;
            HotkeyManager.getInstance().activate(matchResult);
            sequenceStartTime = 0;
            return 1;
        }

        if (matchResult == -2) // Partial match, queue this event
        {
            KeyEvent queuedEvent = new KeyEvent(event.getComponent(), event.getID(), event.getWhen(), event.getModifiers(),
                        event.getKeyCode(), event.getKeyChar(), event.getKeyLocation());

            queuedEvents.add(queuedEvent);
            queued = true;
            queueTime = System.currentTimeMillis();

            // Only for the first buffered event, a synthetic KEY_RELEASED with a fixed key code
            // and this event's modifiers goes straight to processEvent.
            if (queuedEvents.size() == 1)
            {
                KeyEvent fakeEvent = new KeyEvent(event.getComponent(), KeyEvent.KEY_RELEASED, event.getWhen(),
                        event.getModifiers(), 18689, ' ', event.getKeyLocation());
                
                processEvent(fakeEvent, locale);
            }
            return 1;
        }

        // Not a match and not queued, so flush the event queue
        // and return that this event doesn't match
        flushQueue();
        return 0;
    }

    int matchKey(int callingCommand, KeyEvent keyEvent) 
    {
        int idx = 0;
        int result = -1;
        byte[] array = new byte[2];
        array[0] = 0;
        array[1] = 0;
        byte[] data = new byte[128];

        // A release sets the top bit of the mapped id; for example, an id of 0x1E becomes 0x801E.
        int idx2 = KeyMapTable.mapCodeToId(keyEvent.getKeyCode());
        if (callingCommand != 0)
        {
            idx2 |= 0x8000; // key release
        }

        // A prefix older than 2000 ms is reset before matching. For example, a partial match at
        // t=0 followed by a key at t=2500 is matched from the start of each sequence. keySequences
        // is non-null here, because a start time is only set after a partial match on a non-empty
        // list.
        if (sequenceStartTime != 0)
        {
            long elapsed = System.currentTimeMillis() - sequenceStartTime;
            if (elapsed > 2000)
            {
                sequenceStartTime = 0;

                for (int i = 0; i < keySequences.size(); i++)
                {
                    BufferState reset = (BufferState) keySequences.get(i);
                    reset.reset();
                }
            }
        }

        int matchResult = 0;
        result = matchResult = matchSequences(idx2);
        // -2 (partial) starts the timer only on the first step; -1 resets every sequence; an index
        // is a full match, turned into -1 if the timer has expired.
        switch (matchResult)
        {
            case -2:
                if (sequenceStartTime == 0)
                {
                    sequenceStartTime = System.currentTimeMillis();
                }
                break;

            case -1:
                sequenceStartTime = 0;
                for (int i = 0; keySequences != null && i < keySequences.size(); i++)
                {
                    BufferState reset = (BufferState) keySequences.get(i);
                    reset.reset();
                }
                break;

            default:
                if (sequenceStartTime != 0 && System.currentTimeMillis() - sequenceStartTime > 2000)
                {
                    sequenceStartTime = 0;
                    for (int i = 0; i < keySequences.size(); i++)
                    {
                        BufferState reset = (BufferState) keySequences.get(i);
                        reset.reset();
                    }
                    result = -1;
                }
                else
                {
                    matchCount++;
                }
                break;
        }
        
        return result;
    }

    /**
     * Each sequence is advanced by the key, and one that mismatches is reset. Any advance makes
     * the result -2. The first sequence to reach its end offset returns its index and stops the
     * loop, so later sequences are not advanced by this key.
     */
    int matchSequences(int keyCode) 
    {
        int result = -1;

        HotkeyManager hotkeys = HotkeyManager.getInstance();
        keySequences = hotkeys.getPendingEvents();
        if ((keySequences == null) || (keySequences.size() == 0))
        {
            return result;
        }

        int sequenceIndex = -1;
        int eventIdx = 0;
        while (eventIdx < keySequences.size())
        {
            BufferState nextKeySequence = (BufferState) keySequences.get(eventIdx);

            int nextCount = advanceSequence(nextKeySequence, keyCode, nextKeySequence.bytePos);
            if (nextCount == 0)
            {
                nextKeySequence.reset();
            }
            else
            {
                result = -2;

                // update the key sequence position
                nextKeySequence.bytePos = nextCount;
                // data[0] is the end offset; entries are 4 bytes apart, so a two-key sequence goes
                // bytePos 0, 4, 8 and completes when data[0] is 8.
                if (nextKeySequence.bytePos == nextKeySequence.data[0])
                {
                    sequenceIndex = keySequences.indexOf(nextKeySequence);
                    nextKeySequence.reset();
                    result = sequenceIndex;
                    break;
                }
            }
            eventIdx++;
        }
        return result;
    }
    
    // Compares the key with the next entry of the sequence; returns the next offset, or 0 on a mismatch
    int advanceSequence(BufferState state, int keyCode, int byteOffset)
    {
        int rowIndex = 2;

        byte[] messageData = state.data;
        if (messageData == null)
        {
            return 0;
        }
        int sequenceLength = messageData.length;
        if (state.bytePos > sequenceLength)
        {
            return 0;
        }

        // Entries start at offset 2, so the entry for bytePos n is read at 2 + n. A hit adds 4 and
        // adds the key value to bitPos; a miss returns 0, which makes the caller reset the state.
        int compareVal = AppUtils.readIntBE(messageData, rowIndex + byteOffset);
        if (compareVal != keyCode)
        {
            byteOffset = 0;
        }
        else
        {
            byteOffset += 4;
            state.bitPos += compareVal;
        }

        return byteOffset;
    }


}
