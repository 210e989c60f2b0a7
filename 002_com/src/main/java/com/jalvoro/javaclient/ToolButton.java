/*
 * Describes one toolbar button: its JButton, icon path, tooltip, action command and flags.
 * DockPanel.registerButton styles each button once, using the registered flag to skip repeats, and
 * attaches hover listeners only when the button is hoverable.
 */
package com.jalvoro.javaclient;

import javax.swing.JButton;

public class ToolButton{
	int dockZone;
	public JButton button;
	String tooltip;
	public String command;
	String iconPath;
	boolean hoverable= false;
	public boolean active;
	public boolean pinnable;
	private boolean registered;
	ToolButton(int dockZone, boolean active, boolean hoverable, boolean pinnable, JButton button, String iconPath, String tooltip, String cmd){
		this.dockZone=dockZone;
		this.active = active;
		this.button = button;
		this.tooltip = tooltip;
		this.command = cmd;
		this.iconPath = iconPath;
		this.hoverable= hoverable;
		this.pinnable = pinnable;
		this.registered =false;
	}
	boolean isRegistered(){
		return registered;
	}
	void setRegistered(boolean yes){
		this.registered=yes;
	}

	/**
	 * Marks the button as registered at once, so registerButton leaves it alone; iconPath and
	 * tooltip stay null.
	 */
	ToolButton(int dockZone, boolean active, boolean pinnable, JButton button){
		this.dockZone=dockZone;
		this.active = active;
		this.pinnable = pinnable;
		this.button = button;
		this.registered = true;
		
	}
}
