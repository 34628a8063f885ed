/**
 * Makes method parameters in this package non-null by default, unless a parameter is annotated
 * otherwise.
 */
@ParametersAreNonnullByDefault
package cn.thinkingdata.presto.udf.aggregation.retention3.formula;

import javax.annotation.ParametersAreNonnullByDefault;
