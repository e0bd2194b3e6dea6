/*
 * Drives an upgrade-option form whose record holds option fields plus a config_tag JSON string
 * whose keys name those fields. On load it fills the data center selection from the show
 * parameters and copies the JSON values onto the matching fields. Field changes keep dependent
 * options consistent. Save and reset rebuild config_tag from field values, audit-log the changed
 * keys and persist the record. Saving while the shared default record (DEF_OPTION_ID) is loaded
 * creates a new per-environment record and reloads the view onto it, while reset copies the
 * default record's values onto the current one.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.auditlog.BizModifyDirtyManager;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.constant.UpgradeFlowConst;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.flow.service.UpgradeOptionHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Also acts as the F7 listener, so the data center lookup can be narrowed to the ids passed in by
 * the opener.
 */
public class UpgradeOptionEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the datacenters field is registered, and beforeF7Select ignores any other field.
		MulBasedataEdit dcEdit = getControl("datacenters");
		dcEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Data centers must be set before initializeConfig refreshes the whole view. Clearing the
		// changed flag afterwards means values applied during loading alone never make save()
		// persist anything.
		initializeDatacenter();
		initializeConfig();
		this.getModel().setDataChanged(false);
	}

	/**
	 * 界面绑定后的初始化操作
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 仅在升级表单（mc_upgrade）中显示该面板
		String parent = this.getView().getParentView().getEntityId();
		// Inside the upgrade form the toolbar panel and save button are hidden, so saving there is
		// driven by the upgrade form rather than by this form's own button.
		boolean isUpgradeForm = StringUtils.equals(parent, "mc_upgrade");
		this.getView().setVisible(isUpgradeForm, "flexpanelap18");
		// 设置保存按钮、重置按钮
		this.getView().setVisible(!isUpgradeForm, "btn_save", "flexpanelap1");
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		long pkId = dataEntity.getLong("id");
		// Reset copies the default record onto the current one, so it has no meaning on the
		// default record itself.
		boolean isDefault = pkId == UpgradeFlowConst.DEF_OPTION_ID;
		this.getView().setEnable(!isDefault, "btn_reset");
		// 设置标题栏环境编号、环境名称
		if (!isUpgradeForm) {
			long envId = dataEntity.getLong("envid");
			setTitle(envId);
		}
	}

	/**
	 * 单据属性（字段）值变更监听事件处理
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet == null || changeSet.length == 0) {
			return;
		}
		// Only the first change entry is inspected.
		ChangeData changeData = changeSet[0];
		if (changeData == null) {
			return;
		}
		String fieldKey = e.getProperty().getName();
		Object newValue = changeData.getNewValue();
		// Two pairs are kept consistent: upgrade_metadata requires upgrade_datacenter, and
		// jar_hotswap requires upgrade_appstore. Checking a dependent checks its prerequisite, and
		// unchecking a prerequisite unchecks its dependent.
		switch (fieldKey) {
		case "upgrade_metadata":
			boolean isUpgradeMeta = (boolean) newValue;
			if (isUpgradeMeta) {
				// 选中“升级元数据”，也必须选中“升级数据中心”。
				updateValue("upgrade_datacenter", Boolean.TRUE);
			}
			break;
		case "jar_hotswap":
			boolean isJarHotSwap = (boolean) newValue;
			if (isJarHotSwap) {
				// 选中“升级JAR包（热插拔）”，也必须选中“升级应用中心”。
				updateValue("upgrade_appstore", Boolean.TRUE);
			}
			break;
		case "upgrade_appstore":
			boolean isUpgradeAppstore = (boolean) newValue;
			if (!isUpgradeAppstore) {
				// 取消选中“升级应用中心”，应取消选中“升级JAR包（热插拔）”。
				updateValue("jar_hotswap", Boolean.FALSE);
			}
			break;
		case "upgrade_datacenter":
			boolean isUpgradeDc = (boolean) newValue;
			if (!isUpgradeDc) {
				// 取消选中“升级数据中心”，应取消选中“升级元数据”。
				updateValue("upgrade_metadata", Boolean.FALSE);
			}
			break;
		case "validate_before_upgrade":
			boolean isValidateBeforeUpgrade = (boolean) newValue;
			if (!isValidateBeforeUpgrade) {
				FormUtil.showTipInOtherView(this.getView(), this.getView().getParentView(),
						"未勾选“升级前进行合法性校验”选项，将跳过第3步的升级校验。");
			}
			break;
		}
	}

	/**
	 * F7点击按钮事件处理
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldName = e.getProperty().getName();
		if (StringUtils.equals(fieldName, "datacenters")) {
			// 数据中心字段，只列出allDcIds参数中的数据中心
			String dcIds = (String) this.getView().getFormShowParameter().getCustomParam("allDcIds");
			List<Long> list = Arrays.stream(dcIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
			QFilter filter = new QFilter("id", "in", list);
			ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
			parameter.getListFilterParameter().setFilter(filter);
			parameter.setCaption("选择数据中心");
		}
	}

	/**
	 * 工具栏按钮点击动作事件处理
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String operateKey = e.getOperateKey();
		switch (operateKey) {
		case "save":
			// The parent entity decides whether save also validates and shows a notification.
			String parent = this.getView().getParentView().getEntityId();
			boolean isUpgradeForm = StringUtils.equals(parent, "mc_upgrade");
			save(isUpgradeForm);
			break;
		case "reset":
			reset();
			break;
		}
	}

	/**
	 * 初始化选中的数据中心列表
	 */
	private void initializeDatacenter() {
		this.getModel().beginInit();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// customDcIds takes precedence over allDcIds. If both are blank, the current selection is
		// left as loaded.
		String dcIds = String.valueOf(customParams.getOrDefault("customDcIds", ""));
		if (StringUtils.isBlank(dcIds)) {
			dcIds = String.valueOf(customParams.getOrDefault("allDcIds", ""));
		}
		if (StringUtils.isBlank(dcIds)) {
			this.getModel().endInit();
			return;
		}
		// The ids are parsed to Long and passed as an Object[] of primary keys for the
		// multi-select field.
		Object[] list = Arrays.stream(dcIds.split(",")).map(Long::parseLong).toArray();
		this.getModel().setValue("datacenters", list);
		// endInit must still be called on the early-return path above, so the model is never left
		// in init mode.
		this.getModel().endInit();
		this.getView().updateView("datacenters");
	}

	/**
	 * 初始化配置选项
	 */
	private void initializeConfig() {
		DynamicObject option = this.getModel().getDataEntity(true);
		// Passing the same object as source and target applies the stored JSON values onto its own
		// fields, so the controls show the saved configuration.
		updateOption(option, option);
		getView().updateView();
	}

	/**
	 * 界面标题栏中显示环境编号和环境名称
	 * 
	 * @param envId
	 *            当前操作的环境ID
	 */
	private void setTitle(long envId) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Values passed by the opener are preferred. EnvironmentService is only queried when a
		// value is blank.
		String envNumber = (String) parameter.getCustomParam("envNumber");
		if (StringUtils.isBlank(envNumber)) {
			envNumber = EnvironmentService.getEnvNumber(envId);
		}
		Label lblNumber = this.getControl("lbl_env_number");
		lblNumber.setText(envNumber);
		String envName = (String) parameter.getCustomParam("envName");
		if (StringUtils.isBlank(envName)) {
			envName = EnvironmentService.getEnvName(envId);
		}
		Label lblName = this.getControl("lbl_env_name");
		lblName.setText(envName);
	}

	/**
	 * 保存当前配置信息到mc_upgrade_option实体中，更新后同步当前表单中显示的配置信息
	 */
	private void save() {
		DynamicObject currentOption = this.getModel().getDataEntity(true);
		String config = currentOption.getString("config_tag");
		// Without a non-empty config_tag there is no list of fields to persist, so nothing is
		// saved.
		if (StringUtils.isBlank(config)) {
			return;
		}
		JSONObject configs = JSON.parseObject(config);
		if (configs == null || configs.isEmpty()) {
			return;
		}
		// 仅在数据有修改时保存
		if (this.getModel().getDataChanged()) {
			long pkId = currentOption.getLong("id");
			// The default record is shared, so edits made on it are stored in a new record
			// instead.
			if (pkId == UpgradeFlowConst.DEF_OPTION_ID) {
				// 当前为默认配置时，为该环境新建一份自定义配置
				DynamicObject customOption = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_option");
				// This cast requires the opener to pass envId as a Long custom parameter.
				long envId = (long) this.getView().getFormShowParameter().getCustomParam("envId");
				pkId = DB.genLongId("t_mc_upgrade_option");
				customOption.set("envid", envId);
				customOption.set("id", pkId);
				// Because valueExist is true, each valid config key's value is copied from the
				// form into customOption, and config_tag is rebuilt from those values.
				String[] modifyFields = updateConfig(currentOption, customOption, configs, true);
				// A non-zero pkId makes setAuditLog compare against the default record relabelled
				// with the new id and envid.
				setAuditLog(customOption, envId, pkId, modifyFields);

				// 这里调用接口直接保存的
				SaveServiceHelper.save(new DynamicObject[] { customOption });
				// Reloading onto the new id makes later saves take the else branch and update this
				// record rather than create another.
				FormUtil.reload(this.getView(), pkId);
			} else {
				// The form record already holds the edited values, so only config_tag is rebuilt
				// and the changed keys are collected.
				String[] modifyFields = updateConfig(currentOption, currentOption, configs, false);
				long envId = currentOption.getLong("envid");
				// Zero makes setAuditLog use the baseline object that MCAduitLog supplies for this
				// option.
				setAuditLog(currentOption, envId, 0, modifyFields);

				// 这里调用接口直接保存的
				SaveServiceHelper.save(new DynamicObject[] { currentOption });
			}
			this.getModel().setDataChanged(false);
		}
	}
	
	/**
	 * @param isUpgradeForm true：由升级表单（mc_upgrade）打开，false：其他情况
	 */
	private void save(boolean isUpgradeForm) {
		if (isUpgradeForm) {
			save();
		} else {
			if (!validate()) {  
				return;
			}
			save();
			this.getView().showSuccessNotification("保存成功。");
		}
	}

	/**
	 * 重置所有操作选项和相关配置项信息
	 */
	private void reset() {
		DynamicObject currentOption = this.getModel().getDataEntity(true);
		long pkId = currentOption.getLong("id");
		if (pkId == UpgradeFlowConst.DEF_OPTION_ID) {
			// 不允许重置默认配置，已经设置按钮不可操作，这里只做多一层保护
			return;
		}
		String config = currentOption.getString("config_tag");
		if (StringUtils.isBlank(config)) {
			return;
		}
		JSONObject configs = JSON.parseObject(config);
		if (configs == null || configs.isEmpty()) {
			return;
		}
		// The default record's fields are refreshed from its own config_tag before being copied,
		// so its JSON values are the ones applied.
		DynamicObject defaultOption = BusinessDataServiceHelper
				.loadSingleFromCache(UpgradeFlowConst.DEF_OPTION_ID, "mc_upgrade_option");
		// 将默认配置信息中的选项值应用到默认选项对象的字段上
		updateOption(defaultOption, defaultOption);
		// 更新默认配置项配置信息到当前配置信息中
		String[] modifyFields = updateConfig(defaultOption, currentOption, configs, true);
		getView().updateView(); // 更新界面数据绑定
		long envId = currentOption.getLong("envid");
		setAuditLog(currentOption, envId, 0, modifyFields);
		// 重新加载数据中心配置，界面选项值已修改，需要重新加载配置信息
		initializeDatacenter();
		// ✅回写修改到数据库
		SaveServiceHelper.save(new DynamicObject[] { currentOption });
		this.getModel().setDataChanged(false);
	}

	/**
	 * 用fromOption对象中的选项值，更新toOption对象中的配置选项值
	 * 
	 * @param fromOption
	 *            提供配置选项值的源选项对象
	 * @param toOption
	 *            需要被更新的目标对象
	 */
	private void updateOption(DynamicObject fromOption, DynamicObject toOption) {
		String config = fromOption.getString("config_tag");
		if (StringUtils.isBlank(config)) {
			return;
		}
		JSONObject configs = JSON.parseObject(config);
		if (configs == null || configs.isEmpty()) {
			return;
		}
		DataEntityPropertyCollection properties = toOption.getDynamicObjectType().getProperties();
		// JSON keys with no matching property are skipped. For example,
		// {"upgrade_appstore":true,"x":1} sets only upgrade_appstore when x is not a field.
		for (Map.Entry<String, Object> entry : configs.entrySet()) {
			String key = entry.getKey();
			if (properties.containsKey(key)) {
				toOption.set(key, entry.getValue());
			}
		}
	}

	/**
	 * 更新界面关联字段的值
	 * 
	 * @param key
	 *            字段编号
	 * @param value
	 *            字段的值
	 */
	private void updateValue(String key, Object value) {
		this.getModel().beginInit();
		this.getModel().setValue(key, value);
		this.getModel().endInit();
		this.getView().updateView(key);
	}

	/**
	 * 保存配置选项操作日志，审计员能知道哪个用户什么时间做了什么操作。
	 */
	private void setAuditLog(DynamicObject option, long envId, long pkId, String[] modifyFields) {
		if (modifyFields == null || modifyFields.length == 0) {
			return;
		}
		boolean fromDatabase = option.getDataEntityState().getFromDatabase();
		option.getDataEntityState().setFromDatabase(true, false); // 让修改的对象的状态是来自数据库的（因为来自界面的它就是该状态），存储的新值和原值才能进行比对
		// The first callback supplies the "before" object for the comparison. For a new record
		// this is the default record relabelled with the new id and envid; otherwise it is the
		// object passed in. In both cases its fields are filled from its own config_tag.
		MCAduitLog.customOp(new DynamicObject[] { option }, false, false, cacheObj -> {
			if (pkId != 0) {
				cacheObj = BusinessDataServiceHelper.loadSingleFromCache(UpgradeFlowConst.DEF_OPTION_ID,
						"mc_upgrade_option");
				cacheObj.set("id", pkId);
				cacheObj.set("envid", envId);
			}
			updateOption(cacheObj, cacheObj); // 注意缓存对象要更新字段值（每个字段的值），才能生成审计日志
			return cacheObj;
		}, auditLogInfo -> {
			// The log entry is filed against the environment record loaded by envId, not against
			// the option record.
			DynamicObject cluster = BusinessDataServiceHelper.loadSingleFromCache(envId, "mc_environment_entity");
			// 根据主键获取单据编号
			String bizNumber = cluster.getDataEntityType().getName();
			MainEntityType entityType = EntityMetadataCache.getDataEntityTypeNoCache(bizNumber);
			auditLogInfo.setBizobjnumber(bizNumber);
			auditLogInfo.setBizobjname(entityType.getDisplayName().toString());
			auditLogInfo.setModifybillid(String.valueOf(cluster.getPkValue()));
			auditLogInfo.setModifybillno(BizModifyDirtyManager.getBillNo(cluster));

			return auditLogInfo;
		}, modifyFields);
		option.getDataEntityState().setFromDatabase(fromDatabase, false); // 恢复状态，不然保存时根据这个状态判断数据操作类型（新增或修改）,不然保存时拿不到Id值，更新不了选项值
	}

	/**
	 * 保存前，校验选项信息是否合法。
	 *
	 * @return 返回true，表示通过校验；返回false，表示校验不通过。
	 */
	private boolean validate() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		return UpgradeOptionHelper.validate(this.getView(), dataEntity);
	}

	/**
	 * 根据关键字将源处理选项值更新到新的配置信息中，生成新配置信息和有过修改过的配置信息的集合
	 * 
	 * @return 有过修改过的配置信息的集合
	 */
	private String[] updateConfig(DynamicObject oldOption, DynamicObject newOption, JSONObject configs,
			boolean valueExist) {
		// Valid keys are those defined on the source's type. The caller passes the config JSON,
		// which is used only for its keys and the old values.
		DataEntityPropertyCollection properties = oldOption.getDynamicObjectType().getProperties();
		JSONObject newConfigs = new JSONObject(); // 重新生成配置字符串，筛选掉无效的配置项
		List<String> modifyFields = new ArrayList<>(configs.size());
		for (Map.Entry<String, Object> entry : configs.entrySet()) {
			String key = entry.getKey();
			if (!properties.containsKey(key)) {
				continue;
			}
			// The source is the current form record on save, and the default record on reset.
			Object value = oldOption.get(key); // 应用最新的配置值。
			newConfigs.put(key, value);
			if (valueExist) {
				newOption.set(key, value);// 应用最新的配置值。
			}
			// 与原配置值不同的记为修改字段
			String oldValue = configs.getString(key);
			// Values are compared as strings. For example, stored "true" against Boolean.TRUE is
			// equal and not logged, while stored "false" against true is recorded as modified.
			if (!StringUtils.equals(String.valueOf(value), oldValue)) {
				modifyFields.add(key);
			}
		}
		// config_tag is always rewritten, keeping only valid keys with the source's values.
		newOption.set("config_tag", JSON.toJSONString(newConfigs));

		return modifyFields.toArray(new String[0]);
	}
}
