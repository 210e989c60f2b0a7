/*
 * Maps a numeric product id to a fixed product profile. The profile holds display strings, a
 * server id, a connection type, a buffer limit, user and port limits, the controller class to load
 * and a table of integer feature options. The constructor and applyOverrides both fill the profile
 * through applyProductDefaults, and applyOverrides then lets manifest attributes replace the id
 * and several strings. createController takes the next id from a counter shared by all instances,
 * instantiates the named class as a ClientController and hands it that id. Options are plain int
 * keys and values, read back through isOptionEnabled and getOptionValue.
 */
package com.jalvoro.javaclient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductConfig {

    /**
     * Selects the profile in applyProductDefaults; applyOverrides changes it when the manifest
     * gives a ProductID that parses.
     */
    int productId;
    private int connectionType;
    private String productName;
    private String productVersion;
    private String configFileId;
    private String configFileIdOverride;
    private String logoPath;
    private String menuName = "Macro";
    private String langResourcePath = "/res/clientlangres.dat";
    private String copyright;
    private String productClassName;
    int sessionId;
    private int serverId;
    /**
     * Mode ids offered for this product. Every applyProductDefaults call rebuilds it with serverId
     * first, plus 18 for product 33.
     */
    private Vector supportedModes = new Vector();
    private int extraMode;
    private String channelLabel;
    /**
     * Maps option key to value. LinkedHashMap keeps first-insertion order, and a later setOption
     * on the same key replaces the value in place.
     */
    private Map featureFlags;
    /**
     * maxUsers and maxPorts start at 16 in the constructor and are only raised to 20 or 32 by some
     * cases; applyProductDefaults never lowers them back.
     */
    private int maxUsers;
    private int maxPorts;
    /**
     * Shared by every instance; nextSessionId hands it out and resetSessionIds sets it back to
     * zero.
     */
    private static int sessionCounter;
    /**
     * Starts at 10 in the constructor; only some cases set it, to 10 or 256.
     */
    private int bufferLimit;

    static {
        sessionCounter = 0;
    }

    /**
     * Field initialisers run first (menu name, language path, empty mode vector). The limits then
     * default to 16 users, 16 ports and a buffer limit of 10 before the product profile is
     * applied.
     */
    ProductConfig(int i) {
        featureFlags = new LinkedHashMap();
        maxUsers = 16;
        maxPorts = 16;
        configFileIdOverride = null;
        extraMode = 0;
        bufferLimit = 10;
        productId = i;
        applyProductDefaults();
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Clears the option table and menu name, then fills the profile for productId. An id with no
     * matching case assigns no strings or options and keeps earlier field values (null, and
     * serverId 0, on the first call). Fields a case does not assign keep their earlier values too,
     * such as bufferLimit, configFileIdOverride, channelLabel, maxUsers and maxPorts. So calling
     * this again after the id changes can carry values from one product to the next.
     */
    private void applyProductDefaults() {
        featureFlags.clear();
        menuName = "Macro";

        switch (productId)  {

            case 201: // '\311'
                productName = "CN8000";
                productVersion = "V1.5.143";
                serverId = 8736;
                logoPath = "/res/logo.gif";
                copyright = "Copyright (C) 2008 Sample Devices Inc.";
                configFileId = "CFG-CN8000-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.cn8000.CN8000ProductImp";
                channelLabel = "Show User Numbers";

                configFileIdOverride = "CFG-CN8000-0mWjo3k461jWq3Moz7iEn80w4";
                connectionType = 1;
                bufferLimit = 10;
                break;

            case 202: // '\312'
                productName = "Tele-Console K1-VS";
                productVersion = "V1.0.060";
                serverId = 8736;
                logoPath = "/res/logo.gif";
                copyright = "";
                configFileId = "CFG-CN8000-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.cn8000.CN8000ProductImp";
                channelLabel = "Show User Numbers";
                configFileIdOverride = "CFG-CN8000-0mWjo3k461jWq3Moz7iEn80w4";
                connectionType = 1;
                break;

            case 2: // '\002'
                productName = "CN6000";
                productVersion = "V1.0.060";
                serverId = 2;
                logoPath = "/res/logo.gif";
                copyright = "Copyright (C) 2008 Sample Devices Inc.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.kn.KNProductImp";
                channelLabel = "Show Channel/User Numbers";
                connectionType = 2;
                setOption(2000, 1);
                setOption(2001, 1);
                setOption(2002, 0);
                setOption(2003, 1);
                setOption(2004, 1);
                break;

            case 203: // '\313'
                productName = "IP8000";
                productVersion = "V1.0.087";
                serverId = 8737;
                logoPath = "/res/logo.gif";
                copyright = "Copyright (C) 2008 Sample Devices Inc.";
                configFileId = "CFG-IP8000-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.cn8000.CN8000ProductImp";
                configFileIdOverride = "CFG-IP8000-0mWjo3k461jWq3Moz7iEn80w4";
                connectionType = 1;
                break;

            case 5: // '\005'
                productName = "KN2116";
                productVersion = "V1.0.060";
                serverId = 5;
                logoPath = "/res/logo.gif";
                copyright = "Copyright (C) 2008 Sample Devices Inc.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.kn.KNProductImp";
                channelLabel = "Show Channel/User Numbers";
                connectionType = 2;
                setOption(2000, 1);
                setOption(2009, 0);
                setOption(2012, 0);
                setOption(2004, 1);
                setOption(2001, 0);
                setOption(2002, 0);
                setOption(2005, 1);
                setOption(2006, 0);
                setOption(2010, 0);
                setOption(2011, 0);
                setOption(2007, 4);
                setOption(2013, 0);

                break;

            // Ids 12, 21 and 25 share one profile. Example for 25: option 2018 is set to 1,
            // serverId becomes 25, 2017 is set to 1, then 2018 is overwritten with 0. Id 12 keeps
            // serverId 18 but raises users and ports to 20.
            case 12: // '\f'
            case 21: // '\025'
            case 25: // '\031'
                productName = "KN4140v";
                productVersion = "V1.0.060";
                serverId = 18;
                logoPath = "/res/logo.gif";
                copyright = "Copyright (C) 2008 Sample Devices Inc.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.kn.KNProductImp";
                channelLabel = "Show Channel/User Numbers";
                setOption(2018, 1);
                if(21 == productId)
                {
                    serverId = 21;
                    logoPath = "/res/logo.gif";
                    setOption(2015, 1);
                    setOption(2017, 1);
                    setOption(2020, 1);
                }
                if(25 == productId)
                {
                    serverId = 25;
                    logoPath = "/res/logo.gif";
                    setOption(2017, 1);
                    setOption(2018, 0);
                } else
                if(12 == productId)
                {
                    setOption(2016, 1);
                    setOption(2017, 1);
                    maxUsers = 20;
                    maxPorts = 20;
                }
                // Shared settings for 12, 21 and 25; none of these keys overlaps the per-id
                // options set above.
                connectionType = 2;
                bufferLimit = 256;
                setOption(2000, 1);
                setOption(2009, 1);
                setOption(2012, 0);
                setOption(2004, 0);
                setOption(2001, 1);
                setOption(2002, 1);
                setOption(2005, 1);
                setOption(2006, 1);
                setOption(2010, 0);
                setOption(2011, 0);
                setOption(2007, 6);
                setOption(2013, 1);
                break;

            // Ids 22 and 23 differ only in serverId and option 2018. For 23, 2018 is set to 1 and
            // then reset to 0 below; 22 keeps 1.
            case 23: // '\027'
            case 22: // '\026'
                productName = "KN4140v";
                productVersion = "V1.0.060";
                if(23 == productId)
                    serverId = 23;
                else
                if(22 == productId)
                    serverId = 22;
                logoPath = "/res/logo.gif";
                copyright = "Copyright (C) 2008 Sample Devices Inc.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.kn.KNProductImp";
                channelLabel = "Show Channel/User Numbers";
                connectionType = 2;
                bufferLimit = 256;
                setOption(2000, 1);
                setOption(2009, 1);
                setOption(2012, 0);
                setOption(2004, 0);
                setOption(2001, 1);
                setOption(2002, 1);
                setOption(2005, 1);
                setOption(2006, 1);
                setOption(2010, 0);
                setOption(2011, 0);
                setOption(2007, 6);
                setOption(2013, 1);
                setOption(2019, 1);
                setOption(2018, 1);
                setOption(2017, 1);
                if(23 == productId)
                {
                    serverId = 23;
                    logoPath = "/res/logo.gif";
                    setOption(2018, 0);
                }
                break;

            // Ten ids share a profile with default serverId 28 and 20 users and ports. Each branch
            // below picks the serverId and port count. The common settings after the branches run
            // last, so for id 39 option 2020 is first set to 1 and then ends as 0.
            case 33: // '!'
            case 48: // '0'
            case 39: // '\''
            case 34: // '"'
            case 50: // '2'
            case 51: // '3'
            case 54: // '6'
            case 60: // '<'
            case 55: // '7'
            case 57: // '9'
                productName = "KNxxxx";
                productVersion = "V1.0.060";
                serverId = 28;
                logoPath = "/res/logo.gif";
                copyright = "Copyright (C) 2016 Sample Devices Inc.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.kn.KNProductImp";
                channelLabel = "Show Channel/User Numbers";
                maxUsers = 20;
                maxPorts = 20;
                setOption(2018, 1);
                if(39 == productId)
                {
                    serverId = 30;
                    logoPath = "/res/logo.gif";
                    setOption(2015, 1);
                    setOption(2017, 1);
                    setOption(2020, 1);
                    // Changes a static flag on AppContext that outlives this object; nothing in
                    // this class sets it back for a later product.
                    AppContext.enabled = false;
                    maxPorts = 32;
                } else
                if (33 == productId) {
                    maxPorts = 32;
                } else if (60 == productId) {
                    serverId = 38;
                    maxPorts = 32;

                } else if (48 == productId)  {
                    serverId = 33;
                    maxPorts = 32;

                } else if (34 == productId)  {
                    serverId = 34;
                    maxPorts = 32;

                } else if (50 == productId || 51 == productId || 54 == productId || 55 == productId || 57 == productId)   {
                    if(51 == productId)   {
                        serverId = 51;
                        menuName = "Hotkeys";
                        setOption(2026, 1);

                    } else if(54 == productId)
                    {
                        serverId = 54;

                    } else if(55 == productId)
                    {
                        serverId = 55;

                    } else if(57 == productId)
                    {
                        serverId = 57;

                    } else
                        serverId = 50;

                    setOption(2008, 1);
                    setOption(2023, 1);
                    setOption(2024, 1);
                    setOption(2025, 1);
                    setOption(2027, 1);
                    channelLabel = "Show User Numbers";
                }
                setOption(2016, 1);
                setOption(2017, 1);
                connectionType = 2;
                bufferLimit = 256;
                setOption(2000, 1);
                setOption(2009, 1);
                setOption(2012, 0);
                setOption(2004, 0);
                setOption(2001, 1);
                setOption(2002, 1);
                setOption(2005, 1);
                setOption(2006, 1);
                setOption(2010, 0);
                setOption(2011, 0);
                setOption(2007, 6);
                setOption(2013, 1);
                setOption(2020, 0);
                break;
        }
        // Runs for every id, matched or not. The mode list always starts with the current
        // serverId, and only product 33 adds mode 18 and sets extraMode to 1. Example: id 33
        // yields serverId 28 and modes [28, 18].
        supportedModes.clear();
        supportedModes.add(Integer.valueOf(serverId));
        extraMode = 0;
        if(33 == productId)
        {
            extraMode = 1;
            supportedModes.add(Integer.valueOf(18));
        }
    }

    /**
     * Reads each attribute through ClientUtils.readManifestAttribute with s. A non-empty ProductID
     * that parses replaces productId before the defaults are rebuilt; one that does not parse is
     * ignored, and the current id's defaults are rebuilt. Every other non-empty attribute then
     * overrides the value the defaults just set. ServerID is applied after supportedModes was
     * built, so the mode list still holds the default serverId.
     */
    void applyOverrides(String s)  {
        String s1 = ClientUtils.readManifestAttribute(s, "ProductID");
        if(s1 != null && s1.length() > 0)
            try {
                productId = Integer.parseInt(s1);
            } catch(Exception exception) { }
        applyProductDefaults();
        String s2 = ClientUtils.readManifestAttribute(s, "ProductName");
        if(s2 != null && s2.length() > 0)
            productName = s2;
        String s3 = ClientUtils.readManifestAttribute(s, "ProductVersion");
        if(s3 != null && s3.length() > 0)
            productVersion = s3;
        String s4 = ClientUtils.readManifestAttribute(s, "ProductLogoPath");
        if(s4 != null && s4.length() > 0)
            logoPath = s4;
        String s5 = ClientUtils.readManifestAttribute(s, "ProductCopyRight");
        if(s5 != null && s5.length() > 0)
            copyright = s5;
        String s6 = ClientUtils.readManifestAttribute(s, "ProductConfigFileID");
        if(s6 != null && s6.length() > 0)
            configFileId = s6;
        String s7 = ClientUtils.readManifestAttribute(s, "ProductClassName");
        if(s7 != null && s7.length() > 0)
            productClassName = s7;
        String s8 = ClientUtils.readManifestAttribute(s, "ServerID");
        if(s8 != null && s8.length() > 0)
            try {
                serverId = Integer.parseInt(s8);
            } catch(Exception exception1) { }
        // Logs the final profile through the application console.
        AppContext.getInstance().getConsole().log(toString());
    }

    public void setOption(int i, int j) {
        featureFlags.put(new Integer(i), new Integer(j));
    }

    /**
     * A missing key and a stored 0 both read as disabled; any other value, negatives included,
     * reads as enabled.
     */
    public boolean isOptionEnabled(int i) {
        Integer integer = (Integer)featureFlags.get(new Integer(i));
        if(integer == null)
            return false;
        if(integer.intValue() == 0)
            return false;
        else
            return true;
    }

    /**
     * Returns 0 for a missing key, so an absent option and one stored as 0 look the same.
     */
    public int getOptionValue(int i) {
        Integer integer = (Integer)featureFlags.get(new Integer(i));
        if(integer == null)
            return 0;
        else
            return integer.intValue();
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getProductName() {
        return productName;
    }

    public int getServerId() {
        return serverId;
    }

    /**
     * Returns the internal vector itself. Changes a caller makes are seen here, and the next
     * applyProductDefaults discards them.
     */
    public Vector getSupportedModes() {
        return supportedModes;
    }

    public int getExtraMode() {
        return extraMode;
    }

    public String getChannelLabel() {
        return channelLabel;
    }

    /**
     * Always uses up a session id, even when productClassName is null or loading fails and null is
     * returned. Example: the first two calls after resetSessionIds hand out 0 and then 1. The id
     * is kept in sessionId and passed to selectChannel on the new controller.
     */
    public ClientController createController()  {
        sessionId = nextSessionId();
        ClientController clientcontroller = null;
        if((productClassName != null))
            clientcontroller = loadController(productClassName);

        if(clientcontroller != null)
            clientcontroller.selectChannel(sessionId);
        return clientcontroller;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public int getMaxPorts() {
        return maxPorts;
    }

    /**
     * Synchronized on the class so concurrent callers get distinct ids; returns the value before
     * incrementing.
     */
    private static synchronized int nextSessionId() {
        return sessionCounter++;
    }

    /**
     * Makes the next createController, on any instance, receive 0 again.
     */
    public static void resetSessionIds() {
        sessionCounter = 0;
    }

    /**
     * Creates the class by name through its no-argument constructor. A missing class, an
     * inaccessible constructor, a constructor exception or a class that is not a ClientController
     * is logged, and null is returned.
     */
    private ClientController loadController(String s)  {
        try {
            return (ClientController)Class.forName(s).newInstance();
        } catch (Exception ex) {
            Logger.getLogger(ProductConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public int getBufferLimit() {
        return bufferLimit;
    }

    public String getLangResourcePath() {
        return langResourcePath;
    }

    public String getMenuName() {
        return menuName;
    }

    /**
     * Leaves out options, limits and connection type; applyOverrides logs this summary.
     */
    public String toString()  {
        String s;
        s = "Product ID: " + productId + ", ";
        s = s + "Product Name: " + productName + ", ";
        s = s + "Product Version: " + productVersion + "\n";
        s = s + "Product Config File ID: " + configFileId + "\n";
        s = s + "Product LogoPath: " + logoPath + "\n";
        s = s + "Product CopyRight: " + copyright + "\n";
        s = s + "Product ClassName: " + productClassName + "\n";
        s = s + "ServerID: " + serverId;
        return s;
    }
}
