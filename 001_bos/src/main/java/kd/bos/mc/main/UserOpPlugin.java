/*
 * Operation service plugin for mc_user records that blocks guest sessions, encrypts passwords
 * before a save transaction, and after the transaction either logs deleted users off or copies the
 * saved users into mc_user_history and mirrors them into T_SEC_USER and T_PERM_SUPERUSER. The
 * before-hook only rewrites the password field of each valid entity. The after-hook works from the
 * ids of the selected rows, so every later step is keyed by user id. Permission caches are cleared
 * only after both user tables have been written.
 */
package kd.bos.mc.main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.UserService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.SessionHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.PasswordEncryptUtil;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

public class UserOpPlugin extends AbstractOperationServicePlugIn {
	private static final Logger LOGGER = LoggerBuilder.gotLogger(UserOpPlugin.class);
	private static final String ID = "id";
	private static final String OPERATION_SAVE = "save";
	private static final String OPERATION_DELETE = "delete";

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 访客账号不允许使用
		if (UserUtils.isGuestUser()) {
			// Cancelling here stops every operation key for a guest session, not just save.
			e.setCancel(true);
			return;
		}
		String operationKey = e.getOperationKey();
		if (OPERATION_SAVE.equalsIgnoreCase(operationKey)) {
			List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
			for (ExtendedDataEntity form : forms) {
				DynamicObject dataEntity = form.getDataEntity();
				String password = dataEntity.getString("password");
				// Plain text is salted and encrypted. A value that already looks like cipher text,
				// for example from a copied user, is instead replaced by the stored value fetched
				// by the bill's primary key, so it is not encrypted a second time.
				if (!CommonUtils.isCipherText(password)) {
					// 加密处理
					dataEntity.set("password", PasswordEncryptUtil.getEncryptePasswordWithSalt(password));
				} else {
					// 复制人员，密码字段有加密值，需要重新查询处理
					String psd = UserService.getPSD((Long) form.getBillPkId());
					dataEntity.set("password", psd);
				}
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
		if (CollectionUtils.isEmpty(selectedRows)) {
			return;
		}

		// Ids are collected in row order before the branch, so the delete path and the save path
		// work on the same list.
		List<Long> userIds = new ArrayList<>(selectedRows.size());
		selectedRows.forEach(r -> userIds.add(r.getDataEntity().getLong(ID)));
		// 保存数据后的处理
		String operationKey = e.getOperationKey().toLowerCase();

		// The key was lowercased above, and this comparison also ignores case.
		if (OPERATION_DELETE.equalsIgnoreCase(operationKey)) {
			saveUserDeleteHistory(userIds);
			// 用户删除，登出
			userIds.forEach(SessionHelper::logoff);
		} else {
			// 新增、复制、编辑的人员信息，保存到历史表
			saveUserHistory(userIds);
			// The guest account is left out of table synchronization by its number, although it
			// still gets a history row above.
			List<Long> synUserId = selectedRows.stream()
					.filter(r -> !"guest".equals(r.getDataEntity().getString("number")))
					.map(r -> r.getDataEntity().getLong(ID)).collect(Collectors.toList());
			synUser(synUserId);

			// save操作，需要记录日志
			String number = selectedRows.get(0).getDataEntity().getString("number");
			boolean result = getOperationResult().isSuccess();
			// This comparison is case-sensitive, so only the exact key "save" writes a log; copy
			// and other non-delete keys synchronize without logging.
			if (e.getOperationKey().equals(OPERATION_SAVE)) {
				String msg = result ? "成功。" : "失败。";
				Tools.addLog("mc_user", "保存", String.format("保存用户信息[%s]%s", number, msg));
			}
		}
	}

	/**
	 * 以 user_id 为基准，同步用户信息至 T_SEC_USER 与 T_PERM_SUPERUSER
	 * 
	 * @param userIds
	 */
	private void synUser(List<Long> userIds) {
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}
		// T_SEC_USER rows are written before superuser rows, and the permission cache is cleared
		// last so that it reflects both tables.
		addToCosmicUser(userIds);
		addToSuperUser(userIds);
		PermissionServiceHelper.clearAllCache();
	}

	private void addToCosmicUser(List<Long> userIds) {
		String ids = userIds.stream().map(String::valueOf).collect(Collectors.joining(","));

		String sql = "SELECT FID FROM T_SEC_USER WHERE FID IN (" + ids + ");";
		Set<Long> existUser = DB.query(DBRoute.base, sql, resultSet -> {
			Set<Long> res = new HashSet<>(resultSet.getFetchSize());
			while (resultSet.next()) {
				res.add(resultSet.getLong("FID"));
			}
			return res;
		});
		// One query splits the ids: those already in T_SEC_USER are updated and the rest are
		// inserted. For example, ids [5, 7] with only 7 present give newUser [5] and updateUser
		// [7].
		Predicate<Long> cosmicContains = existUser::contains;
		List<Long> newUser = userIds.stream().filter(cosmicContains.negate()).collect(Collectors.toList());
		List<Long> updateUser = userIds.stream().filter(cosmicContains).collect(Collectors.toList());
		if (newUser.isEmpty() && updateUser.isEmpty()) {
			return;
		}
		// 更新到 t_sec_user
		try {
			if (!newUser.isEmpty()) {
				insertIntoSecUser(newUser);
			}
			if (!updateUser.isEmpty()) {
				updateSecUser(updateUser);
			}
		} catch (Exception e) {
			LOGGER.error(String.format("同步信息到t_sec_user失败, %s", ExceptionUtils.getExceptionStackTraceMessage(e)));
		}
	}

	private void updateSecUser(List<Long> updateUser) {
		// Number and name are read back from mc_user, so the update uses the values just saved; an
		// id with no mc_user row produces no batch entry.
		DynamicObjectCollection query = QueryServiceHelper.query("mc_user", "id, number, name",
				new QFilter[] { new QFilter("id", "in", updateUser) });
		String sql = "UPDATE T_SEC_USER SET FNUMBER = ?, FTRUENAME = ? WHERE FID = ? ;";
		// Parameter order must match the placeholders: number, then name, then the id used in the
		// WHERE clause.
		List<Object[]> paramsList = query.stream()
				.map(d -> new Object[] { d.getString("number"), d.getString("name"), d.getString(ID) })
				.collect(Collectors.toList());
		DB.executeBatch(DBRoute.base, sql, paramsList);
	}

	private void insertIntoSecUser(List<Long> newUser) {
		DynamicObjectCollection query = QueryServiceHelper.query("mc_user", "id, number, name",
				new QFilter[] { new QFilter("id", "in", newUser) });
		String insertCosmicUser = "INSERT INTO T_SEC_USER (FID, FNUMBER, FTRUENAME) VALUES (?, ?, ?);";
		// Here the placeholders take the id first, then number and name.
		List<Object[]> paramsList = query.stream()
				.map(d -> new Object[] { d.getLong(ID), d.getString("number"), d.getString("name") })
				.collect(Collectors.toList());
		DB.executeBatch(DBRoute.base, insertCosmicUser, paramsList);
	}

	private void addToSuperUser(List<Long> userIds) {
		String ids = userIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		String sql = "SELECT FUSERID FROM T_PERM_SUPERUSER WHERE FUSERID IN (" + ids + ");";
		Set<Long> existUser = DB.query(DBRoute.base, sql, resultSet -> {
			Set<Long> res = new HashSet<>(resultSet.getFetchSize());
			while (resultSet.next()) {
				res.add(resultSet.getLong("FUSERID"));
			}
			return res;
		});
		// 获取需要插入的user
		List<Long> newUser = userIds.stream().filter(id -> !existUser.contains(id)).collect(Collectors.toList());
		if (newUser.isEmpty()) {
			return;
		}
		// Each row uses the id in hexadecimal text as FID and the decimal id as FUSERID, so id 255
		// gives "('ff' ,255)".
		String values = newUser.stream().map(id -> "('" + Long.toHexString(id) + "' ," + id + ")")
				.collect(Collectors.joining(","));
		String insertSql = "INSERT INTO T_PERM_SUPERUSER (FID, FUSERID) VALUES " + values + ";";
		DB.execute(DBRoute.base, insertSql);
	}

	private void saveUserDeleteHistory(List<Long> userIds) {
	}

	/**
	 * 用户的保存历史，记录
	 * 
	 * @param userIds
	 */
	private void saveUserHistory(List<Long> userIds) {
		DynamicObject[] userHistoryArr = genUserHistoryObject(userIds);
		// 用一次sql，批量查询出历史表中id存不存在
		if (userHistoryArr.length == 0) {
			return;
		}
		// The list first holds the ids of the generated history objects. It is then cleared and
		// refilled with the ids that already exist in mc_user_history, so a single query decides
		// between update and insert for every object.
		List<Long> historyIds = new ArrayList<>(userHistoryArr.length);
		for (DynamicObject his : userHistoryArr) {
			historyIds.add(his.getLong(ID));
		}

		DynamicObjectCollection histories = QueryServiceHelper.query("mc_user_history", "id",
				new QFilter[] { new QFilter("id", "in", historyIds) });
		historyIds.clear();
		for (DynamicObject his : histories) {
			historyIds.add(his.getLong(ID));
		}
		// 针对每个用户历史信息
		for (DynamicObject dynamicObject : userHistoryArr) {
			Long historyId = dynamicObject.getLong(ID);
			boolean isExists = historyIds.contains(historyId);
			// Existing history rows are updated in place, and new ones are saved with one call
			// each.
			if (isExists) {
				// 更新
				SaveServiceHelper.update(dynamicObject);
			} else {
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			}
		}
	}

	/**
	 * 生成用户历史数据
	 * 
	 * @param userIds
	 * @return
	 */
	private DynamicObject[] genUserHistoryObject(List<Long> userIds) {

		if (CollectionUtils.isEmpty(userIds)) {
			return new DynamicObject[0];
		}

		// 查询用户数据
		DynamicObject userType = BusinessDataServiceHelper.newDynamicObject("mc_user");
		// A blank mc_user object is created above only to obtain its entity type, which this load
		// call needs.
		DynamicObject[] userArr = BusinessDataServiceHelper.load(userIds.toArray(new Object[0]),
				userType.getDataEntityType());
		// A null or empty load result, meaning no matching users, yields no history objects.
		if (userArr == null || userArr.length == 0) {
			return new DynamicObject[0];
		}

		// 复制数据到历史表
		return copyUserToHistory(userArr, userIds);
	}

	/**
	 * 复制用户数据到历史表
	 * 
	 * @param userArr
	 * @param userIds
	 * @return
	 */
	private DynamicObject[] copyUserToHistory(DynamicObject[] userArr, List<Long> userIds) {
		// 复制用户数据到历史表
		Map<String, String> transKeyMap = new HashMap<>(1);
		DynamicObject[] userHistoryArr = new DynamicObject[userArr.length];
		int index = 0;
		// Each loaded user is copied field by field into a fresh mc_user_history object with an
		// empty key translation map, and load order is kept.
		for (DynamicObject user : userArr) {
			DynamicObject userHistory = BusinessDataServiceHelper.newDynamicObject("mc_user_history");
			// 直接复制用户信息
			DynamicObjectUtils.copy(user, userHistory, null, transKeyMap);
			userHistoryArr[index++] = userHistory;
		}
		return userHistoryArr;
	}

}
