/*
 * Registers two SQL scalar functions that cut one user's event rows into sessions, each overloaded
 * for four row layouts. Every entry point passes a query type to a shared loop. A session opens
 * only at a row whose name equals the start event (and whose filter flag is true, where the layout
 * has one), collects items while consecutive events stay within the gap, and closes when the gap
 * is exceeded. get_user_event_sessions2 returns the non-empty sessions as nested varchar arrays,
 * while is_match_event_session_pattern2 tests each finished session against a slice pattern and
 * stops at the first match. Rows are read by position through getRowType, so the query type must
 * agree with the layout of the input rows.
 */
package cn.thinkingdata.presto.udf.scalar.behavior.path;

import cn.thinkingdata.presto.udf.util.DateTimes;

import com.google.common.collect.ImmutableList;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlNullable;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.RowType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.TimestampType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import static io.trino.spi.type.BooleanType.BOOLEAN;
import static io.trino.spi.type.TimestampType.TIMESTAMP_MILLIS;
import static io.trino.spi.type.VarcharType.VARCHAR;

public class BehaviorPathFunction2 {

  /**
   * Query types choose the row layout in getRowType and which fields findInit and
   * buildSessionEvent read. SPLIT adds an attribute varchar at field 2, INITFILT adds a
   * start-filter boolean at field 2, and SPLIT_INITFILT puts the attribute at field 2 and the
   * boolean at field 3.
   */
  private static final int QUERY_TYPE_BASE = 1;
  private static final int QUERY_TYPE_SPLIT = 2;
  private static final int QUERY_TYPE_INITFILT = 3;
  private static final int QUERY_TYPE_SPLIT_INITFILT = 4;

  private BehaviorPathFunction2() {
  }

  /**
   * Overload for rows of (event name, timestamp); each returned session is an array of one-element
   * [name] items.
   */
  @Description("returns event sessions2")
  @ScalarFunction(value = "get_user_event_sessions2")
  @SqlType("array(array(array(varchar)))")
  public static Block getUserEventSession1(
      @SqlType("array(row(varchar,timestamp(3)))") Block rowArrayBlock,
      @SqlType(StandardTypes.VARCHAR) Slice initEventNameSlice,
      @SqlType(StandardTypes.BIGINT) long sessionMaxNum,
      @SqlType(StandardTypes.BIGINT) long sessionGapMs
  ) {
    return getUserEventSession(QUERY_TYPE_BASE, rowArrayBlock, initEventNameSlice, sessionMaxNum, sessionGapMs);
  }

  /**
   * Rows carry an attribute as their third field; a non-empty attribute makes the item [name,
   * attribute].
   */
  @Description("returns event sessions")
  @ScalarFunction(value = "get_user_event_sessions2")
  @SqlType("array(array(array(varchar)))")
  public static Block getUserEventSession2(
      @SqlType("array(row(varchar,timestamp(3),varchar))") Block rowArrayBlock,
      @SqlType(StandardTypes.VARCHAR) Slice initEventNameSlice,
      @SqlType(StandardTypes.BIGINT) long sessionMaxNum,
      @SqlType(StandardTypes.BIGINT) long sessionGapMs
  ) {
    return getUserEventSession(QUERY_TYPE_SPLIT, rowArrayBlock, initEventNameSlice, sessionMaxNum, sessionGapMs);
  }

  /**
   * The boolean third field must be true for a row to start a session; it has no effect on rows
   * already inside a session.
   */
  @Description("returns event sessions")
  @ScalarFunction(value = "get_user_event_sessions2")
  @SqlType("array(array(array(varchar)))")
  public static Block getUserEventSession3(
      @SqlType("array(row(varchar,timestamp(3),boolean))") Block rowArrayBlock,
      @SqlType(StandardTypes.VARCHAR) Slice initEventNameSlice,
      @SqlType(StandardTypes.BIGINT) long sessionMaxNum,
      @SqlType(StandardTypes.BIGINT) long sessionGapMs
  ) {
    return getUserEventSession(QUERY_TYPE_INITFILT, rowArrayBlock, initEventNameSlice, sessionMaxNum, sessionGapMs);
  }

  /**
   * Combines the attribute field and the start-filter flag, at fields 2 and 3.
   */
  @Description("returns event sessions")
  @ScalarFunction(value = "get_user_event_sessions2")
  @SqlType("array(array(array(varchar)))")
  public static Block getUserEventSession4(
      @SqlType("array(row(varchar,timestamp(3),varchar,boolean))") Block rowArrayBlock,
      @SqlType(StandardTypes.VARCHAR) Slice initEventNameSlice,
      @SqlType(StandardTypes.BIGINT) long sessionMaxNum,
      @SqlType(StandardTypes.BIGINT) long sessionGapMs
  ) {
    return getUserEventSession(QUERY_TYPE_SPLIT_INITFILT, rowArrayBlock, initEventNameSlice, sessionMaxNum, sessionGapMs);
  }

  /**
   * Walks the rows in the order given, without sorting, so sessions follow the array order rather
   * than time order.
   */
  private static Block getUserEventSession(
      int queryType,
      Block rowArrayBlock,
      Slice initEventNameSlice,
      long sessionMaxNum,
      long sessionGapMs) {

    int eventSize = rowArrayBlock.getPositionCount();
    // bFoundInit stays true from a start event until a gap breaks the session; lastEventTime of 0
    // means the session has no earlier event yet, which disables the gap check.
    boolean bFoundInit = false;
    long lastEventTime = 0;
    List<Block> sessionList = new ArrayList<Block>();
    List<Block> sessionItemList = new ArrayList<Block>();
    ArrayType arrayType = new ArrayType(VARCHAR);

    RowType rowType = getRowType(queryType);
    for (int i = 0; i < eventSize; ++i) {
      Block rowBlock = rowType.getObject(rowArrayBlock, i);

      // Short-circuit order matters: rows before the first start event are skipped without reading
      // their time, and buildSessionEvent runs only inside a session. The body runs only when the
      // gap to the previous event is exceeded, and at that point the breaking row has not been
      // added. Example with a 30-minute gap: start at 0:00, X at 0:10, Y at 0:50; Y returns -1 and
      // [start, X] is closed.
      if ((bFoundInit || (bFoundInit = findInit(queryType, rowBlock, initEventNameSlice)))
          && (lastEventTime = buildSessionEvent(queryType, rowBlock, sessionItemList, lastEventTime, sessionMaxNum, sessionGapMs)) < 0) {

        if (sessionItemList.size() > 0) {
          sessionList.add(buildSession(arrayType, sessionItemList));
        }
        sessionItemList.clear();

        // The row that broke the gap may itself start the next session; passing 0 as lastEventTime
        // skips the gap test, so it is added whenever sessionMaxNum allows. If it is not a start
        // row, the loop waits for the next start event.
        if (bFoundInit = findInit(queryType, rowBlock, initEventNameSlice)) {
          lastEventTime = buildSessionEvent(queryType, rowBlock, sessionItemList, 0, sessionMaxNum, sessionGapMs);
        } else {
          lastEventTime = 0;
        }
      }
    }

    // The last session has no later gap to close it, so it is flushed here; an input with no start
    // event yields an empty outer array.
    if (sessionItemList.size() > 0) {
      sessionList.add(buildSession(arrayType, sessionItemList));
    }

    return buildSessionList(sessionList);
  }

  @Description("check if user has event sessions pattern")
  @ScalarFunction(value = "is_match_event_session_pattern2")
  @LiteralParameters("x")
  @SqlType(StandardTypes.BOOLEAN)
  public static boolean isMatchEventSession1(
      @SqlType("array(row(varchar,timestamp(3)))") Block rowArrayBlock,
      @SqlType("varchar(x)") Slice initEventNameSlice,
      @SqlType(StandardTypes.BIGINT) long sessionMaxNum,
      @SqlType(StandardTypes.BIGINT) long sessionGapMs,
      @SqlType(StandardTypes.BIGINT) long sessionLevel,
      @SqlType(StandardTypes.BOOLEAN) boolean sliceIsMore,
      @SqlType("array(array(varchar))") Block sliceEventArray,
      @SqlType(StandardTypes.BIGINT) long sliceType,
      @SqlType(StandardTypes.BOOLEAN) boolean nextSliceIsMore,
      @SqlNullable @SqlType("array(array(varchar))") Block nextSliceEventArray
  ) {
    return isMatchEventSession(QUERY_TYPE_BASE, rowArrayBlock, initEventNameSlice, sessionMaxNum, sessionGapMs,
        sessionLevel, sliceIsMore, sliceEventArray, sliceType, nextSliceIsMore, nextSliceEventArray);
  }

  @Description("check if user has event sessions pattern")
  @ScalarFunction(value = "is_match_event_session_pattern2")
  @LiteralParameters("x")
  @SqlType(StandardTypes.BOOLEAN)
  public static boolean isMatchEventSession2(
      @SqlType("array(row(varchar,timestamp(3),varchar))") Block rowArrayBlock,
      @SqlType("varchar(x)") Slice initEventNameSlice,
      @SqlType(StandardTypes.BIGINT) long sessionMaxNum,
      @SqlType(StandardTypes.BIGINT) long sessionGapMs,
      @SqlType(StandardTypes.BIGINT) long sessionLevel,
      @SqlType(StandardTypes.BOOLEAN) boolean sliceIsMore,
      @SqlType("array(array(varchar))") Block sliceEventArray,
      @SqlType(StandardTypes.BIGINT) long sliceType,
      @SqlType(StandardTypes.BOOLEAN) boolean nextSliceIsMore,
      @SqlNullable @SqlType("array(array(varchar))") Block nextSliceEventArray
  ) {
    return isMatchEventSession(QUERY_TYPE_SPLIT, rowArrayBlock, initEventNameSlice, sessionMaxNum, sessionGapMs,
        sessionLevel, sliceIsMore, sliceEventArray, sliceType, nextSliceIsMore, nextSliceEventArray);
  }

  @Description("check if user has event sessions pattern")
  @ScalarFunction(value = "is_match_event_session_pattern2")
  @LiteralParameters("x")
  @SqlType(StandardTypes.BOOLEAN)
  public static boolean isMatchEventSession3(
      @SqlType("array(row(varchar,timestamp(3),boolean))") Block rowArrayBlock,
      @SqlType("varchar(x)") Slice initEventNameSlice,
      @SqlType(StandardTypes.BIGINT) long sessionMaxNum,
      @SqlType(StandardTypes.BIGINT) long sessionGapMs,
      @SqlType(StandardTypes.BIGINT) long sessionLevel,
      @SqlType(StandardTypes.BOOLEAN) boolean sliceIsMore,
      @SqlType("array(array(varchar))") Block sliceEventArray,
      @SqlType(StandardTypes.BIGINT) long sliceType,
      @SqlType(StandardTypes.BOOLEAN) boolean nextSliceIsMore,
      @SqlNullable @SqlType("array(array(varchar))") Block nextSliceEventArray
  ) {
    return isMatchEventSession(QUERY_TYPE_INITFILT, rowArrayBlock, initEventNameSlice, sessionMaxNum, sessionGapMs,
        sessionLevel, sliceIsMore, sliceEventArray, sliceType, nextSliceIsMore, nextSliceEventArray);
  }

  @Description("check if user has event sessions pattern")
  @ScalarFunction(value = "is_match_event_session_pattern2")
  @LiteralParameters("x")
  @SqlType(StandardTypes.BOOLEAN)
  public static boolean isMatchEventSession4(
      @SqlType("array(row(varchar,timestamp(3),varchar,boolean))") Block rowArrayBlock,
      @SqlType("varchar(x)") Slice initEventNameSlice,
      @SqlType(StandardTypes.BIGINT) long sessionMaxNum,
      @SqlType(StandardTypes.BIGINT) long sessionGapMs,
      @SqlType(StandardTypes.BIGINT) long sessionLevel,
      @SqlType(StandardTypes.BOOLEAN) boolean sliceIsMore,
      @SqlType("array(array(varchar))") Block sliceEventArray,
      @SqlType(StandardTypes.BIGINT) long sliceType,
      @SqlType(StandardTypes.BOOLEAN) boolean nextSliceIsMore,
      @SqlNullable @SqlType("array(array(varchar))") Block nextSliceEventArray
  ) {
    return isMatchEventSession(QUERY_TYPE_SPLIT_INITFILT, rowArrayBlock, initEventNameSlice, sessionMaxNum, sessionGapMs,
        sessionLevel, sliceIsMore, sliceEventArray, sliceType, nextSliceIsMore, nextSliceEventArray);
  }

  /**
   * Same session walk as getUserEventSession, but each closed session is tested at once and the
   * first match returns true, so no session list is kept.
   */
  private static boolean isMatchEventSession(
      int queryType,
      Block rowArrayBlock,
      Slice initEventNameSlice,
      long sessionMaxNum,
      long sessionGapMs,
      long sessionLevel,
      boolean sliceIsMore,
      Block sliceEventArray,
      long sliceType,
      boolean nextSliceIsMore,
      Block nextSliceEventArray
  ) {
    int eventSize = rowArrayBlock.getPositionCount();
    boolean bFoundInit = false;
    long lastEventTime = 0;
    List<Block> sessionItemList = new ArrayList<Block>();
    ArrayType arrayType = new ArrayType(VARCHAR);
    // Pattern entries are parsed once, before the walk, rather than once per session.
    List<List<String>> sliceEvents = parseSliceEvent(arrayType, sliceEventArray);
    // the next slice is optional; a null list is handled in isSessionPatternMatch
    List<List<String>> nextSliceEvents = nextSliceEventArray == null ? null : parseSliceEvent(arrayType, nextSliceEventArray);

    RowType rowType = getRowType(queryType);
    for (int i = 0; i < eventSize; ++i) {
      Block rowBlock = rowType.getObject(rowArrayBlock, i);

      if ((bFoundInit || (bFoundInit = findInit(queryType, rowBlock, initEventNameSlice)))
          && (lastEventTime = buildSessionEvent(queryType, rowBlock, sessionItemList, lastEventTime, sessionMaxNum, sessionGapMs)) < 0) {

        if (sessionItemList.size() > 0) {
          boolean isMatch = isSessionPatternMatch(sessionItemList, sessionLevel, sliceIsMore, sliceEvents, sliceType, nextSliceIsMore, nextSliceEvents);
          if (isMatch) {
            return true;
          }
        }
        sessionItemList.clear();

        if (bFoundInit = findInit(queryType, rowBlock, initEventNameSlice)) {
          lastEventTime = buildSessionEvent(queryType, rowBlock, sessionItemList, 0, sessionMaxNum, sessionGapMs);
        } else {
          lastEventTime = 0;
        }
      }
    }

    if (sessionItemList.size() > 0) {
      return isSessionPatternMatch(sessionItemList, sessionLevel, sliceIsMore, sliceEvents, sliceType, nextSliceIsMore, nextSliceEvents);
    }

    return false;
  }

  /**
   * Turns each inner array into [name] or [name, attribute] and ignores entries after the second.
   * This is the same shape getLevelEvent produces, so List.contains compares them by value.
   */
  private static List<List<String>> parseSliceEvent(ArrayType type, Block sliceEventArray) {
    List<List<String>> events = new ArrayList<>();
    int eventSize = sliceEventArray.getPositionCount();
    for (int i = 0; i < eventSize; ++i) {
      Block itemBlock = type.getObject(sliceEventArray, i);
      String eventName = VARCHAR.getSlice(itemBlock, 0).toStringUtf8();
      if (itemBlock.getPositionCount() > 1) {
        String attrName = VARCHAR.getSlice(itemBlock, 1).toStringUtf8();
        events.add(ImmutableList.of(eventName, attrName));
      } else {
        events.add(ImmutableList.of(eventName));
      }
    }
    return events;
  }

  /**
   * Start test: the event name must equal initEventName byte for byte through Slice.compareTo. In
   * layouts with a filter flag the flag must also be true; layouts without it count as true.
   */
  private static boolean findInit(
      int queryType,
      Block rowBlock,
      Slice initEventName
  ) {
    boolean isInitFilter = true;
    if (queryType == QUERY_TYPE_INITFILT) {
      isInitFilter = BOOLEAN.getBoolean(rowBlock, 2);
    } else if (queryType == QUERY_TYPE_SPLIT_INITFILT) {
      isInitFilter = BOOLEAN.getBoolean(rowBlock, 3);
    }
    return isInitFilter && VARCHAR.getSlice(rowBlock, 0).compareTo(initEventName) == 0;
  }

  /**
   * Returns -1 when the row is farther than sessionGapMs from the previous event, leaving the list
   * unchanged; otherwise returns this row's time in milliseconds. The gap is an absolute
   * difference, so a row earlier than the previous one is also judged by its distance. Example:
   * with a gap of 1800000, times 1000 then 1802000 differ by 1801000 > 1800000, so the result is
   * -1.
   */
  private static long buildSessionEvent(
      int queryType,
      Block rowBlock,
      List<Block> sessionItemList,
      long lastEventTime,
      long sessionMaxNum,
      long sessionGapMs
  ) {
    // The timestamp(3) value read from field 1 goes through DateTimes.microsToMillis before it is
    // compared with sessionGapMs in milliseconds.
    long eventTime = DateTimes.microsToMillis(TimestampType.TIMESTAMP_MILLIS.getLong(rowBlock, 1));

    if (lastEventTime != 0
        && Math.abs(eventTime - lastEventTime) > sessionGapMs) {
      return -1;
    }

    // Once sessionMaxNum items are held, the row is dropped but its time is still returned, so
    // later rows within the gap extend the session without adding items. With sessionMaxNum 3, a
    // fourth and fifth event close in time are skipped and do not start a new session.
    if (sessionItemList.size() < sessionMaxNum) {
      Slice attrSlice = null;
      if (queryType == QUERY_TYPE_SPLIT || queryType == QUERY_TYPE_SPLIT_INITFILT) {
        attrSlice = VARCHAR.getSlice(rowBlock, 2);
        // An empty attribute counts as absent, giving a one-element item rather than [name, ""].
        if (attrSlice.compareTo(Slices.EMPTY_SLICE) == 0) {
          attrSlice = null;
        }
      }
      sessionItemList.add(buildEventItemArray(VARCHAR.getSlice(rowBlock, 0), attrSlice));
    }
    return eventTime;
  }

  /**
   * Builds a varchar array of length 1 or 2; the 2 passed to the builder is only a size hint.
   */
  private static Block buildEventItemArray(Slice eventName, Slice attrName) {
    BlockBuilder builder = VARCHAR.createBlockBuilder(null, 2);
    VARCHAR.writeSlice(builder, eventName);
    if (attrName != null) {
      VARCHAR.writeSlice(builder, attrName);
    }
    return builder.build();
  }

  private static Block buildSession(ArrayType arrayType, List<Block> eventItems) {
    BlockBuilder builder = arrayType.createBlockBuilder(null, 10);
    for (Block eventItem : eventItems) {
      arrayType.writeObject(builder, eventItem);
    }
    return builder.build();
  }

  /**
   * Wraps the sessions as array(array(array(varchar))), the declared return type of
   * get_user_event_sessions2.
   */
  private static Block buildSessionList(List<Block> sessionBlocks) {
    ArrayType arrayType = new ArrayType(new ArrayType(VARCHAR));
    BlockBuilder builder = arrayType.createBlockBuilder(null, 100);
    for (Block sessionBlock : sessionBlocks) {
      arrayType.writeObject(builder, sessionBlock);
    }
    return builder.build();
  }

  /**
   * Adapts Block items to the generic matcher by reading each item as a [name] or [name,
   * attribute] list.
   */
  public static boolean isSessionPatternMatch(List<Block> sessionList, long sessionLevel,
      boolean sliceIsMore, List<List<String>> sliceEvents,
      long sliceType, boolean nextSliceIsMore, List<List<String>> nextSliceEvents) {
    return isSessionPatternMatch(sessionList, level -> getLevelEvent(sessionList, level), sessionLevel,
        sliceIsMore, sliceEvents, sliceType, nextSliceIsMore, nextSliceEvents);
  }

  /**
   * The same rule for any form of event: levelEvent gives the event at an index of the session in
   * the shape of the slice entries, so that they compare by value.
   */
  static <T> boolean isSessionPatternMatch(List<?> sessionList, IntFunction<T> levelEvent, long sessionLevel,
      boolean sliceIsMore, List<T> sliceEvents,
      long sliceType, boolean nextSliceIsMore, List<T> nextSliceEvents) {
    // sessionLevel is a 0-based index into the session; a session of 2 events fails level 2, since
    // 2 < 3.
    if (isInvalidSessionLevel(sessionList, sessionLevel)) {
      return false;
    }
    T currentEvent = levelEvent.apply((int) sessionLevel);

    // With sliceIsMore false, the event at the level must be one of the slice entries; with it
    // true, it must be none of them. The two helpers exclude each other, so at most one of them
    // holds.
    if (isSliceNoneMoreCase(sliceIsMore, sliceEvents, currentEvent) ||
        isSliceMoreCase(sliceIsMore, sliceEvents, currentEvent)) {

      // sliceType then adds a condition on what follows the level, and any value other than 1 to 4
      // gives false. Example: session [A, B, C], level 1, slice [[B]], sliceIsMore false: type 1
      // is true, type 2 is true since 3 > 2, and type 3 is false since 3 != 2.
      switch ((int) sliceType) {
        case 1:
          return true;
        case 2:
          return sessionList.size() > sessionLevel + 1;
        case 3:
          return sessionList.size() == sessionLevel + 1;
        case 4:
          // Type 4 needs an event after the level that passes the same in/not-in test against
          // nextSliceEvents, under nextSliceIsMore. A null next slice, allowed by @SqlNullable,
          // never matches. In the example above, a next slice of [[C]] gives true.
          if (sessionList.size() == sessionLevel + 1) {
            return false;
          } else {
            if (nextSliceEvents == null) {
              return false;
            }
            T nextEvent = levelEvent.apply((int) (sessionLevel + 1));
            if (isSliceNoneMoreCase(nextSliceIsMore, nextSliceEvents, nextEvent)) {
              return true;
            }
            return isSliceMoreCase(nextSliceIsMore, nextSliceEvents, nextEvent);
          }
      }
    }

    return false;
  }

  /**
   * Reads an item the same way parseSliceEvent reads pattern entries, so both sides compare as
   * equal lists.
   */
  private static List<String> getLevelEvent(List<Block> sessionList, int sessionLevel) {
    Block block = sessionList.get(sessionLevel);
    String eventName = VARCHAR.getSlice(block, 0).toStringUtf8();
    if (block.getPositionCount() > 1) {
      String attrName = VARCHAR.getSlice(block, 1).toStringUtf8();
      return ImmutableList.of(eventName, attrName);
    }
    return ImmutableList.of(eventName);
  }

  private static <T> boolean isSliceNoneMoreCase(boolean sliceIsMore, List<T> sliceEvents,
      T currentEvent) {
    return sliceIsMore == false && sliceEvents.contains(currentEvent);
  }

  private static <T> boolean isSliceMoreCase(boolean sliceIsMore, List<T> sliceEvents,
      T currentEvent) {
    return sliceIsMore && sliceEvents.contains(currentEvent) == false;
  }

  private static boolean isInvalidSessionLevel(List<?> sessionList, long sessionLevel) {
    return sessionList.size() < sessionLevel + 1;
  }

  /**
   * Row layout for each query type, used to read each array element as a row block; a type outside
   * the four constants leaves null.
   */
  public static RowType getRowType(int type) {
    RowType rowType = null;
    switch (type) {
      case QUERY_TYPE_BASE:
        rowType = RowType.anonymous(
            ImmutableList.of(VARCHAR, TIMESTAMP_MILLIS));
        break;
      case QUERY_TYPE_SPLIT:
        rowType = RowType.anonymous(
            ImmutableList.of(VARCHAR, TIMESTAMP_MILLIS, VARCHAR));
        break;
      case QUERY_TYPE_INITFILT:
        rowType = RowType.anonymous(
            ImmutableList.of(VARCHAR, TIMESTAMP_MILLIS, BOOLEAN));
        break;
      case QUERY_TYPE_SPLIT_INITFILT:
        rowType = RowType.anonymous(
            ImmutableList.of(VARCHAR, TIMESTAMP_MILLIS, VARCHAR, BOOLEAN));
        break;
    }
    return rowType;
  }
}
