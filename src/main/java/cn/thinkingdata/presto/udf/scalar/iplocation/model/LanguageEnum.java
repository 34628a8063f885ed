/*
 * Lists the supported output languages, each with an integer code and a lowercase name, and gives
 * lookups by name or code, a membership test and the list of names.
 */
package cn.thinkingdata.presto.udf.scalar.iplocation.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum LanguageEnum {
    ZH(0, "zh"),
    EN(1, "en");
    private final int code;
    private final String name;

    LanguageEnum(int code, String name) {
        this.code = code;
        this.name = name;
    }


    /**
     * Upper-cases the input to match the constant name, so "zh" gives ZH. Unknown names make
     * valueOf throw IllegalArgumentException, and a null name throws before the lookup.
     */
    public static LanguageEnum getByName(String name) {
        return LanguageEnum.valueOf(name.toUpperCase());
    }

    /**
     * Returns null instead of throwing when no constant has the code, so callers must check the
     * result.
     */
    public static LanguageEnum getByCode(int code) {
        for (LanguageEnum language : LanguageEnum.values()) {
            if (language.code == code) {
                return language;
            }
        }
        return null;
    }

    /**
     * Lower-cases the input before comparing it with the stored lowercase names, so "EN" and "en"
     * both match. Null or empty input gives false.
     */
    public static boolean contains(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        for (LanguageEnum language : LanguageEnum.values()) {
            if (language.getName().equals(name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getAllNames() {
        List<String> result = new ArrayList<>();
        for (LanguageEnum language : LanguageEnum.values()) {
            result.add(language.getName());
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
