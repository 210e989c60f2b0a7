/*
 * Single shared coordinator that passes virtual-media requests to the viewer's command sender as
 * numbered commands on a VMDataStruct. init must run first, because supportsHighSpeed, getDevices,
 * start and release read the frame or handle it stores. start marks the session started when
 * command 1 returns 0, stop sends command 2 only while started, and release also drops the shared
 * instance so the next getInstance builds a fresh one. handleCommand dispatches sector and
 * smart-card commands to VirtualDriveManager.
 */
package com.jalvoro.javaclient;

import java.util.List;

public class VirtualMediaManager {

    private static VirtualMediaManager instance = null;
    boolean started = false;
    ViewerWindow frame = null;
    ViewerFrame deviceHandle = null;
    /**
     * Reused by every start call; its flag and list are overwritten each time.
     */
    VMDataStruct sharedStruct = new VMDataStruct();

    /**
     * Created lazily on first use and replaced only after release clears it.
     */
    public static VirtualMediaManager getInstance() {
        if(instance == null)
            instance = new VirtualMediaManager();
        return instance;
    }

    VirtualMediaManager() {
    }

    void init(ViewerWindow theFrame) {
        this.frame = theFrame;
        deviceHandle = theFrame.getCommandSender();
    }

    boolean supportsHighSpeed(){
        return frame.getConnectionInfo().getFeatures().isFeatureEnabled(2005);
    }

    /**
     * Sends command 2 unconditionally, then stop sends it again only if a session was started.
     */
    public void release(){
        deviceHandle.receiveData(2, (VMDataStruct)null);
        this.stop();
        VirtualMediaManager.instance = null;
    }

    public boolean isStarted(){
        return started;
    }

    /**
     * Failures while sending are swallowed, and started is cleared before the send, so the session
     * counts as stopped even if the send throws.
     */
    public void stop(){
        try {
            if(!this.started)
                return;
            started = false;
            frame.getCommandSender().receiveData(2, (VMDataStruct) null);
        } catch(Exception e) {
        }
    }

    /**
     * Command 6 fills a fresh struct; its devices list may be null, which callers check.
     */
    public com.jalvoro.javaclient.ResourceList getDevices(){
        VMDataStruct data = new VMDataStruct();
        deviceHandle.receiveData(6, data);
        return data.devices;
    }

    /**
     * Returns 0 and marks the session started when command 1 succeeds; any other result from the
     * handle becomes 2.
     */
    public int start(List vmList, boolean disableHighSpeed){
        int result = -1;
        sharedStruct.disableHighSpeed = disableHighSpeed;
        sharedStruct.vmlist = vmList;
        result = deviceHandle.receiveData(1, sharedStruct);
        if(result == 0)
        {
            started = true;
            return 0;
        }
        return 2;
    }

    /**
     * Copies the request header fields from the first struct into the second; a null target is
     * ignored.
     */
    void copyStruct(VMDataStruct vmtmpstruct, VMDataStruct redRespHead)
    {
        if(redRespHead == null)
            return;
        redRespHead.did = vmtmpstruct.did;
        redRespHead.sdata1 = vmtmpstruct.sdata1;
        redRespHead.sdata2 = vmtmpstruct.sdata2;
        redRespHead.cdata1 = vmtmpstruct.cdata1;
        redRespHead.cdata2 = vmtmpstruct.cdata2;
        redRespHead.dongle = vmtmpstruct.dongle;
        redRespHead.sector_id = vmtmpstruct.sector_id;
        redRespHead.sector_count = vmtmpstruct.sector_count;
        redRespHead.cmd = vmtmpstruct.cmd;
        redRespHead.param1 = vmtmpstruct.param1;
        redRespHead.param2 = vmtmpstruct.param2;
        redRespHead.param3 = vmtmpstruct.param3;
        redRespHead.resourceid = vmtmpstruct.resourceid;
    }

    public VMDataStruct handleCommand(int command, VMDataStruct data){
        VMDataStruct vmdata = null;

        switch (command){
            case 3:
                // The read result takes the request's header fields, so the reply carries the same
                // ids and sector range as the request.
                vmdata = VirtualDriveManager.getInstance().readSectors(data.did, data.sector_id, data.sector_count, data.netfilesys2);
                copyStruct(data, vmdata);
                break;
            case 4:
                VirtualDriveManager.getInstance().writeSectorParam(data.did, data.sector_id, data.sector_count, data.netfilesys2);
                break;
            case 5:
                VirtualDriveManager.getInstance().writeSectors(data.did, data.buf, data.startpos, data.len, data.netfilesys2);
                break;
            case 7:
                VirtualDriveManager.getInstance().smartCardCommand(data);
                break;
            // Unknown commands, like commands 4, 5 and 7, return null.
            default:
                break;
        }
        return vmdata;
    }

}
