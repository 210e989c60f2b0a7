package com.jalvoro.javaclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Translates the client's texts into the language in use.
 * The language resource (ProductConfig.getLanguageResourcePath()) is UTF-8 text,
 * one translation a line: language id, English text and translation, separated by tabs.
 */
public class Localizer
{
	private static Localizer instance = null;

	private int language;
	private int mode;
	private boolean dirty = false;
	private Map texts = new HashMap();
	private BitmapFontRenderer renderer = new BitmapFontRenderer();

	public static synchronized Localizer getInstance()
	{
		if (instance == null)
			instance = new Localizer();
		return instance;
	}

	public String translate(String text)
	{
		String translated = (String)texts.get(text);
		return translated == null ? text : translated;
	}

	public String getString(String text)
	{
		return translate(text);
	}

	public int getLanguage()
	{
		return language;
	}

	// the language the switch reports; kept with the settings
	public void setLanguage(int lang)
	{
		if (lang != language)
			dirty = true;
		language = lang;
		update();
	}

	public int getLanguageId()
	{
		return language;
	}

	public void setLanguageId(int id)
	{
		language = id;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public boolean readState(ObjectInputStream stream)
	{
		try {
			language = stream.readInt();
			dirty = false;
			return true;
		}
		catch (IOException e) {
			dirty = true;
		}
		return false;
	}

	public boolean writeState(ObjectOutputStream stream)
	{
		try {
			stream.writeInt(language);
			dirty = false;
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	// loads the texts of the language in use from the language resource
	public void update()
	{
		Map loaded = new HashMap();
		String path = AppContext.getInstance().getDeviceTag().getLanguageResourcePath();
		InputStream in = Localizer.class.getResourceAsStream(path);
		if (in != null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split("\t");
					if (fields.length == 3 && fields[0].equals(String.valueOf(language)))
						loaded.put(fields[1], fields[2]);
				}
				reader.close();
			}
			catch (IOException e) {
				AppContext.getInstance().getLogger().info("Can't read " + path);
			}
		}
		texts = loaded;
	}

	// an icon drawn for the language in use, or null where it has none
	public ImageIcon getIcon(String location)
	{
		URL resource = Localizer.class.getResource("/res/softkey/" + language + "/" + location);
		return resource == null ? null : new ImageIcon(resource);
	}

	public BitmapFontRenderer getRenderer()
	{
		return renderer;
	}
}
