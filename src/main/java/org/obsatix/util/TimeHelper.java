package org.obsatix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeHelper {
    /**
     * The current local time as HH:mm, e.g. "09:05".
     */
    public static String GetCurrentHHmm() {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }
}
