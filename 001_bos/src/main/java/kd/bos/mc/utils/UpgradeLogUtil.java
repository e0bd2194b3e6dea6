/*
 * Manages upgrade status records for the mc_upgrade_status entity. When the MC data center version
 * allows it, it deploys that entity's metadata and creates its detail and extension tables. It
 * copies a JSON upgrade log into an entity object and its per-data-center entry rows, and reads
 * stored logs back as per-update summaries joined with data center and tenant names. For the
 * upgrade history list it decides which row operation items are visible and routes detail,
 * restart, rollback and validation-record actions. Restart and rollback first run prechecks and
 * ask for confirmation, and callback re-reads the log and dispatches by the same key suffix.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.data.algo.GroupConcatFunction;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.mc.version.DisplayNameWrapper;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * Stateless static helper. The only mutable state is the CHECK_VERSION flag, which is computed
 * once when the class loads and is read by deployDm. Query helpers build algo DataSets that
 * callers must close: getUpgradeLogs and appendUpgradeLog close theirs through close, and
 * getUpgradeStatusLogs and getDataCenters hand open DataSets to the caller. UI methods take the
 * calling IFormView and act only through it, by showing notifications, confirm boxes and forms.
 * They read status logs through UpdateService.getStatusLog each time instead of caching them.
 */
public class UpgradeLogUtil {

    /**
     * Logger for metadata deployment, table creation and patch-building failures. Error logs in
     * this class carry the exception or its stack trace text, so a failed deploy can be diagnosed
     * from the log alone.
     */
    private static final Logger LOG = LoggerBuilder.gotLogger(UpgradeLogUtil.class);

    /**
     * The class name is the algo key for every QueryServiceHelper.queryDataSet call and for the
     * Algo instance that builds the temporary DataSet. Because of this, all DataSets created by
     * this class run under the same algo context and can be joined and grouped together in
     * getUpgradeLogs.
     */
    private static final String ALGO_KEY = UpgradeLogUtil.class.getName();

    /**
     * 仅当 MC 自身数据中心版本不高于 5.0.005 时部署升级状态元数据。
     */
    private static volatile boolean CHECK_VERSION = Tools.compareVersion(VersionRecordService.getSelfDCVersion(), "5.0.005") <= 0;

    /**
     * 升级状态 mc_upgrade_status 的部署元数据。
     */
    private static final String dym = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n" +
            "<DeployMetadata>\n" +
            "  <Multilanguage>false</Multilanguage>\n" +
            "  <MasterId>/XF352UHV8DN</MasterId>\n" +
            "  <BizappId>/SU/QOEFB9VL</BizappId>\n" +
            "  <Id>/XF352UHV8DN</Id>\n" +
            "  <DesignMetas>\n" +
            "    <DesignFormMeta>\n" +
            "      <DevType>0</DevType>\n" +
            "      <ModifyDate>1663657416000</ModifyDate>\n" +
            "      <DataXml>\n" +
            "        <FormMetadata>\n" +
            "          <DevType>0</DevType>\n" +
            "          <Isv>kingdee</Isv>\n" +
            "          <Id>/XF352UHV8DN</Id>\n" +
            "          <Key>mc_upgrade_status</Key>\n" +
            "          <EntityId>/XF352UHV8DN</EntityId>\n" +
            "          <ModelType>BillFormModel</ModelType>\n" +
            "          <ParentId/>\n" +
            "          <MasterId/>\n" +
            "          <BizappId>/SU/QOEFB9VL</BizappId>\n" +
            "          <IsvSign>kKRzm+BA3ClJW8ussADmwVqgjXTxUQD7MIgl+mQhk8cLkNLAFElydn+OudKTlPQFVM8dF2d9Rxy7DjXjD9PeScXnhROTXf7UUM6zN9Z4JdQb7t366BDJWC7OVs911fawgiatRi1zBMIs/OfARtmen1vjNHnQkvJ75andFuIx+n4=</IsvSign>\n" +
            "          <Name>升级状态日志实体</Name>\n" +
            "          <InheritPath/>\n" +
            "          <Items>\n" +
            "            <BillFormAp>\n" +
            "              <Language>zh_CN</Language>\n" +
            "              <ShowType>MainNewTabPage</ShowType>\n" +
            "              <Id>/XF352UHV8DN</Id>\n" +
            "              <AlignItems>stretch</AlignItems>\n" +
            "              <LockStyle>1</LockStyle>\n" +
            "              <Name>升级状态日志实体</Name>\n" +
            "              <PkId>/XF352UALANB</PkId>\n" +
            "              <Key>mc_upgrade_status</Key>\n" +
            "              <Direction>column</Direction>\n" +
            "              <ListMeta>\n" +
            "                <FormMetadata>\n" +
            "                  <Id>/XLBLOWXH6XG</Id>\n" +
            "                  <Key>subformdesigner</Key>\n" +
            "                  <ModelType>BillListCardViewModel</ModelType>\n" +
            "                  <ParentId/>\n" +
            "                  <Name>升级状态日志</Name>\n" +
            "                  <InheritPath/>\n" +
            "                  <Items>\n" +
            "                    <ListFormAp>\n" +
            "                      <Plugins>\n" +
            "                        <Plugin>\n" +
            "                          <ClassName>kd.bos.mc.upgrade.UpgradeHistoryListPlugin</ClassName>\n" +
            "                          <Enabled>true</Enabled>\n" +
            "                        </Plugin>\n" +
            "                      </Plugins>\n" +
            "                      <Language>zh_CN</Language>\n" +
            "                      <ShowType>MainNewTabPage</ShowType>\n" +
            "                      <Id>/XLBLOWXH6XG</Id>\n" +
            "                      <AlignItems>stretch</AlignItems>\n" +
            "                      <LockStyle>1</LockStyle>\n" +
            "                      <Name>升级状态日志</Name>\n" +
            "                      <PkId>/XLBLOWXH6XH</PkId>\n" +
            "                      <Key>subformdesigner</Key>\n" +
            "                      <Direction>column</Direction>\n" +
            "                      <Wrap>false</Wrap>\n" +
            "                    </ListFormAp>\n" +
            "                    <FilterContainerAp>\n" +
            "                      <Id>_FilterContainer_</Id>\n" +
            "                      <Key>_filtercontainer_</Key>\n" +
            "                      <Grow>0</Grow>\n" +
            "                      <Visible/>\n" +
            "                      <Name>升级状态日志实体列表</Name>\n" +
            "                    </FilterContainerAp>\n" +
            "                    <ToolbarAp>\n" +
            "                      <Id>_toolbar_</Id>\n" +
            "                      <Key>_toolbar_</Key>\n" +
            "                      <Name>列表工具栏</Name>\n" +
            "                    </ToolbarAp>\n" +
            "                    <BillListAp>\n" +
            "                      <Multi>false</Multi>\n" +
            "                      <Id>_BillList_</Id>\n" +
            "                      <Name>升级状态日志实体列表</Name>\n" +
            "                      <Key>_billlist_</Key>\n" +
            "                      <EntityId>/XF352UHV8DN</EntityId>\n" +
            "                    </BillListAp>\n" +
            "                    <ListGridViewAp>\n" +
            "                      <Id>gridview</Id>\n" +
            "                      <Name>表格视图</Name>\n" +
            "                      <PageType/>\n" +
            "                      <OrderAndFilter>1</OrderAndFilter>\n" +
            "                      <Key>gridview</Key>\n" +
            "                      <ParentId>_BillList_</ParentId>\n" +
            "                    </ListGridViewAp>\n" +
            "                    <ListCardViewAp>\n" +
            "                      <LayoutStyle>1</LayoutStyle>\n" +
            "                      <Id>cardview</Id>\n" +
            "                      <Name>卡片视图</Name>\n" +
            "                      <Hidden>true</Hidden>\n" +
            "                      <PageType/>\n" +
            "                      <Key>cardview</Key>\n" +
            "                      <ParentId>_BillList_</ParentId>\n" +
            "                    </ListCardViewAp>\n" +
            "                    <FastSearchGridViewAp>\n" +
            "                      <Id>fastsearchgridview</Id>\n" +
            "                      <Key>fastsearchgridview</Key>\n" +
            "                      <ParentId>_FilterContainer_</ParentId>\n" +
            "                      <Name>快捷搜索视图</Name>\n" +
            "                    </FastSearchGridViewAp>\n" +
            "                    <FilterGridViewAp>\n" +
            "                      <Id>filtergridview</Id>\n" +
            "                      <Key>filtergridview</Key>\n" +
            "                      <ParentId>_FilterContainer_</ParentId>\n" +
            "                      <Name>常用过滤视图</Name>\n" +
            "                    </FilterGridViewAp>\n" +
            "                    <SchemeFilterViewAp>\n" +
            "                      <Id>schemefilterview</Id>\n" +
            "                      <Key>schemefilterview</Key>\n" +
            "                      <ParentId>_FilterContainer_</ParentId>\n" +
            "                      <Name>方案过滤视图</Name>\n" +
            "                    </SchemeFilterViewAp>\n" +
            "                    <BarItemAp>\n" +
            "                      <OperationKey>refresh</OperationKey>\n" +
            "                      <Id>IdBAJIWnvE</Id>\n" +
            "                      <Key>refresh</Key>\n" +
            "                      <OperationStyle>0</OperationStyle>\n" +
            "                      <ParentId>_toolbar_</ParentId>\n" +
            "                      <Name>刷新</Name>\n" +
            "                    </BarItemAp>\n" +
            "                    <CardRowPanelAp>\n" +
            "                      <Id>/XLBLOWXH=9R</Id>\n" +
            "                      <Name>卡片</Name>\n" +
            "                      <Key>cardviewrow</Key>\n" +
            "                      <ParentId>cardview</ParentId>\n" +
            "                    </CardRowPanelAp>\n" +
            "                    <FilterColumnAp>\n" +
            "                      <FieldName>envname</FieldName>\n" +
            "                      <Id>2QH1ZY696VNJ</Id>\n" +
            "                      <Key>filtercolumnap</Key>\n" +
            "                      <ParentId>fastsearchgridview</ParentId>\n" +
            "                      <Name>集群名称</Name>\n" +
            "                    </FilterColumnAp>\n" +
            "                    <FilterColumnAp>\n" +
            "                      <FieldName>srcversion</FieldName>\n" +
            "                      <Id>/XLFCORT3+IC</Id>\n" +
            "                      <Key>filtercolumnap1</Key>\n" +
            "                      <Index>1</Index>\n" +
            "                      <ParentId>fastsearchgridview</ParentId>\n" +
            "                      <Name>原版本</Name>\n" +
            "                    </FilterColumnAp>\n" +
            "                    <FilterColumnAp>\n" +
            "                      <FieldName>desversion</FieldName>\n" +
            "                      <Id>/XLFCQ/EI0X=</Id>\n" +
            "                      <Key>filtercolumnap2</Key>\n" +
            "                      <Index>2</Index>\n" +
            "                      <ParentId>fastsearchgridview</ParentId>\n" +
            "                      <Name>目标版本</Name>\n" +
            "                    </FilterColumnAp>\n" +
            "                    <ListColumnAp>\n" +
            "                      <ColumnOrderAndFilter>1</ColumnOrderAndFilter>\n" +
            "                      <SeqColumnType>EntitySeq</SeqColumnType>\n" +
            "                      <Id>2QKNJ/ERMAYQ</Id>\n" +
            "                      <Key>listcolumnap8</Key>\n" +
            "                      <Order>NotOrder</Order>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <ListFieldId>fseq</ListFieldId>\n" +
            "                      <Name>序号</Name>\n" +
            "                    </ListColumnAp>\n" +
            "                    <ListOperationColumnAp>\n" +
            "                      <Id>2QXRWYUDJE7F</Id>\n" +
            "                      <Key>view</Key>\n" +
            "                      <OperationColItems>\n" +
            "                        <OperationColItem>\n" +
            "                          <operationKey>detail</operationKey>\n" +
            "                          <icon/>\n" +
            "                          <fontSize/>\n" +
            "                          <operationName>详情</operationName>\n" +
            "                          <Id>2QXRXY2UL3R+</Id>\n" +
            "                          <foreColor/>\n" +
            "                        </OperationColItem>\n" +
            "                      </OperationColItems>\n" +
            "                      <Index>1</Index>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <Name/>\n" +
            "                    </ListOperationColumnAp>\n" +
            "                    <ComboListColumnAp>\n" +
            "                      <ColumnOrderAndFilter>3</ColumnOrderAndFilter>\n" +
            "                      <SeqColumnType>NotSeq</SeqColumnType>\n" +
            "                      <Id>2QUDGA3UU8YZ</Id>\n" +
            "                      <Key>combolistcolumnap</Key>\n" +
            "                      <Order>NotOrder</Order>\n" +
            "                      <Index>2</Index>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <ListFieldId>result</ListFieldId>\n" +
            "                      <Name>升级结果</Name>\n" +
            "                    </ComboListColumnAp>\n" +
            "                    <DateListColumnAp>\n" +
            "                      <SeqColumnType>NotSeq</SeqColumnType>\n" +
            "                      <Id>/XM0DTOGV=BL</Id>\n" +
            "                      <Key>datelistcolumnap</Key>\n" +
            "                      <Order>DESC</Order>\n" +
            "                      <TextAlign>left</TextAlign>\n" +
            "                      <Index>3</Index>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <ListFieldId>createtime</ListFieldId>\n" +
            "                      <Name>创建时间</Name>\n" +
            "                    </DateListColumnAp>\n" +
            "                    <ListColumnAp>\n" +
            "                      <ColumnOrderAndFilter>1</ColumnOrderAndFilter>\n" +
            "                      <SeqColumnType>NotSeq</SeqColumnType>\n" +
            "                      <Id>2QH1Z+C5IQI9</Id>\n" +
            "                      <Key>listcolumnap1</Key>\n" +
            "                      <Order>NotOrder</Order>\n" +
            "                      <Index>4</Index>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <ListFieldId>envname</ListFieldId>\n" +
            "                      <Name>集群名称</Name>\n" +
            "                    </ListColumnAp>\n" +
            "                    <ListColumnAp>\n" +
            "                      <SeqColumnType>NotSeq</SeqColumnType>\n" +
            "                      <Id>0DAG4V=3RHY4</Id>\n" +
            "                      <Key>listcolumnap6</Key>\n" +
            "                      <Order>NotOrder</Order>\n" +
            "                      <TextAlign>left</TextAlign>\n" +
            "                      <Index>5</Index>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <ListFieldId>products</ListFieldId>\n" +
            "                      <Name>升级产品名称</Name>\n" +
            "                    </ListColumnAp>\n" +
            "                    <ListColumnAp>\n" +
            "                      <SeqColumnType>NotSeq</SeqColumnType>\n" +
            "                      <Id>0DAKIUCSOVO6</Id>\n" +
            "                      <Key>listcolumnap7</Key>\n" +
            "                      <Order>NotOrder</Order>\n" +
            "                      <TextAlign>left</TextAlign>\n" +
            "                      <Index>6</Index>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <ListFieldId>tenants</ListFieldId>\n" +
            "                      <Name>租户</Name>\n" +
            "                    </ListColumnAp>\n" +
            "                    <ListColumnAp>\n" +
            "                      <SeqColumnType>NotSeq</SeqColumnType>\n" +
            "                      <Id>/XLEOKWHETEE</Id>\n" +
            "                      <Key>listcolumnap2</Key>\n" +
            "                      <Order>NotOrder</Order>\n" +
            "                      <TextAlign>left</TextAlign>\n" +
            "                      <Index>7</Index>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <ListFieldId>srcversion</ListFieldId>\n" +
            "                      <Name>原版本</Name>\n" +
            "                    </ListColumnAp>\n" +
            "                    <ListColumnAp>\n" +
            "                      <SeqColumnType>NotSeq</SeqColumnType>\n" +
            "                      <Id>/XLEOMBS1NFL</Id>\n" +
            "                      <Key>listcolumnap3</Key>\n" +
            "                      <Order>NotOrder</Order>\n" +
            "                      <TextAlign>left</TextAlign>\n" +
            "                      <Index>8</Index>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <ListFieldId>desversion</ListFieldId>\n" +
            "                      <Name>目标版本</Name>\n" +
            "                    </ListColumnAp>\n" +
            "                    <ListColumnAp>\n" +
            "                      <SeqColumnType>NotSeq</SeqColumnType>\n" +
            "                      <Id>02O70ILGZ69O</Id>\n" +
            "                      <Key>listcolumnap</Key>\n" +
            "                      <Order>NotOrder</Order>\n" +
            "                      <TextAlign>left</TextAlign>\n" +
            "                      <Index>9</Index>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <ListFieldId>datacenters</ListFieldId>\n" +
            "                      <Name>数据中心信息</Name>\n" +
            "                    </ListColumnAp>\n" +
            "                    <ListColumnAp>\n" +
            "                      <ColumnOrderAndFilter>1</ColumnOrderAndFilter>\n" +
            "                      <SeqColumnType>NotSeq</SeqColumnType>\n" +
            "                      <Id>2QJXLZQXN8OS</Id>\n" +
            "                      <Key>listcolumnap4</Key>\n" +
            "                      <Order>NotOrder</Order>\n" +
            "                      <Index>10</Index>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <ListFieldId>costtime</ListFieldId>\n" +
            "                      <Name>升级总耗时</Name>\n" +
            "                    </ListColumnAp>\n" +
            "                    <ListOperationColumnAp>\n" +
            "                      <Id>2QXOYOZOXQFJ</Id>\n" +
            "                      <Key>op</Key>\n" +
            "                      <OperationColItems>\n" +
            "                        <OperationColItem>\n" +
            "                          <operationKey>restart</operationKey>\n" +
            "                          <icon/>\n" +
            "                          <fontSize/>\n" +
            "                          <operationName>失败重新升级</operationName>\n" +
            "                          <Id>2QYDG+UL6KDU</Id>\n" +
            "                          <foreColor/>\n" +
            "                        </OperationColItem>\n" +
            "                        <OperationColItem>\n" +
            "                          <operationKey>rollback</operationKey>\n" +
            "                          <visible>false</visible>\n" +
            "                          <icon/>\n" +
            "                          <fontSize/>\n" +
            "                          <operationName>升级回滚</operationName>\n" +
            "                          <Id>2QYDG+USFD3L</Id>\n" +
            "                          <foreColor/>\n" +
            "                        </OperationColItem>\n" +
            "                      </OperationColItems>\n" +
            "                      <Index>11</Index>\n" +
            "                      <ParentId>gridview</ParentId>\n" +
            "                      <Name>操作列</Name>\n" +
            "                      <Width>150px</Width>\n" +
            "                    </ListOperationColumnAp>\n" +
            "                  </Items>\n" +
            "                </FormMetadata>\n" +
            "              </ListMeta>\n" +
            "              <Wrap>false</Wrap>\n" +
            "            </BillFormAp>\n" +
            "            <FlexPanelAp>\n" +
            "              <Collapsible>true</Collapsible>\n" +
            "              <Lock>new,edit,submit,view,audit</Lock>\n" +
            "              <Id>TZ5uLyYxTG</Id>\n" +
            "              <Grow>0</Grow>\n" +
            "              <Index>1</Index>\n" +
            "              <Name>基本信息</Name>\n" +
            "              <Key>pnl_head</Key>\n" +
            "            </FlexPanelAp>\n" +
            "            <FlexPanelAp>\n" +
            "              <Collapsible>true</Collapsible>\n" +
            "              <Lock>new,edit,view,submit,audit</Lock>\n" +
            "              <Id>egClq1hRYG</Id>\n" +
            "              <Grow>0</Grow>\n" +
            "              <Index>2</Index>\n" +
            "              <Name>数据中心升级记录</Name>\n" +
            "              <Key>pnl_detail</Key>\n" +
            "            </FlexPanelAp>\n" +
            "            <FlexPanelAp>\n" +
            "              <Id>n9Xtpnre9u</Id>\n" +
            "              <Index>3</Index>\n" +
            "              <Name>系统隐藏内容</Name>\n" +
            "              <Hidden>true</Hidden>\n" +
            "              <Key>pnl_hide</Key>\n" +
            "            </FlexPanelAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>CMcksJR17s</Id>\n" +
            "              <FieldId>CMcksJR17s</FieldId>\n" +
            "              <Name>集群ID</Name>\n" +
            "              <Key>envid</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "              <QuickAddNew>false</QuickAddNew>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>pWbcnEGqQ2</Id>\n" +
            "              <FieldId>pWbcnEGqQ2</FieldId>\n" +
            "              <Index>1</Index>\n" +
            "              <Name>集群编码</Name>\n" +
            "              <Key>envnumber</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "              <QuickAddNew>false</QuickAddNew>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>nE0JuM58MV</Id>\n" +
            "              <FieldId>nE0JuM58MV</FieldId>\n" +
            "              <Index>2</Index>\n" +
            "              <Name>集群名称</Name>\n" +
            "              <Key>envname</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "              <QuickAddNew>false</QuickAddNew>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>AlNMijz7Gj</Id>\n" +
            "              <FieldId>AlNMijz7Gj</FieldId>\n" +
            "              <Index>3</Index>\n" +
            "              <Name>租户</Name>\n" +
            "              <Key>tenants</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>eI1gEMJry7</Id>\n" +
            "              <FieldId>eI1gEMJry7</FieldId>\n" +
            "              <Index>4</Index>\n" +
            "              <Name>数据中心</Name>\n" +
            "              <Key>datacenters</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>Y9TbFcEbUs</Id>\n" +
            "              <FieldId>Y9TbFcEbUs</FieldId>\n" +
            "              <Index>5</Index>\n" +
            "              <Name>创建时间</Name>\n" +
            "              <Key>createtime</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "              <QuickAddNew>false</QuickAddNew>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>mcsQbgFAMT</Id>\n" +
            "              <FieldId>mcsQbgFAMT</FieldId>\n" +
            "              <Index>6</Index>\n" +
            "              <Name>升级类型</Name>\n" +
            "              <Key>type</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>H3UQ2PBYoQ</Id>\n" +
            "              <FieldId>H3UQ2PBYoQ</FieldId>\n" +
            "              <Index>7</Index>\n" +
            "              <Name>升级产品名称</Name>\n" +
            "              <Key>products</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>CDamt8FcO7</Id>\n" +
            "              <FieldId>CDamt8FcO7</FieldId>\n" +
            "              <Index>8</Index>\n" +
            "              <Name>原版本</Name>\n" +
            "              <Key>srcversion</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>ARs1ojnqXn</Id>\n" +
            "              <FieldId>ARs1ojnqXn</FieldId>\n" +
            "              <Index>9</Index>\n" +
            "              <Name>目标版本</Name>\n" +
            "              <Key>desversion</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>URCZpnpuML</Id>\n" +
            "              <FieldId>URCZpnpuML</FieldId>\n" +
            "              <Index>10</Index>\n" +
            "              <Name>升级总耗时</Name>\n" +
            "              <Key>costtime</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>1LyuhNSu3I</Id>\n" +
            "              <FieldId>1LyuhNSu3I</FieldId>\n" +
            "              <Index>11</Index>\n" +
            "              <Name>升级结果</Name>\n" +
            "              <Key>result</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "            </FieldAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>CweD8zb9C0</Id>\n" +
            "              <FieldId>CweD8zb9C0</FieldId>\n" +
            "              <Index>12</Index>\n" +
            "              <Name>升级状态日志</Name>\n" +
            "              <Key>statuslog</Key>\n" +
            "              <ParentId>TZ5uLyYxTG</ParentId>\n" +
            "              <QuickAddNew>false</QuickAddNew>\n" +
            "            </FieldAp>\n" +
            "            <EntryFieldAp>\n" +
            "              <Id>BuDqbAqCL8</Id>\n" +
            "              <FieldId>BuDqbAqCL8</FieldId>\n" +
            "              <Name>数据中心id</Name>\n" +
            "              <Key>dcid</Key>\n" +
            "              <ParentId>Xa52W5RJIk</ParentId>\n" +
            "            </EntryFieldAp>\n" +
            "            <EntryFieldAp>\n" +
            "              <Id>A31o8ALyX0</Id>\n" +
            "              <FieldId>A31o8ALyX0</FieldId>\n" +
            "              <Index>1</Index>\n" +
            "              <Name>开始时间</Name>\n" +
            "              <Key>starttime</Key>\n" +
            "              <ParentId>Xa52W5RJIk</ParentId>\n" +
            "            </EntryFieldAp>\n" +
            "            <EntryFieldAp>\n" +
            "              <Id>FyV2Rbw46D</Id>\n" +
            "              <FieldId>FyV2Rbw46D</FieldId>\n" +
            "              <Index>2</Index>\n" +
            "              <Name>结束时间</Name>\n" +
            "              <Key>finishtime</Key>\n" +
            "              <ParentId>Xa52W5RJIk</ParentId>\n" +
            "            </EntryFieldAp>\n" +
            "            <EntryFieldAp>\n" +
            "              <Id>xEIqPScpE0</Id>\n" +
            "              <FieldId>xEIqPScpE0</FieldId>\n" +
            "              <Index>3</Index>\n" +
            "              <Name>状态</Name>\n" +
            "              <Key>status</Key>\n" +
            "              <ParentId>Xa52W5RJIk</ParentId>\n" +
            "            </EntryFieldAp>\n" +
            "            <EntryAp>\n" +
            "              <EntryId>Xa52W5RJIk</EntryId>\n" +
            "              <Id>Xa52W5RJIk</Id>\n" +
            "              <Height>95%</Height>\n" +
            "              <Name>单据体</Name>\n" +
            "              <PageType/>\n" +
            "              <Key>entryentity</Key>\n" +
            "              <ParentId>egClq1hRYG</ParentId>\n" +
            "            </EntryAp>\n" +
            "            <FieldAp>\n" +
            "              <Id>2D1dPtodY0</Id>\n" +
            "              <FieldId>2D1dPtodY0</FieldId>\n" +
            "              <Name>升级ID</Name>\n" +
            "              <Key>updateid</Key>\n" +
            "              <ParentId>n9Xtpnre9u</ParentId>\n" +
            "              <QuickAddNew>false</QuickAddNew>\n" +
            "            </FieldAp>\n" +
            "          </Items>\n" +
            "        </FormMetadata>\n" +
            "      </DataXml>\n" +
            "      <ModifierId>43007523</ModifierId>\n" +
            "      <EntityId>/XF352UHV8DN</EntityId>\n" +
            "      <ModelType>BillFormModel</ModelType>\n" +
            "      <Isv>kingdee</Isv>\n" +
            "      <Version>1663657416330</Version>\n" +
            "      <ParentId></ParentId>\n" +
            "      <MasterId></MasterId>\n" +
            "      <Number>mc_upgrade_status</Number>\n" +
            "      <BizappId>/SU/QOEFB9VL</BizappId>\n" +
            "      <IsvSign>kKRzm+BA3ClJW8ussADmwVqgjXTxUQD7MIgl+mQhk8cLkNLAFElydn+OudKTlPQFVM8dF2d9Rxy7DjXjD9PeScXnhROTXf7UUM6zN9Z4JdQb7t366BDJWC7OVs911fawgiatRi1zBMIs/OfARtmen1vjNHnQkvJ75andFuIx+n4=</IsvSign>\n" +
            "      <Id>/XF352UHV8DN</Id>\n" +
            "      <InheritPath></InheritPath>\n" +
            "    </DesignFormMeta>\n" +
            "    <DesignEntityMeta>\n" +
            "      <DevType>0</DevType>\n" +
            "      <ModifyDate>1663657416000</ModifyDate>\n" +
            "      <DataXml>\n" +
            "        <EntityMetadata>\n" +
            "          <DevType>0</DevType>\n" +
            "          <Isv/>\n" +
            "          <Id>/XF352UHV8DN</Id>\n" +
            "          <ModelType>BillFormModel</ModelType>\n" +
            "          <ParentId/>\n" +
            "          <MasterId/>\n" +
            "          <BizappId>/SU/QOEFB9VL</BizappId>\n" +
            "          <IsvSign>kKRzm+BA3ClJW8ussADmwVqgjXTxUQD7MIgl+mQhk8cLkNLAFElydn+OudKTlPQFVM8dF2d9Rxy7DjXjD9PeScXnhROTXf7UUM6zN9Z4JdQb7t366BDJWC7OVs911fawgiatRi1zBMIs/OfARtmen1vjNHnQkvJ75andFuIx+n4=</IsvSign>\n" +
            "          <Name>升级状态日志实体</Name>\n" +
            "          <InheritPath/>\n" +
            "          <Items>\n" +
            "            <BillEntity>\n" +
            "              <PkId>/XF3534E+=P/</PkId>\n" +
            "              <dbRoute>sys</dbRoute>\n" +
            "              <TableName>t_mc_upgradestatus</TableName>\n" +
            "              <Operations>\n" +
            "                <Operation>\n" +
            "                  <ConfirmMsg/>\n" +
            "                  <Name>刷新</Name>\n" +
            "                  <OperationType>refresh</OperationType>\n" +
            "                  <Id>0CRR73MV09YV</Id>\n" +
            "                  <SuccessMsg/>\n" +
            "                  <Key>refresh</Key>\n" +
            "                </Operation>\n" +
            "                <Operation>\n" +
            "                  <ConfirmMsg/>\n" +
            "                  <Parameter>\n" +
            "                    <DoNothingParameter>\n" +
            "                      <CanNoData>true</CanNoData>\n" +
            "                    </DoNothingParameter>\n" +
            "                  </Parameter>\n" +
            "                  <Name>失败重新升级</Name>\n" +
            "                  <OperationType>donothing</OperationType>\n" +
            "                  <Id>111MDHVSE3RO</Id>\n" +
            "                  <SuccessMsg/>\n" +
            "                  <Key>restart</Key>\n" +
            "                </Operation>\n" +
            "                <Operation>\n" +
            "                  <ConfirmMsg/>\n" +
            "                  <Parameter>\n" +
            "                    <DoNothingParameter>\n" +
            "                      <CanNoData>true</CanNoData>\n" +
            "                    </DoNothingParameter>\n" +
            "                  </Parameter>\n" +
            "                  <Name>升级回滚</Name>\n" +
            "                  <OperationType>donothing</OperationType>\n" +
            "                  <Id>1HD90T/RST3A</Id>\n" +
            "                  <SuccessMsg/>\n" +
            "                  <Key>rollback</Key>\n" +
            "                </Operation>\n" +
            "                <Operation>\n" +
            "                  <ConfirmMsg/>\n" +
            "                  <Name>详情</Name>\n" +
            "                  <OperationType>donothing</OperationType>\n" +
            "                  <Id>2QXQS9ZQ+4+A</Id>\n" +
            "                  <SuccessMsg/>\n" +
            "                  <Key>detail</Key>\n" +
            "                </Operation>\n" +
            "              </Operations>\n" +
            "              <BillStatus>1LyuhNSu3I</BillStatus>\n" +
            "              <SplitTables>\n" +
            "                <SplitTable>\n" +
            "                  <Description>拓展表</Description>\n" +
            "                  <Id>1</Id>\n" +
            "                  <Suffix>x</Suffix>\n" +
            "                </SplitTable>\n" +
            "              </SplitTables>\n" +
            "              <Id>/XF352UHV8DN</Id>\n" +
            "              <Key>mc_upgrade_status</Key>\n" +
            "              <PkFieldName>FId</PkFieldName>\n" +
            "              <Name>升级状态日志实体</Name>\n" +
            "            </BillEntity>\n" +
            "            <BigIntField>\n" +
            "              <FieldName>fenvid</FieldName>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>CMcksJR17s</Id>\n" +
            "              <Key>envid</Key>\n" +
            "              <DefValue>0</DefValue>\n" +
            "              <Name>集群ID</Name>\n" +
            "            </BigIntField>\n" +
            "            <LargeTextField>\n" +
            "              <FieldName>fstatuslog</FieldName>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>CweD8zb9C0</Id>\n" +
            "              <Key>statuslog</Key>\n" +
            "              <EditingMode>largeText</EditingMode>\n" +
            "              <Name>升级状态日志</Name>\n" +
            "              <MaxLength>1000</MaxLength>\n" +
            "            </LargeTextField>\n" +
            "            <TextField>\n" +
            "              <FieldName>fenvname</FieldName>\n" +
            "              <Suffix>x</Suffix>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>nE0JuM58MV</Id>\n" +
            "              <Key>envname</Key>\n" +
            "              <Name>集群名称</Name>\n" +
            "            </TextField>\n" +
            "            <DateTimeField>\n" +
            "              <FieldName>fcreatetime</FieldName>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Copyable>false</Copyable>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>Y9TbFcEbUs</Id>\n" +
            "              <Key>createtime</Key>\n" +
            "              <Name>创建时间</Name>\n" +
            "            </DateTimeField>\n" +
            "            <BigIntField>\n" +
            "              <FieldName/>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>2D1dPtodY0</Id>\n" +
            "              <Key>updateid</Key>\n" +
            "              <DefValue>0</DefValue>\n" +
            "              <Name>升级ID</Name>\n" +
            "            </BigIntField>\n" +
            "            <TextField>\n" +
            "              <FieldName>fenvnumber</FieldName>\n" +
            "              <Suffix>x</Suffix>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>pWbcnEGqQ2</Id>\n" +
            "              <Key>envnumber</Key>\n" +
            "              <Name>集群编码</Name>\n" +
            "              <MaxLength>100</MaxLength>\n" +
            "            </TextField>\n" +
            "            <ComboField>\n" +
            "              <FieldName>ftype</FieldName>\n" +
            "              <Suffix>x</Suffix>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>mcsQbgFAMT</Id>\n" +
            "              <Key>type</Key>\n" +
            "              <Name>升级类型</Name>\n" +
            "              <Items>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>常规升级</Caption>\n" +
            "                  <Value>1</Value>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>蓝绿升级</Caption>\n" +
            "                  <Value>2</Value>\n" +
            "                  <Seq>1</Seq>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>灰度升级</Caption>\n" +
            "                  <Value>3</Value>\n" +
            "                  <Seq>2</Seq>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>业务数据升级</Caption>\n" +
            "                  <Value>4</Value>\n" +
            "                  <Seq>3</Seq>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>MC自升级</Caption>\n" +
            "                  <Value>0</Value>\n" +
            "                  <Seq>4</Seq>\n" +
            "                </ComboItem>\n" +
            "              </Items>\n" +
            "            </ComboField>\n" +
            "            <EntryEntity>\n" +
            "              <TableName>t_mc_upgradestatus_d</TableName>\n" +
            "              <Id>Xa52W5RJIk</Id>\n" +
            "              <Key>entryentity</Key>\n" +
            "              <Name>单据体</Name>\n" +
            "            </EntryEntity>\n" +
            "            <TextAreaField>\n" +
            "              <FieldName>ftenants</FieldName>\n" +
            "              <Suffix>x</Suffix>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>AlNMijz7Gj</Id>\n" +
            "              <Key>tenants</Key>\n" +
            "              <Name>租户</Name>\n" +
            "              <MaxLength>2000</MaxLength>\n" +
            "            </TextAreaField>\n" +
            "            <TextAreaField>\n" +
            "              <FieldName>fdatacenters</FieldName>\n" +
            "              <Suffix>x</Suffix>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>eI1gEMJry7</Id>\n" +
            "              <Key>datacenters</Key>\n" +
            "              <Name>数据中心</Name>\n" +
            "              <MaxLength>2000</MaxLength>\n" +
            "            </TextAreaField>\n" +
            "            <TextAreaField>\n" +
            "              <FieldName>fproducts</FieldName>\n" +
            "              <Suffix>x</Suffix>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>H3UQ2PBYoQ</Id>\n" +
            "              <Key>products</Key>\n" +
            "              <Name>升级产品名称</Name>\n" +
            "              <MaxLength>2000</MaxLength>\n" +
            "            </TextAreaField>\n" +
            "            <TextAreaField>\n" +
            "              <FieldName>fsrcversion</FieldName>\n" +
            "              <Suffix>x</Suffix>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>CDamt8FcO7</Id>\n" +
            "              <Key>srcversion</Key>\n" +
            "              <Name>原版本</Name>\n" +
            "              <MaxLength>2000</MaxLength>\n" +
            "            </TextAreaField>\n" +
            "            <TextAreaField>\n" +
            "              <FieldName>fdesversion</FieldName>\n" +
            "              <Suffix>x</Suffix>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>ARs1ojnqXn</Id>\n" +
            "              <Key>desversion</Key>\n" +
            "              <Name>目标版本</Name>\n" +
            "              <MaxLength>2000</MaxLength>\n" +
            "            </TextAreaField>\n" +
            "            <TextField>\n" +
            "              <FieldName>fcosttime</FieldName>\n" +
            "              <Suffix>x</Suffix>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>URCZpnpuML</Id>\n" +
            "              <Key>costtime</Key>\n" +
            "              <Name>升级总耗时</Name>\n" +
            "            </TextField>\n" +
            "            <BillStatusField>\n" +
            "              <FieldName>fresult</FieldName>\n" +
            "              <StatusItems>\n" +
            "                <StatusItem>\n" +
            "                  <operationerkey/>\n" +
            "                  <statuskey>0</statuskey>\n" +
            "                  <statusname>失败</statusname>\n" +
            "                  <Id>1</Id>\n" +
            "                  <operationdatekey/>\n" +
            "                </StatusItem>\n" +
            "                <StatusItem>\n" +
            "                  <operationerkey/>\n" +
            "                  <statuskey>1</statuskey>\n" +
            "                  <statusname>成功</statusname>\n" +
            "                  <Id>2</Id>\n" +
            "                  <operationdatekey/>\n" +
            "                </StatusItem>\n" +
            "                <StatusItem>\n" +
            "                  <operationerkey/>\n" +
            "                  <statuskey>2</statuskey>\n" +
            "                  <statusname>执行中</statusname>\n" +
            "                  <Id>3</Id>\n" +
            "                  <operationdatekey/>\n" +
            "                </StatusItem>\n" +
            "                <StatusItem>\n" +
            "                  <operationerkey/>\n" +
            "                  <statuskey>3</statuskey>\n" +
            "                  <statusname>等待</statusname>\n" +
            "                  <Id>4</Id>\n" +
            "                  <operationdatekey/>\n" +
            "                </StatusItem>\n" +
            "                <StatusItem>\n" +
            "                  <statuskey>4</statuskey>\n" +
            "                  <statusname>就绪</statusname>\n" +
            "                  <Id>5</Id>\n" +
            "                </StatusItem>\n" +
            "                <StatusItem>\n" +
            "                  <statuskey>5</statuskey>\n" +
            "                  <statusname>成功(有警告)</statusname>\n" +
            "                  <Id>6</Id>\n" +
            "                </StatusItem>\n" +
            "                <StatusItem>\n" +
            "                  <statuskey>6</statuskey>\n" +
            "                  <statusname>当前最新</statusname>\n" +
            "                  <Id>7</Id>\n" +
            "                </StatusItem>\n" +
            "                <StatusItem>\n" +
            "                  <statuskey>-1</statuskey>\n" +
            "                  <statusname>错误</statusname>\n" +
            "                  <Id>8</Id>\n" +
            "                </StatusItem>\n" +
            "                <StatusItem>\n" +
            "                  <statuskey>-2</statuskey>\n" +
            "                  <statusname>未执行</statusname>\n" +
            "                  <Id>9</Id>\n" +
            "                </StatusItem>\n" +
            "              </StatusItems>\n" +
            "              <Suffix>x</Suffix>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Copyable>false</Copyable>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>1LyuhNSu3I</Id>\n" +
            "              <Key>result</Key>\n" +
            "              <Name>升级结果</Name>\n" +
            "            </BillStatusField>\n" +
            "            <BigIntField>\n" +
            "              <FieldName>fdcid</FieldName>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>BuDqbAqCL8</Id>\n" +
            "              <Key>dcid</Key>\n" +
            "              <DefValue>0</DefValue>\n" +
            "              <ParentId>Xa52W5RJIk</ParentId>\n" +
            "              <Name>数据中心id</Name>\n" +
            "            </BigIntField>\n" +
            "            <DateTimeField>\n" +
            "              <FieldName>fstarttime</FieldName>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Copyable>false</Copyable>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>A31o8ALyX0</Id>\n" +
            "              <Key>starttime</Key>\n" +
            "              <ParentId>Xa52W5RJIk</ParentId>\n" +
            "              <Name>开始时间</Name>\n" +
            "            </DateTimeField>\n" +
            "            <DateTimeField>\n" +
            "              <FieldName>ffinishtime</FieldName>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Copyable>false</Copyable>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>FyV2Rbw46D</Id>\n" +
            "              <Key>finishtime</Key>\n" +
            "              <ParentId>Xa52W5RJIk</ParentId>\n" +
            "              <Name>结束时间</Name>\n" +
            "            </DateTimeField>\n" +
            "            <ComboField>\n" +
            "              <FieldName>fstatus</FieldName>\n" +
            "              <Features>\n" +
            "                <Features>\n" +
            "                  <Ver>1</Ver>\n" +
            "                </Features>\n" +
            "              </Features>\n" +
            "              <Id>xEIqPScpE0</Id>\n" +
            "              <Key>status</Key>\n" +
            "              <ParentId>Xa52W5RJIk</ParentId>\n" +
            "              <Name>状态</Name>\n" +
            "              <Items>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>失败</Caption>\n" +
            "                  <Value>0</Value>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>成功</Caption>\n" +
            "                  <Value>1</Value>\n" +
            "                  <Seq>1</Seq>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>执行中</Caption>\n" +
            "                  <Value>2</Value>\n" +
            "                  <Seq>2</Seq>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>等待</Caption>\n" +
            "                  <Value>3</Value>\n" +
            "                  <Seq>3</Seq>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>就绪</Caption>\n" +
            "                  <Value>4</Value>\n" +
            "                  <Seq>4</Seq>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>成功(有警告)</Caption>\n" +
            "                  <Value>5</Value>\n" +
            "                  <Seq>5</Seq>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>当前最新</Caption>\n" +
            "                  <Value>6</Value>\n" +
            "                  <Seq>6</Seq>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>错误</Caption>\n" +
            "                  <Value>-1</Value>\n" +
            "                  <Seq>7</Seq>\n" +
            "                </ComboItem>\n" +
            "                <ComboItem>\n" +
            "                  <Caption>未执行</Caption>\n" +
            "                  <Value>-2</Value>\n" +
            "                  <Seq>8</Seq>\n" +
            "                </ComboItem>\n" +
            "              </Items>\n" +
            "            </ComboField>\n" +
            "          </Items>\n" +
            "        </EntityMetadata>\n" +
            "      </DataXml>\n" +
            "      <ModelType>BillFormModel</ModelType>\n" +
            "      <Isv></Isv>\n" +
            "      <Version>1663657416345</Version>\n" +
            "      <ParentId></ParentId>\n" +
            "      <MasterId></MasterId>\n" +
            "      <Number>mc_upgrade_status</Number>\n" +
            "      <BizappId>/SU/QOEFB9VL</BizappId>\n" +
            "      <Id>/XF352UHV8DN</Id>\n" +
            "      <InheritPath></InheritPath>\n" +
            "    </DesignEntityMeta>\n" +
            "  </DesignMetas>\n" +
            "  <Version>1663657416330</Version>\n" +
            "  <BOSVersion>1.0</BOSVersion>\n" +
            "  <BizunitId>2QDG6VORRLTI</BizunitId>\n" +
            "</DeployMetadata>\n";

    /**
     * Picks the source version label from an upgrade log. It returns displaySrcVersion when that
     * key holds a non-empty string, and otherwise falls back to srcVersion. For example, a log
     * with displaySrcVersion "" and srcVersion "a" yields "a". A missing srcVersion as well yields
     * null. The same wrapper is used both when writing the entity and when building history rows,
     * so the two paths show the same label.
     */
    public static final DisplayNameWrapper<JSONObject> SRC_VERSION_WRAPPER =
            (x) -> StringUtils.isEmpty(x.getString("displaySrcVersion")) ? x.getString("srcVersion") : x.getString("displaySrcVersion");

    /**
     * Mirror of SRC_VERSION_WRAPPER for the target version. It prefers displayDstVersion and falls
     * back to dstVersion when the display value is null or empty. The restart and rollback
     * prechecks read the raw dstVersion key, not this label, so a log with only displayDstVersion
     * still passes through this wrapper but fails those prechecks.
     */
    public static final DisplayNameWrapper<JSONObject> DST_VERSION_WRAPPER =
            (x) -> StringUtils.isEmpty(x.getString("displayDstVersion")) ? x.getString("dstVersion") : x.getString("displayDstVersion");

    /**
     * 部署升级状态元数据，重建运行时元数据并补建相关表。
     */
    public static void deployDm() {
        // CHECK_VERSION is evaluated once at class load, so deployDm is a no-op for the whole JVM
        // lifetime once the self data center version compares above 5.0.005. Calling deployDm
        // repeatedly when the flag is true redeploys each time. The DDL steps are guarded by
        // existence checks, so repeating them is harmless to existing tables.
        if (CHECK_VERSION) {
            // Deploy, rebuild and DDL run in this order inside one try. If deployMetadata throws,
            // the rebuild and the table creation are skipped and only the log entry remains. No
            // exception escapes to the caller, so callers cannot tell a failed deploy from a
            // skipped one.
            try {
                // Deploys the XML held in dym with the two optional arguments passed as null. This
                // must run before the rebuild, because the rebuild regenerates runtime metadata
                // from the design metadata that this call writes.
                MetadataDao.deployMetadata(dym, null, null);
                // The rebuild catches every Throwable itself, so a rebuild failure does not stop
                // updateDatabase from creating the detail and extension tables on the next line.
                rebuildRuntimeUpgradeStatusMeta();
                // Creates the detail and extension tables and their keys and indexes. It runs
                // last, after the metadata deploy and rebuild, and an exception from any of its
                // SQL statements is caught by the surrounding catch.
                updateDatabase();
            } catch (Exception ex) {
                // Concatenates the full stack trace text into the message instead of passing the
                // exception object, so the whole cause chain lands in a single log line.
                LOG.error("刷新mc_upgrade_status元数据失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        }
    }

    /**
     * Rebuilds runtime metadata in two stages. The first attempt goes by the metadata Id; if it
     * throws anything, including an Error, a second attempt goes by the entity number. Both
     * failures are only logged, so this method never throws and deployDm continues to the table
     * creation either way.
     */
    private static void rebuildRuntimeUpgradeStatusMeta() {
        try {
            // This Id is the same Id that the deployed XML in dym declares for the form, the
            // entity and the master, so the rebuild targets exactly the metadata just deployed.
            MetadataDao.rebuildMetaOfDiffVerById("/XF352UHV8DN");
        } catch (Throwable e) {
            // The Id is passed as a log placeholder argument and the Throwable as the last
            // argument, so SLF4J prints the stack trace along with the message.
            LOG.error("rebuild metadata error. metaId is {}", "/XF352UHV8DN", e);
            try {
                LOG.error("retry rebuild upgrade_status meta.");
                // Fallback that rebuilds by the entity number mc_upgrade_status, which is the Key
                // declared in dym. It is used only when the rebuild by Id failed.
                MetadataDao.rebuildRuntimeMetaByNumber("mc_upgrade_status");
            } catch (Throwable exception) {
                // The second failure is swallowed after logging, so runtime metadata may remain
                // stale while deployDm still goes on to create the tables.
                LOG.error("rebuild meta by rebuildRuntimeMetaByNumber failure.", exception);
            }
        }
    }

    /**
     * 将升级日志内容写入升级状态实体。
     *
     * @param upgradeLog   升级日志。
     * @param updateStatus 实体数据。
     */
    public static void appendUpgradeLog(JSONObject upgradeLog, DynamicObject updateStatus) {
        // Maps the log's stat string to an UpgradeStatus and stores its code in result. The result
        // field is the bill status field in dym, where code "0" is listed as failed and "1" as
        // success. customPackageData later switches on exactly these codes to decide whether the
        // restart item is shown.
        String result = UpgradeStatus.getByStatus(upgradeLog.getString("stat")).getCode();
        updateStatus.set("result", result);

        // Stores consumingTimeTotal exactly as the log gives it. insertTempData instead formats
        // the same number through CommonUtils.formatTime, so the entity column and the history
        // summary can show different text for the same upgrade.
        String costTime = upgradeLog.getString("consumingTimeTotal");
        updateStatus.set("costtime", costTime);

        // envNum and envName are copied from the log, not looked up from the environment entity.
        // getUpgradeStatusLogs prefers the joined environment values and falls back to these log
        // values only when the joined ones are blank.
        String envNum = upgradeLog.getString("envNum");
        updateStatus.set("envnumber", envNum);

        String envName = upgradeLog.getString("envName");
        updateStatus.set("envname", envName);

        // The display version wins over the raw version when present; see SRC_VERSION_WRAPPER and
        // DST_VERSION_WRAPPER.
        String srcVersion = SRC_VERSION_WRAPPER.getDisplayName(upgradeLog);
        updateStatus.set("srcversion", srcVersion);

        String dstVersion = DST_VERSION_WRAPPER.getDisplayName(upgradeLog);
        updateStatus.set("desversion", dstVersion);

        String products = upgradeLog.getString("products");
        updateStatus.set("products", products);

        // The guard matters. getDataCenters treats a null or empty list as "all data centers", so
        // without it a log with no dcIds would fill the datacenters and tenants columns with every
        // data center and tenant in the system.
        JSONArray dcIds = upgradeLog.getJSONArray("dcIds");
        DataSet data = (dcIds == null || dcIds.isEmpty()) ? null : getDataCenters(dcIds.toJavaList(Long.class));

        // The sets are sized from the ID count and remove duplicates. For example, two data
        // centers owned by the same tenant give two data center names but only one tenant name.
        int size = dcIds == null ? 0 : dcIds.size();
        Set<String> datacenters = new HashSet<>(size);
        Set<String> tenants = new HashSet<>(size);
        // data is null when no IDs were given. An empty result, for example when IDs no longer
        // match any data center, leaves both sets empty and the columns become empty strings.
        if (data != null && !data.isEmpty()) {
            data.forEach((datum) -> {
                datacenters.add(datum.getString("datacenterName"));
                tenants.add(datum.getString("tenantName"));
            });
        }

        // HashSet iteration order is unspecified, so the comma-joined names have no stable order
        // between calls. An empty set joins to "", not null.
        updateStatus.set("datacenters", String.join(",", datacenters));
        updateStatus.set("tenants", String.join(",", tenants));

        // Fills the per-data-center entry rows after the header fields. It returns early and
        // leaves existing entries untouched when the log has no datacentersUpdate step.
        appendUpgradeDcLog(upgradeLog, updateStatus);
        // The DataSet is closed only after it has been fully iterated. close skips the null that
        // results when the log had no dcIds.
        close(data);
    }

    /**
     * 获取升级日志。
     * <p>按日志中的数据中心 ID 展开结果集，再汇总数据中心与租户名称。</p>
     *
     * @param updateIds 升级记录 ID。
     * @return 升级日志，键为升级记录 ID。
     */
    public static Map<String, JSONObject> getUpgradeLogs(List<Long> updateIds) {
        // Builds one summary per update ID in a pipeline. The stored status logs are exploded into
        // one row per data center ID, left-joined to all data centers, grouped twice to
        // concatenate data center and tenant names, and the two groupings are joined back into one
        // row per update.
        DataSet logs = getUpgradeStatusLogs(updateIds);
        // An empty query result ends early with an empty map, before any other DataSet is created.
        // Note that the logs DataSet is not closed on this path.
        if (logs == null || logs.isEmpty()) {
            return new HashMap<>(0);
        }

        // Columns kept after the join: the nine common fields plus datacenterName and tenantName.
        // The numeric datacenters ID and the tenants placeholder are dropped here.
        String[] selectFields = getDcLogsFields();

        // Parses each statuslog JSON. An update with N data center IDs becomes N rows, and one
        // with no IDs becomes a single row with ID 0. Blank logs produce no rows, so those update
        // IDs are missing from the returned map.
        DataSet tempData = createTempData(logs);
        // Passing null loads every data center with its tenant name. This is needed because the
        // IDs are only known per row inside tempData, and the LEFT join below picks the matching
        // ones.
        DataSet dcData = getDataCenters(null);
        // LEFT join on datacenters = id keeps every temp row. Rows whose ID is 0 or no longer
        // exists get null datacenterName and tenantName instead of being dropped, so the update
        // still appears in the result.
        DataSet rows = tempData.join(dcData, JoinType.LEFT).on("datacenters", "id").select(selectFields).finish();

        // All nine common fields form the group key. For one update they hold the same values on
        // every exploded row, so each update collapses back into a single group.
        String[] groupFields = getGroupFields();

        // Concatenates datacenterName per update into a column named datacenters. For example,
        // update 7 with data center IDs 11 and 12 has two joined rows that become one row listing
        // both names.
        DataSet datacenters = rows.groupBy(groupFields)
                .agg(new GroupConcatFunction(), "datacenterName", "datacenters")
                .finish();
        // A second grouping over the same rows concatenates tenantName into tenants. It has the
        // same group key, so each row here pairs one-to-one with a row of the data center
        // grouping.
        DataSet tenants = rows.groupBy(groupFields)
                .agg(new GroupConcatFunction(), "tenantName", "tenants")
                .finish();

        // The result map is keyed by the update ID as a string. Its values use lower-case keys
        // that match the entity fields, not the camelCase keys of the raw log.
        Map<String, JSONObject> info = new HashMap<>(0);
        // try-with-resources closes the final joined DataSet even if reading a row throws.
        try (DataSet data = getDcUpdateLogs(datacenters, tenants)) {
            for (Row datum : data) {
                JSONObject item = new JSONObject();
                item.put("updateid", datum.getLong("updateid"));
                item.put("createtime", datum.getDate("createtime"));
                item.put("envnumber", datum.getString("envnumber"));
                item.put("envname", datum.getString("envname"));
                item.put("srcversion", datum.getString("srcversion"));
                item.put("desversion", datum.getString("desversion"));
                item.put("costtime", datum.getString("costtime"));
                item.put("result", datum.getString("result"));
                item.put("products", datum.getString("products"));
                item.put("datacenters", datum.getString("datacenters"));
                item.put("tenants", datum.getString("tenants"));
                // If the same updateid string appeared on two rows, the later row would replace
                // the earlier entry. The grouping above normally leaves one row per update.
                info.put(datum.getString("updateid"), item);
            }
        }

        // Closes the source query, the temporary set, the data center query and the joined rows
        // once the result map is complete. close skips any that are null.
        close(logs, tempData, dcData, rows);
        return info;
    }

    /**
     * 获取升级记录的主表信息。
     *
     * @param updateIds 更新主键。
     * @return 升级记录信息，含集群编码与名称。
     */
    public static DataSet getUpgradeStatusLogs(List<Long> updateIds) {
        // Filters by primary key with an IN list, so the result holds at most one row per given
        // update ID, whatever order the IDs come in.
        QFilter filter = new QFilter("id", "in", updateIds);
        String joinEntityProperty = "mc_environment_entity.id";
        // The LEFT join to the environment entity keeps records whose envid no longer matches any
        // environment. Their envnumber and envname come back empty, and insertTempData then falls
        // back to the log's own envNum and envName.
        QFilter qFilter = QFilter.join("envid", joinEntityProperty, null, ORMHint.JoinHint.LEFT, true);
        String selectFields = getStatusLogsFields();
        QFilter[] filters = {qFilter, filter};
        // No order-by is given. Callers must not rely on row order; getUpgradeLogs returns a map
        // keyed by ID anyway.
        return QueryServiceHelper.queryDataSet(ALGO_KEY, "mc_upgrade_status", selectFields, filters, null);
    }

    /**
     * 获取数据中心信息。
     *
     * @param dcIds 数据中心主键，当参数为空时，返回所有的数据中心信息。
     * @return 数据中心的信息以及租户信息。
     */
    public static DataSet getDataCenters(List<Long> dcIds) {
        // Joins each data center to its tenant so that the tenant name can be selected as
        // mc_tenants.name under the alias tenantName.
        QFilter filter = QFilter.join("tenantid", "mc_tenants.id");
        String datacenterFields = getDatacenterFields();
        DataSet dataSet;
        // A null or empty list returns every data center. getUpgradeLogs relies on this to load
        // all of them, and appendUpgradeLog guards against it so that an empty ID list does not
        // list everything.
        if (dcIds == null || dcIds.isEmpty()) {
            dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "mc_datacenter_entity", datacenterFields, filter.toArray(), null);
        } else {
            QFilter qFilter = new QFilter("id", "in", dcIds);
            QFilter[] filters = {filter, qFilter};
            dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "mc_datacenter_entity", datacenterFields, filters, null);
        }
        return dataSet;
    }

    /**
     * 自定义行操作列处理。
     * <p/>
     * 当操作列标识与 opListKey 一致时，按权限、升级结果及校验记录控制操作列中各项的可见性。
     *
     * @param e   包装事件。
     * @param opListKey 操作列描述标识。
     */
    public static void customPackageData(PackageDataEvent e, String opListKey) {
        // Runs for every packaged cell and acts only on operation-column cells. Other sources
        // return without changes.
        Object source = e.getSource();
        if (source instanceof ListOperationColumnDesc) {
            // For an operation column the formatted value is the list of items that the grid will
            // render. Changing their visibility here changes what the user sees in that row,
            // without changing the column metadata.
            List<OperationColItem> items = (List<OperationColItem>) e.getFormatValue();
            if (items == null || items.isEmpty()) {
                return;
            }

            // Only the column whose key equals opListKey is processed. Other operation columns,
            // such as a detail column, keep their item visibility as defined.
            String key = ((ListOperationColumnDesc) source).getKey();
            if (!StringUtils.equals(opListKey, key)) {
                return;
            }

            boolean isShowRestart;
            boolean isShowRollback;
            // && binds tighter than ||. A guest never has permission; a normal user needs
            // clusterUpdate permission; any user that is neither guest nor normal has permission
            // without a permission check. For example, a normal user without clusterUpdate gets
            // hasNotPerm = true and both items hidden.
            boolean hasNotPerm = UserUtils.isGuestUser() || UserUtils.isNormalUser() && !PermissionServiceHelper.clusterUpdate();
            DynamicObject row = e.getRowData();
            if (hasNotPerm) {
                isShowRestart = false;
                isShowRollback = false;
            } else {
                // With permission, result "0" (failed in dym's status items) shows restart, and
                // "1" (success) or any other code hides it. isShowRollback is false in every
                // branch, so the rollback item is always hidden by this method.
                String result = DynamicObjectUtils.getString(row, "result");
                switch (result) {
                    case "0":
                        isShowRestart = true;
                        isShowRollback = false;
                        break;
                    case "1":
                        isShowRestart = false;
                        isShowRollback = false;
                        break;
                    default:
                        isShowRestart = false;
                        isShowRollback = false;
                }
            }

            // The row primary key is the update ID. The validation task lookup runs once per
            // rendered row, and a task ID of 0 means the update has no validation record.
            long updateId = (Long) row.getPkValue();
            long taskId = ValidateDispatcher.queryTaskId(updateId);

            // Matching by suffix lets keys carry a prefix, for example "x_restart". Items whose
            // key matches none of the three suffixes keep their current visibility.
            for (OperationColItem item : items) {
                String operationKey = item.getOperationKey();
                if (operationKey.endsWith("restart")) {
                    item.setVisible(isShowRestart);
                } else if (operationKey.endsWith("rollback")) {
                    item.setVisible(isShowRollback);
                } else if (operationKey.endsWith("validate_record")) {
                    // The validation record item depends only on whether a task exists, not on the
                    // user's permission or on the upgrade result.
                    item.setVisible(taskId != 0);
                }
            }
        }
    }

    /**
     * Dispatches a row operation by the suffix of its key, using the focused row's primary key as
     * the update ID. Restart and rollback receive operateKey as the confirm callback ID, so
     * callback can later route the confirmed action by the same suffix. Unknown keys do nothing.
     */
    public static void operate(IFormView view, String listKey, String operateKey) {
        BillList list = view.getControl(listKey);
        long updateId = (Long) list.getFocusRowPkId();
        if (operateKey.endsWith("detail")) {
            showLogDetail(view, updateId);
        } else if (operateKey.endsWith("restart")) {
            restart(view, updateId, operateKey);
        } else if (operateKey.endsWith("rollback")) {
            rollback(view, updateId, operateKey);
        } else if (operateKey.endsWith("validate_record")) {
            showValidateRecord(view, updateId);
        }
    }

    /**
     * Handles the confirm callback. It takes the update ID from the first selected row rather than
     * the focused row, and re-reads the status log at confirm time, so any change since the prompt
     * is used.
     */
    public static void callback(IFormView view, String listKey, String callbackId) {
        BillList list = view.getControl(listKey);
        ListSelectedRowCollection rows = list.getSelectedRows();
        long updateId = (Long) rows.get(0).getPrimaryKeyValue();
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (callbackId.endsWith("restart")) {
            // Runs the confirmed restart. Exceptions are handled inside that overload, so the list
            // refresh below still runs.
            restart(view, Long.valueOf(updateId), statusLog);
        } else if (callbackId.endsWith("rollback")) {
            rollback(view, Long.valueOf(updateId), statusLog);
        }
        // The list is refreshed for any callback ID, so the updated result of the affected record
        // is visible right after the action.
        list.refreshData();
    }

    /**
     * Joins the data center grouping to the tenant grouping on all nine common fields. It keeps
     * those fields and datacenters from the left side and tenants from the right, giving eleven
     * columns per update. Because this is an inner join, a row whose key fields differ between the
     * two sides would be dropped.
     */
    private static DataSet getDcUpdateLogs(DataSet datacenters, DataSet tenants) {
        List<String> fields = getCommonFields();
        fields.add("datacenters");
        return datacenters.join(tenants).on("updateid", "updateid").on("createtime", "createtime")
                .on("envnumber", "envnumber").on("envname", "envname").on("result", "result")
                .on("srcversion", "srcversion").on("desversion", "desversion").on("costtime", "costtime")
                .on("products", "products").select(fields.toArray(new String[0]), new String[]{"tenants"})
                .finish();
    }

    /**
     * Rebuilds the entry rows from the datacentersUpdate step of the log. Every check before the
     * clear returns quietly, so a log without usable data center info keeps the entries already on
     * the object.
     */
    private static void appendUpgradeDcLog(JSONObject upgradeLog, DynamicObject updateStatus) {
        JSONArray info = upgradeLog.getJSONArray("info");
        if (info == null || info.isEmpty()) {
            return;
        }

        // A null collection, meaning the object has no entryentity, is treated as nothing to write
        // instead of an error.
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(updateStatus, "entryentity");
        if (entryEntities == null) {
            return;
        }

        // Only the first info element whose processCode is datacentersUpdate is used. The cast
        // assumes every element is a JSONObject.
        JSONObject item = (JSONObject) info.stream().filter((x) -> StringUtils.equals(((JSONObject) x).getString("processCode"), "datacentersUpdate")).findFirst().orElse(null);
        if (item == null || item.isEmpty()) {
            return;
        }

        // dc_info maps data center IDs, as string keys, to objects holding startTime, finishTime
        // and status.
        JSONObject dcInfo = item.getJSONObject("dc_info");
        if (dcInfo == null || dcInfo.isEmpty()) {
            return;
        }

        // Clears the old entries only after every check has passed, then writes one entry per
        // dc_info key. Re-appending the same log therefore replaces the entries instead of
        // duplicating them.
        entryEntities.clear();
        for (Map.Entry<String, Object> entry : dcInfo.entrySet()) {
            JSONObject data = (JSONObject) entry.getValue();
            DynamicObject entryEntity = entryEntities.addNew();

            // Keys must be decimal strings. A non-numeric key throws NumberFormatException, and
            // the rows added before it stay in the collection.
            long dcId = Long.parseLong(entry.getKey());
            entryEntity.set("dcid", dcId);

            // getLongValue returns 0 for a missing key, so a data center without startTime gets
            // the epoch as its start time, not null. finishTime below behaves the same way.
            Date startTime = new Date(data.getLongValue("startTime"));
            entryEntity.set("starttime", startTime);

            Date finishTime = new Date(data.getLongValue("finishTime"));
            entryEntity.set("finishtime", finishTime);

            // Uses the same stat-to-code mapping as the header result, so entry status codes line
            // up with the status combo items declared in dym.
            String status = UpgradeStatus.getByStatus(data.getString("status")).getCode();
            entryEntity.set("status", status);
        }
    }

    /**
     * The aliases envnumber and envname are read by insertTempData, and statuslog is parsed by
     * createTempData. Renaming an alias here means changing those readers too.
     */
    private static String getStatusLogsFields() {
        List<String> selectFields = new ArrayList<>(5);
        selectFields.add("id");
        selectFields.add("createtime");
        selectFields.add("statuslog");
        selectFields.add("mc_environment_entity.number as envnumber");
        selectFields.add("mc_environment_entity.name as envname");
        return String.join(",", selectFields);
    }

    /**
     * The aliases datacenterName and tenantName are read by appendUpgradeLog and by the join and
     * grouping in getUpgradeLogs.
     */
    private static String getDatacenterFields() {
        List<String> selectFields = new ArrayList<>(3);
        selectFields.add("id");
        selectFields.add("name as datacenterName");
        selectFields.add("mc_tenants.name as tenantName");
        return String.join(",", selectFields);
    }

    /**
     * Returns a new list on every call, so callers can append their own columns without affecting
     * one another. The nine names are the per-update fields that stay the same across a record's
     * exploded rows.
     */
    private static List<String> getCommonFields() {
        List<String> selectFields = new ArrayList<>(10);
        selectFields.add("updateid");
        selectFields.add("createtime");
        selectFields.add("envnumber");
        selectFields.add("envname");
        selectFields.add("srcversion");
        selectFields.add("desversion");
        selectFields.add("costtime");
        selectFields.add("result");
        selectFields.add("products");
        return selectFields;
    }

    /**
     * The post-join column list: the common fields plus the two name columns produced by the LEFT
     * join with data centers.
     */
    private static String[] getDcLogsFields() {
        List<String> selectFields = getCommonFields();
        selectFields.add("datacenterName");
        selectFields.add("tenantName");
        return selectFields.toArray(new String[0]);
    }

    /**
     * Group key for both aggregations. It must stay identical to the join keys in getDcUpdateLogs,
     * or the two grouped sets would not line up.
     */
    private static String[] getGroupFields() {
        List<String> fields = getCommonFields();
        return fields.toArray(new String[0]);
    }

    /**
     * Schema of the temporary exploded rows. The column order must match the value array built in
     * insertTempData exactly, because builder.append fills columns by position.
     */
    private static DataSetBuilder createTempDataBuilder() {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("updateid", DataType.LongType));
        fields.add(new Field("createtime", DataType.DateType, Boolean.TRUE));
        fields.add(new Field("envnumber", DataType.StringType));
        fields.add(new Field("envname", DataType.StringType));
        fields.add(new Field("srcversion", DataType.StringType));
        fields.add(new Field("desversion", DataType.StringType));
        fields.add(new Field("costtime", DataType.StringType));
        // Holds a data center ID in the temporary rows and is the join key against data center id.
        // After grouping, the name datacenters is reused for the concatenated names.
        fields.add(new Field("datacenters", DataType.LongType));
        fields.add(new Field("result", DataType.StringType));
        fields.add(new Field("products", DataType.StringType));
        // Placeholder column. insertTempData always writes " " here, and the real tenant names
        // come from the second grouping.
        fields.add(new Field("tenants", DataType.StringType));
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        return Algo.create(ALGO_KEY).createDataSetBuilder(rowMeta);
    }

    /**
     * Expands each stored record into temporary rows. The parsed log supplies versions, time,
     * result and products, and the query row supplies ID, create time and cluster fields.
     */
    private static DataSet createTempData(DataSet data) {
        DataSetBuilder builder = createTempDataBuilder();
        for (Row datum : data) {
            String statusLog = datum.getString("statuslog");
            // Blank logs are skipped, so those updates produce no summary. A non-JSON value makes
            // JSON.parseObject throw and aborts the whole build.
            if (StringUtils.isBlank(statusLog)) {
                continue;
            }

            JSONObject upgradeLog = JSON.parseObject(statusLog);
            JSONArray dcIds = upgradeLog.getJSONArray("dcIds");
            // With no data center IDs a single row with ID 0 is added so the update still appears.
            // The LEFT join then finds no data center and the names stay empty.
            if (dcIds == null || dcIds.isEmpty()) {
                insertTempData(builder, datum, upgradeLog, 0L);
                continue;
            }

            // One row per listed ID. For example, dcIds [11, 12] gives two rows that differ only
            // in the datacenters column.
            for (Object dcId : dcIds) {
                insertTempData(builder, datum, upgradeLog, dcId);
            }
        }
        // Builds the in-memory DataSet from all appended rows. getUpgradeLogs closes it after use.
        return builder.build();
    }

    private static void insertTempData(DataSetBuilder builder, Row datum, JSONObject upgradeLog, Object dcId) {
        // Values from the joined environment take priority. The log's envNum and envName are used
        // only when the joined value is blank, for example when the environment no longer exists.
        String clusterNumber = datum.getString("envnumber");
        if (StringUtils.isBlank(clusterNumber)) {
            clusterNumber = upgradeLog.getString("envNum");
        }

        String clusterName = datum.getString("envname");
        if (StringUtils.isBlank(clusterName)) {
            clusterName = upgradeLog.getString("envName");
        }

        long updateId = datum.getLong("id");
        Date createTime = datum.getDate("createtime");
        String srcVersion = SRC_VERSION_WRAPPER.getDisplayName(upgradeLog);
        String dstVersion = DST_VERSION_WRAPPER.getDisplayName(upgradeLog);
        // consumingTimeTotal is turned into display text here, unlike appendUpgradeLog, which
        // stores the raw value.
        long consumingTimeTotal = upgradeLog.getLong("consumingTimeTotal");
        String costTime = CommonUtils.formatTime(consumingTimeTotal);
        String stat = upgradeLog.getString("stat");
        // Same stat-to-code mapping as the entity result field, so summary results use the same
        // codes that customPackageData switches on.
        String result = UpgradeStatus.getByStatus(stat).getCode();
        Object products = upgradeLog.get("products");
        // Values are positional and must follow createTempDataBuilder's column order: updateid,
        // createtime, envnumber, envname, srcversion, desversion, costtime, datacenters, result,
        // products, tenants.
        builder.append(new Object[]{updateId, createTime, clusterNumber, clusterName, srcVersion, dstVersion, costTime, dcId, result, products, " "});
    }

    /**
     * Closes each given DataSet and skips nulls, so callers can pass sets that were never created.
     */
    private static void close(DataSet... data) {
        for (DataSet datum : data) {
            if (datum != null) {
                datum.close();
            }
        }
    }

    /**
     * Tables are created before constraints because the primary keys and indexes reference them.
     */
    private static void updateDatabase() {
        createTable();
        createConstraint();
    }

    /**
     * Creates the entry table and the x-suffixed split table declared in dym. Each CREATE runs
     * only if KSQL_USERTABLES has no row for the table, so repeated deploys neither fail nor alter
     * existing tables.
     */
    private static void createTable() {
        LOG.info("begin create T_MC_UPGRADESTATUS_D");
        StringBuilder builder = new StringBuilder();
        builder.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MC_UPGRADESTATUS_D') ");
        builder.append(" CREATE TABLE T_MC_UPGRADESTATUS_D ( ");
        builder.append(" FID BIGINT DEFAULT 0 NOT NULL, ");
        builder.append(" FENTRYID BIGINT DEFAULT 0 NOT NULL, ");
        builder.append(" FSEQ INT DEFAULT 0 NOT NULL, ");
        builder.append(" FDCID BIGINT DEFAULT 0 NOT NULL, ");
        builder.append(" FSTARTTIME DATETIME, ");
        builder.append(" FFINISHTIME DATETIME, ");
        builder.append(" FSTATUS CHAR(2) DEFAULT ' ' NOT NULL); ");
        // Runs on DBRoute.base. The columns FID, FENTRYID, FSEQ and then FDCID, FSTARTTIME,
        // FFINISHTIME, FSTATUS correspond to the entry fields dcid, starttime, finishtime and
        // status written by appendUpgradeDcLog.
        DB.execute(DBRoute.base, builder.toString());
        LOG.info("end create T_MC_UPGRADESTATUS_D");

        LOG.info("begin create T_MC_UPGRADESTATUS_X");
        builder = new StringBuilder();
        // Ten business columns match the ten dym fields that carry the x suffix, from envname to
        // type. The version, data center, product and tenant lists are NCLOB, so long joined
        // strings fit.
        builder.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MC_UPGRADESTATUS_X')  ");
        builder.append(" CREATE TABLE T_MC_UPGRADESTATUS_X ( ");
        builder.append(" FID BIGINT DEFAULT 0 NOT NULL, ");
        builder.append(" FENVNAME VARCHAR(50) DEFAULT ' ' NOT NULL, ");
        builder.append(" FSRCVERSION NCLOB, ");
        builder.append(" FDESVERSION NCLOB, ");
        builder.append(" FCOSTTIME VARCHAR(50) DEFAULT '0' NOT NULL, ");
        builder.append(" FRESULT CHAR(2) DEFAULT ' ' NOT NULL, ");
        builder.append(" FENVNUMBER VARCHAR(100) DEFAULT ' ' NOT NULL, ");
        builder.append(" FDATACENTERS NCLOB, ");
        builder.append(" FPRODUCTS NCLOB, ");
        builder.append(" FTENANTS NCLOB, ");
        builder.append(" FTYPE CHAR(1) DEFAULT ' ' NOT NULL); ");
        DB.execute(DBRoute.base, builder.toString());
        LOG.info("end create T_MC_UPGRADESTATUS_X");
    }

    /**
     * Adds primary keys through the P_ALTERPK procedure and creates indexes only if KSQL_INDEXES
     * has no entry with that name. It must run after createTable.
     */
    private static void createConstraint() {
        LOG.info("begin create PK_T_MC_UPGRADESTATUS_D");
        // The entry table's key is FENTRYID, the entry row ID; FID links each entry to its header
        // record.
        DB.execute(DBRoute.base, "EXEC P_ALTERPK 'PK_T_MC_UPGRADESTATUS_D', 'T_MC_UPGRADESTATUS_D', 'FENTRYID', '1';");
        LOG.info("end create PK_T_MC_UPGRADESTATUS_D");

        LOG.info("begin create IDX_MC_UPGRADESTATUS_D");
        // Index on FDCID for entry lookups by data center ID, guarded by the same existence check
        // as the table creation.
        DB.execute(DBRoute.base, "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_MC_UPGRADESTATUS_D') " +
                " CREATE INDEX IDX_MC_UPGRADESTATUS_D ON T_MC_UPGRADESTATUS_D ( FDCID );");
        LOG.info("end create IDX_MC_UPGRADESTATUS_D");

        LOG.info("begin create PK_T_MC_UPGRADESTATUS_X");
        // The split table's key is FID, one extension row per header record.
        DB.execute(DBRoute.base, "EXEC P_ALTERPK 'PK_T_MC_UPGRADESTATUS_X', 'T_MC_UPGRADESTATUS_X', 'FID', '1';");
        LOG.info("end create PK_T_MC_UPGRADESTATUS_X");

        LOG.info("begin create IDX_MC_UPGRADESTATUS_X_ENV");
        // Index on FENVNUMBER for lookups by cluster number in the split table.
        DB.execute(DBRoute.base, "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_MC_UPGRADESTATUS_X_ENV') " +
                " CREATE INDEX IDX_MC_UPGRADESTATUS_X_ENV ON T_MC_UPGRADESTATUS_X ( FENVNUMBER );");
        LOG.info("end create IDX_MC_UPGRADESTATUS_X_ENV");
    }

    /**
     * Opens the detail view for one update. A missing status log shows an error notification and
     * opens nothing.
     */
    public static void showLogDetail(IFormView view, long updateId) {
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            view.showErrorNotification("无法获取此次升级的状态信息，可能相关日志已被删除。");
            return;
        }

        long envId = statusLog.getLongValue("envId");
        // MC's own environment always uses the progress view, whatever the system property says.
        if (envId == Constants.MC_SELF_ENV_ID.longValue()) {
            showLogDetail(view, statusLog);
        } else {
            // Boolean.parseBoolean is case-insensitive and treats anything but "true" as false. An
            // unset property therefore means true, while "yes" selects the progress view.
            boolean useNewUpgrade = Boolean.parseBoolean(System.getProperty("useNewUpgrade", "true"));
            if (useNewUpgrade) {
                // Opens mc_upgrade_detail in a new main tab and passes the whole log, its
                // updateId, the environment ID and isFromHistory = true as custom parameters.
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setFormId("mc_upgrade_detail");
                parameter.setCustomParam("updateLog", statusLog);
                // The updateId parameter comes from the log's own updateId key, not from the
                // method argument.
                parameter.setCustomParam("updateId", statusLog.get("updateId"));
                parameter.setCustomParam("envId", envId);
                parameter.setCustomParam("isFromHistory", true);
                view.showForm(parameter);
            } else {
                showLogDetail(view, statusLog);
            }
        }
    }

    /**
     * Both the MC self-upgrade path and the useNewUpgrade = false path go through this overload to
     * UpgradeUtil.showUpgradeProgress.
     */
    private static void showLogDetail(IFormView view, JSONObject statusLog) {
        UpgradeUtil.showUpgradeProgress(view, statusLog);
    }

    /**
     * Prechecks before the restart confirm. The first failing check shows a tip and returns, so at
     * most one message appears, and the confirm box is shown only when all checks pass. The order
     * is: record exists, no gray upgrade, failed state, target version present, has a data center
     * step, not a separate-app patch, and at least one failed record.
     */
    private static void restart(IFormView view, long updateId, String callbackId) {
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            view.showTipNotification(String.format("升级记录[%s]不存在。", updateId));
            return;
        }

        long envId = statusLog.getLong("envId");
        if (GrayAppUtils.enableGrayUpgrade(envId)) {
            view.showTipNotification("当前集群为灰度升级状态，不可进行失败重新升级操作。");
            return;
        }

        // Compares with the FAILED status string, so any other state, or a missing stat, ends
        // here.
        if (!UpgradeStatus.FAILED.getStatus().equals(statusLog.getString("stat"))) {
            view.showTipNotification(String.format("升级记录[%s]未处于失败状态，无需执行重新升级。", updateId));
            return;
        }

        if (StringUtils.isEmpty(statusLog.getString("dstVersion"))) {
            view.showTipNotification(String.format("升级记录[%s]目标版本信息不存在，无法执行重新升级。", updateId));
            return;
        }

        // A record without a data center update step has nothing for the data-center-only restart
        // to rerun.
        if (!UpdateService.hasDcUpdate(statusLog)) {
            view.showTipNotification(String.format("升级记录[%s]无数据中心升级相关步骤，无需执行重新升级。", updateId));
            return;
        }

        // The null check comes first because getBoolean returns a Boolean, and unboxing a missing
        // value in the condition would throw.
        if (Objects.nonNull(statusLog.get("sep")) && statusLog.getBoolean("sep")) {
            view.showTipNotification("分应用补丁升级暂不支持该操作。");
            return;
        }

        // The count of failed records is shown in the confirm text. callback re-queries the list,
        // so the actual rerun set is whatever exists at confirm time.
        List<String> failedDmNames = UpdateService.getFailedDmNames(updateId);
        if (failedDmNames.isEmpty()) {
            view.showTipNotification("该升级暂无失败的记录。");
            return;
        }

        // The callback ID is the operation key, so callback routes the answer by its restart
        // suffix.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(callbackId);
        view.showConfirm(String.format("该操作将重新升级 %s 个失败记录，确认执行？", failedDmNames.size()), MessageBoxOptions.YesNo, listener);
    }

    /**
     * Runs after confirmation. The loading mask is hidden in finally on both success and failure,
     * and any exception's message becomes an error notification instead of propagating.
     */
    private static void restart(IFormView view, Long updateId, JSONObject statusLog) {
        List<String> failedDmNames = UpdateService.getFailedDmNames(updateId);
        view.showLoading(new LocaleString("正在加载..."));
        try {
            JSONObject newStatusLog = executeUpdate4Restart(updateId, statusLog, failedDmNames);
            // On success the new status log returned by the upgrade flow is shown through the
            // progress view.
            showLogDetail(view, newStatusLog);
        } catch (Exception ex) {
            view.showErrorNotification(ex.getMessage());
        } finally {
            view.hideLoading();
        }
    }

    /**
     * Prechecks before the rollback confirm: the record exists, it has a target version, and it is
     * not itself a rollback record. Each failure shows a tip and returns.
     */
    private static void rollback(IFormView view, long updateId, String callbackId) {
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            view.showTipNotification(String.format("升级记录[%s]不存在。", updateId));
            return;
        }

        if (StringUtils.isEmpty(statusLog.getString("dstVersion"))) {
            view.showTipNotification(String.format("升级记录[%s]目标版本信息不存在，无法执行回滚。", updateId));
            return;
        }

        // Boolean.TRUE.equals treats a missing hasRollback as false, so older logs without the key
        // can still reach the confirm.
        Boolean hasRollback = statusLog.getBoolean("hasRollback");
        if (Boolean.TRUE.equals(hasRollback)) {
            view.showTipNotification("该升级记录为回滚记录，不可重复执行回滚。");
            return;
        }

        ConfirmCallBackListener listener = new ConfirmCallBackListener(callbackId);
        view.showConfirm("该操作将回滚此次升级记录，确认执行？", MessageBoxOptions.YesNo, listener);
    }

    private static void rollback(IFormView view, Long updateId, JSONObject statusLog) {

    }

    /**
     * A task ID of 0 means no validation record, the same rule customPackageData uses to show or
     * hide the item.
     */
    private static void showValidateRecord(IFormView view, long updateId) {
        long taskId = ValidateDispatcher.queryTaskId(updateId);
        if (taskId == 0L) {
            view.showTipNotification(String.format("升级记录[%s]无升级校验记录。", updateId));
            return;
        }

        // Opens the validation record bill with the task ID as primary key, read-only in view
        // status, in a new main tab.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mc_validate_record");
        parameter.setPkId(taskId);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * Builds a patch that reruns only the data center unit for the failed records and starts it
     * through the default upgrade flow. Every missing input throws an Exception with a readable
     * message, which the caller shows as a notification.
     */
    private static JSONObject executeUpdate4Restart(long updateId, JSONObject statusLog, List<String> failedDmNames) throws Exception {
        if (Objects.isNull(statusLog)) {
            throw new Exception(String.format("升级记录[%s]不存在。", updateId));
        }

        if (Objects.isNull(statusLog.get("envId"))) {
            throw new Exception(String.format("升级记录[%s]无法获取集群信息。", updateId));
        }
        // envId is read by direct cast of the stored value, after the null check above.
        long envId = (Long) statusLog.get("envId");

        // productNumbers must be present. The message says older records without it are not
        // supported.
        String productNumbers = statusLog.getString("productNumbers");
        if (StringUtils.isEmpty(productNumbers)) {
            throw new Exception("无法获取待升级产品编码（暂不支持对旧数据进行操作）。");
        }

        JSONObject dcInfo = UpdateService.getDcUpdateInfo(statusLog);
        if (Objects.isNull(dcInfo)) {
            throw new Exception(String.format("升级记录[%s]无法获取数据中心升级信息。", updateId));
        }

        if (Objects.isNull(dcInfo.get("dc_info"))) {
            throw new Exception(String.format("升级记录[%s]无法获取数据中心ID。", updateId));
        }
        // The comma-joined dc_info keys define which data centers are rerun, for example "11,12".
        // Their order follows the key set of the JSON object.
        String dataCenterIds = String.join(",", dcInfo.getJSONObject("dc_info").keySet());

        // 仅执行数据中心升级单元
        Map<String, String> executeUnitMap = new HashMap<>();
        // Disables the app store, static resource and cluster restart units and enables only the
        // data center unit, so the restart touches only data center upgrades.
        executeUnitMap.put("mc.upgrade.appstore", String.valueOf(false));
        executeUnitMap.put("mc.upgrade.staticresource", String.valueOf(false));
        executeUnitMap.put("mc.upgrade.clusterrestart", String.valueOf(false));
        executeUnitMap.put("mc.upgrade.datacenter", String.valueOf(true));

        // Both lists split on "|" or ",", and products pair with versions by position. For
        // example, products "p1,p2,p3" and versions "v1|v2" give p1→v1, p2→v2 and p3→"", because
        // missing positions become an empty string.
        String[] dstVersions = statusLog.getString("dstVersion").split("[|,]");
        String[] pns = productNumbers.split("[|,]");
        Map<String, String> pvMap = new HashMap<>(pns.length);
        for (int i = 0; i < pns.length; i++) {
            String pn = pns[i];
            String dstVersion = (i >= dstVersions.length) ? "" : dstVersions[i];
            pvMap.put(pn, dstVersion);
        }

        String xmlPath = null;
        // Substring checks on the whole product list: if neither cosmic_bos nor cosmic_biz occurs,
        // the record is treated as a non-standard patch and needs its stored xmlPath.
        if (!productNumbers.contains("cosmic_bos") && !productNumbers.contains("cosmic_biz")) {
            // 非标准补丁
            xmlPath = statusLog.getString("xmlPath");
            if (StringUtils.isEmpty(xmlPath)) {
                throw new Exception("非标准补丁描述文件不存在，不支持对该记录进行操作。");
            }
        }

        // xmlPath stays null for standard patches. failedDmNames and pvMap limit the patch to the
        // failed records at the recorded target versions.
        PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, xmlPath, productNumbers, dataCenterIds, executeUnitMap, failedDmNames, pvMap);
        // Logs the inputs used for the patch before throwing, so a failed build can be traced from
        // the log.
        if (Objects.isNull(patchInfo)) {
            LOG.info(String.format("envId=%s, productNumbers=%s, dataCenterIds=%s", envId, productNumbers, dataCenterIds));
            LOG.info(String.format("failedDmNames=%s", String.join(",", failedDmNames)));
            throw new Exception("构建补丁失败。");
        }

        // Called after the patch is built and before the upgrade starts. Any exception it throws
        // propagates to the restart handler, which shows its message.
        MserviceApiUtil.checkCosmicIsAlive(Long.valueOf(envId), dataCenterIds);

        // The third argument is passed as null, and the patch from above is attached before the
        // flow starts.
        UpgradeParam upgradeParam = new UpgradeParam(envId, dataCenterIds, null, productNumbers);
        upgradeParam.setPatchInfo(patchInfo);

        // The returned JSON is the new status log, which restart then shows in the progress view.
        return FlowControl.getFlowControl().defaultUpgrade(upgradeParam);
    }

}
