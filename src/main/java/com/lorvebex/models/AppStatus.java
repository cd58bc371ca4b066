/*
 * Builds an app status record from a parsed JSON object: a maintenance flag and message, version
 * strings, update flags and an update link, each read through MiniJson under a short and a long
 * name, with false as the fallback for flags.
 */
package com.lorvebex.models;

import com.lorvebex.util.MiniJson;

import java.util.Hashtable;

public class AppStatus {
    public boolean maintenance;
    public String maintenanceMessage;
    public String latestVersion;
    public String minVersion;
    public boolean updateAvailable;
    public boolean updateRequired;
    public String updateUrl;

    /**
     * A null object gives a status with every field at its Java default, so this method never
     * returns null.
     */
    public static AppStatus fromJson(Hashtable o) {
        AppStatus status = new AppStatus();
        if (o == null) {
            return status;
        }
        status.maintenance = MiniJson.getBool(o, "maintenance", null, false);
        status.maintenanceMessage = MiniJson.getString(o, "mmg", "maintenance_message");
        status.latestVersion = MiniJson.getString(o, "lvr", "latest_version");
        status.minVersion = MiniJson.getString(o, "mvr", "min_version");
        status.updateAvailable = MiniJson.getBool(o, "upa", "update_available", false);
        status.updateRequired = MiniJson.getBool(o, "upr", "update_required", false);
        status.updateUrl = MiniJson.getString(o, "upu", "update_url");
        return status;
    }
}
