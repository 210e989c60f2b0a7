/*
 * Holds the settings for one product type: display strings, a server ID, limits and a map from
 * integer feature codes to values. The constructor seeds a few fields and calls
 * loadProductDefaults, whose switch on type fills in the rest. applyOverrides can replace type
 * from a manifest attribute, reloads the defaults, and then lets further manifest attributes
 * override selected strings and the server ID. Callers query features through isFeatureEnabled and
 * getFeatureValue, and createController builds the product's ViewerFrame by reflection, giving it
 * a session number from a counter shared by all instances.
 */
package com.jalvoro.javaclient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductConfig {

    /**
     * Product ID that chooses the case in loadProductDefaults; applyOverrides may replace it from
     * the ProductID manifest attribute.
     */
    int type;
    /**
     * Set by createController to the next value of the shared sequence counter.
     */
    int sessionNumber;
    /**
     * Maps each feature code to its value. The LinkedHashMap keeps the order in which codes were
     * first put, and a repeated put only replaces the value.
     */
    private Map features;
    private int displayMode;
    private int maxConnections;
    private boolean enabled;

    private int serverId;
    private String productClassName;
    private String logoPath;
    private String copyright;
    private String configFileId;
    private String productName;
    private String productVersion;
    private String numberLabel;
    private String altConfigId;
    private String languageResourcePath;
    private int bufferLimit;
// constructor

    ProductConfig(int t) {
        // These values are set only here, and loadProductDefaults changes them just for some
        // types: type 2, for example, ends with 16 connections, enabled true and a buffer limit of
        // 10.
        maxConnections = 16;
        enabled = true;
        altConfigId = null;
        features = new LinkedHashMap();
        languageResourcePath = "/res/clientlangres.dat";
        bufferLimit = 10;
        type = t;
        loadProductDefaults();
    }

// type
    public int getType() {
        return type;
    }

    /**
     * Empties the feature map, then fills fields and features for the current type. Fields a case
     * does not assign keep their earlier values. A type with no case gets an empty map and, on the
     * first load, null strings, so createController then returns null.
     */
    private void loadProductDefaults() {
        features.clear();

        // Types are matched by number; several types share a case and differ only in the branches
        // inside it.
        switch (type) {
            case 2:
                // product name and info
                productName = "CN6000";
                productVersion = "V1.0.060";
                serverId = 2;
                logoPath = "/res/logo.PNG";
                copyright = "Copyright (C) 2008 Example Vendor Corp.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.jpeg.KNProductImp";
                numberLabel = "Show Channel/User Numbers";
                displayMode = 2;
                /* product features */
                putFeature(2000, 1);
                putFeature(2001, 1);
                putFeature(2002, 0);
                putFeature(2003, 1);
                putFeature(2004, 1);
                break;

            case 5:
                // product name and info
                productName = "KN2116";
                productVersion = "V1.0.060";
                serverId = 5;
                logoPath = "/res/logo2.jpg";
                copyright = "Copyright (C) 2008 Example Vendor Corp.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.jpeg.KNProductImp";
                numberLabel = "Show Channel/User Numbers";
                displayMode = 2;
                /* product features */
                putFeature(2000, 1);
                putFeature(2009, 0);
                putFeature(2012, 0);
                putFeature(2004, 1);
                putFeature(2001, 0);
                putFeature(2002, 0);
                putFeature(2005, 1);
                putFeature(2006, 0);
                putFeature(2010, 0);
                putFeature(2011, 0);
                putFeature(2007, 4);
                putFeature(2013, 0);
                break;

            case 12:
            case 21:
            case 25:
                // product name and info
                productName = "KN4140v";
                productVersion = "V1.0.060";
                serverId = 18;
                logoPath = "/res/logo2.jpg";
                copyright = "Copyright (C) 2008 Example Vendor Corp.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.jpeg.KNProductImp";
                numberLabel = "Show Channel/User Numbers";
                /* product features */
                putFeature(2018, 1);
                // These puts and the branch below run before the shared list at the end of this
                // case, and that list sets none of codes 2015 to 2018, so their values survive it.
                if (21 == type) {
                    serverId = 21;
                    logoPath = "/res/logo.gif";

                    putFeature(2015, 1);
                    putFeature(2017, 1);

                }
                // Trace for type 25: serverId 25, logo.gif, 2017 = 1, and 2018 reset from 1 to 0.
                // Type 12 keeps serverId 18 and is the only type here that raises maxConnections
                // to 20; types 21 and 25 keep the earlier value.
                if (25 == type) {
                    serverId = 25;
                    logoPath = "/res/logo.gif";
                    putFeature(2017, 1);
                    putFeature(2018, 0);
                } else if (12 == type) {

                    putFeature(2016, 1);
                    putFeature(2017, 1);
                    maxConnections = 20;
                }
                displayMode = 2;
                bufferLimit = 256;
                /* product features */
                putFeature(2000, 1);
                putFeature(2009, 1);
                putFeature(2012, 0);
                putFeature(2004, 0);
                putFeature(2001, 1);
                putFeature(2002, 1);
                putFeature(2005, 1);
                putFeature(2006, 1);
                putFeature(2010, 0);
                putFeature(2011, 0);
                putFeature(2007, 6);
                putFeature(2013, 1);
                putFeature(2020, 1);
                break;

            case 22:
            case 23:
                // product name and info
                productName = "KN4140v";
                productVersion = "V1.0.060";
                // Here serverId equals the type, and only type 22 raises maxConnections to 20.
                if (type == 23) {
                    serverId = 23;
                } else if (type == 22) {
                    serverId = 22;
                    maxConnections = 20;
                }

                logoPath = "/res/logo2.jpg";
                copyright = "Copyright (C) 2008 Example Vendor Corp.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.jpeg.KNProductImp";
                numberLabel = "Show Channel/User Numbers";
                displayMode = 2;
                bufferLimit = 256;
                /* product features */
                putFeature(2000, 1);
                putFeature(2009, 1);
                putFeature(2012, 0);
                putFeature(2004, 0);
                putFeature(2001, 1);
                putFeature(2002, 1);
                putFeature(2005, 1);
                putFeature(2006, 1);
                putFeature(2010, 0);
                putFeature(2011, 0);
                putFeature(2007, 6);
                putFeature(2013, 1);
                putFeature(2019, 1);
                putFeature(2018, 1);
                putFeature(2017, 1);
                // Runs after the shared list put 2018 = 1, so type 23 ends with 2018 = 0 and type
                // 22 with 1.
                if (23 == type) {
                    serverId = 23;
                    logoPath = "/res/logo.gif";
                    putFeature(2018, 0);
                }
                break;
            case 26:
                serverId = 26;
                // product name and info
                productName = "CN8600";
                productVersion = "V1.0.060";
                logoPath = "/res/logo.gif";
                copyright = "Copyright (C) 2008 Example Vendor Corp.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.jpeg.KNProductImp";
                numberLabel = "User Numbers";
                displayMode = 2;
                bufferLimit = 256;
                maxConnections = 20;
                /* product features */
                putFeature(2000, 1);
                putFeature(2009, 1);
                putFeature(2012, 0);
                putFeature(2004, 0);
                putFeature(2001, 1);
                putFeature(2002, 1);
                putFeature(2005, 1);
                putFeature(2006, 1);
                putFeature(2010, 0);
                putFeature(2011, 0);
                putFeature(2007, 6);
                putFeature(2013, 1);
                putFeature(2019, 1);
                putFeature(2018, 1);
                putFeature(2017, 1);
                putFeature(2021, 1);
                putFeature(2022, 1);
                break;
            case 28:
                // The server ID 27 differs from the type 28, so getServerId and getType return
                // different numbers for this product.
                serverId = 27;
                // product name and info
                productName = "CL6708";
                productVersion = "V1.0.060";
                logoPath = "/res/logo3.gif";
                copyright = "Copyright (C) 2008 Example Vendor Corp.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.jpeg.KNProductImp";
                numberLabel = "User Numbers";
                displayMode = 2;
                bufferLimit = 256;
                maxConnections = 20;
                /* product features */
                putFeature(2000, 1);
                putFeature(2009, 1);
                putFeature(2012, 0);
                putFeature(2004, 0);
                putFeature(2001, 1);
                putFeature(2002, 1);
                putFeature(2005, 1);
                putFeature(2006, 1);
                putFeature(2010, 0);
                putFeature(2011, 0);
                putFeature(2007, 6);
                putFeature(2013, 1);
                putFeature(2019, 1);
                putFeature(2018, 1);
                putFeature(2017, 1);
                putFeature(2021, 1);
                putFeature(2023, 1);
                putFeature(2102, 1);
                break;
            case 31:
            case 32:
            case 42:
            case 43:
                serverId = 31;
                // product name and info
                productName = "CN8000A";
                productVersion = "V1.0.060";
                logoPath = "/res/logo.gif";
                copyright = "Copyright (C) 20016 Example Vendor Corp.";
                // Type 31 keeps the values set just above; types 32, 42 and 43 replace some of
                // them before the common settings below.
                if (type == 32) {
                    serverId = 32;
                    productName = "KN1000A";
                } else if (type == 42) {
                    serverId = 42;
                    productName = "RCM101A";
                    logoPath = "/res/logor.gif";
                    copyright = "";
                } else if (type == 43) {
                    serverId = 43;
                    productName = "TR";
                    logoPath = "/res/tl.gif";
                    copyright = "";
                    // loadProductDefaults never sets enabled back to true, so after type 43 the
                    // flag stays false even if applyOverrides later switches to another type.
                    enabled = false;
                }
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.jpeg.KNProductImp";
                numberLabel = "User Numbers";
                displayMode = 2;
                bufferLimit = 256;
                maxConnections = 20;
                /* product features */
                putFeature(2000, 1);
                putFeature(2009, 1);
                putFeature(2012, 0);
                putFeature(2004, 0);
                putFeature(2001, 1);
                putFeature(2002, 1);
                putFeature(2005, 1);
                putFeature(2006, 1);
                putFeature(2010, 0);
                putFeature(2011, 0);
                putFeature(2007, 6);
                putFeature(2013, 1);
                putFeature(2019, 1);
                putFeature(2018, 1);
                putFeature(2017, 1);
                putFeature(2021, 0);
                putFeature(2022, 1);
                putFeature(2101, 1);
                putFeature(2102, 1);

                break;
            case 54:
                // product name and info
                productName = "CV211";
                productVersion = "V1.0.060";
                // Server ID 35 differs from the type 54, and this is the only case with display
                // mode 3.
                serverId = 35;
                logoPath = "/res/logo.gif";
                copyright = "Copyright (C) 2008 Example Vendor Corp.";
                configFileId = "CFG-KNs-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.jpeg.KNProductImp";
                numberLabel = "Show Channel/User Numbers";
                /* product features */
                putFeature(2018, 1);
                putFeature(2016, 1);
                putFeature(2017, 1);
                maxConnections = 20;
                displayMode = 3;
                putFeature(2000, 1);
                bufferLimit = 256;
                /* product features */
                putFeature(2009, 1);
                putFeature(2012, 0);
                putFeature(2004, 0);
                putFeature(2001, 1);
                putFeature(2002, 1);
                putFeature(2005, 1);
                putFeature(2006, 1);
                putFeature(2010, 0);
                putFeature(2011, 0);
                putFeature(2007, 6);
                putFeature(2013, 1);
                putFeature(2026, 0);
                putFeature(2101, 1);
                putFeature(2103, 1);
                break;
            // No features are put for types 201 or 203, so isFeatureEnabled is false and
            // getFeatureValue is 0 for every code.
            case 201:
                productName = "CN8000";
                productVersion = "V1.5.143";
                serverId = 8736;
                logoPath = "/res/logo1.PNG";
                copyright = "Copyright (C) 2008 Example Vendor Corp.";
                configFileId = "CFG-CN8000-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.cn8000.CN8000ProductImp";
                numberLabel = "Show User Numbers";
                altConfigId = "CFG-CN8000-0mWjo3k461jWq3Moz7iEn80w4";
                displayMode = 1;
                bufferLimit = 10;
                break;
            // Type 203 sets neither numberLabel nor bufferLimit, so they keep their earlier
            // values: null and 10 on a first load.
            case 203:
                productName = "IP8000";
                productVersion = "V1.0.087";
                serverId = 8737;
                logoPath = "/res/logo1.PNG";
                copyright = "Copyright (C) 2008 Example Vendor Corp.";
                configFileId = "CFG-IP8000-0mWjo3k461jWq3Moz7iEn80w4";
                productClassName = "com.jalvoro.javaclient.product.cn8000.CN8000ProductImp";
                altConfigId = "CFG-IP8000-0mWjo3k461jWq3Moz7iEn80w4";
                displayMode = 1;
                break;
        }
    }

    /**
     * Reads product overrides from the manifest of fileName through AppUtils.getManifestAttribute.
     * The product ID is read first and the defaults are reloaded for it. Only then are the other
     * attributes applied, since loading the defaults afterwards would overwrite them.
     */
    void applyOverrides(String fileName) {
        String attrib = null;
        // product id, all other fn's can be overridden by this value
        attrib = AppUtils.getManifestAttribute(fileName, "ProductID");
        // A null, empty or non-numeric ProductID leaves type as it was; the defaults are reloaded
        // either way.
        if (attrib != null && attrib.length() > 0) {
            try {
                type = Integer.parseInt(attrib);
            } catch (Exception ex) {
                // ignore error
            }
        }
        // load essential product info based on product id
        loadProductDefaults();
        // name
        attrib = AppUtils.getManifestAttribute(fileName, "ProductName");
        // A null or empty attribute leaves the default in place, and the same rule holds for each
        // attribute below. Limits, display mode, features and the enabled flag cannot be
        // overridden here.
        if (attrib != null && attrib.length() > 0) {
            productName = attrib;
        }
        // version
        attrib = AppUtils.getManifestAttribute(fileName, "ProductVersion");
        if (attrib != null && attrib.length() > 0) {
            productVersion = attrib;
        }
        // logo
        attrib = AppUtils.getManifestAttribute(fileName, "ProductLogoPath");
        if (attrib != null && attrib.length() > 0) {
            logoPath = attrib;
        }
        // copyright
        attrib = AppUtils.getManifestAttribute(fileName, "ProductCopyRight");
        if (attrib != null && attrib.length() > 0) {
            copyright = attrib;
        }
        // configFileId
        attrib = AppUtils.getManifestAttribute(fileName, "ProductConfigFileID");
        if (attrib != null && attrib.length() > 0) {
            configFileId = attrib;
        }
        // product main class
        attrib = AppUtils.getManifestAttribute(fileName, "ProductClassName");
        if (attrib != null && attrib.length() > 0) {
            productClassName = attrib;
        }
        // product Server ID
        attrib = AppUtils.getManifestAttribute(fileName, "ServerID");
        // A non-numeric ServerID is ignored, and the product's default stays.
        if (attrib != null && attrib.length() > 0) {
            try {
                serverId = Integer.parseInt(attrib);
            } catch (Exception ex) {
                // ignore error
            }
        }
        // Logs the final settings as formatted by toString.
        AppContext.getInstance().getLogger().log(toString());
    }

    /* Product Feature 使用*/
    public void putFeature(int feature, int value) {
        // Putting the same code again replaces its value.
        features.put(new Integer(feature), new Integer(value));
    }

    /**
     * Any nonzero value counts as enabled, so code 2007 with value 6 returns true; a code never
     * put returns false.
     */
    public boolean isFeatureEnabled(int feature) {
        Integer val = (Integer) features.get(new Integer(feature));
        if (val == null) {
            return false;
        } else {
            if (val.intValue() == 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns 0 for a code never put, so an absent code cannot be told apart from one put with 0.
     */
    public int getFeatureValue(int feature) {
        Integer val = (Integer) features.get(new Integer(feature));
        if (val == null) {
            return 0;
        }
        return val.intValue();
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getProductName() {
        return productName;
    }

    public String getVersion() {
        return productVersion;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getServerId() {
        return serverId;
    }

    public String getNumberLabel() {
        return numberLabel;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Takes the next session number, loads productClassName by reflection and calls switchChannel
     * with that number. Returns null when no class name is set or the class cannot be created, and
     * the number is used up even then.
     */
    public ViewerFrame createController() {
        sessionNumber = nextSequence();
        ViewerFrame cntlr = null;
        if (productClassName != null) {
            cntlr = loadClass(productClassName);
        }
        if (cntlr != null) {
            cntlr.switchChannel(sessionNumber);
        }
        return cntlr;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * Static and synchronized on the class, so numbers are unique across all instances and
     * threads. The post-increment makes the first call return 0 and the next 1.
     */
    private synchronized static int nextSequence() {
        return sequence++;
    }

    /**
     * The class needs an accessible no-argument constructor and must implement ViewerFrame. A
     * missing class, a failed construction or a failed cast is logged and yields null.
     */
    private ViewerFrame loadClass(String productClassName) {
        try {
            return (ViewerFrame) Class.forName(productClassName).newInstance();
        } catch (Exception ex) {
            Logger.getLogger(ProductConfig.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public int getBufferLimit() {
        return bufferLimit;
    }

    public String getLanguageResourcePath() {
        return languageResourcePath;
    }

    @Override
    public String toString() {
        // Puts ", " between the first three items and line breaks after the rest; features, limits
        // and display mode are left out.
        String out = "Product ID: " + type + ", ";
        out += "Product Name: " + productName + ", ";
        out += "Product Version: " + productVersion + "\n";
        out += "Product Config File ID: " + configFileId + "\n";
        out += "Product LogoPath: " + logoPath + "\n";
        out += "Product CopyRight: " + copyright + "\n";
        out += "Product ClassName: " + productClassName + "\n";
        out += "ServerID: " + serverId;
        return out;
    }
    /**
     * Counter behind nextSequence; every ProductConfig shares it.
     */
    private static int sequence = 0;
}
