/*
 * Holds the client's process-wide state as one shared instance: a logger, a settings map, the
 * device registry, client preferences and a translator. Static initialize must run before
 * getInstance returns anything but null. It builds the instance once, then fills the registry with
 * a type-31 product config and a connect request, and loads preferences from a per-type file in
 * the temp directory.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppContext {
   private static AppContext instance = null;
   static int processorCount;
   /**
    * Fallback that getVersion reports when the package manifest gives no implementation version;
    * otherwise the constructor overwrites it.
    */
   private static String version = "2018-10-19 11:11";
   public static final Color darkBlue = new Color(34, 64, 126);
   public static final Color alertRed = Color.red;
   public static final Color mediumBlue = new Color(68, 108, 188);
   public static final Color lightBlue = new Color(90, 138, 235);
   public static final Color brightYellow = new Color(255, 255, 54);
   private Map settingsMap;
   private SessionHandlers devices;
   private ClientSettings preferences;
   private Translator store;
   private AppLogger logger;

   /**
    * A repeat call keeps the existing instance but runs setupStorage again, which replaces the
    * registry's primary and tertiary entries and reloads preferences.
    */
   public static void initialize() {
      if (instance == null) {
         instance = new AppContext();
      }

      instance.setupStorage();
      processorCount = Runtime.getRuntime().availableProcessors();
   }

   public static AppContext getInstance() {
      return instance;
   }

   private AppContext() {
      this.logger = new AppLogger();
      this.settingsMap = new LinkedHashMap();
      this.devices = new SessionHandlers();
      this.preferences = new ClientSettings();
      this.store = new Translator();
      String ver = this.getClass().getPackage().getImplementationVersion();
      if (ver != null) {
         version = ver;
      }

      if (isDebug()) {
         this.logger.debug("JavaClient V1.5.145");
      }

   }

   public static boolean isDebug() {
      return false;
   }

   public ProductConfig createPacket(int serverType) {
      return new ProductConfig(serverType);
   }

   public ClientSettings getPreferences() {
      return this.preferences;
   }

   public Translator getStore() {
      return this.store;
   }

   public ProductConfig getDeviceTag() {
      return this.devices.getPrimary();
   }

   public ConnectRequest getDeviceEntry() {
      return this.devices.getTertiary();
   }

   public SessionHandlers getDeviceRegistry() {
      return this.devices;
   }

   public AppLogger getLogger() {
      return this.logger;
   }

   public static boolean isMultiCore() {
      return processorCount < 2 ? false : false;
   }

   public static String getProtocolVersion() {
      return "060";
   }

   public static String getVersion() {
      return version;
   }

   private void setupStorage() {
      String fileName = AppUtils.getClassLocation(this.getClass());
      ProductConfig pkt = this.createPacket(31);
      pkt.applyOverrides(fileName);
      ConnectRequest ent = new ConnectRequest();
      this.devices.setPrimary(pkt);
      this.devices.setTertiary(ent);
      // The primary config's type names the preferences file, so a type of 31 gives
      // javaclient31.dat, which is read from under the temp directory path.
      fileName = "javaclient" + pkt.getType() + ".dat";
      this.preferences.load(AppUtils.getTempDirPath() + fileName, fileName, pkt);
   }
}
