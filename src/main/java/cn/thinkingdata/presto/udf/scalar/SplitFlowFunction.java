/*
 * Assigns a user to an experiment group in two hash-based stages. The user first lands in one of
 * 100 buckets within a layer and is kept only if that bucket is below the layer percentage. A
 * second hash on the experiment id picks a bucket that is matched against cumulative group
 * percentages. An empty string means the user was filtered out or fell into no group.
 */
package cn.thinkingdata.presto.udf.scalar;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;

import java.nio.charset.StandardCharsets;

public class SplitFlowFunction {

    public static final int BUCKET_SIZE = 100;
    public static final String SPLIT_COMMA = ",";
    public static final String SPLIT_COLON = ":";

    private SplitFlowFunction() {
    }

    @Description("return group_id after split flow with murmurhash3")
    @ScalarFunction("murmurhash_split_flow")
    @SqlType("varchar")
    public static Slice murmurhashSplitFlow(@SqlType("bigint") long userId, @SqlType("varchar") Slice layerId, @SqlType("varchar") Slice expId,
                                            @SqlType("integer") long percentageInLayer, @SqlType("varchar") Slice groupPercentageInExperiment) {
        HashFunction murmur3 = Hashing.murmur3_128();
        // 层内分流
        // getUnsignedLong clears the sign bit so the bucket is never negative
        HashCode hashCode = murmur3.hashString(layerId.toStringUtf8() + userId, StandardCharsets.UTF_8);
        long layerBucket = getUnsignedLong(hashCode.asLong()) % BUCKET_SIZE;
        if (layerBucket >= percentageInLayer) { // percentageInLayer是要保留的bucket数量
            return Slices.utf8Slice("");
        }

        // 实验内分组
        hashCode = murmur3.hashString(expId.toStringUtf8() + userId, StandardCharsets.UTF_8);
        long expBucket = getUnsignedLong(hashCode.asLong()) % BUCKET_SIZE;

        // For "1:50,2:30", buckets 0 to 49 give "1", 50 to 79 give "2", and 80 to 99 give an empty
        // string. An entry without a colon or with a non-numeric share throws.
        String[] percentArr = groupPercentageInExperiment.toStringUtf8().split(SPLIT_COMMA);
        int minPercentage = 0;
        for (String percent : percentArr) {
            String[] arr = percent.split(SPLIT_COLON); // like 1:50
            int maxPercentage = minPercentage + Integer.valueOf(arr[1]);
            if (expBucket >= minPercentage && expBucket < maxPercentage) {
                return Slices.utf8Slice(arr[0]);
            }
            minPercentage = maxPercentage;
        }
        return Slices.utf8Slice("");
    }

    private static long getUnsignedLong(long value) {
        if (value > 0) {
            return value;
        }
        // Negative values and zero keep their low 63 bits, so Long.MIN_VALUE maps to 0.
        return value & 0x7fffffffffffffffL;
    }

}
