/*
 * Table model for the macro list with six columns: a zero-width blank, an enable checkbox, name,
 * hotkey, macro text and playback mode. It can filter rows. search marks each Macro's matchState,
 * and fireTableDataChanged rebuilds filteredRows, a map from visible row to list index, from those
 * marks. getValueAt and setValueAt first range-check the visible row, then translate it through
 * toModelRow. Edits to the enable, name and mode columns set the modified flag, which setMacros
 * and clearModified reset.
 */
package com.jalvoro.javaclient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

class MacroTableModel extends AbstractTableModel
{
    /**
     * Column 0 has width 0 and always holds 0; columns 3 and 4 are read-only.
     */
    public static final ColumnInfo[] COLUMNS = {
        new ColumnInfo(" ", 0, SwingConstants.LEFT),

        new ColumnInfo("Enable", 60, SwingConstants.LEFT),
        new ColumnInfo("Name", 100, SwingConstants.LEFT),
        new ColumnInfo("Hotkey", 80, SwingConstants.LEFT),
        new ColumnInfo("Macro", 80, SwingConstants.LEFT),
        new ColumnInfo("Playback Mode", 160, SwingConstants.LEFT),

    };

    /**
     * Filter
     */
    String filterText = "";

    /**
     * Filter
     */
    int filterColumn = 0;

    /**
     * True while a non-empty filter is active; getRowCount and toModelRow then use filteredRows
     * instead of the whole list.
     */
    boolean filtering = false;

    /**
     * Maps visible row index to model row index while filtering.
     */
    Map filteredRows = new LinkedHashMap();

    /**
     * Untranslated mode keys; a macro's playbackMode is an index into this array and into
     * playbackModeNames.
     */
    public static final String[] PLAYBACK_MODES = {
        "NoWait", "TimeCtrl",
    };

    /**
     * Static, so each new model overwrites it with translations for every model at once.
     */
    public static String[] playbackModeNames = {
        "NoWait", "TimeCtrl"
    };

    protected Vector macros;

    boolean nameEditable = true;

    MacroDialog owner;

    public MacroTableModel(MacroDialog owner) {
        this.owner = owner;
        for (int i=0; i < playbackModeNames.length; i++) {
            playbackModeNames[i] = Localizer.getInstance().translate(PLAYBACK_MODES[i]);
        }
    }

    boolean modified = false;
    
    void clearModified() {modified = false;}
    
    boolean isModified() {return modified;}
    
    /**
     * modified is cleared after the reload, so loading a new list never counts as an edit.
     */
    public void setMacros(Vector d) {
        macros = d;
        fireTableDataChanged();
        modified = false;
    }

    public int getRowCount() {
        if (filtering)
            return filteredRows.size();
        return macros.size();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    public String getColumnName(int col) {
        return COLUMNS[col].name;
    }

    void setColumnName(int col, String name) {
        COLUMNS[col].name = name;
    }

    void setEditable(boolean n) {
        nameEditable = n;
    }

    public boolean isCellEditable(int row, int col) {
        if (col == 3 || col == 4) return false;

        if (col == 2) {
            return nameEditable;
        }
        else {
            return true;
        }
    }

    /**
     * With filtering on and filteredRows {0→2, 1→5}, visible row 1 maps to list index 5; a row
     * with no entry in the map is returned unchanged.
     */
    int toModelRow(int row) {
        if (filtering) {
            Integer index = (Integer)filteredRows.get(new Integer(row));
            if (index != null) row = index.intValue();
        }
        return row;
    }
    
    public Object getValueAt(int row, int col) {
        // The check uses the visible row count, before the row is translated.
        if (row < 0 || row >= getRowCount()) {
            return "";
        }

        row = toModelRow(row);
        
        Macro macro = (Macro)macros.elementAt(row);

        switch (col) {

            case 0:
                return new Integer(0);

            case 1:
                if (macro.getState() == 0) return Boolean.FALSE;
                else return Boolean.TRUE;

            case 2:
                return macro.name;

            case 3:
                return macro.getHotkeyText();

            case 4:
                return macro.getMacroText();

            case 5:
                // playbackMode must be 0 or 1 here, or the array lookup throws.
                return playbackModeNames[macro.playbackMode];

            default:
                return "";
        }
    }

    public void setValueAt(Object o, int row, int col) {
        if (row < 0 || row >= getRowCount()) {
            return;
        }

        row = toModelRow(row);
        
        Macro macro = (Macro)macros.elementAt(row);
        // Every editable column is passed a non-null value, since toString is called before the
        // column is looked at.
        String s = o.toString();

        switch (col) {

            case 1:
                // Ticking stores state 1 and unticking stores 0, and each refreshes HotkeyManager
                // at once.
                if ((Boolean)o) macro.setState(0x01, true);
                else macro.setState(0x00, true);
                modified = true;
                break;

            case 2:
                String new_name = null;
                
                new_name = s;
                
                if (new_name == null) {
                    if (owner != null) {
                        owner.showError(s + " is not valid");
                    }
                    return;
                }

                // A rejected duplicate name leaves the macro and the modified flag unchanged and
                // shows an error only when there is an owner.
                if (HotkeyManager.getInstance().hasDuplicateName(macros, macro, new_name))
                {
                    if (owner != null) {
                        owner.showError("Name \""+s+"\" already exist!");
                    }
                    return;
                }
                modified = true;
                macro.name = new_name;
                break;

            case 5:
                // The editor returns the translated name, so it is matched against
                // playbackModeNames; an unknown string changes nothing and leaves modified as it
                // was.
                for (int i=0; i < playbackModeNames.length; i++) {
                    if (s.equals(playbackModeNames[i])) {
                        macro.playbackMode = i;
                        modified = true;
                        return;
                    }
                }
                break;
        }
    }
    
    /**
     * Visible indexes are given in list order to macros with matchState 0; for matchStates
     * [1,0,1,0] the map becomes {0→1, 1→3}.
     */
    public void fireTableDataChanged() {
        filteredRows.clear();
        if (filtering) {
            int visualIndex = 0;
            for (int i=0; i < macros.size(); i++) {
                Macro macro = (Macro)macros.get(i);
                if (macro.matchState == 0) {
                    filteredRows.put(new Integer(visualIndex), new Integer(i));
                    visualIndex ++;
                }

            }
        }
        // The map is rebuilt before listeners are told, so the table reads the new row count.
        super.fireTableDataChanged();
    }

    /**
     * Filters case-insensitively with regex find, so any partial match counts; for example "ab"
     * matches the name "Grab".
     */
    void search(int column, String filteringText) {
        this.filterText = filteringText;
        this.filterColumn = column;

        if (filterText == "") {
            filtering = false;
        }
        else {
            filtering = true;
        }

        if (!filtering) {
            // Turning the filter off marks every macro visible again.
            for (int i=0; i < macros.size(); i++ ) {
                Macro macro = (Macro)macros.get(i);
                macro.matchState = 0;
            }
        }
        else {
            for (int i=0; i < macros.size(); i++ ) {
                String filterStr = "";
                Macro macro = (Macro)macros.get(i);

                if (filterColumn == 0) {
                    filterStr = macro.name;
                }
                else {
                    filterStr = macro.getMacroText();
                }

                filterStr = filterStr.toLowerCase();
                String textStr = filterText.toLowerCase();

                Pattern p;
                try {
                    // Filter text that is not valid regex, such as "a(", falls back to a literal
                    // search for those exact characters.
                    p = Pattern.compile(textStr);
                }
                catch (PatternSyntaxException e) {
                    p = Pattern.compile(Pattern.quote(textStr));
                }
                Matcher m = null;

                if (filterStr != null) {
                    m = p.matcher(filterStr);
                }

                if ( m != null && m.find()) {
                    macro.matchState = 0;
                }
                else {
                    macro.matchState = 1;
                }
            }
        }
        // Rebuilds filteredRows from the new matchState values and repaints the table.
        fireTableDataChanged();
    }
}
