package ixsalin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Persistent settings, kept in conf/ixsalin.properties under the working directory. Every change
 * is written to the file at once, so it survives a restart.
 */
public class Settings {

	private static final File FILE = new File("conf", "ixsalin.properties");

	private static final Properties properties = new Properties();

	/** loads the settings file, if there is one, and counts this run in count.executions */
	public static void init() {
		properties.clear();
		if (FILE.exists()) {
			try {
				InputStream in = new FileInputStream(FILE);
				properties.load(in);
				in.close();
			} catch (IOException e) {
				System.err.println("IxsaLin: failed to read " + FILE + ": " + e);
			}
		}
		int numberOfExecutions = 0;
		try {
			numberOfExecutions = Integer.parseInt(get("count.executions", "0"));
		} catch (NumberFormatException e) {
		}
		set("count.executions", "" + (numberOfExecutions + 1));
	}

	public static String get(String key) {
		return properties.getProperty(key);
	}

	/** the default is returned, not stored */
	public static String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public static boolean getAsBoolean(String key, boolean defaultValue) {
		String value = get(key);
		if (value == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value.trim());
	}

	/** a null value removes the key */
	public static void set(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		save();
	}

	private static void save() {
		try {
			FILE.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(FILE);
			properties.store(out, "IxsaLin settings");
			out.close();
		} catch (IOException e) {
			System.err.println("IxsaLin: failed to write " + FILE + ": " + e);
		}
	}
}
