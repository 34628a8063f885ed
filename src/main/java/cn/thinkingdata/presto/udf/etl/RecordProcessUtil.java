/*
 * Walks the properties object of one record and reports each property's name and detected type to
 * a MetaInfo. Top-level entries are recorded under their lowercased key. A ROW value, and each
 * element of an ARRAY_ROW, is descended exactly one level, and its children are recorded as
 * parent.child. Deeper nesting is not followed: a row inside a child is recorded as STRING and an
 * array of rows as ARRAY_STRING.
 */
package cn.thinkingdata.presto.udf.etl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class RecordProcessUtil
{
    private RecordProcessUtil()
    {
    }

    public static void processProperties(TrackType type,
                                          @Nullable String eventName,
                                          Set<String> ignoredPropertySet,
                                          MetaInfo metaInfo,
                                          Map<String, Object> properties)
    {
        // Null values are skipped before anything is recorded. Keys are lowercased before the
        // ignore check, so the ignore set must hold lowercase names to match.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            final Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            final String propertyKey = entry.getKey().toLowerCase();
            if (ignoredPropertySet.contains(propertyKey)) {
                continue;
            }

            final TaType taType = TaType.detectObjectType(value);
            // The parent is recorded with its own type before its children. For example, {"Obj":
            // {"A": 1}} records obj as ROW, then obj.a with the type detected for 1.
            metaInfo.addProperty(type, eventName, propertyKey, taType);

            if (taType == TaType.ROW) {
                final JSONObject row = TypeUtil.castToRow(value);
                if (row != null) {
                    processChildPropertyValue(type,
                            eventName,
                            ignoredPropertySet,
                            propertyKey,
                            metaInfo,
                            row
                    );
                }
            }
            else if (taType == TaType.ARRAY_ROW) {
                // Every row in the array feeds the same parent key, so children from different
                // elements merge, and a child whose type differs between elements widens to
                // STRING.
                final List<JSONObject> listRow = TypeUtil.castToListRow(value);
                if (listRow != null) {
                    for (JSONObject row : listRow) {
                        processChildPropertyValue(type,
                                eventName,
                                ignoredPropertySet,
                                propertyKey,
                                metaInfo,
                                row
                        );
                    }
                }
            }
        }
    }

    private static void processChildPropertyValue(TrackType type,
                                            @Nullable String eventName,
                                            Set<String> ignoredPropertySet,
                                            String parentPropertyKey,
                                            MetaInfo metaInfo,
                                            Map<String, Object> map)
    {
        final String prefix = parentPropertyKey + ".";
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            final Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            final String childPropertyKey = entry.getKey().toLowerCase();
            final String propFullName = prefix + childPropertyKey;
            // Validity is checked on the child key alone, while the ignore set is matched against
            // the full dotted name, such as obj.a.
            if (!StringUtil.isPropertyValid(childPropertyKey)) {
                continue;
            }
            if (ignoredPropertySet.contains(propFullName)) {
                continue;
            }
            TaType taType = TaType.detectObjectType(value);
            if (taType == TaType.ROW) {
                taType = TaType.STRING;
            }
            else if (taType == TaType.ARRAY_ROW) {
                taType = TaType.ARRAY_STRING;
            }
            metaInfo.addProperty(type, eventName, propFullName, taType);
        }
    }
}
