/*
 * A non-modal Swing dialog that lists, edits, records, plays, imports and exports keyboard macros
 * held by HotkeyManager. It has three views, chosen by radio buttons: hotkeys, user macros and
 * system macros. configMode names the current view and recordState the current capture or playback
 * step; handleAction and buildKeys dispatch button command strings and switch both fields, while
 * the show*UI methods set which absolutely placed buttons are visible and enabled. One JTable
 * swaps between MacroTableModel for the macro lists and KeyEventTableModel for one macro's event
 * sequence, with columns built by hand from the static columnVisibility flags. Import and export
 * use a big-endian file closed by a byte-sum checksum.
 */
package com.jalvoro.javaclient;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class MacroDialog extends JDialog {
	/**
	 * Written and checked as the second int of an exported file; the constructor replaces it with
	 * the value returned by device command 9, so a file imports only where that command returns
	 * the same value.
	 */
	static int fileMagic = 1129205057; // magic prefix for macro file

	/**
	 * The three lists below are fetched from this shared manager once in the constructor and are
	 * then changed directly by add and delete.
	 */
	HotkeyManager macroManager;
	Vector macroList;
	Vector hotkeyList;
	Vector systemMacroList;
	/**
	 * The list that deleteSelected, editMacro and the Record command take rows from; ConfigMacro
	 * points it at macroList and ConfigServer at systemMacroList.
	 */
	Vector activeList = null;
	Macro editingMacro; // the macro being edited
	Vector editEvents; // working copy of editing macro code sequence
	Vector savedEvents; // saved code sequence of editing macro

	int recordState = 0; // 0 - not recording, 1 - recording, 2 - playing, 3 - set hotkey

	int configMode = 1; // 0 - user macro, 1 - hotkeys, 2 - system macro
	int buttonState = 0;
	long lastEventTime; // timestamp of last recorded event
	/**
	 * -1 means not yet seeded; addMacro then starts it at the list size and keeps counting up
	 * across calls, so generated names are not reused while this dialog lives.
	 */
	int userMacroCounter = -1;
	/**
	 * Same scheme as userMacroCounter, for the system macro list.
	 */
	int systemMacroCounter = -1;

	public LinkedList queue = new LinkedList();

	public JPopupMenu playMenu = new JPopupMenu();

	/**
	 * Created lazily by Record or HideWin and reused afterwards.
	 */
	RecordWindow recordWindow;
	public int playCount = 0;

	int pendingSteps = 0;
	int lastRow = 0;
	int modeFlags = 0;

	/**
	 * The table alternates between these two models: macroTableModel shows the current macro list,
	 * eventTableModel the events of the macro being edited.
	 */
	protected MacroTableModel macroTableModel;
	protected KeyEventTableModel eventTableModel;

	JTable macroTable = new JTable();

	JScrollPane tableScroll = new JScrollPane(macroTable);

	JFrame ownerFrame = new JFrame();

	JButton playButton = new JButton("Play");
	JButton playOptionsButton = new JButton(">");
	JButton insertButton = new JButton("Insert");
	JButton removeButton = new JButton("Remove");
	JButton recordButton = new JButton("Record");
	JButton addButton = new JButton("Add");
	JButton deleteButton = new JButton("Delete");
	JButton resetButton = new JButton("Reset");
	JButton editButton = new JButton("Edit");
	JButton setHotkeyButton = new JButton("Set Hotkey");
	JButton importButton = new JButton("Import");
	JButton exportButton = new JButton("Export");
	JButton searchButton = new JButton("Search");
	JButton saveButton = new JButton("Save");
	JButton cancelButton = new JButton("Cancel");
	JButton moveUpButton = new JButton("Move Up");
	JButton moveDownButton = new JButton("Move Down");
	JButton hideButton = new JButton("Hide Window");
	JButton continueButton = new JButton("Continue");
	JButton exitButton = new JButton("Exit");
	JButton pauseButton = new JButton("Pause");
	JButton clearButton = new JButton("Clear");
	JButton doneButton = new JButton("Done");

	JLabel statusLabel = new JLabel("");
	JLabel searchLabel = new JLabel("Search");

	JRadioButton byNameRadio = new JRadioButton("By Name ", true);
	JRadioButton byKeyRadio = new JRadioButton("By Key ", false);
	JRadioButton userMacrosRadio = new JRadioButton("User Macros", false);
	JRadioButton hotkeysRadio = new JRadioButton("Hotkeys", true);
	JRadioButton systemMacrosRadio = new JRadioButton("System Macros", false);

	JTextField searchField = new JTextField();
	JScrollPane tableHolder = new JScrollPane();

	ActionListener recordListener;
	ActionListener buttonListener;
	KeyListener globalKeyListener;
	KeyListener tableKeyListener;
	boolean initialized = true;
	/**
	 * Static, so it is shared by every dialog instance; buildColumnRange and setupColumns
	 * overwrite all six flags before each rebuild, and each index is a MacroTableModel column
	 * number.
	 */
	static boolean columnVisibility[] = { true, true, true, true, true, true };
	/**
	 * Set when the system macro list is added to, deleted from, edited or recorded into;
	 * pushSystemMacros sends the list to the device and clears it.
	 */
	boolean macrosChanged = false;
	ViewerWindow mainFrame;

	/**
	 * Builds the dialog, hooks its key listeners into the main window and places it relative to
	 * that window; the device's answers then decide the file prefix and which view radios stay
	 * visible.
	 */
	public MacroDialog(ViewerWindow oFrame) {
		super(oFrame, Localizer.getInstance().translate("Macros"), false);

		mainFrame = oFrame;
		macroManager = HotkeyManager.getInstance();

		// The table opens in hotkey view (configMode 1, hotkeysRadio selected), so the model
		// starts on hotkeyList even though activeList starts on macroList.
		hotkeyList = macroManager.getPrimaryEntries();
		macroList = macroManager.getSecondaryEntries();
		systemMacroList = macroManager.getSystemMacros();
		activeList = macroList; // default
		macroTableModel = new MacroTableModel(this);
		eventTableModel = new KeyEventTableModel();
		macroTableModel.setMacros(hotkeyList);

		recordListener = new PrimaryActionListener(this);
		buttonListener = new SecondaryActionListener(this);
		globalKeyListener = new RecordKeyListener(this);
		tableKeyListener = new MacroTableKeyListener(this);

		// The global key listener is installed on the main window's keyboard handler, so keys
		// typed in the main window are handled by it, not only keys typed in the dialog.
		mainFrame.getKeyboardHandler().setKeyListener(globalKeyListener);
		macroTable.addKeyListener(tableKeyListener);

		// initComponents sets bounds, listeners and the first hotkey columns; the components are
		// placed in the content pane afterwards by addComponents.
		initComponents();
		// Closing through the title bar does not close the dialog by itself;
		// MainWindowCloseListener, added below, receives the event.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		getContentPane().add(tableHolder);
		setResizable(false);
		setSize(550, 390);
		Rectangle rm = mainFrame.getBounds();
		// Example: main window at x 100 with width 1280 gives 1280 - 460 - 100 - 20 = 700; at y 50
		// with height 800 gives 800 - 420 - 50 - 80 = 250.
		int x = rm.width - 460 - rm.x - 20;
		int y = rm.height - 420 - rm.y - 80;
		// A negative result, as on a small main window, is clamped to the screen origin.
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		this.setLocation(new Point(x, y));
		addWindowListener(new MainWindowCloseListener(this));

		addComponents();

		AppContext.getInstance().getStore().refresh(this);
		// Replaces the static file prefix with the result of command 9 before any import or export
		// can run.
		fileMagic = mainFrame.getCommandSender().sendCommand(9, (AudioFrame) null);

		// if device doesn't support system macros, hide system macros button
		if (!mainFrame.getCommandSender().isSupported(9)) {
			systemMacrosRadio.setVisible(false);
		}
		// Likewise the user macro view is hidden when command 16 is unsupported.
		if (!mainFrame.getCommandSender().isSupported(16)) {
			userMacrosRadio.setVisible(false);
		}

		hotkeysRadio.requestFocus();
	}

	/**
	 * Translates every hotkey name in place through Localizer and always returns 0; a second call
	 * translates the already translated names again.
	 */
	public int localizeMacroNames() {
		for (int i = 0; i < hotkeyList.size(); i++) {
			Macro m = (Macro) hotkeyList.get(i);
			m.name = Localizer.getInstance().translate(m.name);
		}

		return 0;
	}

	/**
	 * Appends a new macro named NewMacroN to the user or system list, depending on configMode,
	 * then selects its row and opens the name cell for editing with the text selected. In hotkey
	 * mode (configMode 1) no macro is added.
	 */
	public void addMacro() {
		macroTable.getSelectedRow();
		// Taken before the add, so it equals the index of the row about to be appended; with 3
		// rows the new one is row 3.
		int newIndex = macroTableModel.getRowCount();
		Macro m = new Macro();
		int macroCount;
		if (configMode == 0) { // user macro
			if (userMacroCounter == -1) {
				userMacroCounter = macroList.size();
			}

			// Example: 3 user macros, one already named NewMacro3; the counter starts at 3,
			// NewMacro3 is a duplicate, NewMacro4 is taken and the counter ends at 5.
			do {
				m.name = "NewMacro" + userMacroCounter;
				userMacroCounter++;
			} while (macroManager.hasDuplicateName(macroList, m, m.name));

			macroList.add(m);
			// User macro changes are reported to the manager through markDirty, whereas system
			// macro changes only set macrosChanged for the next pushSystemMacros.
			macroManager.markDirty();
		} else if (configMode == 2) { // system macro
			// System macros are capped by the device tag's maximum connection count; at the cap a
			// message is shown and nothing is added.
			macroCount = AppContext.getInstance().getDeviceTag().getMaxConnections();
			if (systemMacroList.size() >= macroCount) {
				AppUtils.showMessage(this, "System Macro Max Number is " + macroCount, "Message",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (systemMacroCounter == -1) {
				systemMacroCounter = systemMacroList.size();
			}

			do {
				m.name = "NewMacro" + systemMacroCounter;
				systemMacroCounter++;
			} while (macroManager.hasDuplicateName(systemMacroList, m, m.name));

			systemMacroList.add(m);
			macrosChanged = true;
		}

		macroTableModel.fireTableDataChanged();
		macroTable.setRowSelectionInterval(newIndex, newIndex);
		// View column 0 is the first visible column, model column 2 (the name) in both the user
		// and the system layout, and its editor is a JTextField; that is what makes the cast below
		// hold.
		macroTable.editCellAt(newIndex, 0);
		JTextField f = (JTextField) macroTable.getEditorComponent();
		f.selectAll();
		f.requestFocus();
		return;
	}

	/**
	 * Removes every selected row from activeList, then selects the row that took the place of the
	 * topmost removed one, or the new last row.
	 */
	public void deleteSelected() {
		int rows[] = macroTable.getSelectedRows();
		int lastRemoved = 0;
		int i = rows.length - 1;
		int selectRow;
		// Rows are sorted and removed from the highest index down, so each removal leaves the
		// lower, still pending indices unchanged.
		Arrays.sort(rows);
		Vector v = activeList;
		if (configMode == 2) {
			macrosChanged = true;
		}
		if (configMode == 0) { // user macro
			macroManager.markDirty();
		}
		// Each view row is mapped to its model row before removal; since the loop runs downward,
		// lastRemoved ends as the smallest selected row.
		for (; i >= 0; i--) {
			v.removeElementAt(macroTableModel.toModelRow(rows[i]));
			lastRemoved = rows[i];
		}
		macroTableModel.fireTableDataChanged();
		// Example: 6 rows with rows 2 and 5 selected leave 4 rows and select row 2; with rows 4
		// and 5 selected, lastRemoved is 4, beyond the new last row, so row 3 is selected.
		selectRow = (lastRemoved > macroTableModel.getRowCount() - 1) ? (macroTableModel.getRowCount() - 1)
				: lastRemoved;
		// With an empty list selectRow is -1 and no selection is set.
		if (selectRow >= 0) {
			macroTable.setRowSelectionInterval(selectRow, selectRow);
		}

		macroManager.refresh();
	}

	/**
	 * Switches the table to the event view for one macro: its events go into KeyEventTableModel, a
	 * copy goes into savedEvents for Edit_Cancel, and the buttons switch to their Edit_ commands.
	 */
	public void editMacro(int viewModelRow) {
		editingMacro = (Macro) activeList.get(macroTableModel.toModelRow(viewModelRow));
		editEvents = editingMacro.getMacroEvents();
		savedEvents = new Vector(editEvents);

		eventTableModel.setRows(editEvents);
		macroTable.setModel(eventTableModel);
		buildEventColumns();

		showEventEditUI();
		statusLabel.setText("Edit Mode......");
		if (configMode == 2) {
			macrosChanged = true;
		}
	}

	/**
	 * Central dispatcher for the dialog's command strings, compared without regard to case.
	 * Several branches call it again with a made-up event, for example to cancel a pending
	 * recording before changing view.
	 */
	void handleAction(ActionEvent e) {
		// Each action first turns off the key hook and points it back at the main window, ending
		// any capture set up by SetHK; SetHK turns it back on below.
		if (mainFrame.hasHook()) {
			mainFrame.getKeyHook().setKeyHook(false);
			mainFrame.getKeyHook().setHookComponent(mainFrame);
		}
		if (e.getActionCommand().equalsIgnoreCase("Record")) {
			if (recordWindow == null) {
				recordWindow = new RecordWindow(mainFrame, recordListener);
			}
			int row = macroTable.getSelectedRow();
			// With no row selected, a new macro is created and selected first, so the recording
			// has a target.
			if (row < 0) {
				addMacro();
				row = macroTable.getSelectedRow();
			}
			int m = macroTableModel.toModelRow(row);
			if (m >= 0) {
				editingMacro = (Macro) activeList.get(m);
				editEvents = editingMacro.getMacroEvents();
				// The old events are kept in savedEvents before the live list is cleared, so the
				// record window's Cancel can put them back.
				savedEvents = new Vector(editEvents);
				editEvents.clear();

				recordWindow.setVisible(true);
				recordWindow.setTitle(Localizer.getInstance().translate("MacroKey"));
				recordWindow.recordButton.setText(Localizer.getInstance().translate("Pause"));
				recordWindow.showButton.setText(Localizer.getInstance().translate("Show"));
				// The dialog hides while recording; lastEventTime is reset so the first recorded
				// delay is measured from this moment.
				setVisible(false);
				recordState = 1;
				lastEventTime = System.currentTimeMillis();
			}
			if (configMode == 2) {
				macrosChanged = true;
			}
			// Hotkey handling in the manager is switched off while recording and switched back on
			// by Done, Cancel or closeEditor.
			macroManager.setEnabled(false);
			mainFrame.requestFocus();
		} else if (e.getActionCommand().equalsIgnoreCase("PlayOpt")) {
			playMenu.show(this, (int) playOptionsButton.getLocation().getX(),
					(int) playOptionsButton.getLocation().getY());
		} else if (e.getActionCommand().equalsIgnoreCase("Play")) {
			// The plain Play button passes 100 as the playback argument, while the popup items
			// pass 0 and 1.
			playMacro(100);
		} else if (e.getActionCommand().equalsIgnoreCase("Addlist")) {
			addMacro();
		} else if (e.getActionCommand().equalsIgnoreCase("DeleteList")) {
			deleteSelected();
		} else if (e.getActionCommand().equalsIgnoreCase("EditList")) {
			int row = macroTable.getSelectedRow();
			if (row >= 0) {
				editMacro(row);
			}
		} else if (e.getActionCommand().equalsIgnoreCase("SetHK")) {
			int row = macroTable.getSelectedRow();
			// Unlike Record, the list here is picked from configMode rather than from activeList.
			int m = macroTableModel.toModelRow(row);
			if (m >= 0) {
				Vector v;
				if (configMode == 0) {
					v = macroList;
				} else if (configMode == 2) {
					v = systemMacroList;
				} else {
					v = hotkeyList;
				}
				editingMacro = (Macro) v.get(m);
				// The hotkey list is copied and cleared, and recordState 3 marks that typed keys
				// now form the new hotkey until Save or Cancel.
				editEvents = editingMacro.getHotkeys();
				savedEvents = new Vector(editEvents);
				editEvents.clear();
				recordState = 3;

				showHotkeyEditUI();

				macroTable.requestFocus();

				// route keystrokes to the macro table while the hotkey is being set
				if (mainFrame.hasHook()) {
					mainFrame.getKeyHook().setHookComponent(macroTable);
					mainFrame.getKeyHook().setKeyHook(true);
				}
			}
		} else if (e.getActionCommand().equalsIgnoreCase("ImportList")) {
			importMacros();
		} else if (e.getActionCommand().equalsIgnoreCase("ExportList")) {
			exportMacros();
		} else if (e.getActionCommand().equalsIgnoreCase("SearchList")) {
			searchMacros();
		} else if (e.getActionCommand().equalsIgnoreCase("ConfigMacro")) {
			activeList = macroList;
			// Pending system macro edits are sent to the device before leaving the system view.
			if (configMode == 2) { // system macros
				pushSystemMacros();
			}
			if (configMode != 0) {
				// A hotkey capture or recording in progress is cancelled through the Cancel
				// branch, so the macro gets its saved sequence back before the view changes.
				if (recordState == 3 || recordState == 1) {
					handleAction(new ActionEvent(this, 0, "Cancel"));
				}
				macroTable.setModel(macroTableModel);
				configMode = 0;
				macroTableModel.setEditable(true);
				// The user view shows model columns 2 to 5 and allows editing.
				buildColumnRange(macroTable, 2, 6);
				macroTableModel.setMacros(macroList);
				macroTable.setModel(macroTableModel);
				showMacroConfigUI();
			}
		} else if (e.getActionCommand().equalsIgnoreCase("ConfigHotkey")) {
			// As in ConfigMacro, pending system macro edits are sent first.
			if (configMode == 2) { // system macros
				pushSystemMacros();
			}
			if (configMode != 1) {
				macroTable.setModel(macroTableModel);
				macroTableModel.setEditable(false);
				// The hotkey view shows model columns 1 to 3 and is read-only.
				buildColumnRange(macroTable, 1, 4);
				configMode = 1;
				macroTableModel.setMacros(hotkeyList);
				macroTable.setModel(macroTableModel);
				showHotkeyConfigUI();
			}
		} else if (e.getActionCommand().equalsIgnoreCase("ConfigServer")) {
			activeList = systemMacroList;

			if (configMode != 2) {
				if (recordState == 3 || recordState == 1) {
					handleAction(new ActionEvent(this, 0, "Cancel"));
				}
				configMode = 2;

				macroTableModel.setEditable(true);
				macroTable.setModel(macroTableModel);
				setupColumns(macroTable);
				// The local system list is emptied before command 3 is sent to the device, so the
				// table starts empty in this view.
				systemMacroList.clear();
				macroTableModel.setMacros(systemMacroList);
				macroTable.setModel(macroTableModel);
				showServerConfigUI();
				mainFrame.getCommandSender().sendCommand(3, (AudioFrame) null);
			}
		} else if (e.getActionCommand().equalsIgnoreCase("MoveUp")) {
			moveRow(-1);
		} else if (e.getActionCommand().equalsIgnoreCase("MoveDown")) {
			moveRow(1);
		} else if (e.getActionCommand().equalsIgnoreCase("PLAY_DIRECT")) {
			playMacro(0);
		} else if (e.getActionCommand().equalsIgnoreCase("PLAY_WITH_TIME")) {
			playMacro(1);
		} else if (e.getActionCommand().equalsIgnoreCase("PLAY_WITH_KBMS_TIME")) {
			playMacro(2);
		} else if (e.getActionCommand().equalsIgnoreCase("Exit")) {
			// Exit goes through closeEditor, which also re-enables the manager and pushes system
			// macros.
			closeEditor();
		} else if (e.getActionCommand().equalsIgnoreCase("HideWin")) {
			if (recordWindow == null) {
				recordWindow = new RecordWindow(mainFrame, recordListener);
			}
			// The record window's toggle text must match recordState, because buildKeys chooses
			// between record and pause by comparing that text.
			if (recordState == 0) {
				recordWindow.recordButton.setText(Localizer.getInstance().translate("Record"));
			} else {
				recordWindow.recordButton.setText(Localizer.getInstance().translate("Pause"));
			}
			recordWindow.setVisible(true);
			this.setVisible(false);
		} else if (e.getActionCommand().equalsIgnoreCase("Cancel")) {
			if (configMode == 1) {
				showHotkeyConfigUI();
			} else if (configMode == 0) {
				showMacroConfigUI();
			} else if (configMode == 2) {
				showServerConfigUI();
			}

			// recordState 1 means events were being recorded, so the events are restored; any
			// other state is treated as a hotkey capture and the hotkeys are restored.
			if (recordState == 1) {
				editingMacro.setMacroEvents(savedEvents);
			} else {
				editEvents = editingMacro.getHotkeys();
				editingMacro.setHotkeys(savedEvents);
			}
			recordState = 0;

			int row = macroTable.getSelectedRow();
			if (row >= 0) {
				macroTableModel.fireTableRowsUpdated(row, row);
			}
		} else if (e.getActionCommand().equalsIgnoreCase("Save")) {
			// On a hotkey conflict a message is shown, the newly typed keys are cleared and
			// recordState stays 3, so the user can type another hotkey.
			if (macroManager.conflictsAnywhere(editingMacro)) {
				showHotkeyConflict(this, editingMacro);
				editEvents.clear();
				macroTable.requestFocus();
				return;
			}

			if (configMode == 1) {
				showHotkeyConfigUI();
			} else if (configMode == 0) {
				showMacroConfigUI();
			} else if (configMode == 2) {
				showServerConfigUI();
			}

			recordState = 0;
			macroManager.refresh();
		} else if (e.getActionCommand().equalsIgnoreCase("Clear")) {
			// Empties the list being edited (the hotkeys during SetHK) without touching
			// savedEvents, so Cancel can still restore it.
			editEvents.clear();
			int row = macroTable.getSelectedRow();
			if (row >= 0) {
				macroTableModel.fireTableRowsUpdated(row, row);
			}
			macroTable.requestFocus();
		} else if (e.getActionCommand().equalsIgnoreCase("Reset")) {
			int row = macroTable.getSelectedRow();
			// With no selection, -1 is passed so the manager resets all entries; otherwise the
			// selected view row index is passed as is.
			if (row == -1) {
				macroManager.resetEntries(-1);
			} else {
				macroManager.resetEntries(row);
			}
			macroTableModel.fireTableDataChanged();
			macroManager.refresh();
		} else if (e.getActionCommand().equalsIgnoreCase("Edit_Cancel")) {
			// Puts back the event sequence saved when editing began, then returns to the list view
			// and rebuilds its columns.
			editEvents = editingMacro.getHotkeys();
			editingMacro.setMacroEvents(savedEvents);
			recordState = 0;

			macroTable.setModel(macroTableModel);
			if (configMode == 0) {
				showMacroConfigUI();
				buildColumnRange(macroTable, 2, 6);
			} else if (configMode == 2) { // system macro
				showServerConfigUI();
				setupColumns(macroTable);
			}
		} else if (e.getActionCommand().equalsIgnoreCase("Edit_Save")) {
			// The edits already sit in the macro's event list, so saving only leaves edit mode;
			// only the user view refreshes the manager.
			recordState = 0;

			macroTable.setModel(macroTableModel);
			if (configMode == 0) {
				macroManager.refresh();
				showMacroConfigUI();
				buildColumnRange(macroTable, 2, 6);
			} else if (configMode == 2) { // system macro
				showServerConfigUI();
				setupColumns(macroTable);
			}
		} else if (e.getActionCommand().equalsIgnoreCase("Edit_Record")) {
			// Starts or resumes recording into the event list being edited; focus goes to the main
			// window, where the global key listener is installed.
			recordState = 1;
			showRecordingUI();
			lastEventTime = System.currentTimeMillis();
			mainFrame.requestFocus();
		} else if (e.getActionCommand().equalsIgnoreCase("Edit_Pause")) {
			recordState = 0;
			showPausedUI();
		}
		// Every action ends with a store refresh of the dialog, the recursive calls included.
		AppContext.getInstance().getStore().refresh(this);
	}

	/**
	 * Sends the system list with command 4 when either flag marks a change. By Java precedence the
	 * test reads (configMode 2 and model modified) or macrosChanged, so a change flagged earlier
	 * is sent even from another view. Both flags are cleared after sending.
	 */
	private void pushSystemMacros() {
		if ((configMode == 2) && macroTableModel.isModified() || macrosChanged) {
			AudioFrame rc = new AudioFrame();
			rc.macros = macroManager.getSystemMacros();
			mainFrame.getCommandSender().sendCommand(4, rc);
			macrosChanged = false;
			macroTableModel.clearModified();
		}
	}

	/**
	 * Leaves the dialog: ends any recording, re-enables the manager, sends pending system macro
	 * changes and hides. If the user or system view was showing, the hotkey radio is selected and
	 * ConfigHotkey is run, so the dialog reopens in hotkey view.
	 */
	final void closeEditor() {
		recordState = 0;
		macroManager.setEnabled(true);
		pushSystemMacros();
		this.setVisible(false);
		if (systemMacrosRadio.isSelected() || userMacrosRadio.isSelected()) {
			hotkeysRadio.setSelected(true);
			handleAction(new ActionEvent(hotkeysRadio, ActionEvent.ACTION_FIRST, "ConfigHotkey"));
		}
		mainFrame.requestFocus();
	}

	/**
	 * Handles the commands coming from the record window while the dialog itself is hidden.
	 */
	void buildKeys(ActionEvent e) {
		if (e.getActionCommand().equalsIgnoreCase("RecordControl")) {
			JButton b = (JButton) e.getSource();
			// The button text is the state: when it reads the translated Record, recording starts
			// and the text becomes Pause; otherwise recording pauses and the text goes back to
			// Record.
			if (b.getText().equalsIgnoreCase(Localizer.getInstance().translate("Record"))) {
				b.setText(Localizer.getInstance().translate("Pause"));
				showRecordingUI();
				recordState = 1;
				lastEventTime = System.currentTimeMillis();
			} else {
				b.setText(Localizer.getInstance().translate("Record"));
				showPausedUI();
				recordState = 0;
			}
		} else if (e.getActionCommand().equalsIgnoreCase("Done")) {
			// Done keeps whatever was recorded, returns the table to the macro model with the
			// current view's columns and shows the dialog again.
			recordState = 0;
			recordWindow.setVisible(false);
			macroTable.setModel(macroTableModel);
			if (configMode == 0) {
				buildColumnRange(macroTable, 2, 6);
				macroManager.refresh();
				showMacroConfigUI();
			} else if (configMode == 2) {
				setupColumns(macroTable);
				showServerConfigUI();
			}
			this.setVisible(true);
			macroManager.setEnabled(true);
		} else if (e.getActionCommand().equalsIgnoreCase("Cancel")) {
			recordState = 0;
			macroTable.setModel(macroTableModel);

			if (configMode == 0) {
				buildColumnRange(macroTable, 2, 6);
			} else if (configMode == 2) {
				setupColumns(macroTable);
			}

			// Cancel puts the saved events back by assigning the macro's field directly.
			editingMacro.macroEvents = savedEvents;
			recordWindow.setVisible(false);
			this.setVisible(true);
			macroManager.setEnabled(true);
		} else if (e.getActionCommand().equalsIgnoreCase("Show")) {
			// Show brings the dialog back in event-edit mode for the selected row by running the
			// dialog's own EditList and Edit_Record commands, then hides the record window.
			handleAction(new ActionEvent(this, 0, "EditList"));
			handleAction(new ActionEvent(this, 0, "Edit_Record"));
			if (recordState == 0) {
				handleAction(new ActionEvent(this, 0, "Edit_Pause"));
			}
			recordWindow.setVisible(false);
			this.setVisible(true);
		}
	}

	/**
	 * Replaces all table columns with one per KeyEventTableModel column, which is needed because
	 * automatic column creation is off; columns are removed from the last down, so each index
	 * stays valid.
	 */
	public void buildEventColumns() {
		for (int i = macroTable.getColumnModel().getColumnCount(); i > 0; i--) {
			macroTable.removeColumn(macroTable.getColumnModel().getColumn(i - 1));
		}

		for (int i = 0; i < KeyEventTableModel.COLUMNS.length; i++) {
			TableColumn column = new TableColumn(i, KeyEventTableModel.COLUMNS[i].width);
			macroTable.addColumn(column);
		}

	}

	/**
	 * Sets up the table, the play popup, the button groups and the absolute bounds, then gives
	 * each control an action command that matches a branch of handleAction.
	 */
	void initComponents() {
		macroTable.getTableHeader().setReorderingAllowed(false);
		// With automatic creation off, the only columns are those added by buildColumns and
		// buildEventColumns; the first build shows the hotkey columns 1 to 3.
		macroTable.setAutoCreateColumnsFromModel(false);
		macroTable.setModel(macroTableModel);
		buildColumnRange(macroTable, 1, 4);

		macroTable.getTableHeader().setUpdateTableInRealTime(false);
		tableHolder.setSize(550, 150);
		tableHolder.getViewport().add(macroTable);
		tableHolder.setBounds(10, 45, 350, 260);
		// The popup offers two playback modes, whose commands map to playMacro(0) and playMacro(1)
		// in handleAction.
		JMenuItem s = new JMenuItem(Localizer.getInstance().translate("Play Without Wait"));
		s.addActionListener(buttonListener);
		s.setActionCommand("PLAY_DIRECT");
		playMenu.add(s);
		s = new JMenuItem(Localizer.getInstance().translate("Play With Time Control"));
		s.addActionListener(buttonListener);
		s.setActionCommand("PLAY_WITH_TIME");
		playMenu.add(s);

		DefaultListSelectionModel dlsm = new DefaultListSelectionModel();
		dlsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dlsm.setLeadAnchorNotificationEnabled(false);
		tableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		tableScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		tableScroll.setVisible(true);
		tableScroll.setVisible(true);
		exportButton.setToolTipText(Localizer.getInstance().translate("Export a Macro"));

		statusLabel.setText("");

		// Two groups make the search-type radios and the three view radios mutually exclusive.
		ButtonGroup bg1 = new ButtonGroup();
		bg1.add(byNameRadio);
		bg1.add(byKeyRadio);
		ButtonGroup bg = new ButtonGroup();
		bg.add(hotkeysRadio);
		bg.add(userMacrosRadio);
		bg.add(systemMacrosRadio);
		Insets insets = new Insets(0, 0, 0, 0);
		moveUpButton.setMargin(insets);
		recordButton.setMargin(insets);
		playOptionsButton.setMargin(insets);
		playButton.setMargin(insets);
		removeButton.setMargin(insets);
		insertButton.setMargin(insets);
		continueButton.setMargin(insets);
		hideButton.setMargin(insets);
		pauseButton.setMargin(insets);
		doneButton.setMargin(insets);
		setHotkeyButton.setMargin(insets);
		clearButton.setBounds(370, 237, 110, 25);
		clearButton.setMargin(insets);
		cancelButton.setMargin(insets);
		moveDownButton.setMargin(insets);

		hotkeysRadio.setBounds(20, 20, 110, 25);
		userMacrosRadio.setBounds(140, 20, 150, 25);
		systemMacrosRadio.setBounds(290, 20, 150, 25);
		statusLabel.setBounds(440, 20, 200, 25);
		searchLabel.setBounds(10, 305, 120, 25);
		byNameRadio.setBounds(130, 305, 120, 25);
		byKeyRadio.setBounds(250, 305, 120, 25);
		searchField.setBounds(10, 332, 256, 25);
		searchButton.setBounds(270, 332, 90, 25);
		searchButton.setMargin(insets);
		exitButton.setMargin(insets);

		// Several buttons share one bounds slot, such as Record and Done at y 77 or Add, Pause and
		// Continue at y 109; the show*UI methods choose which of them are visible, and some move
		// Save, Cancel and Clear at run time.
		playButton.setBounds(370, 45, 90, 25);
		playOptionsButton.setBounds(460, 45, 20, 25);
		recordButton.setBounds(370, 77, 110, 25);
		doneButton.setBounds(370, 77, 110, 25);
		pauseButton.setBounds(370, 109, 110, 25);
		addButton.setBounds(370, 109, 110, 25);
		continueButton.setBounds(370, 109, 110, 25);
		deleteButton.setBounds(370, 141, 110, 25);
		editButton.setBounds(370, 173, 110, 25);
		resetButton.setBounds(370, 173, 110, 25);
		saveButton.setBounds(370, 173, 110, 25);
		cancelButton.setBounds(370, 205, 110, 25);
		setHotkeyButton.setBounds(370, 205, 110, 25);
		importButton.setBounds(370, 237, 110, 25);
		exportButton.setBounds(370, 269, 110, 25);
		moveUpButton.setBounds(370, 237, 110, 25);
		moveDownButton.setBounds(370, 269, 110, 25);
		hideButton.setBounds(370, 141, 110, 25);
		exitButton.setBounds(370, 332, 110, 25);

		// The dialog starts in the hotkey layout, to match configMode 1.
		showHotkeyConfigUI();

		macroTable.getTableHeader().addMouseListener(new MacroTableMouseListener(this));
		userMacrosRadio.addActionListener(buttonListener);
		userMacrosRadio.setActionCommand("ConfigMacro");

		hotkeysRadio.addActionListener(buttonListener);
		hotkeysRadio.setActionCommand("ConfigHotkey");

		systemMacrosRadio.addActionListener(buttonListener);
		systemMacrosRadio.setActionCommand("ConfigServer");

		moveUpButton.addActionListener(buttonListener);
		moveUpButton.setActionCommand("MoveUp");

		moveDownButton.addActionListener(buttonListener);
		moveDownButton.setActionCommand("MoveDown");

		playOptionsButton.addActionListener(buttonListener);
		playOptionsButton.setActionCommand("PlayOpt");

		playButton.addActionListener(buttonListener);
		playButton.setActionCommand("Play");

		addButton.addActionListener(buttonListener);
		addButton.setActionCommand("Addlist");

		deleteButton.addActionListener(buttonListener);
		deleteButton.setActionCommand("DeleteList");

		recordButton.addActionListener(buttonListener);
		recordButton.setActionCommand("Record");

		editButton.addActionListener(buttonListener);
		editButton.setActionCommand("EditList");

		setHotkeyButton.addActionListener(buttonListener);
		setHotkeyButton.setActionCommand("SetHK");

		importButton.addActionListener(buttonListener);
		importButton.setActionCommand("ImportList");

		exportButton.addActionListener(buttonListener);
		exportButton.setActionCommand("ExportList");

		searchButton.addActionListener(buttonListener);
		searchButton.setActionCommand("SearchList");

		exitButton.addActionListener(buttonListener);
		exitButton.setActionCommand("Exit");

		cancelButton.addActionListener(buttonListener);
		cancelButton.setActionCommand("Cancel");

		saveButton.addActionListener(buttonListener);
		saveButton.setActionCommand("Save");

		clearButton.addActionListener(buttonListener);
		clearButton.setActionCommand("Clear");

		resetButton.addActionListener(buttonListener);
		resetButton.setActionCommand("Reset");

		hideButton.addActionListener(buttonListener);
		hideButton.setActionCommand("HideWin");

		pauseButton.addActionListener(buttonListener);
		pauseButton.setActionCommand("Edit_Pause");

		continueButton.addActionListener(buttonListener);
		continueButton.setActionCommand("Edit_Record");

		doneButton.addActionListener(buttonListener);
		doneButton.setActionCommand("Edit_Save");

	}

	/**
	 * The content pane uses no layout manager, so each component appears at the bounds set in
	 * initComponents.
	 */
	public void addComponents() {
		setFocusable(true);
		getContentPane().setLayout(null);
		getContentPane().add(playButton);
		getContentPane().add(playOptionsButton);
		getContentPane().add(saveButton);
		getContentPane().add(cancelButton);
		getContentPane().add(moveUpButton);
		getContentPane().add(moveDownButton);
		getContentPane().add(continueButton);
		getContentPane().add(insertButton);
		getContentPane().add(removeButton);
		getContentPane().add(recordButton);
		getContentPane().add(addButton);
		getContentPane().add(deleteButton);
		getContentPane().add(resetButton);
		getContentPane().add(editButton);
		getContentPane().add(setHotkeyButton);
		getContentPane().add(importButton);
		getContentPane().add(exportButton);
		getContentPane().add(doneButton);
		getContentPane().add(pauseButton);
		getContentPane().add(hideButton);
		getContentPane().add(clearButton);
		getContentPane().add(statusLabel);
		getContentPane().add(searchLabel);
		getContentPane().add(hotkeysRadio);
		getContentPane().add(userMacrosRadio);
		getContentPane().add(systemMacrosRadio);
		getContentPane().add(byNameRadio);
		getContentPane().add(byKeyRadio);
		getContentPane().add(searchField);
		getContentPane().add(searchButton);
		getContentPane().add(exitButton);
	}

	/**
	 * Reads a .mcr file, checks version 1, the fileMagic prefix and the trailing checksum, and
	 * hands the decoded macros to MacroImportDialog; nothing is added to the lists here.
	 */
	public void importMacros() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Importing Macros");
		MacroFileFilter fileFilter = new MacroFileFilter(".mcr", "Macro Files (*.mcr)");
		chooser.addChoosableFileFilter(fileFilter);
		int fv = chooser.showOpenDialog(mainFrame);
		if (fv == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();

			FileInputStream out;
			try {
				out = new FileInputStream(file);

				// The version and prefix are not part of the checksum, which covers only the
				// per-macro fields.
				int format = readInt(out);
				if (format != 1) {
					AppUtils.showMessage(mainFrame, "File format error", "error", JOptionPane.ERROR_MESSAGE);
					out.close();
					return;
				}

				if (readInt(out) != fileMagic) {
					AppUtils.showMessage(mainFrame, "File format error", "error", JOptionPane.ERROR_MESSAGE);
					out.close();
					return;
				}

				Vector macros = new Vector();
				int sum = 0;
				int size = readInt(out); // read macro count
				byte buffer[] = new byte[10240];

				// Each record mirrors exportMacros: playback mode, name length and UTF-16 name,
				// hotkey length and bytes, event length and bytes, then a count of timestamps.
				for (int i = 0; i < size; i++) {
					Macro m;
					int numBytes = readInt(out); // read playback mode
					sum = checksumInt(numBytes, sum); // update sum
					int playbackTime = numBytes;
					numBytes = readInt(out); // read name byte length
					sum = checksumInt(numBytes, sum); // update sum
					// The shared buffer grows to the largest length seen, one byte larger than
					// needed.
					if (numBytes > buffer.length) {
						buffer = new byte[numBytes + 1];
					}
					out.read(buffer, 0, numBytes); // read name data
					sum = checksumBytes(buffer, 0, numBytes, sum);
					String name = new String(buffer, 0, numBytes, "UTF-16");

					m = new Macro(name); // create macro

					numBytes = readInt(out); // read hotkey byte data length
					sum = checksumInt(numBytes, sum); // update sum
					if (numBytes > buffer.length) {
						buffer = new byte[numBytes + 1];
					}
					out.read(buffer, 0, numBytes); // read hot keys
					sum = checksumBytes(buffer, 0, numBytes, sum);

					HotkeyManager.decodeKeys(m.getHotkeys(), buffer, 0, numBytes);
					m.playbackMode = playbackTime;

					numBytes = readInt(out); // read macro event byte data length
					sum = checksumInt(numBytes, sum); // update sum
					if (numBytes > buffer.length) {
						buffer = new byte[numBytes + 1];
					}
					out.read(buffer, 0, numBytes); // read key events
					sum = checksumBytes(buffer, 0, numBytes, sum);

					Vector v = m.getMacroEvents();
					HotkeyManager.decodeKeys(v, buffer, 0, numBytes);

					numBytes = readInt(out); // read timestamp count
					sum = checksumInt(numBytes, sum); // update sum
					// Each timestamp is stored, in order, into the code field of the matching
					// decoded event.
					for (int j = 0; j < numBytes; j++) {
						CellKey ce = (CellKey) v.get(j);
						int time = readInt(out); // read timestamp
						ce.code = time;
						sum = checksumInt(time, sum); // update sum
					}

					macros.add(m);
				}

				// The final int must equal the byte sum of all record fields; a mismatch discards
				// the whole file.
				if (readInt(out) != sum) {
					AppUtils.showMessage(mainFrame, Localizer.getInstance().translate("File format error"), "error",
							JOptionPane.ERROR_MESSAGE);
					out.close();
					return;
				}
				out.close();

				MacroImportDialog mi = new MacroImportDialog(this);
				mi.setTitle(Localizer.getInstance().translate("Import Macro"));
				mi.setMacros(macros);
				mi.setSize(this.getSize());
				mi.setLocationRelativeTo(mainFrame);
				mi.setVisible(true);
				// Column 1's header is renamed to Enable once the import dialog has been shown.
				macroTableModel.setColumnName(1, "Enable");
				macroTableModel.fireTableDataChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds the four bytes of data, each as 0 to 255, to sum; for 0x01020304 it adds 1+2+3+4 = 10.
	 * The masks make negative values count bytewise too, so -1 adds 4 x 255 = 1020.
	 */
	int checksumInt(int data, int sum) {
		return sum + (int) (data & 0xff) + (int) ((data >> 8) & 0xff) + (int) ((data >> 16) & 0xff)
				+ (int) ((data >> 24) & 0xff);
	}

	/**
	 * Adds each byte as an unsigned value from 0 to 255, so byte -1 counts as 255; the sum may
	 * wrap past Integer.MAX_VALUE, which the writer and the reader do alike.
	 */
	int checksumBytes(byte data[], int offset, int numBytes, int sum) {
		for (int i = 0; i < numBytes; i++) {
			sum += (int) ((int) (data[offset + i] & 0xff) & 0xff);
		}

		return sum;
	}

	/**
	 * Writes n as four bytes, most significant first; 258 becomes 00 00 01 02.
	 */
	void writeInt(FileOutputStream out, int n) throws IOException {
		out.write((int) ((n >> 24) & 0xff));
		out.write((int) ((n >> 16) & 0xff));
		out.write((int) ((n >> 8) & 0xff));
		out.write((int) (n & 0xff));

	}

	/**
	 * Reads four bytes, most significant first, the inverse of writeInt. At end of stream read
	 * returns -1, which the mask turns into 0xff, so a short file yields bytes of 0xff instead of
	 * an exception.
	 */
	int readInt(FileInputStream out) throws IOException {
		int n;

		n = (out.read() & 0xff) << 24;
		n |= (out.read() & 0xff) << 16;
		n |= (out.read() & 0xff) << 8;
		n |= out.read() & 0xff;

		return n;
	}

	/**
	 * Writes every user macro from macroList, whichever view is active, in the format importMacros
	 * reads, after asking before replacing an existing file.
	 */
	public void exportMacros() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Saving Macro");
		MacroFileFilter fileFilter = new MacroFileFilter(".mcr", "Macro Files (*.mcr)");
		chooser.addChoosableFileFilter(fileFilter);
		int sv = chooser.showSaveDialog(mainFrame);
		if (sv == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			// A missing .mcr extension is appended, so choosing macros gives macros.mcr.
			if (!file.getName().endsWith(".mcr")) {
				file = new File(file + ".mcr");
			}
			int n = 0;
			if (file.exists()) {
				Object[] options = { "Yes", "No" };
				n = JOptionPane.showOptionDialog(this, file.toString()
						+ " already exist.\n Do you want to replace it?", "Confirm", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			}
			// n stays 0 for a new file; for an existing one it is the chosen option's index, 0 for
			// Yes, with No as the default.
			if (n == 0) {
				FileOutputStream out = null;
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}

				try {
					int sum = 0;

					out = new FileOutputStream(file);
					HotkeyManager macroManager = this.macroManager;

					writeInt(out, 1); // format version
					writeInt(out, fileMagic); // magic prefix
					int size = macroList.size();
					writeInt(out, size); // writing macro count
					byte buffer[] = new byte[10240];

					for (int i = 0; i < size; i++) {
						Macro m = (Macro) macroList.get(i);
						writeInt(out, m.playbackMode); // writing playback mode
						sum = checksumInt(m.playbackMode, sum); // update sum

						// Java's UTF-16 encoder prepends a two-byte byte order mark, so a
						// three-character name takes 8 bytes.
						byte data[] = m.getName().getBytes("UTF-16");
						int numBytes = data.length;
						writeInt(out, numBytes); // writing UTF-16 encoding length
						sum = checksumInt(numBytes, sum); // update sum
						out.write(data); // write name
						sum = checksumBytes(data, 0, numBytes, sum); // update sum
						Vector v = m.getHotkeys();

						// The buffer is grown to five bytes per entry before encodeKeys fills it;
						// byteSize is the count it actually wrote.
						int maxByteSize = v.size() * 5;
						if (maxByteSize > buffer.length) {
							buffer = new byte[maxByteSize + 1];
						}
						int byteSize = macroManager.encodeKeys(v, buffer, 0); // encode
						writeInt(out, byteSize); // writing hotkey length
						sum = checksumInt(byteSize, sum); // update sum
						out.write(buffer, 0, byteSize); // write hotkeys
						sum = checksumBytes(buffer, 0, byteSize, sum); // update sum

						v = m.getMacroEvents();
						maxByteSize = v.size() * 5;
						if (maxByteSize > buffer.length) {
							buffer = new byte[maxByteSize + 1];
						}
						byteSize = macroManager.encodeKeys(v, buffer, 0); // encode
						writeInt(out, byteSize); // writing key events length

						sum = checksumInt(byteSize, sum); // update sum
						out.write(buffer, 0, byteSize); // write macro events
						sum = checksumBytes(buffer, 0, byteSize, sum); // update sum

						// One timestamp per event follows, taken from each event's code field,
						// which recordKeyEvent fills with the delay in milliseconds.
						byteSize = v.size();
						writeInt(out, byteSize); // write timestamp array length
						sum = checksumInt(byteSize, sum); // update sum

						for (int j = 0; j < byteSize; j++) {
							CellKey ce = (CellKey) v.get(j);
							writeInt(out, ce.code); // write timestamp
							sum = checksumInt(ce.code, sum); // update sum
						}
					}
					// The checksum of all per-macro fields closes the file.
					writeInt(out, sum); // write sum

					out.close();

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Layout for typing a new hotkey: the list buttons stay visible but disabled, and Save, Cancel
	 * and Clear move into the slots at y 205, 237 and 269.
	 */
	public void showHotkeyEditUI() {
		buttonState = 0;
		playButton.setVisible(true);
		playOptionsButton.setVisible(true);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(false);
		importButton.setVisible(false);
		exportButton.setVisible(false);

		playButton.setEnabled(false);
		playOptionsButton.setEnabled(false);
		recordButton.setEnabled(false);
		addButton.setEnabled(false);
		deleteButton.setEnabled(false);
		editButton.setEnabled(false);

		resetButton.setVisible(false);
		saveButton.setLocation(370, 205);
		cancelButton.setLocation(370, 237);
		clearButton.setLocation(370, 269);
		cancelButton.setVisible(true);
		saveButton.setVisible(true);
		clearButton.setVisible(true);

		statusLabel.setText("Set HotKey....");
	}

	/**
	 * Hotkey view layout: only Set Hotkey and Reset are usable and search is off. The Save, Cancel
	 * and Record commands are set back to the plain ones because showEventEditUI switches them to
	 * Edit_ commands.
	 */
	public void showHotkeyConfigUI() {
		macroTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		buttonState = 0;
		saveButton.setActionCommand("Save");
		cancelButton.setActionCommand("Cancel");
		recordButton.setActionCommand("Record");

		playButton.setVisible(true);
		playOptionsButton.setVisible(true);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(true);
		importButton.setVisible(true);
		exportButton.setVisible(true);
		playButton.setEnabled(false);
		playOptionsButton.setEnabled(false);
		recordButton.setEnabled(false);
		addButton.setEnabled(false);
		deleteButton.setEnabled(false);
		editButton.setEnabled(false);
		setHotkeyButton.setEnabled(true);
		importButton.setEnabled(false);
		exportButton.setEnabled(false);

		doneButton.setVisible(false);
		pauseButton.setVisible(false);
		hideButton.setVisible(false);
		cancelButton.setVisible(false);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		insertButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		resetButton.setVisible(true);
		clearButton.setVisible(false);

		searchButton.setEnabled(false);
		byNameRadio.setEnabled(false);
		byKeyRadio.setEnabled(false);
		searchLabel.setEnabled(false);
		searchField.setEnabled(false);

		statusLabel.setText("");
	}

	/**
	 * User view layout: every list button is enabled, search is on, and several rows may be
	 * selected at once, which deleteSelected handles.
	 */
	public void showMacroConfigUI() {
		macroTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		if (buttonState > 0) {
		}
		buttonState = 0;
		saveButton.setActionCommand("Save");
		cancelButton.setActionCommand("Cancel");
		recordButton.setActionCommand("Record");
		cancelButton.setLocation(370, 150);
		statusLabel.setText("");
		playButton.setVisible(true);
		playOptionsButton.setVisible(true);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(true);
		importButton.setVisible(true);
		exportButton.setVisible(true);

		playButton.setEnabled(true);
		playOptionsButton.setEnabled(true);
		recordButton.setEnabled(true);
		addButton.setEnabled(true);
		deleteButton.setEnabled(true);
		editButton.setEnabled(true);
		setHotkeyButton.setEnabled(true);
		importButton.setEnabled(true);
		exportButton.setEnabled(true);

		doneButton.setVisible(false);
		pauseButton.setVisible(false);
		hideButton.setVisible(false);

		cancelButton.setVisible(false);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		clearButton.setVisible(false);

		resetButton.setVisible(false);
		searchButton.setEnabled(true);
		byNameRadio.setEnabled(true);
		byKeyRadio.setEnabled(true);
		searchLabel.setEnabled(true);
		searchField.setEnabled(true);

	}

	/**
	 * Starts from the user layout, then hides playing, hotkey setting, import and export, which
	 * this view does not offer.
	 */
	public void showServerConfigUI() {
		showMacroConfigUI();

		playButton.setVisible(false);
		playOptionsButton.setVisible(false);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(false);
		importButton.setVisible(false);
		exportButton.setVisible(false);

		recordButton.setEnabled(true);
		addButton.setEnabled(true);
		deleteButton.setEnabled(true);
		editButton.setEnabled(true);

		doneButton.setVisible(false);
		pauseButton.setVisible(false);
		hideButton.setVisible(false);

		cancelButton.setVisible(false);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		clearButton.setVisible(false);

		resetButton.setVisible(false);
		searchButton.setEnabled(true);
		byNameRadio.setEnabled(true);
		byKeyRadio.setEnabled(true);
		searchLabel.setEnabled(true);
		searchField.setEnabled(true);
	}

	/**
	 * Recording layout: Done, Pause and Cancel (moved up to y 141) replace the list buttons, and
	 * the play and file buttons are disabled.
	 */
	public void showRecordingUI() {
		buttonState = 0;
		cancelButton.setLocation(370, 141);

		playButton.setEnabled(false);
		playOptionsButton.setEnabled(false);
		recordButton.setVisible(false);
		addButton.setVisible(false);
		deleteButton.setVisible(false);
		editButton.setVisible(false);
		setHotkeyButton.setEnabled(false);
		importButton.setEnabled(false);
		exportButton.setEnabled(false);
		doneButton.setVisible(true);
		pauseButton.setVisible(true);
		hideButton.setVisible(false);
		cancelButton.setVisible(true);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		insertButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		clearButton.setVisible(false);
		statusLabel.setText("Recording ......");
	}

	/**
	 * Event-edit layout: Save, Cancel and Record now send Edit_Save, Edit_Cancel and Edit_Record,
	 * and the move, insert and remove buttons appear.
	 */
	void showEventEditUI() {
		saveButton.setActionCommand("Edit_Save");
		cancelButton.setActionCommand("Edit_Cancel");
		recordButton.setActionCommand("Edit_Record");
		playButton.setEnabled(false);
		playOptionsButton.setEnabled(false);
		recordButton.setVisible(true);
		addButton.setEnabled(false);
		deleteButton.setEnabled(false);
		saveButton.setLocation(370, 173);
		cancelButton.setLocation(370, 205);
		editButton.setVisible(false);
		setHotkeyButton.setVisible(false);
		importButton.setVisible(false);
		exportButton.setVisible(false);

		resetButton.setVisible(false);
		doneButton.setVisible(true);
		pauseButton.setVisible(true);
		hideButton.setVisible(false);
		cancelButton.setVisible(true);
		saveButton.setVisible(true);
		moveUpButton.setVisible(true);
		moveDownButton.setVisible(true);
		removeButton.setVisible(true);
		insertButton.setVisible(true);
		continueButton.setVisible(false);
		clearButton.setVisible(false);
		saveButton.setVisible(true);
	}

	/**
	 * Paused layout: sets recordState to 0 itself and shows Continue in place of Pause, with
	 * Cancel at y 173.
	 */
	public void showPausedUI() {
		buttonState = 0;
		statusLabel.setText("Recording Paused......");
		recordState = 0;

		cancelButton.setLocation(370, 173);
		playButton.setEnabled(true);
		playOptionsButton.setEnabled(true);
		playButton.setEnabled(false);
		playOptionsButton.setEnabled(false);
		recordButton.setVisible(false);
		addButton.setVisible(false);
		deleteButton.setVisible(false);
		editButton.setVisible(false);
		setHotkeyButton.setEnabled(false);
		importButton.setEnabled(false);
		exportButton.setEnabled(false);
		doneButton.setVisible(true);
		pauseButton.setVisible(false);
		hideButton.setVisible(false);
		cancelButton.setVisible(true);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(true);
		clearButton.setVisible(false);
	}

	/**
	 * Swaps the selected event with its neighbour one step up (-1) or down (+1), keeping the swap
	 * only if every release in the list still follows a matching press.
	 */
	public void moveRow(int direction) {
		CellKey keyEvent;

		int row = macroTable.getSelectedRow();
		int nextRow = row + direction;

		// Nothing happens at the top or bottom edge.
		if (nextRow < 0 || nextRow >= macroTable.getRowCount()) {
			return;
		}

		keyEvent = (CellKey) editEvents.get(nextRow);
		CellKey ce1 = (CellKey) editEvents.get(row);
		editEvents.set(nextRow, ce1);
		editEvents.set(row, keyEvent);
		// every key release must follow a matching key press
		Vector stack = new Vector();
		boolean seqCorrect = true;
		int size = macroTable.getRowCount();
		// Each non-press event must pair with an earlier unmatched press of the same key code
		// (row) and key location (column); a matched press is taken off the stack, so it pairs
		// only once. Presses left unmatched at the end are allowed.
		for (int i = 0; i < size; i++) {
			CellKey current = (CellKey) editEvents.get(i);
			if (current.flags != 0x8001) { // not key down event
				boolean matched = false;
				for (int j = 0; j < stack.size(); j++) {
					CellKey ce2 = (CellKey) stack.get(j);
					if (ce2.flags == 0x8001 && current.row == ce2.row
							&& current.column == ce2.column) {
						stack.remove(ce2);
						matched = true;
						break;
					}
				}
				if (!matched) {
					seqCorrect = false;
				}
			} else {
				stack.add(current); // add to key down stack
			}
		}

		// Example: in [press A, release A], moving release A up gives [release A, press A]; the
		// release finds no press, so both events go back to their original places.
		if (!seqCorrect) {
			editEvents.set(nextRow, keyEvent);
			editEvents.set(row, ce1);
		} else {
			editEvents.set(nextRow, ce1);
			editEvents.set(row, keyEvent);
			macroTableModel.fireTableDataChanged();
			// On success the selection follows the moved event.
			macroTable.setRowSelectionInterval(nextRow, nextRow);
		}

	}

	/**
	 * Search type 0 matches by name; type 1, used when By Key is chosen, matches by key.
	 */
	public void searchMacros() {
		String searchText = searchField.getText();
		int type = 0;
		if (byKeyRadio.isSelected()) {
			type = 1;
		}
		macroTableModel.search(type, searchText);

	}

	/**
	 * Appends one key event to editEvents, whether that list holds hotkeys or macro events. The
	 * cap comes from interval for hotkeys and from repeatCount for events, and 0 means no cap.
	 */
	void recordKeyEvent(KeyEvent event) {
		if (editEvents != null) {
			int allowedEventCount;
			if (editingMacro.getHotkeys() == editEvents) {
				allowedEventCount = editingMacro.interval;
			} else {
				allowedEventCount = editingMacro.repeatCount;
			}
			CellKey cellEvent = new CellKey();
			// Presses are flagged 0x8001 and every other event 0x8002, the values moveRow pairs
			// on.
			if (event.getID() == KeyEvent.KEY_PRESSED) {
				cellEvent.flags = 0x8001;
			} else {
				cellEvent.flags = 0x8002;
			}
			cellEvent.row = event.getKeyCode();
			cellEvent.column = event.getKeyLocation();
			// code holds the milliseconds since the previous event, or since recording started,
			// and lastEventTime advances even when the event is then dropped.
			cellEvent.code = (int) (System.currentTimeMillis() - lastEventTime);
			lastEventTime = System.currentTimeMillis();

			CellKey lastChild = null;
			if (editEvents.size() > 0) {
				lastChild = (CellKey) editEvents.get(editEvents.size() - 1);
			}

			// An event that isDuplicateOf reports equal to the last stored one is dropped.
			if (cellEvent.isDuplicateOf(lastChild)) {
				return;
			} else if ((allowedEventCount != 0) && (editEvents.size() + 1 >= allowedEventCount)) {
				return;
			}
			editEvents.add(cellEvent);
			eventTableModel.fireTableDataChanged();
		}
	}

	/**
	 * recordState is 2 only for the duration of the trigger call; nothing plays when toModelRow
	 * gives a negative row.
	 */
	void playMacro(int playbackTime) {
		recordState = 2;
		int row = macroTable.getSelectedRow();
		int modelRow = macroTableModel.toModelRow(row);
		if (modelRow >= 0) {
			macroManager.trigger(this, playbackTime, modelRow);
		}
		recordState = 0;
	}

	/**
	 * System view layout: only model columns 2 and 4 are shown.
	 */
	public static void setupColumns(JTable macroTable) {
		int i;
		for (i = 0; i < columnVisibility.length; i++) {
			columnVisibility[i] = false;
		}

		columnVisibility[2] = true;
		columnVisibility[4] = true;
		buildColumns(macroTable, columnVisibility);
	}

	/**
	 * Drops every column and adds one per true flag, keeping model index i so view columns map
	 * back to model columns. Column 1 gets a check box renderer, header and editor, column 5 a
	 * combo box of playback mode names, column 2 a text field with a FilteredDocument, and the
	 * rest plain text; widths and alignment come from MacroTableModel.COLUMNS.
	 */
	public static void buildColumns(JTable table, boolean showColumn[]) {
		int i;

		if (table.getColumnModel().getColumnCount() > 0) {
			for (i = table.getColumnModel().getColumnCount(); i > 0; i--) {
				table.removeColumn(table.getColumnModel().getColumn(i - 1));
			}
		}

		for (i = 0; i < showColumn.length; i++) {
			if (showColumn[i]) {
				TableCellRenderer rend;
				if (i == 1) {
					rend = new CheckBoxCellRenderer();
				} else {
					DefaultTableCellRenderer cell = new DefaultTableCellRenderer();
					cell.setHorizontalAlignment(MacroTableModel.COLUMNS[i].alignment);
					rend = cell;
				}
				DefaultCellEditor editor;
				if (i == 5) {
					editor = new DefaultCellEditor(new JComboBox(MacroTableModel.playbackModeNames));
				} else if (i == 1) {
					editor = new DefaultCellEditor(new JCheckBox());
				} else {
					JTextField t = new JTextField();
					if (i == 2) {
						t.setDocument(new FilteredDocument(64, 0));
					}
					editor = new DefaultCellEditor(t);
				}

				TableColumn column;
				if (i == 1) {
					CheckBoxCellRenderer rr = new CheckBoxCellRenderer();
					column = new TableColumn(1, MacroTableModel.COLUMNS[1].width, rr, editor);
					column.setHeaderRenderer(new CheckBoxColumnRenderer());
				} else {
					column = new TableColumn(i, MacroTableModel.COLUMNS[i].width, rend, editor);
				}
				table.addColumn(column);
			}
		}
		AppContext.getInstance().getStore().refresh(table.getParent());
	}

	/**
	 * Shows model columns from startIndex up to but not including endIndex; (1, 4) gives 1, 2 and
	 * 3, and an endIndex above 6 is cut to 6.
	 */
	public static void buildColumnRange(JTable table, int startIndex, int endIndex) {
		if (endIndex > columnVisibility.length) {
			endIndex = columnVisibility.length;
		}
		int i;
		for (i = 0; i < columnVisibility.length; i++) {
			columnVisibility[i] = false;
		}
		for (i = startIndex; i < endIndex; i++) {
			columnVisibility[i] = true;
		}
		buildColumns(table, columnVisibility);
	}

	/**
	 * Header click handler: only a click on view column 0 that has a header renderer acts,
	 * flipping that header check box and setting model column 1 of every row to the new value. In
	 * the hotkey layout view column 0 is model column 1; in the other layouts the first column has
	 * no header renderer, so the null check returns.
	 */
	static void toggleSelectAll(JTable table, MouseEvent e) {
		int columnIndex = table.getColumnModel().getColumnIndexAtX(e.getX());
		if (columnIndex == 0) {
			CheckBoxColumnRenderer boxHeaderRenderer = (CheckBoxColumnRenderer) table.getColumnModel()
					.getColumn(columnIndex).getHeaderRenderer();
			if (boxHeaderRenderer == null) {
				return;
			}
			int columnModelIndex = 1;
			Boolean selected = new Boolean(boxHeaderRenderer.toggleSelection());
			MacroTableModel model = (MacroTableModel) table.getModel();
			for (int i = 0; i < model.getRowCount(); i++) {
				model.setValueAt(selected, i, columnModelIndex);
			}
			model.fireTableDataChanged();
		}
		table.getTableHeader().resizeAndRepaint();
	}

	/**
	 * Builds the conflict message from the macro's name and getHotkeyText and shows it over w.
	 */
	static void showHotkeyConflict(JDialog w, Macro macro) {
		String msg = "Macro " + macro.name + "'s hotkey " + macro.getHotkeyText() + " conflict with others";
		AppUtils.showMessage(w, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	void showError(String msg) {
		AppUtils.showMessage(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Only fires a full data change on the macro model; the lists are not fetched again.
	 */
	public void reload() {
		macroTableModel.fireTableDataChanged();
	}
}
