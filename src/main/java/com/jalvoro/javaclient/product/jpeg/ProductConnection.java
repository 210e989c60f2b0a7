package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.BufferedStreamReader;
import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.CipherEngine;
import com.jalvoro.javaclient.CounterModeCipher;
import com.jalvoro.javaclient.KeyDeriver;
import com.jalvoro.javaclient.PacketCodec;
import com.jalvoro.javaclient.StreamConnection;
import com.jalvoro.javaclient.WaitDialog;

import java.io.File;

public class ProductConnection
{
    KNProductImp product;
    StreamConnection stream = null;
    byte[] buffer = new byte[8096];
    int readPos = 0;
    int bufLen = 0;
    int mode = 0;
    boolean usingStream = false;
    private PacketCodec crypto;
    CounterModeCipher keys ;
    CipherEngine sessionInfo ;

    public ProductConnection(KNProductImp prodImp)
    {
        super();
        this.product = prodImp;
        this.crypto = new PacketCodec();
        this.crypto.setTableSize(3968);
    }

    void reset()
    {
        this.keys = null;
        this.sessionInfo = null;
        this.mode = 0;
        this.bufLen = 0;
        this.readPos = 0;
    }

    boolean isStreaming()
    {
        return this.usingStream;
    }

    int openStream(String host, int port)
    {
        this.stream = new StreamConnection();
        this.usingStream = true;
        return this.stream.connect(host, port);
    }

    int readData(byte[] data, int offset, int len)
    {
        return ((this.usingStream) && (0 == this.mode)) ? this.stream
                .write(data, offset, len) : this.product.writeBytes(data, offset,
                len);
    }

    int readBuffered(byte[] out, int len)
    {
        int result;
        if ((this.usingStream) && (0 == this.mode))
            {
            if (this.readPos == this.bufLen)
                {
                this.bufLen = this.stream.read(this.buffer, 0);
                this.readPos = 0;
            }
            if (this.bufLen - this.readPos >= len)
                {
                System.arraycopy(this.buffer, this.readPos, out, 0, len);
                this.readPos += len;
                result = len;
            }
            else
            {
                result = -1;
            }
        }
        else
            {
            result = this.product.readInto(out, 0, len);
        }
        return result;
    }

    byte[] getKeyBytes()
    {
        return ((this.usingStream) && (0 == this.mode)) ? this.stream
                .getLocalIp() : this.product.getLocalIp();
    }

    byte[] getSecretBytes()
    {
        return ((this.usingStream) && (0 == this.mode)) ? this.stream
                .getEncodedLocalIp() : this.product.getEncodedLocalIp();
    }

    void flushTo(BufferedStreamReader reader)
    {
        if (this.usingStream)
            {
            reader.appendData(this.buffer, this.readPos, this.bufLen - this.readPos);
        }
    }

    boolean login(KeyDeriver keyDeriver, String userName, String password, String sessionToken,
            int loginFlags, int authMode)
    {
        byte[] packetBuf = new byte[5120];
        byte[] workBuf = new byte[5120];
        byte[] decodedBuf = new byte[5120];
        byte[] magic = "QVRFTiBDQU5BREEgVEVDSE5PTE9HSUVT".getBytes();
        if (password == null)
            {
            password = "nouse";
        }
        System.arraycopy(magic, 0, packetBuf, 0, magic.length);
        int length = magic.length;
        System.arraycopy(ProtocolConstants.HEADER, 0, packetBuf, magic.length,
                ProtocolConstants.HEADER.length);
        length += ProtocolConstants.HEADER.length;
        int encodedLen = this.crypto.encode(workBuf, packetBuf, length);
        System.arraycopy(workBuf, 0, packetBuf, 2, encodedLen);
        packetBuf[0] = (byte) (encodedLen & 255);
        packetBuf[1] = (byte) (encodedLen >>> 8);
        if (this.readData(packetBuf, 0, encodedLen + 2) < 0)
            {
            return false;
        }
        if (this.readBuffered(packetBuf, 2) < 0)
            {
            return false;
        }
        length = (packetBuf[0] & 255) | ((packetBuf[1] & 255) << 8);
        if (this.readBuffered(workBuf, length) < 0)
            {
            return false;
        }
        int receivedLen = length;
        try
        {
            length = this.crypto.decode(workBuf, decodedBuf, length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (length < 0)
            {
            return false;
        }
        System.arraycopy(decodedBuf, 0, packetBuf, 0, 4);
        int headerValue = (packetBuf[0] << 24) | (packetBuf[1] << 16) | (packetBuf[2] << 8)
                | packetBuf[3];
        keyDeriver.derive(decodedBuf, 256, length - 256);
        for (int idx = 0; idx < 128; ++idx)
            {
            packetBuf[idx] = workBuf[idx] = 0;
        }
        packetBuf[0] = 0;
        packetBuf[1] = -1;
        int offset = 2;
        byte[] fieldBytes = userName.getBytes();
        int fieldLen = fieldBytes.length;
        int maxFieldLen = this.product.loginParams.getFeatures().getBufferLimit();
        if (fieldLen > maxFieldLen)
            {
            fieldLen = maxFieldLen;
        }
        offset = this.appendField(1, fieldBytes, fieldLen, packetBuf, offset);
        fieldBytes = password.getBytes();
        fieldLen = fieldBytes.length;
        if (fieldLen > maxFieldLen)
            {
            fieldLen = maxFieldLen;
        }
        offset = this.appendField(2, fieldBytes, fieldLen, packetBuf, offset);
        byte[] localIp = this.getKeyBytes();
        if (localIp.length == 16)
            {
            localIp = AppUtils.getLocalIpAddress();
        }
        offset = this.appendField(3, localIp, 4, packetBuf, offset);
        offset = this.appendField(4, this.getSecretBytes(), 6, packetBuf, offset);
        offset = this.appendField(5, keyDeriver.getSerial(), 20, packetBuf, offset);
        workBuf[0] = 0;
        workBuf[1] = 3;
        offset = this.appendField(6, workBuf, 2, packetBuf, offset);
        byte[] localIpDup = this.getKeyBytes();
        if (localIpDup.length == 16)
            {
            byte[] paddedIp = new byte[32];
            System.arraycopy(localIpDup, 0, paddedIp, 0, 16);
            offset = this.appendField(7, paddedIp, paddedIp.length, packetBuf, offset);
        }
        if (sessionToken != null)
            {
            offset = this.appendField(8, sessionToken.getBytes(), sessionToken.length(),
                    packetBuf, offset);
        }
        if (0 != (loginFlags & 32))
            {
            byte[] flagField = new byte[1];
            flagField[0] = 1;
            offset = this.appendField(10, flagField, 1, packetBuf, offset);
        }
        if (authMode != -1)
            {
            byte[] modeField = new byte[2];
            modeField[0] = (byte) authMode;
            modeField[1] = -1;
            offset = this.appendField(11, modeField, 2, packetBuf, offset);
        }
        String deviceName = this.product.loginParams.getDeviceName();
        if ((deviceName != null) && (deviceName.toLowerCase().contains("usb ")))
            {
            byte[] nameField = new byte[128];
            nameField[0] = (byte) deviceName.getBytes().length;
            System.arraycopy(deviceName.getBytes(), 0, nameField, 1, deviceName.getBytes().length);
            offset = this.appendField(13, nameField, deviceName.getBytes().length + 1,
                    packetBuf, offset);
        }
        packetBuf[offset] = 0;
        ++offset;
        offset = keyDeriver.encrypt(packetBuf, offset, decodedBuf, 0);
        length = this.crypto.encode(workBuf, decodedBuf, offset);
        System.arraycopy(workBuf, 0, packetBuf, 2, length);
        packetBuf[0] = (byte) (length & 255);
        packetBuf[1] = (byte) (length >>> 8);
        if (this.readData(packetBuf, 0, length + 2) < 0)
            {
            return false;
        }
        if (this.readBuffered(packetBuf, 2) < 0)
            {
            return false;
        }
        length = (packetBuf[0] & 255) | ((packetBuf[1] & 255) << 8);
        if (this.readBuffered(workBuf, length) < 0)
            {
            return false;
        }
        if (this.crypto.decode(workBuf, decodedBuf, length) < 0)
            {
            return false;
        }
        keyDeriver.computeKeys(decodedBuf, 0, 64);
        this.keys = new CounterModeCipher(keyDeriver.keyPart1, keyDeriver.keyPart2, keyDeriver.digest);
        this.sessionInfo = new CipherEngine();
        this.sessionInfo.init(1, keyDeriver.verifier, 2, null);
        this.product.setCrypto(this.keys, this.sessionInfo);
        return true;
    }

    boolean loginLegacy(KeyDeriver keyDeriv, String usernm, String credential,
            String sessionToken, int loginCtrlFlags, int authMode)
    {
        byte[] recvBuffer = new byte[5120];
        byte[] dataBuffer = new byte[5120];
        byte[] tmpBuffer = new byte[5120];
        recvBuffer[0] = 0;
        recvBuffer[1] = -1;
        int offset = 2;
        byte[] fieldBytes = usernm.getBytes();
        int fieldLen = fieldBytes.length;
        int maxFieldLen = this.product.loginParams.getFeatures().getBufferLimit();
        if (fieldLen > maxFieldLen)
            fieldLen = maxFieldLen;

        offset = this.appendField(1, fieldBytes, fieldLen, recvBuffer, offset);
        fieldBytes = credential.getBytes();
        fieldLen = fieldBytes.length;
        if (fieldLen > maxFieldLen)
            fieldLen = maxFieldLen;

        offset = this.appendField(2, fieldBytes, fieldLen, recvBuffer, offset);
        byte[] localIp = this.getKeyBytes();
        if (localIp.length == 16)
        {
            localIp = AppUtils.getLocalIpAddress();
        }
        offset = this.appendField(3, localIp, 4, recvBuffer, offset);
        offset = this.appendField(4, this.getSecretBytes(), 6, recvBuffer, offset);
        dataBuffer[0] = 0;
        dataBuffer[1] = 3;
        offset = this.appendField(6, dataBuffer, 2, recvBuffer, offset);

        byte[] localIpDup = this.getKeyBytes();
        if (localIpDup.length == 16)
        {
            byte[] paddedIp = new byte[32];
            System.arraycopy(localIpDup, 0, paddedIp, 0, 16);
            offset = this.appendField(7, paddedIp, paddedIp.length, recvBuffer, offset);
        }
        if (sessionToken != null)
        {
            offset = this.appendField(8, sessionToken.getBytes(), sessionToken.length(), recvBuffer, offset);
        }
        if ((loginCtrlFlags & 32) != 0)
        {
            byte[] flagField = new byte[1];
            flagField[0] = 1;
            offset = this.appendField(10, flagField, 1, recvBuffer, offset);
        }
        if (authMode != -1)
        {
            byte[] modeField = new byte[2];
            modeField[0] = (byte)authMode;
            modeField[1] = -1;
            offset = this.appendField(11, modeField, 2, recvBuffer, offset);
        }

        recvBuffer[offset] = 0;
        ++offset;
        dataBuffer = new byte[4096];
        int encodedLen = this.crypto.encode(dataBuffer, recvBuffer, offset);
        System.arraycopy(dataBuffer, 0, recvBuffer, 2, encodedLen);
        recvBuffer[0] = (byte)(encodedLen & 255);
        recvBuffer[1] = (byte)(encodedLen >>> 8);
        int bytesRead = this.readData(recvBuffer, 0, encodedLen + 2);
        if (bytesRead < 0) {
        	return false;
        }

        byte[] dummyKeyPart1 = new byte[8];
        byte[] dummyKeyPart2 = new byte[8];
        byte[] dummyDigest = new byte[8];
        this.keys = new CounterModeCipher(dummyKeyPart1, dummyKeyPart2, dummyDigest);
        this.sessionInfo = new CipherEngine();
        this.product.setCrypto(this.keys, this.sessionInfo);

        return true;
    }

    void sendPrelude(byte[] token, byte[] sessionId, int loginFlags, int authMode)
    {
        this.mode = 1;
        byte[] packetBuf = new byte[4096];
        byte[] workBuf = new byte[4096];
        int offset = 0;
        packetBuf[offset] = 0;
        packetBuf[offset + 1] = -1;
        offset += 2;
        byte[] localIp = this.getKeyBytes();
        if (localIp.length == 16)
            {
            localIp = AppUtils.getLocalIpAddress();
        }
        offset = this.appendField(3, localIp, 4, packetBuf, offset);
        offset = this.appendField(4, this.getSecretBytes(), 6, packetBuf, offset);
        workBuf[0] = 0;
        workBuf[1] = 3;
        offset = this.appendField(6, workBuf, 2, packetBuf, offset);
        int idLen = sessionId.length;
        if (idLen > 16)
            {
            idLen = 16;
        }
        offset = this.appendField(8, sessionId, idLen, packetBuf, offset);
        if (0 != (loginFlags & 32))
            {
            byte[] flagField = new byte[1];
            flagField[0] = 1;
            offset = this.appendField(10, flagField, 1, packetBuf, offset);
        }
        if (authMode != -1)
            {
            byte[] modeField = new byte[2];
            modeField[0] = (byte) authMode;
            modeField[1] = -1;
            offset = this.appendField(11, modeField, 2, packetBuf, offset);
        }
        String deviceName = this.product.loginParams.getDeviceName();
        if ((deviceName != null) && (deviceName.toLowerCase().contains("usb ")))
            {
            byte[] nameField = new byte[128];
            nameField[0] = (byte) deviceName.getBytes().length;
            System.arraycopy(deviceName.getBytes(), 0, nameField, 1, deviceName.getBytes().length);
            offset = this.appendField(13, nameField, deviceName.getBytes().length + 1,
                    packetBuf, offset);
        }
        packetBuf[offset] = 0;
        ++offset;
        offset = this.keys.encrypt(workBuf, 0, packetBuf, 0, offset);
        offset = this.sessionInfo.process(workBuf, offset, packetBuf);
        byte[] magic = "QVRFTiBDQU5BREEgVEVDSE5PTE9HSUVT".getBytes();
        System.arraycopy(magic, 0, workBuf, 0, magic.length);
        int pos = magic.length;
        System.arraycopy(ProtocolConstants.HEADER, 0, workBuf, magic.length,
                ProtocolConstants.HEADER.length);
        pos += ProtocolConstants.HEADER.length;
        AppUtils.writeIntBE(workBuf, pos, 1);
        pos += 4;
        System.arraycopy(token, 0, workBuf, pos, token.length);
        pos += token.length;
        System.arraycopy(packetBuf, 0, workBuf, pos, offset);
        pos += offset;
        int encodedLen = this.crypto.encode(packetBuf, workBuf, pos);
        System.arraycopy(packetBuf, 0, workBuf, 6, encodedLen);
        workBuf[0] = -1;
        workBuf[1] = -1;
        workBuf[2] = -1;
        workBuf[3] = -1;
        workBuf[4] = (byte) (encodedLen & 255);
        workBuf[5] = (byte) (encodedLen >>> 8);
        this.readData(workBuf, 0, encodedLen + 6);
        AppUtils.sleepMillis(100L);
    }

    // Writes a type byte and the field data; fields 1 and 2 are null-terminated.
    int appendField(int fieldType, byte[] data, int len, byte[] out, int offset)
    {
        out[offset] = (byte) fieldType;
        ++offset;
        System.arraycopy(data, 0, out, offset, len);
        offset += len;
        if (fieldType < 3)
        {
            out[offset] = 0;
            ++offset;
        }
        return offset;
    }

    String fileUrl;
    
    void startFetch(String url)
    {
        this.fileUrl = url;
        new Thread(new ConnectRunner( this)).start();
    }

    
    final void fetchAndLaunch()
    {
        String tmpDirPath = AppUtils.getTempDirPath();
        String filePath = tmpDirPath + AppUtils.getUrlFileName(fileUrl);
        File fileHandle = new File(filePath);
        WaitDialog progBar = null ;
        if (!fileHandle.exists()) {
            progBar = new WaitDialog(this.product.frame, true);
            progBar.showDialog();
            AppUtils.downloadFile(fileUrl, AppUtils.getTempDirPath(), progBar);
            if (progBar.isCancelled()) {
                return;
            }
        }

        AppUtils.openUrl("file://" + filePath);

        AppUtils.sleepMillis(500);
        if (progBar != null) {
            progBar.dispose();
        }
    }

}
