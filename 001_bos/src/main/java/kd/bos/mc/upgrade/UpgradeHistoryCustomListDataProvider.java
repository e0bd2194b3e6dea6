/*
 * Supplies rows for the upgrade history list. The base provider loads the page first, then each
 * row is adjusted. Rows that already have an envname get costtime formatted and result trimmed.
 * Rows without one are filled from upgrade logs fetched by update id. Any exception during the
 * adjustment is only logged, and the page is returned as far as it was changed.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.mvc.list.ListDataProvider;

import org.slf4j.Logger;

/**
 * @Description: 列表页获取数据重写
 */
public class UpgradeHistoryCustomListDataProvider extends ListDataProvider {
	private static final Logger LOG = LoggerBuilder.getLogger(UpgradeHistoryCustomListDataProvider.class);

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		// The data is returned even when updateData throws, so some rows may already be changed.
		DynamicObjectCollection data = super.getData(start, limit);
		if (data != null && !data.isEmpty()) {
			try {
				updateData(data);
			} catch (Exception ex) {
				LOG.error("UpgradeHistoryCustomListDataProvider error", ex);
			}
		}
		return data;
	}

	private void updateData(DynamicObjectCollection data) {
		// 取出所有的id集合
		int size = data.size();
		List<Long> updateIds = new ArrayList<>(size);
		DynamicObject datum;
		// costtime must parse as a long and result must be non-null; otherwise an exception ends
		// the adjustment for all later rows.
		for (int i = 0; i < size; i++) {
			datum = data.get(i);
			String envName = datum.getString("envname");
			// 新数据已经有名字，跳过
			if (StringUtils.isBlank(envName)) {
				long updateId = datum.getLong("id");
				updateIds.add(updateId);
			} else {
				// 格式化耗时
				String costTime = datum.getString("costtime");
				datum.set("costtime", CommonUtils.formatTime(Long.parseLong(costTime)));
				String result = datum.getString("result");
				datum.set("result", result.trim());
			}
		}
		if (updateIds.isEmpty()) {
			return;
		}

		// 从日志里取出所有的信息赋值
		Map<String, JSONObject> logs = UpgradeLogUtil.getUpgradeLogs(updateIds);
		if (logs.isEmpty()) {
			return;
		}
		for (int i = 0; i < size; i++) {
			datum = data.get(i);
			String updateId = datum.getString("id");
			if (!logs.containsKey(updateId)) {
				continue;
			}
			JSONObject log = logs.get(updateId);
			datum.set("createtime", log.getDate("createtime"));
			datum.set("envname", log.getString("envname"));
			datum.set("srcversion", log.getString("srcversion"));
			datum.set("desversion", log.getString("desversion"));
			// Copied from the log as is, unlike the named rows, whose costtime is formatted.
			datum.set("costtime", log.getString("costtime"));
			String result = log.getString("result").trim();
			datum.set("result", result);
			datum.set("products", log.getString("products"));
			datum.set("datacenters", log.getString("datacenters"));
			datum.set("tenants", log.getString("tenants"));
		}
	}
}
