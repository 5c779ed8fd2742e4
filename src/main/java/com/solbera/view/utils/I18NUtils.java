/*
 * Formats an Age, a value with a time unit, and a view count into display strings taken from
 * string resources, with the number as the format argument. A null Age gives an empty string,
 * while a null unit throws NullPointerException at the switch. The short age form distinguishes
 * plural only for months; the long form picks a singular or plural resource for every listed unit.
 * View counts are shortened to thousands or millions with one truncated decimal.
 */
package com.solbera.view.utils;

import android.content.Context;

import com.solbera.R;
import com.solbera.model.domain.Age;

/**
 * utility class for internationalization.
 * 
 * 
 */
public class I18NUtils {

    private static final int ONE_HUNDRED = 100;
    private static final int ONE_THOUSAND = 1000;
    private static final int ONE_HUNDRED_THOUSAND = 100000;
    private static final int ONE_MILLION = 1000000;

    /**
     * create a string representation of age, to be displayed on screen. age is given as a number with a UNIT
     * 
     * @param context
     * @param age
     * @return
     */
    public static String buildKlipAgeString(Context context, Age age) {
        if (age == null) {
            return "";
        }

        int ageValue = age.getValue();
        String selString;
        // Units not handled below fall back to the seconds format.
        switch (age.getUnit()) {
            case SECOND:
                selString = context.getResources().getString(R.string.AGE_SECOND, ageValue);
                break;
            case MINUTE:
                selString = context.getResources().getString(R.string.AGE_MINUTE, ageValue);
                break;
            case HOUR:
                selString = context.getResources().getString(R.string.AGE_HOUR, ageValue);
                break;
            case DAY:
                selString = context.getResources().getString(R.string.AGE_DAY, ageValue);
                break;
            case WEEK:
                selString = context.getResources().getString(R.string.AGE_WEEK, ageValue);
                break;
            case MONTH:
                // Plural only above 1, so 0 and negative values use the singular month resource.
                if (ageValue > 1) {
                    selString = context.getResources().getString(R.string.AGE_MONTH_PLURAL, ageValue);
                } else {
                    selString = context.getResources().getString(R.string.AGE_MONTH, ageValue);
                }
                break;
            case YEAR:
                selString = context.getResources().getString(R.string.AGE_YEAR, ageValue);
                break;
            default:
                selString = context.getResources().getString(R.string.AGE_SECOND, ageValue);
                break;
        }
        return selString;
    }

    /**
     * create a string representation of klip view count, to be displayed on screen. will shorten
     * 
     * @param context
     * @param viewcount
     * @return
     */
    public static String buildKlipViewsCountString(Context context, long viewcount) {
        if (viewcount >= ONE_MILLION) {
            // One decimal digit, truncated rather than rounded: 1,250,000 gives 250000 / 100000 =
            // 2 and text 1.2; 1,990,000 gives 1.9; exactly 1,000,000 gives 0, no decimal, and text
            // 1.
            long thousands = viewcount % ONE_MILLION / ONE_HUNDRED_THOUSAND;
            StringBuilder text = new StringBuilder().append(viewcount / ONE_MILLION);
            if (thousands > 0) {
                text.append(".").append(thousands);
            }
            return context.getResources().getString(
                    viewcount == 1 ? R.string.VIEWS_COUNT_SINGULAR : R.string.VIEWS_COUNT_MILLION, text);
        }

        if (viewcount >= ONE_THOUSAND) {
            // Same scheme in thousands: 1,999 gives 999 / 100 = 9 and text 1.9, 999,999 gives
            // 999.9, and 1,050 gives 0 tenths and text 1.
            long hundreds = viewcount % ONE_THOUSAND / ONE_HUNDRED;
            StringBuilder text = new StringBuilder().append(viewcount / ONE_THOUSAND);
            if (hundreds > 0) {
                text.append(".").append(hundreds);
            }
            return context.getResources().getString(
                    viewcount == 1 ? R.string.VIEWS_COUNT_SINGULAR : R.string.VIEWS_COUNT_THOUSAND, text);
        }

        // Below one thousand the raw count is formatted; a count of 1 takes the singular resource,
        // every other value, including 0 and negatives, the plain one.
        return context.getResources().getString(
                viewcount == 1 ? R.string.VIEWS_COUNT_SINGULAR : R.string.VIEWS_COUNT, viewcount);
    }

    public static String buildAgeStringLong(Context context, Age age) {

        if (age == null) {
            return "";
        }

        int ageValue = age.getValue();
        String selString;
        // Each listed unit uses the plural resource only when the value exceeds 1, so 0 and
        // negatives read as singular.
        switch (age.getUnit()) {
            case SECOND:
                if (ageValue > 1) {
                    selString = context.getResources().getString(R.string.AGE_SECOND_PLURAL_LONG, ageValue);
                } else {
                    selString = context.getResources().getString(R.string.AGE_SECOND_LONG, ageValue);
                }
                break;
            case MINUTE:
                if (ageValue > 1) {
                    selString = context.getResources().getString(R.string.AGE_MINUTE_PLURAL_LONG, ageValue);
                } else {
                    selString = context.getResources().getString(R.string.AGE_MINUTE_LONG, ageValue);
                }
                break;
            case HOUR:
                if (ageValue > 1) {
                    selString = context.getResources().getString(R.string.AGE_HOUR_PLURAL_LONG, ageValue);
                } else {
                    selString = context.getResources().getString(R.string.AGE_HOUR_LONG, ageValue);
                }
                break;
            case DAY:
                if (ageValue > 1) {
                    selString = context.getResources().getString(R.string.AGE_DAY_PLURAL_LONG, ageValue);
                } else {
                    selString = context.getResources().getString(R.string.AGE_DAY_LONG, ageValue);
                }
                break;
            case WEEK:
                if (ageValue > 1) {
                    selString = context.getResources().getString(R.string.AGE_WEEK_PLURAL_LONG, ageValue);
                } else {
                    selString = context.getResources().getString(R.string.AGE_WEEK_LONG, ageValue);
                }
                break;
            case MONTH:
                if (ageValue > 1) {
                    selString = context.getResources().getString(R.string.AGE_MONTH_PLURAL_LONG, ageValue);
                } else {
                    selString = context.getResources().getString(R.string.AGE_MONTH_LONG, ageValue);
                }
                break;
            case YEAR:
                if (ageValue > 1) {
                    selString = context.getResources().getString(R.string.AGE_YEAR_PLURAL_LONG, ageValue);
                } else {
                    selString = context.getResources().getString(R.string.AGE_YEAR_LONG, ageValue);
                }
                break;
            default:
                // Units not listed fall back to the singular seconds format, even for values above
                // 1.
                selString = context.getResources().getString(R.string.AGE_SECOND_LONG, ageValue);
                break;
        }
        return selString;
    }
}
