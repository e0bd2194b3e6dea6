/*
 * Drives the tenant edit form: its header fields, a data-center panel (entryentity), a language
 * entry and a tenant-level configuration entry (entryentity1). Binding hooks clear or seed fields
 * for new tenants, reload the data-center rows and hide or disable the buttons in BUTTONS by guest
 * status and permission. Clicks and operations either act at once or open a child form or confirm
 * box, whose results come back through closedCallBack and confirmCallBack keyed by the same button
 * constants. A pending data-center move is kept as JSON in the page cache between those two
 * callbacks. Saving validates the form, then saves the tenant, pushes its config to ZooKeeper and
 * saves data-center enable states inside one new transaction.
 */
package kd.bos.mc.tenant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.auditlog.BizModifyDirtyManager;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.resource.ESBusinessPlugin;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.LicenseGroupService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.LanguagePusher;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * 租户核心表单
 *
 */
public class MCTenantFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
	/**
	 * 租户信息数据中心分录标识.
	 */
	private static final String MAIN_LIST = "entryentity";
	/**
	 * 复制按钮标识.
	 */
	private static final String BUTTON_COPY = "buttoncopy";
	/**
	 * 删除按钮标识.
	 */
	private static final String BUTTON_DEL = "buttondel1";
	/**
	 * 迁移按钮标识
	 */
	private static final String BUTTON_MOVE = "buttonmove";
	/**
	 * 新增数据中心（标签）按钮标识.
	 */
	private static final String BUTTON_LABEL_ADD = "label_add";
	/**
	 * 新增数据中心（图标）按钮标识.
	 */
	private static final String BUTTON_IMAGE_ADD = "image_add";
	/**
	 * 新增数据中心（面板）按钮标识.
	 */
	private static final String BUTTON_PANEL_ADD = "panel_add";
	/**
	 * 保存按钮标识.
	 */
	private static final String BUTTON_BAR_SAVE = "bar_save";
	/**
	 * 同步组织数据按钮标识
	 */
	private static final String BUTTON_SYNC = "sync";
	/**
	 * 业务ES按钮
	 */
	private static final String BUTTON_ES_BIZ = "esbiz";
	/**
	 * 分录标识
	 */
	private static final String DC_ENTRY = "cardentryrowap";
	/**
	 * 面板
	 */
	private static final String TB_MAIN = "tbmain";
	/**
	 * 添加语种按钮。
	 */
	private static final String BUTTON_ADD_LANG = "addLanguage";
	/**
	 * 删除语种按钮。
	 */
	private static final String BUTTON_DEL_LANG = "delLanguage";
	/**
	 * 设为默认语种按钮。
	 */
	private static final String BUTTON_SET_LANG_DEF = "setDefault";
	/**
	 * 同步语种到所有数据中心按钮。
	 */
	private static final String BUTTON_SYNC_LANG = "syncToDataCenter";
	/**
	 * 添加配置项按钮
	 */
	private static final String BUTTON_ADD_TENANT_CONF = "addTenantConf";
	/**
	 * 删除配置项按钮
	 */
	private static final String BUTTON_DEL_TENANT_CONF = "deleteTenantConf";
	/**
	 * 租户级别配置项分录
	 */
	private static final String ENTRY_TENANT_CONF = "entryentity1";
	/**
	 * 配置项key
	 */
	private static final String CONF_KEY = "key";
	/**
	 * 配置项value
	 */
	private static final String CONF_VALUE = "value";
	/**
	 * 文本类型的value
	 */
	private static final String CONF_VALUE_TAG = "value_tag";
	/**
	 * 监控字段
	 */
	private static final String[] monitorFields = new String[]{"billno", "name", "domainname", "timezone", "language",
			"licensesource", "joinimprovement", "synchronized", "signature", "prodinstcode", "cluster", "licensenum",
			"datacenternum", "languageentry.langnumber", "languageentry.langname", "languageentry.langid",
			"languageentry.isdefault",
			"entryentity1.key", "entryentity1.value_tag"};

	/**
	 * Buttons that afterBindData hides for guests and enables or disables as a group from the
	 * tenant-modify permission.
	 */
	private static final String[] BUTTONS = new String[]{BUTTON_BAR_SAVE, BUTTON_DEL, BUTTON_COPY, BUTTON_SYNC,
			BUTTON_ES_BIZ, BUTTON_ADD_LANG, BUTTON_DEL_LANG, BUTTON_SET_LANG_DEF, BUTTON_SYNC_LANG,
			BUTTON_ADD_TENANT_CONF, BUTTON_DEL_TENANT_CONF};
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerBuilder.gotLogger(MCTenantFormPlugin.class);
	/**
	 * 权限和按钮关系
	 */
	private static final Map<String, String[]> PERM_KEY_MAP = new HashMap<>();

	static {
		// Maps a permission code to the buttons it re-shows for normal users; only TENANT_MODIFY
		// is registered, and it re-shows just the save button.
		PERM_KEY_MAP.put(PermType.TENANT_MODIFY.getCode(), new String[]{BUTTON_BAR_SAVE});
	}

	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners(TB_MAIN);
		// DC_ENTRY and the add and move buttons get click listeners here; the add buttons whose
		// keys only start with label_add or image_add are built as controls in onGetControl.
		addClickListeners(DC_ENTRY, BUTTON_COPY, BUTTON_DEL, BUTTON_MOVE, BUTTON_IMAGE_ADD, BUTTON_LABEL_ADD,
				BUTTON_PANEL_ADD);
		((EntryGrid) getControl(MAIN_LIST)).addRowClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		Long id = (Long) getModel().getDataEntity().getPkValue();
		// A primary key of 0 marks an unsaved tenant, so values copied into the new form must not
		// carry a signature or product instance code into saveTenantData.
		if (id == 0) {
			// 新建的租户，签名和产品实例编码都为NULL
			getModel().setValue("signature", null);
			getModel().setValue("prodinstcode", null);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		String title = (String) getModel().getValue("billno");
		if (StringUtils.isNotEmpty(title)) {
			MainPageUtils.setFormTitle(getView(), title);
		}
		loadDataCenterData();

		// 游客不能操作
		boolean guestUser = UserUtils.isGuestUser();
		// Hidden and not just disabled, so guests cannot even see the cluster, the time zone or
		// any action button.
		getView().setVisible(!guestUser, "timezone", "cluster");
		getView().setVisible(!guestUser, BUTTONS);
		// 操作权限
		getView().setEnable(PermissionServiceHelper.tenantModify(), BUTTONS);
		// For normal users the save button is hidden first and then shown again only when their
		// permission detail holds a code in PERM_KEY_MAP; reversing these two steps would leave
		// save hidden for everyone.
		if (UserUtils.isNormalUser()) {
			getView().setVisible(Boolean.FALSE, BUTTON_BAR_SAVE);
			List<String> permDetail = PermissionServiceHelper.getTenantPermDetail();
			List<String[]> collect = PERM_KEY_MAP.entrySet().stream()
					.filter(es -> permDetail.contains(es.getKey()))
					.map(Map.Entry::getValue)
					.collect(Collectors.toList());
			collect.forEach(s -> getView().setVisible(Boolean.TRUE, s));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The tab panel stays hidden until the first successful save, when saveAllData shows it
		// again.
		getView().setVisible(Boolean.FALSE, "tabap");
		DynamicObject language = (DynamicObject) getModel().getValue("language");
		if (Objects.isNull(language)) {
			return;
		}
		DynamicObjectCollection entry = getModel().getEntryEntity("languageentry");
		DynamicObject data = entry.addNew();
		data.set("langnumber", language.get("number"));
		data.set("langname", language.get("name"));
		data.set("langid", language.get("id"));
		// Seeds the single language row from the header language and marks it default, so a new
		// tenant always starts with exactly one default language when a header language is set.
		data.set("isdefault", "1");
		data.set("seq", 1L);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String key = args.getOperateKey();
		// Language cases compare against lower-case operation keys, which are not the camel-case
		// control keys used in the constants.
		switch (key) {
			case BUTTON_SYNC:
				try {
					// getSelectedDcValue throws when zero or several rows are ticked, and its
					// message is shown as the tip below.
					String dcName = (String) getSelectedDcValue("dcname");
					getView().showConfirm(String.format("将向数据中心[%s]同步组织数据，请确认", dcName), MessageBoxOptions.YesNo,
							new ConfirmCallBackListener(key));
				} catch (Exception ex) {
					// 未选中或选中多条
					getView().showTipNotification(ex.getMessage());
				}
				break;
			case BUTTON_ES_BIZ:
				try {
					// The dcdomain column holds the data-center id, so it is parsed as a long
					// before the enable check.
					Object centerId = getSelectedDcValue("dcdomain");
					if (Objects.isNull(centerId)) {
						throw new Exception("数据中心ID不存在，请重试");
					}
					long dcId = Long.parseLong(centerId.toString());
					boolean enable = DataCenterService.getDataCenterEnable(dcId);
					if (!enable) {
						throw new Exception("请先启用该数据中心，再执行操作。");
					}
					showESBusiness(dcId);
				} catch (Exception ex) {
					// 未选中或选中多条
					getView().showTipNotification(ex.getMessage());
				}
				break;
			// The picked languages come back through closedCallBack under BUTTON_ADD_LANG.
			case "addlanguage":
				showLanguageForm();
				break;
			case "dellanguage": {
				int row = getModel().getEntryCurrentRowIndex("languageentry");
				if (row < 0) {
					getView().showTipNotification("请选择要删除的语种");
					return;
				}
				// The focused row's default flag is unboxed here; the default language can never
				// be removed, only moved to another row with setdefault.
				Boolean isDefault = (Boolean) getModel().getValue("isdefault", row);
				if (isDefault) {
					getView().showTipNotification("默认语种不能删除。");
					return;
				}
				getModel().deleteEntryRow("languageentry", row);
			}
			break;
			case "setdefault": {
				int row = getModel().getEntryCurrentRowIndex("languageentry");
				if (row < 0) {
					getView().showTipNotification("请选择一个语种。", 3000);
					return;
				}
				int rowCount = getModel().getEntryRowCount("languageentry");
				// Writes the flag for every row so exactly one stays default; with three rows and
				// row 1 focused the flags become false, true, false.
				for (int i = 0; i < rowCount; i++) {
					getModel().setValue("isdefault", i == row, i);
				}
			}
			break;
			case "synctodatacenter":
				syncLanguage();
				break;
			default:
				break;
		}
	}

	/**
	 * 加载租户支持的语种，用于新建等界面。
	 */
	private void loadLanguageData() {
		// Runs only when the entry is empty, so rows already in the form are never duplicated.
		int count = getModel().getEntryRowCount("languageentry");
		if (count > 0) {
			return;
		}
		// Reads the persisted tenant, so it only works after the tenant row exists; the copied
		// rows carry number, name and id but not the default flag.
		DynamicObject tenant = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), "mc_tenants");
		DynamicObjectCollection languages = tenant.getDynamicObjectCollection("languageentry");
		for (DynamicObject lan : languages) {
			int row = getModel().createNewEntryRow("languageentry");
			getModel().setValue("langnumber", lan.get("langnumber"), row);
			getModel().setValue("langname", lan.get("langname"), row);
			getModel().setValue("langid", lan.get("langid"), row);
		}
	}

	/**
	 * 加载数据中心到面板.
	 */
	private void loadDataCenterData() {

		int rowCount = getModel().getEntryRowCount(MAIN_LIST);
		// Always deletes row 0, because each deletion shifts the remaining rows up; deleting row i
		// would skip every second row.
		for (int i = 0; i < rowCount; i++) {
			getModel().deleteEntryRow(MAIN_LIST, 0);
		}
		Object id = getModel().getValue("id");
		if (Objects.isNull(id) || (Long) id == 0) {
			return;
		}
		// An unsaved tenant (id null or 0) leaves the panel empty; otherwise each data center gets
		// a row, and the dirty flag is reset afterwards so the reload alone does not mark the form
		// as changed.
		DynamicObject[] dcs = DataCenterService.getDataCenters4Tenant(Long.parseLong(id.toString()));
		for (DynamicObject dc : dcs) {
			int row = getModel().createNewEntryRow(MAIN_LIST);
			getModel().setValue("dcname", dc.get("name"), row);
			getModel().setValue("isenable", dc.get("enable"), row);
			getModel().setValue("dcdomain", dc.get("id"), row);
		}

		// 更新后，是否已修改设为false
		getModel().setDataChanged(false);

	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		// Only double clicks on the data-center grid open the dialog, in edit mode with that row's
		// id.
		String key = ((Control) evt.getSource()).getKey();
		if (!MAIN_LIST.equals(key)) {
			return;
		}
		Object dcId = getModel().getValue("dcdomain", evt.getRow());
		if (Objects.isNull(dcId)) {
			getView().showErrorNotification("数据中心ID不存在，无法进行编辑。");
			return;
		}
		showDataCenterForm(Long.valueOf(dcId.toString()));
	}

	/**
	 * 添加点击事件
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		// Prefix matching lets dynamically keyed add controls, such as a key with a suffix, still
		// route their clicks to this plugin.
		if (!key.startsWith(BUTTON_LABEL_ADD) && !key.startsWith(BUTTON_IMAGE_ADD)) {
			return;
		}
		Button button = new Button();
		button.setKey(key);
		button.setView(getView());
		button.addClickListener(this);
		e.setControl(button);
	}

	@Override
	public void click(EventObject evt) {
		// 如果是游客，不允许继续
		if (UserUtils.isGuestUser()) {
			// Every click handled here is gated first by guest status and then by the
			// tenant-modify permission.
			getView().showTipNotification("游客身份不能进行操作。", 3000);
			return;
		}
		if (!PermissionServiceHelper.tenantModify()) {
			getView().showTipNotification("当前账号无该租户操作权限");
			return;
		}

		Control source = (Control) evt.getSource();
		String itemKey = source.getKey();
		switch (itemKey) {
			case BUTTON_LABEL_ADD:
			case BUTTON_IMAGE_ADD:
			case BUTTON_PANEL_ADD:
				// All three add controls open the same dialog without an id, which means create
				// mode.
				showDataCenterForm(null);
				break;
			case BUTTON_DEL: {
				// getCurrentDcId returns 0 after showing its own tip, so each branch just stops on
				// 0.
				long dcId = getCurrentDcId();
				if (dcId == 0) {
					return;
				}
				DynamicObject dcQuery = DataCenterService.getDataCenter(dcId);
				boolean isEnable = dcQuery.getBoolean("enable");
				// Only a disabled data center may be deleted; the real deletion waits for the Yes
				// answer in confirmCallBack.
				if (isEnable) {
					getView().showTipNotification("当前数据中心已经启用，无法删除。");
				} else {
					getView().showConfirm("确定要删除数据中心吗？", MessageBoxOptions.YesNo,
							new ConfirmCallBackListener(BUTTON_DEL, this));
				}
			}
			break;
			case BUTTON_COPY: {
				long dcId = getCurrentDcId();
				if (dcId == 0) {
					return;
				}
				DataCenter dc = DataCenterService.getDataCenterById(dcId);
				if (Objects.isNull(dc)) {
					getView().showTipNotification("数据中心不存在。", 3000);
					return;
				}

				// The copy code is the source code plus "_copy", so "dc01" gives "dc01_copy"; a
				// second copy is refused by the existence check, and a 56-character code gives 61
				// characters and is refused by the 60-character limit.
				String copyCode = dc.getCode() + "_copy";
				boolean isExistSameOrgNum = DataCenterService.isExistNumber(copyCode, dc.getTenantId());
				if (isExistSameOrgNum) {
					getView().showTipNotification("当前数据中心已被复制，请勿重复操作。");
					return;
				}
				if (copyCode.length() > 60) {
					getView().showTipNotification("复制生成的编码超出长度限制，请先修改当前数据中心编码。");
					return;
				}

				BGUtils.copyDataCenter(dc);

				// Reloads the panel so the new copy shows up as a row straight away.
				loadDataCenterData();
				getView().showSuccessNotification("数据中心复制成功。");
				Tools.addLog("mc_tenants", "数据中心复制",
						"数据中心[" + dc.getDcName() + "]复制成功。");
			}
			break;
			case BUTTON_MOVE: {
				// Moving a data center to another tenant is limited to administrators; the target
				// tenant is picked in showTenantForm.
				if (!UserUtils.isAdmin()) {
					getView().showTipNotification("非管理员无法执行该操作。");
					return;
				}
				showTenantForm();
			}
			break;
			default:
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Any answer other than Yes ends the callback with no effect.
		if (MessageBoxResult.Yes != evt.getResult()) {
			return;
		}

		switch (evt.getCallBackId()) {
			case BUTTON_SYNC:
				DataCenter dc;
				try {
					// Reads the ticked row again at confirm time, so a selection change while the
					// box was open is caught by the same exceptions.
					dc = DataCenterService.getDataCenterById(Long.parseLong(getSelectedDcValue("dcdomain").toString()));
				} catch (Exception ex) {
					getView().showTipNotification(ex.getMessage());
					break;
				}
				FormShowParameter fsp = SyncDataCenterUpdater.getShowParameter("exeSynchronization", dc, this);
				getView().showForm(fsp);
				break;
			case BUTTON_DEL: {
				// Uses the focused row, as the click branch did; the upgrade check needs the
				// tenant's cluster and is skipped when no cluster is set.
				long dcId = getCurrentDcId();
				if (dcId == 0) {
					return;
				}
				// 租户级别判断是否正处于升级状态 是：无法删除 否：删除
				Object cluster = getModel().getValue("cluster");
				if (Objects.nonNull(cluster) &&
						UpgradeUtil.isUpdating((Long) ((DynamicObject) cluster).getPkValue(), dcId)) {
					getView().showErrorNotification("当前数据中心正在升级，无法删除。");
					return;
				}
				// 当数据中心未启用
				// 1.先执行删除库
				deleteDBDataCenter(dcId);
				// 2.删除面板
				loadDataCenterData();
			}
			break;
			case BUTTON_MOVE: {
				// The JSON was written by closedCallBack under BUTTON_MOVE; an empty cache means
				// the move cannot go on, so nothing is changed.
				String json = getPageCache().get(BUTTON_MOVE);
				if (StringUtils.isEmpty(json)) {
					getView().showErrorNotification("数据中心迁移失败：页面缓存已失效，请重试。");
					return;
				}
				JSONObject cache = JSONObject.parseObject(json);
				// Reassigns the data center to the target tenant, logs it and reloads the panel,
				// where the moved row no longer appears.
				DataCenterService.updateTenantId(cache.getLong("dcId"), cache.getLong("tenantId"));
				String dcName = cache.getString("dcName");
				String tenantNumber = cache.getString("tenantNumber");
				Tools.addLog("mc_datacenter_entity", "数据中心迁移",
						String.format("数据中心[%s]已迁移至租户[%s]", dcName, tenantNumber));

				loadDataCenterData();
				getView().showSuccessNotification(String.format("数据中心[%s]成功迁移至租户[%s]，请重新发布相关集群。", dcName,
						tenantNumber));
			}
			break;
			default:
				break;
		}
	}

	/**
	 * 数据中心新增.
	 */
	private void showDataCenterForm(Long dcId) {

		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("mc_datacenter_dialog");
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		// The dialog gets this tenant's key and, only for edits, the data-center id; its close
		// callback always uses BUTTON_LABEL_ADD, so closedCallBack reloads the panel whichever
		// button opened it.
		lsp.setCustomParam("tenantId", getModel().getDataEntity().getPkValue());
		if (Objects.nonNull(dcId)) {
			lsp.setCustomParam("dcId", dcId);
		}

		lsp.setCaption("");
		lsp.setCloseCallBack(new CloseCallBack(MCTenantFormPlugin.this, BUTTON_LABEL_ADD));
		getView().showForm(lsp);
	}

	private void showLanguageForm() {
		ListShowParameter lsp = ShowFormHelper.createShowListForm("inte_language", true, 2);
		DynamicObjectCollection langEntry = this.getModel().getEntryEntity("languageentry");
		// Excludes language ids already in the entry, so the list offers only enabled, supported
		// languages the tenant does not have yet.
		Object[] ids = langEntry.stream().map(l -> l.getLong("langid")).toArray();
		ListFilterParameter filters = lsp.getListFilterParameter();
		filters.getQFilters().add(new QFilter("id", "not in", ids));
		filters.getQFilters().add(new QFilter("enable", "=", true));
		filters.getQFilters().add(new QFilter("number", "in", LanguageService.SUPPORTED_LANGUAGES));
		lsp.setListFilterParameter(filters);
		lsp.setFormId("bos_listf7");
		lsp.setCloseCallBack(new CloseCallBack(MCTenantFormPlugin.this, BUTTON_ADD_LANG));
		this.getView().showForm(lsp);
	}

	/**
	 * 显示租户选择页面
	 */
	private void showTenantForm() {
		ListShowParameter lsp = ShowFormHelper.createShowListForm("mc_tenants", true);
		lsp.setCaption("请选择租户");
		ListFilterParameter lfp = new ListFilterParameter();
		List<QFilter> filters = new ArrayList<>();
		// The current tenant is left out, so a data center cannot be moved onto its own tenant;
		// selection is single so closedCallBack reads only the first row.
		filters.add(new QFilter("id", "!=", getModel().getValue("id")));
		lfp.setQFilters(filters);
		lsp.setListFilterParameter(lfp);
		lsp.setMultiSelect(false);
		lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), BUTTON_MOVE));
		getView().showForm(lsp);
	}

	/**
	 * 获取当前租户
	 *
	 * @return 租户实体，如果返回NULL代表未保存数据，需提示。
	 */
	private Tenant getCurrentTenant() {
		// Looks the tenant up by the model's id; a null result means the tenant has not been saved
		// yet.
		Long tenantId = (Long) getModel().getValue("id");
		return TenantService.getTenantByTenantID(tenantId);
	}

	/**
	 * 获取当前行的数据中心ID.
	 *
	 * @return 数据中心ID，不存在时返回0
	 */
	private long getCurrentDcId() {
		// Uses the grid's focused row, not the ticked rows, so it works on whichever row was
		// clicked last.
		Object value = getCurrentDcValue("dcdomain");
		if (Objects.isNull(value)) {
			getView().showTipNotification("数据中心ID不存在。");
			return 0;
		}
		return Long.parseLong(value.toString());
	}

	private Object getCurrentDcValue(String fieldName) {
		EntryGrid eg = (EntryGrid) getView().getControl(MAIN_LIST);
		// A negative focus row means no row has focus, and null is returned for the caller to
		// handle.
		int row = eg.getEntryState().getFocusRow();
		if (row < 0) {
			return null;
		}
		return getModel().getValue(fieldName, row);
	}

	private Object getSelectedDcValue(String fieldName) throws Exception {
		EntryGrid eg = (EntryGrid) getView().getControl(MAIN_LIST);
		// Exactly one ticked row is required; both failure cases throw with a user-facing message
		// that callers show as a tip.
		int[] selectedRows = eg.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {
			throw new Exception("请先选中一个数据中心");
		} else if (selectedRows.length > 1) {
			throw new Exception("无法同时操作多个数据中心");
		}
		int row = selectedRows[0];
		return getModel().getValue(fieldName, row);
	}

	/**
	 * 删除数据库中数据中心的数据.
	 */
	private void deleteDBDataCenter(Long centerId) {
		// An empty message from the service means success; any other text is the failure reason
		// shown in the error box.
		String msg = DataCenterService.deleteDBDataCenterById(centerId);
		if (StringUtils.isEmpty(msg)) {
			getView().showSuccessNotification(String.format("删除数据中心[%s]成功。", centerId));
		} else {
			getView().showErrMessage(String.format("删除数据中心[%s]失败：%s。", centerId, msg), "");
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// The toolbar save is checked against the permission again even though the button is
		// already hidden or disabled for users without it.
		if ("bar_save".equals(evt.getItemKey())) {
			boolean hasModifyPerm = PermissionServiceHelper.tenantModify();
			if (!hasModifyPerm) {
				getView().showErrorNotification("当前用户无该租户的修改权限。");
				return;
			}
			saveAllData();
		}

	}

	/**
	 * 保存租户数据
	 */
	private void saveAllData() {
		String number = (String) getModel().getValue("billno");
		String name = (String) getModel().getValue("name");
		Object cluster = getModel().getValue("cluster");
		Object timezone = getModel().getValue("timezone");
		// Checks run cheapest first and each returns with a tip: required fields, unique tenant
		// code, duplicate config keys, then language licenses.
		if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
			getView().showTipNotification("租户编码或企业名称为空，请检查。");
			return;
		}

		if (Objects.isNull(cluster)) {
			getView().showTipNotification("集群编码为空，请检查。");
			return;
		}

		if (Objects.isNull(timezone)) {
			getView().showTipNotification("时区信息为空，请检查。");
			return;
		}

		// 提前检查，提前返回
		Long id = (Long) getModel().getValue("id");
		// The current id is passed so the tenant's own code does not count as a duplicate.
		if (TenantService.isExistNumber(number, id)) {
			getView().showTipNotification("租户编码已存在，请检查。");
			return;
		}

		// 校验配置key的重复性
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_TENANT_CONF);
		String duplicateKey = checkDuplicateKey(entryEntity);
		if (StringUtils.isNotEmpty(duplicateKey)) {
			getView().showErrorNotification(String.format("配置项[%s]重复,请删除多余配置项。", duplicateKey));
			return;
		}

		if (!checkLangLicense()) {
			return;
		}

		// requiresNew runs the tenant and data-center saves in their own transaction; an exception
		// marks it for rollback before logging and showing the error.
		try (TXHandle h = TX.requiresNew()) {
			try {
				DynamicObject tenantData = saveTenantData();
				Tools.addLog("mc_tenants", "保存",
						"保存租户[" + tenantData.getString("name") + "]信息成功。");
				// The generated id is written back so later saves update this row instead of
				// inserting again, and so loadLanguageData can load the saved tenant.
				id = tenantData.getLong("id");
				getModel().setValue("id", id);

				// 保存数据中心数据
				if (saveDataCenterData(id)) {
					getView().showSuccessNotification("保存成功。");
					loadLanguageData();
					getView().setVisible(Boolean.TRUE, "tabap");

					// 更新后，是否已修改设为false
					getModel().setDataChanged(false);
				}
			} catch (Exception ex) {
				try {
					h.markRollback();
				} catch (Exception exr) {
					LOGGER.error(exr.getMessage());
				}
				LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
				Tools.addLog("mc_tenants", "保存", "保存数据错误。");
				getView().showErrMessage(String.format("保存数据错误，错误：%s ", ex.getMessage()), "");
			}
		}
	}

	/**
	 * 保存数据中心数据。
	 *
	 * @return 是否保存成功
	 */
	private boolean saveDataCenterData(long tenantId) {

		int rowCount = getModel().getEntryRowCount(MAIN_LIST);
		Map<Long, Map<String, Boolean>> statusMap = new HashMap<>(rowCount);
		Map<Long, String> dcIdNameMap = new HashMap<>(rowCount);
		// 不能启用，未初始化完成
		List<String> needEnables = new ArrayList<>(rowCount);
		// 不能禁用，正处于升级状态
		List<String> needDisables = new ArrayList<>(rowCount);
		List<String> dcNames = new ArrayList<>(rowCount);
		List<DynamicObject> dcs = new ArrayList<>(rowCount);

		for (int i = 0; i < rowCount; i++) {
			// dcdomain holds the id as a string, hence the cast and parse.
			long dcId = Long.parseLong((String) getModel().getValue("dcdomain", i));
			Boolean currentEnable = (Boolean) getModel().getValue("isenable", i);

			DynamicObject dc = DataCenterService.getDataCenter(dcId);
			boolean originEnable = dc.getBoolean("enable");
			// Records only rows whose enable flag differs from the stored one; for example stored
			// false and form true gives oldValue false and newValue true for the status log.
			if (currentEnable != originEnable) {
				Map<String, Boolean> statusChangeInfo = new HashMap<>();
				statusChangeInfo.put("oldValue", originEnable);
				statusChangeInfo.put("newValue", currentEnable);
				statusMap.put(dcId, statusChangeInfo);
			}

			String name = dc.getString("name");
			dcNames.add(name);
			dcIdNameMap.put(dcId, name);

			boolean hasSynchronized = dc.getBoolean("hasynchronized");
			// 启用了，未完成同步
			if (currentEnable && !hasSynchronized) {
				needEnables.add(name);
				// 回置
				getModel().setValue("isenable", false, i);
			}
			// 禁用了，处于升级中状态
			if (!currentEnable && UpgradeUtil.isUpdating(TenantService.getEnvironmentIdByTenantId(tenantId), dcId)) {
				needDisables.add(name);
				// 回置
				getModel().setValue("isenable", true, i);
			}

			dc.set("enable", CommonUtils.getBooleanValue(currentEnable));
			dcs.add(dc);
		}

		// Any blocked row stops the save for every data center, listing all blocked names at once,
		// before the audit log or the save.
		if (!needEnables.isEmpty()) {
			getView().showTipNotification(String.format("数据中心[%s]没有初始化完成，不能启用。", String.join(",", needEnables)));
			return false;
		}
		if (!needDisables.isEmpty()) {
			getView().showTipNotification(String.format("数据中心[%s]正在升级，不能禁用。", String.join(",", needDisables)));
			return false;
		}

		// Records an audit entry for the enable field against the owning tenant bill, filling the
		// bill number, name and id from the cached tenant.
		MCAduitLog.customOp(dcs.toArray(new DynamicObject[0]), false, true,
				null, auditLogInfo -> {
					DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache(tenantId, "mc_tenants");
					String bizNumber = tenant.getDataEntityType().getName();
					MainEntityType entityType = EntityMetadataCache.getDataEntityTypeNoCache(bizNumber);
					auditLogInfo.setBizobjnumber(bizNumber);
					auditLogInfo.setBizobjname(entityType.getDisplayName().toString());
					auditLogInfo.setModifybillid(String.valueOf(tenant.getPkValue()));
					auditLogInfo.setModifybillno(BizModifyDirtyManager.getBillNo(tenant));
					return auditLogInfo;
				},

				"enable");

		SaveServiceHelper.save(dcs.toArray(new DynamicObject[0]));
		Tools.addLog("mc_datacenter_entity", "保存",
				String.format("保存数据中心[%s]成功。", String.join(",", dcNames)));
		// Status changes are logged only after the save, with each old and new flag turned into
		// text through Constants.STATUS_DESC and the data-center id used when no name was
		// recorded.
		if (!statusMap.isEmpty()) {
			for (Map.Entry<Long, Map<String, Boolean>> entry : statusMap.entrySet()) {
				Long dcId = entry.getKey();
				Map<String, Boolean> info = entry.getValue();
				String dcName = dcIdNameMap.getOrDefault(dcId, dcId.toString());
				String msg = String.format("数据中心[%s]状态从[%s]变更为[%s]", dcName, Constants.STATUS_DESC.get(info.get("oldValue")),
						Constants.STATUS_DESC.get(info.get("newValue")));

				Tools.addLog("mc_datacenter_entity", "数据中心状态变更", msg);

			}
		}
		return true;
	}

	/**
	 * 保存租户数据.
	 *
	 * @return 租户实体
	 */
	private DynamicObject saveTenantData() {
		// 先保存数据
		String billno = (String) getModel().getValue("billno");
		Object createtime = getModel().getValue("createtime");
		String formSignature = (String) getModel().getValue("signature");
		Object idObject = getModel().getValue("id");
		// A null id counts as 0, and only an existing row in mc_tenants turns this into an update.
		long id = Objects.isNull(idObject) ? 0L : Long.parseLong(idObject.toString());
		boolean isNotNew = QueryServiceHelper.exists("mc_tenants", new QFilter[]{new QFilter("id", "=", id)});
		DynamicObject data;
		if (isNotNew) {
			// 非新增
			data = BusinessDataServiceHelper.loadSingle(id, "mc_tenants");
		} else {
			data = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
			// New tenants get a generated key, and their create time has its milliseconds dropped
			// because the database does not keep them.
			data.set("id", DB.genLongId("t_mc_tenants"));
			// 数据库不保留毫秒
			createtime = DateUtils.getDateWithoutMs((Date) createtime);
			LOGGER.info(String.format("保存创建时间：%s", createtime));
			data.set("createtime", createtime);
		}

		String currentProductCode = data.getString("prodinstcode");
		data.set("billno", billno);
		data.set("name", getModel().getValue("name"));
		data.set("domainname", getModel().getValue("domainname"));
		data.set("timezone", getModel().getValue("timezone"));
		data.set("language", getModel().getValue("language"));
		data.set("newlicense", getModel().getValue("newlicense"));
		data.set("licensesource", getModel().getValue("licensesource"));
		data.set("joinimprovement", getModel().getValue("joinimprovement"));
		data.set("modifytime", System.currentTimeMillis());

		String modelProductCode = (String) getModel().getValue("prodinstcode");
		// The synchronized flag resets to "0" unless the form's product instance code is non-empty
		// and equals the stored one; a new tenant has no stored code, so it always resets.
		boolean isSameCode = StringUtils.isNotEmpty(modelProductCode) && modelProductCode.equals(currentProductCode);
		if (!isSameCode) {
			data.set("synchronized", "0");
		}

		LOGGER.info(String.format("正在生成特征码，billno：%s，createtime：%s", billno, createtime));
		// The signature is derived from the bill number, the create time as text and the current
		// form signature, then written back to the form so later license checks use it.
		String signature =
				LicenseUtil.generateSignature(billno, String.valueOf(createtime), formSignature);
		data.set("signature", signature);

		// 要更新签名后值
		getModel().setValue("signature", signature);

		data.set("prodinstcode", getModel().getValue("prodinstcode"));
		data.set("cluster", getModel().getValue("cluster"));

		data.set("licensenum", 0);
		// The data-center count is taken from the panel rows loaded for this tenant.
		data.set("datacenternum", getModel().getEntryRowCount(MAIN_LIST));

		// 更新租户语种，先删后插
		DynamicObjectCollection coll = data.getDynamicObjectCollection("languageentry");
		// Language rows are rebuilt from the form in order, keeping their ids and numbering seq
		// from 1.
		coll.clear();
		DynamicObjectCollection entryColl = getModel().getEntryEntity("languageentry");
		long seq = 1;
		for (DynamicObject obj : entryColl) {
			DynamicObject entryObj = new DynamicObject(coll.getDynamicObjectType());
			entryObj.set("id", obj.get("id"));
			entryObj.set("langnumber", obj.get("langnumber"));
			entryObj.set("langname", obj.get("langname"));
			entryObj.set("langid", obj.get("langid"));
			entryObj.set("isdefault", obj.get("isdefault"));
			entryObj.set("seq", seq);
			coll.add(entryObj);
			seq++;
		}

		// 更新租户级别配置项
		DynamicObjectCollection entry = data.getDynamicObjectCollection(ENTRY_TENANT_CONF);
		// Keys stored before this save; after the rebuild any key still missing from the form is
		// removed from ZooKeeper.
		Set<String> removedKeys = entry.stream().map(o -> o.getString("key")).collect(Collectors.toSet());
		entry.clear();
		DynamicObjectCollection entryConf = getModel().getEntryEntity(ENTRY_TENANT_CONF);
		long confSeq = 1;
		for (Iterator<DynamicObject> iterator = entryConf.iterator(); iterator.hasNext(); ) {
			DynamicObject o = iterator.next();
			// 如果key为空，删除该行
			if (StringUtils.isEmpty(o.getString(CONF_KEY))) {
				// Rows with an empty key are also removed from the form's entry, so the config
				// sender below never sees them.
				iterator.remove();
			} else {
				DynamicObject configObj = new DynamicObject(entry.getDynamicObjectType());
				configObj.set("id", o.get("id"));
				configObj.set("key", o.getString(CONF_KEY).trim());
				// value 保存去除首尾空白的内容，value_tag 保留原始内容
				configObj.set("value", o.getString(CONF_VALUE).trim());
				configObj.set("value_tag", o.getString(CONF_VALUE));
				configObj.set("seq", confSeq);
				entry.add(configObj);
				confSeq++;
			}
		}

		// Only existing tenants push config; a new tenant has no published config yet. For example
		// stored keys {a, b} and form keys {a, c} leave {b} to delete.
		if (isNotNew) {
			long envId = ((DynamicObject) getModel().getValue("cluster")).getLong("id");
			TenantConfigSender sender = new TenantConfigSender(envId, billno, entryConf);
			sender.sendConfig();
			entry.forEach(o -> removedKeys.remove(o.getString("key")));
			deleteTenantConfig(envId, billno, removedKeys);
		}

		// 给个默认值
		data.set("billstatus", "1");
		// monitorFields lists the header and entry fields whose changes the audit log records.
		MCAduitLog.saveOp(new DynamicObject[]{data}, monitorFields);

		SaveServiceHelper.save(new DynamicObject[]{data});

		return data;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		String actionId = e.getActionId();
		switch (actionId) {
			case BUTTON_LABEL_ADD:
				loadDataCenterData();
				break;
			case BUTTON_ES_BIZ:
				// The ES dialog's return data must be a collection; closing it without one
				// publishes nothing.
				if (!(returnData instanceof DynamicObjectCollection)) {
					return;
				}
				sendESBusiness();
				break;
			case BUTTON_ADD_LANG:
				ListSelectedRowCollection selectRows = (ListSelectedRowCollection) e.getReturnData();
				if (Objects.isNull(selectRows) || selectRows.isEmpty()) {
					return;
				}
				Object[] ids = selectRows.getPrimaryKeyValues();
				DynamicObjectCollection languages = LanguageService.getLanguages(ids);
				// 需要检查添加语种是否被支持，授权情况，是否过期
				Map<String, String> langNumbs = languages.stream()
						.collect(Collectors.toMap(lang -> lang.getString("number"), lang -> lang.getString("name")));
				long tenantId = Long.parseLong(getModel().getValue("id").toString());
				String signature = (String) getModel().getValue("signature");
				Map<String, String> noGroupRightList = LanguageService.getNoGroupRightList(tenantId, signature,
						langNumbs);
				// Adding is all or nothing: one unlicensed language rejects every selected
				// language.
				if (!noGroupRightList.isEmpty()) {
					String msg = noGroupRightList.entrySet()
							.stream()
							.map(entry -> String.format("%s(%s)", entry.getValue(), entry.getKey()))
							.collect(Collectors.joining("、"));
					getView().showErrorNotification(String.format("以下语种暂无相关许可（或许可已过期），请重新设置语言：%s。", msg));
					return;
				}

				// New rows are added without a default flag, so the current default language stays
				// as it is.
				for (DynamicObject lan : languages) {
					int row = getModel().createNewEntryRow("languageentry");
					getModel().setValue("langnumber", lan.get("number"), row);
					getModel().setValue("langname", lan.get("name"), row);
					getModel().setValue("langid", lan.get("id"), row);
				}
				break;
			case BUTTON_MOVE:
				if (!(returnData instanceof ListSelectedRowCollection)) {
					return;
				}
				ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;

				if (data.isEmpty()) {
					getView().showTipNotification("未选择租户，请重新操作");
					return;
				}
				// Single selection in showTenantForm means only the first row matters.
				long targetTenantId = (long) data.get(0).getPrimaryKeyValue();
				long dcId = getCurrentDcId();
				String dcName = String.valueOf(dcId);
				try {
					// Falls back to the id as text when the focused row's name cannot be read.
					dcName = (String) getCurrentDcValue("dcname");
				} catch (Exception ex) {
					LOGGER.error(String.format("Get current dc name error: %s", ex.getClass().getName()));
				}
				String tenantNumber = TenantService.getTenantNumByTenantId(targetTenantId);
				JSONObject cache = new JSONObject();
				cache.put("dcId", dcId);
				cache.put("dcName", dcName);
				cache.put("tenantId", targetTenantId);
				cache.put("tenantNumber", tenantNumber);
				// Caches everything confirmCallBack needs, since only the callback id comes back
				// with the confirm result.
				getPageCache().put(BUTTON_MOVE, cache.toJSONString());

				getView().showConfirm(String.format(
								"确认迁移数据中心[%s]至租户[%s]？\n注：迁移后请务必重新发布集群，否则会导致该数据中心无法访问！",
								dcName, tenantNumber),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_MOVE, this));

				break;
			default:
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Mirrors each edit of the text value into value on the same row; only the first change in
		// the set is read.
		if ("value_tag".equals(name)) {
			Object newValue = e.getChangeSet()[0].getNewValue();
			int row = e.getChangeSet()[0].getRowIndex();
			getModel().setValue("value", newValue, row);
		}
	}

	/**
	 * 校验语种许可后，将租户语种同步到所有数据中心。
	 */
	private void syncLanguage() {
		// Refuses to push while any tenant language lacks a valid license, and stops quietly if
		// the tenant is not saved.
		if (!checkLangLicense()) {
			return;
		}
		Tenant tenant = getCurrentTenant();
		if (Objects.isNull(tenant)) {
			return;
		}
		LanguagePusher pusher = new LanguagePusher(tenant);
		pusher.push();
		getView().showSuccessNotification("所有数据中心同步语言成功。");
	}

	/**
	 * 删除已移除的租户配置项
	 */
	private void deleteTenantConfig(long envId, String billno, Set<String> keys) {
		// Nothing is sent when no keys were removed.
		if (keys.isEmpty()) {
			return;
		}
		try {
			DefaultZookeeperSender sender = new DefaultZookeeperSender(envId);
			for (String key : keys) {
				// Each node path is the common property path plus the bill number, an underscore
				// and the key, for example "T01_k" for bill T01 and key k.
				sender.delete(sender.getCommonPropPath() + billno + "_" + key);
			}
		} catch (Exception ex) {
			// Failures are logged and not rethrown, so a failed delete does not undo the tenant
			// save.
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
			Tools.addLog("mc_tenants", "发布租户配置", String.format("租户[%s]配置项删除失败：%s", billno, ex.getMessage()));
		}
	}

	private boolean checkLangLicense() {
		DynamicObjectCollection languages = getModel().getEntryEntity("languageentry");
		// An empty language entry passes the check.
		if (languages.isEmpty()) {
			return true;
		}

		Map<String, String> langLicMap = Constants.LANG_LIC_MAP;
		long tenantId = (Long) getModel().getValue("id");
		String signature = (String) getModel().getValue("signature");
		List<String> msg4lang = new ArrayList<>(languages.size());
		for (DynamicObject language : languages) {
			String number = language.getString("langnumber");
			String name = language.getString("langname");
			// Languages with no license group mapping, or whose group number has no id, are
			// skipped and treated as licensed.
			String groupNumber = langLicMap.get(number);
			if (StringUtils.isEmpty(groupNumber)) {
				continue;
			}
			long groupId = LicenseGroupService.getIdByNumber(groupNumber);
			if (groupId == 0) {
				continue;
			}
			boolean hasRight = LicenseService.hasGroupRight(tenantId, signature, groupId);
			if (!hasRight) {
				msg4lang.add(String.format("%s(%s)", name, number));
			}
		}
		if (msg4lang.isEmpty()) {
			return true;
		}

		// Lists every unlicensed language in one message and makes the caller abort.
		getView().showErrorNotification(String.format("以下语种暂无相关许可（或许可已过期），请重新设置语言：%s。", String.join("，", msg4lang)));
		return false;
	}

	/**
	 * 校验配置项中的重复key
	 *
	 * @return 重复key
	 */
	private String checkDuplicateKey(DynamicObjectCollection tenantConf) {
		List<String> keysList = tenantConf.stream()
				.map(o -> o.getString("key").trim())
				.collect(Collectors.toList());
		// Keys are trimmed before comparing; the disjunction of the list and its set keeps the
		// extra copies, so keys a, b, a give a.
		Set<Object> set = new HashSet<>(keysList);

		List disjunction = (List) CollectionUtils.disjunction(keysList, set);
		if (!disjunction.isEmpty()) {
			// The HashSet removes repeats when one key appears three or more times; blank keys
			// that repeat alone join to an empty string and are not reported.
			return String.join(",", new HashSet(disjunction));
		}
		return null;
	}

	private void showESBusiness(long dcId) {
		Map<String, Object> para = new HashMap<>(1);
		para.put("formId", "mc_es_biz");
		FormShowParameter fsp = FormShowParameter.createFormShowParameter(para);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// The dialog gets the data-center id; closing it with a collection returns through
		// closedCallBack under BUTTON_ES_BIZ.
		fsp.setCustomParam("dc", dcId);
		fsp.setCloseCallBack(new CloseCallBack(MCTenantFormPlugin.this, BUTTON_ES_BIZ));
		getView().showForm(fsp);
	}

	private void sendESBusiness() {
		Tenant tenant = getCurrentTenant();
		// Publishes one property for the whole tenant, named es.biz.<bill number>.properties,
		// covering every data center rather than only the one that opened the dialog.
		String zky = String.format("es.biz.%s.properties", tenant.getBillNo());

		DynamicObjectCollection dcs = DataCenterService.getDataCenterBaseInfo(tenant.getId());
		JSONArray tars = new JSONArray();
		for (DynamicObject dc : dcs) {
			long dcId = dc.getLong("id");
			JSONObject info = new JSONObject();
			info.put("dataCenterId", dcId);
			info.put("dataCenterNumber", dc.get("number"));
			info.put("dataCenterName", dc.get("name"));

			DynamicObject[] esList = ESBusinessPlugin.get(dcId);
			List<JSONObject> rs = Arrays.stream(esList).map(esObj -> {
				JSONObject json = new JSONObject();
				DynamicObject es = esObj.getDynamicObject("es");
				json.put("number", esObj.get("number"));
				json.put("host", es.getString("host"));
				json.put("port", es.getString("port"));
				json.put("userName", es.getString("username"));
				json.put("passwd", es.getString("password"));
				json.put("schema", es.getString("schema"));
				json.put("urls", es.getString("urls"));
				String params = esObj.getString("params");

				try {
					// params is stored as a JSON array of objects merged into one object, so
					// [{"a":1},{"b":2}] becomes {"a":1,"b":2}, and a later key overwrites an
					// earlier one.
					JSONArray list = JSONArray.parseArray(params);
					JSONObject r = new JSONObject(list.size());
					for (Object p : list) {
						JSONObject pa = (JSONObject) p;
						r.putAll(pa);
					}
					params = r.toJSONString();
				} catch (Exception ex) {
					// On a parse failure the raw params string is sent unchanged.
					LOGGER.error(String.format("转换业务ES参数失败：%s", ex.getMessage()));
				}

				json.put("params", params);
				return json;
			}).collect(Collectors.toList());

			info.put("esList", rs);
			tars.add(info);
		}

		try {
			Object envId = tenant.getCluster().getPkValue();
			// The environment is the tenant's cluster key; any failure is logged, recorded as a
			// data-center log and shown to the user.
			DefaultZookeeperSender sender = new DefaultZookeeperSender((long) envId);
			sender.setCommonPropData(zky, tars.toJSONString());
			getView().showSuccessNotification("业务ES配置发布成功");
		} catch (Exception ex) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
			String msg = String.format("业务ES配置发布失败：%s", ex.getMessage());
			Tools.addLog("mc_datacenter_entity", "业务ES配置", msg);
			getView().showErrorNotification(msg);
		}
	}

}
