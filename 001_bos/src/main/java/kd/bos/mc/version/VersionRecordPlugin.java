/*
 * Form plugin that shows the current product versions of one data center, picked from a drop-down,
 * split across five entry grids. The drop-down is filled from the idNameMap show parameter when
 * new data is created. Both the first selection and each later change lead to setCurrentVersion.
 * That method fetches the data center's current version rows once, renames a tab page when galaxy
 * products are present, sorts the rows into lists with the shared predicates, and rewrites each
 * grid from its list.
 */
package kd.bos.mc.version;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class VersionRecordPlugin extends AbstractFormPlugin {

    //下拉框
    private static final String DC_COMBO = "datacenter";

    //集群版本信息
    private static final String ENTRY_CUS_VERSION_KD = "entryentity2";
    private static final String ENTRY_CUS_VERSION_OTHER = "entryentity3";
    private static final String ENTRY_SEP_COSMIC_VERSION = "entryentity212";
    private static final String ENTRY_SEP_CONSTELLATION_VERSION = "entryentity21";
    private static final String ENTRY_SEP_LANG_VERSION = "entryentity211";

    //基础组件
    private static final String BOS_HISTORY_VERSION = "textfield6";
    private static final String BOS_HISTORY_EXECUTE_TIME = "textfield7";

    //业务组件
    private static final String BIZ_HISTORY_VERSION = "textfield61";
    private static final String BIZ_HISTORY_EXECUTE_TIME = "textfield71";

    //其他金蝶产品
    private static final String CUS_KD_PRODUCT_NUMBER = "textfield62";
    private static final String CUS_KD_PRODUCT_VERSION = "textfield9";
    private static final String CUS_KD_UPDATE_TIME = "textfield72";

    //其他产品
    private static final String CUS_PRODUCT_NUMBER = "textfield63";
    private static final String CUS_PRODUCT_VERSION = "textfield8";
    private static final String CUS_UPDATE_TIME = "textfield73";

    //星座产品
    private static final String CONSTELLATION_PRODUCT_NUMBER = "textfield621";
    private static final String CONSTELLATION_PRODUCT_VERSION = "textfield91";
    private static final String CONSTELLATION_UPDATE_TIME = "textfield721";
    private static final String CONSTELLATION_PATCH_TYPE = "patchtype2";

    //宇宙产品
    private static final String COSMIC_PRODUCT_NUMBER = "textfield6212";
    private static final String COSMIC_PRODUCT_VERSION = "textfield912";
    private static final String COSMIC_UPDATE_TIME = "textfield7212";
    private static final String COSMIC_PATCH_TYPE = "patchtype1";

    //多语言产品
    private static final String LANG_PRODUCT_NUMBER = "textfield6211";
    private static final String LANG_PRODUCT_VERSION = "textfield911";
    private static final String LANG_UPDATE_TIME = "textfield7211";

    /**
     * Computed once when the class loads, so a later change to the sepProductList setting is not
     * seen until the class is loaded again.
     */
    private static Set<String> existSepProduct = getSepProducts();

    private Predicate<DynamicObject> defaultISV = (obj) -> "kingdee".equals(obj.getString("isv"));

    /**
     * A row counts as a language pack when its formatver is "3.2" or PatchXmlUtil recognizes its
     * product number as a language product.
     */
    private Predicate<DynamicObject> isSepLang = (obj) -> "3.2".equals(obj.getString("formatver")) || PatchXmlUtil.isLangProdName(obj.getString("productnumber"));

    /**
     * Newest execution first. A missing executetime is replaced by the current time at each
     * comparison, so such rows sort ahead of any recorded past time.
     */
    private Comparator<DynamicObject> oderByExcTime = Comparator.comparing(obj -> Optional.ofNullable(obj.getDate("executetime")).orElseGet(Date::new), Comparator.reverseOrder());

    private Predicate<DynamicObject> isCosmicBiz = (o) -> "cosmic_biz".equals(o.getString("productnumber"));

    /**
     * A null product number is looked up as "", so the set test does not fail on it; a separate
     * format version is a second way to qualify.
     */
    private Predicate<DynamicObject> isSepProduct = (obj) -> existSepProduct.contains(Optional.ofNullable(obj.getString("productnumber")).orElse("")) || PatchXmlUtil.isSepFormatVersion(obj.getString("formatver"));

    //平台相关产品
    private Predicate<DynamicObject> standardProduct = (obj) -> ("cosmic_biz".equals(obj.getString("productnumber")) || "cosmic_bos".equals(obj.getString("productnumber")));

    //星座产品
    private Predicate<DynamicObject> isConstellation = (obj) -> ("constellation".equals(obj.getString("region")));

    //星空旗舰&分应用
    private Predicate<DynamicObject> isGalaxy = (obj) -> (obj.getString("productnumber").startsWith("galaxy"));

    /**
     * Prefers displayname and falls back to the version column when displayname is empty or null.
     */
    private static DisplayNameWrapper<DynamicObject> displayNameWrapper = (o) -> StringUtils.isEmpty(o.getString("displayname")) ? o.getString("version") : o.getString("displayname");

    private static Set<String> getSepProducts() {
        // Built-in list, extended below by the comma-separated sepProductList setting with each
        // entry trimmed.
        String productsStr = "cosmic_taxc,cosmic_imc,cosmic_scm,cosmic_bamp,cosmic_isc,cosmic_qing,cosmic_pmgt,cosmic_bdmaster," +
                "cosmic_tmc,cosmic_epbc,cosmic_hr,cosmic_ai,cosmic_bos,cosmic_pccs,cosmic_drp,cosmic_qmc,cosmic_fi," +
                "cosmic_mmc,cosmic_mpscmm,cosmic_scmre,cosmic_scmc";
        Set<String> products = new HashSet<>(Arrays.asList(productsStr.split(",")));
        String sepProductList = Tools.getValue("sepProductList");
        if (StringUtils.isNotEmpty(sepProductList)) {
            Set<String> collect = Arrays.stream(sepProductList.split(",")).map(String::trim).collect(Collectors.toSet());
            products.addAll(collect);
        }
        return products;
    }

    private List<ComboItem> initComboItem() {
        // Only the map's values are used: each name becomes both caption and value of its item,
        // and the name is later turned back into an id through DataCenterService.
        Map<Long, String> idNameMap = (Map<Long, String>) getView().getFormShowParameter().getCustomParam("idNameMap");
        // With no map the drop-down gets no items, and nothing is selected or loaded.
        if (MapUtils.isEmpty(idNameMap)) {
            return new ArrayList<>();
        }
        List<ComboItem> items = new ArrayList<>(idNameMap.size());
        for (Map.Entry<Long, String> entry : idNameMap.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getValue()));
        }

        // Names are ordered by Chinese-locale collation rules rather than by raw character codes.
        items.sort(new Comparator<ComboItem>() {
            final Collator instance = Collator.getInstance(Locale.CHINA);

            @Override
            public int compare(ComboItem o1, ComboItem o2) {
                return instance.compare(o1.getValue(), o2.getValue());
            }
        });

        return items;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ComboEdit datacenter = this.getControl(DC_COMBO);
        List<ComboItem> items = initComboItem();
        datacenter.setComboItems(items);
        // The first name in sorted order is selected and its versions are loaded right away.
        if (!items.isEmpty()) {
            String firstDCName = items.get(0).getValue();
            this.getModel().setValue(DC_COMBO, firstDCName);
            setVersion(firstDCName);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (DC_COMBO.equals(property.getName())) {
            // Only the first change entry is read; its new value is the chosen data center name.
            ChangeData changeSet = e.getChangeSet()[0];
            String dcName = (String) changeSet.getNewValue();
            //重置需要展示的版本
            setVersion(dcName);
        }
    }

    private void setVersion(String dcName) {
        // An empty name, such as a cleared selection, leaves the grids as they are.
        if (StringUtils.isEmpty(dcName)) {
            return;
        }
        long dcId = DataCenterService.getDCId(dcName);
        setCurrentVersion(dcId);
    }

    private void setCurrentVersion(long dcId) {
        // Fetched once; every filter below works on this same collection.
        DynamicObjectCollection currentVersions = VersionRecordService.getCurrentVersions(dcId);

        // Runs before the grids are filled and renames the tab only when a galaxy product is
        // present.
        updateTabNameToGalaxy(currentVersions);

        List<DynamicObject> kdCustomVersions = filterKdCustomVersions(currentVersions);

        List<DynamicObject> customVersions = filterCustomVersions(currentVersions);

        List<DynamicObject> cosmicVersion = filterCosmicVersion(currentVersions);

        List<DynamicObject> sepLangVersion = filterSepLangVersion(currentVersions);

        List<DynamicObject> sepConstellationVersion = filterConstellationVersion(currentVersions);

        setKdCustomFiledView(kdCustomVersions);

        setCustomFiledView(customVersions);

        setCosmicFiledView(cosmicVersion);

        setSepLangFiledView(sepLangVersion);

        setConstellationFiledView(sepConstellationVersion);

    }

    private void setSepLangFiledView(List<DynamicObject> sepLangVersions) {
        setFieldView(sepLangVersions, ENTRY_SEP_LANG_VERSION, LANG_PRODUCT_NUMBER, LANG_PRODUCT_VERSION, LANG_UPDATE_TIME);
    }

    private void setConstellationFiledView(List<DynamicObject> sepConstellationVersions) {
        setFieldView(sepConstellationVersions, ENTRY_SEP_CONSTELLATION_VERSION, CONSTELLATION_PRODUCT_NUMBER, CONSTELLATION_PRODUCT_VERSION,
                CONSTELLATION_PATCH_TYPE, CONSTELLATION_UPDATE_TIME);
    }

    private void setCosmicFiledView(List<DynamicObject> sepCosmicVersions) {
        setFieldView(sepCosmicVersions, ENTRY_SEP_COSMIC_VERSION, COSMIC_PRODUCT_NUMBER, COSMIC_PRODUCT_VERSION, COSMIC_PATCH_TYPE, COSMIC_UPDATE_TIME);
    }

    private void setKdCustomFiledView(List<DynamicObject> kdCustomVersions) {
        setFieldView(kdCustomVersions, ENTRY_CUS_VERSION_KD, CUS_KD_PRODUCT_NUMBER,
                CUS_KD_PRODUCT_VERSION, CUS_KD_UPDATE_TIME);
    }

    private void setCustomFiledView(List<DynamicObject> customVersions) {
        setFieldView(customVersions, ENTRY_CUS_VERSION_OTHER, CUS_PRODUCT_NUMBER,
                CUS_PRODUCT_VERSION, CUS_UPDATE_TIME);
    }

    /**
     * Variant for grids with a patch-type column. It clears the entry, adds one row per version in
     * list order, and refreshes only that grid.
     */
    private void setFieldView(List<DynamicObject> versions, String entryName, String numberField,
                              String versionField, String patchTypeField, String updateTimeField) {
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(entryName);
        // Clearing first keeps rows from a previously chosen data center from piling up.
        entryEntities.clear();
        for (DynamicObject version : versions) {
            DynamicObject dynamicObject = entryEntities.addNew();
            dynamicObject.set(numberField, version.getString("productnumber"));
            dynamicObject.set(versionField, displayNameWrapper.getDisplayName(version));
            // defaultString turns a null formatver into "" because switching on a null String
            // throws NullPointerException.
            dynamicObject.set(patchTypeField, parsePatchType(StringUtils.defaultString(version.getString("formatver"))));
            dynamicObject.set(updateTimeField, getExecuteTime(version));
        }
        // Pushes the rebuilt rows to the client; without it the grid keeps showing the old rows.
        this.getView().updateView(entryName);
    }

    /**
     * Same as the six-argument variant, without the patch-type column.
     */
    private void setFieldView(List<DynamicObject> versions, String entryName, String numberField, String versionField, String updateTimeField) {
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        entryEntities.clear();
        for (DynamicObject version : versions) {
            DynamicObject dynamicObject = entryEntities.addNew();
            dynamicObject.set(numberField, version.getString("productnumber"));
            dynamicObject.set(versionField, displayNameWrapper.getDisplayName(version));
            dynamicObject.set(updateTimeField, getExecuteTime(version));
        }
        this.getView().updateView(entryName);
    }

    /**
     * Only applies filter. The callers' lambdas ignore their argument and stream the captured
     * collection, which is the same object.
     */
    private List<DynamicObject> filterVersions(DynamicObjectCollection currentVersions, Function<DynamicObjectCollection, List<DynamicObject>> filter) {
        return filter.apply(currentVersions);
    }

    /**
     * Kingdee products outside the separate-product set, excluding cosmic_biz, cosmic_bos and
     * language packs.
     */
    private List<DynamicObject> filterKdCustomVersions(DynamicObjectCollection currentVersions) {
        return filterVersions(currentVersions, (v) -> currentVersions.stream().filter(defaultISV.and(isSepProduct.negate())).filter(standardProduct.negate()).filter(isSepLang.negate()).sorted(oderByExcTime).collect(Collectors.toList()));
    }

    /**
     * Non-kingdee products that are neither separate products nor cosmic_biz or cosmic_bos;
     * language packs are not excluded here.
     */
    private List<DynamicObject> filterCustomVersions(DynamicObjectCollection currentVersions) {
        return filterVersions(currentVersions, (v) -> currentVersions.stream().filter(defaultISV.negate().and(isSepProduct.negate())).filter(standardProduct.negate()).sorted(oderByExcTime).collect(Collectors.toList()));
    }

    /**
     * Kingdee separate products, except cosmic_biz, the constellation region, galaxy-prefixed
     * numbers and language packs.
     */
    private List<DynamicObject> filterCosmicVersion(DynamicObjectCollection currentVersions) {
        return filterVersions(currentVersions, (v) -> currentVersions.stream().filter(defaultISV.and(isSepProduct)).filter(isCosmicBiz.negate()).filter(isConstellation.negate()).filter(isGalaxy.negate()).filter(isSepLang.negate()).sorted(oderByExcTime).collect(Collectors.toList()));
    }

    /**
     * Kingdee rows of the constellation region or with galaxy-prefixed numbers, excluding language
     * packs. The separate-product test is not applied, so such a row can also appear in the list
     * from filterKdCustomVersions.
     */
    private List<DynamicObject> filterConstellationVersion(DynamicObjectCollection currentVersions) {
        return filterVersions(currentVersions, (v) -> currentVersions.stream().filter(defaultISV.and(isConstellation.or(isGalaxy)).and(isSepLang.negate())).sorted(oderByExcTime).collect(Collectors.toList()));
    }

    /**
     * Kingdee language packs only, as judged by isSepLang.
     */
    private List<DynamicObject> filterSepLangVersion(DynamicObjectCollection currentVersions) {
        return filterVersions(currentVersions, (v) -> currentVersions.stream().filter(defaultISV.and(isSepLang)).sorted(oderByExcTime).collect(Collectors.toList()));
    }

    private String getExecuteTime(DynamicObject object) {
        // Empty text when no execution time is recorded; otherwise the time is formatted to the
        // second.
        return Objects.isNull(object.getDate("executetime")) ? "" : DateUtils.formatDate(object.getDate("executetime"), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Maps format version "3.1" to the emergency-patch label and "3.0" to the standard-patch
     * label; any other value, including "", gives an empty label.
     */
    private String parsePatchType(String formatVer) {
        switch (formatVer) {
            case "3.1":
                return "紧急补丁";
            case "3.0":
                return "标准补丁";
            default:
                return "";
        }
    }

    private  void updateTabNameToGalaxy(DynamicObjectCollection currentVersions) {
        // Uses the same test as the galaxy branch of the constellation list: a kingdee row whose
        // product number starts with "galaxy" and is not a language pack.
        boolean galaxy = currentVersions.stream().anyMatch(defaultISV.and(isGalaxy).and(isSepLang.negate()));
        if (!galaxy) {
            return;
        }
        Tab tab = this.getControl("tabap");
        for (Control item : tab.getItems()) {
            // Only the page keyed tabpageap4 inside tab tabap is renamed, to the galaxy flagship
            // and split-application label.
            if (item instanceof TabPage && StringUtils.equals(item.getKey(), "tabpageap4")) {
                TabPage tabPage = (TabPage) item;
                tabPage.setText(new LocaleString("星空旗舰分应用版本"));
            }
        }
    }

}
