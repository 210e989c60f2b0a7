/*
 * Accepts helper connections on a non-blocking selector, matches each one to a known
 * ConnectionInfo through a 36-byte handshake, and tracks each client's reads and liveness.
 * deployJar makes sure a copy of the running jar is in the temp directory, sets running, and
 * launches that jar with the client's connection fields. run polls the selector while running is
 * true and needs selector to be set before it starts. Acceptable keys go through acceptClient and
 * handshake, readable keys go through readClient into the client's MessageBuffer, and idle polls
 * call checkTimeouts. channelMap and clientList.clients are shared by these steps, and
 * logoutClient updates both.
 */
package com.jalvoro.javaclient;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandSender implements Runnable{
    ServerSocket serverSocket=null;
    Selector selector=null;
    boolean running;
    ConnectionInfo clientList;
    public final boolean selectorEnable=true;
    /**
     * Maps each accepted SocketChannel to its ConnectionInfo; readClient finds the client from the
     * channel of the ready key.
     */
    LinkedHashMap channelMap=new LinkedHashMap();

    /**
     * All reads share this buffer and array, since only run's loop handles keys; a single read
     * takes at most 65536 bytes.
     */
    private ByteBuffer readBuffer=ByteBuffer.allocateDirect(65536);
    private byte[] readBytes=new byte[65536];

    /**
     * The big-endian int every handshake header must start with; any other value makes handshake
     * return null.
     */
    public static int magic=0xfffffffa;
    public static int version=1;

    public boolean deployJar(ConnectionInfo client)
    {
        String jarFilePath;
        try {
            String tmpDirPath=AppUtils.getTempDirPath();
            // The cached jar name includes the device's product name and the protocol version, so
            // each combination has its own copy.
            jarFilePath=tmpDirPath+"JavaClient."+AppContext.getInstance().getDeviceTag().getProductName()+"."+AppContext.getProtocolVersion()+".jar";
            File f=new File(jarFilePath);
            // A missing or unreadable file, or one of 1024 bytes or less, counts as absent and is
            // recreated.
            if(!f.exists() || !f.canRead() || f.length()<=1024)
            {
                String jarLocation=null;
                jarLocation=AppUtils.getClassLocation(this.getClass());
                System.out.println("jarfile:"+jarLocation);
                // If getClassLocation gives no path, the code source URL is used instead; only a
                // URL ending in .jar is downloaded, and otherwise deployment fails.
                if(jarLocation==null)
                {
                    AppUtils.class.getProtectionDomain().getCodeSource().getLocation();
                    jarLocation=AppUtils.class.getProtectionDomain().getCodeSource().getLocation().toString();
                    if(jarLocation.endsWith(".jar")==false)
                        return false;
                    boolean result=AppUtils.downloadFile(jarLocation, jarFilePath, null);
                    if(result==false)
                        return false;
                }
                else
                    AppUtils.copyFile(new File(jarLocation),new File(jarFilePath));
            }
            // run's loop ends at once unless this flag is set before it starts.
            running = true;
            // Parameters are numbered key=value pairs, for example " 1=host 2=port 3=user 4=name",
            // taken from the client's fields.
            String parameter=" 1="+client.address+" 2="+client.port+" 3="+client.user+" 4="+client.name;
            System.out.println("parameter:"+parameter);
            AppUtils.launchJarProcess(jarFilePath, parameter);
            return true;
        } catch (IOException ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    void acceptClient(SelectionKey key)
    {
        try
        {
            ServerSocketChannel serverChannel;
            SocketChannel channel;
            serverChannel=(ServerSocketChannel )key.channel();
            channel=serverChannel.accept();
            System.out.println("New client connected.");
            // The channel is still blocking here, so handshake waits for the header; only a
            // matched client is switched to non-blocking and registered for reads.
            ConnectionInfo client=handshake(channel);
            if(client==null){
                return;
            }
            {
                channel.configureBlocking(false);
                channel.register(selector, SelectionKey.OP_READ);
                client.channel=channel;
                client.buffer=new MessageBuffer(client.channel);
                channelMap.put(channel, client);
            }

        } catch(IOException ex)
        {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    private void readClient(SelectionKey key)
    {
        SocketChannel channel=(SocketChannel )key.channel();
        int readCount;
        ConnectionInfo client=(ConnectionInfo)channelMap.get(channel);
        try
        {
            // The buffer is cleared, read into, then flipped, so readCount bytes can be read from
            // position 0; a negative count means end of stream and leads to logout.
            readBuffer.clear();
            readCount=channel.read(readBuffer);
            if(readCount<0)
                throw new IOException("Connection closed");
            readBuffer.flip();
            if(client!=null)
            {
                readBuffer.get(readBytes, 0, readCount);
                client.buffer.append(readBytes,readCount);
            }
            // The lastSeen update is what checkTimeouts measures idle time against.
            client.lastSeen=System.currentTimeMillis();
        } catch(IOException ex)
        {
            // Any read failure, including a closed peer, removes the client and cancels the key so
            // the selector stops reporting it.
            logoutClient(client);
            key.cancel();
        }
    }
    void logoutClient(ConnectionInfo client)
    {
        // The client is removed from channelMap and, matched by identity, from clientList before
        // its channel is closed.
        channelMap.remove(client.channel);
        System.out.println("Client logouted");
        for(int i=0;i<clientList.clients.size();i++)
        {
            ConnectionInfo other=(ConnectionInfo)clientList.clients.get(i);
            if(other==client)
            {
                clientList.clients.remove(other);
                break;
            }
        }
        try
        {
            client.channel.close();
        } catch(IOException ex)
        {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /* remove dead clients */
    void checkTimeouts()
    {
        // check for timed out connections (more than 10 seconds)
        for(int i=0;i<clientList.clients.size();i++)
        {
            ConnectionInfo client=(ConnectionInfo)clientList.clients.get(i);
            // Only clients with lastSeen above 0 can time out; one last seen 10001 ms ago is
            // logged out, and the loop then breaks, so each call removes at most one client.
            if(client.lastSeen>0 && System.currentTimeMillis()-client.lastSeen>10000)
            {
                System.out.println("client timeout.");
                logoutClient(client);
                break;
            }
        }
    }
    @Override
    public void run() {
        int n;
        while(running==true)
        {
            try
            {
                // Waits up to 1000 ms; checkTimeouts runs only on a poll with no ready keys, and
                // select errors are ignored before retrying.
                n=selector.select(1000);
            } catch(IOException ex)
            {
                continue;
            }
            if(n==0)
            {
                checkTimeouts();
                continue;
            }
            Set readyKeys=selector.selectedKeys();
            Iterator iterator=readyKeys.iterator();
            while(iterator.hasNext()){
                SelectionKey key=(SelectionKey )iterator.next();
                // The selector does not empty its selected set itself, so each key is removed
                // before handling; otherwise it would be reported again on the next pass.
                iterator.remove();
                if(!key.isValid()){
                    key.cancel();
                    continue;
                }
                try
                {
                    if(key.isAcceptable()){
                        acceptClient(key);
                    }
                    if(key.isReadable()){	/* read from client */
                        readClient(key);
                    }
                } catch(Exception ex){
                    ex.printStackTrace();
                    // An exception stops handling for this pass; the clear below drops any ready
                    // keys not yet handled.
                    break;
                }
            }
            readyKeys.clear();
        }
    }

    private ConnectionInfo handshake(SocketChannel channel) throws IOException
    {
        ByteBuffer buffer=ByteBuffer.allocateDirect(1024);
        int num;
        // Reads until at least 36 bytes have arrived or the stream ends; extra bytes that fit in
        // the 1024-byte buffer are discarded when it is cleared for the reply.
        for(int p=0;p<36;p+=num){
            num=channel.read(buffer);
            if(num<0)
                break;
        }
        byte[] header=new byte[36];
        buffer.flip();
        buffer.get(header, 0, 36);
        // Header layout: the big-endian magic at offset 0, then a 32-byte null-terminated string
        // at offset 4 that is compared with each known client's user field.
        if(AppUtils.readIntBE(header, 0)!=magic)
            return null;

        String uuid=AppUtils.bytesToCStringNullTerminated(header, 4, 32);
        ConnectionInfo client=null;
        for(int i=0;i<clientList.clients.size();i++)
        {
            ConnectionInfo other=(ConnectionInfo)clientList.clients.get(i);
            if(other.user.equals(uuid))
            {
                client=other;
                break;
            }
        }
        if(client==null)
            return client;
        /* reply with the connection settings, preceded by their length */
        String s="result=1\nHost="+client.address+" ServPt="+client.port+" Username="+client.user+" Password="+client.name+"\n";
        byte[] inbytes=s.getBytes();
        byte[] intbuf=new byte[4+inbytes.length];
        int pos=0;
        AppUtils.writeIntBE(intbuf, pos, inbytes.length);
        pos+=4;
        System.arraycopy(inbytes, 0, intbuf, pos, inbytes.length);
        pos+=inbytes.length;
        buffer.clear();
        buffer.put(intbuf, 0, pos);
        buffer.flip();
        channel.write(buffer);
        client.lastSeen=System.currentTimeMillis();
        return client;
    }
}
