/*
 * Callback interface for reporting progress values, status codes and completion.
 */
package com.jalvoro.javaclient;

public interface ProgressListener
{

    public abstract void onProgress(int i);

    public abstract void onStatus(int i);

    public abstract void onComplete();
}
