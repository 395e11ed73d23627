/*
 * Holds a booster's description, multiplier and addition, and decides whether the booster applies
 * at this moment. isActive checks the start date, the optional end date and, when the timetable is
 * enabled, today's first one or two time windows. CurrentShop filters its boosters through
 * isActive and isChecked, where checked overrides default_enabled until it is reset to null.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Booster {
    private String description;
    private Double multiplier;
    private Integer addition;

    private Date start_date;
    private Date end_date;
    /**
     * Keyed by day index as a string; each day's list holds windows with "HH:mm" start and end, of
     * which isActive reads only the first two.
     */
    private Map<String, ArrayList<ShopTimeTablesDay>> timetable;

    private boolean default_enabled;
    private boolean timetable_enabled;
    private String _id;


    private Boolean checked;

    public Booster() {}
    public Booster(Integer addition, Double multiplier) {
        this.addition = addition;
        this.multiplier = multiplier;
    }

    public Double getMultiplier() {
        return multiplier;
    }

    public Integer getAddition() {
        return addition;
    }

    /**
     * Reads the clock once per call, so two separate calls can disagree near a window boundary.
     */
    public boolean isActive() {
        Date now = new Date();
        // Never active before start_date; a null end_date leaves the range open-ended.
        if (now.compareTo(start_date) < 0) return false;
        if (end_date != null && now.compareTo(end_date) > 0) return false;
        if (timetable_enabled) {
            // Timetable keys run from 0 (Monday) to 6 (Sunday)
            int today_fixed = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday: Wednesday gives 4-2=2, and
            // Sunday gives -1, which is remapped here to 6.
            if (today_fixed == -1) today_fixed = 6;
            // If today has no key the result is null, and the booster counts as inactive.
            ArrayList<ShopTimeTablesDay> happyhour_today = timetable.get(today_fixed + "");

            if (happyhour_today != null && happyhour_today.size() > 0 && happyhour_today.get(0).getStart() != null) {
                String[] start_0 = happyhour_today.get(0).getStart().split(":");
                Calendar happyhour_today_date_start_0 = Calendar.getInstance();
                // Each bound takes today's date with the hour and minute from text like "18:30";
                // its seconds and milliseconds stay those of the current moment.
                happyhour_today_date_start_0.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start_0[0]));
                happyhour_today_date_start_0.set(Calendar.MINUTE, Integer.parseInt(start_0[1]));

                String[] end_0 = happyhour_today.get(0).getEnd().split(":");
                Calendar happyhour_today_date_end_0 = Calendar.getInstance();
                happyhour_today_date_end_0.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end_0[0]));
                happyhour_today_date_end_0.set(Calendar.MINUTE, Integer.parseInt(end_0[1]));

                if (happyhour_today.size() > 1 && happyhour_today.get(1).getStart() != null) {

                    String[] start_1 = happyhour_today.get(1).getStart().split(":");
                    Calendar happyhour_today_date_start_1 = Calendar.getInstance();
                    happyhour_today_date_start_1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start_1[0]));
                    happyhour_today_date_start_1.set(Calendar.MINUTE, Integer.parseInt(start_1[1]));

                    String[] end_1 = happyhour_today.get(1).getEnd().split(":");
                    Calendar happyhour_today_date_end_1 = Calendar.getInstance();
                    happyhour_today_date_end_1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end_1[0]));
                    happyhour_today_date_end_1.set(Calendar.MINUTE, Integer.parseInt(end_1[1]));

                    // Active if now lies inside either window, bounds inclusive: with 09:00-12:00
                    // and 18:00-20:00, a check at 19:15 returns true.
                    return (now.compareTo(happyhour_today_date_start_0.getTime()) >= 0 && now.compareTo(happyhour_today_date_end_0.getTime()) <= 0) ||
                            (now.compareTo(happyhour_today_date_start_1.getTime()) >= 0 && now.compareTo(happyhour_today_date_end_1.getTime()) <= 0);
                } else {
                    return now.compareTo(happyhour_today_date_start_0.getTime()) >= 0 && now.compareTo(happyhour_today_date_end_0.getTime()) <= 0;
                }
            }
            return false;
        }
        // Without a timetable, the date range alone decides.
        return true;
    }

    public boolean isDefault_enabled() {
        return default_enabled;
    }

    public String getDescription() {
        return description;
    }

    public String get_id() {
        return _id;
    }

    /**
     * An explicit choice wins; otherwise the booster's default applies.
     */
    public boolean isChecked() {
        return checked != null ? checked : default_enabled;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }
}
