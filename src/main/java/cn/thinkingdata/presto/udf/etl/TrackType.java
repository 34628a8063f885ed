/*
 * Enumerates three #type labels, each with a flag that is true for the two track kinds and false
 * for user_set.
 */
package cn.thinkingdata.presto.udf.etl;

import javax.annotation.Nullable;

public enum TrackType {

    TRACK("track", true),
    TRACK_UPDATE("track_update", true),
    USER_SET("user_set", false),

    ;


    private final String value;
    private final boolean event;

    TrackType(String value, boolean event) {
        this.value = value;
        this.event = event;
    }

    /**
     * Matches labels ignoring case, so "USER_SET" parses; an unknown or null string returns null.
     */
    public static @Nullable TrackType parseNullable(String s) {
        for (TrackType trackType : values()) {

            if (trackType.value.equalsIgnoreCase(s)) {
                return trackType;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public boolean isEvent() {
        return event;
    }
}
