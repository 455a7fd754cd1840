/*
 * Reads single values from Java properties files, and updates one key at a time by loading the
 * whole file, changing that key and writing everything back. Each call opens the file anew, so
 * nothing is cached between calls.
 */
package lorlaTix.properties;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes the settings files under ./res/config. A missing file throws
 * FileNotFoundException.
 */
public class PropertiesManagement {

    private static final String CONFIG_FILE = "./res/config/config.properties";

    public String getProperties(String key) throws IOException {
        return getProperties(CONFIG_FILE, key);
    }

    public String getProperties(String file, String key) throws IOException {
        // Returns null when the key is absent.
        return load(file).getProperty(key);
    }

    public void setProperties(String file, String key, String value) throws IOException {
        Properties properties = load(file);
        properties.setProperty(key, value);
        // The file is truncated only after loading succeeded; store writes every key out again, so
        // comments and key order in the file are not kept.
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
    }

    private Properties load(String file) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
