package com.jalvoro.javaclient;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceSearcher extends Thread {
   private DatagramSocket socket;
   private byte[] buffer = new byte[256];
   private DatagramPacket receivePacket;
   private DatagramPacket sendPacket;
   private BaseFrame host;
   private ScanSettings settings;
   private int port;
   InetAddress broadcastAddress;
   int lastPort;
   boolean active;

   public DeviceSearcher(BaseFrame w, ScanSettings set, boolean active) {
      this.host = w;
      this.active = active;
      this.settings = set;
      this.port = set.getPort();

      try {
         // the search goes to the broadcast address unless a setting points it elsewhere (tests: loopback)
         this.broadcastAddress = InetAddress.getByName(System.getProperty("javaclient.searchAddress", "255.255.255.255"));
      } catch (UnknownHostException e) {
         Logger.getLogger(DeviceSearcher.class.getName()).log(Level.SEVERE, null, e);
      }

   }

   void bindSocket(DatagramSocket s) {
   }

   private void dispatchPacket(DatagramPacket ps) {
      if (!this.active) {
         if (ps != null) {
            byte[] data = ps.getData();
            int len = ps.getLength();
            int off = ps.getOffset();
            VirtualDriveManager.getInstance().sendPing(this, data, off, len);
         }
      }
   }

   public synchronized void sendRequest() {
      try {
         this.resetSocket();
         if (this.socket == null) {
            this.resetSocket();
         }

         this.bindSocket(this.socket);
         this.dispatchPacket(this.sendPacket);
         this.socket.send(this.sendPacket);
      } catch (BindException e) {
         this.dispatchPacket(this.sendPacket);
      } catch (Exception e) {
         Logger.getLogger(LoginWindow.class.getName()).log(Level.SEVERE, null, e);
      }

   }

   void handleReply(byte[] byte_ip, byte[] buffer, int length) {
      FileInfo fileInfo = new FileInfo();
      if (this.settings.parseReply(buffer, length, fileInfo) >= 0) {
         fileInfo.extension = AppUtils.bytesToIpString(byte_ip, 0);
         if (this.port == -1) {
            fileInfo.path = "" + this.lastPort;
         }

         this.host.updateEntry(fileInfo);
      }
   }

   void handleResponse(String address, int p, byte[] buffer, int length) {
      FileInfo fileInfo = new FileInfo();
      if (this.settings.parseReply(buffer, length, fileInfo) >= 0) {
         fileInfo.extension = address;
         fileInfo.path = "" + p;
         fileInfo.mode = '耀';
         this.host.updateEntry(fileInfo);
      }
   }

   int resetSocket() throws SocketException {
      int p = this.port;
      if (this.port == -1) {
         p = this.host.getPort();
         if (p == -1) {
            p = this.lastPort;
         }
      }

      if (p != this.lastPort || this.socket == null) {
         this.host.clearEntries();
         this.lastPort = p;
         int random_port = p;
         if (this.port == -1) {
            ++random_port;
         }

         if (random_port == 65536) {
            random_port = 1;
         }

         byte[] message = this.settings.buildRequest();
         this.sendPacket = new DatagramPacket(message, message.length, this.broadcastAddress, this.lastPort);
         this.receivePacket = new DatagramPacket(this.buffer, this.buffer.length, this.broadcastAddress, random_port);
         if (this.socket != null) {
            this.socket.close();
         }
         this.socket = null;

         if (this.port == -1) {
            this.socket = new DatagramSocket(random_port);
         } else {
            this.socket = new DatagramSocket();
         }

         this.socket.setBroadcast(true);
         this.socket.setSoTimeout(5000);
         this.socket.setReuseAddress(true);
      }

      return this.lastPort;
   }

   void scanUsbDevices() {
      if (this.active) {
         if (VirtualDriveManager.getInstance().isReady()) {
            int[] deviceIds = new int[32];
            String[] deviceInfos = new String[32];
            int deviceCount = VirtualDriveManager.getInstance().getUSBServiceList(deviceIds, deviceInfos);

            for (int i = 0; i < deviceCount; ++i) {
               FileInfo dev = new FileInfo();
               dev.mode = 49152;
               dev.path = "" + deviceIds[i];
               byte[] infoBytes = deviceInfos[i].getBytes();
               int pos = deviceInfos[i].indexOf(",\u0005W");
               if (pos >= 0) {
                  String hexToken = AppUtils.bytesToCStringNullTerminated(infoBytes, 0, pos);
                  dev.count = Integer.parseInt(hexToken, 16);
                  if (dev.count != 0) {
                     return;
                  }
                  ++pos;
                  dev.index = AppUtils.readUnsignedShortBE(infoBytes, pos);
                  pos += 2;
                  hexToken = AppUtils.bytesToCStringNullTerminated(infoBytes, pos, 4);
                  dev.width = Integer.parseInt(hexToken, 16);
                  pos += 4;
                  hexToken = AppUtils.bytesToCStringNullTerminated(infoBytes, pos, 4);
                  int vid = Integer.parseInt(hexToken, 16);
                  pos += 4;
                  String label = AppUtils.decodeStringTrimmed(infoBytes, pos, infoBytes.length - pos);
                  dev.name = label;
                  char driveLetter = (char)(65 + (char)deviceIds[i]);
                  dev.extension = "USB Mass Storage Device " + driveLetter;
                  this.host.updateEntry(dev);
               }
            }

         }
      }
   }

   public void run() {
      try {
         AppUtils.sleepMillis(1000L);
         this.sendRequest();
         this.scanUsbDevices();

         while(this.host.active) {
            try {
               if (this.socket != null) {
                  this.socket.receive(this.receivePacket);
                  InetAddress ina = this.receivePacket.getAddress();
                  byte[] buffer = this.receivePacket.getData();
                  this.handleReply(ina.getAddress(), buffer, this.receivePacket.getLength());
               } else {
                  AppUtils.sleepMillis(1000L);
                  if (this.host.isActive()) {
                     this.sendRequest();
                     this.scanUsbDevices();
                  }
               }
            } catch (SocketTimeoutException e) {
               if (this.host.isActive()) {
                  this.scanUsbDevices();
                  if (this.host.validatePort(false)) {
                     this.sendRequest();
                  } else {
                     this.host.clearEntries();
                  }
               } else if (this.port == -1 && this.socket != null) {
                  this.socket.close();
                  this.socket = null;
               }
            }
         }
      } catch (Exception e) {
         Logger.getLogger(LoginWindow.class.getName()).log(Level.SEVERE, null, e);
      }

   }
}
