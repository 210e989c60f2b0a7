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

/**
 * Selector loop that accepts local clients, matches each by a 36-byte handshake against registry
 * entries, and forwards their bytes to that entry's PacketWriter. selector and registry must be
 * set before run.
 */
public class ClientListener implements Runnable {


    ServerSocket serverSocket = null;

    Selector selector = null;

    boolean running;

    ConnectionParams registry;
    public final boolean enabled=true;

    LinkedHashMap channelClients = new LinkedHashMap();

    /**
     * One buffer pair serves every client, which works because run reads clients one at a time on
     * a single thread.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocateDirect(65536);
    private byte[] readBytes = new byte[65536];

    /**
     * Handshake command word, compared with the first big-endian int of the 36-byte request.
     */
    public static int authCommand =0xfffffffa;      //------6
    public static int protocolVersion =0x00000001;  //------1

    /**
     * Makes sure a copy of this program's jar exists in the temp directory, then starts it with
     * the connection parameters. Returns false when no jar source is found or copying fails.
     */
    public boolean prepareJar(ConnectionParams params)
    {
        try
        {
            String tempPath=ThreadUtil.getTempDirectory();
            String jarfile=tempPath+"JavaClient." + AppRegistry.getInstance().getConfig().getProductName() +"."+AppRegistry.getVersion()+".jar";
            File file=new File(jarfile);
            // The name includes product name and version, so a jar from another version is not
            // reused; a file of 1024 bytes or less is treated as incomplete and replaced.
            if(!file.exists() || !file.canRead() || file.length()<=1024)
            {
                String srcfilePath=ThreadUtil.getCodeSourcePath(this.getClass());
                System.out.println("jarfile:"+srcfilePath);
                // Without a local code-source path, the jar is downloaded from the code-source
                // URL, and only if that URL ends in .jar.
                if(srcfilePath==null)
                {
                    ThreadUtil.class.getProtectionDomain().getCodeSource().getLocation();
                    String urlstr=ThreadUtil.class.getProtectionDomain().getCodeSource().getLocation().toString();
                    if(urlstr.endsWith(".jar"))
                    {
                        if(!ThreadUtil.downloadFile(urlstr,jarfile,null)) return false;
                    }
                    else
                        return false;
                }
                else
                    ThreadUtil.copyFile(new File(srcfilePath),new File(jarfile));
            }
            
            // run keeps looping only while running is true; it is set here before the jar is
            // launched.
            running=true;
            
            String parameter=" 1="+params.host+" 2="+params.port+" 3="+params.username+" 4="+params.secret;
            // The secret is masked in the printed copy; the real value goes only to runJar.
            System.out.println("parameter: 1="+params.host+" 2="+params.port+" 3="+params.username+" 4=***");
            ThreadUtil.runJar(jarfile,parameter);
        }
        catch(IOException ex)
        {
            Logger.getLogger(ClientListener.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    /**
     * Only a client whose handshake returns params is switched to non-blocking, registered for
     * reads and mapped to its ConnectionParams.
     */
    void acceptClient(SelectionKey key) {
        ConnectionParams params = null;

        try {
            ServerSocketChannel serverChnl = (ServerSocketChannel) key.channel();
            SocketChannel sc = serverChnl.accept();
            System.out.println("New client connected.");
            // The accepted channel is still blocking here, so the handshake reads wait until the
            // 36 bytes arrive.
            params = handshake(sc);
            if (params != null) {
                sc.configureBlocking(false);
                sc.register(selector, SelectionKey.OP_READ);
                params.channel=sc;
                params.sender=new PacketWriter(params.channel);
                channelClients.put(params.channel, params);
            }

        } catch (IOException ex) {
            Logger.getLogger(ClientListener.class.getName()).log(Level.SEVERE, null, ex);
        }

    }


    /**
     * Copies whatever one read returned to the client's sender. A negative count means the peer
     * closed, which removes the client and cancels its key.
     */
    private void readClient(SelectionKey key) {
        SocketChannel clientChannel = (SocketChannel) key.channel();
        ConnectionParams params = (ConnectionParams) channelClients.get(clientChannel);

        try {
            int numRead = -1;
            readBuffer.clear();
            //read bytes into buffer
            numRead = clientChannel.read(readBuffer);
            if (numRead < 0) {
                throw new IOException("Client closed connection");
            }
            // flip switches the buffer from filling to draining, so get starts at position 0 and
            // sees numRead bytes.
            readBuffer.flip();
            if(params!=null)
            {
                readBuffer.get(readBytes,0,numRead);                        
                params.sender.append(readBytes,numRead);
            }
            // Refreshing startTime keeps an active client from being dropped by checkTimeouts.
            params.startTime = System.currentTimeMillis();
        }
        catch(IOException ex) {
            removeClient(params);
            key.cancel();
        }

    }
    /**
     * Removes the client from the channel map and, by identity, from registry.entries, then closes
     * its channel.
     */
    void removeClient(ConnectionParams params) {
        channelClients.remove(params.channel);
        System.out.println("Client logouted");
        for (int i = 0; i < registry.entries.size(); i++) {
            ConnectionParams params1 = (ConnectionParams) registry.entries.get(i);
            if (params1 == params) {
                registry.entries.remove(params1);
                break;
            }
        }
        try {
            params.channel.close();
        } catch (IOException ex) {
            Logger.getLogger(ClientListener.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Only entries with startTime set are timed. At most one client is removed per call, since
     * removal shifts the list being indexed. Example: a startTime 12000 ms ago exceeds the 10000
     * ms limit.
     */
    void checkTimeouts() {
        for (int i = 0; i < registry.entries.size(); i++) {
            ConnectionParams params = (ConnectionParams) registry.entries.get(i);
            if (params.startTime > 0) {
                if (System.currentTimeMillis() - params.startTime > 10000) // 10seconds timeout
                {
                    System.out.println("client timeout.");
                    removeClient(params);
                    break;
                }
            }
        }
    }

    /**
     * select waits up to 1000 ms; stale clients are checked only on a round with no ready keys.
     */
    public void run() {
        int iterationCount = 0;

        while (running) {
            iterationCount = 0;
            try {
               iterationCount =selector.select(1000); //timeout 1s

            } catch (IOException ex) {
                continue;
            }
            if (iterationCount == 0) //timeout
            {
                checkTimeouts();
                continue;
            }

            Set keys = selector.selectedKeys();
            Iterator keyIterator = keys.iterator();

            while (keyIterator.hasNext()) {
                SelectionKey key = (SelectionKey) keyIterator.next();
                // Selected keys must be removed by hand, or the selector reports them again on the
                // next round.
                keyIterator.remove();
                if (!key.isValid()) {

                    key.cancel();
                    continue;
                }
                try {
                    if (key.isAcceptable()) {

                        acceptClient(key);
                    }
                    if (key.isReadable()) {

                        readClient(key);
                    }

                } catch (Exception ex) {
                    // An unexpected exception stops the rest of this batch; leftover keys are
                    // cleared below.
                    ex.printStackTrace();
                    break;
                }
            }
            keys.clear();
        }
    }




    /**
     * Request: 4-byte big-endian command, then a null-terminated username within the next 32
     * bytes, 36 bytes in all. Reply: 4-byte big-endian body length, then the text body. Returns
     * null for an unknown command or user.
     */
    private ConnectionParams handshake(SocketChannel sc) throws IOException {
        ByteBuffer inBuf = ByteBuffer.allocateDirect(1024);
        // Reads until at least 36 bytes arrive or the stream ends; bytes past 36 stay in inBuf
        // unused.
        for (int read = 0; read < 36;) {
            int n = sc.read(inBuf);
            if (n < 0) {
                break;
            }
            read = read + n;
        }
        byte[] cmdBuf = new byte[36];
        inBuf.flip();
        inBuf.get(cmdBuf, 0, 36);
        int command = ThreadUtil.readInt32BE(cmdBuf, 0);
        if (command == authCommand)   //------6
        {

            String Username = ThreadUtil.readNullTerminated(cmdBuf, 4, 32);
            ConnectionParams params = null;
            for (int i = 0; i < registry.entries.size(); i++) {
                ConnectionParams params1 = (ConnectionParams) registry.entries.get(i);
                if (params1.username.equals(Username) )
                {
                    params = params1;
                    break;
                }
            }
            if (params != null) {
                //return auth info
                byte[] bodyBuf=("result=1\nHost="+params.host+" ServPt="+params.port+" Username="+params.username+" Password="+params.secret+"\n").getBytes();
                // Example: a 60-byte body gives a 64-byte response whose length field is 60. The
                // response must fit in inBuf's 1024 bytes.
                byte[] response=new byte[4+bodyBuf.length];
                int offset=0;
                ThreadUtil.writeInt32BE(response,offset,bodyBuf.length);
                offset+=4;
                System.arraycopy(bodyBuf,0,response,offset,bodyBuf.length);
                int length=offset+bodyBuf.length;

                inBuf.clear();
                inBuf.put(response,0,length);
                inBuf.flip();
                sc.write(inBuf);
                // Starting the timer here puts a newly accepted client under the 10-second
                // timeout.
                params.startTime = System.currentTimeMillis();
            }
            return params;

        }

        return null;

    }

}
