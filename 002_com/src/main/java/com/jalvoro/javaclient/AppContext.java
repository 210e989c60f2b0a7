package com.jalvoro.javaclient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide singleton that owns the logger, session registry, client store and component
 * translator; getInstance() returns null until initialize() has run.
 */
public class AppContext
{
	public static boolean enabled=true;
	private static AppContext instance = null;
	private static String version = "2021-03-19";
	private Map entries;
	private SessionConfig registry;
	private ClientConfig store;
	private AppLogger console;
	private ComponentTranslator manager;

	public static void initialize()
	{
		if (AppContext.instance == null)
			AppContext.instance = new AppContext();
		// startup() runs on every initialize() call, not only the first, so each call reloads the
		// store and replaces the registry's protocol and input config.
		AppContext.instance.startup();
	} // Initialize

	public static AppContext getInstance()
	{
		return AppContext.instance;
	} // getInstance

	private AppContext()
	{
		this.console = new AppLogger();
		this.entries = new LinkedHashMap();
		this.registry = new SessionConfig();
		this.store = new ClientConfig();
		this.manager = new ComponentTranslator();
		String s = ClientUtils.getJarBuildDate(this.getClass());
		// The hard-coded version stays when the jar build date cannot be read.
		if( s != null ) AppContext.version  = s;
		if( AppContext.isDebug() )
			this.console.debug("JavaClient 061");
	}

	public static boolean isDebug()
	{
		return false;
	} // isDebug

	public ProductConfig createConfig(int productId)
	{
		return new ProductConfig(productId);
	} // createConfig

	public ClientConfig getStore()
	{
		return this.store;
	} // getStore

	public ComponentTranslator getManager()
	{
		return this.manager;
	} // getManager

	public ProductConfig getConfig()
	{
		return this.registry.getProtocol();
	} // getConfig

	public InputConfig getOptions()
	{
		return this.registry.getInput();
	} // getOptions

	public SessionConfig getRegistry()
	{
		return this.registry;
	} // getRegistry

	public AppLogger getConsole()
	{
		return this.console;
	} // getConsole

	public static String getVersion()
	{
		return AppContext.version;
	} // getVersion

	private void startup()
	{
		String jarPath = ClientUtils.getCodeSourcePath(this.getClass());
		ProductConfig config = this.createConfig(50);
		if (jarPath != null)
			config.applyOverrides(jarPath);
		InputConfig options = new InputConfig();
		this.registry.setProtocol(config);
		this.registry.setInput(options);
		// With product id 50 left unchanged by the overrides, this gives "javaclient50.dat".
		String filename = "javaclient" + config.getProductId() + ".dat";
		this.store.load(ClientUtils.getTempDirectory() + filename, filename, config);
		boolean enabled = true;
		// Option 2023 turns the store off; otherwise it stays active.
		if( config.isOptionEnabled(2023) )
			enabled = false;
		this.store.setActive(enabled);
	} // startup
}
