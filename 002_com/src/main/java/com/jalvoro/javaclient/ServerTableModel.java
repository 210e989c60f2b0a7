/*
 * Read-only table model over a shared Vector of ServerEntry rows rather than DefaultTableModel's
 * own data. Column 0 shows the name, column 1 the IP with an optional detail, and column 2 a
 * translated "In use" or "Available" status when the status column is enabled.
 */
package com.jalvoro.javaclient;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

@SuppressWarnings("rawtypes")
class ServerTableModel extends DefaultTableModel
{
	final ClientFrame frame;
    Vector rows;
    boolean hasStatusColumn;

	ServerTableModel(ClientFrame frame, Vector rows, String[] columns)
	{
		super(columns, 0);
		this.frame = frame;		
		hasStatusColumn = false;
        
		// The status column is enabled only when a third column name longer than one character is
		// given; ServerListWindow's single-space name keeps it off.
		if (columns.length > 2)
		{
			if (columns[2].length() > 1)
				hasStatusColumn = true;
		}
        this.rows = rows;
	}
	
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}

	public int getRowCount()
	{
		// rows is still null while the superclass constructor runs, so any call from there gets 0.
		if (rows == null)
			return 0;
		return rows.size();
	}
	
	public Object getValueAt(int row, int column)
	{
		if (rows == null)
			return null;
		// Rows past the end give null, which covers the Vector shrinking before the table reads it
		// again.
		if (row >= rows.size())
			return null;
			        
		ServerEntry entry = (ServerEntry)rows.get(row);
        if (entry != null)
        {
        	if (column == 0)
        		return entry.name;
        	else
        	if (column == 1)
        	{
        		// Example: ip host1 with detail lab shows host1(lab). With flag 0x8000 set, or
        		// with a null or empty detail, only the IP is shown.
        		if((entry.flags & 0x8000) != 0 || entry.detail == null || entry.detail.equals(""))
        			return entry.ip;
        		else
        			return entry.ip + "(" + entry.detail + ")";
        	} else
        	if (column == 2)
        	{
        		// Any nonzero inUse counts as in use.
        		if(hasStatusColumn)
	        		if (entry.inUse != 0)        			
	        			return Translator.getInstance().translate("In use", true);
	        		else
	        			return Translator.getInstance().translate("Available", true);
        		else
        			return null;
        	}
        }
        return null;
	}

}
