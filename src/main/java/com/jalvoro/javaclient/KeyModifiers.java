package com.jalvoro.javaclient;

/**
 * Modifier mask (InputEvent *_DOWN_MASK bits) given to the key events the soft keyboard synthesizes.
 */
public class KeyModifiers
{
    int modifiers;

    public KeyModifiers() {
        this.modifiers = 0;
    }

    public int getModifiers() {
        return this.modifiers;
    }
}
