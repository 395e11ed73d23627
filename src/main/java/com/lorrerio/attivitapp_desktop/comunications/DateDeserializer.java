/*
 * Parses dates for Gson. It first tries the server pattern, read as UTC, then a device pattern in
 * the local time zone. It returns null when neither pattern matches. The formats are built on each
 * call, so no SimpleDateFormat state is shared between calls.
 */
package com.lorrerio.attivitapp_desktop.comunications;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement element,
                            Type type, JsonDeserializationContext context) throws JsonParseException {
        String date = element.getAsString();
        // Z is a literal in this pattern, so the GMT zone set next is what makes the time read as
        // UTC.
        SimpleDateFormat formatServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatServer.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat formatDevice = new SimpleDateFormat("MM dd, yyyy HH:mm:ss");

        try {
            return formatServer.parse(date);
        } catch (ParseException exp) {
         }
        try {
            return formatDevice.parse(date);
        } catch (ParseException exp) {
        }
        // An unparseable string yields a null Date rather than an exception.
        return null;
    }
}
