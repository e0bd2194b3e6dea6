/*
 * Backs a data-center form that edits where each database of the center lives: one entry grid for
 * business databases, two metadata-database grids (suffix "a" and "b") and one grid of archive
 * databases. afterCreateNewData fills all four grids from the stored DataCenter, and field changes
 * and buttons edit the rows in place. Every connection check goes through updateDbStatus: it marks
 * rows as "0", hands them to the DbStatusUpdater for this center on a background thread, and
 * starts the progress bar, and onProgress then copies the results back. The static helpers read
 * the same grids through DB_FIELDS so that a save handler can validate the rows and turn them into
 * DataBase objects.
 */
package kd.bos.mc.datacenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.DateUtils;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.ArchiveKeyService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.DbStatusUpdater;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * description: 数据中心-分库
 */
public class MCDataCenterDbPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, ProgresssListener {

    private static final String DATACENER_CODE = "code";
    private static final String MAIN_LIST = "entryentity";
    /**
     * Progress bar control polled while the background connection check runs; registerListener and
     * updateDbStatus skip it when the form has no such control.
     */
    private static final String BAR_PROGRESS = "checkdbprogress";

    private static final String DB_SPLIT = "db_split";
    private static final String DB_READONLY = "isreadonly";
    private static final String DB_SOURCE = "dbsource";
    private static final String DB_INSTANCE = "dbinstance";
    private static final String DB_LOADFACTOR = "loadfactor";
    private static final String DB_ID = "dbid";
    private static final String DB_NAME = "dbname";
    private static final String DB_STATE = "status";
    private static final String DB_REPORT = "report";

    private static final String BUTTON_DB_RULE = "dbrule";
    private static final String EXE_DATA_CENTER = "exeDataCenter";
    private static final String BUTTON_ADD_READDB = "addreaddb";
    private static final String BUTTON_ADD_READDB_META = "addreaddbmeta";
    private static final String BUTTON_NEWENTITY = "newentity";
    private static final String BUTTON_DELENTITY = "delentity";

    private static final String META_A_LIST = "entryentitya";
    private static final String META_B_LIST = "entryentityb";
    private static final String TAB_META = "tabap";
    private static final String TAB_META_A = "tabpageap";
    private static final String TAB_META_B = "tabpageap1";
    private static final String BUTTON_CREATE_META = "newentitymeta";
    private static final String BUTTON_DELETE_META = "delentitymeta";

    private static final String ARCHIVE_DB_LIST = "archiveentryentity";
    private static final String ARCHIVE_DB_NAME = "archivedbname";
    private static final String ARCHIVE_DB_KEY_NUMBER = "archivekeynumber";
    private static final String ARCHIVE_DB_DESC = "archivedbdesc";
    private static final String ARCHIVE_DB_ROUTE_KEY = "routekey";
    private static final String ARCHIVE_DB_INSTANCE = "archivedbinstance";
    private static final String ARCHIVE_DB_SOURCE = "archivedbsource";
    private static final String ARCHIVE_DB_STATUS = "archivedbstatus";
    private static final String ARCHIVE_DB_REPORT = "archivedbreport";
    private static final String BUTTON_ADD_ARCHIVE_DB = "addarchivedb";
    private static final String BUTTON_DELETE_ARCHIVE_DB = "delentityarchive";

    /**
     * Only these three grids go through the general row validation in getSaveDBList; the archive
     * grid is validated separately by getArchiveDbList.
     */
    private static final String[] ENTRIES = {MAIN_LIST, META_A_LIST, META_B_LIST};
    private static final String[] BUTTONS = {BUTTON_DB_RULE, BUTTON_NEWENTITY, BUTTON_DELENTITY, BUTTON_CREATE_META, BUTTON_DELETE_META, BUTTON_ADD_READDB, BUTTON_ADD_READDB_META, BUTTON_ADD_ARCHIVE_DB, BUTTON_DELETE_ARCHIVE_DB};
    /**
     * Maps each grid key to its nine field names, always in the same order: 0 key ids, 1 instance,
     * 2 data source, 3 status, 4 error report, 5 split keys, 6 read-only flag, 7 database name, 8
     * load factor. Code everywhere reads fields[n] by these positions, so a new grid must keep the
     * order.
     */
    private static final Map<String, String[]> DB_FIELDS = new HashMap<>();

    static {
        // The two metadata grids reuse the main field names plus their suffix, so "dbid" becomes
        // "dbida" and "dbidb"; creatReadDB and setDataBaseValue build names the same way.
        DB_FIELDS.put(MAIN_LIST, new String[]{DB_ID, DB_INSTANCE, DB_SOURCE, DB_STATE, DB_REPORT, DB_SPLIT, DB_READONLY, DB_NAME, DB_LOADFACTOR});
        DB_FIELDS.put(META_A_LIST, new String[]{DB_ID + "a", DB_INSTANCE + "a", DB_SOURCE + "a", DB_STATE + "a", DB_REPORT + "a", DB_SPLIT + "a", DB_READONLY + "a", DB_NAME + "a", DB_LOADFACTOR + "a"});
        DB_FIELDS.put(META_B_LIST, new String[]{DB_ID + "b", DB_INSTANCE + "b", DB_SOURCE + "b", DB_STATE + "b", DB_REPORT + "b", DB_SPLIT + "b", DB_READONLY + "b", DB_NAME + "b", DB_LOADFACTOR + "b"});
        // Archive rows have no split, read-only or load-factor columns, so positions 5, 6 and 8
        // are empty names; position 0 holds the archive key number, which getDataBase turns into
        // the row's id list.
        DB_FIELDS.put(ARCHIVE_DB_LIST, new String[]{ARCHIVE_DB_KEY_NUMBER, ARCHIVE_DB_INSTANCE, ARCHIVE_DB_SOURCE, ARCHIVE_DB_STATUS, ARCHIVE_DB_REPORT, StringUtils.getEmpty(), StringUtils.getEmpty(), ARCHIVE_DB_NAME, StringUtils.getEmpty()});
    }

    @Override
    public void registerListener(EventObject e) {
        // Every button in BUTTONS is routed to click; the F7 filter is attached only to the main
        // grid's split-key field.
        addClickListeners(BUTTONS);

        BasedataEdit dbSplit = getControl(DB_SPLIT);
        dbSplit.addBeforeF7SelectListener(this);

        EntryGrid entry = getControl(MAIN_LIST);
        entry.addCellClickListener(this);

        EntryGrid entryA = getControl(META_A_LIST);
        entryA.addCellClickListener(this);

        EntryGrid entryB = getControl(META_B_LIST);
        entryB.addCellClickListener(this);

        EntryGrid entryArchive = getControl(ARCHIVE_DB_LIST);
        entryArchive.addCellClickListener(this);

        Control progress = getControl(BAR_PROGRESS);
        if (Objects.nonNull(progress)) {
            ((ProgressBar) progress).addProgressListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        // The center id arrives as a custom form parameter; with none, or with an id that finds no
        // center, the grids stay empty.
        Object dcId = fsp.getCustomParam("dcId");
        if (Objects.isNull(dcId)) {
            return;
        }

        DataCenter dc = DataCenterService.getDataCenterById(Long.parseLong(dcId.toString()));
        if (Objects.isNull(dc)) {
            return;
        }

        // Cached as a string so that afterBindData, which runs later, can lock the form while the
        // center is enabled.
        getPageCache().put("enable", String.valueOf(dc.isEnable()));

        // The loaded databases come back grouped by grid key, and each group is written with its
        // own field suffix.
        Map<String, List<DataBase>> dataBaseList = BGUtils.getDataBaseList(dc, MAIN_LIST);
        setDataBaseValue(dataBaseList.get(MAIN_LIST), StringUtils.getEmpty());
        setDataBaseValue(dataBaseList.get(META_A_LIST), "a");
        setDataBaseValue(dataBaseList.get(META_B_LIST), "b");

        setArchiveDb(dc.getDataBaseList());

        // Starts one connection check over every row just loaded, including the archive rows.
        updateDbStatus(getDataBases(this.getView()));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Guests do not see the editing buttons at all; other users see them but can use them only
        // when the form is editable.
        getView().setVisible(!UserUtils.isGuestUser(), BUTTONS);
        String enable = getPageCache().get("enable");
        boolean dcEnable = !StringUtils.isEmpty(enable) && Boolean.parseBoolean(enable);
        // Editable only when the tenant may modify and the center is not enabled, so an enabled
        // center always opens read-only.
        boolean editable = PermissionServiceHelper.tenantModify() && !dcEnable;
        getView().setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        getView().setEnable(editable, BUTTONS);

        // The two add-read-only buttons follow the "dbreadonly" value of the header.
        Boolean readonly = (Boolean) getModel().getValue("dbreadonly");
        getView().setVisible(readonly, new String[]{BUTTON_ADD_READDB, BUTTON_ADD_READDB_META});

        showMetaDb();
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // The updater is looked up by center id, so this must be the same center id that
        // updateDbStatus used when it started the check.
        Long dcId = (Long) getModel().getValue("centerid");
        DbStatusUpdater updater = DbStatusUpdater.get(dcId);
        List<DataBase> dbs = updater.getDbs();
        for (DataBase db : dbs) {
            int i = db.getRowInEntry();
            boolean exist = db.isExist();
            // Each DataBase remembers its grid and row, so results go back to the right cell even
            // when the list mixes rows from several grids.
            String[] fields = DB_FIELDS.get(db.getCurrentEntry());
            getModel().setValue(fields[3], db.getStatus(), i);
            // Rows that exist need no error text; only the others get the report from their data
            // source's SqlHelper.
            if (exist) {
                continue;
            }

            String instance = (String) getModel().getValue(fields[1], i);
            SqlHelper sqlHelper = DbExecHelper.getSqlHelper(db.getDbId());
            if (Objects.isNull(sqlHelper)) {
                continue;
            }

            String errorMessage = sqlHelper.getErrorMessage(instance);
            getModel().setValue(fields[4], errorMessage, i);
        }

        // The bar keeps firing this event until the updater reports that it has finished, and only
        // then is it stopped.
        if (!updater.finished()) {
            return;
        }

        ProgressBar bar = (ProgressBar) evt.getSource();
        bar.stop();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (DATACENER_CODE.equals(name)) {
            // A new center code fills the instance only of rows that have none, using the row's
            // key ids and the code; instances typed earlier are kept.
            String code = (String) e.getChangeSet()[0].getNewValue();
            List<DataBase> dbs = getDataBases(getView());
            for (DataBase db : dbs) {
                if (StringUtils.isNotEmpty(db.getDbinstance())) {
                    continue;
                }

                String instance = DbSourceService.getInstanceByDcCode(db.getIds(), code);
                getModel().setValue(DB_FIELDS.get(db.getCurrentEntry())[1], instance, db.getRowInEntry());
            }

            return;
        }

        ChangeData data = e.getChangeSet()[0];
        Object newValue = data.getNewValue();
        if (Objects.isNull(newValue)) {
            return;
        }

        int idx = data.getRowIndex();
        // The changed grid is found through the name of the entity type of the changed row; header
        // fields and grids missing from DB_FIELDS stop here.
        String entry = data.getDataEntity().getDataEntityType().getName();
        String[] fields = DB_FIELDS.get(entry);
        if (Objects.isNull(fields)) {
            return;
        }
        // 连接状态
        if (name.equals(fields[2]) || name.equals(fields[1]) || name.equals(fields[5])) {
            Object dbSource = getModel().getValue(fields[2], idx);
            String instance = (String) getModel().getValue(fields[1], idx);
            if (Objects.nonNull(dbSource) && StringUtils.isNotEmpty(instance)) {
                updateDbStatus(Collections.singletonList(getDataBase(getView(), entry, idx)));
            }
        }

        // 数据库
        if (name.equals(fields[2])) {
            // A new data source is also copied into the first row, in the same grid, whose source
            // is still empty; the changed row already holds a value, so the search finds another
            // row.
            int rowCount = getModel().getEntryRowCount(entry);
            for (int i = 0; i < rowCount; i++) {
                if (Objects.isNull(getModel().getValue(name, i))) {
                    getModel().setValue(name, newValue, i);
                    break;
                }
            }

            return;
        }

        // 只读
        if (name.equals(fields[6]) && !(Boolean) newValue) {
            // Clearing the read-only flag also empties the row's split keys and key ids, so a row
            // that was read-only does not keep keys chosen under the read-only filter of
            // beforeF7Select.
            getModel().setValue(fields[5], null, idx);
            getModel().setValue(fields[0], null, idx);
            return;
        }

        // 分库标识
        if (name.equals(fields[5])) {
            if (!(newValue instanceof DynamicObjectCollection)) {
                return;
            }

            DynamicObjectCollection dbKeys = (DynamicObjectCollection) newValue;
            if (dbKeys.isEmpty()) {
                return;
            }

            // Joins the number of each chosen key into the id field, for example keys numbered
            // "fi" and "hr" give "fi,hr".
            String dbIds = dbKeys.stream().map(k -> ((DynamicObject) k.get(1)).getString("number")).collect(Collectors.joining(","));
            getModel().setValue(fields[0], dbIds, idx);

            // The name of the first chosen key becomes the database name only when the row has no
            // name yet.
            String dbName = (String) getModel().getValue(fields[7], idx);
            if (StringUtils.isEmpty(dbName)) {
                Object dbKey = ((DynamicObject) dbKeys.get(0)).get(1);
                if (!(dbKey instanceof DynamicObject)) {
                    return;
                }
                dbName = ((DynamicObject) dbKey).getString("name");
                getModel().setValue(fields[7], dbName, idx);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (!e.getResult().equals(MessageBoxResult.Yes)) {
            return;
        }
        // Each case deletes the row that was current when click asked for confirmation; the two
        // grid cases use the focused row, the archive case the first selected row.
        switch (e.getCallBackId()) {
            case BUTTON_DELENTITY: {
                EntryGrid eg = getView().getControl(MAIN_LIST);
                int rowNumber = eg.getEntryState().getFocusRow();
                getModel().deleteEntryRow(MAIN_LIST, rowNumber);
            }
            break;
            case BUTTON_DELETE_META: {
                String currentMetaSuffix = getCurrentMetaSuffix();
                EntryGrid eg = getView().getControl(MAIN_LIST + currentMetaSuffix);
                int rowNumber = eg.getEntryState().getFocusRow();
                getModel().deleteEntryRow(MAIN_LIST + currentMetaSuffix, rowNumber);
            }
            break;
            case BUTTON_DELETE_ARCHIVE_DB: {
                EntryGrid eg = getView().getControl(ARCHIVE_DB_LIST);
                int rowNumber = eg.getSelectRows()[0];
                getModel().deleteEntryRow(ARCHIVE_DB_LIST, rowNumber);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        switch (e.getActionId()) {
            // After the data-center execution window closes, every row is checked again.
            case EXE_DATA_CENTER:
                updateDbStatus(getDataBases(this.getView()));
                break;
            case BUTTON_DB_RULE:
                // The template picker returns its selected rows; rows without a primary key are
                // skipped before the template ids are passed to setDbRuleValue.
                Object data = getView().getReturnData();
                if (Objects.isNull(data)) {
                    return;
                }
                List<Long> dbRuleIds = new ArrayList<>();
                ListSelectedRowCollection dbRules = (ListSelectedRowCollection) data;
                for (ListSelectedRow row : dbRules) {
                    Object id = row.getPrimaryKeyValue();
                    if (Objects.isNull(id)) {
                        continue;
                    }
                    dbRuleIds.add(Long.parseLong(id.toString()));
                }
                setDbRuleValue(dbRuleIds);
                break;

            case BUTTON_ADD_ARCHIVE_DB:
                if (Objects.isNull(e.getReturnData())) {
                    getView().showTipNotification("未获取到返回数据，请重新选择目标路由。");
                    return;
                }
                ListSelectedRowCollection dbKey = (ListSelectedRowCollection) e.getReturnData();
                EntryGrid list = getControl(MAIN_LIST);
                // The archive row is tied to the first selected main row, the same row the user
                // picked before click opened the key list.
                int row = list.getSelectRows()[0];
                addArchiveDb(DbKeyService.getById((Long) dbKey.get(0).getPrimaryKeyValue()), row);
                break;

            default:
                break;
        }
    }

    /**
     * 按钮点击
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case BUTTON_NEWENTITY:
                // A blank row; its fields are filled by the user and by propertyChanged.
                getModel().createNewEntryRow(MAIN_LIST);
                break;
            case BUTTON_DELENTITY:
                EntryGrid eg = getView().getControl(MAIN_LIST);
                int index = eg.getEntryState().getFocusRow();
                if (index >= 0) {
                    getView().showConfirm("确定要删除分库吗？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_DELENTITY, this));
                } else {
                    getView().showMessage("请选择需要删除的分库。");
                }
                break;
            case BUTTON_CREATE_META:
                // The metadata buttons act on the grid behind the active tab, "a" or "b".
                String metaSuffix = getCurrentMetaSuffix();
                String metaEntryEntity = MAIN_LIST + metaSuffix;
                int rowCount = getModel().getEntryRowCount(metaEntryEntity);
                // Each metadata grid may hold at most one row.
                if (rowCount >= 1) {
                    getView().showTipNotification("只能配置一个元数据库。");
                    return;
                }

                // The new row is filled from the default metadata database for this suffix,
                // written into the last row, which is the one just created.
                DataBase meta = BGUtils.getMetaDataBase(metaSuffix);
                getModel().createNewEntryRow(metaEntryEntity);

                rowCount = getModel().getEntryRowCount(metaEntryEntity);
                int rowIndex = rowCount - 1;
                setDataBaseValue(meta, rowIndex, metaSuffix);
                break;
            case BUTTON_DELETE_META:
                metaSuffix = getCurrentMetaSuffix();
                eg = getView().getControl(MAIN_LIST + metaSuffix);
                index = eg.getEntryState().getFocusRow();
                if (index >= 0) {
                    getView().showConfirm("确定要删除分库吗？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_DELETE_META, this));
                } else {
                    getView().showMessage("请选择需要删除的分库。");
                }
                break;
            case BUTTON_ADD_READDB:
                creatReadDB(false);
                break;
            case BUTTON_ADD_READDB_META:
                creatReadDB(true);
                break;
            case BUTTON_DB_RULE:
                // Opens the template picker as a modal form; its result comes back through
                // closedCallBack under the dbrule action id.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("mc_db_templatef7");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCaption("数据中心分库模板");
                fsp.setCloseCallBack(new CloseCallBack(this, BUTTON_DB_RULE));
                getView().showForm(fsp);
                break;
            case BUTTON_ADD_ARCHIVE_DB:
                EntryGrid list = getControl(MAIN_LIST);
                int[] selectRows = list.getSelectRows();
                // An archive database must be derived from a main row, which supplies its instance
                // name and data source.
                if (selectRows.length == 0) {
                    getView().showTipNotification("请先从分库信息选择目标分库。");
                    return;
                }

                int row = selectRows[0];
                DynamicObjectCollection dbSplits = (DynamicObjectCollection) getModel().getValue(DB_SPLIT, row);
                if (dbSplits.isEmpty()) {
                    getView().showTipNotification("该分库未指定分库标识。");
                    return;
                }

                // With one split key the archive row is added at once; with several, the user
                // first picks one in showDbKeyF7.
                if (dbSplits.size() == 1) {
                    DynamicObject dbSplit = (DynamicObject) dbSplits.get(0);
                    addArchiveDb((DynamicObject) dbSplit.get(1), row);
                    return;
                }

                showDbKeyF7(dbSplits);
                break;
            case BUTTON_DELETE_ARCHIVE_DB:
                EntryGrid archiveList = getView().getControl(ARCHIVE_DB_LIST);
                int[] rows = archiveList.getSelectRows();
                if (rows.length == 0) {
                    getView().showTipNotification("请先选择归档库。");
                    return;
                }

                int archiveRow = rows[0];
                // The key number is shown in the confirmation so the user can see which archive
                // row will go.
                String archiveDbKeyNumber = (String) getModel().getValue(ARCHIVE_DB_KEY_NUMBER, archiveRow);
                getView().showConfirm(String.format("确认删除归档库[%s]？", archiveDbKeyNumber), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(BUTTON_DELETE_ARCHIVE_DB, this));
                break;
            default:
                break;
        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        EntryGrid entry = (EntryGrid) evt.getSource();
        // Every grid registered for cell clicks has an entry in DB_FIELDS, so fields is found for
        // each of them.
        String[] fields = DB_FIELDS.get(entry.getEntryKey());

        String key = evt.getFieldKey();
        if (!key.equals(fields[3])) {
            return;
        }

        String status = (String) getModel().getValue(key, evt.getRow());
        // "0" is the value updateDbStatus writes while a check runs, and "2" is shown as a good
        // connection; any other status shows the failure report kept in fields[4].
        if ("0".equals(status)) {
            getView().showTipNotification("该分库连接状态测试中，请等待测试结果。");
            return;
        }

        if ("2".equals(status)) {
            getView().showSuccessNotification("该分库状态未见异常。");
            return;
        }

        String report = (String) getModel().getValue(fields[4], evt.getRow());
        String instance = (String) getModel().getValue(fields[1], evt.getRow());
        getView().showMessage(String.format("实例[%s]连接失败", instance), report, null);
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only a click whose source key is the main status field shows the row index; every other
        // row click is ignored.
        if (!DB_STATE.equals(key)) {
            return;
        }

        getView().showTipNotification(String.valueOf(evt.getRow()));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty propety = beforeF7SelectEvent.getProperty();
        // Restricts the main grid's split-key list so that each key has at most one writable row.
        if (DB_SPLIT.equals(propety.getName())) {
            int currentRowIndex = beforeF7SelectEvent.getRow();
            int count = getModel().getEntryRowCount(MAIN_LIST);
            Set<Long> lists = new HashSet<>();
            // Collects the keys of every other row that is not read-only; the row being edited is
            // left out so that its own keys stay selectable.
            for (int i = 0; i < count; ++i) {
                boolean value = false;
                Object dbReadOnly = getModel().getValue(DB_READONLY, i);
                if (Objects.nonNull(dbReadOnly)) {
                    value = Boolean.parseBoolean(String.valueOf(dbReadOnly));
                }
                // A null read-only value counts as writable.
                if (i != currentRowIndex && !value) {
                    Object dbSplitObject = getModel().getValue(DB_SPLIT, i);
                    if (dbSplitObject instanceof DynamicObjectCollection) {
                        DynamicObjectCollection dbSplitCollection = (DynamicObjectCollection) dbSplitObject;
                        for (DynamicObject dbSplit : dbSplitCollection) {
                            lists.add(dbSplit.getLong("fbasedataid_id"));
                        }
                    }
                }
            }
            FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
            if (showParameter instanceof ListShowParameter) {
                ListShowParameter listShowParameter = (ListShowParameter) showParameter;
                // A writable row may only pick keys no other writable row uses; a read-only row
                // may only pick keys some writable row already uses, which matches the check in
                // getSaveDBList.
                if (!(Boolean) getModel().getValue(DB_READONLY, beforeF7SelectEvent.getRow())) {
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", lists));
                } else {
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lists));
                }
                // The "sys.meta" key is never offered here, whatever the read-only state.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "!=", "sys.meta"));
            }
        }
    }

    private void showMetaDb() {
        String tenantId = (String) getModel().getValue("tenantid");
        if (StringUtils.isEmpty(tenantId)) {
            return;
        }

        long clusterId = BGUtils.getClusterId(Long.parseLong(tenantId));
        // In a blue-green deployment grid "a" can be edited only while the center id is 0;
        // otherwise the "b" tab is hidden and "a" is always editable and shown.
        if (BGUtils.isBGDeploy(clusterId)) {
            Long dcId = (Long) getModel().getValue("centerid");
            getView().setEnable(dcId == 0, new String[]{META_A_LIST});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{TAB_META_B});
            getView().setEnable(Boolean.TRUE, new String[]{META_A_LIST});
            ((Tab) getView().getControl(TAB_META)).activeTab(TAB_META_A);
        }
    }

    private void setArchiveDb(List<DataBase> dataBaseList) {
        // The archive grid is rebuilt from scratch, so calling this again does not duplicate rows.
        getModel().deleteEntryData(ARCHIVE_DB_LIST);
        for (DataBase db : dataBaseList) {
            if (!db.isArchiveDb()) {
                continue;
            }

            // For an archive database the first key id is the archive key number, which is looked
            // up together with the center id; databases whose key is not found are skipped.
            String archiveKey = db.getIds().get(0);
            DynamicObject archive = ArchiveKeyService.get(archiveKey, db.getDcId());
            if (Objects.isNull(archive)) {
                continue;
            }

            int row = getModel().createNewEntryRow(ARCHIVE_DB_LIST);
            getModel().setValue(ARCHIVE_DB_NAME, archive.get("name"), row);
            getModel().setValue(ARCHIVE_DB_KEY_NUMBER, archive.get("number"), row);
            getModel().setValue(ARCHIVE_DB_DESC, archive.get("description"), row);
            getModel().setValue(ARCHIVE_DB_ROUTE_KEY, archive.get("routekey"), row);
            getModel().setValue(ARCHIVE_DB_INSTANCE, db.getDbinstance(), row);
            getModel().setValue(ARCHIVE_DB_SOURCE, db.getDbId(), row);
            // Each archive row gets its own status check as soon as it is filled.
            updateDbStatus(Collections.singletonList(getDataBase(getView(), ARCHIVE_DB_LIST, row)));
        }
    }

    private void setDataBaseValue(List<DataBase> dataBaseList, String entitySuffix) {
        if (Objects.isNull(dataBaseList) || dataBaseList.isEmpty()) {
            return;
        }
        // The loop index is used as the row index, which matches the new rows only when the grid
        // started empty, as it does in afterCreateNewData.
        for (int i = 0; i < dataBaseList.size(); i++) {
            DataBase db = dataBaseList.get(i);
            getModel().createNewEntryRow(MAIN_LIST + entitySuffix);
            setDataBaseValue(db, i, entitySuffix);
        }
    }

    private void setDataBaseValue(DataBase db, int i, String entitySuffix) {
        // The suffix selects the grid: empty for the main grid, "a" or "b" for the metadata grids.
        getModel().setValue(DB_SOURCE + entitySuffix, db.getDbId(), i);
        getModel().setValue(DB_ID + entitySuffix, CommonUtils.getStringFormIDList(db.getIds()), i);
        getModel().setValue(DB_NAME + entitySuffix, db.getDbName(), i);
        // The split ids are passed as an array, which is how a multi-select base-data field takes
        // its values here.
        getModel().setValue(DB_SPLIT + entitySuffix, db.getSplitList().toArray(), i);
        getModel().setValue(DB_READONLY + entitySuffix, db.isReadOnly(), i);
        getModel().setValue(DB_LOADFACTOR + entitySuffix, db.getLoadfactor(), i);
        getModel().setValue(DB_INSTANCE + entitySuffix, db.getDbinstance(), i);
    }

    private void updateDbStatus(List<DataBase> dbs) {
        // Every row is first marked "0", so cellClick reports a running test until onProgress
        // writes the result.
        for (DataBase db : dbs) {
            String[] fields = DB_FIELDS.get(db.getCurrentEntry());
            getModel().setValue(fields[3], "0", db.getRowInEntry());
        }

        Long dcId = (Long) getModel().getValue("centerid");
        DbStatusUpdater updater = DbStatusUpdater.get(dcId);
        updater.setDbs(dbs);
        // The task key contains the center id, so it is tied to this center's updater.
        ThreadPools.executeOnceIncludeRequestContext("updateDbStatus_" + dcId, updater);

        Control progress = getControl(BAR_PROGRESS);
        if (Objects.nonNull(progress)) {
            ((ProgressBar) progress).start();
        }
    }

    static List<DataBase> getDataBases(IFormView view, String... entries) {
        List<DataBase> dbs = new ArrayList<>(32);
        // With no grid keys given, all four grids in DB_FIELDS are read, archive grid included.
        if (entries.length == 0) {
            entries = DB_FIELDS.keySet().toArray(new String[0]);
        }
        for (String entry : entries) {
            int rowCount = view.getModel().getEntryRowCount(entry);
            if (rowCount == 0) {
                continue;
            }

            for (int i = 0; i < rowCount; i++) {
                dbs.add(getDataBase(view, entry, i));
            }
        }
        return dbs;
    }

    /**
     * Builds a DataBase holding only what the connection check needs: grid, row, key ids, instance
     * and data-source id.
     */
    private static DataBase getDataBase(IFormView view, String entry, int i) {
        String[] fields = DB_FIELDS.get(entry);
        DataBase db = new DataBase();
        db.setCurrentEntry(entry);
        db.setRowInEntry(i);
        String ids = (String) view.getModel().getValue(fields[0], i);
        // The id field holds a comma-separated list such as "fi,hr"; an empty field leaves the ids
        // unset.
        if (StringUtils.isNotEmpty(ids)) {
            db.setIds(Arrays.asList(ids.split(",")));
        }
        db.setDbinstance((String) view.getModel().getValue(fields[1], i));
        Object dbSource = view.getModel().getValue(fields[2], i);
        if (Objects.nonNull(dbSource)) {
            db.setDbId(((DynamicObject) dbSource).getLong("id"));
        }
        return db;
    }

    private String getCurrentMetaSuffix() {
        String currentTab = ((Tab) getView().getControl(TAB_META)).getCurrentTab();
        return TAB_META_A.equals(currentTab) ? "a" : "b";
    }

    private void showDbKeyF7(DynamicObjectCollection dbSplits) {
        // Only keys already chosen on the selected main row are offered; empty key slots are
        // skipped.
        List<Long> dbKeyIds = new ArrayList<>();
        for (DynamicObject dbSplit : dbSplits) {
            if (Objects.isNull(dbSplit.get(1))) {
                continue;
            }

            DynamicObject dbKey = (DynamicObject) dbSplit.get(1);
            dbKeyIds.add(dbKey.getLong("id"));
        }
        // Opens the key list as a single-selection F7 filtered to those ids; the choice comes back
        // to closedCallBack under the archive action id.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("mc_dbkey_entity", false, 2);
        ListFilterParameter filters = lsp.getListFilterParameter();
        filters.getQFilters().add(new QFilter("id", "in", dbKeyIds));
        lsp.setListFilterParameter(filters);
        lsp.setFormId("bos_listf7");
        lsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ADD_ARCHIVE_DB));
        getView().showForm(lsp);
    }

    private void addArchiveDb(DynamicObject dbKey, int selectedRow) {
        // Fills a new archive row from the archive key of the chosen split key and from the
        // selected main row.
        String dbNumber = dbKey.getString("number");
        String year = DateUtils.getYear();
        DynamicObject archiveKey = ArchiveKeyService.get(dbKey);
        int row = getModel().createNewEntryRow(ARCHIVE_DB_LIST);
        getModel().setValue(ARCHIVE_DB_NAME, archiveKey.get("name"), row);
        getModel().setValue(ARCHIVE_DB_KEY_NUMBER, archiveKey.get("number"), row);
        getModel().setValue(ARCHIVE_DB_DESC, archiveKey.get("description"), row);
        getModel().setValue(ARCHIVE_DB_ROUTE_KEY, archiveKey.get("routekey"), row);
        String instance = (String) getModel().getValue(DB_INSTANCE, selectedRow);
        // The archive instance is the main row's instance, the key number and the year text from
        // DateUtils joined by underscores, for example instance "dc01" and key "fi" give
        // "dc01_fi_" followed by the year.
        String archiveInstance = instance + "_" + dbNumber + "_" + year;
        getModel().setValue(ARCHIVE_DB_INSTANCE, archiveInstance, row);
        Object dbSource = getModel().getValue(DB_SOURCE, selectedRow);
        getModel().setValue(ARCHIVE_DB_SOURCE, dbSource, row);
        getView().showSuccessNotification(String.format("已新增[%s]归档库，请在归档信息面板进行编辑。", dbNumber));

        // A check starts only when the main row had a data source, since one cannot run without
        // it.
        if (Objects.nonNull(dbSource)) {
            updateDbStatus(Collections.singletonList(getDataBase(getView(), ARCHIVE_DB_LIST, row)));
        }
    }

    private void setDbRuleValue(List<Long> dbRuleIds) {
        // Turns the selected templates into main-grid rows, replacing the current main rows when
        // at least one row results.
        if (Objects.isNull(dbRuleIds)) {
            return;
        }
        DynamicObject[] templateList = DbCenterTemplateService.getTemplatesByNumbers(dbRuleIds);
        if (templateList.length == 0) return;
        Set<String> allNumbers = new HashSet<>();
        Set<String> repeatedNumbers = new HashSet<>();
        Object code = getModel().getValue(DATACENER_CODE);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Object> pkObjectList = new ArrayList<>();
        // Key numbers are tracked across all templates and rows: a number already used by an
        // earlier row is not added again but is collected for the warning at the end.
        for (DynamicObject tpl : templateList) {
            if (!Objects.isNull(tpl.get(MAIN_LIST))) {
                DynamicObjectCollection dbSources = (DynamicObjectCollection) tpl.get(MAIN_LIST);
                for (DynamicObject db : dbSources) {
                    List<String> idList = new ArrayList<>();
                    Object keyObject = db.get("dbkey");
                    if (Objects.isNull(keyObject)) {
                        continue;
                    }
                    DynamicObjectCollection dbKeys = (DynamicObjectCollection) keyObject;
                    // One list is reused for every template row; it is cleared here and copied to
                    // an array before the row is stored.
                    pkObjectList.clear();
                    // Keys are sorted by the long value in their first column, so the first key,
                    // which names the instance, does not depend on the stored order.
                    dbKeys.sort(Comparator.comparingLong(dk -> dk.getLong(0)));
                    for (DynamicObject dbKey : dbKeys) {
                        DynamicObject childCloud = (DynamicObject) dbKey.get(1);
                        if (Objects.isNull(childCloud) || Objects.isNull(childCloud.get("number"))) {
                            continue;
                        }
                        String cName = childCloud.getString("number").trim();
                        if (allNumbers.contains(cName)) {
                            repeatedNumbers.add(cName);
                            continue;
                        }
                        // A number repeated inside the same row is kept once.
                        if (!idList.contains(cName)) {
                            idList.add(cName);
                            pkObjectList.add(childCloud.getPkValue());
                        }
                        allNumbers.add(cName);
                    }
                    if (idList.isEmpty()) {
                        continue;
                    }
                    Map<String, Object> row = new HashMap<>();
                    // The instance is the center code plus the part of the first key's number
                    // after its last dot, for example code "dc01" and number "fi.ar" give
                    // "dc01_ar"; a number without a dot is used whole.
                    String number = ((DynamicObject) dbKeys.get(0).get(1)).getString("number");
                    int idx = number.lastIndexOf('.');
                    number = number.substring(idx + 1);
                    row.put("dbinstance", String.format("%s_%s", code, number));
                    row.put("dbid", String.join(",", idList));
                    row.put("dbname", db.get("dbname"));
                    row.put("db_split", pkObjectList.toArray());
                    rows.add(row);
                }

            }
        }

        // When no template yields a row, the existing main rows are left untouched.
        if (rows.isEmpty()) {
            getView().showTipNotification("所选模板分库规则为空，请重新选择");
        } else {
            // Row 0 is deleted count times because every deletion moves the next row up to index
            // 0.
            int count = getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < count; i++) {
                getModel().deleteEntryRow("entryentity", 0);
            }
            for (Map<String, Object> row : rows) {
                getModel().createNewEntryRow("entryentity");
                // Only instance, ids, name and split keys are set; the data source, read-only flag
                // and load factor of the new rows stay at their defaults.
                int index = getModel().getEntryRowCount(MAIN_LIST) - 1;
                getModel().setValue("dbinstance", row.get("dbinstance"), index);
                getModel().setValue("dbid", row.get("dbid"), index);
                getModel().setValue("dbname", row.get("dbname"), index);
                getModel().setValue("db_split", row.get("db_split"), index);
            }
        }

        // Shows which duplicate numbers were dropped from later rows.
        if (repeatedNumbers.isEmpty()) {
            return;
        }
        getView().showTipNotification(String.format("多个模板存在重复的分库标识[%s]，已自动合并", String.join(",", repeatedNumbers)));
    }

    static void saveArchiveData(IFormView view, long dcId) {
        // Saves the archive key of every archive row under the given center id, using the label,
        // number, description and route key shown in the grid.
        int rowCount = view.getModel().getEntryRowCount(ARCHIVE_DB_LIST);
        for (int i = 0; i < rowCount; i++) {
            String archiveLabel = (String) view.getModel().getValue(ARCHIVE_DB_NAME, i);
            String archiveKeyNumber = (String) view.getModel().getValue(ARCHIVE_DB_KEY_NUMBER, i);
            String archiveDesc = (String) view.getModel().getValue(ARCHIVE_DB_DESC, i);
            DynamicObject dbKey = (DynamicObject) view.getModel().getValue(ARCHIVE_DB_ROUTE_KEY, i);
            ArchiveKeyService.save(archiveKeyNumber, archiveLabel, archiveDesc, dbKey, dcId);
        }
    }

    private void creatReadDB(boolean isMeta) {
        // Field names start as the main grid's and get the active tab's suffix when a metadata
        // read-only row is wanted.
        String metaEntryEntity = MAIN_LIST;
        String dbNameStr = DB_NAME;
        String dbReadonlyStr = DB_READONLY;
        String dbLoadfactorStr = DB_LOADFACTOR;
        String dbIdStr = DB_ID;
        String dbSplitStr = DB_SPLIT;
        String metaSuffix = "a";
        if (isMeta) {
            metaSuffix = getCurrentMetaSuffix();
            metaEntryEntity = metaEntryEntity + metaSuffix;
            dbNameStr = dbNameStr + metaSuffix;
            dbReadonlyStr = dbReadonlyStr + metaSuffix;
            dbLoadfactorStr = dbLoadfactorStr + metaSuffix;
            dbIdStr = dbIdStr + metaSuffix;
            dbSplitStr = dbSplitStr + metaSuffix;
        }

        EntryGrid entryGrid = getView().getControl(metaEntryEntity);
        // The focused row plus one is where the copy goes, so a focus row of -1 (none) yields 0
        // and selects the branch that appends a fresh row.
        int index = entryGrid.getEntryState().getFocusRow() + 1;
        // Without a focused row, a new read-only row is appended with a name marking it read-only
        // and load factor 100.
        if (index == 0) {
            getModel().createNewEntryRow(metaEntryEntity);
            int currentRow = getModel().getEntryRowCount(metaEntryEntity);
            getModel().setValue(dbNameStr, "(只读)", currentRow - 1);
            getModel().setValue(dbReadonlyStr, "true", currentRow - 1);
            getModel().setValue(dbLoadfactorStr, 100, currentRow - 1);

            // For a metadata grid the keys come from the default metadata database of the current
            // suffix instead of staying empty.
            if (isMeta) {
                DataBase meta = BGUtils.getMetaDataBase(metaSuffix);
                getModel().setValue(dbIdStr, CommonUtils.getStringFormIDList(meta.getIds()), currentRow - 1);
                getModel().setValue(dbSplitStr, meta.getSplitList().toArray(), currentRow - 1);
                getModel().setValue(dbNameStr, "元数据库(只读)", currentRow - 1);
            }
        } else {
            // With a focused row, the new read-only row copies from the value read with no row
            // index and is inserted directly below the focused row.
            String dbName = (String) getView().getControl(metaEntryEntity).getModel().getValue(dbNameStr);
            String reg = "(只读)";
            // The read-only mark is added to the name only once, so copying a read-only row does
            // not double it.
            if (!dbName.contains(reg)) {
                dbName = dbName + reg;
            }
            getModel().createNewEntryRow(metaEntryEntity, index, null);
            if (isMeta) {
                DataBase meta = BGUtils.getMetaDataBase(metaSuffix);
                getModel().setValue(dbIdStr, CommonUtils.getStringFormIDList(meta.getIds()), index);
                getModel().setValue(dbSplitStr, meta.getSplitList().toArray(), index);
            } else {
                // A main-grid copy reuses the source row's key ids and its split-key ids read from
                // "fbasedataid_id"; a metadata copy takes them from the default metadata database.
                String dbid = (String) getView().getControl(metaEntryEntity).getModel().getValue(DB_ID);
                Object splitObj = getView().getControl(metaEntryEntity).getModel().getValue(DB_SPLIT);
                List<Long> pkObjectList = new ArrayList<>();
                if (splitObj instanceof DynamicObjectCollection) {
                    DynamicObjectCollection splitCollection = (DynamicObjectCollection) splitObj;
                    for (DynamicObject splitObject : splitCollection) {
                        pkObjectList.add((Long) splitObject.get("fbasedataid_id"));
                    }
                }
                getModel().setValue(dbIdStr, dbid, index);
                getModel().setValue(dbSplitStr, pkObjectList.toArray(), index);
            }
            getModel().setValue(dbReadonlyStr, "true", index);
            getModel().setValue(dbNameStr, dbName, index);
            getModel().setValue(dbLoadfactorStr, 100, index);
        }
    }

    static boolean checkInvalidStatus(IFormView view) {
        // Returns true as soon as any row in any of the four grids has status "1"; empty grids and
        // rows still at "0" do not count.
        for (Map.Entry<String, String[]> e : DB_FIELDS.entrySet()) {
            int currentRow = view.getModel().getEntryRowCount(e.getKey());
            for (int i = 0; i < currentRow; i++) {
                String dbState = (String) view.getModel().getValue(e.getValue()[3], i);
                if ("1".equals(dbState)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean checkChangedSys(DataCenter dc) {
        // A center without an id yields false.
        Long dcId = dc.getCenterId();
        if (Objects.isNull(dcId)) {
            return false;
        }

        List<DataBase> dbList = dc.getDataBaseList();
        String current = StringUtils.getEmpty();
        // Takes the instance of the first database whose key ids include "sys" and stops searching
        // there.
        for (DataBase db : dbList) {
            for (String dbKey : db.getIds()) {
                if ("sys".equals(dbKey)) {
                    current = db.getDbinstance();
                    break;
                }
            }
            if (!StringUtils.isEmpty(current)) {
                break;
            }
        }

        if (StringUtils.isEmpty(current)) {
            return false;
        }

        // True only when that instance differs from the sys instance returned for this center,
        // ignoring letter case.
        String sysDbInstance = DbSourceService.getSysDbInstance(dcId);
        return !current.toLowerCase().equals(sysDbInstance.toLowerCase());
    }

    static List<DataBase> getSaveDBList(IFormView view) throws Exception {
        List<DataBase> rs = new ArrayList<>(32);
        // Rows of the main and metadata grids, then the archive rows; an error in any row throws
        // before the rest are read.
        for (String s : ENTRIES) {
            rs.addAll(getSaveDBList(view, s));
        }
        rs.addAll(getArchiveDbList(view));
        if (rs.isEmpty()) {
            throw new Exception("数据中心没有配置数据库，请先配置数据库。");
        }
        return rs;
    }

    static List<DataBase> getSaveDBList(IFormView view, String entry) throws Exception {
        String entryName = "分库信息";
        if (!MAIN_LIST.equals(entry)) {
            entryName = "元数据库";
        }

        Set<String> readonlyKeys = new HashSet<>(16);
        Set<String> whiteKeys = new HashSet<>(16);
        IPageCache cache = view.getService(IPageCache.class);
        // Once the page cache says the center was synchronized, instance names are no longer
        // checked against the name pattern.
        boolean hasSync = Boolean.parseBoolean(cache.get("hasynchronized"));

        String[] fields = DB_FIELDS.get(entry);
        int currentRow = view.getModel().getEntryRowCount(entry);
        List<DataBase> dbList = new ArrayList<>(currentRow);
        for (int i = 0; i < currentRow; i++) {
            int seq = i + 1;
            DataBase dataBase = new DataBase();

            // Each required field throws with the grid name and the one-based row number, so row
            // index 0 is reported as row 1.
            Object dbSouceObject = view.getModel().getValue(fields[2], i);
            if (Objects.isNull(dbSouceObject)) {
                throw new Exception(String.format("%s第%s行，所属数据库不能为空。", entryName, seq));
            }
            DynamicObject dObject = (DynamicObject) dbSouceObject;
            dataBase.setDbId(dObject.getLong("id"));

            Object dbSplits = view.getModel().getValue(fields[5], i);
            if (Objects.isNull(dbSplits)) {
                throw new Exception(String.format("%s第%s行，分库标识不能为空。", entryName, seq));
            }
            DynamicObjectCollection dbKeys = (DynamicObjectCollection) dbSplits;
            if (dbKeys.isEmpty()) {
                throw new Exception(String.format("%s第%s行，分库标识不能为空。", entryName, seq));
            }
            // Keys are de-duplicated by number; ids and split ids stay in step because both are
            // added only for a new number.
            List<String> dbIdList = new ArrayList<>(dbKeys.size());
            List<Long> dbSplitList = new ArrayList<>(dbKeys.size());
            for (DynamicObject f7 : dbKeys) {
                if (Objects.isNull(f7.get(1))) {
                    continue;
                }

                DynamicObject dbKey = (DynamicObject) f7.get(1);
                String dbKeyNumber = dbKey.getString("number");
                if (!dbIdList.contains(dbKeyNumber)) {
                    dbIdList.add(dbKeyNumber);
                    dbSplitList.add((Long) f7.get("fbasedataid_id"));
                }
            }
            dataBase.setIds(dbIdList);
            dataBase.setSplitList(dbSplitList);


            String dbName = (String) view.getModel().getValue(fields[7], i);
            if (StringUtils.isEmpty(dbName)) {
                throw new Exception(String.format("%s第%s行，数据库名不能为空。", entryName, seq));
            }
            dataBase.setDbName(dbName.trim());

            String dbInstance = (String) view.getModel().getValue(fields[1], i);
            if (StringUtils.isEmpty(dbInstance)) {
                throw new Exception(String.format("%s第%s行，实例名不能为空。", entryName, seq));
            }
            dbInstance = dbInstance.trim();

            if (!hasSync) {
                // The name must start with a letter, "_" or "$" and have at least two characters,
                // so "dc01_fi" passes while "1dc" and "a" fail.
                Pattern pattern = Pattern.compile("^[A-Za-z_$]+[A-Za-z_$\\d]+$");
                Matcher matcher = pattern.matcher(dbInstance);
                if (!matcher.matches()) {
                    throw new Exception(String.format("%s第%s行，实例名只能由数字，字母(Aa-Zz)，_（下划线）和$组成，且不能以数字开头。", entryName, seq));
                }
            }

            dataBase.setDbinstance(dbInstance.trim());

            Boolean readOnly = (Boolean) view.getModel().getValue(fields[6], i);
            dataBase.setReadOnly(readOnly);
            // Key numbers are split into read-only and writable sets to check, after the loop,
            // that every read-only key also has a writable row in this grid.
            if (readOnly) {
                readonlyKeys.addAll(dbIdList);
            } else {
                whiteKeys.addAll(dbIdList);
            }

            Integer loadFactor = (Integer) view.getModel().getValue(fields[8], i);
            dataBase.setLoadfactor(String.valueOf(loadFactor));

            // Only rows of metadata grid "b" are flagged as blue-green.
            dataBase.setBlueGreen(META_B_LIST.equals(entry));

            String dbState = (String) view.getModel().getValue(fields[3], i);
            // A row counts as existing only if its last check reported "2"; rows still at "0" or
            // failed count as not existing.
            dataBase.setExist("2".equals(dbState));
            dbList.add(dataBase);
        }

        // For example a read-only row with key "hr" and no writable row with "hr" in the same grid
        // makes the save fail with that key listed.
        if (!readonlyKeys.isEmpty()) {
            List<String> rs = new ArrayList<>(readonlyKeys.size());
            for (String key : readonlyKeys) {
                if (!whiteKeys.contains(key)) {
                    rs.add(key);
                }
            }

            if (!rs.isEmpty()) {
                throw new Exception(String.format("只读库中，存在未包含写库的分库标识[%s]，请检查。", String.join(",", rs)));
            }
        }

        return dbList;
    }

    static List<DataBase> getArchiveDbList(IFormView view) throws Exception {
        List<DataBase> rs = new ArrayList<>(4);

        int rowCount = view.getModel().getEntryRowCount(ARCHIVE_DB_LIST);
        // Archive key numbers must be unique across the archive grid; a second row with the same
        // number throws.
        Set<String> existKeys = new HashSet<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject dbKey = (DynamicObject) view.getModel().getValue(ARCHIVE_DB_ROUTE_KEY, i);
            String dbKeyNumber = dbKey.getString("number");

            String archiveLabel = (String) view.getModel().getValue(ARCHIVE_DB_NAME, i);
            if (StringUtils.isEmpty(archiveLabel)) {
                throw new Exception(String.format("归档库[%s]未配置归档路由标签。", dbKeyNumber));
            }

            String archiveKeyNumber = (String) view.getModel().getValue(ARCHIVE_DB_KEY_NUMBER, i);
            if (StringUtils.isEmpty(archiveKeyNumber)) {
                throw new Exception(String.format("归档库[%s]未配置归档路由编码。", dbKeyNumber));
            }

            String archiveDesc = (String) view.getModel().getValue(ARCHIVE_DB_NAME, i);
            if (StringUtils.isEmpty(archiveDesc)) {
                throw new Exception(String.format("归档库[%s]未配置归档路由描述。", dbKeyNumber));
            }

            String dbInstance = (String) view.getModel().getValue(ARCHIVE_DB_INSTANCE, i);
            if (StringUtils.isEmpty(dbInstance)) {
                throw new Exception(String.format("归档库[%s]未配置实例名。", archiveKeyNumber));
            }

            Object dbSource = view.getModel().getValue(ARCHIVE_DB_SOURCE, i);
            if (Objects.isNull(dbSource)) {
                throw new Exception(String.format("归档库[%s]未配置数据源。", archiveKeyNumber));
            }

            if (existKeys.contains(archiveKeyNumber)) {
                throw new Exception(String.format("归档路由编码[%s]已存在，请检查。", archiveKeyNumber));
            }
            existKeys.add(archiveKeyNumber);

            // The archive DataBase carries the label as its name, the route key's id as its only
            // split id and the archive key number as its only key id.
            DataBase db = new DataBase();
            db.setDbName(archiveLabel);
            db.setDbinstance(dbInstance);
            db.setDbId(((DynamicObject) dbSource).getLong("id"));
            db.setArchiveDb(true);
            db.setSplitList(Collections.singletonList(dbKey.getLong("id")));
            db.setIds(Collections.singletonList(archiveKeyNumber));
            String dbState = (String) view.getModel().getValue(ARCHIVE_DB_STATUS, i);
            db.setExist("2".equals(dbState));
            rs.add(db);
        }

        return rs;
    }
}
