/*
 * Converts a bitmap state to and from a VARBINARY value so partial distinct-count states can pass
 * between aggregation steps. A missing bitmap is written as null. Otherwise the bytes from the
 * bitmap's own serialize method are stored, and deserialize reads them back into a new bitmap.
 */
package cn.thinkingdata.presto.udf.aggregation.distinct;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.roaringbitmap.longlong.Roaring64Bitmap;

public class Roaring64BitmapStateSerializer implements AccumulatorStateSerializer<Roaring64BitmapState> {
    @Override
    public Type getSerializedType() {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(Roaring64BitmapState state, BlockBuilder out) {
        Roaring64Bitmap data = state.getData();
        if (data == null) {
            out.appendNull();
        }
        else {
            // The buffer is sized from getSizeInBytes, and its whole backing array is written
            // below, so the stored value's length equals that figure.
            ByteBuffer buffer = ByteBuffer.allocate(data.getSizeInBytes());
            try {
                data.serialize(buffer);
            }catch (Exception e){
                throw new RuntimeException("serialize Roaring64Bitmap error!");
            }
            VarbinaryType.VARBINARY.writeSlice(out , Slices.wrappedBuffer(buffer.array()));
        }
    }

    @Override
    public void deserialize(Block block, int index, Roaring64BitmapState state) {
        // A null written by serialize for a group without rows reads back as no bitmap.
        if (block.isNull(index)) {
            state.setData(null);
            return;
        }
        // Each call builds a fresh bitmap, so the state gets its own object rather than one tied
        // to the block.
        Slice slice = VarbinaryType.VARBINARY.getSlice(block, index);
        Roaring64Bitmap bitmap = new Roaring64Bitmap();
        try {
            // copy only this slice's bytes; the backing array may be shared with other positions
            ByteBuffer buffer = ByteBuffer.wrap(slice.getBytes());
            bitmap.deserialize(buffer);
        }catch (IOException e){
            throw new RuntimeException("deserialize Roaring64Bitmap error!");
        }
        state.setData(bitmap);
    }
}
