/*
 * Maintains the i18n.language common property in ZooKeeper, a JSON list with one entry per tenant
 * giving its data-center ids, permitted language numbers and operation. pushAll overwrites the
 * node with the deploy list of the sender's environment; push reads the node, replaces the current
 * tenant's entry and writes the list back.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class LanguagePusher {
	private static final Logger logger = LoggerBuilder.gotLogger(LanguagePusher.class);

	/**
	 * MC自动中央配置语言选择数据KEY
	 */
	public static final String KEY_LANGUAGE = "i18n.language";
	/**
	 * MC操作，创建或者删除租户
	 */
	public static final String DEFAULT_OPERATE = "create";
	private DefaultZookeeperSender sender;
	private Tenant tenant;
	private List<DataCenter> dataCenters;

	public LanguagePusher(Tenant tenant) {
		this.tenant = tenant;
		this.sender = new DefaultZookeeperSender(tenant.getCluster().getLong("id"));
		this.dataCenters = DataCenterService.getDataCenterListByTenantID(Long.valueOf(tenant.getId()), true);
	}

	/**
	 * Leaves tenant and dataCenters null, so only pushAll can be used on an instance built this
	 * way.
	 */
	public LanguagePusher(DefaultZookeeperSender sender) {
		this.sender = sender;
	}

	/**
	 * Errors while writing are logged, not thrown.
	 */
	public void pushAll() {
		List<Map<String, Object>> deployList = LanguageService.getDeployLanguageList(this.sender.getEnvId());
		try {
			this.sender.setCommonPropData("i18n.language", JSON.toJSONString(deployList));
		} catch (Exception e) {
			logger.error("pushAll language info error, key is {}.", "i18n.language", e);
		}
	}

	public void push() {
		try {
			String currData = getZKData();
			Map<String, Object> tenantLangData = composeDeployObject();
			String tenantId = this.tenant.getBillNo();
			// An empty node starts a new one-element list; otherwise the first entry whose
			// tenantId equals this tenant's bill number is removed and the fresh entry appended,
			// so the tenant ends up last.
			if (!StringUtils.isEmpty(currData)) {
				JSONArray array = JSON.parseArray(currData);
				Iterator<Object> it = array.iterator();
				while (it.hasNext()) {
					Map<String, Object> next = (Map<String, Object>) it.next();
					if (tenantId.equals(next.get("tenantId"))) {
						it.remove();
						break;
					}
				}

				array.add(tenantLangData);
				this.sender.setCommonPropData("i18n.language", array.toJSONString());
			} else {
				List<Map<String, Object>> config = new ArrayList<>();
				config.add(tenantLangData);
				this.sender.setCommonPropData("i18n.language", JSON.toJSONString(config));
			}
		} catch (Exception e) {
			logger.error("deploy error, key is {}", "i18n.language", e);
		}
	}

	private String getZKData() {
		String currData = "";
		try {
			// Read failures become IllegalStateException, which push catches and logs like any
			// other error.
			currData = this.sender.getDataOrDefault(this.sender.getCommonPropPath() + "i18n.language");
		} catch (Exception e) {
			logger.error("get zookeeper data error, key is {}", "i18n.language", e);
			throw new IllegalStateException(e);
		}
		return currData;
	}

	public Map<String, Object> composeDeployObject() {
		Map<String, Object> res = new HashMap<>();
		// Data-center ids become strings, e.g. ids 1001 and 1002 give ["1001","1002"]; a language
		// is kept only when LanguageService grants the tenant group right for its number.
		List<String> accountId = this.dataCenters.stream().map(d -> String.valueOf(d.getCenterId()))
				.collect(Collectors.toList());
		List<String> language = this.tenant.getLanguage().stream()
				.filter(l -> LanguageService.hasGroupRight(this.tenant.getId(),
						this.tenant.getSignature(), l.getNumber()))
				.map(Language::getNumber).collect(Collectors.toList());
		res.put("accountId", accountId);
		res.put("tenantId", this.tenant.getBillNo());
		res.put("language", language);
		res.put("operate", "create");
		return res;
	}
}
