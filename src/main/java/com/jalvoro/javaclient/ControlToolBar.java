/*
 * Builds and drives a docking control toolbar for a remote viewer session. Three DockItem tables
 * (main items, port items and 32-pixel keyboard items) become buttons, a text menu bar and a
 * right-click popup, and all of them are wired to one commandListener. dispatchAction handles the
 * commands it knows (pointer mode, mouse sync mode, menu toggle, outlet power, zoom popup, mouse
 * enter and exit) and then passes every event on to the listener given to the constructor.
 * initButtons must run after construction and before anything that touches the button and icon
 * fields, since it resolves those buttons, loads the icons and builds the menus. toggleMenu picks
 * between two layouts: the expanded one shows the menu bar and keyboard items, and the collapsed
 * one reads per-button visibility bytes from the preferences and the session's supported
 * capabilities; button state is mirrored into the popup and menu bar entries that share a button's
 * action command.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

public class ControlToolBar extends DockPanel {

	/**
	 * Item 0 has no command, and initButtons swaps its button for the dock's own button, so loops
	 * that call methods on the command start at index 1 or check for null. Order matters here.
	 * addMenuItems and rebuildPopup stop at the Exit entry, so the lock keys and About after it
	 * never become menu or popup entries through that walk. layoutVisibleItems reads one saved
	 * visibility byte per visible enabled item in table order, so moving an entry shifts which
	 * byte applies to it.
	 */
	DockItem[] mainItems = {
		new DockItem(0, 	true, 		true, 		null),			
		new DockItem(1, 	true, 		false, 		false, new JButton(), 	"/res/Expansion_Off.gif", 	"Show Menu", 	"TextMenu", 16),
		new DockItem(2, 	true, 		false, 		false, new JButton(), 	"/res/Macro.gif", 	"Macro",	"Macro"),
		new DockItem(3, 	true, 		true, 		true, new JButton(), 	"/res/Video_Setting.gif", 		"Video Settings", 	"Settings"),
		new DockItem(4,	true, 		false, 		false, new JButton(), 	"/res/Video_AutoSync.gif", 		"Video Auto-Sync", 	"AUTO_SYNC"),
		new DockItem(5, 	true, 		false, 		false, new JButton(), 	"/res/Screen_Mode.gif", 		"Screen Mode", 		"scale"),
		new DockItem(6, 	true, 		false, 		false, new JButton(), 	"/res/Snapshot.gif", 			"Snapshot", 		"Snapshot"),
		new DockItem(7, 	true, 		false, 		true, new JButton(), 	"/res/Massag_Board.gif", 		"Message Board", 	"MessageCenter"),
		new DockItem(8,true, 		false, 		true,  new JButton(), 	"/res/Ctrl+Alt+Del.gif", 		"Ctrl+Alt+Del", 	"CADCmd"),
		new DockItem(9, 	true, 		false, 		false, new JButton(), 	"/res/Set_To_Grayscale.gif", 	"Set To Grayscale", "Gray"),
		new DockItem(10, true, 		false, 		false, new JButton(), 	"/res/Virtual_Media_disable.gif", "Virtual Media", "VMEDIA"),
		new DockItem(11, 	true, 		false, 		false, new JButton(), 	"/res/Zoom.gif", 				"Zoom", "Zoom"),
		new DockItem(12, 	true, 		false, 		false, new JButton(),	"/res/On_Screen_KB.gif", 		"On-screen Keyboard", "SoftkeyCmd"),
		new DockItem(13, 	true, 		false, 		false, new JButton(), 	"/res/Mouse_Pointer.gif", 		"Mouse Pointer", "MSCursor"),
		new DockItem(14, true,		false,	 	false, new JButton(),	"/res/Mouse_Sync_Mode_on.gif", "Mouse Sync Mode", "AdjMouse"),
		new DockItem(15, 	true, 		false, 		false, new JButton(), 	"/res/Speaker_Off.gif", 		"Speaker", "Sound"),
		new DockItem(16, true, 		false, 		false, new JButton(), 	"/res/Microphone_off.gif", 		"Microphone", "Microphone"),
		new DockItem(17, 	true, 		false, 		false, new JButton(), 	"/res/Macro_List.gif", "Macro List", 	"PlayMlist"),		
		new DockItem(18, 	true, 		false, 		false, new JButton(), 	"/res/power.gif", 		        "PON", 		"PON"),
		new DockItem(19, 	true, 		false, 		false, new JButton(), 	"/res/tb_brightness.gif", 		"Brightness/Contrast", 		"Brightness"),	

		new DockItem(20, true, 		false, 		false, new JButton(), 	"/res/Customize_Control_Panel.gif", 		"Customize Control Panel", "Configuration"),
		new DockItem(21,		false, 		false, 		true, new JButton(),	"/res/Exit.gif", 			"Exit", 			"Exit"),
		new DockItem(22, 		false, 		false, 		true, new JButton(),	"/res/NumLock_Off.gif", "Number Lock", 	"NumLock"),
		new DockItem(23, 		false, 		false, 		true, new JButton(),	"/res/Capslock_Off.gif", 	"Caps Lock", 		"CapsLock"),
		new DockItem(24, 		false, 		false, 		true, new JButton(),	"/res/ScrLock_Off.gif", 	"Scroll Lock", 		"ScrlLock"),	
		new DockItem(25,		true, 		false, 		true, new JButton(),	"/res/help.PNG", 			"About", 			"About"),
	};
	
	/**
	 * Read by position: addPortButtons and addPortItemsTo gate the first four entries on
	 * capability 18 and the remaining four on capabilities 19, 20, 21 and 22 in turn, so these
	 * entries must keep this order.
	 */
	DockItem[] portItems = {
			new DockItem(30,	true,		false,		false, new JButton(),	"/res/t_back1.gif", 		"First Port", "TB_First"	),
			new DockItem(31,	true,		false,		false, new JButton(),	"/res/t_back.gif", 		"Previous Port", "TB_Previous"	),
			new DockItem(32,	true,		false,		false, new JButton(),	"/res/t_forward.gif", 	"Next Port", "TB_Next"	),
			new DockItem(33,	true,		false,		false, new JButton(),	"/res/t_forward1.gif",	"Last Port", "TB_Last"	),
			new DockItem(34,	true,		false,		false, new JButton(),	"/res/t_scanport.gif",		"Scan Ports", "TB_Scan"	),
			new DockItem(35,	true,		false,		false, new JButton(),	"/res/t_arraymode.gif",	"Array Mode", "TB_Array"	),
			new DockItem(36,	true,		false,		false, new JButton(),	"/res/t_line0.gif",			"Cat5 Cable Length", "TB_Cat5"	),
			new DockItem(37,	true,		false,		false, new JButton(),	"/res/OPEN_GUI.gif",       "Open GUI", "TB_OSD"	),
	};
	
	/**
	 * Placed in the layout only by layoutExpandedItems, which hands them out in order, one for
	 * each main item after index 1 that passes enabledCommands. The six entries line up with
	 * CADCmd, VMEDIA, Exit, NumLock, CapsLock and ScrlLock in mainItems.
	 */
	DockItem[] keyboardItems = {
		new DockItem(0,	true,	false,	true,	new JButton(),		"/res/32/Ctrl+Alt+Del.gif", "Ctrl+Alt+Del", "CADCmd", 32),
		new DockItem(1,	true,	false,	false,	new JButton(),		"/res/32/Virtual_Media_disable.gif", "Virtual Media", "VMEDIA", 32),
		new DockItem(2,	false,	false,	true,	new JButton(),		"/res/32/Exit.gif", 		"Exit", "Exit", 32),
		new DockItem(3,	false,	false,	true,	new JButton(),		"/res/32/NumLock_Off.gif", 	"Number Lock", "NumLock", 32),
		new DockItem(4,	false,	false,	true,	new JButton(),		"/res/32/Capslock_Off.gif", 	"Caps Lock", "CapsLock", 32),
		new DockItem(5,	false,	false,	true,	new JButton(),		"/res/32/ScrLock_Off.gif", 	"Scroll Lock", "ScrlLock", 32),
	};
	
	private JButton pointerButton;
	private JButton syncButton;
	private JButton zoomButton;
	private JButton grayButton;
	private JButton vmediaButton;
	private JButton vmedia32Button;
	private JButton settingsButton;
	private JButton numLockButton;
	private JButton capsLockButton;
	private JButton scrollLockButton;
	private JButton numLock32Button;
	private JButton capsLock32Button;
	private JButton scrollLock32Button;
	private JButton macroButton;
	private JButton speakerButton;
	private JButton micButton;
	private JButton cat5Button;
	private JButton brightnessButton;
	
	private JButton textMenuButton;
	private JButton ponButton;
	
	/**
	 * Action commands of the pointer radio items; the position in this array is the cursor mode
	 * number stored in the preferences, both in dispatchAction and in updateZoomChecks.
	 */
	public static final String[] cursorNames = {"cursor1", "cursor2", "cursor3"};
	/**
	 * Action commands of the sync radio items. For modes 1 to 5, the entry at mode minus one
	 * matches the mode, and the last entry stands for mode 9, as dispatchAction and
	 * updateZoomChecks map them.
	 */
	public static final String[] syncModeNames = {"AutomaticMS", "ManualMS", "AutomaticMac2", "AS3.0", "AIX", "RedHat"};
	
	/**
	 * Current mouse sync mode as set by setSyncMode; the codes handled are 0, 1 to 5, 9 and 10.
	 */
	private int syncMode = 1;
	/**
	 * -1 means no saved mode; setSyncMode(0) stores 2 here, and getCursorState uses it while
	 * syncMode is 0.
	 */
	private int savedSyncMode = -1;
	
	/**
	 * Preferences read for cursor, scale, transparency and layout flags, and written back by
	 * cleanup, the menu toggle and pointer mode choices.
	 */
	private ClientSettings settings2;
	private ViewerWindow session;
	/**
	 * Created on the first setTvMode(true) and kept for later calls; cleanup drops it.
	 */
	TvToolBar auxWindow;
	
	/**
	 * Command of the main item that the port buttons and port popup entries follow; isItemVisible
	 * changes it to "PON" when capabilities 1004 and 27 are both supported.
	 */
	public String selectedCommand = "Brightness";
	/**
	 * True selects the expanded layout with the text menu bar; read from and saved to the menu
	 * preference.
	 */
	boolean menuVisible = false;
	
	JMenuBar menuBar = new JMenuBar();
	/**
	 * The TB_OSD port item, found in initButtons before initMenuBar so that addMenuItems can place
	 * it just ahead of the Configuration entry.
	 */
	DockItem osdItem;
	/**
	 * Filter for the expanded layout: a command passes when the command followed by a comma occurs
	 * in this string, so the last name also needs its trailing comma.
	 */
	String enabledCommands = "TextMenu,CADCmd,VMEDIA,Exit,NumLock,CapsLock,ScrlLock,"; 
	
	/**
	 * Cable length icons indexed by the type value given to setLevel, 0 to 2.
	 */
	ImageIcon[] lineIcons;
	ImageIcon dualIcon;
	ImageIcon crosshairIcon;
	ImageIcon singleIcon;
	ImageIcon syncOffIcon;
	ImageIcon automaticIcon;
	ImageIcon manualIcon;
	ImageIcon automaticMac2Icon;
	ImageIcon as30Icon;
	ImageIcon aixIcon;
	ImageIcon redhat9Icon;
	ImageIcon vmOnIcon;
	ImageIcon vmOffIcon;
	ImageIcon vmDisableIcon;
	ImageIcon vmOn32Icon;
	ImageIcon vmOff32Icon;
	ImageIcon vmDisable32Icon;
	ImageIcon speakerOffIcon;
	ImageIcon speakerOnIcon;
	ImageIcon micOffIcon;
	ImageIcon micOnIcon;
	ImageIcon expansionOffIcon;
	ImageIcon expansionOnIcon;
	ImageIcon infoIcon;
	
	ImageIcon numLockOnIcon;
	ImageIcon numLockOffIcon;
	ImageIcon capsLockOnIcon;
	ImageIcon capsLockOffIcon;
	ImageIcon scrollLockOnIcon;
	ImageIcon scrollLockOffIcon;
	ImageIcon numLock32OnIcon;
	ImageIcon numLock32OffIcon;
	ImageIcon capsLock32OnIcon;
	ImageIcon capsLock32OffIcon;
	ImageIcon scrollLock32OnIcon;
	ImageIcon scrollLock32OffIcon;
	
	/**
	 * Outer listener: it gets every event that passes through dispatchAction, plus the
	 * SetLocalCursor, SendMouseSyncMode and AUTO_SYNC events built here.
	 */
	ActionListener listener;
	/**
	 * Attached to every button and menu item this class creates, so toolbar and menu actions share
	 * one path.
	 */
	ActionListener commandListener;
	/**
	 * Right-click menu, emptied and filled again by rebuildPopup before each display.
	 */
	JPopupMenu popupMenu = new JPopupMenu();
	/**
	 * Outlet table from setShortcuts; while it is null, buildOutletMenu returns null and no outlet
	 * submenu appears.
	 */
	TableData outletStatus = null;
	
	/**
	 * Only stores references and reads the saved menu flag; the button and icon fields stay null
	 * until initButtons runs.
	 */
	public ControlToolBar(ViewerWindow session, ActionListener listener) {
		super();	
		this.session = session;
		this.listener = listener;
		commandListener = new ControlToolBarActionListener(this);
		settings2 = AppContext.getInstance().getPreferences();
		auxWindow = null;
		savedSyncMode = -1;
		menuVisible = settings2.getMenuOsd();
	}
		
	/**
	 * Saves the dock mode and position into the preferences and unregisters from the store that
	 * initButtons and reloadSettings register with.
	 */
	public void cleanup() {
		settings2.setOsdDockStyle(super.getDockMode());
		settings2.setOsdDockX(super.getX());
		settings2.setOsdDockY(super.getY());
		auxWindow = null;
		AppContext.getInstance().getStore().unregister(this);
		
	}
	
	public DockItem[] getMainItems() {
		return mainItems;
	}
	
	public DockItem[] getPortItems() {
		return portItems;
	}
	
	public JButton getMacroButton() {
		return macroButton;
	}
	
	/**
	 * The listener is set before buildMenuBar because buildMenuBar ends by passing the menu bar to
	 * settings.registerListeners.
	 */
	void initMenuBar() {
		settings.setListener(commandListener);
		buildMenuBar(menuBar);
	}	
	
	/**
	 * Swing components must be changed on the event dispatch thread; from any other thread this
	 * only queues a ToolBarMenuToggleTask there and returns. When menuVisible is true the expanded
	 * layout is shown and the button offers to hide the menu; otherwise the collapsed layout is
	 * shown. updateComponentTreeUI reapplies the look and feel to the freshly added children.
	 */
	public void toggleMenu() {
		if (SwingUtilities.isEventDispatchThread()) {
			if (menuVisible) {
				layoutExpandedItems();
				textMenuButton.setIcon(expansionOffIcon);
				textMenuButton.setToolTipText("Hide Menu");
			} else {
				layoutCollapsedItems();
				textMenuButton.setIcon(expansionOnIcon);
				textMenuButton.setToolTipText("Show Menu");
			}
			updatePathText();
			repaint();
			SwingUtilities.updateComponentTreeUI(this);
		} else {
			SwingUtilities.invokeLater(new ToolBarMenuToggleTask(this) );
		}
	}
	
	/**
	 * Builds the expanded layout: main items 0 and 1 keep their own buttons, then each further
	 * main item whose command is in enabledCommands takes the next keyboardItems button. Worked
	 * through the tables: items 8 (CADCmd), 10 (VMEDIA), 21 (Exit), 22, 23 and 24 pass and take
	 * keyboard entries 0 to 5. If virtual media is hidden, entry 1 is consumed without being
	 * added, so Exit still gets entry 2.
	 */
	void layoutExpandedItems() {
		clearButtons();
		int index = 0;
		DockItem[] list = mainItems;
		for (int i = 0; i < list.length; i++) {
			boolean ret = true;
			// A null command, as on item 0, always passes the filter.
			if (list[i].command != null) {
				if (enabledCommands.indexOf(list[i].command + ",") < 0) {
					ret = false;
				}
			}
			if (ret) {
				if (i < 2) {
					super.addButton(list[i].button);
				} else {
					boolean add = true;
					// a hidden virtual media button is skipped without being added
					if (keyboardItems[index].command.equalsIgnoreCase("VMedia")) {
						if (!isItemVisible(keyboardItems[index])) {
							add = false;
							index++;
						}
					}
					if (add)
						super.addButton(keyboardItems[index++].button);
				}
			}
			// The menu bar goes in right after the TextMenu button, with its preferred height
			// forced to 32 pixels while keeping its width.
			if (i == 1 && list == mainItems) {
				Dimension dim = menuBar.getPreferredSize();
				dim.height = 32;
				menuBar.setPreferredSize(dim);
				buttonPanel.add(menuBar);
			}
		}
	}
	
	/**
	 * Collapsed layout: the buttons chosen by the saved visibility bytes and capabilities, with
	 * the path text refreshed.
	 */
	void layoutCollapsedItems() {
		layoutVisibleItems();
		updatePathText();
	}
	
	/**
	 * The submenu shares the pointer button's icon and action command, so lookups by that command
	 * reach it.
	 */
	void addPointerMenu(JMenu root) {
		JMenu menu = buildPointerMenu(null);
		menu.setText("Mouse Pointer");
		menu.setIcon(pointerButton.getIcon());
		menu.setActionCommand(pointerButton.getActionCommand());
		root.add(menu);
	}
	
	/**
	 * Builds the mouse sync radio submenu. The three basic modes are always offered; AS3.0 and AIX
	 * are offered only with capabilities 17 and 26. Returns the menu and also adds it to root when
	 * root is not null.
	 */
	JMenu buildSyncMenu(JMenu root) {
		ButtonGroup group = new ButtonGroup();
		JMenu fire = new JMenu(Localizer.getInstance().getString("Mouse Sync Mode"));
		fire.setIcon(syncButton.getIcon());
		fire.setActionCommand(syncButton.getActionCommand());
		
		JMenuItem item;
		
		item = new JRadioButtonMenuItem(Localizer.getInstance().getString("Automatic"), automaticIcon);
		item.setActionCommand(syncModeNames[0]);
		item.addActionListener(commandListener);
		fire.add(item); group.add(item);			
		item = new JRadioButtonMenuItem(Localizer.getInstance().getString("Manual"), manualIcon);
		item.setActionCommand(syncModeNames[1]);
		item.addActionListener(commandListener);
		fire.add(item); group.add(item);		
		item = new JRadioButtonMenuItem(Localizer.getInstance().getString("Automatic For MAC 2"), automaticMac2Icon);
		item.setActionCommand(syncModeNames[2]);
		item.addActionListener(commandListener);
		fire.add(item); group.add(item);			
		if (session.getCommandSender().isSupported(17)) {
			item = new JRadioButtonMenuItem("Redhat AS3.0", as30Icon);
			item.setActionCommand(syncModeNames[3]);
			item.addActionListener(commandListener);
			fire.add(item); group.add(item);
		}	
		if (session.getCommandSender().isSupported(26)) {
			item = new JRadioButtonMenuItem("IBM AIX", aixIcon);
			item.setActionCommand(syncModeNames[4]);
			item.addActionListener(commandListener);
			fire.add(item); group.add(item);
		}	
		// The Redhat 9 entry depends on a query made on every build. The code reads record.value
		// back after sendCommand, so the answer is expected in the same object, and unless it
		// becomes 2 the entry is left out.
		AudioFrame record = new AudioFrame();
		record.value = 52;
		session.getCommandSender().sendCommand(14, record);
		if (record.value == 2) {
			item = new JRadioButtonMenuItem(Localizer.getInstance().getString("Redhat9 2x"), redhat9Icon);
			item.setActionCommand(syncModeNames[5]);
			item.addActionListener(commandListener);
			fire.add(item); group.add(item);
		}	
		
		if (root != null) {
			root.add(fire);
		}
		
		return fire;
	}
	
	/**
	 * switchPanel gives only the 1:1 item for a borderless session, and the four percent items as
	 * well otherwise.
	 */
	void addZoomMenu(JMenu root, Icon icon) {
		JMenu menu = switchPanel(session.isBorderless());
		menu.setText("Zoom");
		menu.setIcon(icon);
		root.add(menu);
	}
	
	/**
	 * Searches only the direct items of root, in order, and returns the first whose action command
	 * equals cmd exactly (case matters), or null. Positions holding a non-menu-item such as a
	 * separator give null from getItem and are skipped, as are items without a command.
	 */
	JMenuItem findItem(JMenu root, String cmd) {
		int count = root.getItemCount();
		for (int i = 0; i < count; i++) {
			JMenuItem item = root.getItem(i);
			if (item == null || item.getActionCommand() == null)
				continue;
			if (item.getActionCommand().equals(cmd))
				return item;
		}
		return null;
	}
	
	/**
	 * Rebuilds the PlayMlist submenu from the current secondary macro list each time it is called;
	 * nothing happens if root has no such entry. Each entry's command is its list position
	 * followed by PlaySpecialMacro; for example, the third macro gives "2PlaySpecialMacro".
	 */
	void fillMacroList(JMenu root) {
		JMenuItem item = findItem(root, "PlayMlist");
		if (item != null) {
			item.removeAll();
			Vector secondary = HotkeyManager.getInstance().getSecondaryEntries();
			int size = secondary.size();
			for (int i = 0; i < size; i++) {
				Macro macro = (Macro)secondary.get(i);
				JMenuItem macroItem = new JMenuItem(macro.getName());
				macroItem.setActionCommand(i + "PlaySpecialMacro");
				macroItem.addActionListener(commandListener);
				item.add(macroItem);
			}
		}		
	}
	
	/**
	 * The submenu is left empty here. A ControlToolBarMenuListener holding this toolbar and the
	 * parent menu is attached, and fillMacroList takes that same parent menu to find and fill it.
	 */
	void addMacroListMenu(JMenu root, int index) {
		JMenu menu = new JMenu(mainItems[index].tooltip);
		menu.setActionCommand("PlayMlist");
		menu.setIcon(mainItems[index].button.getIcon());
		root.add(menu);
		menu.addMenuListener(new ControlToolBarMenuListener(this,root));
	}
	
	/**
	 * The entry copies the button's tooltip as its text, along with its current icon and its
	 * action command.
	 */
	JMenuItem createMenuItem(int index) {
		JMenuItem item = new JMenuItem(mainItems[index].tooltip, mainItems[index].button.getIcon());
		item.setActionCommand( mainItems[index].button.getActionCommand());
		item.addActionListener(commandListener);
		return item;
	}
	
	/**
	 * Adds to root an entry for each main item whose command, followed by a comma, occurs in list;
	 * the walk stops after Exit. Pointer, sync and zoom become submenus and PlayMlist an empty
	 * macro submenu; the others become plain items when isItemVisible allows. For the list
	 * "Macro,PlayMlist," that gives the Macro item at index 2 and the macro list submenu at index
	 * 17, in table order rather than list order.
	 */
	void addMenuItems(JMenu root, String list) {
		int i = 1;
		while (i < mainItems.length) {
			String cmd = mainItems[i].command;
			if (cmd.equalsIgnoreCase("MSCursor") && list.indexOf(cmd+",") >= 0) {
				addPointerMenu(root);
			} else if (cmd.equalsIgnoreCase("AdjMouse") && list.indexOf(cmd+",") >= 0) {
				buildSyncMenu(root);
			} else if (cmd.equalsIgnoreCase("Zoom") && list.indexOf(cmd+",") >= 0) {
				addZoomMenu(root, mainItems[i].button.getIcon());
			} else if (cmd.equalsIgnoreCase("PlayMlist") && list.indexOf(cmd+",") >= 0) {
				if (isItemVisible(mainItems[i])) {
					addMacroListMenu(root, i);
				}
			} else if (list.indexOf(cmd+",") >= 0) {
				// The Open GUI port item is inserted ahead of Configuration whenever Configuration
				// is listed, even when Configuration itself is hidden.
				if (cmd.equalsIgnoreCase("Configuration")) {
					JMenuItem item = new JMenuItem(osdItem.tooltip, osdItem.button.getIcon());
					item.setActionCommand( osdItem.button.getActionCommand());
					item.addActionListener(commandListener);
					root.add(item);
				}
				if (isItemVisible(mainItems[i])) {
					JMenuItem item = createMenuItem(i);
					if (item != null) {
						root.add(item);
					}
				}
			}
			if (cmd.equalsIgnoreCase("Exit"))
				return;
			i++;
		}		
	}
	
	/**
	 * Empties menu and fills it with the Keyboard/Mouse, Video, Macro and Advanced menus, each
	 * drawn from mainItems by a command list.
	 */
	JMenuBar buildMenuBar(JMenuBar menu) {
		menu.removeAll();
		JMenu root = new JMenu("Keyboard/Mouse");
		int width = 1;
		int height = 24;
		BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);		
		Graphics2D g = im.createGraphics();
		g.setColor(AppContext.darkBlue);
		g.fillRect(0, 0, width, height);
		
		menu.setBorderPainted(false);
		menu.add(root);
		addMenuItems(root, "MSCursor,AdjMouse,CADCmd,SoftkeyCmd,");
		root = new JMenu("Video");
		menu.add(root);
		addMenuItems(root, "Settings,Snapshot,Gray,Zoom,fullscreenscale,");
		// With feature 2023 enabled there is no Macro menu, and pending hotkey entries are cleared
		// instead.
		if (!session.getConnectionInfo().getFeatures().isFeatureEnabled(2023)) {
			root = new JMenu("Macro");
			root.setActionCommand("MacroParent");
			menu.add(root);
			addMenuItems(root, "Macro,PlayMlist,");
		} else {
			HotkeyManager.getInstance().clearPending();
		}
		root = new JMenu("Advanced");
		addMenuItems(root, "MessageCenter,VMEDIA,Sound,Microphone,Configuration,");
		menu.add(root);
		
		// Menu titles are drawn white on the dark blue bar.
		menu.setBackground(AppContext.darkBlue);
		int count = menu.getMenuCount();
		for (int i = 0; i < count; i++)
			menu.getMenu(i).setForeground(Color.white);
		
		settings.registerListeners(menu);
		return menu;
	}
	
	/**
	 * Applies a virtual media record. A nonzero state disables grayscale, group 0 disables both
	 * virtual media buttons, and level 0 or 1 picks the on or off icons while other levels keep
	 * the current ones. The menu bar is then rebuilt before toggleMenu lays out again, so the new
	 * bar is the one placed, and the virtual media state is copied into matching menu entries.
	 */
	public void setVirtualMedia(SettingsRecord vm) {
		if (session.getCommandSender().isSupported(1004)) {
			reloadSettings();
		}
		if (vm.state != 0) {
			grayButton.setEnabled(false);
		} else {
			grayButton.setEnabled(true);
		}
		if (vm.group == 0) {
			vmediaButton.setEnabled(false);
			vmedia32Button.setEnabled(false);
		} else {
			vmediaButton.setEnabled(true);
			vmedia32Button.setEnabled(true);
		}
		if (vm.level == 0) {
			vmediaButton.setIcon(vmOnIcon);
			vmedia32Button.setIcon(vmOn32Icon);
		} else if (vm.level == 1) {
			vmediaButton.setIcon(vmOffIcon);
			vmedia32Button.setIcon(vmOff32Icon);
		}
		setPathEnd(pathEnd);
		alwaysOnTopTip = Localizer.getInstance().getString("Always On Top");
		autoHideTip = Localizer.getInstance().getString("Auto Hide");
		buildMenuBar(menuBar);
		toggleMenu();
		refreshItemState(vmediaButton);
	}
	
	/**
	 * Must run on the event dispatch thread; otherwise it queues a ToolBarButtonInitTask there and
	 * returns. It registers every item with the dock, attaches commandListener, keeps references
	 * to the buttons that other methods change, and loads the icons. Only then does it build the
	 * menus and popup, which read those buttons and icons.
	 */
	public void initButtons() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new ToolBarButtonInitTask(this) );
			return;
		}
		super.attachHost(settings2);
		mainItems[0].button = super.dockButton;
		for (int i = 1; i < mainItems.length; i++) {			
			super.addDockItem(mainItems[i]);
			// Entries with a null or empty command are added to the dock but get no listener and
			// no field.
			if (mainItems[i].command == null || mainItems[i].command.equals(""))
				continue;
			mainItems[i].button.addActionListener(commandListener);
			// Commands are matched ignoring case, so "MsCursor" and "MicroPhone" here find
			// "MSCursor" and "Microphone" from the table.
			if (mainItems[i].command.equalsIgnoreCase("MsCursor")) {
				pointerButton = mainItems[i].button;
			} else if (mainItems[i].command.equalsIgnoreCase("AdjMouse")) {
				syncButton = mainItems[i].button;
			} else if (mainItems[i].command.equalsIgnoreCase("Zoom")) {
				zoomButton = mainItems[i].button;
			} else if (mainItems[i].command.equalsIgnoreCase("Gray")) {
				grayButton = mainItems[i].button;
			} else if (mainItems[i].command.equalsIgnoreCase("Settings")) {
				settingsButton = mainItems[i].button;
			} else if (mainItems[i].command.equalsIgnoreCase("VMEDIA")) {
				vmediaButton = mainItems[i].button;				
			} else if (mainItems[i].command.equalsIgnoreCase("NumLock")) {
				numLockButton = mainItems[i].button;				
			} else if (mainItems[i].command.equalsIgnoreCase("CapsLock")) {
				capsLockButton = mainItems[i].button;				
			} else if (mainItems[i].command.equalsIgnoreCase("ScrlLock")) {
				scrollLockButton = mainItems[i].button;				
			} else if (mainItems[i].command.equalsIgnoreCase("PlayMlist")) {
				macroButton = mainItems[i].button;				
			} else if (mainItems[i].command.equalsIgnoreCase("Sound")) {
				speakerButton = mainItems[i].button;				
			} else if (mainItems[i].command.equalsIgnoreCase("MicroPhone")) {
				micButton = mainItems[i].button;				
			} else if (mainItems[i].command.equalsIgnoreCase("PON")) {
				ponButton = mainItems[i].button;				
				// Power outlet control stays disabled until setShortcuts reports at least one
				// outlet.
				ponButton.setEnabled(false);
			} else if (mainItems[i].command.equalsIgnoreCase("TextMenu")) {
				textMenuButton = mainItems[i].button;				
			} else if (mainItems[i].command.equalsIgnoreCase("Brightness")) {
				brightnessButton = mainItems[i].button;				
			} 
		}
		
		for (int i = 0; i < portItems.length; i++) {
			
			super.addDockItem(portItems[i]);
			portItems[i].button.addActionListener(commandListener);
			 if (portItems[i].command.equalsIgnoreCase("TB_Cat5")) {
				cat5Button = portItems[i].button;	
			 } else if (portItems[i].command.equalsIgnoreCase("TB_OSD")) {
				 osdItem = portItems[i];
			 } 
		}
		
		for (int i = 0; i < keyboardItems.length; i++) {
			super.addDockItem(keyboardItems[i]);
			keyboardItems[i].button.addActionListener(commandListener);
			if (keyboardItems[i].command.equalsIgnoreCase("NumLock")) {
				numLock32Button = keyboardItems[i].button;				
			} else if (keyboardItems[i].command.equalsIgnoreCase("CapsLock")) {
				capsLock32Button = keyboardItems[i].button;				
			} else if (keyboardItems[i].command.equalsIgnoreCase("ScrlLock")) {
				scrollLock32Button = keyboardItems[i].button;				
			} else if (keyboardItems[i].command.equalsIgnoreCase("VMEDIA")) {
				vmedia32Button = keyboardItems[i].button;				
			}
		}
		
		lineIcons = new ImageIcon[3];
		lineIcons[0] = new ImageIcon (getClass().getResource("/res/t_line0.gif"));
		lineIcons[1] = new ImageIcon (getClass().getResource("/res/t_line1.gif"));
		lineIcons[2] = new ImageIcon (getClass().getResource("/res/t_line2.gif"));
		numLockOnIcon = new ImageIcon (getClass().getResource("/res/NumLock_On.gif"));
		numLockOffIcon = new ImageIcon (getClass().getResource("/res/NumLock_Off.gif"));
		capsLockOnIcon = new ImageIcon (getClass().getResource("/res/CapsLock_On.gif"));
		capsLockOffIcon = new ImageIcon (getClass().getResource("/res/Capslock_Off.gif"));
		scrollLockOnIcon = new ImageIcon (getClass().getResource("/res/ScrLock_On.gif"));
		scrollLockOffIcon = new ImageIcon (getClass().getResource("/res/ScrLock_Off.gif"));
		numLock32OnIcon = new ImageIcon (getClass().getResource("/res/32/NumLock_On.gif"));
		numLock32OffIcon = new ImageIcon (getClass().getResource("/res/32/NumLock_Off.gif"));
		capsLock32OnIcon = new ImageIcon (getClass().getResource("/res/32/CapsLock_On.gif"));
		capsLock32OffIcon = new ImageIcon (getClass().getResource("/res/32/Capslock_Off.gif"));
		scrollLock32OnIcon = new ImageIcon (getClass().getResource("/res/32/ScrLock_On.gif"));
		scrollLock32OffIcon = new ImageIcon (getClass().getResource("/res/32/ScrLock_Off.gif"));
		singleIcon = new ImageIcon (getClass().getResource("/res/Mouse_Pointer.gif"));
		dualIcon = new ImageIcon (getClass().getResource("/res/Dual.gif"));
		crosshairIcon = new ImageIcon (getClass().getResource("/res/Mouse_Pointer_Type.gif"));
		syncOffIcon = new ImageIcon (getClass().getResource("/res/Mouse_Sync_Mode_off.gif"));
		automaticIcon = new ImageIcon (getClass().getResource("/res/Mouse_Sync_Mode_on.gif"));
		manualIcon = new ImageIcon (getClass().getResource("/res/Mouse_Sync_Mode_off.gif"));
		automaticMac2Icon = new ImageIcon (getClass().getResource("/res/tb_ms_adj3.gif"));
		as30Icon = new ImageIcon (getClass().getResource("/res/tb_ms_linux.gif"));
		aixIcon = new ImageIcon (getClass().getResource("/res/tb_aix.gif"));
		redhat9Icon = new ImageIcon (getClass().getResource("/res/tb_redhat.gif"));
		vmOnIcon = new ImageIcon (getClass().getResource("/res/Virtual_Media_on.gif"));
		vmOffIcon = new ImageIcon (getClass().getResource("/res/Virtual_Media_off.gif"));
		vmDisableIcon = new ImageIcon (getClass().getResource("/res/Virtual_Media_disable.gif"));
		vmOn32Icon = new ImageIcon (getClass().getResource("/res/32/Virtual_Media_on.gif"));
		vmOff32Icon = new ImageIcon (getClass().getResource("/res/32/Virtual_Media_off.gif"));
		vmDisable32Icon = new ImageIcon (getClass().getResource("/res/32/Virtual_Media_disable.gif"));
		speakerOffIcon = new ImageIcon (getClass().getResource("/res/Speaker_Off.gif"));
		speakerOnIcon = new ImageIcon (getClass().getResource("/res/Speaker_On.gif"));
		micOffIcon = new ImageIcon (getClass().getResource("/res/Microphone_off.gif"));
		micOnIcon = new ImageIcon (getClass().getResource("/res/Microphone_on.gif"));
		expansionOffIcon = new ImageIcon (getClass().getResource("/res/Expansion_Off.gif"));
		expansionOnIcon = new ImageIcon (getClass().getResource("/res/Expansion_On.gif"));
		infoIcon = new ImageIcon (getClass().getResource("/res/info.png"));
		ImageIcon vIcon = new ImageIcon (getClass().getResource("/res/Virtual_Media_disable.gif"));
		// Disabled icons are given so that greyed-out buttons show their own images.
		vmediaButton.setDisabledIcon(vIcon);
		vIcon = new ImageIcon (getClass().getResource("/res/32/Virtual_Media_disable.gif"));
		vmedia32Button.setDisabledIcon(vIcon);
		vIcon = new ImageIcon (getClass().getResource("/res/Mouse_Sync_Mode_disable.gif"));
		syncButton.setDisabledIcon(vIcon);
		vIcon = new ImageIcon (getClass().getResource("/res/Set_To_Grayscale_disable.gif"));
		grayButton.setDisabledIcon(vIcon);
		micButton.setDisabledIcon(micOffIcon);
		initMenuBar();
		
		// With capability 1004, the layout comes from each item's own flags; without it, the saved
		// settings are applied through reloadSettings.
		if (session.getCommandSender().isSupported(1004)) {
			layoutWithStatus();
		} else {
			reloadSettings();
		}
		rebuildPopup();
		AppContext.getInstance().getStore().register(this);
		AppContext.getInstance().getStore().refresh(this);
		toggleMenu();
		
	}
	
	/**
	 * Decides whether an item is offered. The power button is hidden when feature 2020 is off.
	 * Without capability 1004, or for a null command, everything else is shown. Otherwise each
	 * known command maps to a capability number and is shown only when that capability is
	 * supported; for example, Zoom needs 3. Commands not in the list are shown, and About instead
	 * follows feature 2010. As a side effect, selectedCommand becomes "PON" whenever capability 27
	 * is supported.
	 */
	boolean isItemVisible(DockItem item) {
		boolean need = session.getCommandSender().isSupported(1004);
		boolean access = true;
		if (item.button == ponButton && !session.getConnectionInfo().getFeatures().isFeatureEnabled(2020)) {
			return false;
		}
		if (!need || item.command == null)
			return access;
		int rd = -1;
		if (item.command.equalsIgnoreCase("Configuration")) {
			rd = 1;
		} else if (item.command.equalsIgnoreCase("Zoom")) {
			rd = 3;
		} else if (item.command.equalsIgnoreCase("Snapshot")) {
			rd = 4;
		} else if (item.command.equalsIgnoreCase("AUTO_SYNC")) {
			rd = 5;
		} else if (item.command.equalsIgnoreCase("Audio")) {
			rd = 6;
		} else if (item.command.equalsIgnoreCase("VMEDIA")) {
			rd = 7;
		} else if (item.command.equalsIgnoreCase("AdjMouse")) {
			rd = 10;
		} else if (item.command.equalsIgnoreCase("SoftkeyCmd")) {
			rd = 11;
		} else if (item.command.equalsIgnoreCase("Gray")) {
			rd = 13;
		} else if (item.command.equalsIgnoreCase("MSCursor")) {
			rd = 14;
		} else if (item.command.equalsIgnoreCase("PlayMlist")) {
			rd = 16;
		} else if (item.command.equalsIgnoreCase("Macro")) {
			rd = 16;
		} else if (item.command.equalsIgnoreCase("Sound")) {
			rd = 6;
		} else if (item.command.equalsIgnoreCase("MicroPhone")) {
			rd = 6;
		} else if (item.command.equalsIgnoreCase("CADCmd")) {
			rd = 200;
		} else if (item.command.equalsIgnoreCase("MessageCenter")) {
			rd = 201;
		} else if (item.command.equalsIgnoreCase("Macro")) {
			rd = 9;
		} else if (item.command.equalsIgnoreCase("Brightness")) {
			rd = 25;
		}else if (item.command.equalsIgnoreCase("PON")) {
			rd = 27;
		}  	
		if (session.getCommandSender().isSupported(27)) {			
			selectedCommand = "PON";
		}
		if (rd != -1) {
			access = session.getCommandSender().isSupported(rd);
		}
		if (item.command.equalsIgnoreCase("About")) {
			access = session.getConnectionInfo().getFeatures().isFeatureEnabled(2010);
		}
		
		return access;
	}	
	
	/**
	 * Adds every item whose enabled flag is false, plus each enabled item whose visible flag is
	 * set, without consulting the saved visibility bytes or capabilities.
	 */
	void layoutWithStatus() {
		clearButtons();
		int index = 0;
		for (int i = 0; i < mainItems.length; i++) {
			if (!mainItems[i].enabled) {
				super.addButton(mainItems[i].button);
				continue;
			}
			if (mainItems[i].visible) {
				super.addButton(mainItems[i].button);
			}
			index++;
		}
	}
	
	/**
	 * Adds the port buttons starting at position vb in the visibility bytes and returns the
	 * position after the last byte used; without capability 100 nothing is added and vb comes back
	 * unchanged, and a capability that is not supported uses no byte. Example with vb = 10, 18
	 * supported, 19 not and 20 to 22 supported: bytes 10 to 13 decide the four navigation buttons,
	 * Scan Ports is skipped, bytes 14, 15 and 16 decide Array Mode, Cat5 and Open GUI, and 17 is
	 * returned. The array must hold every byte read, or indexing throws.
	 */
	int addPortButtons(byte[] visibles, int vb) {
		if (session.getCommandSender().isSupported(100)) {
			int length = portItems.length;
			// one visibility byte per supported port command
			int itemIndex = 4;
			
			// itemIndex runs from 4 so that itemIndex minus 4 is the portItems position.
			for (; itemIndex < 8; itemIndex++) {
				if ((visibles[vb] & 0xFF) != 0 && session.getCommandSender().isSupported(18)) 
					super.addButton(portItems[itemIndex-4].button);
				if (session.getCommandSender().isSupported(18))
					vb++;
			}		
		
			if ((visibles[vb] & 0xFF) != 0 && session.getCommandSender().isSupported(19) ) {
				super.addButton(portItems[itemIndex-4].button);
			}
			if (session.getCommandSender().isSupported(19) ) 
				vb++;
			itemIndex++;
			
			if ((visibles[vb] & 0xFF) != 0 && session.getCommandSender().isSupported(20) ) {
				super.addButton(portItems[itemIndex-4].button);
			}
			if (session.getCommandSender().isSupported(20) ) 
				vb++;
			itemIndex++;
			
			if ( (visibles[vb] & 0xFF) != 0 && session.getCommandSender().isSupported(21) ) {
				super.addButton(portItems[itemIndex-4].button);
			}
			if (session.getCommandSender().isSupported(21)) 
				vb++;		
			itemIndex++;
			
			if ( (visibles[vb] & 0xFF) != 0 && session.getCommandSender().isSupported(22) ) {
				super.addButton(portItems[itemIndex-4].button);
			}
			if (session.getCommandSender().isSupported(22)) 
				vb++;			
			itemIndex++;
			
		}
		return vb;
	}
	
	/**
	 * Each item whose enabled flag is false is always added and uses no byte. An enabled item uses
	 * the next byte only when isItemVisible allows it, and is added when that byte is nonzero, so
	 * an item hidden by capabilities leaves its byte to the next item. After the item whose
	 * command equals selectedCommand, the port buttons take their bytes. isItemVisible can change
	 * selectedCommand as a side effect, so the item they follow may change during this loop.
	 */
	void layoutVisibleItems() {
		clearButtons();
		byte[] visibles = settings2.getButtonVisibles();
		int index = 0;
		for (int i = 0; i < mainItems.length; i++) {
			if (!mainItems[i].enabled) {
				super.addButton(mainItems[i].button);
			} else {
				if (visibles[index] != 0 && isItemVisible(mainItems[i])) {
					super.addButton(mainItems[i].button);
				}
				if (isItemVisible(mainItems[i]))
					index++;
			}
			if (mainItems[i].command != null && mainItems[i].command.equalsIgnoreCase(selectedCommand)) {
				index = addPortButtons(visibles, index);
			}
		}
	}
	
	/**
	 * Pushes the saved preferences onto the toolbar: cursor mode, transparency, pinned state
	 * (changed only when it differs) and the user info suffix, followed by a new layout and a
	 * store refresh.
	 */
	public void reloadSettings() {
		setLocalCursor(settings2.getCursorMode());
		setDim(settings2.getTransparentMode(), settings2.getTransparencyLevel());
		if (isPinned() != settings2.getIconMode()) {
			setPinned(settings2.getIconMode());
		}
		setShowSuffix(settings2.getShowUserInfo());
		toggleMenu();
		AppContext.getInstance().getStore().unregister(this);
		AppContext.getInstance().getStore().register(this);
		AppContext.getInstance().getStore().refresh(this);
	}
	
	/**
	 * Updates the 16- and 32-pixel versions of each lock key together, both icon and localized
	 * tooltip.
	 */
	public void setLockStates(boolean numOn, boolean capOn, boolean scrolOn, boolean scaling) {
		if (numOn) {
			numLockButton.setIcon(numLockOnIcon);
			numLockButton.setToolTipText(Localizer.getInstance().getString("NumLock On"));
			numLock32Button.setIcon(numLock32OnIcon);
			numLock32Button.setToolTipText(Localizer.getInstance().getString("NumLock On"));
		} else {
			numLockButton.setIcon(numLockOffIcon);
			numLockButton.setToolTipText(Localizer.getInstance().getString("NumLock Off"));
			numLock32Button.setIcon(numLock32OffIcon);
			numLock32Button.setToolTipText(Localizer.getInstance().getString("NumLock Off"));
		}	

		if (capOn) {
			capsLockButton.setIcon(capsLockOnIcon);
			capsLockButton.setToolTipText(Localizer.getInstance().getString("CapsLock On"));
			capsLock32Button.setIcon(capsLock32OnIcon);
			capsLock32Button.setToolTipText(Localizer.getInstance().getString("CapsLock On"));
		} else {
			capsLockButton.setIcon(capsLockOffIcon);
			capsLockButton.setToolTipText(Localizer.getInstance().getString("CapsLock Off"));
			capsLock32Button.setIcon(capsLock32OffIcon);
			capsLock32Button.setToolTipText(Localizer.getInstance().getString("CapsLock Off"));
		}
		
		if (scrolOn) {
			scrollLockButton.setIcon(scrollLockOnIcon);
			scrollLockButton.setToolTipText(Localizer.getInstance().getString("ScrLock On"));
			scrollLock32Button.setIcon(scrollLock32OnIcon);
			scrollLock32Button.setToolTipText(Localizer.getInstance().getString("ScrLock On"));
		} else {
			scrollLockButton.setIcon(scrollLockOffIcon);
			scrollLockButton.setToolTipText(Localizer.getInstance().getString("ScrLock Off"));
			scrollLock32Button.setIcon(scrollLock32OffIcon);
			scrollLock32Button.setToolTipText(Localizer.getInstance().getString("ScrLock Off"));
		}		
		
	}
	
	/**
	 * The store refresh runs before showing, so the entries reflect the current state.
	 */
	public void showPopup(JPopupMenu menu, Component comp, int x, int y) {
		AppContext.getInstance().getStore().refresh(menu);
		menu.show(comp, x, y);
	}
	
	/**
	 * The popup is rebuilt on every right click so it reflects current capabilities and outlets.
	 * Its marks are then set, and it opens at the click point on the clicked component.
	 */
	@Override
	void onRightClick(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		rebuildPopup();
		refreshMenuStates();
		updateZoomChecks(popupMenu);
		showPopup(popupMenu, e.getComponent(), x, y);	
	}
	
	/**
	 * A click on Settings also sends an AUTO_SYNC event to the outer listener, alongside the
	 * normal Settings action.
	 */
	@Override
	public void onButtonClicked(JButton button) {
		 if (button.getActionCommand().equalsIgnoreCase("Settings")) {	
			// short cut
			ActionEvent shortcut = 
				new ActionEvent(button, ActionEvent.ACTION_PERFORMED,
						"AUTO_SYNC");
			listener.actionPerformed(shortcut);
		 } 
	}
	
	/**
	 * Handles the commands this toolbar owns, then always forwards e to the outer listener when
	 * one is set, whether or not it was handled here.
	 */
	public void dispatchAction(ActionEvent e) {
		JButton button = null;
		if (e.getSource() instanceof JButton) {
			button = (JButton)e.getSource();
		}
		
		// The pointer and zoom popups open only for a button click; they appear just right of the
		// button, at its x plus width and its y, shown on this toolbar.
		if (e.getActionCommand().equalsIgnoreCase("MSCursor")) {
			if (button == null)
				return;
			int x = button.getX() + button.getWidth();
			int y = button.getY();
			JPopupMenu menu = buildPointerMenu(null).getPopupMenu();
			updateZoomChecks(menu);
			showPopup(menu, this, x, y);	
		} else if (e.getActionCommand().equalsIgnoreCase(cursorNames[0])) {
			settings2.setCursorMode(0);
			setLocalCursor(0);
		} else if (e.getActionCommand().equalsIgnoreCase(cursorNames[1])) {			
			settings2.setCursorMode(1);
			setLocalCursor(1);
		} else if (e.getActionCommand().equalsIgnoreCase(cursorNames[2])) {			
			settings2.setCursorMode(2);
			setLocalCursor(2);
		} else if (e.getActionCommand().equalsIgnoreCase("AdjMouse")) {
			if (button != null)
				sendSyncMode(-1);
		} else if (e.getActionCommand().equalsIgnoreCase("AutomaticMS")) {
			sendSyncMode(1);
		} else if (e.getActionCommand().equalsIgnoreCase("ManualMS")) {
			sendSyncMode(2);
		} else if (e.getActionCommand().equalsIgnoreCase("AutomaticMac2")) {
			sendSyncMode(3);
		} else if (e.getActionCommand().equalsIgnoreCase("RedHat")) {
			sendSyncMode(9);
		} else if (e.getActionCommand().equalsIgnoreCase("AS3.0")) {
			sendSyncMode(4);
		} else if (e.getActionCommand().equalsIgnoreCase("AIX")) {
			sendSyncMode(5);
		} else if (e.getActionCommand().equalsIgnoreCase("TextMenu")) {
			menuVisible = !menuVisible;
			settings2.setMenuOsd(menuVisible);
			toggleMenu();
		} else if (e.getActionCommand().equalsIgnoreCase("PON")) {			
			int x = button.getX() + button.getWidth();
			int y = button.getY();
			showPopup(buildOutletMenu().getPopupMenu(), this, x, y);	
		} else if (e.getActionCommand().indexOf("OPERATE_") >= 0) {	
			String inCmd = "", outCmd = "", command = "";
			int outletnum = 0;
			int btype = -1;
			
			if (e.getActionCommand().indexOf("OPERATE_ON") >= 0) {
				inCmd = e.getActionCommand().substring("OPERATE_ON".length());
				btype = 1;
				outCmd = "ON";
			} else if (e.getActionCommand().indexOf("OPERATE_OF") >= 0) {
				inCmd = e.getActionCommand().substring("OPERATE_OF".length());
				btype = 0;
				outCmd = "OFF";
			} else if (e.getActionCommand().indexOf("OPERATE_RT") >= 0) {
				inCmd = e.getActionCommand().substring("OPERATE_RT".length());
				btype = 2;
				outCmd = "rebooted";
			} 
			
			
			if (btype >= 0) {
				// "A" addresses all outlets
				if (inCmd.equalsIgnoreCase("A")) {
					outletnum = 255;
				} else {
					outletnum = Integer.parseInt(inCmd);
				}
				command = "Outlet(s) will be turned " + outCmd + ".\nDo you want to continue?";
				// Only a dialog result of 0 sends command 12 with the outlet table, the action
				// type and the outlet number.
				int sel = AppUtils.showOptionDialog(session, command, "Warning", 0, 2);
				if (sel == 0) {
					AudioFrame record = new AudioFrame();
					record.data = outletStatus;
					record.value = btype;
					record.index = outletnum;
					session.getCommandSender().sendCommand(12, record);	
				}
			}
		} else if (e.getActionCommand().equalsIgnoreCase("Zoom")) {
			if (button == null)
				return;
			int x = button.getX() + button.getWidth();
			int y = button.getY();
			JPopupMenu menu = switchPanel(session.isBorderless()).getPopupMenu();
			updateZoomChecks(menu);
			refreshMenuStates();
			showPopup(menu, this, x, y);		
		} else if (e.getActionCommand().equalsIgnoreCase("MouseEntered")) {		
			mouseEntered(null);
		} else if (e.getActionCommand().equalsIgnoreCase("MouseExited")) {
			if (!autoHide) {
				Point p = MouseInfo.getPointerInfo().getLocation();
				SwingUtilities.convertPointFromScreen(p, session.getViewport());
				if (!getBounds().contains(p))
					scheduleHide();
			}
		} 
		
		if (listener != null) {
			listener.actionPerformed(e);
		}
	}
	
	/**
	 * Adds one popup entry per port item when capability 100 is supported, gated by position on
	 * capabilities 18 to 22 as in addPortButtons but without visibility bytes.
	 */
	private void addPortItemsTo(JPopupMenu root) {
		if (session.getCommandSender().isSupported(100)) {
			JMenuItem item;
			int length = portItems.length;
			for (int i = 0; i < length; i++) {					
				item = new JMenuItem(portItems[i].tooltip, portItems[i].button.getIcon());
				item.setActionCommand( portItems[i].button.getActionCommand());
				item.addActionListener(commandListener);
				if (i >= 0 && i < 4) {
					if (session.getCommandSender().isSupported(18))
						root.add(item);
				} else if (i == 4) {
					if (session.getCommandSender().isSupported(19))
						root.add(item);
				} else if (i == 5) {
					if (session.getCommandSender().isSupported(20))
						root.add(item);
				}  else if (i == 6) {
					if (session.getCommandSender().isSupported(21))
						root.add(item);
				}  else if (i == 7) {
					if (session.getCommandSender().isSupported(22))
						root.add(item);
				}  
			}
		}
	}
	
	/**
	 * Rebuilds the popup in mainItems order. Pointer and zoom submenus are added when visible and
	 * the sync submenu always. An outlet submenu is added when the power button is enabled and
	 * outlets exist, and plain items are added when visible. TextMenu gets no entry, an About
	 * entry always goes just before Exit, and the walk stops after Exit. The port entries follow
	 * the selectedCommand item.
	 */
	void rebuildPopup() {
		popupMenu.removeAll();
		JMenuItem item;
		JMenu menu;
		String cmd = "";
		for (int i = 1; i < mainItems.length; i++) {
			cmd = mainItems[i].command;
			if (cmd.equalsIgnoreCase("MSCursor")) {
				menu = buildPointerMenu(null);
				menu.setText("Mouse Pointer");
				menu.setIcon(pointerButton.getIcon());
				menu.setActionCommand(pointerButton.getActionCommand());
				if (isItemVisible(mainItems[i]))
					popupMenu.add(menu);
			} else if (cmd.equalsIgnoreCase("AdjMouse")) {
				menu = buildSyncMenu(null);
				popupMenu.add(menu);
			} else if (cmd.equalsIgnoreCase("Zoom")) {
				menu = switchPanel(session.isBorderless());
				menu.setText("Zoom");
				menu.setIcon(mainItems[i].button.getIcon());
				if (isItemVisible(mainItems[i]))
					popupMenu.add(menu);
			}  else if (cmd.equalsIgnoreCase("PON")) {
				if (mainItems[i].button.isEnabled()) {
					menu = buildOutletMenu();
					if (menu != null) {
						menu.setText("PON");
						menu.setIcon(ponButton.getIcon());
						popupMenu.add(menu);
					}
				}
			}else if (cmd.equalsIgnoreCase("TextMenu")) {
				continue;
			} else {
				if (cmd.equalsIgnoreCase("Exit")) {
					item = new JMenuItem("About", infoIcon);
					item.setActionCommand("About");
					item.addActionListener(commandListener);
					popupMenu.add(item);
				}
				item = new JMenuItem(mainItems[i].tooltip, mainItems[i].button.getIcon());
				item.setActionCommand( mainItems[i].button.getActionCommand());
				item.addActionListener(commandListener);
				if (isItemVisible(mainItems[i]))
					popupMenu.add(item);
				if (cmd.equalsIgnoreCase("Exit"))
					break;
			}
			if (cmd.equalsIgnoreCase(selectedCommand)) {
				addPortItemsTo(popupMenu);
			}
		}		
		AppContext.getInstance().getStore().refresh(popupMenu);
	}
	
	
	/**
	 * Fills root, or a new menu when root is null, with pointer radio items; the Single choice is
	 * offered only when the session is not using a local cursor.
	 */
	private JMenu buildPointerMenu(JMenu root) {
		ButtonGroup optionGroup = new ButtonGroup();
		
		JMenu fire = root;
		if (fire == null)
			fire = new JMenu();
		JMenuItem item;
		item = new JRadioButtonMenuItem(Localizer.getInstance().getString("Dual"), dualIcon);
		item.setActionCommand(cursorNames[0]);
		item.addActionListener(commandListener);
		optionGroup.add(item);
		fire.add(item);		
		item = new JRadioButtonMenuItem(Localizer.getInstance().getString("Crosshairs"), crosshairIcon);
		item.setActionCommand(cursorNames[1]);
		item.addActionListener(commandListener);
		optionGroup.add(item);
		fire.add(item);	
		item = new JRadioButtonMenuItem(Localizer.getInstance().getString("Single"), singleIcon);
		item.setActionCommand(cursorNames[2]);
		item.addActionListener(commandListener);
		if (!session.isLocalCursor()) {
			optionGroup.add(item);
			fire.add(item);	
		}
		
		AppContext.getInstance().getStore().refresh(fire);
		return fire;
	}
	
	/**
	 * Builds a fresh Zoom menu; when native11 is true only the 1:1 check item is offered. The
	 * action commands match the names updateZoomChecks looks for.
	 */
	JMenu switchPanel(boolean native11) {
		JMenu menu;
		JMenuItem item;
		
		menu = new JMenu("Zoom");
		menu.setIcon(zoomButton.getIcon());
		if (!native11) {			
			item = new JMenuItem("100%");
			item.setActionCommand("Zoom100");
			item.addActionListener(commandListener);
			menu.add(item);
			item = new JMenuItem("75%");
			item.setActionCommand("Zoom75");
			item.addActionListener(commandListener);
			menu.add(item);
			item = new JMenuItem("50%");
			item.setActionCommand("Zoom50");
			item.addActionListener(commandListener);
			menu.add(item);
			item = new JMenuItem("25%");
			item.setActionCommand("Zoom25");
			item.addActionListener(commandListener);
			menu.add(item);
		} 
		item = new JCheckBoxMenuItem("1:1");
		item.setActionCommand("Zoomfix");
		item.addActionListener(commandListener);
		menu.add(item );			
		AppContext.getInstance().getStore().refresh(menu);
		return menu;
	}
	
	/**
	 * Modes 0, 1 and 2 set the dual, crosshair and single icons; any other value leaves the icon.
	 * The mode travels to the listener in the modifiers field of a SetLocalCursor event with id 0.
	 */
	public void setLocalCursor(int mode) {
		switch (mode) {
		case 0:
			pointerButton.setIcon(dualIcon);
			break;
		case 1:
			pointerButton.setIcon(crosshairIcon);
			break;
		case 2:
			pointerButton.setIcon(singleIcon);
			break;
		}
	
		if (listener != null) {
			ActionEvent shortcut = 
				new ActionEvent(this, 0,
						"SetLocalCursor", mode);
			listener.actionPerformed(shortcut);
		}	
		refreshMenuStates();
	}
	
	private void sendSyncMode(int mode) {
		// a negative mode toggles between automatic and manual
		if (mode < 0) {
			// Every automatic variant (1, 3, 4, 5, 9) toggles to manual 2, and manual toggles back
			// to 1, so a toggle from Redhat mode 9 and back ends on 1. Modes 0, 10 and any others
			// stay unchanged.
			switch (syncMode) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 9:
				syncMode = 2;
				break;
			case 2:
				syncMode = 1;
				break;
			}
		} else {
			syncMode = mode;
		}
		// The listener gets the new mode in the event's modifiers before the button icon is
		// updated.
		if (listener != null) {
			ActionEvent shortcut = 
				new ActionEvent(this, 0,
						"SendMouseSyncMode", syncMode);
			listener.actionPerformed(shortcut);
		}

		setSyncMode(syncMode);
	}


	public int getMouseMode() {
		return syncMode;
	}
	
	public void setSavedSyncMode(int mode) {
		savedSyncMode = mode;
	}
	
	/**
	 * Stores the mode and shows its icon. Mode 0 disables the button and saves 2 for
	 * getCursorState, and mode 10 shows the off icon but stays enabled. An unknown value is stored
	 * without changing the button.
	 */
	public void setSyncMode(int mode) {
		syncMode = mode;
		switch (syncMode) {
		case 0:
			syncButton.setIcon(syncOffIcon);
			syncButton.setEnabled(false);
			savedSyncMode = 2;
			break;
		case 1:			
			syncButton.setIcon(automaticIcon);
			syncButton.setEnabled(true);
			break;
		case 2:
			syncButton.setIcon(manualIcon);
			syncButton.setEnabled(true);
			break;
		case 3:
			syncButton.setIcon(automaticMac2Icon);
			syncButton.setEnabled(true);
			break;
		case 4:
			syncButton.setIcon(as30Icon);
			syncButton.setEnabled(true);
			break;
		case 5:
			syncButton.setIcon(aixIcon);
			syncButton.setEnabled(true);
			break;
		case 9:
			syncButton.setIcon(redhat9Icon);
			syncButton.setEnabled(true);
			break;
			
		case 10:
			syncButton.setIcon(syncOffIcon);
			syncButton.setEnabled(true);
			break;
		}
		
		refreshMenuStates();
	}
	
	private void copyButtonState(JMenuItem item, JButton src) {
		item.setEnabled(src.isEnabled());
		item.setIcon(src.getIcon());
	}
	
	/**
	 * Copies the button's enabled state and icon to the entry with the same action command in the
	 * popup and in the menu bar, wherever one is found.
	 */
	private void refreshItemState(JButton button) {
		JMenuItem item = findMenuItem(popupMenu, button.getActionCommand());
		if (item != null) {
			copyButtonState(item, button);
		}
		item = findMenuItem(menuBar, button.getActionCommand());
		if (item != null) {
			copyButtonState(item, button);
		}
	}
	
	/**
	 * Mirrors the pointer, sync, virtual media and settings buttons into the menus, then updates
	 * the marks in the menu bar.
	 */
	private void refreshMenuStates() {
		refreshItemState(pointerButton);
		refreshItemState(syncButton);
		refreshItemState(vmediaButton);
		refreshItemState(settingsButton);
		refreshItemState(pointerButton);
		updateZoomChecks(menuBar);
	}
	

	/**
	 * Sets selection marks inside comp for the pointer mode, sync mode and zoom, and sets the
	 * visibility of the Gray entry. The saved cursor mode must be 0 to 2 to index cursorNames.
	 */
	private void updateZoomChecks(JComponent comp) {
		JMenuItem ckItem;
		int factor = settings2.getCursorMode();
		ckItem = findMenuItem(comp, cursorNames[factor]);
		if (ckItem != null) 
			ckItem.setSelected(true);
		
		// Modes 1 to 5 select the entry at mode minus one; for example, mode 4 selects "AS3.0".
		// Mode 9 selects the last entry just below.
		if (syncMode >= 1 && syncMode < syncModeNames.length) {
			ckItem = findMenuItem(comp, syncModeNames[syncMode-1]);
			if (ckItem != null) 
				ckItem.setSelected(true);
		}
		if (syncMode == 9) {
			ckItem = findMenuItem(comp, syncModeNames[5]);
			if (ckItem != null) 
				ckItem.setSelected(true);
		}
		
		// All zoom marks are cleared first, then the scale mode sets one of 100, 75, 50 or 25; any
		// other value leaves none checked. The 1:1 mark is set when the stretch flag is off.
		ckItem = findMenuItem(comp, "Zoom100");
		if (ckItem != null) 
			ckItem.setSelected(false);
		ckItem = findMenuItem(comp, "Zoom75");
		if (ckItem != null) 
			ckItem.setSelected(false);
		ckItem = findMenuItem(comp, "Zoom50");
		if (ckItem != null) 
			ckItem.setSelected(false);
		ckItem = findMenuItem(comp, "Zoom25");
		if (ckItem != null) 
			ckItem.setSelected(false);
		ckItem = findMenuItem(comp, "Zoomfix");
		if (ckItem != null) 
			ckItem.setSelected(false);			
		switch (settings2.getScaleMode()) {
		case 100:
			ckItem = findMenuItem(comp, "Zoom100");
			if (ckItem != null) 
				ckItem.setSelected(true);
			break;
		case 75:
			ckItem = findMenuItem(comp, "Zoom75");
			if (ckItem != null) 
				ckItem.setSelected(true);
			break;
		case 50:
			ckItem = findMenuItem(comp, "Zoom50");
			if (ckItem != null) 
				ckItem.setSelected(true);
			break;
		case 25:
			ckItem = findMenuItem(comp, "Zoom25");
			if (ckItem != null) 
				ckItem.setSelected(true);
			break;
		}
		if (!settings2.getStretch()) {
			ckItem = findMenuItem(comp, "Zoomfix");
			if (ckItem != null) 
				ckItem.setSelected(true);
		}
		
		// Gray is hidden while the virtual media state is nonzero, matching setVirtualMedia
		// disabling its button; with no virtual media record, its visibility is left as is.
		ckItem = findMenuItem(comp, "Gray");
		if (ckItem != null) {
			if (session.getVirtualMedia() != null ) {
				if (session.getVirtualMedia().state != 0) {
					ckItem.setVisible(false);
				} else {
					ckItem.setVisible(true);
				}
			}
		} 
	
	}

	/**
	 * True shows the speaker-off icon and false the speaker-on icon; the tooltip is the same
	 * either way.
	 */
	public void setSoundSelected(boolean ready) {
		ImageIcon icon;
		String tip;
		if (ready) {
			icon = speakerOffIcon;
			tip = "Speaker";
		} else {
			icon = speakerOnIcon;
			tip = "Speaker";
		}
		speakerButton.setToolTipText(tip);
		speakerButton.setIcon(icon);	
		refreshItemState(speakerButton);
	}
	
	/**
	 * Compares by identity: only the exact micOffIcon instance counts as off, so any other icon
	 * reads as on.
	 */
	public boolean isMicrophoneOn() {
		if (micButton.getIcon() == micOffIcon) 
			return false;
		return true;
	}
	
	/**
	 * 0 disables the microphone button and stops; 1 shows the off icon, and any other value shows
	 * the on icon. Off the event thread, the value is reduced to 1 or 2 and handed to a
	 * ControlToolBarIndexedRunnable run through invokeAndWait, so the caller blocks until it has
	 * run. Interruption or a failure inside is only logged.
	 */
	public void setMicState(int field) {
		if (field == 0) {
			micButton.setEnabled(false);
			return;
		}
		micButton.setEnabled(true);
		boolean ready = false;
		
		if (field == 1) {
			ready = true;
		} 
		if (SwingUtilities.isEventDispatchThread()) {
			ImageIcon icon;
			String tip;
			if (ready) {
				icon = micOffIcon;
				tip = "Microphone";
			} else {
				icon = micOnIcon;
				tip = "Microphone";
			}
			micButton.setToolTipText(tip);
			micButton.setIcon(icon);
			JMenuItem item = findMenuItem(popupMenu, "Microphone");
			if (item != null) {
				item.setIcon(icon);
			}
			refreshItemState(micButton);
		} else {
			if (ready) {
				field = 1;
			} else {
				field = 2;
			}
			try {
				SwingUtilities.invokeAndWait(new ControlToolBarIndexedRunnable(this, field) );
			} catch (InterruptedException ex) {
				Logger.getLogger(ControlToolBar.class.getName()).log(Level.SEVERE, null, ex);
			} catch (InvocationTargetException ex) {
				Logger.getLogger(ControlToolBar.class.getName()).log(Level.SEVERE, null, ex);
			}			
		}
	}
	
	/**
	 * true creates the TV toolbar once, initializes it if it is not yet initialized, and queues
	 * the embed task; false queues the restore task. Both tasks run later on the event dispatch
	 * thread.
	 */
	public void setTvMode(boolean visible) {
		if (visible) {
			if (auxWindow == null) {
				auxWindow = new TvToolBar(this, listener);
			}
			if (!auxWindow.isInitialized()) {
				auxWindow.initToolBar();
			}
			SwingUtilities.invokeLater(new ToolBarEmbedTask(this) );
		} else {
			SwingUtilities.invokeLater(new ToolBarRestoreTask(this) );
		}
	}
	
	
	public TvToolBar getAuxWindow() {
		return auxWindow;
	}
	
	
	// the remote screen has turned into an 80x24 text screen
	public void setTextMode(boolean textMode) {
		// false does nothing.
		if (textMode)
			showMessage(Localizer.getInstance().translate("Text Mode"));
	}

	/**
	 * Does nothing before initButtons has found the Cat5 button. The button is enabled first; then
	 * 255 disables it and 0 to 2 pick the line icon, while other values keep the current icon.
	 */
	public void setLevel(int type) {
		if (cat5Button != null ) {
			cat5Button.setEnabled(true);
			if (type == 255) {
				cat5Button.setEnabled(false);
			} else if (type >= 0 && type < 3)
				cat5Button.setIcon(lineIcons[type]);
		}
	}
	
	// 0 unless the single cursor mode is active; then 1 for manual sync, 2 otherwise
	public int getCursorState() {
		// Needs feature 2017 on the device and the single pointer mode (2). While sync is 0 the
		// saved mode is used instead, so after setSyncMode(0) has stored 2 the result is 1; sync
		// mode 3 gives 2.
		if (!AppContext.getInstance().getDeviceTag().isFeatureEnabled(2017))
			return 0;
		if (AppContext.getInstance().getPreferences().getCursorMode() != 2)
			return 0;
		int sync = syncMode;
		if (sync == 0 && savedSyncMode != -1)
			sync = savedSyncMode;
		return (sync == 2 ? 1 : 2);
	}

	/**
	 * data must not be null; the power button is enabled only when the table has at least one
	 * outlet.
	 */
	void setShortcuts(TableData data) {
		outletStatus = data;
		if (data.count == 0)
			ponButton.setEnabled(false);
		else 
			ponButton.setEnabled(true);
	}
	
	/**
	 * Reads the flag byte of one outlet. Bit 0x01 clear gives an inoperable note, 0x20 gives a
	 * Pending note with no action, 0x80 gives the Off and Reboot actions, and anything else gives
	 * the On action. For outlet 3 with flags 0x81 the commands are "OPERATE_OF3" and
	 * "OPERATE_RT3".
	 */
	void addOutletItems(JMenu outletMenu, int index) {
		if ( (outletStatus.lengths[index] & 0x01) == 0) {
			JMenuItem item = new JMenuItem("Can not be operated from remote.", null);
			outletMenu.add(item);
		} else {
			JMenuItem item;
			
			if ( (outletStatus.lengths[index] & 0x20) != 0) {
				item = new JMenuItem("Pending", null);
				outletMenu.add(item);
			} else if ( (outletStatus.lengths[index] & 0x80) != 0) {
				item = new JMenuItem("On=>Off", null);
				item.setActionCommand("OPERATE_OF" + index);
				item.addActionListener(commandListener);
				outletMenu.add(item);
				item = new JMenuItem("On=>Reboot", null);
				item.setActionCommand("OPERATE_RT" + index);
				item.addActionListener(commandListener);
				outletMenu.add(item);
			} else {
				item = new JMenuItem("Off=>On", null);
				item.setActionCommand("OPERATE_ON" + index);
				item.addActionListener(commandListener);
				outletMenu.add(item);
			}
		}
	}
	
	/**
	 * Returns null when no outlet table is set or it lists no outlets. An All submenu is added
	 * only with more than one outlet; its commands end in A and address outlet 255 in
	 * dispatchAction.
	 */
	private JMenu buildOutletMenu() {
		JMenu fire = new JMenu();
		int index = 0, count = 0;
		JMenu outletMenu;
		
		if (outletStatus == null)
			return null;
		count = outletStatus.count;
		for (index = 0; index < count; index++) {
			outletMenu = new JMenu(outletStatus.formatName(index));
			addOutletItems(outletMenu, index);
			fire.add(outletMenu);
		}
		if (count > 1){
			JMenu menu = new JMenu("All");
			fire.add(menu);
			
			JMenuItem item = new JMenuItem("On", null);
			item.setActionCommand("OPERATE_ONA");
			item.addActionListener(commandListener);
			menu.add(item);
			item = new JMenuItem("Off", null);
			item.setActionCommand("OPERATE_OFA");
			item.addActionListener(commandListener);
			menu.add(item);
			item = new JMenuItem("Reboot", null);
			item.setActionCommand("OPERATE_RTA");
			item.addActionListener(commandListener);
			menu.add(item);
		}
		if (fire.getMenuComponentCount() == 0) {
			return null;
		}
		
		return fire;
	}	
	
	/**
	 * Rebuilds the pointer submenu of the menu bar in place, since whether Single is offered
	 * depends on the session's local cursor state. With disable, the virtual media buttons are
	 * also turned off and mirrored into the menus.
	 */
	void setLocalCursorSelected(boolean disable) {
		JMenu menu = findMenu(menuBar, "MsCursor");
		if (menu != null) {
			menu.removeAll();
			buildPointerMenu(menu);
			updateZoomChecks(menuBar);
		}
		
		if (disable) {
			vmediaButton.setEnabled(false);
			vmedia32Button.setEnabled(false);
			refreshItemState(vmediaButton);
		}
	}
	
	
}
