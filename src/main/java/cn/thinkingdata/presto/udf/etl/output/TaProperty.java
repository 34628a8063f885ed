/*
 * Describes one property by its name and a data type held as a plain string, serialized under the
 * keys name and data_type; neither value is checked.
 */
package cn.thinkingdata.presto.udf.etl.output;

import com.alibaba.fastjson.annotation.JSONField;

public class TaProperty
{
    // begin json field
    private final String name;
    private final String dataType;
    // end json field

    public TaProperty(final String name, final String dataType)
    {
        this.name = name;
        this.dataType = dataType;
    }

    @JSONField(name = "name")
    public String getName()
    {
        return name;
    }

    @JSONField(name = "data_type")
    public String getDataType()
    {
        return dataType;
    }
}
