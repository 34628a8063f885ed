package cn.thinkingdata.presto.udf.scalar;

import cn.thinkingdata.presto.udf.util.CommonUtil;
import cn.thinkingdata.presto.udf.util.PinYinUtil;

import com.github.promeg.pinyinhelper.Pinyin;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;

public class TaCommonFunctions
{
    static {
        // PinYinUtil's static block loads the city dictionary into Pinyin before first use.
        new PinYinUtil();
    }

    private TaCommonFunctions()
    {
    }

    @Description("rounds the value half up to the given number of decimal places")
    @ScalarFunction("ta_set_scale")
    @SqlType("double")
    public static double setScale(@SqlType("double") double value, @SqlType("integer") long scale)
    {
        return CommonUtil.setScale(value, (int) scale);
    }

    /**
     * Chinese characters become their upper-case pinyin, joined without separator; other
     * characters are kept, e.g. "重庆a" gives "CHONGQINGa".
     */
    @Description("converts the text to pinyin")
    @ScalarFunction("ta_pinyin")
    @SqlType("varchar")
    public static Slice pinyin(@SqlType("varchar") Slice text)
    {
        return Slices.utf8Slice(Pinyin.toPinyin(text.toStringUtf8(), ""));
    }
}
