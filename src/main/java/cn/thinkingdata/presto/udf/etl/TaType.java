/*
 * Classifies a parsed JSON value into one of seven ETL column kinds, each carrying the type label
 * that getSelectType returns. detectObjectType looks into a list only through its first element,
 * so a list is ARRAY_ROW exactly when that element is a Map.
 */
package cn.thinkingdata.presto.udf.etl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * ETL过程中的类型
 *
 */
public enum TaType {
    STRING("string"),
    NUMBER("number"),
    BOOL("bool"),
    TIMESTAMP("datetime"),
    ARRAY_STRING("array_string"),
    ROW("row"),
    // 当前只支持两层解构
    ARRAY_ROW("array_row");

    private final String selectType;

    TaType(String selectType) {
        this.selectType = selectType;
    }

    public static TaType detectObjectType(Object object) {
        // Only these boxed types count as numbers; Short, Byte, BigInteger and null fall through
        // to STRING.
        if(object instanceof Integer || object instanceof Long || object instanceof Float || object instanceof Double || object instanceof BigDecimal) {
            return NUMBER;
        }else if(object instanceof Boolean) {
            return BOOL;
        }else if(object instanceof String) {
            // Plain dates and non-dates both stay STRING; any other DateUtil classification is
            // treated as TIMESTAMP.
            DateUtil.DateType dateType = DateUtil.getDateType(String.valueOf(object));
            if(dateType == DateUtil.DateType.NOT_DATE) {
                return STRING;
            }else if(dateType == DateUtil.DateType.DATE) {
                return STRING;
            }else {
                return TIMESTAMP;
            }
        }else if(object instanceof Date) {
            return TIMESTAMP;
        }else if(object instanceof List<?>) {
            List<Object> list = (List<Object>)object;
            if (!list.isEmpty()) {
                Object first = list.get(0);
                // Mixed lists are typed by the first element alone: [{...}, "x"] is ARRAY_ROW,
                // while [1, {...}] and a list of lists are ARRAY_STRING.
                TaType firstType = detectObjectType(first);
                if(firstType == ROW) {
                    return ARRAY_ROW;
                }
            }
            // 空数组归到array_string处理
            return ARRAY_STRING;
        }else if(object instanceof Map) {
            return ROW;
        }
        return STRING;
    }

    public String getSelectType() {
        return selectType;
    }
}
