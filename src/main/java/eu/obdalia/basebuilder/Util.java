/*
 * Static helpers for the UI: date and time formatting, duration text from milliseconds or minutes,
 * resource cost text with icons and a shortfall color, building distance and JSON array
 * conversion. No method keeps state besides the two shared date formatters.
 */
package eu.obdalia.basebuilder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.GameUser;
import eu.obdalia.basebuilder.data.ResourceType;
import eu.obdalia.lib.image.ImageUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class Util {

    /**
     * Shared formatters that use the device's default locale and time zone; timestamps are epoch
     * milliseconds.
     */
    static DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    static DateFormat dateDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    public static CharSequence getTimeFormatted(long timestamp) {
        return dateTimeFormatter.format(new Date(timestamp));
    }
    public static CharSequence getDateFormatted(long timestamp) {
        return dateDateFormatter.format(new Date(timestamp));
    }

    /**
     * Takes a duration in milliseconds and drops seconds. Example: 90061000 gives 1 day, then
     * 3661000 left gives 1 hour, then 61000 left gives 1 minute, so "1 days 1h:1m". Without whole
     * days the result is e.g. "0h:5m", with no zero padding.
     */
    public static CharSequence getTimeDiffFormatted(long timestamp) {
        long days = timestamp / 86400000L;
        timestamp = timestamp - (days * 86400000L);
        long hours = timestamp / 3600000L;
        timestamp = timestamp - (hours * 3600000L);
        long minutes = timestamp / 60000L;
        if(days > 0) {
            return days + " " + "days" + " " + hours + "h:" + minutes + "m";
        } else {
            return hours + "h:" + minutes + "m";
        }
    }
    /**
     * Splits minutes into days, hours and minutes and joins the non-zero parts with ", ". Example:
     * 1505 is 1 day (1440), 65 left is 1 hour and 5 minutes. Zero parts are skipped, so 0 returns
     * an empty builder.
     */
    public static CharSequence formatMinutes(int minutes) {
        BBApplication app = BBApplication.getInstance();
        int days = minutes / 1440;
        minutes = minutes - days * 1440;
        int hours = minutes / 60;
        minutes = minutes - hours * 60;

        StringBuilder sb = new StringBuilder();

        if (days > 0) {
            sb.append(days).append(" ").append(app.getLocalizedString(R.string.generalTimeDays));
        }
        if (hours > 0) {
            if (sb.length() > 0) { sb.append(", "); }
            sb.append(hours).append(" ").append(app.getLocalizedString(R.string.generalTimeHours));
        }
        if (minutes > 0) {
            if (sb.length() > 0) { sb.append(", "); }
            sb.append(minutes).append(" ").append(app.getLocalizedString(R.string.generalTimeMinutes));
        }
        return sb;
    }
    /**
     * Same split as formatMinutes, but with short unit strings placed directly after the numbers
     * and the parts joined by single spaces; 0 also yields empty text.
     */
    public static CharSequence formatMinutesShort(int minutes) {
        BBApplication app = BBApplication.getInstance();
        int days = minutes / 1440;
        minutes = minutes - days * 1440;
        int hours = minutes / 60;
        minutes = minutes - hours * 60;

        StringBuilder sb = new StringBuilder();

        if (days > 0) {
            sb.append(days).append(app.getLocalizedString(R.string.generalTimeDaysShort));
        }
        if (hours > 0) {
            if (sb.length() > 0) { sb.append(" "); }
            sb.append(hours).append(app.getLocalizedString(R.string.generalTimeHoursShort));
        }
        if (minutes > 0) {
            if (sb.length() > 0) { sb.append(" "); }
            sb.append(minutes).append(app.getLocalizedString(R.string.generalTimeMinutesShort));
        }
        return sb;
    }

    /**
     * The array index is the resource type ID; entries of zero or less are skipped. With a user,
     * the amount owned follows in brackets. If that amount is short, the text from the cost to the
     * closing bracket turns the warning color, but the icon does not. Example: cost 50 with 30
     * owned gives "50 (30) " in that color.
     */
    public static CharSequence formatResources(Context context, int[] resources, GameUser availableToUser) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        for(int i = 0; i < resources.length; i++) {
            if(resources[i] > 0) {
                ImageUtil.addImage(context, sb, ResourceType.getType(i).getImage(), 16);
                int len = sb.length();
                sb.append(Integer.toString(resources[i]));
                if(availableToUser != null) {
                    sb.append(" (").append(Integer.toString(availableToUser.getResourceAmount(i))).append(") ");
                    // if user doesn't have enough of the resource, show it in the warning color
                    if(availableToUser.getResourceAmount(i) < resources[i]) {
                        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorWarning)), len, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        return sb;
    }



    /**
     * Straight-line distance between the two buildings' x/y coordinates, computed in double.
     */
    public static double distance(Building building1, Building building2) {
        double xDiff = (building1.x - building2.x);
        double yDiff = (building1.y - building2.y);
        double xSquare = xDiff * xDiff;
        double ySquare = yDiff * yDiff;
        return Math.sqrt(xSquare + ySquare);
    }

    /**
     * Keeps the array's length and order; getInt throws JSONException if an element cannot be read
     * as an int.
     */
    public static int[] JSONArrayToInt(JSONArray array) throws JSONException {
        int[] values = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {
            values[i] = array.getInt(i);
        }
        return values;
    }


}
