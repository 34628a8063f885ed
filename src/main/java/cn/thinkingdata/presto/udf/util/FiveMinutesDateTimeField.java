/*
 * Defines a Joda-Time field type that counts five-minute blocks within an hour, so times can be
 * grouped into five-minute buckets. The field is minute-of-hour divided by 5, which gives values 0
 * to 11 in each hour. Its duration unit is the chronology's minutes scaled by 5, supplied by the
 * nested duration type.
 */
package cn.thinkingdata.presto.udf.util;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationField;
import org.joda.time.DurationFieldType;
import org.joda.time.field.DividedDateTimeField;
import org.joda.time.field.ScaledDurationField;

public final class FiveMinutesDateTimeField extends DateTimeFieldType {

  private static final long serialVersionUID = -5677872459807379123L;
  private static final DurationFieldType FIVE_MINUTES_DURATION_FIELD_TYPE = new FiveMinutesDurationFieldType();
  public static final DateTimeFieldType FIVE_MINUTES = new FiveMinutesDateTimeField();


  private FiveMinutesDateTimeField() {
    super("fiveMinutes");
  }

  @Override
  public DurationFieldType getDurationType() {
    return FIVE_MINUTES_DURATION_FIELD_TYPE;
  }

  @Override
  public DurationFieldType getRangeDurationType() {
    // The range is one hour, so the block count wraps back to 0 after every 12 blocks.
    return DurationFieldType.hours();
  }

  @Override
  public DateTimeField getField(Chronology chronology) {
    // Reading uses floor division of the minute: minute 37 gives 37 / 5 = 7, and minutes 35 to 39
    // all give 7.
    return new DividedDateTimeField(chronology.minuteOfHour(), FIVE_MINUTES, 5);
  }

  private static class FiveMinutesDurationFieldType extends DurationFieldType {

    private static final long serialVersionUID = -8167713675442491871L;

    public FiveMinutesDurationFieldType() {
      super("fiveMinutes");
    }

    @Override
    public DurationField getField(Chronology chronology) {
      return (new ScaledDurationField(chronology.minutes(), FiveMinutesDateTimeField.FIVE_MINUTES_DURATION_FIELD_TYPE, 5));
    }
  }
}
