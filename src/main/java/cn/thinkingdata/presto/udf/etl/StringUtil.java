/*
 * Validates property and event names: each must be 1 to 64 ASCII letters, digits or underscores,
 * and null fails.
 */
package cn.thinkingdata.presto.udf.etl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringUtil {

    private static final Pattern propertyPattern = Pattern.compile("^[0-9a-zA-Z_]{1,64}$");
    private static final Pattern eventNamePattern = Pattern.compile("^[0-9a-zA-Z_]{1,64}$");
    
    public static boolean isPropertyValid(String property) {
        if (property == null) return false;
        // In Java, $ also matches just before a final line terminator, so "name\n" would pass the
        // pattern; these checks reject a trailing \n or \r.
        if (property.endsWith("\n")) return false;
        if (property.endsWith("\r")) return false;
        Matcher matcher = propertyPattern.matcher(property);
        return matcher.find();
    }

    public static boolean isEventNameValid(String eventName) {
        if (eventName == null) return false;
        if (eventName.endsWith("\n")) return false;
        if (eventName.endsWith("\r")) return false;
        Matcher matcher = eventNamePattern.matcher(eventName);
        return matcher.find();
    }

}
