package com.jalvoro.javaclient;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.filechooser.FileSystemView;

class FileDropListener implements DropTargetListener {

    ViewerWindow owner;

    public FileDropListener(ViewerWindow frame) {
        this.owner = frame;
        VirtualMediaManager.getInstance().init(this.owner);
    }

    boolean isValidDropState(SettingsRecord info) {
        if (info == null) {
            return false;
        }
        if (info.group == 0) {
            return false;
        }
        if (info.state != 0) {
            return false;
        }
        return true;
    }

    /**
     * 0-not supported.
     * 1-local disk or cdrom
     * 2-removable disk
     */
    public int driveType(File folder) {
        String path = folder.getPath();
        if (path.length() != 3) {
            return 0;
        }

        char ch = path.toLowerCase().charAt(0); // get disk name. e.g. get "C" from "C:\\"
        if (ch >= 'a' && ch <= 'z') {
            if (path.toLowerCase().charAt(1) != ':') {
                return 0;
            }

            if (path.toLowerCase().charAt(2) != File.separatorChar) {
                return 0;
            }

            // it's a disk.
            FileSystemView fsv = FileSystemView.getFileSystemView();
            String desc = fsv.getSystemTypeDescription(folder).toLowerCase();
            if (desc.contains("local disk")) {
                return 1;
            }
            if (desc.contains("cd drive")) {
                return 1;
            }
            if (desc.contains("removable disk")) {
                return 2;
            }

        }

        return 0;

    }
    /**
     * merge multiple dropped files into one entry
    */
    boolean normalizeDropList(List droplist)
    {
        if (droplist.size() > 1) {
                boolean bok=true;
                VMData basefile = (VMData) droplist.get(0);
                basefile.mode=0;
                basefile.pathlist = new Vector();
                for (int ll = 0; ll < droplist.size(); ll++) {
                    VMData vmd = (VMData) droplist.get(ll);
                    vmd.mode=0;
                    if (vmd.type != 1) {
                        bok=false;
                        break;
                    }
                    basefile.pathlist.add(vmd.path);
                    if (ll == 0) {
                        basefile.path = new File(vmd.path).getParent();
                    }
                }
                if(!bok)
                    return false;
                droplist.clear();
                droplist.add(basefile);
            }
        else if (droplist.size() == 1) {
            VMData vmd = (VMData) droplist.get(0);
            if (vmd.type == 1) {
                File pathfile = new File(vmd.path);
                if (pathfile.isFile()) {
                    vmd.mode = 0;
                    vmd.pathlist = new Vector();
                    vmd.pathlist.add(vmd.path);
                    vmd.path = pathfile.getParent();
                }
            }

        }
        return true;
    }

    @Override
    public void drop(DropTargetDropEvent event) {
        // check status of virtual media.
        if (!isValidDropState(owner.getVirtualMedia())) {
            event.dropComplete(true);
            return;
        }
        // Accept copy drops
        event.acceptDrop(DnDConstants.ACTION_COPY);

        // Get the transfer which can provide the dropped item data
        Transferable transferable = event.getTransferable();

        // Get the data formats of the dropped item
        DataFlavor[] flavors = transferable.getTransferDataFlavors();
        boolean writable = false;
        if(owner.getVirtualMedia()!=null)
            writable=owner.getVirtualMedia().group==2;

        List droplist = new ArrayList();
        // Loop through the flavors
        for (DataFlavor flavor : flavors) {
            try {
                // If the drag data is a File List Flavor
                
                if (flavor.isFlavorJavaFileListType()) {
                    // Get the file(s) that are being dragged
                    List datas = (List) transferable.getTransferData(flavor);
                    for (Object component : datas) {
                        VMData vmd = new VMData();
                        File file = (File) component;
                        if (!file.canRead())
                            continue;
                        int drivetype = driveType(file); // 1-local disk or cdrom 2-removable disk
                        if (drivetype > 0) {
                            if (drivetype == 1) {
                                // cdrom is not support write.
                                vmd.type = 3;
                                vmd.path = file.getPath();
                                vmd.mode = 0;
                                vmd.able2Write = false;
                            } else if (drivetype == 2) {
                                vmd.type = 4;
                                vmd.path = file.getPath();
                                vmd.mode = 2;
                                vmd.index=2;
                                vmd.able2Write = true;
                                if(!writable)
                                    vmd.able2Write = false;
                            }
                            droplist.add(vmd);
                            continue;//not to deal with other
                        }

                        if (file.isDirectory()) {
                            vmd.type = 1;
                            vmd.path = file.getPath();
                            vmd.mode = 0;
                            vmd.able2Write = false;
                            if (event.getDropAction() == DnDConstants.ACTION_COPY) {
                                if (file.canWrite() && writable) {
                                    vmd.able2Write = true;
                                    vmd.mode = 1;
                                }
                            }
                            droplist.add(vmd);
                        } else if (file.isFile()) {
                            if (file.getName().toLowerCase().endsWith(".iso")) {
                                vmd.type = 0;
                                vmd.path = file.getPath();
                                vmd.mode = 0;
                                droplist.add(vmd);

                            } else {
                                vmd.type = 1;
                                vmd.path = file.getPath();
                                vmd.mode = 0;
                                vmd.able2Write = false;
                                if (event.getDropAction() == DnDConstants.ACTION_COPY) {
                                    if (file.canWrite() && writable) {
                                        vmd.able2Write = true;
                                        vmd.mode = 1;
                                    }
                                }
                                droplist.add(vmd);
                            }
                        } else {
                            continue;
                        }
                    }
                }

            } // End of try block
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        event.dropComplete(true);
        if (droplist.size() > 0) {
            if(!normalizeDropList(droplist))
                return;

            int result = VirtualMediaManager.getInstance().start(droplist, false);
            if (result == 1) {
                AppUtils.showMessage(owner, "Virtual device is in use.", "Message", 1);
                return;
            }
            if (result != 0) {
                AppUtils.showMessage(owner, "Virtual device start failed.", "Message", 1);
                return;
            }
        }
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
    }
}
