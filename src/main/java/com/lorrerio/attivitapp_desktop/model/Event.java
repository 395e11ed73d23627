/*
 * Records an app event as a type and value string, stamped with the current device's type and id
 * and the creation time. The two enums list the type and value names, while the constructors take
 * plain strings. Scope defaults to "device"; the four-argument form replaces the scope and adds a
 * user id.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Event implements Serializable {

    public enum TYPE implements Serializable{
        turn,
        linked,
        internet,
        network,
        wifi_changed,
        queue,
        power,
        nfc,
        ops,
        playservices,
        upgrade,
        benefits_disallawed,
        profile_update
    }

    public enum VALUE implements Serializable{
        on,
        off,
        battery_low,
        new_ssid,
        checkin_failed,
        changeemail_failed,
        fblike_failed,
        ping_failed,
        checkin_cancelled,
        fblike_cancelled,
        changeemail_cancelled,
        ping_cancelled,
        not_supported,
        app,
        updater,
        prize,
        set_email_click,
        set_email_view,
        set_email,
        subscription,
        wallet,
        email,
        phone
    }

    private final String type;
    private final String value;
    private String scope;
    private String user_id;
    private final String device_type;
    private final String device_id;
    private final String generated_at;

    /**
     * Reads CurrentDevice.getInstance(), so that instance must be set before any event is created.
     */
    public Event(String type, String value) {
        this.type = type;
        this.value = value;
        this.device_type = CurrentDevice.getInstance().getDevice_type();
        this.device_id = CurrentDevice.getInstance().getDevice_id();
        this.scope = "device";

        // Formats in UTC, so the literal 'Z' suffix matches the real zone of the timestamp.
        SimpleDateFormat parserSDF=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        parserSDF.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.generated_at = parserSDF.format(new Date());
    }

    public Event(String type, String value, String scope, String user_id) {
        // Delegates first so the device fields and timestamp are filled, then overrides the
        // default scope.
        this(type, value);
        this.scope = scope;
        this.user_id = user_id;
    }

    public String getType() {
        return type;
    }
}
