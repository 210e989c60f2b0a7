/*
 * Keeps one lazily created instance that links the viewer frame's client connection to virtual
 * media. attach must run before the other methods, because they use the frame and connection it
 * stores. Requests go out through handleVideoData with a numeric code. handleCommand routes
 * incoming device commands to DeviceManager.
 */
package com.jalvoro.javaclient;

import java.util.List;

//class that manage the virtual mediea
public class VirtualMediaManager {

    private static VirtualMediaManager instance = null;
    boolean connected;
    RemoteViewerFrame frame;
    ClientController connection;
    VMDataStruct request;

    public static VirtualMediaManager getInstance() {
        if (instance == null) {
            instance = new VirtualMediaManager();
        }
        return instance;
    }

    VirtualMediaManager() {
        connected = false;
        frame = null;
        connection = null;
        request = new VMDataStruct();

    }

    void attach(RemoteViewerFrame jvv) {
        this.frame = jvv;
        this.connection = jvv.getRemoteClient();
    }

    boolean isSupported() {
        ServerOptions options = frame.getServerOptions();
        return options.getCapabilities().isEnabled(2005);
    }

    public void disconnect() {
        connection.handleVideoData(2, (VMDataStruct) null);
        stop();
        // Dropping the instance makes the next getInstance call build a fresh, unattached manager.
        instance = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void stop() {
        try {
            if (!connected) {
                return;
            }
            // The flag is cleared before the call, so a failure inside the call still leaves the
            // manager disconnected.
            connected = false;
            frame.getRemoteClient().handleVideoData(2, (VMDataStruct) null);
        } catch (Exception e) {
        }

    }

    public DeviceList getDevices() {
        VMDataStruct req = new VMDataStruct();
        connection.handleVideoData(6, req);
        return req.devices;
    }

    public int start(List vmlist, boolean disableHighSpeed) {
        int r = -1;
        // The same request object is reused for every start. Any result other than 0 is reported
        // as 2, and only 0 sets the connected flag.
        request.disableHighSpeed = disableHighSpeed;
        request.vmlist = vmlist;
        r = connection.handleVideoData(1, request);
        if (r == 0) {
            connected = true;
            return 0;
        } else {
            return 2;
        }
    }

    void copyResult(VMDataStruct request, VMDataStruct result) {
        if(result==null){
            return;
        }
        // Copies the request's identifying and addressing fields onto the result, so the reply
        // carries the same device, sector and command values.
        result.did = request.did;
        result.sdata1 = request.sdata1;
        result.sdata2 = request.sdata2;
        result.cdata1 = request.cdata1;
        result.cdata2 = request.cdata2;
        result.dongle = request.dongle;
        result.sector_id = request.sector_id;
        result.sector_count = request.sector_count;
        result.cmd = request.cmd;
        result.param1 = request.param1;
        result.param2 = request.param2;
        result.param3 = request.param3;
        result.resourceid = request.resourceid;
    }

    public VMDataStruct handleCommand(int cmd, VMDataStruct stru) {
        VMDataStruct result = null;
        // Only command 3 produces a result; writes, transfers, dispatch and unknown codes all
        // return null.
        switch (cmd) {
            case 3:
                result = DeviceManager.getInstance().readSectors(stru.did, stru.sector_id, stru.sector_count, stru.netfilesys2);
                copyResult(stru, result);
                break;
            case 4:
                DeviceManager.getInstance().writeSectors(stru.did, stru.sector_id, stru.sector_count, stru.netfilesys2);
                break;
            case 5:
                DeviceManager.getInstance().transferData(stru.did, stru.buf, stru.startpos, stru.len, stru.netfilesys2);
                break;
            case 7:
                DeviceManager.getInstance().dispatch(stru);
                break;
            default:
                break;
        }
        return result;
    }
}
