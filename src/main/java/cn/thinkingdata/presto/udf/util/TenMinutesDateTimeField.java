/*
 * Defines a Joda-Time field type that counts ten-minute blocks within an hour, so times can be
 * grouped into ten-minute buckets. The field is minute-of-hour divided by 10, which gives values 0
 * to 5 in each hour. Its duration unit is the chronology's minutes scaled by 10, supplied by the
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

public final class TenMinutesDateTimeField extends DateTimeFieldType {

  private static final long serialVersionUID = -5677872459807379123L;
  private static final DurationFieldType TEN_MINUTES_DURATION_FIELD_TYPE = new TenMinutesDurationFieldType();
  public static final DateTimeFieldType TEN_MINUTES = new TenMinutesDateTimeField();


  private TenMinutesDateTimeField() {
    super("tenMinutes");
  }

  @Override
  public DurationFieldType getDurationType() {
    return TEN_MINUTES_DURATION_FIELD_TYPE;
  }

  @Override
  public DurationFieldType getRangeDurationType() {
    // The range is one hour, so the block count wraps back to 0 after every 6 blocks.
    return DurationFieldType.hours();
  }

  @Override
  public DateTimeField getField(Chronology chronology) {
    // Reading uses floor division of the minute: minute 37 gives 37 / 10 = 3, and minutes 30 to 39
    // all give 3.
    return new DividedDateTimeField(chronology.minuteOfHour(), TEN_MINUTES, 10);
  }

  private static class TenMinutesDurationFieldType extends DurationFieldType {

    private static final long serialVersionUID = -8167713675442491871L;

    public TenMinutesDurationFieldType() {
      super("tenMinutes");
    }

    @Override
    public DurationField getField(Chronology chronology) {
      return (new ScaledDurationField(chronology.minutes(), TenMinutesDateTimeField.TEN_MINUTES_DURATION_FIELD_TYPE, 10));
    }
  }
}
