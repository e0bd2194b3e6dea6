/*
 * Splits a list of DMs into ordered upgrade segments, returned as a list of lists whose order is
 * the upgrade order. The constructor reads the environment's priority-DM string and the customized
 * sort rules once. oderDcDms then picks one of three strategies: a single segment for parallel
 * upgrades; one segment per customized rule plus a name-sorted remainder; or, when no rules are
 * configured, fixed prefix groups followed by priority groups and a catch-all. Each segment's
 * contents come from the inherited sortDcDms, called with an include string and an exclude string.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DM;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.pojo.CustomizedPriority;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 实现默认优先级比较
 * <p>
 * 并行升级：全局所有dc优先级一致，相同的编译级别。
 * <p>
 * 非并行升级：全局所有dc优先级一致，但编译级别不同
 */
public class DefaultDMComparator extends DMComparator {

    private static final Logger logger = LoggerBuilder.gotLogger(DefaultDMComparator.class);
    /**
     * Set at construction. When true, every DM lands in one segment and the rules and priorities
     * are not consulted.
     */
    private boolean isParallelUpgrade;
    /**
     * Comma-separated priority DM names for the environment, passed through the inherited
     * trimAndDistinct and split later by parsePriorityBD and parsePriorityNoBD.
     */
    private String priorityDM;
    /**
     * Read once at construction. When empty, non-parallel ordering falls back to defaultOderDcDms.
     */
    private List<CustomizedPriority> customizedPriorityList;

    DefaultDMComparator(long envId) {
        this(envId, false);
    }

    DefaultDMComparator(long envId, boolean isParallelUpgrade) {
        this.isParallelUpgrade = isParallelUpgrade;
        priorityDM = trimAndDistinct(EnvironmentService.getPriorityDM(envId));
        customizedPriorityList = getCustomizedPriorityList();
    }


    @Override
    public List<List<DM>> oderDcDms(List<DM> dmList) {
        return isParallelUpgrade ? parallelDcDms(dmList) : normalOderDcDms(dmList);
    }

    /**
     * 当并行升级时，升级dc优先级=编译
     */
    public List<List<DM>> parallelDcDms(List<DM> dcDM) {
        // The input list itself becomes the only segment, so every DM shares the same level.
        List<List<DM>> allSegDms = new ArrayList<>(2);
        allSegDms.add(dcDM);
        return allSegDms;
    }

    /**
     * 当非并行升级时，升级dc优先级=自定义>默认
     */
    public List<List<DM>> normalOderDcDms(List<DM> dmList) {
        List<List<DM>> allSegDms = new ArrayList<>();
        if (CollectionUtils.isEmpty(customizedPriorityList)) {
            allSegDms = defaultOderDcDms(dmList);
        } else {
            List<String> fulfilSortDmNames = new ArrayList<>();
            for (CustomizedPriority customizedPriority : customizedPriorityList) {
                // Each rule is applied to the whole dmList, not to what earlier rules left over. A
                // rule that matches nothing adds no segment.
                List<DM> dms = sortDcDms(dmList, customizedPriority.getIncludePrefixes()
                        , customizedPriority.getExcludePrefixes());
                if (CollectionUtils.isNotEmpty(dms)) {
                    fulfilSortDmNames.addAll(dms.stream()
                            .map(DM::getName)
                            .collect(Collectors.toList()));
                    allSegDms.add(dms);
                }
            }
            // The remainder segment holds DMs with a non-empty name that no rule placed, sorted by
            // name. For example, if the rules yield [a,b] and [c] from a, b, c, d, e, the last
            // segment is [d,e]. DMs with an empty name go into no segment.
            List<DM> residueDm = dmList.stream()
                    .filter(dm -> !fulfilSortDmNames.contains(dm.getName())
                            && StringUtils.isNotEmpty(dm.getName()))
                    .sorted(Comparator.comparing(DM::getName))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(residueDm)) {
                allSegDms.add(residueDm);
            }
        }
        for (int i = 0; i < allSegDms.size(); i++) {
            String names = allSegDms.get(i).stream()
                    .map(DM::getName)
                    .collect(Collectors.joining(","));
            logger.info("group segDms index [{}] contains the following names: {}", i, names);
        }
        return allSegDms;
    }

    /**
     * 默认处理dc优先级，当未配置自定义排序规则时
     */
    public List<List<DM>> defaultOderDcDms(List<DM> dmList) {
        List<List<DM>> allSegDms = new ArrayList<>();
        List<String> dmNameList = mapDMName(dmList);
        // The fixed platform groups come first, one segment per prefix, in this order. The "bos"
        // call excludes the four bos sub-groups already placed above it.
        allSegDms.add(sortDcDms(dmList, "bos-kddm-core", null));
        allSegDms.add(sortDcDms(dmList, "bos-core", null));
        allSegDms.add(sortDcDms(dmList, "bos-open", null));
        allSegDms.add(sortDcDms(dmList, "bos-base", null));
        allSegDms.add(sortDcDms(dmList, "bos", "bos-kddm-core,bos-core,bos-open,bos-base"));
        allSegDms.add(sortDcDms(dmList, "bd-bd", null));
        allSegDms.add(sortDcDms(dmList, "fi-bd", null));
        allSegDms.add(sortDcDms(dmList, "scm-pbd", null));
        allSegDms.add(sortDcDms(dmList, "hrmp-hbp-dm", null));
        // The exclude list grows after each optional group, so a DM taken by an earlier priority
        // group is not taken again by a later one. The final catch-all excludes everything placed
        // so far.
        String exclude = "bos,bd-bd,fi-bd,scm-pbd,mc-dm,hrmp-hbp-dm";
        // Names from dmList that pass the inherited containBD predicate, joined by commas. They
        // form a segment after both priority groups.
        String listIncludeBD = listIncludeBD(dmNameList);
        String priorityBD = parsePriorityBD(priorityDM);
        String priorityNoBD = parsePriorityNoBD(priorityDM);
        if (StringUtils.isNotEmpty(priorityBD)) {
            allSegDms.add(sortDcDms(dmList, priorityBD, exclude));
            exclude = exclude + "," + priorityBD;
        }
        if (StringUtils.isNotEmpty(priorityNoBD)) {
            allSegDms.add(sortDcDms(dmList, priorityNoBD, exclude));
            exclude = exclude + "," + priorityNoBD;
        }
        if (StringUtils.isNotEmpty(listIncludeBD)) {
            allSegDms.add(sortDcDms(dmList, listIncludeBD, exclude));
            exclude = exclude + "," + listIncludeBD;
        }
        // The catch-all uses a null include with the accumulated exclude. It goes through
        // trimAndDistinct because the concatenation can repeat a name, for example one that
        // appears in both priorityBD and listIncludeBD.
        allSegDms.add(sortDcDms(dmList, null, trimAndDistinct(exclude)));
        // Groups that matched nothing are dropped, so segment indexes stay contiguous.
        allSegDms.removeIf(List::isEmpty);
        return allSegDms;
    }

    /**
     * Keeps the entries of the comma list that pass containBD, in input order. Null or empty input
     * gives "". Together with parsePriorityNoBD, it splits the list into two disjoint parts.
     */
    protected String parsePriorityBD(String priorityDM) {
        if (StringUtils.isEmpty(priorityDM)) {
            return "";
        }
        return Arrays.stream(priorityDM.split(","))
                .filter(containBD)
                .collect(Collectors.joining(","));
    }

    protected String listIncludeBD(List<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        return list.stream()
                .filter(containBD)
                .collect(Collectors.joining(","));
    }

    /**
     * The complement of parsePriorityBD: the entries that fail containBD, in input order.
     */
    protected String parsePriorityNoBD(String priorityDM) {
        if (StringUtils.isEmpty(priorityDM)) {
            return "";
        }
        return Arrays.stream(priorityDM.split(","))
                .filter(containBD.negate())
                .collect(Collectors.joining(","));
    }

    /**
     * Parses the "mc.dm.sort.rule" common setting as a JSON array of CustomizedPriority. A missing
     * or empty value yields an empty mutable list rather than null.
     */
    public static List<CustomizedPriority> getCustomizedPriorityList() {
        String json = CommonConfService.getValueByNumber("mc.dm.sort.rule");
        if (StringUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(json, CustomizedPriority.class);
    }

}
