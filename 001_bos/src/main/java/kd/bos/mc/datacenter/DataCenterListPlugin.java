/*
 * Replaces the list data source on pages whose id starts with enableDC or unableDC. The
 * data-center list then shows only the ids cached for the current user's home page under the
 * form's "type" parameter. The provider queries mc_datacenter_entity with those ids plus the
 * list's own filters, and fills a tenant column by looking up each row's tenant number. It reports
 * the list total as the count of cached ids.
 */
package kd.bos.mc.datacenter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.entity.DatacenterEntity;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public class DataCenterListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String pageId = getView().getPageId();
        // Pages with any other id keep the default provider.
        if (StringUtils.startsWithAny(pageId, new CharSequence[]{"enableDC", "unableDC"})) {
            args.setListDataProvider(new DataCenterListDataProvider());
        }
    }

    class DataCenterListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String type = (String)getView().getFormShowParameter().getCustomParam("type");
            Map<String,String> cacheMap =  UserUtils.getHomePageDcInfo();
            // dcIds stays empty when there is no cache or no entry for the type. An entry such as
            // "101,102" becomes {101, 102}, and a non-numeric part makes parseLong throw.
            long[]  dcIds = new long[0];
            if(Objects.nonNull(cacheMap)){
                String dcId = cacheMap.get(type);
                if(kd.bos.util.StringUtils.isNotEmpty(dcId)){
                    dcIds = Arrays.stream(dcId.split(",")).mapToLong(Long::parseLong).toArray();
                }
            }
            List<QFilter> filters = getQFilters();
            filters.add(new QFilter("id","in",dcIds));
            ORM orm = ORM.create();
            DynamicObjectCollection dcCol;
            // The literal ' ' as tenant adds a placeholder column so each row has a tenant field
            // to set afterwards.
            try(DataSet dcs = orm.queryDataSet(DataCenterListDataProvider.class.getName(),
                "mc_datacenter_entity",
                EntityUtils.getAllFieldStr(DatacenterEntity.class) + ", ' ' as tenant",
                filters.toArray(new QFilter[0]), getOrderByExpr(),
                start, limit)){

                // The rows are converted inside the try block because the DataSet is closed when
                // the block ends.
                dcCol = orm.toPlainDynamicObjectCollection(dcs);
            }
            // Each row gets its own tenant lookup. A failing lookup leaves that row's placeholder
            // value, and the remaining rows are still processed.
            for (DynamicObject dcObj : dcCol) {
                long tenantId = dcObj.getLong("tenantid");
                try {
                    String tenant = TenantService.getTenantNumByTenantId(tenantId);
                    dcObj.set("tenant", tenant);
                } catch (Exception e) {
                    // tenant column stays blank when the lookup fails
                }
            }
            // The total is the number of cached ids, e.g. "101,102,103" gives 3, however many rows
            // the query returned.
            getQueryResult().setDataCount(getRealCount());
            return dcCol;
        }

        //处理参数传的id
        public int getRealCount(){
            Map<String,String> dcCache =  UserUtils.getHomePageDcInfo();
            String datacenter;
            if(Objects.isNull(dcCache)){
                return 0;
            }else{
                String type = (String)getView().getFormShowParameter().getCustomParam("type");
                datacenter = dcCache.get(type);
                if(kd.bos.util.StringUtils.isEmpty(datacenter)){
                    return 0;
                }
            }
            // Reads the same cache entry as getData and counts its comma-separated parts. It
            // returns 0 when the cache or the entry is missing.
            return datacenter.split(",").length;
        }
    }
}
