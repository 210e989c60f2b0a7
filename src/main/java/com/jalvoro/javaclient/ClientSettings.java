/*
 * Holds the client's per-profile settings in memory and persists them to a java.util.prefs node
 * named after the profile, plus a separate object-stream file that carries localizer and hotkey
 * state. load must run first: it applies defaults, opens the node, overlays each stored key onto
 * the fields, then reads the file. save writes the fields back to the same keys and rewrites the
 * file only when the localizer or hotkey manager reports changes. Most setters only touch fields,
 * so their values reach storage on the next save. Login details, icon mode, roam video and full
 * screen are written through to the node at once, and the password passes through a lazily built
 * cipher plus Base64.
 */
package com.jalvoro.javaclient;

import java.awt.Point;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * One instance serves one profile node; the public fields bypass the setters, so anything assigned
 * to them directly is stored only when save runs.
 */
public class ClientSettings
{
	/**
	 * Stays null until load opens the node, and is set back to null if opening it throws; the
	 * guarded accessors then return their fallback values instead of touching storage.
	 */
	private Preferences prefs;

	private boolean passThrough;

	public boolean stretch;

	public int scaleMode;

	public boolean roamVideo;

	public boolean fullScreen;

	public boolean colorDepthEnable;

	public int colorDepthValue;

	public int softKeyIndex;

	public int osIndex;

	public int cursorMode;

	public boolean iconMode;

	public boolean transparentMode;

	/**
	 * applyDefaults fills 50 entries with 1, but load replaces the whole array with whatever
	 * stored array exists, so its length follows the stored data.
	 */
	public byte[] buttonVisibles;

	private boolean grayScale;

	private boolean enableRefresh;

	private int refreshInterval;

	private boolean showKeyboard;

	private int keyboardX;

	private int keyboardY;

	private int videoQuality;

	private int videoTolerance;

	private int redGain;

	private int greenGain;

	private int blueGain;

	private int curveIndex;

	private int networkType;

	private int snapFormat;

	private int snapQuality;

	private String snapshotPath;

	private boolean showUserInfo;

	private int osdDockStyle;

	private int osdDockX;

	private int osdDockY;

	private int tvWallIndex;

	private boolean tvWallKeep43;

	private int locationX;

	private int locationY;

	private int serverListScreen;

	private float transparencyLevel;

	/**
	 * Set by load and reused by save as the target of the object stream; save can only reach that
	 * write after load has run, because prefs is non-null only after load.
	 */
	private String configPath = null;

	private int osdTransLevel;

	private int contrastLevel;

	private boolean autoBalanceEnable;

	private boolean presetEnable;

	private int audioMode;

	private boolean textEnhancedMode;

	private boolean menuOsd;

	/**
	 * Has no accessor here; it is only restored by load and written back by save.
	 */
	private int autoVideoParamsMode = 0;

	// 0, 1 or 2; 2 counts for both title checks
	private int windowTitleMode;

	/**
	 * Sixteen rows, each of 17 two-int entries; only rows 11 to 15 are saved and restored by
	 * savePoints and loadPoints, so edits to rows 0 to 10 last only for the session.
	 */
	private int[][][] pointTable =
	{
	{
	{ 0, 0 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ 255, 255 } },
	{
	{ 0, 0 },
	{ -1, 0 },
	{ -1, 3 },
	{ -1, 207 },
	{ -1, 170 },
	{ -1, 158 },
	{ -1, 165 },
	{ -1, 119 },
	{ 133, 106 },
	{ -1, 108 },
	{ -1, 83 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ 218, 255 },
	{ -1, 255 },
	{ -1, 254 } },
	{
	{ -1, 1 },
	{ -1, 2 },
	{ 29, 2 },
	{ -1, 207 },
	{ -1, 170 },
	{ -1, 158 },
	{ -1, 165 },
	{ -1, 119 },
	{ 133, 106 },
	{ -1, 108 },
	{ -1, 83 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ 228, 255 },
	{ -1, 255 },
	{ -1, 254 } },
	{
	{ 0, 0 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, 207 },
	{ -1, 170 },
	{ -1, 158 },
	{ -1, 165 },
	{ -1, 119 },
	{ -1, 106 },
	{ 142, 100 },
	{ -1, 83 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ 224, 255 },
	{ -1, 255 },
	{ -1, 254 } },
	{
	{ -1, 0 },
	{ -1, 0 },
	{ 24, 0 },
	{ -1, 207 },
	{ -1, 170 },
	{ -1, 158 },
	{ -1, 165 },
	{ -1, 119 },
	{ -1, 106 },
	{ 142, 100 },
	{ -1, 83 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ 229, 255 },
	{ -1, 255 },
	{ -1, 254 } },
	{
	{ 0, 0 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, 207 },
	{ -1, 170 },
	{ -1, 158 },
	{ -1, 165 },
	{ -1, 119 },
	{ -1, 106 },
	{ 147, 96 },
	{ -1, 83 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ 224, 255 },
	{ -1, 255 },
	{ -1, 254 } },
	{
	{ -1, 2 },
	{ 20, 0 },
	{ -1, 1 },
	{ -1, 207 },
	{ -1, 170 },
	{ -1, 158 },
	{ -1, 165 },
	{ -1, 119 },
	{ -1, 106 },
	{ 147, 96 },
	{ -1, 83 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, 255 },
	{ 235, 255 },
	{ -1, 254 } },
	{
	{ 0, 0 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, 207 },
	{ -1, 170 },
	{ -1, 158 },
	{ -1, 165 },
	{ -1, 119 },
	{ -1, 106 },
	{ -1, 92 },
	{ 152, 91 },
	{ -1, -1 },
	{ -1, -1 },
	{ 210, 255 },
	{ -1, 255 },
	{ -1, 255 },
	{ -1, 254 } },
	{
	{ -1, 0 },
	{ 15, 1 },
	{ -1, -1 },
	{ -1, 207 },
	{ -1, 170 },
	{ -1, 158 },
	{ -1, 165 },
	{ -1, 119 },
	{ -1, 106 },
	{ -1, 92 },
	{ 152, 91 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, 255 },
	{ -1, 255 },
	{ 240, 255 },
	{ -1, 254 } },
	{
	{ 0, 0 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, 207 },
	{ -1, 170 },
	{ -1, 158 },
	{ -1, 165 },
	{ -1, 119 },
	{ -1, 106 },
	{ -1, 92 },
	{ 156, 86 },
	{ -1, -1 },
	{ -1, -1 },
	{ 204, 254 },
	{ -1, 255 },
	{ -1, 255 },
	{ -1, 254 } },
	{
	{ -1, 0 },
	{ 10, 0 },
	{ -1, -1 },
	{ -1, 207 },
	{ -1, 170 },
	{ -1, 158 },
	{ -1, 165 },
	{ -1, 119 },
	{ -1, 106 },
	{ -1, 92 },
	{ 156, 86 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, 255 },
	{ -1, 255 },
	{ 245, 255 },
	{ -1, 254 } },
	{
	{ 0, 0 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ 255, 255 } },
	{
	{ 0, 0 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ 255, 255 } },
	{
	{ 0, 0 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ 255, 255 } },
	{
	{ 0, 0 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ 255, 255 } },
	{
	{ 0, 0 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ -1, -1 },
	{ 255, 255 } } };

	/**
	 * Built on first use by ensureCipher and then kept, so encryption and decryption share one
	 * initialised engine.
	 */
	private CipherEngine cipher = null;

	boolean active = false;

	/**
	 * The key starts as the bytes 32 to 63 and is then overwritten from index 0 with the product
	 * name bytes in the platform charset. A 5-byte name therefore replaces key[0..4] and leaves
	 * key[5..31] as 37 to 63.
	 */
	private void ensureCipher()
	{
		if (cipher != null)
			return;
		// init
		cipher = new CipherEngine();
		byte[] key = new byte[32];
		for (int i = 0; i < 32; i++)
			key[i] = (byte) (i + 32);
		byte[] pver = AppContext.getInstance().getDeviceTag().getProductName().getBytes();
		int pverLen = pver.length;
		for (int i = 0; i < pverLen; i++)
			key[i] = pver[i];
		cipher.init(1, key, 2, null);
	}

	private String encryptPassword(String strPass)
	{
		// Passwords longer than 256 characters are not stored; the empty result is what
		// setPassword writes to the node.
		if (strPass.length() > 256)
			return "";
		ensureCipher();
		byte[] plain = strPass.getBytes();
		// The output buffer gets 32 spare bytes beyond the input; only the first encLen bytes are
		// Base64-encoded.
		byte[] enc = new byte[plain.length + 32];
		int encLen = cipher.process(plain, plain.length, enc);
		// A negative length from the cipher is treated as failure and yields an empty string
		// rather than partial output.
		if (encLen < 0)
			return "";
		char[] result = Base64Codec.encode(enc, encLen);
		String strResult = new String(result);
		return strResult;
	}

	private String decryptPassword(String strPass)
	{
		ensureCipher();
		byte[] enc = Base64Codec.decode(strPass);
		// The length the cipher reports, not the buffer size, sets how many bytes become the
		// string, so the 32 spare bytes never show up in the result.
		byte[] dec = new byte[enc.length + 32];
		int decLen = cipher.decrypt(enc, enc.length, dec);
		if (decLen < 0)
			return "";
		String strResult = new String(dec, 0, decLen);
		return strResult;
	}

	public String getUser()
	{
		if (prefs == null)
			return "";
		return prefs.get("User", "");
	}

	public void setUser(String user)
	{
		if (prefs == null)
			return;
		prefs.put("User", user);
	}

	public void setServer(String server)
	{
		if (prefs == null)
			return;
		prefs.put("Server", server);
	}

	/**
	 * Joins the entries with commas, so ["a", "b"] is stored as "a,b"; the casts assume every
	 * element is a String.
	 */
	public void setServerList(Vector list)
	{
		if (prefs == null)
			return;
		int nCount = list.size();
		String strSrvList = "";
		for (int i = 0; i < nCount; i++)
		{
			String strServer = (String) list.get(i);
			strSrvList += strServer;
			if (i < nCount - 1)
				strSrvList += ",";
		}
		prefs.put("ServerList", strSrvList);
	}

	public String getServer()
	{
		if (prefs == null)
			return "";
		return prefs.get("Server", "");
	}

	public Vector getServerList()
	{
		Vector list = new Vector();
		if (prefs == null)
			return list;
		String strServers = prefs.get("ServerList", "");
		// Splits on commas and drops empty pieces, so "a,,b" or a trailing comma yields just a and
		// b, and a server name containing a comma comes back as two entries.
		String[] arrServers = strServers.split(",");
		for (int i = 0; i < arrServers.length; i++)
		{
			if (arrServers[i].length() > 0)
			{
				list.add(arrServers[i]);
			}
		}
		return list;
	}

	public void setPort(String port)
	{
		if (prefs == null)
			return;
		prefs.put("Port", port);
	}

	public String getPort()
	{
		if (prefs == null)
			return "";
		// "9000" is returned only when the key is absent; when prefs is null the result is an
		// empty string.
		return prefs.get("Port", "9000");
	}

	public String getPassword()
	{
		if (prefs == null)
			return "";
		// The stored value is Base64 text produced by setPassword, so it has to go through
		// decryptPassword before use.
		String strPassword = prefs.get("Pass", "");
		return decryptPassword(strPassword);
	}

	public void setPassword(String pass)
	{
		if (prefs == null)
			return;
		String strPassword = encryptPassword(pass);
		prefs.put("Pass", strPassword);
	}

	public boolean getSavePass()
	{
		// Defaults to true both without a node and when the key was never written.
		if (prefs == null)
			return true;
		return prefs.getBoolean("SavePass", true);
	}

	public void setSavePass(boolean value)
	{
		if (prefs == null)
			return;
		prefs.putBoolean("SavePass", value);
	}

	public boolean getIconMode()
	{
		return iconMode;
	}

	public void setIconMode(boolean value)
	{
		iconMode = value;
		// Unlike most setters, this one writes through to the node immediately and also leaves the
		// field set for the next save.
		if (prefs != null)
			prefs.putBoolean("IconMode", iconMode);
	}

	public boolean getTransparentMode()
	{
		return transparentMode;
	}

	public void setTransparentMode(boolean value)
	{
		transparentMode = value;
	}

	public float getTransparencyLevel()
	{
		return transparencyLevel;
	}

	/**
	 * Returns the stored array itself, so a caller's edits change this object's state and are
	 * written by the next save.
	 */
	public byte[] getButtonVisibles()
	{
		return buttonVisibles;
	}

	public boolean getGrayScale()
	{
		return grayScale;
	}

	public void setGrayScale(boolean value)
	{
		grayScale = value;
	}

	public boolean getEnableRefresh()
	{
		return enableRefresh;
	}

	public void setEnableRefresh(boolean value)
	{
		enableRefresh = value;
	}

	public int getRefreshInterval()
	{
		return refreshInterval;
	}

	public void setRefreshInterval(int value)
	{
		refreshInterval = value;
	}

	public int getVideoTolerance()
	{
		return videoTolerance;
	}

	public void setVideoTolerance(int value)
	{
		videoTolerance = value;
	}

	public int getBlueGain()
	{
		return blueGain;
	}

	public void setBlueGain(int value)
	{
		blueGain = value;
	}

	public int getGreenGain()
	{
		return greenGain;
	}

	public void setGreenGain(int value)
	{
		greenGain = value;
	}

	public int getRedGain()
	{
		return redGain;
	}

	public void setRedGain(int value)
	{
		redGain = value;
	}

	public boolean getStretch()
	{
		return stretch;
	}

	public void setStretch(boolean value)
	{
		stretch = value;
	}

	public boolean getRoamVideo()
	{
		return roamVideo;
	}

	public void setRoamVideo(boolean value)
	{
		roamVideo = value;
		// Written through at once; save later re-reads this key through loadVideoFlags, so the
		// stored value is what gets saved.
		prefs.putBoolean("RoamVideo", roamVideo);
	}

	public boolean getFullScreen()
	{
		return fullScreen;
	}

	public void setFullScreen(boolean value)
	{
		fullScreen = value;
		prefs.putBoolean("FullScreen", fullScreen);
	}

	/**
	 * Replaces both fields with the stored values, keeping the fields as defaults when the keys
	 * are absent. save calls it first, so a value assigned straight to the public roamVideo or
	 * fullScreen fields without the setter is overwritten by the stored one.
	 */
	public void loadVideoFlags()
	{
		roamVideo = prefs.getBoolean("RoamVideo", roamVideo);
		fullScreen = prefs.getBoolean("FullScreen", fullScreen);
	}

	/**
	 * Reads storage without changing the field; the field only serves as the fallback when the key
	 * is missing.
	 */
	public boolean readRoamVideo()
	{
		return prefs.getBoolean("RoamVideo", roamVideo);
	}

	public boolean readFullScreen()
	{
		return prefs.getBoolean("FullScreen", fullScreen);
	}

	public boolean getPassThrough()
	{
		return passThrough;
	}

	public void setPassThrough(boolean value)
	{
		passThrough = value;
	}

	public int getTvWallIndex()
	{
		return tvWallIndex;
	}

	public void setTvWallIndex(int value)
	{
		tvWallIndex = value;
	}

	public boolean hasTvWall()
	{
		// Looks only at storage, not at the field: it stays false until a save has written
		// TVWallIndex, and a stored value of -1 also counts as absent.
		if (prefs.getInt("TVWallIndex", -1) == -1)
			return false;
		return true;
	}

	// 复制数组
	void copyPointTable(final int[][][] src, int[][][] dst)
	{
		// dst needs at least src.length outer slots; every row and pair is freshly allocated, so
		// dst shares no inner arrays with src, and dst rows past src.length stay as they were.
		for (int i = 0; i < src.length; i++)
		{
			dst[i] = new int[src[i].length][];
			for (int j = 0; j < src[i].length; j++)
			{
				dst[i][j] = new int[src[i][j].length];
				System.arraycopy(src[i][j], 0, dst[i][j], 0, src[i][j].length);
			}
		}
	}

	public boolean getTextEnhancedMode()
	{
		return textEnhancedMode;
	}

	public void setTextEnhancedMode(boolean value)
	{
		textEnhancedMode = value;
	}

	public int[][][] getPointTable()
	{
		// A deep copy is returned, so a caller changing it cannot alter the stored table without
		// going through setPointTable.
		int[][][] retValue = new int[pointTable.length][][];
		copyPointTable(pointTable, retValue);
		return retValue;
	}

	public void setPointTable(int[][][] value)
	{
		// Only the first value.length rows are replaced, and value may have at most 16 rows.
		copyPointTable(value, pointTable);
	}

	public int getVideoQuality()
	{
		refreshState();
		return videoQuality;
	}

	public void setVideoQuality(int value)
	{
		videoQuality = value;
	}

	public int getCurveIndex()
	{
		return curveIndex;
	}

	public void setCurveIndex(int value)
	{
		curveIndex = value;
	}

	public int getNetworkType()
	{
		refreshState();
		return networkType;
	}

	public void setNetworkType(int value)
	{
		networkType = value;
		refreshState();
	}

	void refreshState()
	{
	}

	public String getSnapshotPath()
	{
		return snapshotPath;
	}

	public void setSnapshotPath(String value)
	{
		snapshotPath = value;
	}

	public int getSnapFormat()
	{
		return snapFormat;
	}

	public String getSnapExtension()
	{
		String ret = "";
		// Format 1 maps to "png" and 0 to "jpg"; any other value gives an empty extension.
		if (getSnapFormat() == 1)
			ret = "png";
		else if (getSnapFormat() == 0)
			ret = "jpg";
		return ret;
	}

	public void setSnapFormat(int value)
	{
		snapFormat = value;
	}

	public int getSnapQuality()
	{
		return snapQuality;
	}

	public void setSnapQuality(int value)
	{
		snapQuality = value;
	}

	public boolean getShowUserInfo()
	{
		return showUserInfo;
	}

	public void setShowUserInfo(boolean value)
	{
		showUserInfo = value;
	}

	public int getCursorMode()
	{
		return cursorMode;
	}

	public void setCursorMode(int value)
	{
		cursorMode = value;
	}

	public int getScaleMode()
	{
		return scaleMode;
	}

	public void setScaleMode(int value)
	{
		scaleMode = value;
	}

	public int getSoftKeyIndex()
	{
		return softKeyIndex;
	}

	public void setSoftKeyIndex(int value)
	{
		softKeyIndex = value;
	}

	public void setOsIndex(int value)
	{
		osIndex = value;
	}

	public int getOsIndex()
	{
		return osIndex;
	}

	public boolean getColorDepthEnable()
	{
		return colorDepthEnable;
	}

	public void setColorDepthEnable(boolean value)
	{
		colorDepthEnable = value;
	}

	public boolean getTvWallKeep43()
	{
		return tvWallKeep43;
	}

	public void setTvWallKeep43(boolean value)
	{
		tvWallKeep43 = value;
	}

	public int getColorDepthValue()
	{
		return colorDepthValue;
	}

	public void setColorDepthValue(int value)
	{
		colorDepthValue = value;
	}

	public int getOsdTransLevel()
	{
		return osdTransLevel;
	}

	public void setOsdTransLevel(int value)
	{
		osdTransLevel = value;
	}

	public int getOsdDockStyle()
	{
		return osdDockStyle;
	}

	public void setOsdDockStyle(int value)
	{
		osdDockStyle = value;
	}

	public int getOsdDockX()
	{
		return osdDockX;
	}

	public void setOsdDockX(int value)
	{
		osdDockX = value;
	}

	public int getOsdDockY()
	{
		return osdDockY;
	}

	public void setOsdDockY(int value)
	{
		osdDockY = value;
	}

	public int getContrastLevel()
	{
		return contrastLevel;
	}

	public void setContrastLevel(int value)
	{
		contrastLevel = value;
	}

	public boolean getAutoBalanceEnable()
	{
		return autoBalanceEnable;
	}

	public void setAutoBalanceEnable(boolean value)
	{
		autoBalanceEnable = value;
	}

	public boolean getPresetEnable()
	{
		return presetEnable;
	}

	public void setPresetEnable(boolean value)
	{
		presetEnable = value;
	}

	public int getServerListScreen()
	{
		return serverListScreen;
	}

	public void setServerListScreen(int value)
	{
		serverListScreen = value;
	}

	public Point getLocation()
	{
		// A fresh Point is built on each call, so callers cannot change the stored coordinates
		// through it.
		return new Point(locationX, locationY);
	}

	public void setLocation(Point value)
	{
		// Only the coordinates are kept, not the Point, so later changes to the caller's Point
		// have no effect here.
		locationX = value.x;
		locationY = value.y;
	}

	public int getAudioMode()
	{
		return audioMode;
	}

	public void setAudioMode(int value)
	{
		audioMode = value;
	}

	public boolean getMenuOsd()
	{
		return menuOsd;
	}

	public int getWindowTitleMode()
	{
		return windowTitleMode;
	}

	public void setWindowTitleMode(int value)
	{
		windowTitleMode = value;
	}

	public void setMenuOsd(boolean value)
	{
		menuOsd = value;
	}

	/**
	 * Sets every field to its starting value before load overlays stored keys; each later read
	 * uses these values as its fallback, so a key that was never saved keeps the value set here.
	 */
	private void applyDefaults(ProductConfig config)
	{
		passThrough = false;
		softKeyIndex = 1;
		osIndex = 0;
		scaleMode = 100;
		stretch = true;
		roamVideo = false;
		fullScreen = false;
		cursorMode = 0;
		iconMode = false;
		transparentMode = false;
		grayScale = false;
		enableRefresh = false;
		// Fifty entries are created here and set to 1 by the loop at the end of this method.
		buttonVisibles = new byte[50];
		showKeyboard = false;
		keyboardX = -12345;
		keyboardY = -12347;
		videoQuality = 75;
		refreshInterval = 0;
		videoTolerance = 3;
		redGain = 0;
		greenGain = 0;
		blueGain = 0;
		curveIndex = 0;
		networkType = 3;
		snapshotPath = "";
		snapFormat = 0;
		snapQuality = 75;
		showUserInfo = true;
		osdDockStyle = 0;
		colorDepthEnable = false;
		colorDepthValue = 0;
		transparencyLevel = 0.5f;
		osdTransLevel = 0;
		contrastLevel = 0;
		// The only default taken from the product configuration rather than a constant.
		tvWallIndex = config.getFeatureValue(2007);
		tvWallKeep43 = false;
		autoBalanceEnable = false;
		locationY = 0;
		locationX = 0;
		serverListScreen = 0;
		audioMode = 1;
		// Mode 2 switches on the title bar and all four overlay checks below; load can force it to
		// 0 afterwards.
		windowTitleMode = 2;
		textEnhancedMode = false;
		menuOsd = false;
		autoVideoParamsMode = 0;
		for (int i = 0; i < buttonVisibles.length; i++)
		{
			buttonVisibles[i] = 1;
		}
	}

	// only the rows from index 11 on are persisted
	void loadPoints()
	{
		// Without a stored entry the built-in table values stay in place.
		byte[] data = prefs.getByteArray("points", null);
		if (data == null)
			return;
		int i = 11;
		int j = 0;
		int k = 0;
		for (int c = 0; c < data.length; c += 2)
		{
			// Values are read two bytes at a time and narrowed to short, so the bytes FF FF read
			// as 65535 become -1 in the table.
			int v = AppUtils.readUnsignedShortBE(data, c);
			pointTable[i][j][k] = (short) v;
			// k walks the two ints of an entry, j the 17 entries and i the rows from 11. Byte
			// offset 4 lands on [11][1][0], and offset 68, the 35th value, starts row 12 at
			// [12][0][0].
			k++;
			if (k >= pointTable[i][j].length)
			{
				k = 0;
				j++;
			}
			if (j >= pointTable[i].length)
			{
				j = 0;
				k = 0;
				i++;
			}
		}
	}

	void savePoints()
	{
		// The size assumes all rows share row 0's shape: 5 rows × 17 entries × 2 ints × 2 bytes =
		// 340 bytes, exactly covering rows 11 to 15 of the 16.
		byte[] data = new byte[5 * pointTable[0].length * pointTable[0][0].length * 2];
		int i = 11;
		int j = 0;
		int k = 0;
		for (int c = 0; c < data.length; c += 2)
		{
			// Uses the same walk order as loadPoints, so data written here reads back into the
			// same positions.
			AppUtils.writeShortBE(data, c, pointTable[i][j][k]);
			k++;
			if (k >= pointTable[i][j].length)
			{
				k = 0;
				j++;
			}
			if (j >= pointTable[i].length)
			{
				j = 0;
				k = 0;
				i++;
			}
		}
		prefs.putByteArray("points", data);
	}

	public void load(String filePath, String name, ProductConfig config)
	{
		try
		{
			configPath = filePath;
			// Defaults are applied before the node is opened, so even a failed open leaves every
			// field with a usable value.
			applyDefaults(config);
			try
			{
				prefs = Preferences.userRoot();
				prefs = prefs.node("com/jalvoro/javaclient/config/" + name);
			}   
			catch (Exception ex)
			{
				prefs = null;
			}
			// This return leaves load entirely, so without a node the hotkey file is not read and
			// rebuild and update below are not called.
			if (prefs == null)
				return;
			// Each key is read with the current field as fallback; the key strings must stay
			// identical to the ones save writes, spelling included, or stored values are silently
			// ignored.
			iconMode = prefs.getBoolean("IconMode", iconMode);
			transparentMode = prefs.getBoolean("TransparentMode", transparentMode);
			transparencyLevel = prefs.getFloat("TranspencyLevel", transparencyLevel);
			byte[] bval = null;
			bval = prefs.getByteArray("ButtonVisibles", bval);
			if (bval != null)
				buttonVisibles = bval;
			// Runs after the node is open, because loadPoints reads from prefs without checking it
			// for null.
			loadPoints();
			softKeyIndex = prefs.getInt("SoftKeyIndex", softKeyIndex);
			osIndex = prefs.getInt("OSIndex", osIndex);
			cursorMode = prefs.getInt("CursorMode", cursorMode);
			scaleMode = prefs.getInt("ScaleMode", scaleMode);
			grayScale = prefs.getBoolean("GrayScale", grayScale);
			enableRefresh = prefs.getBoolean("EnableRefresh", enableRefresh);
			refreshInterval = prefs.getInt("RefreshTimeInterval", refreshInterval);
			showKeyboard = prefs.getBoolean("ShowKeyboard", showKeyboard);
			keyboardX = prefs.getInt("KeyboardX", keyboardX);
			keyboardY = prefs.getInt("KeyboardY", keyboardY);
			videoQuality = prefs.getInt("VideoQualityV2", videoQuality);
			videoTolerance = prefs.getInt("VideoTolerance", videoTolerance);
			redGain = prefs.getInt("RedGain", redGain);
			greenGain = prefs.getInt("GreenGain", greenGain);
			blueGain = prefs.getInt("BlueGain", blueGain);
			curveIndex = prefs.getInt("CurveIndex", curveIndex);
			networkType = prefs.getInt("NetworkType", networkType);
			snapFormat = prefs.getInt("SnapFormat", snapFormat);
			snapQuality = prefs.getInt("SnapQuality", snapQuality);
			showUserInfo = prefs.getBoolean("ShowUserInfo", showUserInfo);
			stretch = prefs.getBoolean("Stretch", stretch);
			roamVideo = prefs.getBoolean("RoamVideo", roamVideo);
			fullScreen = prefs.getBoolean("FullScreen", fullScreen);
			osdTransLevel = prefs.getInt("OsdTransLevel", osdTransLevel);
			passThrough = prefs.getBoolean("PassThrough", passThrough);
			osdDockStyle = prefs.getInt("OsdDockStyle", osdDockStyle);
			osdDockX = prefs.getInt("OsdDockX", osdDockX);
			osdDockY = prefs.getInt("OsdDockY", osdDockY);
			tvWallIndex = prefs.getInt("TVWallIndex", tvWallIndex);
			tvWallKeep43 = prefs.getBoolean("TVWallKeep43", tvWallKeep43);
			contrastLevel = prefs.getInt("ContrastLevel", contrastLevel);
			colorDepthEnable = prefs.getBoolean("ColorDepthEnable", colorDepthEnable);
			colorDepthValue = prefs.getInt("ColorDepthValue", colorDepthValue);
			autoBalanceEnable = prefs.getBoolean("AutoBalanceEnable", autoBalanceEnable);
			locationX = prefs.getInt("LocationX", locationX);
			locationY = prefs.getInt("LocationY", locationY);
			serverListScreen = prefs.getInt("ServerList_Screen", serverListScreen);
			presetEnable = prefs.getBoolean("PresetEnable", presetEnable);
			audioMode = prefs.getInt("AudioMode", audioMode);
			textEnhancedMode = prefs.getBoolean("TextEhancedMode", textEnhancedMode);
			autoVideoParamsMode = prefs.getInt("auto_video_params_mode", autoVideoParamsMode);
			menuOsd = prefs.getBoolean("menuOsd", menuOsd);
			// The language id defaults to 0 when none was stored and is pushed into Localizer
			// before its saved state is read below.
			int lastlang = prefs.getInt("LastLangId", 0);
			Localizer.getInstance().setLanguageId(lastlang);
			// The path is stored as UTF-16 bytes; the fallback is the current path encoded the
			// same way, so a missing key decodes back to the default path.
			byte[] defval = snapshotPath.getBytes("utf-16");
			bval = prefs.getByteArray("SnapshotPath", defval);
			snapshotPath = new String(bval, "utf-16");
			windowTitleMode = prefs.getInt("WindowTitleMode", windowTitleMode);
			// When the device tag is not enabled, the stored mode is ignored and mode 0 leaves
			// only the title bar.
			if (!AppContext.getInstance().getDeviceTag().isEnabled())
			{
				windowTitleMode = 0;
			}
		}   
		catch (UnsupportedEncodingException e)
		{
			Logger.getLogger(ClientSettings.class.getName()).log(Level.SEVERE, null, e);
		}
		try
		{
			// Entries are reset before the file is opened, so a missing or unreadable file leaves
			// them in the reset state rather than holding stale values.
			HotkeyManager.getInstance().resetEntries(-1);
			ObjectInputStream oIn = new ObjectInputStream(new FileInputStream(filePath));
			int magic = oIn.readInt();
			// The marker must match the int written by save; with any other value both readState
			// calls are skipped. The localizer is read before the hotkeys to match the write
			// order.
			if (magic == 0x12345681)
			{
				Localizer.getInstance().readState(oIn);
				HotkeyManager.getInstance().readState(oIn);
			}
		}
		catch (Exception e)
		{
		}
		// Runs whether or not the file was read, since any exception above is swallowed.
		HotkeyManager.getInstance().rebuild();
		Localizer.getInstance().update();
	}

	public void save()
	{
		try
		{
			if (prefs == null)
				return;
			// Must come before the roam and full-screen puts below, so those keys get back the
			// values already stored through the setters.
			loadVideoFlags();
			savePoints();
			prefs.putInt("SoftKeyIndex", softKeyIndex);
			prefs.putInt("OSIndex", osIndex);
			prefs.putInt("CursorMode", cursorMode);
			prefs.putInt("ScaleMode", scaleMode);
			prefs.putBoolean("IconMode", iconMode);
			prefs.putBoolean("TransparentMode", transparentMode);
			prefs.putFloat("TranspencyLevel", transparencyLevel);
			prefs.putByteArray("ButtonVisibles", buttonVisibles);
			prefs.putBoolean("GrayScale", grayScale);
			prefs.putBoolean("EnableRefresh", enableRefresh);
			prefs.putInt("RefreshTimeInterval", refreshInterval);
			prefs.putBoolean("ShowKeyboard", showKeyboard);
			prefs.putInt("KeyboardX", keyboardX);
			prefs.putInt("KeyboardY", keyboardY);
			prefs.putInt("VideoQualityV2", videoQuality);
			prefs.putInt("VideoTolerance", videoTolerance);
			prefs.putInt("RedGain", redGain);
			prefs.putInt("GreenGain", greenGain);
			prefs.putInt("BlueGain", blueGain);
			prefs.putInt("CurveIndex", curveIndex);
			prefs.putInt("NetworkType", networkType);
			prefs.putInt("SnapFormat", snapFormat);
			prefs.putInt("SnapQuality", snapQuality);
			prefs.putBoolean("ShowUserInfo", showUserInfo);
			prefs.putBoolean("Stretch", stretch);
			prefs.putBoolean("RoamVideo", roamVideo);
			prefs.putBoolean("FullScreen", fullScreen);
			prefs.putBoolean("ColorDepthEnable", colorDepthEnable);
			prefs.putInt("ColorDepthValue", colorDepthValue);
			// Taken from Localizer at save time, not from a field, so the current language is
			// always what load restores.
			prefs.putInt("LastLangId", Localizer.getInstance().getLanguageId());
			prefs.putInt("OsdTransLevel", osdTransLevel);
			prefs.putInt("OsdDockStyle", osdDockStyle);
			prefs.putInt("OsdDockX", osdDockX);
			prefs.putInt("OsdDockY", osdDockY);
			prefs.putInt("TVWallIndex", tvWallIndex);
			prefs.putBoolean("TVWallKeep43", tvWallKeep43);
			prefs.putInt("ContrastLevel", contrastLevel);
			prefs.putBoolean("PassThrough", passThrough);
			prefs.putBoolean("AutoBalanceEnable", autoBalanceEnable);
			prefs.putInt("LocationX", locationX);
			prefs.putInt("LocationY", locationY);
			prefs.putInt("ServerList_Screen", serverListScreen);
			prefs.putBoolean("PresetEnable", presetEnable);
			prefs.putInt("AudioMode", audioMode);
			prefs.putBoolean("TextEhancedMode", textEnhancedMode);
			prefs.putBoolean("menuOsd", menuOsd);
			prefs.putInt("auto_video_params_mode", autoVideoParamsMode);
			// Encoded as UTF-16 to match the decoding in load; any other charset would corrupt the
			// path on the next load.
			byte[] defval = snapshotPath.getBytes("utf-16");
			prefs.putByteArray("SnapshotPath", defval);
			prefs.putInt("WindowTitleMode", windowTitleMode);
			// The object file is rewritten only when the localizer or hotkey manager reports
			// changes, otherwise the existing file is left as is.
			if (Localizer.getInstance().isDirty() || HotkeyManager.getInstance().isDirty())
			{
				try
				{
					ObjectOutputStream oOut = new ObjectOutputStream(new FileOutputStream(configPath));
					// The marker comes first and the localizer state before the hotkey state, the
					// order load reads them back in; a write failure is ignored and the preference
					// keys above stay saved.
					oOut.writeInt(0x12345681);
					Localizer.getInstance().writeState(oOut);
					HotkeyManager.getInstance().writeState(oOut);
					oOut.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}   
		catch (UnsupportedEncodingException e)
		{
			Logger.getLogger(ClientSettings.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	void applyFirstRun(boolean value)
	{
		if (value)
		{
			// The flag defaults to true when absent, and storing false afterwards makes this
			// branch run once per node; passing false does nothing.
			if (prefs.getBoolean("UMCFeature", true))
			{
				// setFullScreen writes through to the node, while setStretch only sets the field
				// until the next save.
				setFullScreen(true);
				setStretch(true);
				prefs.putBoolean("UMCFeature", false);
			}
		}
		return;
	}

	boolean isFeatureDisabled()
	{
		return false;
	}

	boolean shouldShowTitleBar()
	{
		// Mode 0 shows the bar only, mode 1 only the overlay parts in the checks below, and mode 2
		// both; any other value turns everything off.
		return (windowTitleMode == 2 || windowTitleMode == 0);
	}

	boolean shouldShowTitleOverlay()
	{
		return (windowTitleMode == 1 || windowTitleMode == 2);
	}

	boolean shouldShowTitleText()
	{
		return (windowTitleMode == 1 || windowTitleMode == 2);
	}

	boolean shouldShowTitleIcon()
	{
		return (windowTitleMode == 1 || windowTitleMode == 2);
	}

	boolean shouldShowTitleBitrate()
	{
		return (windowTitleMode == 1 || windowTitleMode == 2);
	}

	public void setActive(boolean value)
	{
		active = value;
	}

	public boolean getActive()
	{
		return active;
	}
}
