/*
 * Sets the environment's "sys.portal.isUpdating" common property to "true" through startUpdate and
 * to "false" through endUpdate, using a Zookeeper sender. Whether anything is written is decided
 * once, at construction, from the environment's "mc.upgrade.syncstate" cluster setting. Write
 * errors are logged and not rethrown.
 */
package kd.bos.mc.upgrade;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.zookeeper.BaseZookeeperSender;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class UpgradeStateSender {
	private static final Logger log = LoggerBuilder.gotLogger(UpgradeStateSender.class);
	private static final String KEY_STATE= "sys.portal.isUpdating";
	private BaseZookeeperSender sender;
	private boolean isSync;
	
	public UpgradeStateSender(long envId) {
		this.sender = new DefaultZookeeperSender(envId);
		this.isSync = isSync(envId);
	}
	
	
	public UpgradeStateSender(DefaultZookeeperSender sender) {
		this.sender = sender;
		this.isSync = isSync(sender.getEnvId());
	}

	
	public void startUpdate() {
		syncState("true");
	}
	
	public void endUpdate() {
		syncState("false");
	}
	
	/**
	 * Does nothing when syncing is disabled for the environment.
	 */
	private void syncState(String content) {
		if(isSync) {
			try {
				sender.setCommonPropData(KEY_STATE, content);
			} catch (Exception e) {
				log.error("sync update state error.",e);
			}
		}
		
	}
	
	/**
	 * 该环境是否同步升级状态，默认true
	 */
	private boolean isSync(long envId) {
		// A non-empty setting is parsed with Boolean.parseBoolean, so any value other than "true"
		// (in any case) turns syncing off; an empty or absent setting leaves it on.
		String syncState = EnvironmentService.getClusterAdvanceCfg(envId, "mc.upgrade.syncstate");
		if (StringUtils.isNotEmpty(syncState)) {
			return Boolean.parseBoolean(syncState);
		}
		return true;
	}
}
