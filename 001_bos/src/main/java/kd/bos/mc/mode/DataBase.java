/*
 * Describes a database used by the platform. It holds its id, name, instance, data center,
 * connection pool defaults, load factor, the account ids and ID ranges assigned to it, and its
 * read-only, blue-green and archive flags. It also tracks initialization progress through a
 * status, the table being initialized and the row reached in that table. The list fields are
 * copied on the way in and out, so callers cannot change the stored lists.
 */
package kd.bos.mc.mode;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.util.StringUtils;

/**
 * 数据库实体
 *
 */

public class DataBase implements Serializable {
	// 主键ID
	private long dbId;
	// 数据库名
	private String dbName;
	// 数据库实例ID
	private String dbinstance;
	// 默认连接属性
	private String defaultproperties;
	// 负载因子
	private String loadfactor;
	// 当前使用ID区间list
	private List<Long> splitList;
	// 当前使用账套ID集合
	private List<String> ids = new ArrayList<>();
	// 是否只读库
	private boolean readOnly;
	// 蓝绿库
	private boolean blueGreen;
	// 归档数据库，默认false
	private boolean archiveDb = false;
	// 历史库是否已经存在
	private boolean exist = false;
	// 库初始化的状态
	private String status = String.valueOf(0);
	// 当前正在初始化的表
	private String currentEntry;
	// 初始化到当前表的第几行
	private int rowInEntry = 0;
	// 数据中心ID
	private long dcId;

	private boolean finished = false;

	/**
	 * These pool sizes and the wait value are written as JSON into defaultproperties by the
	 * no-argument constructor only.
	 */
	private static final int DEFAULT_POOL_INITIAL_SIZE = 16;
	private static final int DEFAULT_POOL_MAX_IDLE = 16;
	private static final int DEFAULT_POOL_MIN_IDLE = 8;
	private static final int DEFAULT_POOL_MAX_ACTIVE = 200;
	private static final int DEFAULT_POOL_MAX_WAIT = 6000;

	/**
	 * Builds defaultproperties as a JSON object with the keys poolInitialSize 16, poolMaxIdle 16,
	 * poolMinIdle 8, poolMaxActive 200 and poolMaxWait 6000, and sets loadfactor to "0".
	 */
	public DataBase() {
		JSONObject defaultProperties = new JSONObject();
		defaultProperties.put("poolInitialSize", DEFAULT_POOL_INITIAL_SIZE);
		defaultProperties.put("poolMaxIdle", DEFAULT_POOL_MAX_IDLE);
		defaultProperties.put("poolMinIdle", DEFAULT_POOL_MIN_IDLE);
		defaultProperties.put("poolMaxActive", DEFAULT_POOL_MAX_ACTIVE);
		defaultProperties.put("poolMaxWait", DEFAULT_POOL_MAX_WAIT);
		this.defaultproperties = defaultProperties.toJSONString();
		this.loadfactor = String.valueOf(0);
	}

	/**
	 * This constructor leaves defaultproperties and loadfactor null. status is still "0" and ids
	 * is still an empty list, from the field initializers.
	 */
	public DataBase(long dbId, String dbinstance, String currentEntry, int rowInEntry) {
		this.dbId = dbId;
		this.dbinstance = dbinstance;
		this.currentEntry = currentEntry;
		this.rowInEntry = rowInEntry;
	}

	public long getDbId() {
		return dbId;
	}

	public void setDbId(long id) {
		this.dbId = id;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isBlueGreen() {
		return blueGreen;
	}

	public void setBlueGreen(boolean blueGreen) {
		this.blueGreen = blueGreen;
	}

	public boolean isArchiveDb() {
		return archiveDb;
	}

	public void setArchiveDb(boolean archiveDb) {
		this.archiveDb = archiveDb;
	}

	public List<String> getIds() {
		// Returns a copy, so adding to the result does not change this object.
		return Objects.isNull(ids) ? null : new ArrayList<>(ids);
	}

	public void setIds(List<String> ids) {
		// A null argument is ignored and the previous list is kept.
		if (Objects.nonNull(ids))
			this.ids = new ArrayList<>(ids);
	}

	public void setIdsByStr(String idStr) {
		// A null or empty string is ignored. Otherwise the string is split on commas, so "1,,2"
		// gives ["1", "", "2"], and a trailing comma as in "1,2," gives ["1", "2"]. The fixed-size
		// list is stored directly, but getIds hands out copies.
		if (StringUtils.isEmpty(idStr))
			return;
		this.ids = Arrays.asList(idStr.split(","));
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbinstance() {
		return dbinstance;
	}

	public void setDbinstance(String dbinstance) {
		this.dbinstance = dbinstance;
	}

	/**
	 * There is no setter, so this value is null unless the no-argument constructor built it.
	 */
	public String getDefaultproperties() {
		return defaultproperties;
	}

	public String getLoadfactor() {
		return loadfactor;
	}

	public void setLoadfactor(String loadfactor) {
		this.loadfactor = loadfactor;
	}

	public List<Long> getSplitList() {
		// Stays null until setSplitList receives a non-null list; otherwise a copy is returned.
		return Objects.isNull(splitList) ? null : new ArrayList<>(splitList);
	}

	public void setSplitList(List<Long> splitList) {
		// A null argument is ignored and any previous ranges are kept.
		if (Objects.nonNull(splitList))
			this.splitList = new ArrayList<>(splitList);
	}

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		// The status is a free string; both constructors start it at "0".
		this.status = status;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public String getCurrentEntry() {
		return currentEntry;
	}

	public void setCurrentEntry(String currentEntry) {
		this.currentEntry = currentEntry;
	}

	public int getRowInEntry() {
		return rowInEntry;
	}

	public void setRowInEntry(int rowInEntry) {
		this.rowInEntry = rowInEntry;
	}

	public long getDcId() {
		return dcId;
	}

	public void setDcId(long dcId) {
		this.dcId = dcId;
	}

}
