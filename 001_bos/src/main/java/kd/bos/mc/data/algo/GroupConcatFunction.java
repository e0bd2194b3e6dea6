/*
 * Defines a custom aggregate named group_concat that joins the non-null values of each group into
 * one comma-separated string. Partial builders are merged with a comma between them, and duplicate
 * entries are removed only when the final result is produced.
 */
package kd.bos.mc.data.algo;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;
import kd.bos.dataentity.utils.StringUtils;

public class GroupConcatFunction extends CustomAggFunction<StringBuilder> {

    public GroupConcatFunction() {
        super("group_concat", DataType.StringType);
    }

    @Override
    public StringBuilder newAggValue() {
        return new StringBuilder();
    }

    @Override
    public StringBuilder addValue(StringBuilder aggValue, Object value) {
        if (value == null) {
            return aggValue;
        }
        // The first value is appended with no leading comma. Every later value gets a comma before
        // it.
        if (StringUtils.isBlank(aggValue.toString())) {
            return aggValue.append(value);
        }
        return aggValue.append(",").append(value);
    }

    @Override
    public StringBuilder combineAggValue(StringBuilder aggValue, StringBuilder otherAggValue) {
        return aggValue.append(",").append(otherAggValue);
    }

    @Override
    public Object getResult(StringBuilder aggValue) {
        String oriValue = aggValue.toString();
        String[] split = oriValue.split(",");
        // Duplicates are removed in first-seen order, e.g. values a, b, a build "a,b,a", which
        // splits and rejoins as "a,b".
        return Arrays.stream(split).distinct().collect(Collectors.joining(","));
    }
}
