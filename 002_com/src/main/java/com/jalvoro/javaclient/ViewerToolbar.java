/*
 * Builds and drives the docked toolbar of a remote viewer window, along with the right-click popup
 * menu built from the same entries. The toolbarItems table is the single source: initToolbar wires
 * each entry's button, caches the ones it later restyles and loads the icons they use, and
 * buildPopupMenu turns the same entries into menu items. handleAction reacts to action commands by
 * opening submenus (cursor, zoom, port, power outlets) or changing cursor and mouse sync state,
 * then forwards each event to the listener given at construction. Host feature checks through
 * supports(id) decide which entries appear. Setter methods push device, lock-key, audio, cable and
 * outlet state into the cached buttons, so initToolbar must run before them.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Docking behaviour comes from DockPanel and is used here through calls such as attachHost,
 * addToolButton, clearToolButtons, setHovered and the dockButton field.
 */
public class ViewerToolbar extends DockPanel {

	/**
	 * Order matters: refreshPortState walks this array to match entries with the per-button
	 * visibility flags, and buildPopupMenu stops after MULTIVIEW. Slot 0 has no button of its own;
	 * initToolbar puts the dock button there and skips it when wiring and building the popup.
	 */
	ToolButton[] toolbarItems = { new ToolButton(0, true, true, null),
			new ToolButton(1, true, true, true, new JButton(),
					"/res/tb_settings.gif", "Video Settings", "Settings"),
			new ToolButton(2, true, false, false, new JButton(),
					"/res/tb_autosync.gif", "Video Auto-Sync", "AUTO_SYNC"),
			new ToolButton(3, true, false, false, new JButton(),
					"/res/tb_window.gif", "Screen Mode", "scale"),
			new ToolButton(4, true, false, false, new JButton(),
					"/res/tb_snapshot.gif", "Snapshot", "Snapshot"),
			new ToolButton(5, true, false, false, new JButton(),
					"/res/tb_grayscale.gif", "Set To Grayscale", "Gray"),
			new ToolButton(6, true, false, false, new JButton(), "/res/tb_zoom.gif", "Zoom",
					"Zoom"),
			new ToolButton(7, true, false, false, new JButton(),
					"/res/t_arraymode.gif", "Array Mode", "TB_Array"),
			new ToolButton(8, true, false, false, new JButton(), "/res/t_scanport.gif",
					"Scan Ports", "TB_Scan"),
			new ToolButton(9, true, false, false, new JButton(), "/res/t_port.gif",
					"Connect Port", "TB_ChangePort"),

			new ToolButton(10, true, false, false, new JButton(), "/res/t_line0.png",
					"Cat5 Cable Length", "TB_Cat5"),

			new ToolButton(11, true, false, true, new JButton(),
					"/res/tb_kb_cad.gif", "Ctrl+Alt+Del", "CADCmd"),
			new ToolButton(12, true, false, false, new JButton(),
					"/res/tb_softkey.gif", "On-screen Keyboard", "SoftkeyCmd"),
			new ToolButton(13, true, false, false, new JButton(),
					"/res/tb_ms_cursor.gif", "Mouse Pointer", "MSCursor"),
			new ToolButton(14, true, false, false, new JButton(),
					"/res/tb_ms_adj1.gif", "Mouse Sync Mode", "AdjMouse"),
			new ToolButton(15, false, false, true, new JButton(),
					"/res/tb_led_num_off.gif", "Number Lock", "NumLock"),
			new ToolButton(16, false, false, true, new JButton(),
					"/res/tb_led_cap_off.gif", "Caps Lock", "CapsLock"),
			new ToolButton(17, false, false, true, new JButton(),
					"/res/tb_led_scrl_off.gif", "Scroll Lock", "ScrlLock"),
			new ToolButton(18, true, false, true, new JButton(), "/res/help.PNG", "About",
					"About"),

			new ToolButton(19, true, false, false, new JButton(),
					"/res/tb_macro.gif", "Macro", "Macro"),

			new ToolButton(20, true, false, false, new JButton(),
					"/res/tb_macro_list.gif", "Macro List", "PlayMacro"),

			new ToolButton(21, true, false, true, new JButton(),
					"/res/tb_msgboard.gif", "Message Board", "MessageCenter"),

			new ToolButton(22, true, false, false, new JButton(), "/res/tb_vm.gif",
					"Virtual Media", "VMEDIA"),
			new ToolButton(23, true, false, false, new JButton(), "/res/tb_sound_mute.gif",
					"Speaker", "Sound"),
			new ToolButton(24, true, false, false, new JButton(), "/res/Microphone_off.gif",
					"Microphone", "Microphone"),

			new ToolButton(25, true, false, false, new JButton(), "/res/t_osd.gif",
					"Open GUI", "TB_OSD"),

			new ToolButton(26, true, false, false, new JButton(), "/res/tb_config.gif",
					"Customize Control Panel", "Configuration"),

			new ToolButton(27, true, false, false, new JButton(), "/res/power.gif", "PON",
					"PON"),
			new ToolButton(28, true, false, false, new JButton(), "/res/pip.gif",
					"Multiple displays", "MULTIVIEW"),
			new ToolButton(29, true, false, false, new JButton(),
					"/res/tb_brightness.gif", "Brightness/Contrast", "Brightness") };

	/**
	 * The index of each name equals the cursor mode stored in settings, so handleAction maps
	 * cursorNames[i] to mode i and updateMenuChecks looks up cursorNames[mode].
	 */
	public static final String cursorNames[] = { "cursor1", "cursor2", "cursor3" };
	/**
	 * The index is the mouse sync mode minus one, so AutomaticMS is mode 1 and AutomaticMac3 is
	 * mode 6, matching the numbers handleAction passes to changeMouseSyncMode and the lookup in
	 * updateMenuChecks.
	 */
	public static final String mouseSyncModeNames[] = { "AutomaticMS", "ManualMS", "AutomaticMac2", "AS3.0", "AIX",
			"AutomaticMac3" };

	/**
	 * Indexed by the cable length code 0 to 2 in setCableLengthIcon.
	 */
	ImageIcon lineIcons[];
	ImageIcon cursor1Icon, cursor2Icon, cursorIcon;
	ImageIcon adjust0Icon, adjust1Icon, adjust2Icon;
	/**
	 * All three are loaded from the same image file, so the sync button looks the same for the
	 * Mac, Redhat and AIX modes.
	 */
	ImageIcon macIcon, redhatIcon, aixIcon;
	ImageIcon vmediaIcon, vmediaActiveIcon;
	ImageIcon speakerMuteIcon, speakerOnIcon;
	ImageIcon micOffIcon, micOnIcon;
	ImageIcon scaleIcon, scaleRestoreIcon, exitIcon, infoIcon;

	/**
	 * These stay null until initToolbar finds their entries by command, so the methods that
	 * restyle them need initToolbar to have run.
	 */
	private JButton cursorButton;
	private JButton adjustMouseButton;
	private JButton zoomButton;
	private JButton grayButton;
	private JButton vmediaButton;
	private JButton scaleButton;
	private JButton settingsButton;

	private JButton numLockButton;
	private JButton capsLockButton;
	private JButton scrollLockButton;
	private JButton playMacroButton;
	private JButton soundButton;
	private JButton micButton;
	private JButton cat5Button;
	private JButton brightnessButton;
	private JButton changePortButton;
	private JButton ponButton;

	/**
	 * Starts at 1 (automatic). updateMouseSyncIcon handles 0 to 6 and 10, and changeMouseSyncMode
	 * toggles between the automatic variants and 2.
	 */
	private int mouseSyncMode = 1;
	/**
	 * -1 means none. updateMouseSyncIcon(0) sets it to 2, and getEffectiveMouseSyncMode uses it
	 * while the current mode is 0.
	 */
	private int pendingMouseSyncMode = -1;

	/**
	 * Shared store from AppRegistry that holds the cursor mode, scale and stretch settings, dock
	 * position and button visibility flags used across this class.
	 */
	private HostWindow settings;
	private RemoteViewerFrame viewer;
	/**
	 * Created on first use in setDialogVisible and released and cleared in autoHideCheck.
	 */
	ViewToolbar dialog;

	public String defaultCommand = "Zoom";
	/**
	 * Decides whether the MULTIVIEW entry is visible. Only showDetails and hideDetails change it.
	 */
	boolean detailsShown = false;
	/**
	 * When false, onToolButtonPopup does not forward the AUTO_SYNC command.
	 */
	boolean settingsEnabled = true;

	/**
	 * Zero until setMenuItemIcon first measures an item without its icon. After that the value is
	 * reused for all later menu items.
	 */
	int menuItemHeight = 0;

	ImageIcon numLockOnIcon, numLockOffIcon;
	ImageIcon capsLockOnIcon, capsLockOffIcon;
	ImageIcon scrollLockOnIcon, scrollLockOffIcon;

	/**
	 * Gets every event handleAction sees, plus the synthetic SetLocalCursor and SendMouseSyncMode
	 * events. Most senders check it for null.
	 */
	ActionListener actionListener;

	ActionListener menuListener;

	/**
	 * A single instance reused for every right-click. buildPopupMenu empties and refills it.
	 */
	JPopupMenu popupMenu = new JPopupMenu();

	/**
	 * Null until setOutletStatus is called. createPonMenu returns null while it is unset.
	 */
	PageTable outletStatus = null;

	// Constructor
	public ViewerToolbar(RemoteViewerFrame viewer, ActionListener listener) {
		// UIManager.put changes the global look-and-feel defaults, so every menu the application
		// creates afterwards gets the white background and this hover colour, not only this
		// toolbar's menus.
		Color hover = new Color(219, 220, 221);

		UIManager.put("MenuItem.background", Color.white);
		UIManager.put("MenuItem.selectionBackground", hover);
		UIManager.put("MenuItem.borderPainted", false);

		UIManager.put("CheckBoxMenuItem.background", Color.white);
		UIManager.put("CheckBoxMenuItem.selectionBackground", hover);
		UIManager.put("CheckBoxMenuItem.borderPainted", false);

		UIManager.put("RadioButtonMenuItem.background", Color.white);
		UIManager.put("RadioButtonMenuItem.selectionBackground", hover);
		UIManager.put("RadioButtonMenuItem.borderPainted", false);

		UIManager.put("PopupMenu.background", Color.white);

		UIManager.put("Menu.selectionBackground", hover);
		UIManager.put("Menu.borderPainted", false);

		ToolTipManager.sharedInstance().getInitialDelay();
		// The tooltip manager is shared, so the 200 ms initial delay applies to every component in
		// the application.
		ToolTipManager.sharedInstance().setInitialDelay(200);

		this.viewer = viewer;
		this.actionListener = listener;

		menuListener = new ToolbarListener(this);
		settings = AppRegistry.getInstance().getStore();
		dialog = null;
		pendingMouseSyncMode = -1;
	}

	/**
	 * Saves the dock style and position first so they persist, then drops the toolbar dialog. It
	 * also unregisters the listener added in initToolbar, after which the manager no longer calls
	 * this toolbar.
	 */
	public void autoHideCheck() {
		settings.setOsdDockStyle(getMode());
		settings.setOsdDockX(getX());
		settings.setOsdDockY(getY());
		if (dialog != null)
			dialog.release();
		dialog = null;
		AppRegistry.getInstance().getManager().removeListener(this);
	}

	public ToolButton[] getToolbarItems() {
		return toolbarItems;
	}

	public JButton getPlayMacroButton() {
		return this.playMacroButton;
	}

	// Update the button states according to sys status
	public void onDeviceStatusChanged(DeviceStatus status) {
		// With host feature 1004, a full refreshState re-lays out the toolbar before the
		// individual buttons below are adjusted.
		if (viewer.getRemoteClient().supports(1004)) {
			refreshState();
		}

		// A nonzero grayLocked disables the grayscale button, and updateMenuChecks hides the
		// matching menu item.
		if (status.grayLocked != 0) {
			grayButton.setEnabled(false);
		} else {
			grayButton.setEnabled(true);
		}

		if (status.vmediaAvailable == 0) {
			vmediaButton.setEnabled(false);
		} else {
			vmediaButton.setEnabled(true);
		}

		// A vmediaState other than 0 or 1 leaves the current icon as it is.
		if (status.vmediaState == 0) {
			vmediaButton.setIcon(vmediaIcon);
		} else if (status.vmediaState == 1) {
			vmediaButton.setIcon(vmediaActiveIcon);
		}

		// Re-applies the inherited status text and re-translates the dock tooltips on every status
		// update.
		setStatusText(statusText);

		alwaysOnTopTip = Translator.getInstance().translate("Always On Top");
		autoHideTip = Translator.getInstance().translate("Auto Hide");
	}

	// Toolbar init
	public void initToolbar() {

		// Attaches the settings store before any button is registered.
		super.attachHost(settings);

		settingsEnabled = true;
		// The loop starts at 1, so the dock button in slot 0 is neither registered nor given
		// menuListener.
		toolbarItems[0].button = dockButton;

		for (int i = 1; i < toolbarItems.length; i++) {

			// Registration happens before the empty-command check, so entries without a command
			// are still registered but get no listener.
			registerButton(toolbarItems[i]);
			if (toolbarItems[i].command == null || toolbarItems[i].command.equals(""))
				continue;

			// The Macro button's tooltip comes from the server capabilities. buildPopupMenu uses
			// tooltips as labels, so this also becomes the popup text.
			if (toolbarItems[i].command.equalsIgnoreCase("Macro")) {
				ServerCapabilities cap = viewer.getServerOptions().getCapabilities();
				toolbarItems[i].button.setToolTipText(cap.getMacroTooltip());
			}

			toolbarItems[i].button.addActionListener(menuListener);

			// Matching ignores case, so "MsCursor" matches the table's "MSCursor" and "MicroPhone"
			// matches "Microphone".
			if (toolbarItems[i].command.equalsIgnoreCase("MsCursor"))
				cursorButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("AdjMouse"))
				adjustMouseButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("Zoom"))
				zoomButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("Gray"))
				grayButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("scale"))
				scaleButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("Settings"))
				settingsButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("VMEDIA"))
				vmediaButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("NumLock"))
				numLockButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("CapsLock"))
				capsLockButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("ScrlLock"))
				scrollLockButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("PlayMacro"))
				playMacroButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("Sound"))
				soundButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("MicroPhone"))
				micButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("PON")) {
				ponButton = toolbarItems[i].button;
				// The power button starts disabled. setOutletStatus enables it once outlets are
				// reported, and server capability 2008 hides it entirely.
				ponButton.setEnabled(false);

				if (viewer.getServerOptions().getCapabilities().supports(2008))
					ponButton.setVisible(false);
			} else if (toolbarItems[i].command.equalsIgnoreCase("TB_Cat5"))
				cat5Button = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("TB_ChangePort"))
				changePortButton = toolbarItems[i].button;
			else if (toolbarItems[i].command.equalsIgnoreCase("Brightness"))
				brightnessButton = toolbarItems[i].button;
		}

		// The icons must be loaded before refreshState below, because setCursorStyle and later
		// setters put these icons on buttons.
		lineIcons = new ImageIcon[3];
		lineIcons[0] = new ImageIcon(getClass().getResource("/res/t_line0.png"));
		lineIcons[1] = new ImageIcon(getClass().getResource("/res/t_line1.png"));
		lineIcons[2] = new ImageIcon(getClass().getResource("/res/t_line2.png"));

		numLockOnIcon = new ImageIcon(getClass().getResource("/res/tb_led_num_on.gif"));
		numLockOffIcon = new ImageIcon(getClass().getResource("/res/tb_led_num_off.gif"));
		capsLockOnIcon = new ImageIcon(getClass().getResource("/res/tb_led_cap_on.gif"));
		capsLockOffIcon = new ImageIcon(getClass().getResource("/res/tb_led_cap_off.gif"));
		scrollLockOnIcon = new ImageIcon(getClass().getResource("/res/tb_led_scrl_on.gif"));
		scrollLockOffIcon = new ImageIcon(getClass().getResource("/res/tb_led_scrl_off.gif"));

		cursorIcon = new ImageIcon(getClass().getResource("/res/tb_ms_cursor.gif"));
		cursor1Icon = new ImageIcon(getClass().getResource("/res/tb_ms_cursor1.gif"));
		cursor2Icon = new ImageIcon(getClass().getResource("/res/tb_ms_cursor2.gif"));

		adjust0Icon = new ImageIcon(getClass().getResource("/res/tb_ms_adj0.gif"));
		adjust1Icon = new ImageIcon(getClass().getResource("/res/tb_ms_adj1.gif"));
		adjust2Icon = new ImageIcon(getClass().getResource("/res/tb_ms_adj2.gif"));

		macIcon = new ImageIcon(getClass().getResource("/res/tb_ms_os.gif"));
		redhatIcon = new ImageIcon(getClass().getResource("/res/tb_ms_os.gif"));
		aixIcon = new ImageIcon(getClass().getResource("/res/tb_ms_os.gif"));

		vmediaIcon = new ImageIcon(getClass().getResource("/res/tb_vm.gif"));
		vmediaActiveIcon = new ImageIcon(getClass().getResource("/res/tb_vm2.gif"));
		speakerMuteIcon = new ImageIcon(getClass().getResource("/res/tb_sound_mute.gif"));
		speakerOnIcon = new ImageIcon(getClass().getResource("/res/tb_sound_on.gif"));

		scaleRestoreIcon = new ImageIcon(getClass().getResource("/res/tb_window_restore.gif"));
		exitIcon = new ImageIcon(getClass().getResource("/res/tb_exit.gif"));
		scaleIcon = new ImageIcon(getClass().getResource("/res/tb_window.gif"));
		infoIcon = new ImageIcon(getClass().getResource("/res/info2.png"));

		micOffIcon = new ImageIcon(getClass().getResource("/res/Microphone_off.gif"));
		micOnIcon = new ImageIcon(getClass().getResource("/res/Microphone_on.gif"));

		// Without feature 1004 the saved state is applied now. With it, only visibility is
		// refreshed here, and onDeviceStatusChanged runs refreshState when status arrives.
		if (!viewer.getRemoteClient().supports(1004)) {
			refreshState();
		} else {
			refreshToolbarVisibility(); // Turn off the unnecessary button
		}

		// The popup is prebuilt so menu-mirroring setters such as updateSpeakerIcon can find items
		// before the first right-click.
		buildPopupMenu(viewer.getLocation());

		for (int i = 0; i < toolbarItems.length; i++) {
			if (toolbarItems[i].pinnable)
				addToolButton(toolbarItems[i].button);
			else if (toolbarItems[i].active == false)
				addToolButton(toolbarItems[i].button);
		}

		// Registration under id 0 is paired with removeListener in autoHideCheck.
		AppRegistry.getInstance().getManager().addListener(this, 0);

		AppRegistry.getInstance().getManager().enableListener(this, 0);

		clearToolButtons();

		refreshToolbarVisibility();
	}

	// Decides from the host's feature ids whether a toolbar item may be shown
	boolean isItemVisible(ToolButton item) {
		boolean visible = true;
		int index;
		if (viewer.getRemoteClient().supports(1004) && item.command != null) {
			index = -1;
			if (item.command.equalsIgnoreCase("Configuration"))
				index = 1;
			else if (item.command.equalsIgnoreCase("Zoom"))
				index = 3;
			else if (item.command.equalsIgnoreCase("Snapshot"))
				index = 4;
			else if (item.command.equalsIgnoreCase("AUTO_SYNC"))
				index = 5;
			else if (item.command.equalsIgnoreCase("Audio"))
				index = 6;
			else if (item.command.equalsIgnoreCase("VMEDIA"))
				index = 7;
			else if (item.command.equalsIgnoreCase("AdjMouse"))
				index = 10;
			else if (item.command.equalsIgnoreCase("SoftkeyCmd"))
				index = 11;
			else if (item.command.equalsIgnoreCase("Gray"))
				index = 13;
			else if (item.command.equalsIgnoreCase("MSCursor"))
				index = 14;
			else if (item.command.equalsIgnoreCase("PlayMacro"))
				index = 16;
			else if (item.command.equalsIgnoreCase("Sound"))
				index = 6;
			else if (item.command.equalsIgnoreCase("MicroPhone")) {
				// The microphone is hidden unless feature 55 is present. Even then, it still needs
				// feature 6 through the check below.
				index = -1;
				visible = false;
				if (viewer.getRemoteClient().supports(55)) {
					index = 6;
					visible = true;
				}
			} else if (item.command.equalsIgnoreCase("CADCmd"))
				index = 200;
			else if (item.command.equalsIgnoreCase("MessageCenter"))
				index = 56;
			else if (item.command.equalsIgnoreCase("Brightness"))
				index = 25;
			else if (item.command.equalsIgnoreCase("PON"))
				index = 27;
			else if (item.command.startsWith("TB_")) {
				// startsWith is case-sensitive, unlike the other comparisons here.
				index = 18;
				if (item.command.equalsIgnoreCase("TB_CAT5"))
					index = 21;
				if (item.command.equalsIgnoreCase("TB_OSD")) {
					index = 22;
				}
			} else if (item.command.equalsIgnoreCase("MULTIVIEW"))
				return detailsShown;

			if (index != -1)
				visible = viewer.getRemoteClient().supports(index);

			// This check runs last and replaces any earlier result for About with server
			// capability 2010.
			if (item.command.equalsIgnoreCase("About"))
				visible = viewer.getServerOptions().getCapabilities().supports(2010);
		}
		return visible;
	}

	// Show or hide certain buttons according to the status
	void refreshToolbarVisibility() {
		// Entries that are not pinnable are always added. Pinnable ones are added only while
		// active.
		clearToolButtons();

		int buttonIndex = 0;
		for (ToolButton item : toolbarItems) {
			if (item.pinnable == false)
				addToolButton(item.button);
			else {
				if (item.active)
					addToolButton(item.button);
				++buttonIndex;
			}
		}
	}

	// Show or hide certain buttons according to the status
	void refreshPortState() {

		clearToolButtons();

		// One flag per pinnable entry that the host allows. xx moves only past entries
		// isItemVisible accepts, so hidden entries use no slot. Example: with pinnable entries A,
		// B and C where B is unsupported, A reads flag 0 and C reads flag 1. The array must hold
		// at least as many flags as there are visible pinnable entries.
		byte[] visibleFlags = settings.getButtonVisibles();
		int xx = 0;

		for (ToolButton item : toolbarItems) {
			if (item.pinnable == false)
				addToolButton(item.button);
			else {
				if (visibleFlags[xx] != 0 && isItemVisible(item))
					addToolButton(item.button);
				if (isItemVisible(item))
					++xx;
			}
		}

		int state = 1;

		ClickMessage msg = new ClickMessage();

		// msg.operation is read right after the request returns. A value of 0 enables the
		// change-port button and any other value disables it.
		viewer.getRemoteClient().sendRequest(14, msg);
		if (msg.operation == 0) {
			state = 0;
		}
		if (state != 0)
			changePortButton.setEnabled(false);
		else
			changePortButton.setEnabled(true);
	}

	void onLayoutChange() {

	}

	/**
	 * Re-applies the persisted cursor, translucency, icon mode and user-info mode, then rebuilds
	 * the buttons and sizes the toolbar to the viewer. SwingTask is queued to run later on the
	 * event thread.
	 */
	public void refreshState() {
		setCursorStyle(settings.getCursorMode());
		setTranslucency(settings.isTransparentMode(), settings.getTransparency());

		// The hover state is changed only when it differs from the saved icon mode.
		if (isHovered() != settings.isIconMode())
			setHovered(settings.isIconMode());

		setMode(settings.isShowUserInfo());
		refreshPortState();

		updateSize(viewer.getSize());

		SwingUtilities.invokeLater(new SwingTask(this));
	}

	/**
	 * Each lock flag swaps both the LED icon and the translated tooltip of its button.
	 */
	public void updateLockIndicators(boolean numLock, boolean capsLock, boolean scrollLock, boolean kanaLock) {
		if (numLock) {
			numLockButton.setIcon(numLockOnIcon);
			numLockButton.setToolTipText(Translator.getInstance().translate("NumLock On"));
		} else {
			numLockButton.setIcon(numLockOffIcon);
			numLockButton.setToolTipText(Translator.getInstance().translate("NumLock Off"));
		}

		if (capsLock) {
			capsLockButton.setIcon(capsLockOnIcon);
			capsLockButton.setToolTipText(Translator.getInstance().translate("CapsLock On"));
		} else {
			capsLockButton.setIcon(capsLockOffIcon);
			capsLockButton.setToolTipText(Translator.getInstance().translate("CapsLock Off"));
		}

		if (scrollLock) {
			scrollLockButton.setIcon(scrollLockOnIcon);
			scrollLockButton.setToolTipText(Translator.getInstance().translate("ScrLock On"));
		} else {
			scrollLockButton.setIcon(scrollLockOffIcon);
			scrollLockButton.setToolTipText(Translator.getInstance().translate("ScrLock Off"));
		}
	}

	// Show the right-click menu
	public void showPopupMenu(JPopupMenu menu, Component parent, int x, int y) {
		// The menu is registered with the manager before showing. x and y are relative to parent.
		AppRegistry.getInstance().getManager().registerMenu(menu);
		menu.show(parent, x, y);

	}

	// Right-click menu
	@Override
	void onContextMenuRequest(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();
		// The popup is rebuilt on every right-click so it reflects the current host features and
		// outlet state, then the enabled states and check marks are synced before it is shown at
		// the click point.
		buildPopupMenu(new Point(x + viewer.getX(), y + viewer.getY()));
		refreshMenuItemStates();

		updateMenuChecks(popupMenu);

		showPopupMenu(popupMenu, event.getComponent(), x, y);
	}

	// Action happened on button
	@Override
	public void onToolButtonPopup(JButton source) {
		// Only the Settings button reacts, and only while settingsEnabled is true. It re-sends the
		// event to actionListener as an AUTO_SYNC command.
		if (source.getActionCommand().equalsIgnoreCase("Settings")) {
			if (settingsEnabled) {
				ActionEvent tmp_event = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "AUTO_SYNC");

				actionListener.actionPerformed(tmp_event);
			}
		}
	}

	// Toolbar-related actions
	public void handleAction(ActionEvent event) {
		int x, y;

		JButton sourceObject = null;

		JPopupMenu menu;

		// The branches that place a submenu beside the button read sourceObject, so they rely on
		// the event coming from a JButton.
		if (event.getSource() instanceof JButton)
			sourceObject = (JButton) event.getSource();

		if (event.getActionCommand().equalsIgnoreCase("MSCursor")) {
			// The submenu opens at the button's right edge and top, in toolbar coordinates.
			x = sourceObject.getX() + sourceObject.getWidth();
			y = sourceObject.getY();
			JMenu menuObj = createCursorMenu();
			menu = menuObj.getPopupMenu();
			updateMenuChecks(menu);
			showPopupMenu(menu, this, x, y);
		} else if (event.getActionCommand().equalsIgnoreCase(cursorNames[0])) {
			// The chosen cursor mode is saved to settings first and then applied to the button and
			// the listener.
			settings.setCursorMode(0);
			setCursorStyle(0);
		} else if (event.getActionCommand().equalsIgnoreCase(cursorNames[1])) {
			settings.setCursorMode(1);
			setCursorStyle(1);
		} else if (event.getActionCommand().equalsIgnoreCase(cursorNames[2])) {
			settings.setCursorMode(2);
			setCursorStyle(2);
		} else if (event.getActionCommand().equalsIgnoreCase("AdjMouse")) {
			// The toolbar button toggles modes, while the menu entries below set an exact mode.
			changeMouseSyncMode(-1);
		} else if (event.getActionCommand().equalsIgnoreCase("AutomaticMS")) {
			changeMouseSyncMode(1);
		} else if (event.getActionCommand().equalsIgnoreCase("ManualMS")) {
			changeMouseSyncMode(2);
		} else if (event.getActionCommand().equalsIgnoreCase("AutomaticMac2")) {
			changeMouseSyncMode(3);
		} else if (event.getActionCommand().equalsIgnoreCase("AutomaticMac3")) {
			changeMouseSyncMode(6);
		} else if (event.getActionCommand().equalsIgnoreCase("AS3.0")) {
			changeMouseSyncMode(4);
		} else if (event.getActionCommand().equalsIgnoreCase("AIX")) {
			changeMouseSyncMode(5);
		} else if (event.getActionCommand().equalsIgnoreCase("PON")) {
			x = sourceObject.getX() + sourceObject.getWidth();
			y = sourceObject.getY();
			JMenu menuObj = createPonMenu();
			menu = menuObj.getPopupMenu();
			showPopupMenu(menu, this, x, y);
		} else if (event.getActionCommand().indexOf("OPERATE_") >= 0) {
			String num = "";
			int action = -1;
			int outlet_id;
			String msg = "";

			if (event.getActionCommand().indexOf("OPERATE_ON") >= 0) {
				num = event.getActionCommand().substring("OPERATE_ON".length());
				action = 1;
				msg = "ON";
			} else if (event.getActionCommand().indexOf("OPERATE_OF") >= 0) {
				num = event.getActionCommand().substring("OPERATE_OF".length());
				action = 0;
				msg = "OFF";
			} else if (event.getActionCommand().indexOf("OPERATE_RT") >= 0) {
				num = event.getActionCommand().substring("OPERATE_RT".length());
				action = 2;
				msg = "rebooted";
			}

			if (action >= 0) {
				// "A" stands for all outlets as id 0xff. Any other suffix must be a decimal number
				// for parseInt.
				if (num.equalsIgnoreCase("A"))
					outlet_id = 0xff;
				else
					outlet_id = Integer.parseInt(num);

				msg = "Outlet(s) will be turned " + msg + ".\nDo you want to continue?";
				int ret = ThreadUtil.showOptionDialog(viewer, msg, "Warning", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				// Request 12 is sent only when the user answers Yes, and it carries the current
				// outletStatus with the action code and outlet id.
				if (ret == JOptionPane.YES_OPTION) {
					ClickMessage msgObj = new ClickMessage();
					msgObj.outletStatus = outletStatus;
					msgObj.operation = action;
					msgObj.outletIndex = outlet_id;
					viewer.getRemoteClient().sendRequest(12, msgObj);
				}
			}
		} else if (event.getActionCommand().equalsIgnoreCase("Zoom")) {
			x = sourceObject.getX() + sourceObject.getWidth();
			y = sourceObject.getY();

			// In undecorated mode the zoom menu holds only the 1:1 item.
			JMenu menuObj = setCompactLayout(viewer.isUndecoratedMode());
			menu = menuObj.getPopupMenu();
			updateMenuChecks(menu);
			showPopupMenu(menu, this, x, y);
		} else if (event.getActionCommand().equalsIgnoreCase("TB_ChangePort")) {
			x = sourceObject.getX() + sourceObject.getWidth();
			y = sourceObject.getY();

			Point pos = new Point(x + viewer.getX(), y + viewer.getY());

			// buildConnectMenu may return null, and then no menu is shown.
			JMenu menuObj = viewer.buildConnectMenu(changePortButton.getIcon(), pos);
			if (menuObj != null) {
				menu = menuObj.getPopupMenu();
				updateMenuChecks(menu);
				showPopupMenu(menu, this, x, y);
			}
		}

		// Every event, including those handled above, is then passed to actionListener.
		if (actionListener != null) {
			actionListener.actionPerformed(event);
		}
	}

	// Set the icon for the menu item; the item height follows the screen the viewer is on
	void setMenuItemIcon(JMenuItem item, Icon icon, Point pos) {
		// Icons are scaled to 24x24. The item height is fixed to the first measured item height,
		// or to 40 when the screen at the viewer's location is taller than 1200 pixels.
		int pw = 24;
		int ph = 24;

		Point screenPos = null;
		if (screenPos == null)
			screenPos = viewer.getLocation();
		// The screen size is always taken at the viewer's location.
		Dimension size = ThreadUtil.getScreenSizeAt(screenPos);

		// The icon is removed before measuring, so the cached height is that of a text-only item.
		// Example: if the first item measures 20 pixels, every later item is 20 pixels high, or 40
		// on a 1440-pixel-tall screen.
		item.setIcon(null);
		Dimension d = item.getPreferredSize();
		if (menuItemHeight == 0) {
			menuItemHeight = (int) d.height;
		}

		int h = menuItemHeight;
		if (size.height > 1200) {
			h = 40;
		}

		// Only an ImageIcon can be scaled. Any other icon leaves the item with no icon, since it
		// was cleared above.
		if (icon != null && icon instanceof ImageIcon) {
			Image image = ((ImageIcon) (icon)).getImage(); // transform it
			Image newimg = image.getScaledInstance(pw, ph, java.awt.Image.SCALE_SMOOTH);
			icon = new ImageIcon(newimg); // transform it back
			item.setIcon(icon);
		}
		// The preferred width is kept and only the height is overridden.
		d = item.getPreferredSize();
		d.height = h;
		item.setPreferredSize(d);
	}

	// Set the icon for the menu item
	void setMenuItemIcon(JMenuItem item, Icon icon) {
		setMenuItemIcon(item, icon, null);
	}

	// Show right-click menu when connected
	void buildPopupMenu(Point pos) {
		JMenuItem item;
		JMenu menu;
		ButtonGroup btnGroup;
		JMenuItem tmpItem;

		// Clearing first keeps repeated rebuilds from adding duplicate items.
		popupMenu.removeAll();
		for (int i = 1; i < toolbarItems.length; i++) {
			// Every entry from slot 1 on must have a non-null command here.
			if (toolbarItems[i].command.equalsIgnoreCase("MSCursor")) {
				menu = createCursorMenu();
				menu.setText("Mouse Pointer");
				setMenuItemIcon(menu, cursorButton.getIcon(), pos);
				menu.setActionCommand(cursorButton.getActionCommand());
				if (isItemVisible(toolbarItems[i]))
					popupMenu.add(menu);
			} else if (toolbarItems[i].command.equalsIgnoreCase("AdjMouse")) {
				// Automatic and Manual are always offered. Mac 2 and Redhat need feature 57, Mac 3
				// also needs 202, and AIX needs 26. The submenu is always built but added only if
				// the entry is visible.
				btnGroup = new ButtonGroup();
				menu = new JMenu(Translator.getInstance().translate("Mouse Sync Mode"));
				setMenuItemIcon(menu, adjustMouseButton.getIcon(), pos);
				menu.setActionCommand(adjustMouseButton.getActionCommand());

				tmpItem = (item = new JRadioButtonMenuItem(Translator.getInstance().translate("Automatic"),
						adjust1Icon));
				setMenuItemIcon(tmpItem, adjust1Icon, pos);
				item.setActionCommand(mouseSyncModeNames[0]);
				item.addActionListener(menuListener);
				menu.add(item);
				btnGroup.add(item);

				tmpItem = (item = new JRadioButtonMenuItem(Translator.getInstance().translate("Manual"), adjust2Icon));
				setMenuItemIcon(tmpItem, adjust2Icon, pos);
				item.setActionCommand(mouseSyncModeNames[1]);
				item.addActionListener(menuListener);
				menu.add(item);
				btnGroup.add(item);

				if (viewer.getRemoteClient().supports(57)) {
					tmpItem = (item = new JRadioButtonMenuItem(Translator.getInstance().translate("For MAC 2"),
							macIcon));

					setMenuItemIcon(tmpItem, macIcon, pos);

					item.setActionCommand(mouseSyncModeNames[2]);
					item.addActionListener(menuListener);
					menu.add(item);
					btnGroup.add(item);
					if (viewer.getRemoteClient().supports(202)) {
						tmpItem = (item = new JRadioButtonMenuItem(Translator.getInstance().translate("For MAC 3"),
								macIcon));
						setMenuItemIcon(tmpItem, macIcon, pos);
						item.setActionCommand(mouseSyncModeNames[5]);
						item.addActionListener(menuListener);
						menu.add(item);
						btnGroup.add(item);
					}
					tmpItem = (item = new JRadioButtonMenuItem("For Redhat AS3.0", redhatIcon));
					setMenuItemIcon(tmpItem, redhatIcon, pos);
					item.setActionCommand(mouseSyncModeNames[3]);
					item.addActionListener(menuListener);
					menu.add(item);
					btnGroup.add(item);
				}

				if (viewer.getRemoteClient().supports(26)) {
					tmpItem = (item = new JRadioButtonMenuItem("For IBM AIX", aixIcon));
					setMenuItemIcon(tmpItem, aixIcon, pos);
					item.setActionCommand(mouseSyncModeNames[4]);
					item.addActionListener(menuListener);
					menu.add(item);
					btnGroup.add(item);
				}
				if (isItemVisible(toolbarItems[i]))
					popupMenu.add(menu);
			} else if (toolbarItems[i].command.equalsIgnoreCase("Zoom")) {
				menu = setCompactLayout(viewer.isUndecoratedMode());
				menu.setText(Translator.getInstance().translate("Zoom"));
				setMenuItemIcon(menu, (toolbarItems[i].button).getIcon(), pos);
				if (isItemVisible(toolbarItems[i]))
					popupMenu.add(menu);
			} else if (toolbarItems[i].command.equalsIgnoreCase("TB_ChangePort")) {
				menu = viewer.buildConnectMenu(changePortButton.getIcon(), pos);
				if (menu != null) {
					menu.setText(Translator.getInstance().translate("Connect Port"));
					setMenuItemIcon(menu, (toolbarItems[i].button).getIcon(), pos);
					if (isItemVisible(toolbarItems[i]))
						popupMenu.add(menu);
				}
			} else if (toolbarItems[i].command.equalsIgnoreCase("PON")) {
				// Outlet control skips isItemVisible. It appears only while the power button is
				// enabled, meaning setOutletStatus reported outlets, and only when createPonMenu
				// returns a menu.
				if (toolbarItems[i].button.isEnabled()) {
					menu = createPonMenu();
					if (menu != null) {
						menu.setText("PON");
						setMenuItemIcon(menu, ponButton.getIcon(), pos);
						popupMenu.add(menu);
					}
				}
			} else {
				// The NumLock, CapsLock and ScrlLock entries all contain "Lock" and never get a
				// menu item. This check is case-sensitive.
				if (toolbarItems[i].button.getActionCommand().contains("Lock")) {
					continue;
				} else {
					// The item label is the button's tooltip, and its command repeats the button's
					// so menuListener treats both alike.
					tmpItem = (item = new JMenuItem(toolbarItems[i].button.getToolTipText(),
							toolbarItems[i].button.getIcon()));
					item.setActionCommand(toolbarItems[i].button.getActionCommand());
					item.addActionListener(menuListener);
					if (isItemVisible(toolbarItems[i]))
						popupMenu.add(item);
					setMenuItemIcon(tmpItem, toolbarItems[i].button.getIcon(), pos);
				}
				// Entries after MULTIVIEW in the table, such as Brightness, never reach the popup.
				if (toolbarItems[i].command.equalsIgnoreCase("MULTIVIEW"))
					break;
			}
		}

		// Exit is always the last item, whatever the host supports.
		tmpItem = (item = new JMenuItem("Exit"));
		item.setActionCommand("Exit");
		item.addActionListener(menuListener);
		popupMenu.add(item);
		setMenuItemIcon(tmpItem, exitIcon);
		AppRegistry.getInstance().getManager().registerMenu(popupMenu);
	}

	// Create cursor style menu items
	private JMenu createCursorMenu() {
		JMenuItem item;
		JMenu menu = new JMenu();
		ButtonGroup btnGroup = new ButtonGroup();

		item = new JRadioButtonMenuItem(Translator.getInstance().translate("Dual"), cursor1Icon);
		setMenuItemIcon(item, cursor1Icon);
		item.setActionCommand(cursorNames[0]);
		item.addActionListener(menuListener);
		btnGroup.add(item);
		menu.add(item);

		item = new JRadioButtonMenuItem(Translator.getInstance().translate("Crosshairs"), cursor2Icon);
		setMenuItemIcon(item, cursor2Icon);
		item.setActionCommand(cursorNames[1]);
		item.addActionListener(menuListener);
		btnGroup.add(item);
		menu.add(item);

		item = new JRadioButtonMenuItem(Translator.getInstance().translate("Single"), cursorIcon);
		setMenuItemIcon(item, cursorIcon);
		item.setActionCommand(cursorNames[2]);
		item.addActionListener(menuListener);

		// The Single item is built in every case but added only while the viewer's cursor is not
		// hidden.
		if (!viewer.isCursorHidden()) {
			btnGroup.add(item);
			menu.add(item);
		}

		AppRegistry.getInstance().getManager().registerMenu(menu);
		return menu;
	}

	// Create the zoom menu; in compact form only the 1:1 item is added
	JMenu setCompactLayout(boolean prompt) {
		JMenuItem item;
		JMenu menu = new JMenu("Zoom");
		menu.setIcon(zoomButton.getIcon());

		if (!prompt) {
			item = new JMenuItem("100%   ");
			item.setActionCommand("Zoom100");
			item.addActionListener(menuListener);
			setMenuItemIcon(item, (Icon) null);
			menu.add(item);

			item = new JMenuItem("75%   ");
			item.setActionCommand("Zoom75");
			item.addActionListener(menuListener);
			setMenuItemIcon(item, (Icon) null);
			menu.add(item);

			item = new JMenuItem("50%   ");
			item.setActionCommand("Zoom50");
			item.addActionListener(menuListener);
			setMenuItemIcon(item, (Icon) null);
			menu.add(item);

			item = new JMenuItem("25%   ");
			item.setActionCommand("Zoom25");
			item.addActionListener(menuListener);
			setMenuItemIcon(item, (Icon) null);
			menu.add(item);
		}

		item = new JCheckBoxMenuItem("1:1   ");
		item.setActionCommand("Zoomfix");
		item.addActionListener(menuListener);
		setMenuItemIcon(item, (Icon) null);
		menu.add(item);

		AppRegistry.getInstance().getManager().registerMenu(menu);
		return menu;
	}

	// /////////////////////////////////////////////////////////////////////
	// Setting module
	// /////////////////////////////////////////////////////////////////////
	// Set the mouse icon
	public void setCursorStyle(int cursorStyle) {
		// A style outside 0 to 2 keeps the current icon but is still reported to the listener.
		switch (cursorStyle) {
		case 0:
			cursorButton.setIcon(cursor1Icon);
			break;
		case 1:
			cursorButton.setIcon(cursor2Icon);
			break;
		case 2:
			cursorButton.setIcon(cursorIcon);
			break;
		}

		if (actionListener != null) {
			// The style rides in the event's modifiers field, and the id is 0 rather than
			// ACTION_PERFORMED.
			ActionEvent tmp_event = new ActionEvent(this, 0, "SetLocalCursor", cursorStyle);

			actionListener.actionPerformed(tmp_event);
		}
	}

	// Change the mouse synchronization mode; a negative mode toggles between automatic and manual
	private void changeMouseSyncMode(int mode) {
		// Toggling sends every automatic variant (1, 3, 4, 5, 6) to manual (2), and manual back to
		// 1. Modes 0 and 10 stay as they are. Example: AIX mode 5 becomes 2 on a button press, and
		// pressing again gives 1.
		if (mode < 0) {
			switch (mouseSyncMode) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
				mouseSyncMode = 2;
				break;
			case 2:
				mouseSyncMode = 1;
				break;
			}
		} else
			mouseSyncMode = mode;

		// The listener is told before the icon changes, with the mode in the event's modifiers.
		if (actionListener != null) {
			ActionEvent tmp_event = new ActionEvent(this, 0, "SendMouseSyncMode",
					mouseSyncMode);

			actionListener.actionPerformed(tmp_event);
		}

		updateMouseSyncIcon(mouseSyncMode);
	}

	// Get the mouse synchronization mode
	public int getMouseSyncMode() {
		return mouseSyncMode;
	}

	public void setPendingMouseSyncMode(int mode) {
		pendingMouseSyncMode = mode;
	}

	// Update the mouse synchronization mode
	public void updateMouseSyncIcon(int mode) {
		// The mode is stored even when no case matches. Unlike changeMouseSyncMode, this method
		// does not notify the listener.
		mouseSyncMode = mode;

		switch (mouseSyncMode) {
		// Mode 0 disables the button and records 2 as pending, which getEffectiveMouseSyncMode
		// uses while the mode stays 0.
		case 0:
			adjustMouseButton.setIcon(adjust0Icon);
			adjustMouseButton.setEnabled(false);
			pendingMouseSyncMode = 2;
			break;
		case 1:
			adjustMouseButton.setIcon(adjust1Icon);
			adjustMouseButton.setEnabled(true);
			break;
		case 2:
			adjustMouseButton.setIcon(adjust2Icon);
			adjustMouseButton.setEnabled(true);
			break;
		case 3:
			adjustMouseButton.setIcon(macIcon);
			adjustMouseButton.setEnabled(true);
			break;
		case 4:
			adjustMouseButton.setIcon(redhatIcon);
			adjustMouseButton.setEnabled(true);
			break;
		case 5:
			adjustMouseButton.setIcon(aixIcon);
			adjustMouseButton.setEnabled(true);
			break;
		case 6:
			adjustMouseButton.setIcon(macIcon);
			adjustMouseButton.setEnabled(true);
			break;
		case 10:
			adjustMouseButton.setIcon(adjust0Icon);
			adjustMouseButton.setEnabled(true);
			break;
		}
	}

	// Update menu item status information
	private void syncMenuItem(JButton source) {
		// The popup item is found through the button's action command. It takes the button's
		// enabled state and a rescaled copy of its icon.
		JMenuItem menuItem = findMenuItem(popupMenu, source.getActionCommand());
		if (menuItem != null) {
			menuItem.setEnabled(source.isEnabled());
			setMenuItemIcon(menuItem, source.getIcon());
		}
	}

	// Update the status of the menu item
	private void refreshMenuItemStates() {
		// Only these buttons are mirrored into the popup before it is shown.
		syncMenuItem(cursorButton);
		syncMenuItem(adjustMouseButton);
		syncMenuItem(vmediaButton);
		syncMenuItem(settingsButton);
		syncMenuItem(cursorButton);
	}

	// Update menu mark
	private void updateMenuChecks(JComponent menu) {
		JMenuItem menuItem;

		// The stored cursor mode must be 0 to 2, since it indexes cursorNames directly.
		int cursor = settings.getCursorMode();
		menuItem = findMenuItem(menu, cursorNames[cursor]);
		if (menuItem != null)
			menuItem.setSelected(true);

		// Only modes 1 to 6 have a menu entry, so modes 0 and 10 leave no sync item checked.
		if (mouseSyncMode >= 1 && mouseSyncMode <= ViewerToolbar.mouseSyncModeNames.length) {
			menuItem = findMenuItem(menu, ViewerToolbar.mouseSyncModeNames[mouseSyncMode - 1]);
			if (menuItem != null)
				menuItem.setSelected(true);
		}

		// All zoom marks are cleared first, so at most one percent item ends up checked. A scale
		// other than 25, 50, 75 or 100 leaves none of them checked.
		menuItem = findMenuItem(menu, "Zoom100");
		if (menuItem != null)
			menuItem.setSelected(false);

		menuItem = findMenuItem(menu, "Zoom75");
		if (menuItem != null)
			menuItem.setSelected(false);

		menuItem = findMenuItem(menu, "Zoom50");
		if (menuItem != null)
			menuItem.setSelected(false);

		menuItem = findMenuItem(menu, "Zoom25");
		if (menuItem != null)
			menuItem.setSelected(false);

		menuItem = findMenuItem(menu, "Zoomfix");
		if (menuItem != null)
			menuItem.setSelected(false);

		switch (settings.getScaleMode()) {
		case 25:
			menuItem = findMenuItem(menu, "Zoom25");
			if (menuItem != null)
				menuItem.setSelected(true);
			break;
		case 50:
			menuItem = findMenuItem(menu, "Zoom50");
			if (menuItem != null)
				menuItem.setSelected(true);
			break;
		case 75:
			menuItem = findMenuItem(menu, "Zoom75");
			if (menuItem != null)
				menuItem.setSelected(true);
			break;
		case 100:
			menuItem = findMenuItem(menu, "Zoom100");
			if (menuItem != null)
				menuItem.setSelected(true);
			break;
		}

		// 1:1 is checked whenever stretching is off, independent of the percent items.
		if (!settings.isStretch()) {
			menuItem = findMenuItem(menu, "Zoomfix");
			if (menuItem != null)
				menuItem.setSelected(true);
		}

		menuItem = findMenuItem(menu, "Gray");
		if (menuItem != null) {
			// The grayscale item is hidden while the viewer's virtual media info reports gray as
			// locked.
			if (viewer.getVmediaInfo().grayLocked != 0)
				menuItem.setVisible(false);
			else
				menuItem.setVisible(true);
		}
	}

	// Update the sound status according to the parameters
	public void updateSpeakerIcon(boolean active) {
		ImageIcon icon;
		String tip;

		// True selects the mute icon and false the on icon. The tooltip text is the same in both
		// cases.
		if (active) {
			icon = speakerMuteIcon;
			tip = "Speaker";
		} else {
			icon = speakerOnIcon;
			tip = "Speaker";
		}
		JMenuItem item = findMenuItem(popupMenu, "Sound");
		if (item != null)
			item.setIcon(icon);
		soundButton.setToolTipText(Translator.getInstance().translate(tip));
		soundButton.setIcon(icon);

		// A disabled speaker button always shows the mute icon, whatever active says.
		if (!soundButton.isEnabled()) {
			soundButton.setIcon(speakerMuteIcon);
		}
	}

	public boolean isMicrophoneOff() {
		// This compares references, so it returns true only while the exact micOffIcon instance is
		// set.
		if (micButton.getIcon() == micOffIcon)
			return true;
		return false;
	}

	// Set the status of the speaker
	public void setSpeakerState(int state) {
		// Without host feature 55, speaker state changes are ignored.
		if (!(viewer.getRemoteClient().supports(55))) {
			return;
		}
		if (state == 0) {
			// ImageIcon equality is reference identity. If the speaker shows the on icon, a click
			// is replayed to each of the button's listeners with its command before it is
			// disabled, so they see the same event a press would produce.
			if (soundButton.getIcon().equals(speakerOnIcon)) {
				ActionListener[] buttonListeners = soundButton.getActionListeners();
				ActionEvent e = null;

				if (buttonListeners != null) {
					e = new ActionEvent(soundButton, 0, soundButton.getActionCommand());

					for (int i = 0; i < buttonListeners.length; i++) {
						if (buttonListeners[i] != null)
							buttonListeners[i].actionPerformed(e);
					}
				}
			}
			soundButton.setEnabled(false);
		} else {
			soundButton.setEnabled(true);
		}
	}

	// Set the status of the microphone
	public void setMicrophoneState(int state) {
		ImageIcon icon = null;
		// State 0 disables the microphone. If it was on, the off icon is set and a click is
		// replayed to its listeners, the same way setSpeakerState does for the speaker.
		if (state == 0) {
			micButton.setEnabled(false);
			if (micButton.getIcon().equals(micOnIcon)) {
				micButton.setIcon(micOffIcon);
				ActionListener[] buttonListeners = micButton.getActionListeners();
				ActionEvent e = null;

				if (buttonListeners != null) {
					e = new ActionEvent(micButton, 0, micButton.getActionCommand());

					for (int i = 0; i < buttonListeners.length; i++) {
						if (buttonListeners[i] != null)
							buttonListeners[i].actionPerformed(e);
					}
				}

			}
			return;
		}

		micButton.setEnabled(true);

		boolean mon = false;

		// State 1 shows the off icon and any other nonzero state shows the on icon.
		if (state == 1)
			mon = true;

		// invokeAndWait cannot be called from the event thread, so the icon is set directly there.
		// From other threads, the caller blocks until MicStateTask runs with code 1 for off or 2
		// for on, and exceptions from the wait are dropped.
		if (SwingUtilities.isEventDispatchThread()) {
			if (mon)
				icon = micOffIcon;
			else
				icon = micOnIcon;
			micButton.setIcon(icon);
			JMenuItem item = findMenuItem(popupMenu, "Microphone");
			if (item != null)
				item.setIcon(icon);
			syncMenuItem(micButton);
		} else {
			int val = 1;

			if (mon)
				val = 1;
			else
				val = 2;
			try {
				SwingUtilities.invokeAndWait(new MicStateTask(this, val));
			} catch (InterruptedException x) {
			} catch (Exception exception) {
			}
		}

	}

	// Set the display status of the toolbar
	public void setDialogVisible(boolean visible) {

		// The dialog is created once and built only on first display. Hiding it keeps the instance
		// and restores the main panel at the viewer's size.
		if (visible) {
			if (dialog == null) {
				dialog = new ViewToolbar(this, actionListener);
			}

			if (!dialog.isInitialized()) {
				dialog.build();
			}
			showCustomPanel(dialog.getPanel());
		} else {
			restoreMainPanel(viewer.getSize());
		}
	}

	// Get the Toolbar object
	public ViewToolbar getDialog() {
		return dialog;
	}

	// Set the icon state of the cable length
	public void setCableLengthIcon(int length) {
		// 0xff disables the button. Codes 0 to 2 pick lineIcons[length], so 1 shows t_line1. Any
		// other value re-enables it and keeps the current icon.
		if (cat5Button != null) {
			cat5Button.setEnabled(true);
			if (length == 0xff) { // unsupported
				cat5Button.setEnabled(false);
			} else if (length >= 0 && length < 3) {
				cat5Button.setIcon(lineIcons[length]);
			}
		}
	}

	/**
	 * Returns 0 unless config feature 2017 is present and the cursor mode is 2. Otherwise it
	 * returns 1 when the effective mode is manual (2) and 2 for anything else. Example: mode 0
	 * with pending 2 gives 1, and mode 3 gives 2.
	 */
	public int getEffectiveMouseSyncMode() {
		if (!AppRegistry.getInstance().getConfig().supports(2017)) {
			return 0;
		}
		if (AppRegistry.getInstance().getStore().getCursorMode() != 2) { // Don't adjust the mouse
																			// mode for dual and
																			// cross
			return 0;
		}

		int mode = mouseSyncMode;
		if (mode == 0 && pendingMouseSyncMode != -1) {
			mode = pendingMouseSyncMode;
		}

		if (mode != 2) {
			return 2;
		}

		return 1;
	}

	public void setOutletStatus(PageTable status) {
		outletStatus = status;

		// status must not be null. Zero outlets disable the power button, which also keeps outlet
		// control out of the popup.
		if (outletStatus.size == 0)
			ponButton.setEnabled(false);
		else
			ponButton.setEnabled(true);
	}

	// Adds the power operations available for one outlet, judged from its status bits
	void addOutletItems(JMenu menu, int index) {
		// The checks run in this order. Bit 0x01 clear means an info item only, 0x20 means
		// pending, 0x80 means the outlet is on and offers Off and Reboot, and otherwise it offers
		// On. Example: 0x81 at index 2 gives "OPERATE_OF2" and "OPERATE_RT2". The info items get
		// no listener.
		if ((outletStatus.sizes[index] & 0x01) == 0) {
			JMenuItem item = new JMenuItem("Can not be operated from remote.", null);
			menu.add(item);
		} else if ((outletStatus.sizes[index] & 0x20) != 0) {
			JMenuItem item = new JMenuItem("Pending", null);
			menu.add(item);
		} else if ((outletStatus.sizes[index] & 0x80) != 0) {
			JMenuItem item = new JMenuItem("On=>Off", null);
			item.setActionCommand("OPERATE_OF" + index);
			item.addActionListener(menuListener);
			menu.add(item);

			item = new JMenuItem("On=>Reboot", null);
			item.setActionCommand("OPERATE_RT" + index);
			item.addActionListener(menuListener);
			menu.add(item);
		} else {
			JMenuItem item = new JMenuItem("Off=>On", null);
			item.setActionCommand("OPERATE_ON" + index);
			item.addActionListener(menuListener);
			menu.add(item);
		}
	}

	private JMenu createPonMenu() {
		int i;
		JMenuItem item;
		JMenu menuItem = null;

		JMenu menu = new JMenu();

		if (outletStatus == null)
			return null;

		// One submenu per outlet, named by the status table.
		for (i = 0; i < outletStatus.size; i++) {
			menuItem = new JMenu(outletStatus.getOutletName(i));
			addOutletItems(menuItem, i);
			menu.add(menuItem);
		}
		// The All submenu appears only with two or more outlets. Its commands end in "A", which
		// handleAction turns into outlet 0xff.
		if (i > 1) {
			menuItem = new JMenu("All");
			menu.add(menuItem);

			item = new JMenuItem("On", null);
			item.setActionCommand("OPERATE_ONA");
			item.addActionListener(menuListener);
			menuItem.add(item);

			item = new JMenuItem("Off", null);
			item.setActionCommand("OPERATE_OFA");
			item.addActionListener(menuListener);
			menuItem.add(item);

			item = new JMenuItem("Reboot", null);
			item.setActionCommand("OPERATE_RTA");
			item.addActionListener(menuListener);
			menuItem.add(item);
		}

		// With zero outlets nothing was added, so null is returned and callers show no menu.
		if (menu.getMenuComponentCount() == 0)
			return null;
		return menu;
	}

	// Disable the virtual media button when read-only
	void setVmediaEnabled(boolean readOnly) {
		// This can only disable the button. False leaves it as it is, and onDeviceStatusChanged
		// may enable it again.
		if (readOnly) {
			vmediaButton.setEnabled(false);
		}
	}

	// Show the multi-display item and refresh the toolbar
	public void showDetails() {
		// refreshState runs only when the flag actually changes, and it re-evaluates the MULTIVIEW
		// entry through isItemVisible.
		if (!detailsShown) {
			detailsShown = true;
			refreshState();
		}
	}

	// Hide the multi-display item and refresh the toolbar
	public void hideDetails() {
		if (detailsShown) {
			detailsShown = false;
			refreshState();
		}
	}

	// Set the screen mode icon
	void setScaleIcon(boolean full) {
		// True shows the restore icon, and false shows the normal window icon.
		if (full)
			(scaleButton).setIcon(scaleRestoreIcon);
		else
			(scaleButton).setIcon(scaleIcon);
	}

}
