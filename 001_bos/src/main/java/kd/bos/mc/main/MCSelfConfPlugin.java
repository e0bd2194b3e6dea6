/*
 * Holds the self-configuration form that loads settings from the `mc_selfconf_entity` table and
 * from ZooKeeper nodes read through a shared `SelfZookeeperSender`, and writes them back on save.
 * When a new form is created, `afterCreateNewData` fills the model: plain settings come through
 * `getValue`, Redis and MQ values come from ZooKeeper in read-only form, and tenant database
 * details come from a JSON node. Passwords are masked as `******` for display. On save,
 * `itemClick` first writes the MC service URL both locally and to the shared common configuration,
 * then persists each field through `updateConf`, and finally pushes attachment settings back to
 * ZooKeeper.
 */
package kd.bos.mc.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCDBType;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.utils.zookeeper.SelfZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * mc自配置插件
 */
public class MCSelfConfPlugin extends AbstractFormPlugin {
	
	private final static Logger LOGGER = LoggerBuilder.gotLogger(MCSelfConfPlugin.class);
	
	/**
	 * One sender instance serves both the ZooKeeper reads when the form is filled and the
	 * ZooKeeper writes on save.
	 */
	private SelfZookeeperSender sender = SelfZookeeperSender.getInstance();
	
	/**
	 * Each key below is used both as a model field name and as the `key` column of a
	 * `mc_selfconf_entity` row.
	 */
	private static final String REDIS_HOST = "redishost";
	private static final String REDIS_PORT = "redisport";
	private static final String REDIS_USER = "redisuser";
	private static final String REDIS_PD = "redispassword";
	private static final String REDIS_MODEL = "redismodel";
	private static final String REDIS_URL = "redisurl";
	
	private static final String MQ_IP = "mqip";
	private static final String MQ_PORT = "mqport";
	private static final String MQ_USER = "mquser";
	private static final String MQ_PD = "mqpassword";
	private static final String MQ_VHOST = "mqvhost";
	
	private static final String ATTACHMENT_URL = "attachmenturl";
	private static final String ATTACHMENT_HTTP_PORT = "attachmenthttpport";
	private static final String ATTACHMENT_IP = "attachmentip";
	private static final String ATTACHMENT_TCP_PORT = "attachmenttcpport";
	
	@Override
	public void registerListener(EventObject e) {
		// Registers the toolbar so its item clicks, including `save`, reach `itemClick`.
		this.addItemClickListeners(new String[] { "toolbarap" });
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 给guest控制下保存按钮
        if (UserUtils.isGuestUser()) {
            // Guest users can view the configuration but lose the save button.
            getView().setVisible(Boolean.FALSE, new String[] { "save" });
        }
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Every `getValue` call also deletes duplicate rows for its key, so opening the form
		// cleans up duplicates.
		getModel().setValue("mcserviceurl", getValue("mcserviceurl"));
		getModel().setValue("patchwarehouseurl", getValue("patchwarehouseurl"));
		getModel().setValue("patchwarehousemachine", getValue("patchwarehousemachine"));
		getModel().setValue("patchwarehousepath", getValue("patchwarehousepath"));
		
		setRedisValueFromZK();
		setMQValueFromZK();
		
		getModel().setValue(ATTACHMENT_URL, getValue(ATTACHMENT_URL));
		getModel().setValue(ATTACHMENT_HTTP_PORT, getValue(ATTACHMENT_HTTP_PORT));
		getModel().setValue(ATTACHMENT_IP, getValue(ATTACHMENT_IP));
		getModel().setValue(ATTACHMENT_TCP_PORT, getValue(ATTACHMENT_TCP_PORT));
		getModel().setValue("tempfilecachetype", getValue("tempfilecachetype"));
		getModel().setValue("diskcachepath", getValue("diskcachepath"));
		
		getModel().setValue("mcappstoremachine", getValue("mcappstoremachine"));
		getModel().setValue("mcappstorepath", getValue("mcappstorepath"));
		getModel().setValue("mcstaticresourcemachine", getValue("mcstaticresourcemachine"));
		getModel().setValue("mcstaticresourcepath", getValue("mcstaticresourcepath"));
		
		// The step setting and `dmtimeout` get defaults only when no stored row exists, and
		// `getValue` returned null.
		getModel().setValue("mcskipstepsettings", Optional.ofNullable(getValue("mcskipstepsettings")).orElse(",1,2,3,4,"));
		getModel().setValue("dmtimeout", Optional.ofNullable(getValue("dmtimeout")).orElse("3600000"));
		
		String tenantCode = RequestContext.get().getTenantId();
		String dbKey = String.format("mc.tenant.%s.data", tenantCode);
		// For a tenant id of `t1`, the node read is the common property path followed by
		// `mc.tenant.t1.data`.
		String dbZKKey = sender.getCommonPropPath() + dbKey;
		try {
			String dbValue = sender.getData(dbZKKey);
			JSONArray jsonArray = JSON.parseArray(dbValue);
			// Only the first tenant entry and its first database instance are shown. An empty
			// array, a missing node or a parse failure falls to the catch block, and any fields
			// set before the failure keep their values.
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			// 服务器
			JSONArray dbArray = jsonObject.getJSONArray("instancelist");
			JSONObject dbObject = dbArray.getJSONObject(0);
			int dbPort = dbObject.getInteger("dbport");
			String dbUser = dbObject.getString("dbuser");
			String dbIP = dbObject.getString("dbip");
			String dbInsatnce = dbObject.getString("dbinsatnce");
			getModel().setValue("dbport",dbPort);
			getModel().setValue("dbip",dbIP);
			getModel().setValue("dbinstance",dbInsatnce);
			getModel().setValue("dbuser",dbUser);
			// The real database password is never placed in the model; only a mask is shown.
			getModel().setValue("dbpassword","******");
			int type4Login = dbObject.getIntValue("dbtype");
			// 租户数据库
			String mcDbType = jsonObject.getString("mcdbtype");
			// The displayed type depends on both the tenant's `mcdbtype` string and the instance's
			// numeric `dbtype`.
			MCDBType type = MCDBType.getByDbType(mcDbType, type4Login);
			getModel().setValue("dbtype", type.getDbName());
		}catch (Exception e1) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
			getView().showTipNotification(e1.getMessage());
		}
		
	}
	
	/**
	 * 从zk获取redis配置并显示
	 */
	private void setRedisValueFromZK() {
		String redisPropKey = sender.getCommonPropPath() + "redis.properties";
		try {
			String zkData = sender.getData(redisPropKey);
			Properties properties = new Properties();
			// The node text is parsed as Java properties, in `key=value` lines.
			properties.load(new ByteArrayInputStream(zkData.getBytes(StandardCharsets.UTF_8)));
			String serversForCache = properties.getProperty("redis.serversForCache");
			String sessionForCache = properties.getProperty("redis.serversForSession");
			// The session server list wins over the cache list whenever it is non-empty.
			String redisUrl = StringUtils.isEmpty(sessionForCache) ? serversForCache : sessionForCache;
			// 如果redisUrl为空或者无正常值就去取首次初始化值
			if (StringUtils.isEmpty(redisUrl) || redisUrl.contains("{{")) {
				//  ip：port 
				redisUrl = sender.getCommonVarData("redis.serversForSession.ip_port");
				// session的模式
				String model = sender.getCommonVarData("redis.session.mode");
				getModel().setValue(REDIS_MODEL, model);
				getModel().setValue(REDIS_URL, encryptRedisUrl(redisUrl));
			}else if (redisUrl.startsWith("redis")) {
				getModel().setValue(REDIS_MODEL, "redis");
				redisUrl = redisUrl.replaceFirst("^redis:", "");
				getModel().setValue(REDIS_URL, encryptRedisUrl(redisUrl));
			} else if (redisUrl.startsWith("cluster")) {
				getModel().setValue(REDIS_MODEL, "cluster");
				redisUrl = redisUrl.replaceFirst("^cluster:", "");
				getModel().setValue(REDIS_URL, encryptRedisUrl(redisUrl));
			} else if (redisUrl.startsWith("sentinel")) {
				getModel().setValue(REDIS_MODEL, "sentinel");
				redisUrl = redisUrl.replaceFirst("^sentinel:", "");
				getModel().setValue(REDIS_URL, encryptRedisUrl(redisUrl));
			} else {
				// Values without a known prefix are shown exactly as stored, with no masking.
				getModel().setValue(REDIS_MODEL, "redis");
				getModel().setValue(REDIS_URL, redisUrl);
			}
			// The Redis fields are display-only on this form.
			this.getView().setEnable(false, REDIS_MODEL, REDIS_URL);
		}catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			getView().showTipNotification(e.getMessage());
		}
	}
	
	/**
	 * 隐藏redis地址中的密码部分
	 */
	private String encryptRedisUrl(String redisUrl) {
		String[] parts = Optional.ofNullable(redisUrl).orElse("").split("/");
		if (parts.length > 1) {
			String redisPsd = "******";
			redisUrl = parts[0] + "/" + redisPsd;
		}
		return redisUrl;
	}
	
	/**
	 * 从zk获取mq配置并显示
	 */
	private void setMQValueFromZK() {
		String ipPath = sender.getCommonVarPath() + "mq.server.ip";
		String portPath = sender.getCommonVarPath() + "mq.server.port";
		String userPath = sender.getCommonVarPath() + "mq.server.user";
		String vhostPath = sender.getCommonVarPath() + "mq.server.vhost";
		try {
			// Each MQ value is a separate ZooKeeper read. A failure part way through leaves the
			// earlier fields filled and the later ones empty.
			getModel().setValue(MQ_IP, sender.getData(ipPath));
			getModel().setValue(MQ_PORT, sender.getData(portPath));
			getModel().setValue(MQ_USER, sender.getData(userPath));
			getModel().setValue(MQ_PD, "******");
			getModel().setValue(MQ_VHOST, sender.getData(vhostPath));
			this.getView().setEnable(false, MQ_IP, MQ_PORT, MQ_USER, MQ_PD, MQ_VHOST);
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			getView().showTipNotification(e.getMessage());
		}
	}
	
	
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// The sequence stops at the first exception, so the keys after that point and the
		// attachment ZooKeeper values are not written.
		if (itemKey.equals("save")) {
			try {
				// The MC service URL is the only key that may not be empty, and its check runs
				// before anything else is written.
				updateConf("mcserviceurl", false);
				changeCommonMCInfo((String) getModel().getValue("mcserviceurl"));
				updateConf("patchwarehouseurl");
				updateConf("patchwarehousemachine");
				updateConf("patchwarehousepath");
				updateConf(REDIS_HOST);
				updateConf(REDIS_PORT);
				updateConf(REDIS_USER);
				updateConf(REDIS_PD);
				updateConf(REDIS_MODEL);
				updateConf(REDIS_URL);
				updateConf(MQ_IP);
				updateConf(MQ_PORT);
				updateConf(MQ_USER);
				updateConf(MQ_PD);
				updateConf(MQ_VHOST);
				updateConf(ATTACHMENT_URL);
				updateConf(ATTACHMENT_HTTP_PORT);
				updateConf(ATTACHMENT_IP);
				updateConf(ATTACHMENT_TCP_PORT);
				updateConf("tempfilecachetype");
				updateConf("diskcachepath");
				
				updateConf("mcappstoremachine");
				updateConf("mcappstorepath");
				updateConf("mcstaticresourcemachine");
				updateConf("mcstaticresourcepath");
				
				updateConf("mcskipstepsettings");
				updateConf("dmtimeout");
				
				// Runs last, so it reads the same model values that were just saved to the table.
				setAttachmentZKValue();
				Tools.addLog("mc_selfconf", "保存", "保存成功");
				getView().showSuccessNotification("保存成功");
			}
			catch (KDException e) {
				LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				getView().showErrorNotification(e.getErrorCode().getMessage());
			}
			catch (Exception e) {
				LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				getView().showErrorNotification(e.getMessage());
			}
		}
	}
	
	/**
	 * 更新附件服务器zk
	 */
	private void setAttachmentZKValue() throws Exception {
		String attachmentHost = getPageValue(ATTACHMENT_IP);
		String attachmentHTTPPort = getPageValue(ATTACHMENT_HTTP_PORT);
		String attachmentTCPPort = getPageValue(ATTACHMENT_TCP_PORT);
		String attachmentURL = getPageValue(ATTACHMENT_URL);
    	String tempfilecachetype = getPageValue("tempfilecachetype");
    	String diskcachepath = getPageValue("diskcachepath");
		
		// If the IP, HTTP port or TCP port is empty, nothing is written to ZooKeeper. The URL,
		// cache type and disk path are not checked here.
		if(StringUtil.isEmpty(attachmentHost) ||
    	   StringUtil.isEmpty(attachmentHTTPPort) ||
    	   StringUtil.isEmpty(attachmentTCPPort)) 
    	{
    		return;
    	}
		
		// Four values go under the common variable path, and the cache type and disk path go under
		// the common property path.
		String atZKKey = sender.getCommonVarPath() + "attachmentServer.ip";
		sender.setData(atZKKey, attachmentHost);
		
		atZKKey = sender.getCommonVarPath() + "attachmentServer.tcpport";
		sender.setData(atZKKey, attachmentTCPPort);
		atZKKey = sender.getCommonVarPath() + "attachment.fileserver.ip_port";
		sender.setData(atZKKey, attachmentURL);
    	atZKKey = sender.getCommonVarPath() + "attachmentServer.httpport";
		sender.setData(atZKKey, attachmentHTTPPort);
		
		atZKKey = sender.getCommonPropPath() + "tempfile.cachetype";
		sender.setData(atZKKey, tempfilecachetype);
		
		atZKKey = sender.getCommonPropPath() + "diskcache.path";
		sender.setData(atZKKey, diskcachepath);
	}
	
	private String getPageValue(String key) {
		return this.getPageValue(key, true);
	}
	
	private String getPageValue(String key, boolean permitNull) {
		Object o = this.getModel().getValue(key);
		// Empty strings are returned as they are. A null value, when nulls are permitted, still
		// reaches the type check below and raises code 601.
		if (o == null || ((o instanceof String) && StringUtil.isEmpty((String)o)))	{
			if (!permitNull)
			{
				ErrorCode error = new ErrorCode(String.valueOf(626), "请填写" + key);
				throw new KDException(error);
			}
		}
	
		String value;
		if (o instanceof String) {
			value = (String)o;
		} else if (o instanceof DynamicObject) {
			// Basedata fields are reduced to the `id` of the selected object.
			value = ((DynamicObject) o).getString("id");
		} else {
			ErrorCode error = new ErrorCode(String.valueOf(601), String.format("无法识别的数据类型(key=%s)",new Object[] { key }));
			throw new KDException(error);
		}
		return value;
	}
	
	
	
	
	
	
	
	/**
	 * 读取配置值，并删除多余的重复记录
	 */
	
	private String getValue(String key) {
		
		// Returns the value of the first loaded row, or null when no row exists for the key.
		DynamicObject[] loadData = BusinessDataServiceHelper.load("mc_selfconf_entity", "key,value,id", new QFilter[] { new QFilter("key", "=", key) });
		if ((loadData == null) || (loadData.length == 0)) {
			return null;
		}
		
		if (loadData.length > 1) {
			// Rows after the first are deleted one by one, leaving a single row for the key.
			for (int i = 1; i < loadData.length; i++) {
				DeleteServiceHelper.delete("mc_selfconf_entity", new QFilter[] { new QFilter("id", "=", Long.valueOf(loadData[i].getLong("id"))) });
			}
		}
		return loadData[0].getString("value");
		
	}
	
	private void updateConf(String key)
	{
		updateConf(key, true);
	}
	
	private void updateConf(String key, boolean permitNull) {
		DynamicObject data ;
		// Reads the current model value; empty values are rejected only when `permitNull` is
		// false.
		Object o = this.getModel().getValue(key);
		if (o == null || ((o instanceof String) && StringUtil.isEmpty((String)o)))	{
			if (!permitNull)
			{
				ErrorCode error = new ErrorCode(String.valueOf(626), "请填写" + key);
				throw new KDException(error);
			}
		}
	
		String value;
		if (o instanceof String) {
			value = (String)o;
		} else if ("patchwarehousemachine".equals(key) ||
				"mcappstoremachine".equals(key) ||
				"mcstaticresourcemachine".equals(key)) {
			// Only the three machine keys accept a non-String model value; a null there is stored
			// as an empty string.
			value = Objects.isNull(o) ? "" : ((DynamicObject)o).getString("id");
		} else {
			ErrorCode error = new ErrorCode(String.valueOf(601), String.format("无法识别的数据类型(key=%s)",new Object[] { key }));
			throw new KDException(error);
		}
		
		// Either reuses the existing row, creating one if none exists, and deletes any duplicates
		// before the new value is stored.
		DynamicObject[] loadData = BusinessDataServiceHelper.load("mc_selfconf_entity", "key,value,id", new QFilter[] { new QFilter("key", "=", key) });
		if ((loadData == null) || (loadData.length == 0))
		{
			data = BusinessDataServiceHelper.newDynamicObject("mc_selfconf_entity");
			data.set("key", key);
		}
		else if (loadData.length > 1) {
			data = loadData[0];
			for (int i = 1; i < loadData.length; i++) {
				DeleteServiceHelper.delete("mc_selfconf_entity", new QFilter[] { new QFilter("id", "=", Long.valueOf(loadData[i].getLong("id"))) });
			}
		} else {
			data = loadData[0];
		}
		// Values are stored trimmed, so the password and URL checks below see the trimmed text.
		value = value.trim();
		// 页面显示的 ****** 不是新密码，保留已存的 MQ 密码
		if (key.equals(MQ_PD) && CommonUtils.isCipherText(value)) {
			return;
		}
		// A new plain MQ password is encoded before it is saved.
		if(key.equals(MQ_PD) && !Encrypters.isEncrypted(value)){
			value = Encrypters.encode(value);
		}
		if (key.equals(REDIS_URL)) {// 对请求的redis地址加密
			// For example, `host:6379/p/w` gives url `host:6379` and password parts `p`, `w`,
			// which are saved as `host:6379/` followed by `encode("p/w")`.
			String [] split = value.split("/");
			if( split.length > 1 ){
				String url = split[0];
				String[] pwdArr = Arrays.copyOfRange(split, 1, split.length);
				//	是密文的话就不再处理
				if(pwdArr.length == 1 && CommonUtils.isCipherText(pwdArr[0])){
					return;
				}
				String redisPwd = Encrypters.encode(String.join("/", pwdArr));
				value = url + "/" + redisPwd;
			}
		}
		data.set("value", value);
		SaveServiceHelper.save(new DynamicObject[] { data });
		
		
	}

	
	/**
	 * 修改租户部署控制台配置的mc地址
	 */
	private void changeCommonMCInfo(String mcServerUrl) throws KDException
	{
		// The shared setting `mc.server.url` in `common_conf_entity` must exist exactly once. Zero
		// or several matching rows raise error 626 before anything is saved.
		String key = "mc.server.url";
		
		DynamicObject[] load_data = BusinessDataServiceHelper.load("common_conf_entity", "number,value",
				new QFilter[]{new QFilter("number", "=", key)});
		DynamicObject data;
		
		if (load_data == null || load_data.length == 0)
		{
			ErrorCode error = new ErrorCode(String.valueOf(626), "公共环境配置中缺少mc.server.url,请确保公共环境配置正确.");
			throw new KDException(error);
		}
		else if (load_data.length > 1)
		{
			ErrorCode error = new ErrorCode(String.valueOf(626), "检测到公共环境配置中有多个mc.server.url配置,请确保公共环境配置正确.");
			throw new KDException(error);
		}
		else
		{
			data = load_data[0];
		}
		
		data.set("value", mcServerUrl);
		SaveServiceHelper.save(new DynamicObject[] { data });
	}
 

}
