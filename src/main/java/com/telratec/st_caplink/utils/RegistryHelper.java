/*
 * Stores typed settings in one java.util.prefs node under the current user's root, reached through
 * a lazily created singleton. Each setter and removeValue writes one key and then calls
 * flushChanges, so every change is pushed to the backing store at once, and flush failures are
 * only printed. saveToRegistry hands a boxed value to the matching typed setter, while getValue
 * reads any key back as its stored string.
 */
package com.telratec.st_caplink.utils;

import java.util.prefs.Preferences;

public class RegistryHelper {
    /**
     * volatile makes the fully built helper visible to other threads before they skip the lock in
     * getInstance.
     */
    private static volatile RegistryHelper instance;
    /**
     * Preferences uses '/' as its path separator, so these backslashes are part of a single
     * child-node name under the user root.
     */
    private static final String REGISTRY_NODE = "Software\\Telratec\\ST®EOL";
    private final Preferences userPrefs;

    // Private constructor to prevent instantiation
    private RegistryHelper() {
        userPrefs = Preferences.userRoot().node(REGISTRY_NODE);
    }

    // Thread-safe singleton instance getter
    public static RegistryHelper getInstance() {
        // Double-checked locking pattern
        RegistryHelper result = instance;
        // The unlocked check lets every call after the first return without synchronizing; the
        // second check inside the lock stops two threads that both saw null from each creating a
        // helper.
        if (result == null) {
            synchronized (RegistryHelper.class) {
                result = instance;
                if (result == null) {
                    instance = result = new RegistryHelper();
                }
            }
        }
        return result;
    }

    // Basic getters with default values
    public String getStringValue(String key, String defaultValue) {
        return userPrefs.get(key, defaultValue);
    }

    /**
     * The typed Preferences getters return the default when the key is absent or its stored text
     * does not parse as that type, e.g. getIntValue on "abc" with default 5 returns 5.
     */
    public int getIntValue(String key, int defaultValue) {
        return userPrefs.getInt(key, defaultValue);
    }

    public long getLongValue(String key, long defaultValue) {
        return userPrefs.getLong(key, defaultValue);
    }

    public float getFloatValue(String key, float defaultValue) {
        return userPrefs.getFloat(key, defaultValue);
    }

    public double getDoubleValue(String key, double defaultValue) {
        return userPrefs.getDouble(key, defaultValue);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return userPrefs.getBoolean(key, defaultValue);
    }

    // Setters
    public void setStringValue(String key, String value) {
        // A null key or value is ignored and nothing is written.
        if (key != null && value != null) {
            userPrefs.put(key, value);
            flushChanges();
        }
    }

    public void setIntValue(String key, int value) {
        if (key != null) {
            userPrefs.putInt(key, value);
            flushChanges();
        }
    }

    public void setLongValue(String key, long value) {
        if (key != null) {
            userPrefs.putLong(key, value);
            flushChanges();
        }
    }

    public void setFloatValue(String key, float value) {
        if (key != null) {
            userPrefs.putFloat(key, value);
            flushChanges();
        }
    }

    public void setDoubleValue(String key, double value) {
        if (key != null) {
            userPrefs.putDouble(key, value);
            flushChanges();
        }
    }

    public void setBooleanValue(String key, boolean value) {
        if (key != null) {
            userPrefs.putBoolean(key, value);
            flushChanges();
        }
    }

    // Remove a key
    public void removeValue(String key) {
        if (key != null) {
            userPrefs.remove(key);
            flushChanges();
        }
    }

    // Helper method to ensure changes are written to registry
    private void flushChanges() {
        // The exception is caught and printed, so the calling setter returns normally whether or
        // not the write reached the store.
        try {
            userPrefs.flush();
        } catch (Exception e) {
            // Log the error
            System.err.println("Failed to flush registry changes: " + e.getMessage());
        }
    }

    // Method to save various data types to registry
    public boolean saveToRegistry(String key, Object value) {
        if (key == null || value == null) {
            return false;
        }

        try {
            // Each supported type returns true once its setter runs, even if the flush inside it
            // failed; any other type, such as a Character, falls through to false.
            if (value instanceof String) {
                setStringValue(key, (String) value);
                return true;
            } else if (value instanceof Integer) {
                setIntValue(key, (Integer) value);
                return true;
            } else if (value instanceof Long) {
                setLongValue(key, (Long) value);
                return true;
            } else if (value instanceof Float) {
                setFloatValue(key, (Float) value);
                return true;
            } else if (value instanceof Double) {
                setDoubleValue(key, (Double) value);
                return true;
            } else if (value instanceof Boolean) {
                setBooleanValue(key, (Boolean) value);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    // Method to get a value from registry as string
    public Object getValue(String key) {
        try {
            // A value saved with setIntValue(k, 42) reads back as "42", and a missing key gives
            // ""; the NullPointerException Preferences raises for a null key is caught and also
            // gives "".
            return userPrefs.get(key, "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
