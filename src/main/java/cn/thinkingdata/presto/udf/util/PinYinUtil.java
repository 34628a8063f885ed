/*
 * Nothing runs until this class is loaded, so code that needs the city dictionary must touch this
 * class first; the static block then runs once per class loader.
 */
package cn.thinkingdata.presto.udf.util;

import com.github.promeg.pinyinhelper.Pinyin;
import com.github.promeg.tinypinyin.lexicons.java.cncity.CnCityDict;

/**
 * 初始化拼音库，加载中国城市词典
 */
public class PinYinUtil {

    static {
        Pinyin.init(Pinyin.newConfig()
                    .with(CnCityDict.getInstance()));
    }
}
