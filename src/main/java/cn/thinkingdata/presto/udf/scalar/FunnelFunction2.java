package cn.thinkingdata.presto.udf.scalar;

import io.trino.spi.block.Block;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.function.TypeParameter;
import io.trino.spi.type.MapType;

/**
 * The current names of the funnel max step functions; the logic is that of {@link FunnelFunction2Old}.
 */
public class FunnelFunction2 {

    private FunnelFunction2() {
    }

    @Description("returns the max step of user's event time list map")
    @ScalarFunction("funnel_max_step")
    @SqlType("bigint")
    public static long maxFunnelStep(
            @SqlType("map(integer,array(timestamp(3)))") Block mapBlock,
            @SqlType("bigint") long windowsGap) {
        return FunnelFunction2Old.maxFunnelStep(mapBlock, windowsGap);
    }

    @Description("returns the max step of user's event time list map")
    @ScalarFunction("funnel_max_step_date")
    @SqlType("map(timestamp(3),bigint)")
    public static Block maxFunnelStepForDate(
            @TypeParameter("map(timestamp(3),bigint)") MapType toMapType,
            @SqlType("map(integer,array(timestamp(3)))") Block mapBlock,
            @SqlType("bigint") long windowsGap,
            @SqlType("timestamp(3)") long startTimestamp,
            @SqlType("timestamp(3)") long endTimestamp) {
        return FunnelFunction2Old.maxFunnelStepForDate(toMapType, mapBlock, windowsGap, startTimestamp, endTimestamp);
    }
}
