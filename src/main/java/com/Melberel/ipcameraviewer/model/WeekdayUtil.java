/*
 * Converts weekday numbers between two numbering schemes and turns day numbers 1 to 7, Sunday
 * first, into localized names from string resources.
 */
package com.Melberel.ipcameraviewer.model;

import android.content.Context;

import com.Melberel.ipcameraviewer.R;

public class WeekdayUtil {

    /**
     * Direction 1 adds one, so 0 gives 1; direction 2 adds two and sets any result above 7 to 1,
     * so 5 gives 7 and 6 gives 1; any other direction gives -1.
     */
    public static int getWeekdayLabel(int day, int convDirection)
    {
        int shifted = -1;
        if (convDirection == 2)
        {
            shifted = day + 2;
            if (shifted > 7) shifted = 1;
        }
        return convDirection == 1 ? day + 1 : shifted;
    }

    /**
     * Each line replaces dayStr only when its day matches, so a day outside 1 to 7 keeps the empty
     * string.
     */
    public static String getWeekdayName(int day, Context context)
    {
        String dayStr = "";

        dayStr = day == 1 ? context.getResources().getString(R.string.Sunday) : dayStr;
        dayStr = day == 2 ? context.getResources().getString(R.string.Monday) : dayStr;
        dayStr = day == 3 ? context.getResources().getString(R.string.Tuesday) : dayStr;
        dayStr = day == 4 ? context.getResources().getString(R.string.Wednesday) : dayStr;
        dayStr = day == 5 ? context.getResources().getString(R.string.Thursday) : dayStr;
        dayStr = day == 6 ? context.getResources().getString(R.string.Friday) : dayStr;
        dayStr = day == 7 ? context.getResources().getString(R.string.Saturday) : dayStr;

        return dayStr;
    }
}
