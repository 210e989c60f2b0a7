/*
 * Once a selection settles, copies the IP and port of the selected server row into the window's
 * fields. It ignores adjusting events and empty selections.
 */
package com.jalvoro.javaclient;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ServerSelectionListener implements ListSelectionListener
{
	final ServerListWindow window;
	
	ServerSelectionListener(ServerListWindow window)
	{
		this.window = window;		
	}
	
	public void valueChanged(ListSelectionEvent e)
	{
		if (e.getValueIsAdjusting())
			return;
		
		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		if (!lsm.isSelectionEmpty())
		{
			// The selected view index is used straight as an index into servers, which lines up
			// because the table has no sorter.
			int index = lsm.getMinSelectionIndex();
			if (index < 0)
				return;

			ServerEntry entry = (ServerEntry) window.servers.get(index);

			if (entry != null)
			{
				window.ipField.setText(entry.ip);
				window.portField.setText(entry.port);
			}
		}		
	}
}
