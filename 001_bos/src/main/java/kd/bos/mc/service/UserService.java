/*
 * Reads and updates console users in the mc_user entity, and uses mc_new_user for display names
 * and for mirroring the user type. Lookups go through QueryServiceHelper or DB and fall back to
 * defaults such as 0, false, null or an empty string when no row matches. Updates load the entity
 * with BusinessDataServiceHelper, change fields and save it. The password, expiretime and
 * initialpwd fields carry password state between updatePwd, isExpiredPwd, getExpiredDate and the
 * initial-password flag methods.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.entity.UserEntity;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 用户服务
 */
public class UserService {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UserService.class);

    /**
     * 获取用户类型
     */
    public static int getUserType(long userId) {
        // FISGUEST is tested before FISADMIN, so a row with both set is reported as guest (2), not
        // admin (7); an ordinary user is 1, and 0 means no row was found.
        String sql = "SELECT FISGUEST,FISADMIN FROM T_MC_USER WHERE FID = ?";
        Object[] params = new Object[]{userId};
        try {
            return DB.query(DBRoute.base, sql, params, (r) -> {
                if (r.next()) {
                    if (r.getBoolean("FISGUEST")) {
                        return 2;
                    } else if (r.getBoolean("FISADMIN")) {
                        return 7;
                    } else {
                        return 1;
                    }
                }
                return 0;
            });
        } catch (Exception e) {
            // Any query exception is logged and mapped to 0, the same code as an unknown user, so
            // callers cannot tell the two cases apart.
            LOGGER.error("UserService.isAdmin query error-> userId = {}", userId, e);
            return 0;
        }
    }

    /**
     * 获得用户密码
     *
     * @param id - 用户id
     */
    public static String getPSD(long id) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "password", new QFilter[]{
                new QFilter("id", "=", id)});
        if (Objects.nonNull(object)) {
            return object.getString("password");
        }
        // A missing user yields an empty string rather than null.
        return "";
    }

    /**
     * 得到平台管理员id
     *
     * @return 平台管理员id
     */
    public static long getAdminId() {
        // Admin here means isadmin true and isguest false; queryOne yields a single match, and
        // when there is none a KDException with code MC_PERMIT is thrown instead of returning a
        // sentinel id.
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "id",
                new QFilter[]{new QFilter("isadmin", "=", true), new QFilter("isguest", "=", false)});
        if (Objects.nonNull(object)) {
            return object.getLong("id");
        } else {
            throw new KDException(new ErrorCode("MC_PERMIT", "don't exist admin user"));
        }
    }

    /**
     * 查询用户
     *
     * @param userId 用户id
     * @return 用户对象
     */
    public static DynamicObject queryUser(long userId) {
        return QueryServiceHelper.queryOne("mc_user", EntityUtils.getAllFieldStr(UserEntity.class), new QFilter[]{
                new QFilter("id", "=", userId)});
    }

    /**
     * 获得所有用户id
     *
     * @return userIds 用户id集合
     */
    public static List<Long> getUserIds() {
        // Reads only the id column of every mc_user row, with no filter or ordering;
        // try-with-resources closes the DataSet after it has been drained.
        List<Long> res = new ArrayList<>(16);
        try (DataSet queryUserIds = QueryServiceHelper.queryDataSet("queryUserIds",
                "mc_user", "id", null, null)) {
            while (queryUserIds.hasNext()) {
                Row r = queryUserIds.next();
                res.add(r.getLong("id"));
            }
        }
        return res;
    }

    public static List<String> getNames(List<Long> userIds) {
        // Names come from mc_new_user, not mc_user; the list holds one entry per matching row, so
        // ids without a row add nothing and the list can be shorter than userIds.
        DynamicObjectCollection names = QueryServiceHelper.query("mc_new_user", "name",
                new QFilter[]{new QFilter("id", "in", userIds)});
        return names.stream()
                .map(n -> n.getString("name"))
                .collect(Collectors.toList());
    }

    /**
     * 用户列表分页查询获得用户列表
     *
     * @param qFilters 用户查询过滤条件
     * @param oderBy   排序规则
     * @param start    限制起始结果行数来分页查询
     * @param limit    分页 显示结果行数
     * @return 用户数据列表
     */
    public static DynamicObjectCollection getUserData(List<QFilter> qFilters, String oderBy, int start, int limit) {
        // With no order given, sorting on isadmin descending lists admins first.
        String oder = StringUtils.isEmpty(oderBy) ? "isadmin desc " : oderBy;
        ORM orm = ORM.create();
        // The DataSet is converted to a plain collection inside the try block because it is closed
        // on exit; start and limit go straight to the ORM for paging.
        try (DataSet historyBroadcast = orm.queryDataSet("queryUserData", "mc_user",
                EntityUtils.getAllFieldStr(UserEntity.class), qFilters.toArray(new QFilter[0]), oder, start, limit)) {
            return orm.toPlainDynamicObjectCollection(historyBroadcast);
        }
    }

    /**
     * 用户总数
     *
     * @param qFilters 用户过滤条件
     * @return 用户数
     */
    public static int getUserCount(List<QFilter> qFilters) {
        ORM orm = ORM.create();
        return orm.count("queryUserCount", "mc_user", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 用户列表中得到管理员人数
     *
     * @return 管理员数量
     */
    public static int getAdminCount() {
        ORM orm = ORM.create();
        // Counts every row with isadmin true, without excluding guests as getAdminId does.
        return orm.count("queryAdminCount", "mc_user", new QFilter[]{
                new QFilter("isadmin", "=", true)});
    }

    /**
     * 将普通用户设置成平台管理员
     *
     * @param userId 用户id
     * @return 是否成功
     */
    public static synchronized boolean setUserAsAdmin(long userId) {
        // The method is synchronized on UserService.class, so within one JVM it never runs at the
        // same time as updatePwd.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_user",EntityUtils.getAllFieldStr(UserEntity.class),
                new QFilter[]{
                new QFilter("id", "=", userId)});
        if (Objects.isNull(object)) {
            return false;
        }
        // isguest is cleared as well because getUserType checks guest first; leaving it true would
        // keep reporting the user as type 2.
        object.set("isadmin", Boolean.TRUE);
        object.set("isguest", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{object});
        //同步更新mc_new_user中的用户类型
        DynamicObject secUser = BusinessDataServiceHelper.loadSingle("mc_new_user", "usertype",
                new QFilter[]{new QFilter("id", "=", userId)});
        // 7 matches the admin code returned by getUserType; a user without an mc_new_user row is
        // still saved as admin in mc_user, and the method returns true.
        if (Objects.nonNull(secUser)) {
            secUser.set("usertype", 7);
            SaveServiceHelper.save(new DynamicObject[]{secUser});
        }
        //记录操作日志
        Tools.addLog("selectadmin", "设置管理员",
                String.format("设置用户为管理员，用户信息[用户名：%s，姓名：%s]。",
                        object.getString("number"), object.getString("name")));
        return true;
    }

    /**
     * 更新用户密码
     *
     * @param userId 用户id
     * @param pwd    明文密码
     * @return 是否成功
     */
    public static synchronized boolean updatePwd(long userId, String pwd) {
        //获取用户
        DynamicObject object = BusinessDataServiceHelper.loadSingle(userId, "mc_user");
        if (Objects.isNull(object)) {
            LOGGER.error("update password error, userId {} is not exists", userId);
            return false;
        }
        //密文密码
        String encryptedPwd = PasswordEncryptUtil.getEncryptePasswordWithSalt(pwd);
        object.set("password", encryptedPwd);
        //设置密码过期时间
        object.set("expiretime", DateUtils.getExpireTime());
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{object});
        // Success means save returned at least one element.
        return save.length > 0;
    }

    /**
     * 密码过期判断
     *
     * @param userId 用户id
     * @return 是否过期
     */
    public static boolean isExpiredPwd(long userId) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "expiretime",
                new QFilter[]{new QFilter("id", "=", userId)});
        // An unknown user is not expired (false), but an existing user with a null expiretime
        // counts as expired; otherwise the password expires once now is after expiretime, e.g. an
        // expiretime one day ago gives true.
        if (Objects.nonNull(object)) {
            Date now = new Date();
            Date date = object.getDate("expiretime");
            if (Objects.isNull(date)) {
                return true;
            }
            return now.after(date);
        }
        return false;
    }

    /**
     * 密码过期时间
     *
     * @param userId 用户id
     * @return 过期时间
     */
    public static Date getExpiredDate(long userId) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "expiretime",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (Objects.nonNull(object)) {
            // Returns null both for an unknown user and for an unset expiretime.
            return object.getDate("expiretime");
        }
        return null;
    }

    /**
     * 是否初始密码
     */
    public static boolean isInitialPwd(long userId) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "initialpwd",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (Objects.nonNull(object)) {
            // An unknown user reads as false.
            return object.getBoolean("initialpwd");
        }
        return false;
    }

    /**
     * 设置初始化密码标识
     */
    public static void setInitialPwdSign(long userId) {
        //获取用户
        DynamicObject object = BusinessDataServiceHelper.loadSingle(userId, "mc_user");
        // An unknown user is logged and nothing is saved.
        if (Objects.isNull(object)) {
            LOGGER.error("update password error, userId {} is not exists", userId);
            return;
        }
        // Marks the password as initial; isInitialPwd reads this flag back.
        object.set("initialpwd", true);

        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * 重置初始密码标识
     */
    public static void resetInitialPwdSign(long userId) {
        //获取用户
        DynamicObject object = BusinessDataServiceHelper.loadSingle(userId, "mc_user");
        if (Objects.isNull(object)) {
            LOGGER.error("update password error, userId {} is not exists", userId);
            return;
        }
        // Clears the flag so that isInitialPwd returns false for this user.
        object.set("initialpwd", false);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }
}
