/*
 * Table model for macro lists: six columns (blank marker, enable checkbox, name, hotkey text,
 * macro text, playback mode) over a Vector of Macro objects, with an optional filter. setFilter
 * sets each Macro's filterState by matching a regular expression against its name or macro text.
 * fireTableDataChanged then rebuilds a map from visible rows to Vector indexes, which toRow
 * applies on every read and write. Edits set dirty until setMacros or clearDirty clears it.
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

/**
 * <p>Description: 宏指令列表的模型类</p>
 */

class MacroTableModel
    extends AbstractTableModel
{
    public final static ColumnInfo[] COLUMNS =
        new ColumnInfo[]
    {
        new ColumnInfo(" ", 0, SwingConstants.LEFT),
        new ColumnInfo("Enable", 60, SwingConstants.LEFT),
        new ColumnInfo("Name", 100, SwingConstants.LEFT),
        new ColumnInfo("Hotkey", 80, SwingConstants.LEFT),
        new ColumnInfo("Macro", 80, SwingConstants.LEFT),
        new ColumnInfo("Playback Mode", 160, SwingConstants.LEFT)
    };

    String filter = "";
    int filterMode = 0;
    boolean filtering = false;
    /**
     * Visible row number to Vector index, kept in insertion order; it is filled only while
     * filtering.
     */
    Map filteredRows = new LinkedHashMap();

    public final static String[] playbackModeKeys = { "NoWait", "TimeCtrl" };
    /**
     * Static and rewritten by every constructor and by refreshPlaybackNames, so all models share
     * the current translations.
     */
    public static String[] playbackModeNames = { "NoWait", "TimeCtrl" };

    protected Vector macros;
    boolean nameEditable = true;
    MacroDialog owner;
    boolean dirty = false;

    public MacroTableModel(MacroDialog owner)
    {
        this.owner = owner;
        for (int i = 0; i < playbackModeNames.length; ++i)
        {
            playbackModeNames[i] = Translator.getInstance().translate(playbackModeKeys[i]);
        }
    }

    void refreshPlaybackNames()
    {
        for (int i = 0; i < playbackModeNames.length; ++i)
        {
            playbackModeNames[i] = Translator.getInstance().translate(playbackModeKeys[i]);
        }
    }

    void clearDirty()
    {
        dirty = false;
    }

    boolean isDirty()
    {
        return dirty;
    }

    public void setMacros(Vector macros)
    {
        this.macros = macros;
        fireTableDataChanged();
        dirty = false;
    }

    public int getRowCount()
    {
        // Needs macros set even when not filtering.
        return (filtering) ? filteredRows.size() : macros.size();
    }

    public int getColumnCount()
    {
        return COLUMNS.length;
    }

    public String getColumnName(int col)
    {
        return Translator.getInstance().translate(COLUMNS[col].name);
    }

    void setColumnName(int col, String s)
    {
        COLUMNS[col].title = s;
    }

    void setNameEditable(boolean editable)
    {
        this.nameEditable = editable;
    }

    /**
     * The hotkey and macro columns are read-only and the name follows nameEditable; columns 0, 1
     * and 5 are editable.
     */
    public boolean isCellEditable(int row, int column)
    {
        if (column == 3 || column == 4)
        {
            return false;
        }
        if (column == 2)
        {
            return nameEditable;
        }
        return true;
    }

    /**
     * For example, with three macros and index 1 filtered out, the map is {0→0, 1→2}, so row 1
     * maps to index 2. A row with no mapping is returned as is.
     */
    int toRow(int row)
    {
        if (filtering)
        {
            Integer i = (Integer) filteredRows.get(new Integer(row));
            if (i != null)
            {
                return i.intValue();
            }
        }
        return row;
    }

    public Object getValueAt(int row, int col)
    {
        if (row < 0 || row >= getRowCount())
        {
            return "";
        }
        row = toRow(row);
        Macro macro = (Macro) macros.elementAt(row);
        switch (col)
        {
            case 0:
                return new Integer(0);
            case 1:
                // Any non-zero state shows as checked.
                if (macro.getState() == 0)
                {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            case 2:
                return macro.name;
            case 3:
                return macro.getHotkeyText();
            case 4:
                return macro.getMacroText();
            case 5:
                // playbackMode indexes the two translated names, so only 0 and 1 are valid.
                return playbackModeNames[macro.playbackMode];
        }
        return "";
    }

    public void setValueAt(Object value, int row, int col)
    {
        if (row < 0 || row >= getRowCount())
        {
            return;
        }
        row = toRow(row);
        Macro macro = (Macro) macros.elementAt(row);
        String s = value.toString();
        switch (col)
        {
            case 1:
                if ( ( (Boolean) value).booleanValue())
                {
                    // notify is true, so each toggle makes HotkeyManager refresh all hotkeys.
                    macro.setState(1, true);
                }
                else
                {
                    macro.setState(0, true);
                }
                dirty = true;
                break;
            case 2:
            	String name=s;
            	if (name == null){
                    if (owner != null)
                    {
                        owner.showMessage(s+" is not valid");
                    }
                    return;
                }
                // On a duplicate, the name and dirty flag stay unchanged; a message appears only
                // when an owner dialog is set.
                if (HotkeyManager.getInstance().hasDuplicateName(macros, macro, name))
                {
                    if (owner != null)
                    {
                        owner.showMessage("Name \"" + s + "\" already exist!");
                    }
                    return;
                }
                dirty = true;
                macro.name = name;
                break;
            case 5:
                // The mode is matched by its translated display name; text that matches no name
                // leaves the mode and dirty flag unchanged.
                for (int i = 0; i < playbackModeNames.length; ++i)
                {
                    if (s.equals(playbackModeNames[i]))
                    {
                        macro.playbackMode = i;
                        dirty = true;
                        break;
                    }
                }
                break;
        }
    }

    /**
     * The row map is rebuilt before listeners are notified, so they read counts that already
     * reflect the filter. Hidden macros are skipped and the visible ones are numbered from 0.
     */
    public void fireTableDataChanged()
    {
        filteredRows.clear();
        if (filtering)
        {
            int r = 0;
            for (int i = 0; i < macros.size(); ++i)
            {
                Macro m = (Macro) macros.get(i);
                if (m.filterState == 0)
                {
                    filteredRows.put(new Integer(r), new Integer(i));
                    ++r;
                }
            }
        }
        super.fireTableDataChanged();
    }

    // 使用正则表达式过滤列表
    void setFilter(int filterMode, String filter)
    {
        this.filter = filter;
        this.filterMode = filterMode;

        if (this.filter == "")
        {
            filtering = false;
        }
        else
        {
            filtering = true;
        }

        if (filtering == false)
        {
            for (int i = 0; i < macros.size(); ++i)
            {
                Macro m = (Macro) macros.get(i);
                m.filterState = 0;
            }
        }
        else
        {
            for (int i = 0; i < macros.size(); ++i)
            {
                String source = "";
                Matcher matcher = null;
                Macro m = (Macro) macros.get(i);

                if (this.filterMode == 0)
                {
                    source = m.name;
                }
                else
                {
					source = m.getMacroText();
                }
                // Both the source and the pattern are lower-cased, so matching ignores case.
                source = source.toLowerCase();

                // build regex
                Pattern pattern;
                try
                {
                    pattern = Pattern.compile(this.filter.toLowerCase());
                }
                catch (PatternSyntaxException e)
                {
                    // A filter that is not a valid regular expression is matched as literal text.
                    pattern = Pattern.compile(this.filter.toLowerCase(), Pattern.LITERAL);
                }
                if (source != null)
                {
                    matcher = pattern.matcher(source);
                }

                // do match
                if (matcher != null && matcher.find())
                {
                    m.filterState = 0;
                }
                else
                {
                    m.filterState = 1;
                }
            }
        }

        fireTableDataChanged();
    }
}
