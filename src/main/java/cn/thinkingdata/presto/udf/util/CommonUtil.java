/*
 * Helpers for Trino UDFs: rounding a double half-up to a set number of decimals, and copying the
 * non-null entries of a varchar array block into a Java collection as UTF-8 strings.
 */
package cn.thinkingdata.presto.udf.util;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.VarcharType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;

public class CommonUtil {

  private CommonUtil() {
  }


  public static double setScale(double v, int newScale) {
    // NaN and infinities are returned unchanged because BigDecimal.valueOf rejects them; valueOf
    // uses the shortest decimal string, so setScale(2.345, 2) gives 2.35.
    if (Double.isNaN(v) || Double.isInfinite(v)) {
      return v;
    } else {
      return BigDecimal.valueOf(v).setScale(newScale, RoundingMode.HALF_UP).doubleValue();
    }
  }

  public static void collectNonNullItem(Collection<String> collection, @SqlType("array(varchar)") Block arrayString) {
    for (int i = 0; i < arrayString.getPositionCount(); i++) {
      // Null entries are skipped, so the collection may end up with fewer items than the block has
      // positions.
      if (!arrayString.isNull(i)) {
        Slice slice = VarcharType.VARCHAR.getSlice(arrayString, i);
        collection.add(slice.toStringUtf8());
      }
    }
  }

}
