/*
 * ViewerController.applySettings starts this on a new thread when the video offset is 58; it waits
 * 200 ms, then sends a type-24, flag-1 request to the layer manager and only prints any exception.
 */
package com.jalvoro.javaclient;

class DelayedRequestTask implements Runnable {

    final ViewerController controller;

    DelayedRequestTask(ViewerController controller) {
        this.controller = controller;
    }

    public void run() {
        final long delayMs = 200L;

        AppUtils.sleepMillis(delayMs);

        try {
            RequestMessage requestMsg = new RequestMessage();
            requestMsg.type = 24;
            requestMsg.flag = 1;

            LayerManager.getInstance().processEvent(requestMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
