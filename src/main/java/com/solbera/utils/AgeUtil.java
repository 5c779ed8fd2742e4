/*
 * Turns a creation time given in epoch seconds into an Age, and formats an Age for display. The
 * Age holds one count and the largest unit in which at least one whole unit has passed. computeAge
 * tries years first, then months, weeks, days, hours, minutes and seconds. It moves to the next
 * unit only while the count for the current one is zero. getAgeAsString hands the Age to I18NUtils
 * for the wording.
 */
package com.solbera.utils;

import android.content.Context;

import com.solbera.model.domain.Age;
import com.solbera.model.domain.AgeUnit;
import com.solbera.view.utils.I18NUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class AgeUtil {

    /**
     * All calendar stepping uses this fixed zone, not the device's, so month lengths and
     * daylight-saving shifts are those of this zone wherever the app runs.
     */
    private static final TimeZone KLIP_TIME_ZONE = TimeZone.getTimeZone("America/Los_Angeles");

    /**
     * createTimestamp is in seconds, hence the multiplication by 1000 wherever the calendar is
     * set.
     */
    public static Age computeAge(long createTimestamp) {

        Calendar currentCal = Calendar.getInstance(KLIP_TIME_ZONE);

        int ageInt;
        Age age;

        // compute year difference
        ageInt = -1;
        Calendar cal = Calendar.getInstance(KLIP_TIME_ZONE);
        cal.setTimeInMillis(createTimestamp * 1000L);
        // The count starts at -1 because the first pass compares the creation time itself, then
        // rises once per whole year that fits. Example: created one year and three days ago passes
        // at 0 and 1 year, the 2-year mark lies in the future, so the count is 1.
        while (cal.compareTo(currentCal) <= 0) {
            ageInt++;
            cal.add(Calendar.YEAR, 1);
        }
        // A count of 0 means less than one full year, so months are tried; each lower level
        // restarts the calendar from the creation time.
        if (ageInt > 0) {
            age = new Age(ageInt, AgeUnit.YEAR);
        } else {

            // compute month difference
            ageInt = -1;
            cal = Calendar.getInstance(KLIP_TIME_ZONE);
            cal.setTimeInMillis(createTimestamp * 1000L);
            // Reached only when under a year has passed, so this loop runs at most about thirteen
            // times; each lower unit is bounded the same way.
            while (cal.compareTo(currentCal) <= 0) {
                ageInt++;
                cal.add(Calendar.MONTH, 1);
            }
            if (ageInt > 0) {
                age = new Age(ageInt, AgeUnit.MONTH);
            } else {

                // compute week difference
                ageInt = -1;
                cal = Calendar.getInstance(KLIP_TIME_ZONE);
                cal.setTimeInMillis(createTimestamp * 1000L);
                while (cal.compareTo(currentCal) <= 0) {
                    ageInt++;
                    // Adding to WEEK_OF_MONTH moves the calendar forward by seven days.
                    cal.add(Calendar.WEEK_OF_MONTH, 1);
                }
                if (ageInt > 0) {
                    age = new Age(ageInt, AgeUnit.WEEK);
                } else {

                    // compute day difference
                    ageInt = -1;
                    cal = Calendar.getInstance(KLIP_TIME_ZONE);
                    cal.setTimeInMillis(createTimestamp * 1000L);
                    while (cal.compareTo(currentCal) <= 0) {
                        ageInt++;
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    if (ageInt > 0) {
                        age = new Age(ageInt, AgeUnit.DAY);
                    } else {

                        // compute hour difference
                        ageInt = -1;
                        cal = Calendar.getInstance(KLIP_TIME_ZONE);
                        cal.setTimeInMillis(createTimestamp * 1000L);
                        while (cal.compareTo(currentCal) <= 0) {
                            ageInt++;
                            cal.add(Calendar.HOUR, 1);
                        }
                        if (ageInt > 0) {
                            age = new Age(ageInt, AgeUnit.HOUR);
                        } else {

                            // compute minute difference
                            ageInt = -1;
                            cal = Calendar.getInstance(KLIP_TIME_ZONE);
                            cal.setTimeInMillis(createTimestamp * 1000L);
                            while (cal.compareTo(currentCal) <= 0) {
                                ageInt++;
                                cal.add(Calendar.MINUTE, 1);
                            }
                            if (ageInt > 0) {
                                age = new Age(ageInt, AgeUnit.MINUTE);
                            } else {

                                // compute second difference
                                ageInt = -1;
                                cal = Calendar.getInstance(KLIP_TIME_ZONE);
                                cal.setTimeInMillis(createTimestamp * 1000L);
                                // A creation time in the future never enters any loop, leaving -1
                                // at every level and landing here.
                                while (cal.compareTo(currentCal) <= 0) {
                                    ageInt++;
                                    cal.add(Calendar.SECOND, 1);
                                }
                                // Clamps that case, so a future or just-now timestamp yields 0
                                // seconds.
                                if (ageInt == -1) {
                                    ageInt = 0;
                                }
                                age = new Age(ageInt, AgeUnit.SECOND);

                            }
                        }
                    }
                }
            }
        }

        return age;
    }

    /**
     * Only wraps I18NUtils.buildAgeStringLong; the builder adds nothing to its text.
     */
    public static String getAgeAsString(Context context, Age age) {

        final StringBuilder ageString = new StringBuilder("");

        ageString.append(I18NUtils.buildAgeStringLong(context, age));

        return ageString.toString();
    }
}
