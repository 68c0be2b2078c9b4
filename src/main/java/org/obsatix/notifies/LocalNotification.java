/*
 * A plain record of one scheduled notification: the scheduling code fills its public fields, and
 * serialize writes a subset of them as JSON.
 */
package org.obsatix.notifies;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One local notification for the alarm path. It opens activityClassName when selected.
 */
public class LocalNotification {
    /**
     * Key of the stored record, and so the handle for finding and removing it later.
     */
    public String code;
    public Date fireDate;
    public long repeatInterval;
    public String title;
    public String body;
    public String pushType;
    public String tickerText;
    public int numberAnnotation;
    public int iconResourceId;
    public boolean playSound;
    public String soundKey;
    public String soundName;
    public boolean vibrate;
    public boolean cancelOnSelect;
    public boolean repeatAlertUntilAcknowledged;
    public boolean ongoing;
    public int alertPolicy;
    public boolean hasAction;
    public String activityClassName;
    /**
     * Opaque bytes carried with the notification; serialize does not store them.
     */
    public byte[] actionData;

    public LocalNotification(String activityClassName) {
        this.activityClassName = activityClassName;
        // A notification built this way always has an action.
        this.hasAction = true;
    }

    /**
     * Stores the record under its code, so that it can be found and removed by that code.
     */
    public void serialize(SharedPreferences storage) {
        // Only fireDate, repeatInterval, title, body, pushType and activityClassName are written;
        // fireDate must be set, or getTime throws before anything is stored.
        JSONObject record = new JSONObject();
        try {
            // Stored as epoch milliseconds.
            record.put("fireDate", fireDate.getTime());
            record.put("repeatInterval", repeatInterval);
            record.put("title", title);
            record.put("body", body);
            record.put("pushType", pushType);
            record.put("activityClassName", activityClassName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put fails, the partial record is still written; commit writes synchronously.
        storage.edit().putString(code, record.toString()).commit();
    }
}
