package cn.thinkingdata.presto.udf.scalar.distribute;

import io.trino.spi.block.Block;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;

import static io.trino.spi.type.DoubleType.DOUBLE;

public class DistributeFunction
{
    private DistributeFunction()
    {
    }

    /**
     * With ascending boundaries b0..b(n-1), returns 0 below b0, i for b(i-1) <= value < b(i), and n
     * at or above the last; e.g. boundaries [10, 20] give 0 for 5, 1 for 10 and 2 for 25.
     */
    @Description("returns the index of the interval of the ascending boundaries that holds the value")
    @ScalarFunction("ta_distribute")
    @SqlType("bigint")
    public static long distribute(@SqlType("double") double value, @SqlType("array(double)") Block boundaries)
    {
        int index = 0;
        while (index < boundaries.getPositionCount() && value >= DOUBLE.getDouble(boundaries, index)) {
            index++;
        }
        return index;
    }
}
