// Stand-in for the monitoring agent: its configuration, a properties file named by
// -Dvalvadex.config (default valvadex.conf; a missing file means defaults), re-read when it changes.
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

public class Configure {

	private static Configure instance;

	private final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
	private volatile Properties properties = new Properties();
	private long stamp = -1;

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.reload();
			Thread watcher = new Thread(instance::watch, "valvadex-configure");
			watcher.setDaemon(true);
			watcher.start();
		}
		return instance;
	}

	/** Checks the file every 5 s; a change re-reads it and then runs every ConfObserver. */
	private void watch() {
		while (true) {
			try {
				Thread.sleep(5000);
				if (reload()) {
					ConfObserver.run();
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				Logger.println("Configure", t);
			}
		}
	}

	private synchronized boolean reload() {
		long now = file.exists() ? file.lastModified() ^ (file.length() << 40) : 0;
		if (now == stamp) {
			return false;
		}
		stamp = now;
		Properties p = new Properties();
		if (now != 0) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (Exception e) {
				Logger.println("Configure", "cannot read " + file + ": " + e);
			}
		}
		properties = p;
		return true;
	}

	public String getValue(String key, String def) {
		String v = properties.getProperty(key);
		return v == null ? def : v.trim();
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getValue(key, null);
		return v == null ? def : Boolean.parseBoolean(v);
	}

	public int getInt(String key, int def) {
		return (int) getLong(key, def);
	}

	public long getLong(String key, long def) {
		try {
			return Long.parseLong(getValue(key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
