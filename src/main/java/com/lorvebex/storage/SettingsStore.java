/*
 * Loads and saves four user preferences as a string map in the prefs record store, with each
 * boolean written as 1 or 0.
 */
package com.lorvebex.storage;

import java.util.Hashtable;

/**
 * User preferences persisted via RmsStore.
 */
public class SettingsStore {

    public boolean dataSaver       = true;
    public boolean imageAutoLoad   = true;
    public int     themeIndex      = 0;
    public boolean rememberSession = true;

    public void load() {
        final Hashtable h = RmsStore.loadMap(RmsStore.getPrefsStoreName());
        // Only an explicit 0 turns a flag off, so a missing key, as on first run, yields true. A
        // theme that fails to parse resets to 0, while a missing one keeps the current value.
        dataSaver      = !"0".equals(h.get("data_saver"));
        imageAutoLoad  = !"0".equals(h.get("img_auto"));
        rememberSession= !"0".equals(h.get("remember"));
        final String t = (String) h.get("theme");
        if (t != null) {
            try { themeIndex = Integer.parseInt(t); } catch (Exception e) { themeIndex = 0; }
        }
    }

    public void save() {
        final Hashtable h = new Hashtable();
        h.put("data_saver",  dataSaver      ? "1" : "0");
        h.put("img_auto",    imageAutoLoad  ? "1" : "0");
        h.put("remember",    rememberSession? "1" : "0");
        h.put("theme",       String.valueOf(themeIndex));
        RmsStore.saveMap(RmsStore.getPrefsStoreName(), h);
    }
}
