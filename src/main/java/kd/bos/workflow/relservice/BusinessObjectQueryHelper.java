/*
 * Static entry points for reading bill data by entity number and business key through the
 * platform's data and query helpers. Both reads first pass the context to checkLocal, which throws
 * for the data source type CT before any query runs; a null context reads the current tenant. The
 * page address builder and the metadata lookup make no such check.
 */
package kd.bos.workflow.relservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.exception.WFCrossTenantException;
import kd.bos.workflow.relservice.biz.context.BusinessObjectQueryContext;

/**
 * 业务对象查询：无上下文时查本租户数据；跨租户数据源的单据不在本租户，查不到
 */
public class BusinessObjectQueryHelper {

    private static final String FORMKEY = "formkey";

    private BusinessObjectQueryHelper() {
    }

    public static DynamicObject findBusinessObject(String businessKey, String entityNumber, String fields,
            BusinessObjectQueryContext context) {
        checkLocal(context);
        // A null field list uses the loadSingle overload without fields; otherwise the given field
        // string is passed through.
        if (fields == null) {
            return BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
        }
        return BusinessDataServiceHelper.loadSingle(businessKey, entityNumber, fields);
    }

    public static boolean exist(String entityNumber, Object businessKey, BusinessObjectQueryContext context) {
        checkLocal(context);
        // String.valueOf turns a null key into the text null rather than failing here.
        return QueryServiceHelper.exists(entityNumber, String.valueOf(businessKey));
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * 单据查看页面地址，上下文可指定表单（formkey）
     */
    public static String buildTrdBillShowPageURL(String businessKey, String entityNumber,
            BusinessObjectQueryContext context) {
        String formId = entityNumber;
        // A formkey extra parameter replaces the entity number as the form id. Example: entity a,
        // formkey b and key 1 give the domain context URL followed by /index.html?formId=b&pkId=1.
        if (context != null && context.getExtraQueryParam(FORMKEY) != null) {
            formId = context.getExtraQueryParam(FORMKEY);
        }
        return String.format("%s/index.html?formId=%s&pkId=%s", UrlService.getDomainContextUrl(), formId,
            businessKey);
    }

    private static void checkLocal(BusinessObjectQueryContext context) {
        if (context != null && "CT".equals(context.getDataSourceType())) {
            // The message names the targetTenantId extra parameter, which prints as null when it
            // is absent.
            throw new WFCrossTenantException(String.format("business object of tenant %s is not readable here",
                context.getExtraQueryParam("targetTenantId")));
        }
    }
}
