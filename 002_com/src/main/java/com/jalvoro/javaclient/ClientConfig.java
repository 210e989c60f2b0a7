/*
 * Keeps the client's display, video, snapshot, on-screen panel, TV wall and window settings as
 * fields and persists them in a per-product node of the Java user Preferences. load applies
 * built-in defaults, opens the node and overlays each stored value, then restores translator and
 * hotkey state from a separate serialized file whose first int must match a fixed header. save
 * writes the fields back and rewrites that file only when the translator or hotkey manager reports
 * changes. Most setters change only the field until save, while user, server, port, password, icon
 * mode, roam video and full screen write to the preferences at once. The password is stored
 * encrypted with a block cipher keyed from the product name.
 */
package com.jalvoro.javaclient;

import java.awt.Point;
import java.awt.Rectangle;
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

public class ClientConfig
{
	/**
	 * Written as an int at the start of the state file; load reads translator and hotkey state
	 * only when the first int equals this. The value fits in an int, so the int read back and
	 * widened to long compares equal.
	 */
	private static final long MAGIC_VALUE = 0x12345681;
	/**
	 * Null until load opens the node, and left null if opening fails; the null-checking accessors
	 * then return defaults or do nothing.
	 */
	private Preferences prefs;
	
	public boolean stretch;
	public int scaleMode;
	public boolean roamVideo;
	public boolean fullScreen;
	public boolean colorDepthEnable;
	public int colorDepthValue;
	public int softKeyIndex;
	public int cursorMode;
	public boolean iconMode;
	public boolean transparentMode;
	/**
	 * One byte per button; loadDefaults makes 50 entries all set to 1, and a stored array replaces
	 * it whole, so its length follows whatever was saved.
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
	private boolean tvWallEnabled;
	private boolean passThrough;
	private int locationX;
	private int locationY;
	private int serverListScreen;
	private boolean tvWallKeep43;
	private float transparencyLevel;
	/**
	 * Path of the serialized translator and hotkey state, recorded by load and reused by save.
	 */
	private String stateFile = null;
	private boolean autoBalance;
	private boolean presetEnable;
	private int audioMode;
	private int osdTransLevel;
	private int contrastLevel;
	/**
	 * The same Rectangle object is returned by getMultiViewRect and updated field by field in
	 * load, so anyone holding the reference sees the loaded values.
	 */
	private Rectangle multiViewRect= new Rectangle(0,0,240,180);
	private boolean multiViewAuto= true;
	private boolean popupMsgBoard=false;
	private int loginShareMode= 1;
	
	private int windowTitleMode;
	/**
	 * Sixteen tables of seventeen two-value entries each; loadPoints, savePoints and copyPoints
	 * all walk the tables by these lengths.
	 */
	private int[][][] points= new int[][][]{
			{{0,0}, {-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{255,255}},
			{{0,0}, {-1,0},{-1,3},{-1,207},{-1,170},{-1,158},{-1,165},{-1,119},{133,106},{-1,108},{-1,83}, {-1,-1},{-1,-1},{-1,-1},{218,255},{-1,255},{-1,254}},
			{{-1,1},{-1,2},{29,2}, {-1,207},{-1,170},{-1,158},{-1,165},{-1,119},{133,106},{-1,108},{-1,83}, {-1,-1},{-1,-1},{-1,-1},{228,255},{-1,255},{-1,254}},
			{{0,0}, {-1,-1},{-1,-1},{-1,207},{-1,170},{-1,158},{-1,165},{-1,119},{-1,106},{142,100},{-1,83}, {-1,-1},{-1,-1},{-1,-1},{224,255},{-1,255},{-1,254}},
			{{-1,0},{-1,0}, {24,0}, {-1,207},{-1,170},{-1,158},{-1,165},{-1,119},{-1,106},{142,100},{-1,83}, {-1,-1},{-1,-1},{-1,-1},{229,255},{-1,255},{-1,254}},
			{{0,0}, {-1,-1},{-1,-1},{-1,207},{-1,170},{-1,158},{-1,165},{-1,119},{-1,106},{147,96}, {-1,83}, {-1,-1},{-1,-1},{-1,-1},{224,255},{-1,255},{-1,254}},
			{{-1,2},{20,0}, {-1,1}, {-1,207},{-1,170},{-1,158},{-1,165},{-1,119},{-1,106},{147,96}, {-1,83}, {-1,-1},{-1,-1},{-1,-1},{-1,255},{235,255},{-1,254}},
			{{0,0}, {-1,-1},{-1,-1},{-1,207},{-1,170},{-1,158},{-1,165},{-1,119},{-1,106},{-1,92}, {152,91},{-1,-1},{-1,-1},{210,255},{-1,255},{-1,255},{-1,254}},
			{{-1,0},{15,1}, {-1,-1},{-1,207},{-1,170},{-1,158},{-1,165},{-1,119},{-1,106},{-1,92}, {152,91},{-1,-1},{-1,-1},{-1,255},{-1,255},{240,255},{-1,254}},
			{{0,0}, {-1,-1},{-1,-1},{-1,207},{-1,170},{-1,158},{-1,165},{-1,119},{-1,106},{-1,92}, {156,86},{-1,-1},{-1,-1},{204,254},{-1,255},{-1,255},{-1,254}},
			{{-1,0},{10,0}, {-1,-1},{-1,207},{-1,170},{-1,158},{-1,165},{-1,119},{-1,106},{-1,92}, {156,86},{-1,-1},{-1,-1},{-1,255},{-1,255},{245,255},{-1,254}},
			{{0,0}, {-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{255,255}},
			{{0,0}, {-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{255,255}},
			{{0,0}, {-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{255,255}},
			{{0,0}, {-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{255,255}},
			{{0,0}, {-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{-1,-1},{255,255}},
			
	};
	/**
	 * Created on first use by initCipher and kept for the life of this object.
	 */
	private BlockCipher cipher = null;

	private void initCipher()
	{
		// Built once; later encrypt and decrypt calls reuse the same keyed cipher.
		if(cipher != null) return;
		cipher = new BlockCipher();
		// The key starts as a fixed 32-byte pattern whose leading bytes are then overwritten by
		// the product name.
		byte [] key = new byte[32];
		for(int i=0;i<32;i++) {
			key[i] = (byte)(i + 32);
		}
		// Uses the platform default charset, so the key and any stored password depend on that
		// charset and on the product name.
		byte [] bcrypt = AppRegistry.getInstance().getConfig().getProductName().getBytes();
		int end = bcrypt.length;
		for(int i=0;i<end;i++) {
			key[i] = (byte)bcrypt[i];
		}
		cipher.init(1, key, 2, null);
	}
	
	private String encryptString(String s)
	{
		// Inputs longer than 256 characters are not encrypted; the caller then stores an empty
		// string in their place.
		if(s.length() > 256) return "";
		initCipher();
		
		byte [] sbytes = s.getBytes();
		// Leaves 32 bytes of room beyond the input for whatever the cipher adds.
		byte [] out = new byte[sbytes.length + 32];
		int enclen = cipher.encrypt(sbytes, sbytes.length, out);
		if(enclen < 0) return "";
		// Only the first enclen bytes are converted into characters so the ciphertext can be kept
		// as a preference string; decryptString reverses this with Codec.toBytes.
		char [] sout = Codec.toChars(out, enclen);
		return new String(sout);
	}
	
	private String decryptString(String s)
	{
		initCipher();
		byte [] csbytes = Codec.toBytes(s);
		byte []out = new byte[csbytes.length + 32];
		int declen = cipher.decrypt(csbytes, csbytes.length, out);
		// A negative length from the cipher means decryption failed, and the caller gets an empty
		// password.
		if(declen < 0) return "";
		return new String(out, 0, declen);
	}
	
	public String getUser()
	{
		if(prefs == null) {
			return "";
		}
		return prefs.get("User", "");
	}
	
	public void setUser(String user)
	{
		if(prefs != null) {
			prefs.put("User", user);
		}
	}
	
	public void setServer(String server)
	{
		if(prefs != null) {
			prefs.put("Server", server);
		}
	}
	
	public void setServerList(Vector serverList)
	{
		if(prefs != null) {
			// Joins the entries with commas, for example ["a","b","c"] becomes "a,b,c"; an empty
			// vector stores "". Entries must be Strings, or the cast fails.
			int size = serverList.size();
			String list = "";
			for(int i=0; i<size; i++) {
				String s = (String)serverList.get(i);
				list += s;
				if(i < size - 1) list += ",";
			}
			prefs.put("ServerList", list);
		}
	}
	
	public String getServer()
	{
		if(prefs == null) {
			return "";
		}
		return prefs.get("Server", "");
	}
	
	public Vector getServerList()
	{
		Vector list = new Vector();
		if(prefs != null) {
			String str = prefs.get("ServerList", "");
			// Splitting on commas and dropping empty pieces means a stored "" yields an empty list
			// and "a,,b" yields ["a","b"]; a name containing a comma comes back as two entries.
			String [] strArr = str.split(",");
			for(int i=0; i<strArr.length; i++) {
				if(strArr[i].length() > 0) {
					list.add(strArr[i]);
				}
			}
		}
		return list;
	}
	
	public void setPort(String port)
	{
		if(prefs != null) {
			prefs.put("Port", port);
		}
	}
	
	public String getPort()
	{
		if(prefs == null) {
			return "";
		}
		// Returns "9000" when no port was ever stored, but "" when preferences could not be
		// opened.
		return prefs.get("Port", "9000");
	}
	
	public String getPassword()
	{
		if(prefs == null) {
			return "";
		}
		// When no password was stored, the empty string is passed to decryptString and its result
		// is returned.
		return decryptString(prefs.get("Pass", ""));
	}
	
	public void setPassword(String pass)
	{
		if(prefs != null) {
			String encStr = encryptString(pass);
			prefs.put("Pass", encStr);
		}
	}
	
	public boolean isSavePass()
	{
		if(prefs == null) {
			// Saving the password defaults to on, both without preferences and when the key is
			// missing.
			return true;
		}
		return prefs.getBoolean("SavePass", true);
	}
	
	public void setSavePass(boolean save)
	{
		if(prefs != null) {
			prefs.putBoolean("SavePass", save);
		}
	}
	
	public boolean isIconMode() {
		return iconMode;
	}

	public void setIconMode(boolean iconMode) {
		// Unlike most setters here, icon mode is written to the preferences at once as well as
		// kept in the field.
		this.iconMode = iconMode; 
		if(prefs != null) {
			prefs.putBoolean("IconMode", iconMode);
		}
	}
	public boolean isTransparentMode() {
		return transparentMode;
	}

	public void setTransparentMode(boolean transparentMode) {
		this.transparentMode = transparentMode;
	}

	public float getTransparency() {
		return transparencyLevel;
	}

	
	public byte[] getButtonVisibles() {
		return buttonVisibles;
	}


	public boolean isGrayScale() {
		return grayScale;
	}

	public void setGrayScale(boolean grayScale) {
		this.grayScale = grayScale;
	}

	public boolean isEnableRefresh() {
		return enableRefresh;
	}

	public void setEnableRefresh(boolean enableRefresh) {
		this.enableRefresh = enableRefresh;
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public int getVideoTolerance() {
		return videoTolerance;
	}

	public void setVideoTolerance(int videoColorTolerance) {
		this.videoTolerance = videoColorTolerance;
	}

	public int getBlueGain() {
		return blueGain;
	}

	public void setBlueGain(int gain) {
		blueGain = gain;
	}
	public int getGreenGain() {
		return greenGain;
	}

	public void setGreenGain(int gain) {
		greenGain = gain;
	}

	public int getRedGain() {
		return redGain;
	}

	public void setRedGain(int gain) {
		redGain = gain;
	}

	public boolean isStretch() {
		return stretch;
	}

	public void setStretch(boolean s) {
		stretch = s;
	}

	public boolean isRoamVideo() {
		return roamVideo;
	}

	public void setRoamVideo(boolean roamVideo) {
		this.roamVideo = roamVideo;
		// Roam video and full screen are written through immediately; save first reads them back
		// from the preferences before rewriting them.
		prefs.putBoolean("RoamVideo", roamVideo);
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
		prefs.putBoolean("FullScreen", fullScreen);
	}

	/**
	 * Copies the stored roam video and full screen flags into the fields, keeping the current
	 * field value when a key is absent.
	 */
	public void loadDisplayFlags() {
		roamVideo = prefs.getBoolean("RoamVideo", roamVideo);
		fullScreen = prefs.getBoolean("FullScreen", fullScreen);
	}
	
	public boolean isStoredRoamVideo() {
		// Reads the stored flag rather than the field, falling back to the field only when the key
		// is missing.
		return prefs.getBoolean("RoamVideo", roamVideo);
	}
	
	public boolean isStoredFullScreen() {
		return prefs.getBoolean("FullScreen", fullScreen);
	}

	public boolean isPassThrough() {
		return passThrough;
	}

	public void setPassThrough(boolean passThrough) {
		this.passThrough = passThrough;
	}

	public int getTvWallIndex() {
		return tvWallIndex;
	}

	public void setTvWallIndex(int tvWallIndex) {
		this.tvWallIndex = tvWallIndex;
	}
	
	public boolean hasTvWall() {
		// Looks at the stored key, not the field: true only when TVWallIndex has been saved with a
		// value other than -1.
		int index = prefs.getInt("TVWallIndex", -1);
		if(index == -1)
			return false;
		return true;
	}
	
	void copyPoints(int points[][][], int copy[][][])
	{
		// Requires copy to have at least points.length slots; every row is a freshly allocated
		// array, so no inner array is shared between the two.
		for(int i=0; i<points.length; i++) {
			copy[i] = new int [points[i].length][];
			for(int j=0; j<points[i].length; j++) {
				copy[i][j] = new int[points[i][j].length];
				System.arraycopy(points[i][j], 0, copy[i][j], 0, points[i][j].length);
			}
		}
	}

	public boolean isTvWallEnabled() {
		return tvWallEnabled;
	}

	public void setTvWallEnabled(boolean tvWallEnabled) {
		this.tvWallEnabled = tvWallEnabled;
	}

	public int[][][] getPoints() {
		// Returns a deep copy so callers cannot change the stored tables through the result.
		int [][][] copy = new int[points.length][][];
		copyPoints(points, copy);
		return copy;
	}

	public void setPoints(int points[][][]) {
		// Copies the caller's tables into this object row by row; tables beyond the length of the
		// argument keep their current contents.
		copyPoints(points, this.points);
	}

	public int getVideoQuality() {
		onChanged();
		return videoQuality;
	}
	
	public void setVideoQuality(int videoQuality) {
		this.videoQuality = videoQuality;
	}

	public int getCurveIndex() {
		return curveIndex;
	}

	public void setCurveIndex(int curvIndex) {
		this.curveIndex = curvIndex;
	}

	public int getNetworkType() {
		onChanged();
		return networkType;
	}

	public void setNetworkType(int connectionSpeed) {
		this.networkType = connectionSpeed;
		onChanged();
	}
	
	void onChanged()  {
		
	}

	public String getSnapshotPath() {
		return snapshotPath;
	}

	public void setSnapshotPath(String snapshotPath) {
		this.snapshotPath = snapshotPath;
	}

	public int getSnapFormat() {
		return snapFormat;
	}
	
	public String getSnapExtension() {
		// Format 1 gives "png", format 0 gives "jpg", and any other value gives an empty
		// extension.
		if(getSnapFormat() == 1)
			return "png";
		else if(getSnapFormat() == 0)
			return "jpg";
		return "";
	}

	public void setSnapFormat(int snapFormat) {
		this.snapFormat = snapFormat;
	}

	public int getSnapQuality() {
		return snapQuality;
	}

	public void setSnapQuality(int snapQuality) {
		this.snapQuality = snapQuality;
	}

	public boolean isShowUserInfo() {
		return showUserInfo;
	}

	public void setShowUserInfo(boolean showUserInfo) {
		this.showUserInfo = showUserInfo;
	}

	public int getCursorMode() {
		return cursorMode;
	}

	public void setCursorMode(int cursorMode) {
		this.cursorMode = cursorMode;
	}

	public int getScaleMode() {
		return scaleMode;
	}

	public void setScaleMode(int scaleMode) {
		this.scaleMode = scaleMode;
	}

	public int getSoftKeyIndex() {
		return softKeyIndex;
	}

	public void setSoftKeyIndex(int softKeyIndex) {
		this.softKeyIndex = softKeyIndex;
	}

	public boolean isColorDepthEnable() {
		return colorDepthEnable;
	}

	public void setColorDepthEnable(boolean colorDepthEnable) {
		this.colorDepthEnable = colorDepthEnable;
	}

	public boolean isTvWallKeep43() {
		return tvWallKeep43;
	}

	public void setTvWallKeep43(boolean tvWallKeep43) {
		this.tvWallKeep43 = tvWallKeep43;
	}

	public int getColorDepthValue() {
		return colorDepthValue;
	}

	public void setColorDepthValue(int colorDepthValue) {
		this.colorDepthValue = colorDepthValue;
	}

	public int getOsdTransLevel() {
		return osdTransLevel;
	}

	public void setOsdTransLevel(int osdTransLevel) {
		this.osdTransLevel = osdTransLevel;
	}

	public int getOsdDockStyle() {
		return osdDockStyle;
	}

	public void setOsdDockStyle(int osdDockStyle) {
		this.osdDockStyle = osdDockStyle;
	}

	public int getOsdDockX() {
		return osdDockX;
	}

	public void setOsdDockX(int osdDockX) {
		this.osdDockX = osdDockX;
	}

	public int getOsdDockY() {
		return osdDockY;
	}

	public void setOsdDockY(int osdDockY) {
		this.osdDockY = osdDockY;
	}

	public int getContrastLevel() {
		return contrastLevel;
	}

	public void setContrastLevel(int contrastLevel) {
		this.contrastLevel = contrastLevel;
	}

	public boolean isAutoBalance() {
		return false;
	}

	public void setAutoBalance(boolean autoBalance) {
		this.autoBalance = autoBalance;
	}

	public boolean isPresetEnable() {
		return presetEnable;
	}

	public void setPresetEnable(boolean presetEnable) {
		this.presetEnable = presetEnable;
	}

	public int getServerListScreen() {
		return serverListScreen;
	}

	public void setServerListScreen(int serverListScreen) {
		this.serverListScreen = serverListScreen;
	}
	
	public Point getLocation() {
		// A new Point is built on each call, so changing it does not move the stored location.
		return new Point(locationX, locationY);
	}

	public void setLocation(Point p) {
		// Only the coordinates are kept, not the Point object itself.
		locationX = p.x;
		locationY = p.y;
	}

	public int getAudioMode() {
		return audioMode;
	}

	public void setAudioMode(int audioMode) {
		this.audioMode = audioMode;
	}

	public int getWindowTitleMode() {
		return windowTitleMode;
	}

	public void setWindowTitleMode(int windowTitleMode) {
		this.windowTitleMode = windowTitleMode;
	}

	public Rectangle getMultiViewRect() {
		return multiViewRect;
	}

	public void setMultiViewRect(Rectangle multiViewRect) {
		this.multiViewRect = multiViewRect;
	}

	public boolean isMultiViewAuto() {
		return multiViewAuto;
	}

	public void setMultiViewAuto(boolean multiViewAuto) {
		this.multiViewAuto = multiViewAuto;
	}

	public void setLoginShareMode(int lgMode) {
		loginShareMode= lgMode;
		
	}

	private void loadDefaults(ProductConfig pconfig)
	{
		//Defaults
		passThrough = false;
		// These values act as the fallbacks for every prefs lookup in load, so they must be set
		// before the node is read.
		softKeyIndex = 1;
		scaleMode = 100;
		stretch = true;
		roamVideo = false;
		fullScreen = false;
		cursorMode = 0;
		iconMode = false;
		transparentMode = false;// for trasparent windows mode
		grayScale = false;
		enableRefresh = false;
		buttonVisibles = new byte[50];	
		showKeyboard = false;
		keyboardX = -12345;
		keyboardY = -12347;
        videoQuality = 75;
        refreshInterval = 0;
        videoTolerance = 3;
        blueGain = 0;
        greenGain = 0;
        redGain = 0;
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
		// The TV wall index default comes from the product configuration rather than a fixed
		// constant.
		tvWallIndex = pconfig.getOptionValue(2007);
		tvWallKeep43 = false;
		autoBalance = false;
		locationY = 0;
		locationX = 0;
		serverListScreen = 0;
		audioMode= 1;
		multiViewAuto= true;
		windowTitleMode= 2;
		popupMsgBoard= false;
		loginShareMode= 1;
		
		// Every button starts visible.
		for(int i=0;i<buttonVisibles.length;i++) {
			buttonVisibles[i] = 1;
		}
		
	}

	// Only the five tables from index 11 on are persisted, as 16-bit values
	void loadPoints() {
		// No stored data leaves the tables as built in.
		byte [] point_bytes = prefs.getByteArray("points", null);
		if(point_bytes == null) return;
		int index=11;
		int i=0;
		int j=0;
		for(int k=0;k<point_bytes.length;)
		{
			// Two bytes are consumed per value; the cast to short turns a stored 16-bit 0xFFFF
			// back into -1.
			short value = (short)ThreadUtil.readUint16BE(point_bytes, k);
			points[index][i][j]= value;
			j++;
			// Advances column first, then entry, then table: after the second value of entry 16 it
			// moves to entry 0 of the next table.
			if(j >= points[index][i].length) {j=0;i++;}
			if(i >= points[index].length) {i=0;j=0;index++;}
			k+=2;
		}
	}
        
	void savePoints() {
		// Five tables times 17 entries times 2 values times 2 bytes gives 340 bytes, the length
		// loadPoints will walk.
		byte [] point_bytes = new byte[5*points[0].length*points[0][0].length*2];
		int index=11;
		int i=0;
		int j=0;
		for(int k=0;k<point_bytes.length;)
		{
			// Values are written in the same table, entry, column order that loadPoints reads
			// them.
			ThreadUtil.writeUint16BE(point_bytes, k, points[index][i][j]);
			j++;
			if(j >= points[index][i].length) {j=0;i++;}
			if(i >= points[index].length) {i=0;j=0;index++;}
			k+=2;
		}
		
		prefs.putByteArray("points", point_bytes);
	}

	public void load(String stateFile, String productName, ProductConfig pcfg)
	{
		try {
			// The state file path is kept even if preferences fail to open, so save can still
			// refer to it.
			this.stateFile = stateFile;
			// Defaults are applied first so each stored lookup below falls back to them.
			loadDefaults(pcfg);
			try {
				prefs = Preferences.userRoot();
				// Settings for each product name live in their own child node under the user root.
				prefs = prefs.node("com/aten/javaclient/config/" + productName);
			}catch (Exception e)
			{
				prefs = null;
			}
			// Returning here also skips the state file and the hotkey and translator refresh at
			// the end of this method.
			if(prefs == null) {
				return;
			}
			iconMode = prefs.getBoolean("IconMode", iconMode);
			transparentMode = prefs.getBoolean("TransparentMode", transparentMode);;// for trasparent windows mode
			transparencyLevel=  prefs.getFloat("TranspencyLevel", transparencyLevel);
			// A stored button array replaces the default one only when present.
			byte [] buttons = prefs.getByteArray("ButtonVisibles", null);
			if(buttons != null) {
				buttonVisibles = buttons;
			}
			loadPoints();
			softKeyIndex = prefs.getInt("SoftKeyIndex", softKeyIndex);
			cursorMode = prefs.getInt("CursorMode", cursorMode);
			scaleMode = prefs.getInt("ScaleMode", scaleMode);
			grayScale	= prefs.getBoolean("GrayScale", grayScale);
			enableRefresh	= prefs.getBoolean("EnableRefresh", enableRefresh);
			refreshInterval	= prefs.getInt("RefreshTimeInterval", refreshInterval);
			showKeyboard	= prefs.getBoolean("ShowKeyboard", showKeyboard);
			keyboardX	= prefs.getInt("KeyboardX", keyboardX);
			keyboardY	= prefs.getInt("KeyboardY", keyboardY);
	        videoQuality	= prefs.getInt("VideoQualityV2", videoQuality);
	        videoTolerance	= prefs.getInt("VideoTolerance", videoTolerance);
	        redGain			= prefs.getInt("RedGain", redGain);
	        greenGain		= prefs.getInt("GreenGain", greenGain);
	        blueGain		= prefs.getInt("BlueGain", blueGain);
	  		curveIndex		=  prefs.getInt("CurveIndex", curveIndex);   
	  		networkType		= prefs.getInt("NetworkType", networkType);
			snapFormat= prefs.getInt("SnapFormat", snapFormat);
			snapQuality= prefs.getInt("SnapQuality", snapQuality);
			showUserInfo= prefs.getBoolean("ShowUserInfo", showUserInfo);
			stretch= prefs.getBoolean("Stretch", stretch);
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
			colorDepthValue = prefs.getInt("ColorDepthValue", colorDepthValue);;
			autoBalance = prefs.getBoolean("AutoBalanceEnable", autoBalance);
			locationX = prefs.getInt("LocationX",locationX );
			locationY = prefs.getInt("LocationY", locationY);
			serverListScreen = prefs.getInt("ServerList_Screen", serverListScreen);
			presetEnable = prefs.getBoolean("PresetEnable", presetEnable);
			
			audioMode= prefs.getInt("AudioMode", audioMode);
			loginShareMode= prefs.getInt("LoginShareMode", loginShareMode);
			
			// Missing coordinates keep the rectangle's current values, which start as 0, 0, 240 by
			// 180.
			int multiViewX= prefs.getInt("MultiViewX", multiViewRect.x);
			int multiViewY= prefs.getInt("MultiViewY", multiViewRect.y);
			int multiViewW= prefs.getInt("MultiViewW", multiViewRect.width);
			int multiViewH= prefs.getInt("MultiViewH", multiViewRect.height);
			multiViewRect.x= multiViewX;
			multiViewRect.y= multiViewY;
			multiViewRect.width= multiViewW;
			multiViewRect.height= multiViewH;
			multiViewAuto= prefs.getBoolean("MultiViewAuto", multiViewAuto);
			
			popupMsgBoard= prefs.getBoolean("popupmsgboard", popupMsgBoard);
			
			// The stored language id is pushed straight into the shared translator; a missing key
			// selects id 0.
			int translatorId = prefs.getInt("LastLangId", 0);
			Translator.getInstance().setLanguageId(translatorId);
			
	        // The path is stored as UTF-16 bytes; encoding the current path as the default means a
	        // missing key round-trips to the same string.
	        byte [] fullPath = snapshotPath.getBytes("utf-16");
	        byte [] fullPathB = prefs.getByteArray("SnapshotPath", fullPath);
	        snapshotPath = new String(fullPathB,"utf-16");
	        windowTitleMode= prefs.getInt("WindowTitleMode", windowTitleMode);

		} catch (UnsupportedEncodingException ex) {
			// UTF-16 is a charset every Java platform must support, so this log is only a
			// formality.
			Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
		}
        try {
        	// Hotkeys are reset before reading, so a missing, unreadable or mismatched state file
        	// leaves them in the reset state.
        	HotkeyManager.getInstance().resetHotkeys(-1);
        	// Any failure here, such as a missing file, is silently ignored.
        	ObjectInputStream ois = new ObjectInputStream(new FileInputStream(stateFile));
        	long value = ois.readInt();
        	// The translator state must be read before the hotkey state, matching the order save
        	// writes them.
        	if(value == MAGIC_VALUE) {
        		Translator.getInstance().readState(ois);
        		HotkeyManager.getInstance().loadState(ois);
        	}
        }catch (Exception  ex) { 
        }
        // These run even when the state file could not be read, so translator and hotkeys are
        // rebuilt from whatever state they now hold.
        HotkeyManager.getInstance().rebuildPackets();
        Translator.getInstance().reload();
	}
	
	public void save()
	{
		try {
			// Without a preferences node nothing is saved, including the state file.
			if(prefs == null) {
				return;
			}
			// Pulls the stored roam video and full screen flags into the fields so the writes
			// below keep what the setters already stored.
			loadDisplayFlags();
			
			// Only the five persisted tables are written; the others are rebuilt from the field
			// initializer on the next run.
			savePoints();
			prefs.putInt("SoftKeyIndex", softKeyIndex);
			prefs.putInt("CursorMode", cursorMode);
			prefs.putInt("ScaleMode", scaleMode);
			prefs.putBoolean("IconMode", iconMode);// for icon mode
			prefs.putBoolean("TransparentMode", transparentMode);// for trasparent windows mode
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
			// The language id is taken from the translator at save time, not from a field of this
			// class.
			prefs.putInt("LastLangId", Translator.getInstance().getLanguageId());
			prefs.putInt("OsdTransLevel", osdTransLevel);
			prefs.putInt("OsdDockStyle", osdDockStyle);
			prefs.putInt("OsdDockX", osdDockX);
			prefs.putInt("OsdDockY", osdDockY);
			prefs.putInt("TVWallIndex", tvWallIndex);
			prefs.putBoolean("TVWallKeep43", tvWallKeep43);
			prefs.putInt("ContrastLevel", contrastLevel);
			prefs.putBoolean("PassThrough", passThrough);
			prefs.putBoolean("AutoBalanceEnable", autoBalance);
			prefs.putInt("LocationX", locationX);
			prefs.putInt("LocationY", locationY);
			prefs.putInt("ServerList_Screen", serverListScreen);
			prefs.putBoolean("PresetEnable", presetEnable);
			
			prefs.putInt("AudioMode", audioMode);
			prefs.putInt("MultiViewX", multiViewRect.x);
			prefs.putInt("MultiViewY", multiViewRect.y);
			prefs.putInt("MultiViewW", multiViewRect.width);
			prefs.putInt("MultiViewH", multiViewRect.height);
			
			prefs.putBoolean("MultiViewAuto", multiViewAuto);
			
			byte [] fullpath = snapshotPath.getBytes("utf-16");
			prefs.putByteArray("SnapshotPath", fullpath);
			prefs.putInt("WindowTitleMode", windowTitleMode);
			prefs.putBoolean("popupmsgboard", popupMsgBoard);
			prefs.putInt("LoginShareMode", loginShareMode); 
    
			// The state file is rewritten only when the translator or hotkey manager reports
			// unsaved changes.
			if(Translator.getInstance().isModified() || HotkeyManager.getInstance().isDirty()) {
				try {
					// The layout is the int header, then translator state, then hotkey state, the
					// same order load reads; write errors are ignored.
					ObjectOutputStream ois = new ObjectOutputStream(new FileOutputStream(stateFile));
					ois.writeInt((int)MAGIC_VALUE);
					Translator.getInstance().writeState(ois);
					HotkeyManager.getInstance().saveState(ois);
					ois.close();
				}catch (IOException  ex) { 
				}
				
			}
			
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
		}
        
        
	}
	
	void migrateUmcDefaults(boolean bIsUMCTip) {
		// Runs once per preferences node: the UMCFeature flag starts true and is cleared after
		// full screen and stretch are forced on.
		if(bIsUMCTip && prefs.getBoolean("UMCFeature", true)){
			// Full screen is written to the preferences here, while stretch stays only in the
			// field until save.
			setFullScreen(true);
			setStretch(true);
			prefs.putBoolean("UMCFeature", false);
		}
		
	}
	
	/**
	 * Window title mode values; these are static and not final, so setActive can change them for
	 * every instance.
	 */
	static int modeNone= 0;
	static int modeSingle= 1;
	static int modeMulti= 2;
	static int modeAll= 3;
	
	boolean isActive()
	{
		return this.active;
	}

	/**
	 * Starts true; setActive changes it.
	 */
	boolean active= true;

	/**
	 * True when the window title mode equals the current modeMulti or modeAll value; with the
	 * initial values that is 2 or 3.
	 */
	boolean isTitleModeOrFull() {
		if(windowTitleMode== ClientConfig.modeMulti || windowTitleMode== ClientConfig.modeAll)
			return true;
		else
			return false;
	}

	/**
	 * True when the window title mode equals modeSingle or the current modeAll; with the initial
	 * values that is 1 or 3.
	 */
	boolean isTitleModeOrSingle() {
		if(windowTitleMode== ClientConfig.modeSingle || windowTitleMode== ClientConfig.modeAll)
			return true;
		else
			return false;
	}

	/**
	 * Gives the same result as isTitleModeOrSingle for every title mode.
	 */
	boolean isTitleModeSingleA() {
		if(windowTitleMode== ClientConfig.modeSingle || windowTitleMode== ClientConfig.modeAll)
			return true;
		else
			return false;
	}

	/**
	 * Gives the same result as isTitleModeOrSingle for every title mode.
	 */
	boolean isTitleModeSingleB() {
		if(windowTitleMode== ClientConfig.modeSingle || windowTitleMode== ClientConfig.modeAll)
			return true;
		else return false;
	}

	/** popup msg board */
	boolean isPopupMsgBoard() {
		return popupMsgBoard;
	}
	
	void setPopupMsgBoard(boolean popup) {
		popupMsgBoard= popup;
		
	}
	
	void setActive(boolean aActive) {
		// Deactivating reassigns the shared mode values: afterwards title mode 2 satisfies every
		// title check and mode 3 satisfies none.
		if(aActive== false) {
			modeAll= 2;
			modeMulti= 0;
		}
		
		active=aActive;
	}

}
