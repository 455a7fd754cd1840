package lorlaTix.dateAndTime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateAndTime {

    /** The time now in the given SimpleDateFormat pattern, e.g. yyMMddHHmmss. */
    public static String getCurrentTime(String pattern) {
        // An invalid pattern throws IllegalArgumentException. For example, yyMMddHHmmss gives
        // twelve digits.
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
