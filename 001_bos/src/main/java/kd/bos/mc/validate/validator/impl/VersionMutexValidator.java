/*
 * Checks, before a patch is applied, that it does not mix product lines that enabled rules declare
 * mutually exclusive. validate loads the enabled rules, then for each target data center works out
 * which product numbers are installed. It first uses the stored kingdee version rows, and when
 * those yield nothing it queries the industry version table in each metadata database of that data
 * center. Each rule's comma-separated mode types are then tested against the installed set and the
 * patch's product names. The first conflict or lookup failure ends the job with an error, and
 * success is reported only after every data center passes.
 */
package kd.bos.mc.validate.validator.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.validate.ValidateCategory;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.entity.VersionMutexRuleEntity;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 版本互斥校验
 */
public class VersionMutexValidator extends AbstractValidator implements IValidator {

    private static final Logger logger = LoggerBuilder.gotLogger(VersionMutexValidator.class);

    public static final String ENABLE = "1";

    @Override
    public ValidateCategory category() {
        return ValidateCategory.CATEGORY_VERSION_MUTEX;
    }

    @Override
    public List<ValidateType> validateTypes() {
        return Collections.singletonList(ValidateType.TYPE_VERSION_MUTEX);
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        // Only rows whose enable column equals ENABLE take part; with none enabled the job
        // succeeds without looking at any data center.
        DynamicObjectCollection versionMutexRules = QueryServiceHelper.query("mc_version_mutex_rule", "id,modetype,excludepackageprefix",
                new QFilter[]{new QFilter("enable", "=", ENABLE)});
        if (versionMutexRules.isEmpty()) {
            success(job);
            return;
        }
        Set<String> productNames = context.getPatchInfo().getProductInfo().keySet();

        List<Long> dcIds = context.getDcIds();

        // One query covers all target data centers; the rows are split per data center inside the
        // loop.
        DynamicObjectCollection datacenterVersions = QueryServiceHelper.query("mc_datacenter_versions", "productnumber,datacenterid",
                new QFilter[]{new QFilter("isv", "=", "kingdee"), new QFilter("datacenterid", "in", dcIds)});

        for (Long dcId : dcIds) {

            // datacenterid is read as a string and compared with the id's decimal text, so id 42
            // matches only a row whose value reads "42"; blank product numbers are dropped.
            Set<String> productNumbers = datacenterVersions.stream().filter(d -> StringUtils.isNotEmpty(d.getString("productnumber"))
                            && d.getString("datacenterid").equals(dcId.toString()))
                    .map(p -> p.getString("productnumber")).collect(Collectors.toSet());

            if (productNumbers.isEmpty()) {
                //mc_datacenter_versions表信息为空时,从元数据库查询版本信息
                DynamicObjectCollection datacenters = QueryServiceHelper.query("mc_datacenter_db_entity", "dbsource,dbinstance",
                        new QFilter[]{new QFilter("datacenterid", "=", dcId), new QFilter("dbid", "=", "sys.meta")});
                // Every sys.meta database entry of the data center is queried, and its product
                // numbers are merged into the same set.
                for (DynamicObject datacenter : datacenters) {
                    long dbConnectionId = datacenter.getLong("dbsource");
                    DynamicObject dbConnection = DbConnectionService.getDbConnection(dbConnectionId);
                    if (Objects.isNull(dbConnection)) {
                        logger.warn("升级-版本互斥校验,查询id: {} 数据库连接信息不存在,请检查", dbConnectionId);
                        ErrorCode errorCode = new ErrorCode("MC-008-001", "查询元数据库信息异常");
                        error(job, errorCode);
                        // Returning here stops checking the remaining data centers; the job
                        // already holds the error.
                        return;
                    }
                    SqlHelper sqlHelper = new SqlHelper(dbConnection);
                    String dbInstance = datacenter.getString("dbinstance");
                    try {
                        List<Map<String, Object>> datacenterversions = sqlHelper.query(dbInstance, "select fproductnumber from t_bas_industry_version");
                        // Columns are read under the upper-case key FPRODUCTNUMBER, and blank
                        // values are skipped.
                        Set<String> fproductnumbers = datacenterversions.stream().filter(p -> StringUtils.isNotEmpty((String) p.get("FPRODUCTNUMBER")))
                                .map(p -> (String) p.get("FPRODUCTNUMBER")).collect(Collectors.toSet());
                        productNumbers.addAll(fproductnumbers);
                    } catch (Exception e) {
                        // Any failure querying this database fails the whole job with MC-008-002
                        // rather than skipping the data center.
                        logger.warn("升级-版本互斥校验,连接元数据库id: {} 查询版本信息失败,请检查", dbConnectionId);
                        ErrorCode errorCode = new ErrorCode("MC-008-002", "连接元数据库查询版本信息失败");
                        error(job, errorCode);
                        return;
                    }
                }

            }

            // A data center with no product numbers from either source cannot match any rule, so
            // it passes.
            if (productNumbers.isEmpty()) {
                continue;
            }

            for (DynamicObject versionMutexRule : versionMutexRules) {
                String modeTypeArr = versionMutexRule.getString("modetype");
                if (StringUtils.isEmpty(modeTypeArr)) {
                    continue;
                }
                String excludepackageprefix = Optional.ofNullable(versionMutexRule.getString("excludepackageprefix")).orElse("");
                // Empty pieces are dropped from both lists, so a value such as "a,,b" or a
                // trailing comma never yields an empty prefix that would match every name.
                List<String> excludepackageprefixs = Arrays.stream(excludepackageprefix.split(",")).filter(p -> !StringUtils.isEmpty(p)).collect(Collectors.toList());
                List<String> modeTypes = Arrays.stream(modeTypeArr.split(",")).filter(p -> !StringUtils.isEmpty(p)).collect(Collectors.toList());

                for (String modeType : modeTypes) {

                    // The installed products decide which mode this data center is in: a mode
                    // applies when any installed number starts with it.
                    boolean isMatch = productNumbers.stream().anyMatch(p -> p.startsWith(modeType));
                    if (!isMatch) {
                        continue;
                    }

                    // A conflict means a patch product that is not under an excluded prefix
                    // belongs to another mode of the same rule. Example with modes "a,b":
                    // installed "a_x" selects mode "a"; a patch product "b_y" starts with "b", not
                    // "a", so it conflicts, while "a_z" and "c_q" do not.
                    boolean isMutex = productNames.stream().filter(e -> !includePrefix(excludepackageprefixs, e)).anyMatch(p -> !p.startsWith(modeType) && includePrefix(modeTypes, p));

                    if (isMutex) {
                        String systemName = VersionMutexRuleEntity.ModeTypeEnum.getNameByCode(modeType);
                        logger.warn("当前集群为: {}升级-版本互斥校验,id: {} 互斥规则不匹配", systemName, versionMutexRule.getLong("id"));
                        ErrorCode errorCode = new ErrorCode("MC-008-003", "当前集群为" + systemName + ",请确认版本是否正常");
                        error(job, errorCode);
                        return;
                    }
                }
            }

        }

        success(job);

    }

    /**
     * True when str starts with any of the prefixes; an empty list gives false.
     */
    private boolean includePrefix(List<String> prefixs, String str) {
        for (String prefix : prefixs) {
            if (str.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

}
