package cn.thinkingdata.presto.udf.scalar.behavior.path;

import com.google.common.collect.ImmutableList;

import io.trino.spi.block.Block;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlNullable;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.StandardTypes;

import java.util.ArrayList;
import java.util.List;

import static io.trino.spi.type.BigintType.BIGINT;

/**
 * Pattern test over the sessions that build_user_event_session_agg(2) built, whose events are
 * hashes: [eventHash] or [eventHash, attrHash]. The slice entries take the same shape.
 */
public class BehaviorPathFunction3 {

  private BehaviorPathFunction3() {
  }

  @Description("check if user has event sessions pattern")
  @ScalarFunction(value = "is_match_event_session_pattern3")
  @SqlType(StandardTypes.BOOLEAN)
  public static boolean isMatchEventSession(
      @SqlType("array(array(array(bigint)))") Block sessionArrayBlock,
      @SqlType(StandardTypes.BIGINT) long sessionLevel,
      @SqlType(StandardTypes.BOOLEAN) boolean sliceIsMore,
      @SqlType("array(array(bigint))") Block sliceEventArray,
      @SqlType(StandardTypes.BIGINT) long sliceType,
      @SqlType(StandardTypes.BOOLEAN) boolean nextSliceIsMore,
      @SqlNullable @SqlType("array(array(bigint))") Block nextSliceEventArray
  ) {
    ArrayType arrayType = new ArrayType(BIGINT);
    ArrayType sessionType = new ArrayType(arrayType);
    List<List<Long>> sliceEvents = parseEvents(arrayType, sliceEventArray);
    // the next slice is optional; a null list is handled in isSessionPatternMatch
    List<List<Long>> nextSliceEvents = nextSliceEventArray == null ? null : parseEvents(arrayType, nextSliceEventArray);

    int sessionSize = sessionArrayBlock.getPositionCount();
    for (int i = 0; i < sessionSize; ++i) {
      List<List<Long>> session = parseEvents(arrayType, sessionType.getObject(sessionArrayBlock, i));
      if (BehaviorPathFunction2.isSessionPatternMatch(session, session::get, sessionLevel, sliceIsMore, sliceEvents,
          sliceType, nextSliceIsMore, nextSliceEvents)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each entry becomes [eventHash] or [eventHash, attrHash]. Only the first two positions are read.
   */
  private static List<List<Long>> parseEvents(ArrayType type, Block eventArray) {
    List<List<Long>> events = new ArrayList<>();
    int eventSize = eventArray.getPositionCount();
    for (int i = 0; i < eventSize; ++i) {
      Block itemBlock = type.getObject(eventArray, i);
      if (itemBlock.getPositionCount() > 1) {
        events.add(ImmutableList.of(BIGINT.getLong(itemBlock, 0), BIGINT.getLong(itemBlock, 1)));
      } else {
        events.add(ImmutableList.of(BIGINT.getLong(itemBlock, 0)));
      }
    }
    return events;
  }
}
