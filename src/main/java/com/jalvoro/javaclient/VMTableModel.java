/*
 * Presents the owning dialog's vmList as a table with write-mode, device-type and path columns.
 * Rows are read live from the owner's list, so the dialog must fire a data-changed event after
 * each change to that list.
 */
package com.jalvoro.javaclient;

import javax.swing.table.AbstractTableModel;

class VMTableModel extends AbstractTableModel {

    final VirtualMediaDialog owner;

    VMTableModel(VirtualMediaDialog owner){
        super();
        this.owner = owner;
    }
    
    public int getColumnCount() {
        return owner.columnNames.length;
    }
    public String getColumnName(int column) {return owner.columnNames[column];}

    public Object getValueAt(int row, int column) {
        VMData data = (VMData)owner.vmList.get(row);
        Object result = "test";
        // Extra devices (type 2) show the name of the dialog's device list instead of a type name,
        // so deviceList must be set when such a row exists.
        if(column == 1){
            if(data.type != 2)
                result = VirtualDriveManager.getTypeName(data.type);
            else
                result = owner.deviceList.name;
        }
        else if(column == 2)
            result = data.path;
        else if(column == 0){
            // Column 0 value: -1 when the row cannot be written, otherwise 1 if bit 0 of mode is
            // set, else 0; mode 3 on a writable row gives 1.
            int mode = data.mode;
            if(!data.able2Write)
                mode = -1;
            else
                mode = (mode & 1) != 0 ? 1 : 0;
            result = new Integer(mode);
        }
        return result;
    }
    
    @Override
    public void setValueAt(Object value, int row, int column) {
        VMData data = (VMData)owner.vmList.get(row);
        if(data != null){
            // Editing toggles bit 0 of mode regardless of the value passed in; mode 2 becomes 3,
            // and 3 becomes 2.
            if(column == 0){
                if((data.mode & 1) != 0)
                    data.mode &= ~1;
                else
                    data.mode |= 1;
            }
        }
    }
    
    public int getRowCount() {
        return owner.vmList.size();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        VMData data = (VMData)owner.vmList.get(rowIndex);
        // Only the write-mode cell of a writable row can be edited.
        if(columnIndex == 0 && data.able2Write)
            return true;
        else
            return false;
    }
}
