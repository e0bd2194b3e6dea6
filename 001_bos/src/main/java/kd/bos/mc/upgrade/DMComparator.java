/*
 * Base for strategies that split a list of DMs into ordered segments. Its shared helpers filter by
 * name prefixes and sort, map DMs to trimmed distinct names, and normalize comma-separated prefix
 * lists.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.mc.mode.DM;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class DMComparator {
	public static Predicate<String> containBD = s -> s.contains("bd");

	/**
	 * 将DM列表分段排序，返回各段的DM列表
	 */
	public abstract List<List<DM>> oderDcDms(List<DM> dms);
	
	/**
	 * 按照名字升序排序，
	 * 支持按前缀过滤：只保留匹配包含前缀的，再去掉匹配排除前缀的
	 */
	protected List<DM> sortDcDms(List<DM> segDMs, String priroityDM, String excludeDM) {
		List<DM> segDms = new ArrayList<>();
		// Both arguments are comma-separated prefixes; a null or empty string means no filter on
		// that side.
		String[] includePrefixes = StringUtils.isNotEmpty(priroityDM) ? priroityDM.split(",") : new String[0];
		String[] excludePrefixes = StringUtils.isNotEmpty(excludeDM) ? excludeDM.split(",") : new String[0];
		for (DM dm : segDMs) {
			if (ArrayUtils.isNotEmpty(includePrefixes)) {
				for (String prefix : includePrefixes) {
					// A name matching several include prefixes is added once per match. For
					// example, includes "a,ab" add "abc" twice.
					if (dm.getName().startsWith(prefix)) {
						segDms.add(dm);
					}
				}
			} else {
				segDms.add(dm);
			}
		}
		// Exclusion runs after inclusion, so a name matched by both lists is dropped.
		if (ArrayUtils.isNotEmpty(excludePrefixes)) {
			for (String prefix : excludePrefixes) {
				segDms.removeIf((DM dm) -> dm.getName().startsWith(prefix));
			}
		}
		segDms.sort(Comparator.comparing(DM::getName));
		return segDms;
	}
	
	protected List<String> mapDMName(List<DM> dcDM) {
		if (CollectionUtils.isEmpty(dcDM)) {
			return new ArrayList<>(0);
		}
		
		return dcDM.stream()
				.map(DM::getName)
				.map(String::trim)
				.distinct()
				.collect(Collectors.toList());
	}
	
	protected String trimAndDistinct(String priorityDM) {
		if (StringUtils.isEmpty(priorityDM)) {
			return "";
		}
		// Example: " a, b,a" splits, trims and dedupes to "a,b", keeping the order of first
		// appearance.
		return Arrays.stream(priorityDM.split(","))
				.filter(StringUtils::isNotEmpty)
				.map(String::trim)
				.distinct()
				.collect(Collectors.joining(","));
	}
}
