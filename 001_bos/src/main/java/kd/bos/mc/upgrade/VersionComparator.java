/*
 * Declares a generic doCompare contract from T to R and holds fixed lists of default product
 * names, with a helper that tests membership in the constellation list.
 */
package kd.bos.mc.upgrade;

import java.util.Arrays;
import java.util.List;

/**
 * 版本比较通用顺序接口
 */
public interface VersionComparator<T, R> {

	/* 默认产品 */
	List<String> v4_0_default_product = Arrays.asList("cosmic_bos", "constellation_fi", "cosmic_qing",
			"constellation_tmc", "cosmic_isc", "constellation_bdmaster", "constellation_scm", "cosmic_bsc",
			"constellation_hr", "constellation_mmc", "constellation_mmc", "constellation_qmc", "cosmic_ai",
			"constellation_epbc", "constellation_scmre", "constellation_scmc", "constellation_scmc", "constellation_scmc",
			"constellation_taxc", "constellation_pmgt", "constellation_drp", "cosmic_bamp", "constellation_mpscmm", "constellation_mpscmm", "constellation_pccs", "constellation_imc");

	/**
	 * Interface fields are implicitly public static final, and Arrays.asList gives a fixed-size
	 * list, so add or remove throws UnsupportedOperationException.
	 */
	List<String> v4_0_default_cosmic_product = Arrays.asList("cosmic_bos", "cosmic_qing", "cosmic_isc",
			"cosmic_bdmaster", "cosmic_bsc", "cosmic_ai");

	List<String> v4_0_default_constellation_product = Arrays.asList("constellation_fi", "constellation_tmc",
			"constellation_bdmaster", "constellation_scm", "constellation_hr", "constellation_mmc", "constellation_mmc", "constellation_qmc",
			"constellation_epbc", "constellation_scmre", "constellation_scmc", "constellation_scmc", "constellation_scmc",
			"constellation_taxc", "constellation_pmgt", "constellation_drp", "constellation_mpscmm", "constellation_mpscmm", "constellation_pccs", "constellation_imc");

	/**
	 * This is an exact, case-sensitive match, and repeated entries in the list do not change the
	 * result.
	 */
	static boolean constellationContains(String prodName) {
		return v4_0_default_constellation_product.contains(prodName);
	}

	/* 比较逻辑 */
	R doCompare(T t);

}
