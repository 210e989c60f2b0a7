package com.jalvoro.javaclient;

import com.jalvoro.javaclient.jni.VMInterfaceClass;

import java.awt.Frame;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public class VirtualDriveManager {
	boolean libraryLoaded;
	private static VirtualDriveManager instance = null;
	VMInterfaceClass vm;
	SessionRegistry backend = null;
	DeviceSearcher listener;
	int usbHandle = 0;
	ConnectionSelector usbThread;
	boolean usbInitialized = false;

	private final static String[] typeNames = { "ISO File", "Folder",
			"Local USB", "Drive", "Removable Disk", "SmartCard Reader" };

	private VirtualDriveManager() {
		libraryLoaded = false;
		backend = null;
	}

	public void loadLibraryDirect(String path) {
		initLibrary(path, true);
	}

	public void loadLibrary(String path) {
		initLibrary(path, false);
	}

	private void initLibrary(String path, boolean force) {
		if (force) {
			libraryLoaded = VMInterfaceClass.initLibraryDirect(path);
		} else {
			libraryLoaded = VMInterfaceClass.initLibrary(path);
		}
		listener = null;
		if (libraryLoaded) {
			vm = new VMInterfaceClass();
			vm.reset();
		}
	}

	public void shutdown(JFrame frame) {
		if (libraryLoaded) {
			if (vm.needWriteBack(-1)) {
				MessageWaitDialog waitDialog = showUnmountDialog(frame);
				vm.reset();
				waitDialog.dispose();
			}
		} else if (frame != null) {
			if (backend != null) {
				backend.disposeAll(frame);
			}
		}
		backend = null;
	}

	public static VirtualDriveManager getInstance() {
		if (instance == null)
			instance = new VirtualDriveManager();
		return instance;
	}

	public boolean isLoaded() {
		return libraryLoaded;
	}

	public boolean isReady() {
		return libraryLoaded;
	}

	public boolean isDriveAccessAllowed(File f) {
		if (isLoaded()) {
			String drv = f.getAbsolutePath();
			if (vm.isAllowDriveAccess(drv) <= 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	public void listDrives(java.util.List list) {
		if (isLoaded()) {
			File[] roots = File.listRoots();
			for (int i = 0; i < roots.length; i++) {
				String abs_path = roots[i].getAbsolutePath();
				int access_flag = vm.isAllowDriveAccess(abs_path);
				if (access_flag <= 0)
					continue; // no access
				String name = "Drive";
				if (access_flag == 2) {
					name += "_W_";
				}
				name += abs_path;
				list.add(new VMNameData(abs_path, name));
			}
		}

		VMNameData data;
		data = new VMNameData(getTypeName(0), "ISO");
		list.add(data);

		data = new VMNameData(getTypeName(1), "Folder");
		list.add(data);

		if (isLoaded()) {
			ArrayList arrayList = new ArrayList();
			int count = 0;
			String name;

			// Removable disks
			arrayList.clear();
			count = vm.getVMNameList(4, arrayList);

			for (int i = 0; i < count; i++) {
				name = (String) arrayList.get(i);
				data = new VMNameData(name, "Removable" + i);
				list.add(data);
			}
			// SmartCard Reader
			arrayList.clear();
			count = vm.getVMNameList(5, arrayList);
			for (int i = 0; i < count; i++) {
				name = (String) arrayList.get(i);
				data = new VMNameData(name, "SmartCard" + i);
				list.add(data);
			}
		}
	}

	public static String getTypeName(int type) {
		if (type >= 0 && type < typeNames.length) {
			return typeNames[type];
		}
		return "";
	}

	public static String stripDrivePrefix(String prefix, String in) {
		String name = in.substring(prefix.length());
		if (name == null)
			return "";
		if (name.startsWith("_W_")) {
			return name.substring("_W_".length());
		}
		return name;
	}

	public static int isWritableDrive(String prefix, String in) {
		String name = in.substring(prefix.length());
		if (name == null)
			return 0;
		if (name.startsWith("_W_")) {
			return 1;
		}
		return 0;
	}

	public void setBackend(SessionRegistry r) {
		backend = r;
	}

	public void register(ViewerWindow window) {
		window.setDropTarget(new DropTarget(window, new FileDropListener(window)));
	}

	private int mountViaFileSystem(VMData vmData) {
		MountRequest mountReq = new MountRequest();
		mountReq.setFileId(vmData.fileid);

		if (vmData.type == 1) {
			if (vmData.mode == 1) {
				mountReq.setSectorCount(2147200000);
				mountReq.setMethod(MountRequest.createNoImageFullAccessFromFileSystem);
			} else {
				mountReq.setSectorCount(2147200000);
				mountReq.setMethod(MountRequest.createNoImageReadOnlyFromFileSystem);
			}

			mountReq.setPath(vmData.path);
		}

		else if (vmData.type == 0) {
			if (vmData.path.toLowerCase().endsWith("img")) {
				mountReq.setMethod(MountRequest.mountFullImageFromFileSystem);
			} else {
				mountReq.setMethod(MountRequest.mountCDImage);
			}
			mountReq.setImageName(vmData.path);
		}

		int ret = backend.addRequest(mountReq);
		if (ret < 0) {
			return ret;
		}

		DiskImageClient handler = backend.getRequest(vmData.fileid);
		if (handler == null) {
			return -1;
		}
		vmData.bps = ((DiskImageClient) handler).getBootRecord().bytesPerSector;
		vmData.sector_count = mountReq.getSectorCount()
				/ ((DiskImageClient) handler).getBootRecord().bytesPerSector;
		return 1;
	}

	public int mount(VMData vmData) {
		boolean useVM = isLoaded();
		if (useVM) {
			if (vmData.type == 1) {
				useVM = false;
			} else if (vmData.type == 0) {
				useVM = false;
			}
		}
		if (useVM) {
			return vm.createVM(vmData);
		} else {
			return mountViaFileSystem(vmData);
		}
	}

	public MessageWaitDialog showUnmountDialog(Frame frame) {
		MessageWaitDialog waitDialog = new MessageWaitDialog(frame, false, false);
		waitDialog.setMessage("Unmounting...");
		waitDialog.show();
		return waitDialog;
	}

	public void release(JFrame frame, int fileid) {
		boolean useVM = isLoaded();
		if (useVM) {
			if (backend.getRequest(fileid) != null)
				useVM = false;
		}
		if (useVM) {
			if (vm.needWriteBack(fileid)) {
				MessageWaitDialog waitDialog = showUnmountDialog(frame);
				vm.releaseVM(fileid);
				waitDialog.dispose();
			} else {
				vm.releaseVM(fileid);
			}
		} else {
			backend.dispose(frame, fileid);
		}
	}

	public void changeFileId(int oldfileid, int newfileid) {
		boolean useVM = isLoaded();
		if (useVM) {
			if (backend.getRequest(oldfileid) != null)
				useVM = false;
		}
		if (useVM) {
			vm.changeFileId(oldfileid, newfileid);
		} else {
			backend.rekey(oldfileid, newfileid);
		}
	}

	public VMDataStruct readSectors(int fileid, int sector_pos, int sector_len,
			SessionRegistry cachedRequest) {
		boolean useVM = isLoaded();
		if (useVM) {
			if (cachedRequest.getRequest(fileid) != null)
				useVM = false;
		}
		if (useVM) {
			VMDataStruct obj_retvalue = new VMDataStruct();
			obj_retvalue.buf = new byte[sector_len * 2048];
			obj_retvalue.startpos = 0;
			obj_retvalue.len = 0;
			int ret = vm.readSectorData(fileid, sector_pos, sector_len,
					obj_retvalue);
			if (ret > 0) {
				return obj_retvalue;
			} else {
				return null;
			}
		} else {
			DiskImageClient handler = cachedRequest.getRequest(fileid);
			if (handler == null) {
				return null;
			}
			return ((DiskImageClient) handler).readRange(sector_pos,
					sector_len);
		}
	}

	public void writeSectors(int fileid, byte readbuffer[], int startpos,
			int len, SessionRegistry cachedRequest) {

		boolean useVM = isLoaded();
		if (useVM) {
			if (cachedRequest.getRequest(fileid) != null)
				useVM = false;
		}
		if (useVM) {
			vm.writeSectorData(fileid, readbuffer, startpos, len);
		} else {
			DiskImageClient handler = cachedRequest.getRequest(fileid);
			if (handler == null) {
				return;
			}
			handler.writeData(readbuffer, startpos, len);
		}

	}

	public void writeSectorParam(int fileid, int sector_pos, int sector_len, SessionRegistry cachedRequest) {
		boolean useVM = isLoaded();
		if (useVM) {
			if (cachedRequest.getRequest(fileid) != null) useVM = false;
		}
		if (useVM) {
			vm.writeSectorParam(fileid, sector_pos, sector_len);
		} else {
			DiskImageClient handler = cachedRequest.getRequest(fileid);
			if (handler == null) {
				return;
			}
			handler.prepareBuffer(sector_pos, sector_len);
		}
	}

	public synchronized int smartCardCommand(VMDataStruct obj_commandData) {
		if (isLoaded()) {
			obj_commandData.outbuf = new byte[2048];
			return vm.usbSmartCardCmd(obj_commandData);
		} else
			return 0;
	}

	void sendPing(DeviceSearcher listener, byte dataBuffer[],
			int lstDeviceOpened, int offset) {
		if (isReady() && !usbInitialized) {
			this.listener = listener;
			vm.sendUSBPing(dataBuffer, lstDeviceOpened, offset);
		}
	}

	public void notifyCallback(String dev, int type, byte[] data, int len) {
		if (listener != null) {
			listener.handleResponse(dev, type, data, len);
		}
	}

	void reopenUSB(int handle) {
		if (isReady() && !usbInitialized) {
			vm.reOpenUSBVNC(handle);
		}
	}

	public int startUSBVNC(String s, int sid) {
		if (isReady() && !usbInitialized) {
			usbHandle = vm.lockUSBVNC(s, sid);
			if (usbHandle < 0) {
				return usbHandle;
			}
			if (usbThread != null)
				usbThread.closeAllChannels();
			usbThread = new ConnectionSelector();
			int ret = usbThread.openListener(usbHandle);
			if (ret <= 0) {
				stopUSBVNC(usbHandle);
				usbHandle = 0;
			}
			new Thread(usbThread).start();
			return ret;
		} else {
			return -1;
		}
	}

	public void stopUSBVNC(int handle) {
		if (isReady() && !usbInitialized) {
			vm.releaseUSBVNC(handle);
			usbThread.closeAllChannels();
			usbThread = null;
		}
	}

	public int writeUSBPacket(int handle, byte buf[], int off, int len) {
		if (isReady() && !usbInitialized) {
			return vm.writeUSBPacket(handle, buf, off, len);
		} else {
			return 0;
		}
	}

	public int readUSBPacket(int handle, byte buf[]) {
		if (isReady() && !usbInitialized) {
			return vm.readUSBPacket(handle, buf);
		} else {
			return 0;
		}
	}

	public int initUSBService() {
		if (vm != null && !usbInitialized) {
			vm.initUSBService();
			usbInitialized = true;
		}
		return 0;
	}

	public int getUSBServiceList(int lst[], String names[]) {
		if (isReady()) {
			return vm.getUSBServiceList(lst, names);
		} else {
			return 0;
		}
	}

	public int openUSBService(int id, int port) {
		if (isReady()) {
			usbHandle = id;
			return vm.openUSBSevice(id, port);
		} else {
			return 0;
		}
	}

	public int closeUSBService(int id) {
		if (isReady()) {
			usbHandle = id;
			return vm.closeUSBSevice(usbHandle);
		} else {
			return 0;
		}
	}

	public int freeUSBService() {
		if (isReady()) {
			return vm.freeUSBService();
		} else {
			return 0;
		}
	}

	public VMInterfaceClass getVMInterface() {
		return vm;
	}
}
