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

/**
 * Broadcasts a discovery request and feeds replies into the host's server list while host.running
 * is true.
 */
public class UdpBroadcastThread extends Thread
{
	private ClientFrame host;
	private DatagramSocket socket;
    private DatagramPacket sendPacket;
    private DatagramPacket receivePacket;
    private int port;
    private PacketHandler2 handler;
    InetAddress broadcastAddress;
    int lastPort;
    private byte[] buffer;
	
    public UdpBroadcastThread( ClientFrame host, PacketHandler2 handler )
	{
    	this.buffer=new byte[256];
		this.host = host;
		this.handler = handler;
		this.port = handler.getDefaultPort();
		try
		{
			// Requests go to the limited broadcast address.
			this.broadcastAddress = InetAddress.getByName ("255.255.255.255");
		}
		catch (UnknownHostException ex)
		{
			Logger.getLogger(UdpBroadcastThread.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	void onSocketReady(DatagramSocket socket)
	{
	}

	private void dispatchPacket(DatagramPacket pkt)
	{
		if( pkt == null )
			return;
		byte[] bytes = pkt.getData();
		int length = pkt.getLength();
		int offset = pkt.getOffset();
		DeviceManager.getInstance().handleRawPacket(this, bytes, offset, length);
	}
	
	/**
	 * run() and callers on other threads share the socket through this lock. After a BindException
	 * the previously prepared packet, or null on the first call, is still dispatched but not sent.
	 */
	public synchronized void sendRequest()
	{
		try
		{
			prepareSocket();
			onSocketReady(this.socket);
			dispatchPacket(this.sendPacket);
			this.socket.send( this.sendPacket);
		}
		catch (BindException e)	
		{
			dispatchPacket(this.sendPacket);
		}
		catch (Exception ex)
		{
			Logger.getLogger(ServerListWindow.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	void handleReply(byte[] address, byte[] data, int pktSize)
	{
		HostInfo  host= new HostInfo();
		int offset = handler.parseReply(data, pktSize, host);
		if( offset < 0 ) return;
		host.address = ClientUtils.bytesToIpAddress(address, 0);
		// In host-port mode (-1), the reply's port is recorded as the port that was queried.
		if( this.port == -1 )
			host.port = ""+this.lastPort;
		this.host.addOrUpdateServer(host);
	}

	void handleMessage(String remoteAddress, int port, byte[] data, int pktSize)
	{
		HostInfo  host= new HostInfo();
		int offset = handler.parseReply(data, pktSize, host);
		if( offset < 0 ) return;
		host.address = remoteAddress;
		host.port = ""+port;
		// Bit 15 (32768) marks servers learned through handleMessage.
		host.flags = 1 << 15;
		this.host.addOrUpdateServer(host);
	}
	
	int prepareSocket() throws SocketException
	{
		int p;
		
		if( this.port==-1)	
			p = this.host.parsePort();
		else
			p = this.port;
		// The socket is reused while the target port is unchanged. Any change clears the server
		// list and rebuilds the socket.
		if( (p == this.lastPort && this.socket != null))
			return this.lastPort;
		
		this.host.clearServers();
		this.lastPort = p;
		
		p = this.port==-1? p + 1 : p;
		// In host-port mode the socket binds to the target port + 1, wrapping 65536 to 1. For
		// example, target 65535 binds port 1.
		p = (p == 65536)? 1 : p;
		if (this.socket != null)
			this.socket.close();
		this.socket = null;
		if( this.port==-1 )
			this.socket = new DatagramSocket(p);
		else
			this.socket = new DatagramSocket();
		this.socket.setBroadcast(true);
		// The 5 s timeout lets the run loop resend, or clear the list, when no replies arrive.
		this.socket.setSoTimeout(5000);
		this.socket.setReuseAddress(true);
		byte[] request = this.handler.createRequest();
		// The request goes to lastPort, the target port, not to the local bind port.
		this.sendPacket = new DatagramPacket (request, request.length, broadcastAddress, lastPort);
        this.receivePacket = new DatagramPacket(this.buffer, this.buffer.length, broadcastAddress, p);
        return this.lastPort;
	}
	
	public void run()
	{
		byte[] address;
		byte[] bytes;

		try
		{
			this.sendRequest();
			while (this.host.running)
			{
				try
				{
					if( this.socket != null )
					{
						this.socket.receive(this.receivePacket);
						InetAddress addr = this.receivePacket.getAddress();
						// getData returns the whole 256-byte buffer, so getLength bounds the
						// reply, and longer replies are cut off.
						bytes = this.receivePacket.getData();
						address = addr.getAddress();
						
						this.handleReply(address, bytes, this.receivePacket.getLength());
					}
					else
					{
						ClientUtils.sleep(1000);
						if( this.host.isActive() )
							this.sendRequest();
					}
					
				}
				catch(SocketTimeoutException ex)
				{
					if( this.host.isActive() )
					{
						if( this.host.validatePort(false) )
							this.sendRequest();
						else
							this.host.clearServers();
					}
					else
					{
						// When the host is inactive in host-port mode, the socket is dropped. The
						// loop then polls every second and resends once the host is active again.
						if( this.port == -1 )
						{
							if (this.socket != null)
								this.socket.close();
							this.socket = null;
						}
			        }
				}
			}
		}
		catch (Exception ex)
		{
			// Any other exception ends the thread.
			Logger.getLogger(ServerListWindow.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

}
