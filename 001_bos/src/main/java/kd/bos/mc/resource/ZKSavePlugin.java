/*
 * Validates a ZooKeeper connection record before it is saved, writes audit entries inside the
 * transaction, and afterwards copies the saved connection settings onto the environments that
 * reference it. On save, beforeExecuteOperationTransaction checks the required fields, the root
 * path and the address format. It recovers the stored password when the form holds cipher text,
 * runs a live connection test and re-encodes the password. beginOperationTransaction writes the
 * audit log, and afterExecuteOperationTransaction writes an operation log and copies url, root
 * path, username and password onto each linked environment. Delete only gets the audit entry.
 */
package kd.bos.mc.resource;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.zookeeper.ZookeeperTester;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Description: zk保存验证
 */
public class ZKSavePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		switch (e.getOperationKey()) {
			case "save":
				List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
				// Only the first valid entity is read; each failed check below sets a cancel
				// message and returns, so later checks never run.
				ExtendedDataEntity form = forms.get(0);
				// The name is multilingual, so its value for the current locale is used; a missing
				// name becomes null and is rejected by the required-field check.
				String name = Optional.ofNullable(form.getValue("name")).map(value -> ((OrmLocaleValue) value).getLocaleValue()).orElse(null);
				String url = (String) form.getValue("url");
				String rootPath = (String) form.getValue("rootpath");
				String username = (String) form.getValue("username");
				String psd = (String) form.getValue("password");
				if (StringUtils.isEmpty(name) || StringUtils.isEmpty(url)) {
					e.setCancelMessage("请输入表单必填项");
					e.setCancel(true);
					return;
				}
				if (StringUtils.isNotEmpty(rootPath)) {
					if (!rootPath.startsWith("/")) {
						e.setCancelMessage("根目录必须以\"/\"开头");
						e.setCancel(true);
						return;
					}
				}
				// Runs after the leading-slash check, and an empty root path passes both. For
				// example, "/a//b" is rejected here.
				if (rootPath != null && rootPath.contains("//")) {
					e.setCancelMessage("根目录格式不正确");
					e.setCancel(true);
					return;
				}
				// One trailing slash is stripped, so "/kd/" becomes "/kd", while "/" alone is kept
				// as the root; the trimmed value is written back to the form.
				if (rootPath != null && rootPath.length() > 1) {
					rootPath = org.apache.commons.lang3.StringUtils.removeEnd(rootPath, "/");
					form.setValue("rootpath", rootPath);
				}
				if (!isUrlLegal(url)) {
					e.setCancelMessage("url格式不正确");
					e.setCancel(true);
					return;
				}
				// When CommonUtils.isCipherText accepts the submitted password, the stored
				// password of this record is loaded and decoded so the connection test gets plain
				// text; with no stored record, psd stays as submitted.
				if (CommonUtils.isCipherText(psd)) {
					Object id = form.getBillPkId();
					DynamicObject zkObject = QueryServiceHelper.queryOne("mc_zookeeper_entity", "password", new QFilter[]{new QFilter("id", "=", id)});
					if (Objects.nonNull(zkObject)) {
						psd = Encrypters.decode(zkObject.getString("password"));
					}
				}
				// The cluster address check runs before the full connection test, which also uses
				// the root path and credentials.
				if (!Tools.checkZKCluster(url)) {
					e.setCancelMessage("连接失败，zk地址格式有误或zk集群不可用");
					e.setCancel(true);
					return;
				}
				ZookeeperTester zookeeperTester = new ZookeeperTester(url, rootPath, username, psd);
				if (!zookeeperTester.test()) {
					e.setCancelMessage("连接失败，请检查zk地址格式以及zk服务是否可用");
					e.setCancel(true);
					return;
				}
				// Encoding happens only after a successful test, so what is saved is the encoded
				// form of the password just tested; an empty password is left as is.
				if (StringUtils.isNotEmpty(psd)) {
					form.setValue("password", Encrypters.encode(psd));
				}
				break;
			case "delete":
				break;
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		switch (e.getOperationKey()) {
			case "save":
				// Save and delete record the same field list in the audit log.
				MCAduitLog.saveOp(e.getDataEntities(), "name", "url", "rootpath", "version", "username", "password");
				break;
			case "delete":
				MCAduitLog.delOp(e.getDataEntities(), "name", "url", "rootpath", "version", "username", "password");
				break;
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		switch (e.getOperationKey()) {
			case "save":
				List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
				ExtendedDataEntity selectedRow = selectedRows.get(0);
				// Success is read from the overall operation result, so the log message reflects
				// the final outcome of the save.
				boolean result = getOperationResult().isSuccess();
				String name = Optional.ofNullable(selectedRow.getValue("name")).map(value -> ((OrmLocaleValue) value).getLocaleValue()).orElse(null);
				String msg = result ? "保存成功。" : "保存失败。";
				Tools.addLog("mc_zookeeper_entity", "保存", "zookeeper [" + name + "] " + msg);

				// 同步更新引用该zk的环境配置
				long id = (long) selectedRow.getBillPkId();
				String url = (String) selectedRow.getValue("url");
				String rootpath = (String) selectedRow.getValue("rootpath");
				String username = (String) selectedRow.getValue("username");
				String passwd = (String) selectedRow.getValue("password");
				// Every environment whose zookeeper field holds this record's id gets its four
				// connection fields overwritten; when none match, save receives an empty array.
				DynamicObject[] envs = BusinessDataServiceHelper.load("mc_environment_entity",
						"zkurl,zkrootpath,zkusername,zkpassword",
						new QFilter[]{new QFilter("zookeeper", "=", id)});
				if (envs.length > 0) {
					for (DynamicObject env : envs) {
						env.set("zkurl", url);
						env.set("zkrootpath", rootpath);
						env.set("zkusername", username);
						env.set("zkpassword", passwd);
					}
				}
				SaveServiceHelper.save(envs);
				break;
			case "delete":
				break;
		}
	}

	private static boolean isUrlLegal(String url) {
		// host:port,host:port,host:port
		String[] urls = url.split(",");
		for (String singleUrl : urls) {
			String[] ipPort = singleUrl.split(":");
			if (ipPort.length < 2) {
				return false;
			}
			try {
				int port = Integer.parseInt(ipPort[1]);
				if (port < 0 || port > 65535) {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}

		}
		return true;
	}
}
