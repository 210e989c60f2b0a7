/*
 * Copies the host of the selected server-table row into the panel's editable host combo, so Login
 * then targets that server.
 */
package com.jalvoro.javaclient;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ServerListSelectionListener
    implements ListSelectionListener
{

    ServerListSelectionListener(ServerConnectPanel serverconnectpanel)
    {
        owner = serverconnectpanel;
    }

    public void valueChanged(ListSelectionEvent listselectionevent)
    {
        // Skips events while the selection is still changing, so the editor is set once per
        // choice.
        if(listselectionevent.getValueIsAdjusting())
            return;
        // The row index is used directly as an index into owner.entries, so rows must stay in
        // entries order; -1 means no selection.
        int i = ((ListSelectionModel)listselectionevent.getSource()).getMinSelectionIndex();
        if(i >= 0)
        {
            FileInfo fileinfo = (FileInfo)owner.entries.get(i);
            if(fileinfo != null)
                if((fileinfo.mode & 0x8000) != 0)
                    owner.hostCombo.getEditor().setItem(fileinfo.extension);
                else
                    owner.hostCombo.getEditor().setItem(fileinfo.extension);
        }
    }

    final ServerConnectPanel owner;
}
