/*
 * Creates bitmap accumulator states for Trino, either a single-value one or a grouped one, and
 * gives both the same size rule: the fixed object layout size of Roaring64Bitmap plus the bitmap's
 * own getSizeInBytes figure.
 */
package cn.thinkingdata.presto.udf.aggregation.distinct;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;
import cn.thinkingdata.presto.udf.aggregation.SimpleGenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateFactory;

import org.openjdk.jol.info.ClassLayout;
import org.roaringbitmap.longlong.Roaring64Bitmap;

public class Roaring64BitmapStateFactory implements AccumulatorStateFactory<Roaring64BitmapState>
{
    /**
     * Measured once when the class loads, using JOL; it covers only the Roaring64Bitmap object's
     * own fields, so the variable part of the size comes from getSizeInBytes.
     */
    private static final long INSTANCE_SIZE = ClassLayout.parseClass(Roaring64Bitmap.class).instanceSize();
    @Override
    public Roaring64BitmapState createSingleState()
    {
        return new SingleState();
    }

    @Override
    public Roaring64BitmapState createGroupedState()
    {
        return new GroupedState();
    }
    public static class  GroupedState
            extends GroupedGenericAccumulatorState<Roaring64Bitmap>
            implements Roaring64BitmapState
    {
        @Override
        public long sizeOfNonNull(Roaring64Bitmap value)
        {
            return INSTANCE_SIZE + value.getSizeInBytes();
        }
    }
    public static class  SingleState
            extends SimpleGenericAccumulatorState<Roaring64Bitmap>
            implements Roaring64BitmapState
    {
        @Override
        public long sizeOfNonNull(Roaring64Bitmap value)
        {
            return INSTANCE_SIZE + value.getSizeInBytes();
        }
    }
}
