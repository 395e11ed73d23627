/*
 * Identifies this installation to the rest of the program through a lazily created singleton. The
 * constructor loads a persistent id from user Preferences, reads the application version from
 * LorrerioApplication's package metadata and records the operating system name; every other value
 * is fixed. CurrentShop uses the same Preferences node to store tokens and the shop id alongside
 * this device id.
 */
package com.lorrerio.attivitapp_desktop.model;

import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;

import java.util.Random;
import java.util.prefs.Preferences;

public class CurrentDevice {
    private static CurrentDevice instance;
    private final String device_id;
    private final String app_version;
    private final int app_code;
    private final String device_name;
    private final String device_type;
    private final String paired_device;


    /**
     * Created on the first call and reused afterwards, so the id lookup and the logging happen
     * once per run.
     */
    public static CurrentDevice getInstance() {
        if (instance == null) instance = new CurrentDevice();
        return instance;
    }

    private CurrentDevice() {
        device_id = generateId();

        Package aPackage = LorrerioApplication.class.getPackage();
        // Taken from the package's manifest metadata; it is null when no specification version is
        // recorded, which the log line will show.
        app_version = aPackage.getSpecificationVersion();
        Logger.info("app_version="+app_version);
        Logger.info("aPackage="+aPackage);

        app_code = 179;

        device_name = System.getProperty("os.name");
        device_type = "desktop";
        paired_device = "";
    }

    // Reads the stored device id, creating and storing a new one on first use
    public String generateId() {
        Preferences prefs = Preferences.userNodeForPackage(CurrentDevice.class);
        String PREF_NAME = "device_id";
        String defaultValue = "";
        String device_id = prefs.get(PREF_NAME, defaultValue);
        // An empty value means no id was ever stored. The new 5-character id drawn from 36 symbols
        // is saved, so it stays stable across restarts.
        if (device_id.length() == 0) {
            device_id = GenerateRandomString.randomString(5);
            prefs.put(PREF_NAME, device_id);
        }
        return device_id;

    }

    static class GenerateRandomString {
        public static final String DATA = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        public static Random RANDOM = new Random();

        /**
         * Each position draws uniformly from DATA and characters may repeat, so a length of 5
         * yields something like "7QK2A".
         */
        public static String randomString(int len) {
            StringBuilder sb = new StringBuilder(len);
            for (int i = 0; i < len; i++)
                sb.append(DATA.charAt(RANDOM.nextInt(DATA.length())));
            return sb.toString();
        }
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getApp_version() {
        return app_version;
    }

    public int getApp_code() {
        return app_code;
    }

    public String getDevice_name() {
        return device_name;
    }

    public String getDevice_type() {
        return device_type;
    }

    public String getPaired_device() {
        return paired_device;
    }


}
