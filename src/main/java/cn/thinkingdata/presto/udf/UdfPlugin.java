package cn.thinkingdata.presto.udf;

import cn.thinkingdata.presto.udf.aggregation.attribution.AttributionAggFunction;
import cn.thinkingdata.presto.udf.aggregation.attribution.AttributionRelationAggFunction;
import cn.thinkingdata.presto.udf.aggregation.behavior.BehaviorAggFunction;
import cn.thinkingdata.presto.udf.aggregation.behavior.BehaviorAggFunction2;
import cn.thinkingdata.presto.udf.aggregation.collect.DateCollectFunction;
import cn.thinkingdata.presto.udf.aggregation.collect.DateValueArrayCollectFunction;
import cn.thinkingdata.presto.udf.aggregation.collect.DateValueCollectFunction;
import cn.thinkingdata.presto.udf.aggregation.distinct.TaRoaring64BitmapDistinct;
import cn.thinkingdata.presto.udf.aggregation.eventmark.EventMarkAttrFunction;
import cn.thinkingdata.presto.udf.aggregation.funnel2.FunnelDateMaxStepAggFunction2;
import cn.thinkingdata.presto.udf.aggregation.funnel2.FunnelTotalMaxStepAggFunction2;
import cn.thinkingdata.presto.udf.aggregation.funnel2.collect.FunnelPackedTimeCollectAggFunction;
import cn.thinkingdata.presto.udf.aggregation.funnel2.collect.FunnelPackedTimeCollectAggFunction2;
import cn.thinkingdata.presto.udf.aggregation.interval.IntervalAggFunction;
import cn.thinkingdata.presto.udf.aggregation.interval.IntervalAggFunctionGrouped;
import cn.thinkingdata.presto.udf.aggregation.retention3.RetentionLostDateAggFunction3;
import cn.thinkingdata.presto.udf.aggregation.retention3.RetentionLostDateCollectAggFunction;
import cn.thinkingdata.presto.udf.aggregation.retention3.formula.RetentionLostDateSimStatFormulaAggFunction;
import cn.thinkingdata.presto.udf.aggregation.retention3.formula.RetentionLostDateSimStatFormulaCollectAggFunction;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostDateSimStatAggFunction3;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostDateSimStatCollectAggFunction;
import cn.thinkingdata.presto.udf.aggregation.retentionquota.RetentionLostDateQuotaArrayAggFunction;
import cn.thinkingdata.presto.udf.aggregation.retentionquota.formula.RetentionLostDateSimStatFormulaQuotaArrayAggFunction;
import cn.thinkingdata.presto.udf.aggregation.retentionquota.simstat.RetentionLostDateSimStatQuotaArrayAggFunction;
import cn.thinkingdata.presto.udf.custom.topjoy.scalar.TopJoyScalarFunctions;
import cn.thinkingdata.presto.udf.etl.CollectMetaFunction;
import cn.thinkingdata.presto.udf.etl.ScalarFunctions;
import cn.thinkingdata.presto.udf.scalar.DateTimeFunctions;
import cn.thinkingdata.presto.udf.scalar.DecodeDateCollectFunctions;
import cn.thinkingdata.presto.udf.scalar.ExtendDateFunctions;
import cn.thinkingdata.presto.udf.scalar.FunnelFunction2;
import cn.thinkingdata.presto.udf.scalar.FunnelFunction2Old;
import cn.thinkingdata.presto.udf.scalar.FunnelFunctionPacked;
import cn.thinkingdata.presto.udf.scalar.IntervalFunctionGrouped;
import cn.thinkingdata.presto.udf.scalar.RetentionSeqFunction;
import cn.thinkingdata.presto.udf.scalar.SplitFlowFunction;
import cn.thinkingdata.presto.udf.scalar.TaCommonFunctions;
import cn.thinkingdata.presto.udf.scalar.TaKafkaDataParseFuntion;
import cn.thinkingdata.presto.udf.scalar.TaWordSplitFunction;
import cn.thinkingdata.presto.udf.scalar.TestFunction;
import cn.thinkingdata.presto.udf.scalar.batch.importer.BatchImporterFunction;
import cn.thinkingdata.presto.udf.scalar.behavior.path.BehaviorPathFunction;
import cn.thinkingdata.presto.udf.scalar.behavior.path.BehaviorPathFunction2;
import cn.thinkingdata.presto.udf.scalar.behavior.path.BehaviorPathFunction3;
import cn.thinkingdata.presto.udf.scalar.distribute.DistributeFunction;
import cn.thinkingdata.presto.udf.scalar.iplocation.TaIpLocationFunctionV2;
import cn.thinkingdata.presto.udf.scalar.iplocation.TaIpLocatitionFunctionV1;
import cn.thinkingdata.presto.udf.scalar.retention.RetentionExtractFunction;

import com.google.common.collect.ImmutableSet;

import io.trino.spi.Plugin;

import java.util.Set;

/**
 * Entry point that Trino loads to register this plugin's SQL functions. Each class listed here is
 * scanned for scalar or aggregation annotations.
 */
public class UdfPlugin implements Plugin {
    /**
     * Every function class must appear in this set or it is not visible in SQL. The set holds
     * classes, not instances, and the engine builds the functions from their annotations. Classes
     * with similar names, such as the old and new funnel or behavior path variants, are listed
     * separately, so each one registers its own functions. Removing an entry removes those SQL
     * names, and queries that use them will fail.
     */
    public Set<Class<?>> getFunctions() {
        // ImmutableSet drops duplicate classes, so listing a class twice has no effect. The order
        // of the entries does not matter.
        return ImmutableSet.of(
                ScalarFunctions.class,
                RetentionSeqFunction.class,
                FunnelFunction2Old.class,
                FunnelFunction2.class,
                FunnelFunctionPacked.class,
                DistributeFunction.class,
                BehaviorPathFunction.class,
                BehaviorPathFunction2.class,
                BehaviorPathFunction3.class,
                DateTimeFunctions.class,
                DecodeDateCollectFunctions.class,
                RetentionExtractFunction.class,
                TestFunction.class,
                TopJoyScalarFunctions.class,
                TaCommonFunctions.class,
                TaIpLocatitionFunctionV1.class,
                TaIpLocationFunctionV2.class,
                TaKafkaDataParseFuntion.class,
                IntervalFunctionGrouped.class,
                TaWordSplitFunction.class,
                BatchImporterFunction.class,
                ExtendDateFunctions.class,
                CollectMetaFunction.class,
                DateCollectFunction.class,
                DateValueCollectFunction.class,
                DateValueArrayCollectFunction.class,
                RetentionLostDateAggFunction3.class,
                RetentionLostDateCollectAggFunction.class,
                RetentionLostDateSimStatAggFunction3.class,
                RetentionLostDateSimStatCollectAggFunction.class,
                RetentionLostDateSimStatFormulaAggFunction.class,
                RetentionLostDateSimStatFormulaCollectAggFunction.class,
                FunnelPackedTimeCollectAggFunction.class,
                FunnelPackedTimeCollectAggFunction2.class,
                FunnelTotalMaxStepAggFunction2.class,
                FunnelDateMaxStepAggFunction2.class,
                BehaviorAggFunction.class,
                BehaviorAggFunction2.class,
                IntervalAggFunction.class,
                IntervalAggFunctionGrouped.class,
                TaRoaring64BitmapDistinct.class,
                EventMarkAttrFunction.class,
                RetentionLostDateQuotaArrayAggFunction.class,
                RetentionLostDateSimStatQuotaArrayAggFunction.class,
                RetentionLostDateSimStatFormulaQuotaArrayAggFunction.class,
                SplitFlowFunction.class,
                AttributionRelationAggFunction.class,
                AttributionAggFunction.class);
    }
}
