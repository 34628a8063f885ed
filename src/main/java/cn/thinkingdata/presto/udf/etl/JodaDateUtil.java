/*
 * Parses timestamp text into a java.util.Date, picking one of five fixed Joda patterns by the
 * string's length.
 */
package cn.thinkingdata.presto.udf.etl;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class JodaDateUtil
{
    private static final DateTimeFormatter DTF_10 = DateTimeFormat.forPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DTF_19 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DTF_21 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.S");
    private static final DateTimeFormatter DTF_22 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SS");
    private static final DateTimeFormatter DTF_23 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Length alone selects the pattern: 10 characters is yyyy-MM-dd, 19 adds HH:mm:ss, and 21, 22
     * or 23 add one, two or three fractional-second digits. The text is read as a local date-time
     * and converted with the JVM default time zone. Any other length throws
     * IllegalArgumentException, as Joda does for content that does not match the chosen pattern.
     */
    public static Date parserDate(String str)
    {
        if (str.length() == 10) {
            return DTF_10.parseLocalDateTime(str).toDateTime().toDate();
        }
        else if (str.length() == 19) {
            return DTF_19.parseLocalDateTime(str).toDateTime().toDate();
        }
        else if (str.length() == 21) {
            return DTF_21.parseLocalDateTime(str).toDateTime().toDate();
        }
        else if (str.length() == 22) {
            return DTF_22.parseLocalDateTime(str).toDateTime().toDate();
        }
        else if (str.length() == 23) {
            return DTF_23.parseLocalDateTime(str).toDateTime().toDate();
        }
        throw new IllegalArgumentException("Unsupported format for date time: " + str);
    }
}
