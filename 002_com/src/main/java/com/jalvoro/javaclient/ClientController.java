/*
 * Declares what a product-specific session controller must offer. It can be attached to a
 * RemoteDisplay and a JFrame, and it is fed input events, keys, mouse actions, server messages,
 * display requests and video data. It also answers queries about channels, keys, the screen buffer
 * and connection state. ProductConfig.createController builds an implementation by reflection from
 * a class name, so each implementation needs a public no-argument constructor. createController
 * calls selectChannel on the new object before returning it.
 */
package com.jalvoro.javaclient;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

public interface ClientController
{
    public abstract void selectChannel(int i);

    public abstract void disconnect();

    public abstract String getTitle();

    public abstract PacketHandler2 getCurrentView();

    public abstract void attachDisplay(RemoteDisplay remotedisplay);

    public abstract void attachFrame(JFrame jframe);

    public abstract boolean handleEvent(InputConfig inputconfig);

    public abstract void refresh();

    public abstract boolean isChannelEnabled(int i);

    public abstract boolean isKeyAllowed(int i);

    public abstract JDialog createDialog(int i, JFrame jframe);

    public abstract ScreenSize getScreenBuffer();

    public abstract boolean isConnected();

    public abstract int sendCommand(int i, ClickMessage actionmessage);

    public abstract int translateKey(int i, int j);

    public abstract int handleMouse(MouseEvent mouseevent, int i, int j, int k);

    public abstract int processMessage(ServerMessage commmsg);

    public abstract int processRequest(DisplayOptions screenoptions);

    public abstract void setCursorPosition(Point point);

    public abstract void resume();

    public abstract int handleVideoData(int i, VMDataStruct videodatastruct);

    public abstract void close();
}
