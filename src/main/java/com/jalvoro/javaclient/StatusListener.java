/*
 * Callback for progress as a percentage, for state changes and for completion.
 */
package com.jalvoro.javaclient;

public interface StatusListener {

    void onUpdate(int percent);

    void onStateChanged(int state);

    void onFinished();
}
