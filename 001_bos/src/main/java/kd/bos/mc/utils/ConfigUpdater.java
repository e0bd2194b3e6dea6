/*
 * Applies configuration-item insert files shipped with a self-upgrade to the common_conf_entity
 * table. The constructor finds the conf directory under the HTTP root path, parses conf.xml into
 * the list of update files, and loads the existing non-leaf node tree into memory. run then takes
 * each file that has no record in mc_upgrade_config_record. For each item it resolves the path to
 * a parent node id, creating missing path nodes on the way, and skips keys that already exist as
 * leaves. It queues the new leaves for one batch save, records the file, and stops at the first
 * file that throws.
 */
package kd.bos.mc.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.upgrade.ConfigUtils;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.xml.conf.Config4Insert;
import kd.bos.mc.xml.conf.ConfigDetails;
import kd.bos.mc.xml.conf.ConfigItem;
import kd.bos.mc.xml.conf.ConfigList;
import kd.bos.mc.xml.conf.ConfigNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ConfigUpdater {
	private long updateId;
	private boolean win;
	private String version;
	private ConfigList configList;
	private String configRootPath;
	private UpgradeLoggerHelper loggerHelper;
	/**
	 * Cache of the non-leaf tree that maps a parent id to its children, as child number to child
	 * id. It is loaded once in initialize and extended by getParentId when it creates nodes, so
	 * later items and files in the same run reuse those nodes.
	 */
	private Map<String, Map<String, String>> currentNodeMap;
	/**
	 * Leaf records queued by setSaveList for the current file; executeFile saves them and clears
	 * the list once per file.
	 */
	private List<DynamicObject> saveList = new ArrayList<>();
	/**
	 * Counts queued leaf items across all files and is only reported in the final log line.
	 */
	private int executedCount = 0;

	private static final String CONFIG_ROOT_DIR = "conf";
	private static final String CONFIG_ROOT_XML = CONFIG_ROOT_DIR + ".xml";

	public ConfigUpdater(long envId, long updateId, String version) {
		this.updateId = updateId;
		this.version = version;
		loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.COMMON_CONF_UPDATE);
		initialize();
	}

	public ConfigList getConfigList() {
		return configList;
	}

	private void initialize() {
		// 补丁执行路径
		String patchRootPath = ConfigUtils.getHttpRootPath();
		// 读取补丁配置文件
		win = Tools.isWindowsLoaclPath(patchRootPath);
		// The separator follows the platform detected from the root path, so a Windows root such
		// as C:\patch yields C:\patch\mc-self-upgrade\conf\ and any other root yields
		// slash-separated segments.
		String fileSeparator = win ? "\\" : "/";
		configRootPath = patchRootPath + fileSeparator + "mc-self-upgrade" + fileSeparator + CONFIG_ROOT_DIR
				+ fileSeparator;
		// Null here means there is no readable conf.xml, and run treats that as nothing to do.
		configList = PatchXmlUtil.parseXml(win, configRootPath, CONFIG_ROOT_XML, ConfigList.class);
		currentNodeMap = getCurrentMap();
	}

	public boolean run() {
		// 当前无需要更新的配置项文件
		if (Objects.isNull(configList)) {
			return true;
		}

		// 当前待执行文件个数
		List<String> files = configList.getFiles();
		loggerHelper.info("当前可执行更新文件数：" + files.size());
		if (files.isEmpty()) {
			return true;
		}

		// 开始执行文件
		for (String file : files) {
			// A file is skipped when any upgrade record with the same file name exists, whatever
			// its version or upgrade id.
			if (executed(file)) {
				loggerHelper.info(String.format("文件[%s]已执行，不再重复执行！", file));
				continue;
			} else {
				loggerHelper.info(String.format("文件[%s]开始执行...", file));
			}

			try {
				// The record is written only after executeFile returns, so a failed file is tried
				// again on the next run while earlier files stay marked as done.
				executeFile(file);
				saveUpgradeRecord(file);
			} catch (Exception e) {
				loggerHelper.info(String.format("文件[%s]执行失败：%s", file, e.getMessage()));
				// Returns on the first failure and leaves later files unprocessed for this run.
				return false;
			}
		}

		loggerHelper.info(String.format("所有配置项更新文件执行完成，处理配置项：%s。", executedCount));
		return true;
	}

	private void saveUpgradeRecord(String file) {
		DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_config_record");
		data.set("upgradeid", updateId);
		data.set("upgradeversion", version);
		data.set("exectime", System.currentTimeMillis());
		data.set("filename", file);
		SaveServiceHelper.save(new DynamicObject[] { data });
	}

	private void executeFile(String filename) throws Exception {
		// 解析 xml
		ConfigDetails configDetails = PatchXmlUtil.parseXml(win, configRootPath, filename, ConfigDetails.class);
		if (Objects.isNull(configDetails)) {
			String url = configRootPath + filename;
			throw new Exception(String.format("读取失败，详情请查看日志。url：%s", url));
		}

		// 执行文件更新
		Config4Insert insertList = configDetails.getConfig4Insert();
		if (Objects.isNull(insertList)) {
			throw new Exception("无可供插入的配置项信息，请检查更新文件");
		}

		// 获取待执行操作配置项，并初始化配置项路径信息
		List<ConfigItem> insertItems = getConfigItems(insertList);
		loggerHelper.info(String.format("从文件中提取待更新配置项：%s", insertItems.size()));

		// 遍历执行操作
		for (ConfigItem item : insertItems) {
			String key = item.getKey();
			String path = item.getPath();
			if (StringUtils.isEmpty(path)) {
				loggerHelper.warn(String.format("配置项[%s]未指定路径，跳过执行", key));
				continue;
			}

			// 获取父节点id
			String parentId = getParentId(path);
			if (StringUtils.isEmpty(parentId)) {
				loggerHelper.warn(String.format("配置项[%s]无法获取路径信息，跳过执行", key));
				continue;
			}

			// 检查是否存在
			String existParentNumber = getExistParentNumber(key);
			if (StringUtils.isNotEmpty(existParentNumber)) {
				loggerHelper.warn(String.format("配置项[%s]已存在于节点[%s]下，跳过执行", key, existParentNumber));
				continue;
			}

			loggerHelper.info(String.format("插入配置项[%s]，路径[%s]", key, path));
			setSaveList(item, parentId);
		}

		// Parent nodes were already saved one by one in saveParent; only the leaves are saved
		// here, in one batch.
		SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		saveList.clear();
	}

	private List<ConfigItem> getConfigItems(Config4Insert insertList) throws Exception {
		List<ConfigItem> configItems = new ArrayList<>(16);

		List<ConfigNode> nodes = insertList.getNodes();
		if (Objects.isNull(nodes) || nodes.isEmpty()) {
			throw new Exception("无可操作的配置项节点，请检查更新文件");
		}

		for (ConfigNode node : nodes) {
			String path = node.getPath();
			List<ConfigItem> items = node.getItems();
			for (ConfigItem item : items) {
				// Each item takes the path of its enclosing node, so items under a node with path
				// a/b all get a/b. The items of all nodes are then flattened into one list.
				item.setPath(path);
			}

			configItems.addAll(items);
		}

		return configItems;
	}

	private static boolean executed(String file) {
		return QueryServiceHelper.exists("mc_upgrade_config_record", new QFilter[] { new QFilter("filename", "=", file) });
	}

	/**
	 * Returns the number of the parent of an existing leaf with this key, or an empty string when
	 * no such leaf or parent row is found. The parent field must parse as a long; otherwise
	 * NumberFormatException propagates and fails the file.
	 */
	private static String getExistParentNumber(String key) {
		DynamicObject data = QueryServiceHelper.queryOne("common_conf_entity", "parent",
				new QFilter[] { new QFilter("number", "=", key), new QFilter("isleaf", "=", "1") });
		if (Objects.isNull(data)) {
			return StringUtils.getEmpty();
		}

		String parent = data.getString("parent");
		data = QueryServiceHelper.queryOne("common_conf_entity", "number",
				new QFilter[] { new QFilter("id", "=", Long.parseLong(parent)) });
		if (Objects.isNull(data)) {
			return StringUtils.getEmpty();
		}

		return data.getString("number");
	}

	private String getParentId(String path) {
		// Empty segments from leading, trailing or doubled slashes are dropped, so "/a//b/"
		// becomes [a, b]. A path of "/" becomes an empty list, which resolves to root_id itself.
		String[] paths = path.split("/");
		List<String> numbers = new ArrayList<>(paths.length);
		for (String s : paths) {
			if (!StringUtils.isEmpty(s)) {
				numbers.add(s);
			}
		}
		return getParentId("root_id", numbers, 0);
	}

	/**
	 * Walks the path one segment per call, starting from the key root_id. For [a, b] it looks up a
	 * among the children of root_id, then b among the children of a's id, and returns b's id. A
	 * segment missing from the cache is created by saveParent and registered as a child of the
	 * current parent and as a new parent with no children.
	 */
	private String getParentId(String parentId, List<String> numbers, int idx) {
		if (idx >= numbers.size()) {
			return parentId;
		} else {
			// 获取当前节点的所有子节点
			Map<String, String> nodeMap = currentNodeMap.get(parentId);
			if (Objects.isNull(nodeMap)) {
				nodeMap = new HashMap<>();
			}

			String parentNode = numbers.get(idx);
			String nextParentId = nodeMap.get(parentNode);
			// 不存在则创建节点
			if (StringUtils.isEmpty(nextParentId)) {
				loggerHelper.info(String.format("创建父节点[%s]...", parentNode));
				nextParentId = saveParent(parentNode, parentId);
				nodeMap.put(parentNode, nextParentId);
				currentNodeMap.put(parentId, nodeMap);
				currentNodeMap.put(nextParentId, new HashMap<>());
			}

			return getParentId(nextParentId, numbers, ++idx);
		}
	}

	/**
	 * Saves a non-leaf node at once, using the number as its name with an empty value. It returns
	 * the primary key as a string so the key can serve as both a map key and a parent value.
	 */
	private static String saveParent(String number, String parentId) {
		DynamicObject data = newCommonConfData();
		data.set("number", number);
		data.set("name", number);
		data.set("value", StringUtils.getEmpty());
		data.set("parent", parentId);
		data.set("isleaf", "0");
		data.set("isencrypt", "0");
		SaveServiceHelper.save(new DynamicObject[] { data });
		return String.valueOf((Object) data.getPkValue());
	}

	private void setSaveList(ConfigItem item, String parentId) {
		String value = item.getValue();
		boolean sensitive = item.isSensitive();
		// Sensitive values are encrypted here unless the file marks them as already cipher text;
		// isencrypt records sensitivity in both cases.
		if (sensitive && !item.isCipher()) {
			value = Encrypters.encode(value);
		}

		DynamicObject data = newCommonConfData();
		data.set("number", item.getKey());
		data.set("name", item.getKey());
		data.set("value", value);
		data.set("parent", parentId);
		data.set("isleaf", "1");
		data.set("isencrypt", sensitive);
		saveList.add(data);
		executedCount++;
	}

	/**
	 * Shared defaults for new rows, with create time and modify time set to the same moment.
	 */
	private static DynamicObject newCommonConfData() {
		long now = System.currentTimeMillis();

		DynamicObject data = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
		data.set("mcuse", "0");
		data.set("inheritnature", "0");
		data.set("enable", "1");
		data.set("status", "C");
		data.set("createtime", now);
		data.set("modifytime", now);
		return data;
	}

	/**
	 * Only non-leaf rows are loaded, so the map describes path nodes; a parent id missing from the
	 * map simply has no known children yet.
	 */
	private static Map<String, Map<String, String>> getCurrentMap() {
		DynamicObjectCollection nodes = QueryServiceHelper.query("common_conf_entity", "id,number,parent",
				new QFilter[] { new QFilter("isleaf", "=", "0") });

		// 父节点id -> (子节点编码 -> 子节点id)
		Map<String, Map<String, String>> childrenMap = new HashMap<>();

		if (nodes.isEmpty()) {
			return childrenMap;
		}

		// 按父节点id对非叶子节点分组
		for (DynamicObject node : nodes) {
			String parent = node.getString("parent");
			Map<String, String> children = childrenMap.get(parent);
			if (Objects.isNull(children)) {
				children = new HashMap<>();
				childrenMap.put(parent, children);
			}
			children.put(node.getString("number"), node.getString("id"));
		}

		return childrenMap;
	}
}
