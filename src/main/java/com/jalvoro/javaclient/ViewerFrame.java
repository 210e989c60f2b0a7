/*
 * Contract for a product's viewer controller, which ProductConfig.createController creates by
 * reflection and starts with switchChannel. It covers connection control, display and frame
 * attachment, dialogs, feature queries, and forwarding of input and data.
 */
package com.jalvoro.javaclient;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

public interface ViewerFrame {

    /**
     * createController passes the number it took from ProductConfig's shared counter.
     */
    void switchChannel(int sessionNumber);

    void refresh();

    String getHostName();

    String getTitle();

    public ScanSettings getStatus();

    void setDisplay(VideoDisplay dsp);

    void attachFrame(JFrame container);

    boolean handleMessage(ConnectRequest req);

    void disconnect();

    boolean hasFeature(int index);

    boolean isSupported(int videoIndex);

    JDialog createDialog(int returnCmd, JFrame container);

    VideoSize getSettings();

    boolean isConnected();

    int sendCommand(int cmdType, AudioFrame data);

    int sendValue(int code, int value);

    int handleMouse(MouseEvent evt, int mid, int wheel, int mode);

    int handleEvent(CommandMessage data);

    int handleData(KeyEventMessage key);

    void setMousePosition(Point location);

    void start();

    int receiveData(int channel, VMDataStruct vmData);

    void stop();
}
