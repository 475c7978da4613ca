/*
 * Keeps a small key/value store in the app-private file prop.properties. The file is read once
 * when the single instance is built and rewritten in full after each change. Setters synchronize
 * on the instance and save at once, and clean.size and last.clean.time are stored as decimal
 * strings. getInstance keeps the context from its first call.
 */
package cn.garrerex.sdclean;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropStore {
    private static String TAG = "PropConfig";
    private static PropStore instance = null;
    private static final Object lock = new Object();
    private Context context;
    /**
     * Changes made directly to this public field reach the file only at the next save.
     */
    public Properties properties = new Properties();

    private PropStore(Context context) {
        this.context = context;
        load();
    }

    public static PropStore getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new PropStore(context);
            }
            return instance;
        }
    }

    public void load() {
        try {
            // A missing file is created by saving the empty properties, so later loads find it.
            if (this.context.getFileStreamPath("prop.properties").exists()) {
                InputStream in = this.context.openFileInput("prop.properties");
                this.properties.load(in);
                in.close();
            } else {
                save();
            }
        } catch (FileNotFoundException e) {
            // Load failures are only logged, and the instance then keeps whatever properties were
            // read.
            Log.e(getClass().getSimpleName(), "load prop failed", e);
        } catch (IOException e2) {
            Log.e(getClass().getSimpleName(), "load prop failed", e2);
        }
    }

    public synchronized void addCleanSize(long size) {
        if (this.properties.containsKey("clean.size")) {
            // Adds to the stored total: 100 stored plus 50 stores "150". A stored value that isn't
            // a number makes getCleanSize throw NumberFormatException.
            this.properties.setProperty("clean.size", Long.toString(getCleanSize() + size));
        } else {
            this.properties.setProperty("clean.size", Long.toString(size));
        }
        save();
    }

    public synchronized void setValue(String key, String value) {
        this.properties.setProperty(key, value);
        save();
    }

    public synchronized String getValue(String key, String defaultValue) {
        // Only keys actually stored return their value; any other key gives defaultValue.
        return this.properties.containsKey(key) ? this.properties.getProperty(key) : defaultValue;
    }

    public void save() {
        try {
            // MODE_PRIVATE truncates and rewrites the whole file each time, so all properties are
            // persisted together.
            OutputStream out = this.context.openFileOutput("prop.properties", Context.MODE_PRIVATE);
            this.properties.store(out, null);
            out.close();
        } catch (FileNotFoundException e) {
            Log.e(getClass().getSimpleName(), "save prop failed", e);
        } catch (IOException e2) {
            Log.e(getClass().getSimpleName(), "save prop failed", e2);
        }
    }

    public synchronized void setLastCleanTime(long timestamp) {
        this.properties.setProperty("last.clean.time", Long.toString(timestamp));
        save();
    }

    /**
     * Returns 0 when the key is absent.
     */
    public long getCleanSize() {
        long result = 0;
        if (this.properties.containsKey("clean.size")) {
            String val = this.properties.getProperty("clean.size");
            if (val != null) {
                result = Long.parseLong(val);
            }
        }
        return result;
    }
}
