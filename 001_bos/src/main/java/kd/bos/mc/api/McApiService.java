/*
 * Base class for web API plugins that checks access and fills request fields before a custom
 * service runs. beforeCustomService first enforces the McApiAuth annotation on the concrete class:
 * admin-only, one pinned user id, or the white-list mode with login-type and IP checks. It then
 * copies entries from the parameter map into subclass fields marked with McApiParam, checking
 * presence, length and regex, converting types, and optionally confirming the value exists in an
 * entity via McApiOrm. Any exception in either step is logged, its message kept in errorMessage,
 * and false returned. Static success/error helpers wrap results in McApiResult, which carries a
 * numeric code and description.
 */
package kd.bos.mc.api;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.main.ErrorCodeEnum;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * @desc 苍穹业务模块提供外部调用基类方法
 */
public class McApiService implements IBillWebApiPlugin {

    /**
     * Created per instance from the runtime class, so log entries name the concrete API subclass.
     */
    protected final Logger LOGGER = LoggerBuilder.getLogger(this.getClass());

    /**
     * Simple class names that logged-in guest or normal users may still call under white-list
     * auth; any other subclass name is refused for them.
     */
    private static final Set<String> ALLOW_CLASSES = ImmutableSet.of("GetUpgradeStatus", "DataCenterStatusService",
            "UpgradestateService", "EnvUpdateLogService");
    /**
     * These keywords are matched as substrings of the lowercased field type name in convert, e.g.
     * java.lang.Long becomes java.lang.long, which contains "long".
     */
    private static final String PARAM_TYPE_INT = "int";
    private static final String PARAM_TYPE_LONG = "long";
    private static final String PARAM_TYPE_BOOLEAN = "boolean";
    private static final String PARAM_TYPE_JSON = "json";
    private static final String PARAM_TYPE_LIST = "list";
    private static final String PARAM_TYPE_MAP = "map";

    /**
     * Holds the message of the last exception caught in beforeCustomService and stays null until a
     * check fails.
     */
    private String errorMessage;
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public boolean beforeCustomService(Map<String, Object> params) {
        try {
            // 接口权限校验
            this.setAuth();
            // 接口参数校验及赋值
            this.setParams(params);
            return true;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * 接口权限校验
     */
    private void setAuth() throws Exception {
        Class<? extends McApiService> clazz = this.getClass();
        String name = clazz.getSimpleName();
        LOGGER.info("苍穹调用API(/kapi/app/mc/{})", name);
        /* 是否开启接口权限认证 */
        if (!clazz.isAnnotationPresent(McApiAuth.class)) {
            // A class without McApiAuth skips every access check.
            return;
        }
        McApiAuth mcApiAuth = clazz.getAnnotation(McApiAuth.class);
        int type = mcApiAuth.type();
        /* 管理员权限拦截 */
        if (type == McApiAuth.TYPE_ADMIN && !UserUtils.isAdmin()) {
            throw new Exception("仅允许管理员账号访问该接口");
        }

        RequestContext rc = RequestContext.get();
        /* 指定用户拦截 */
        if (mcApiAuth.userId() != 0 && mcApiAuth.userId() != Long.parseLong(rc.getUserId())) {
            throw new Exception("未授权访问该接口，请联系管理员");
        }
        if (type == McApiAuth.TYPE_WHITE_LIST) {
            /* 登录用户拦截 */
            long userId = Long.parseLong(rc.getUserId());
            // User ids 0 and -1 skip the guest/normal-user test, so only other signed-in users are
            // limited to ALLOW_CLASSES.
            if (0 != userId && -1 != userId) {
                boolean isGuest = UserUtils.isGuestUser(userId);
                boolean isUser = UserUtils.isNormalUser(userId);
                if ((isGuest || isUser) && !ALLOW_CLASSES.contains(name)) {
                    throw new Exception("未授权访问该接口，请联系管理员");
                }
            }

            /* 服务器地址拦截
             * 取消本地地址（“127.0.0.1”和“localhost”）拦截 */
            String ips = rc.getLoginIP();
            // An empty login IP fails the request instead of passing it.
            if (StringUtils.isEmpty(ips)) {
                throw new Exception("无法判断接口请求合法性，请联系管理员");
            }

            LOGGER.info("当前请求接口IP为：{}", ips);
            for (String ip : ips.split(",")) {
                ip = ip.trim();
                if (!"127.0.0.1".equals(ip) && !"localhost".equals(ip) && !isWhiteIp(ip)) {
                    throw new Exception("未授权访问该接口，请联系管理员");
                }
            }
        }
    }

    /**
     * 接口参数校验及赋值（成员变量名和参数名保持一致）
     */
    public void setParams(Map<String, Object> params) throws Exception {
        List<Field> fields = new ArrayList<>();
        // Walks from the runtime class up through its superclasses and stops before McApiService,
        // so fields declared here, such as errorMessage, are never bound.
        for (Class<?> clazz = this.getClass(); clazz != McApiService.class; clazz = clazz.getSuperclass()) {
            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
        }
        for (Field field : fields) {
            /* 不可访问且没有注解的字段跳过 */
            if (!field.isAccessible() && !field.isAnnotationPresent(McApiParam.class)) {
                continue;
            }
            /* 参数参数实体：是否允许为空、重命名 */
            McApiParam mcApiParam = field.getAnnotation(McApiParam.class);
            String name = mcApiParam.name();
            // An empty annotation name means the map key is the field name itself.
            name = StringUtils.isEmpty(name) ? field.getName() : name;

            /* 获取参数值并判空 */
            Object paramValue = params.get(name);
            // A null value, or one whose string form is empty, counts as missing. Required
            // parameters then fail, while optional ones leave the field at its current value.
            boolean isEmpty = Objects.isNull(paramValue) || StringUtils.isEmpty(String.valueOf(paramValue));
            if (isEmpty) {
                if (mcApiParam.notNull()) {
                    throw new Exception(String.format("存在必填参数为空：%s", name));
                }
                continue;
            }
            /* 参数校验规则：长度、正则表达式
             * 规则1：字段长度(小于等于)不为空且传递参数超长，则返回报错信息
             * 规则2：正则表达式非空，参数值非法则返回报错信息
             */
            String strValue = String.valueOf(paramValue).trim();
            // The limit applies to the trimmed string form, and 0 disables it. With length 10, "
            // abcdefghijk " trims to 11 characters and is rejected.
            int length = mcApiParam.length();
            if (length != 0 && strValue.length() > length) {
                throw new Exception(String.format("参数[%s]的值超出指定长度[%s]", name, length));
            }
            String regex = mcApiParam.regex();
            if (StringUtils.isNotEmpty(regex)) {
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(strValue);
                // matches() requires the whole trimmed value to fit the pattern, not just a
                // substring of it.
                if (!matcher.matches()) {
                    throw new Exception(String.format("%s：[%s]", mcApiParam.regexMsg(), strValue));
                }
            }

            /* 将赋值之前进行类型转换 */
            String type = field.getType().getName().toLowerCase();
            Object value = convert(type, name, paramValue);
            /* 判断参数值是否存在对应实体 */
            if (field.isAnnotationPresent(McApiOrm.class)) {
                McApiOrm mcApiOrm = field.getAnnotation(McApiOrm.class);
                String entity = mcApiOrm.entity();
                String fieldName = mcApiOrm.field();
                // The lookup uses the converted value, so a long field is compared as a Long, not
                // as the raw string.
                if (!isParamExists(entity, fieldName, value)) {
                    throw new Exception(String.format("数据[%s=%s]在实体[%s]中不存在", name, paramValue, entity));
                }
            }
            /* 类型转换并赋值 */
            field.setAccessible(true);
            // setAccessible lets the loop write private subclass fields.
            field.set(this, value);
        }
    }

    /**
     * Branches are tried in the order long, int, boolean, list, json, and the first substring hit
     * wins. A type matching none of them, such as String, gets the original paramValue unchanged.
     */
    private static Object convert(String type, String name, Object paramValue) throws Exception {
        String strValue = String.valueOf(paramValue).trim();
        // 类型转换
        Object value = paramValue;
        if (type.contains(PARAM_TYPE_LONG)) {
            if (!StringUtils.isNumeric(strValue)) {
                throw new Exception(String.format("参数[%s]值必须为长整数：%s", name, strValue));
            }
            // isNumeric is checked first, but a digit string too large for long still makes
            // parseLong throw, which fails the call.
            value = Long.parseLong(strValue);
        } else if (type.contains(PARAM_TYPE_INT)) {
            if (!StringUtils.isNumeric(strValue)) {
                throw new Exception(String.format("参数[%s]值必须为整数：%s", name, strValue));
            }
            value = Integer.parseInt(strValue);
        } else if (type.contains(PARAM_TYPE_BOOLEAN)) {
            // parseBoolean returns true only for "true" in any case; every other value becomes
            // false without an error.
            value = Boolean.parseBoolean(strValue);
        } else if (type.contains(PARAM_TYPE_LIST)) {
            // The raw value is cast directly, so a non-List input fails here.
            List<?> list = (List<?>) paramValue;
            if (list.isEmpty()) {
                throw new Exception(String.format("参数[%s]列表为空：%s", name, paramValue));
            }
            // The first element alone decides the element form. If its simple class name contains
            // "map", such as HashMap, every element is cast to Map; otherwise each element becomes
            // its string form.
            String typeInList = list.get(0).getClass().getSimpleName().toLowerCase();
            if (typeInList.contains(PARAM_TYPE_MAP)) {
                List<Map<String, Object>> values = new ArrayList<>(list.size());
                for (Object o : list) {
                    values.add((Map<String, Object>) o);
                }
                value = values;
            } else {
                List<String> values = new ArrayList<>(list.size());
                for (Object o : list) {
                    values.add(String.valueOf(o));
                }
                value = values;
            }
        } else if (type.contains(PARAM_TYPE_JSON)) {
            // A Map input is copied into a new JSONObject, and anything else is parsed from its
            // trimmed string. Parse errors are rethrown with the parameter name attached.
            if (paramValue instanceof Map) {
                value = new JSONObject();
                ((JSONObject) value).putAll((Map<? extends String, ?>) paramValue);
            } else {
                try {
                    value = JSONObject.parseObject(strValue);
                } catch (Exception e) {
                    throw new Exception(String.format("参数[%s]值转换异常：", name), e);
                }
            }
        }
        return value;
    }


    /**
     * 操作成功
     */
    public static ApiResult success(Object data) {
        // Uses the message name of ErrorCodeEnum.OK and, through the next overload, the
        // ErrorCodeConst.success code.
        return success(ErrorCodeEnum.OK.getMessageName(), data);
    }

    /**
     * 操作成功
     */
    public static ApiResult success(String msg, Object data) {
        return success(ErrorCodeConst.success, msg, data);
    }

    /**
     * 操作成功
     */
    public static ApiResult success(int code, String msg, Object data) {
        return new McApiResult(true, code, msg, data);
    }

    /**
     * 操作异常
     */
    public static ApiResult error(String msg) {
        // 601 is the default code when the caller gives none.
        return error(601, msg);
    }

    /**
     * 操作异常
     */
    public static ApiResult error(int code, String msg) {
        // A null data argument leaves data unset on the result.
        return new McApiResult(false, code, msg, null);
    }

    /**
     * 操作异常
     */
    public static ApiResult error(int code, String msg, Object data) {
        return new McApiResult(false, code, msg, data);
    }


    private static boolean isParamExists(String entity, String fieldName, Object value) {
        QFilter filter = new QFilter(fieldName, "=", value);
        return QueryServiceHelper.exists(entity, new QFilter[]{filter});
    }

    /**
     * 白名单：
     *   1、mc.api.address未配置白名单时通过；
     *   2、以“,”分割，如果配置的ip地址中存在(*)泛域名符号则可以统配到子级
     *   3、127.0.0.1和localhost认为是自身调用，不进行ip地址验证
     */
    private static boolean isWhiteIp(String ip) {
        /* 未配置ip地址范围，直接返回true */
        String whiteIps = System.getProperty("mc.api.address");
        // An unset or empty mc.api.address property admits every IP.
        if (StringUtils.isEmpty(whiteIps)) {
            return true;
        }
        for (String whiteIp : whiteIps.split(",")) {
            String[] whiteUnits = whiteIp.split("\\.");
            if (whiteUnits.length == 0) {
                continue;
            }
            String[] ipUnits = ip.split("\\.");
            if (matches(whiteUnits, ipUnits, 0)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String[] whiteUnits, String[] ipUnits, int idx) {
        if (idx >= whiteUnits.length || idx >= ipUnits.length) {
            return true;
        }
        String whiteUnit = whiteUnits[idx].trim();
        if ("*".equals(whiteUnit)) {
            return matches(whiteUnits, ipUnits, ++idx);
        }
        // A non-wildcard segment must equal the IP segment exactly after trimming, so a partial
        // match such as "19" against "192" fails.
        if (! ipUnits[idx].trim().equals(whiteUnit)) {
            return false;
        }
        return matches(whiteUnits, ipUnits, ++idx);
    }

    /**
     * Keeps its own errorcode and description fields while setting the base error code to null, so
     * callers read the numeric code through getErrorcode.
     */
    static class McApiResult extends ApiResult {
        private int errorcode;
        private String description;

        McApiResult(boolean success, int code, String msg, Object data) {
            this.errorcode = code;
            this.description = msg;
            this.setSuccess(success);
            this.setErrorCode(null);
            if (Objects.nonNull(data)) {
                this.setData(data);
            }
        }

        public int getErrorcode() {
            return errorcode;
        }
        public String getDescription() {
            return description;
        }
    }

}
