package cn.thinkingdata.presto.udf.etl;

/**
 * Tells whether a text is a date, a date time or neither, by the forms {@link JodaDateUtil} parses.
 */
public abstract class DateUtil
{
    public enum DateType
    {
        NOT_DATE,
        DATE,
        DATETIME
    }

    /**
     * DATE for a "yyyy-MM-dd" text, DATETIME for the 19 to 23 character forms, NOT_DATE for any
     * text JodaDateUtil does not parse.
     */
    public static DateType getDateType(String str)
    {
        try {
            JodaDateUtil.parserDate(str);
        }
        catch (IllegalArgumentException e) {
            return DateType.NOT_DATE;
        }
        return str.length() == 10 ? DateType.DATE : DateType.DATETIME;
    }
}
