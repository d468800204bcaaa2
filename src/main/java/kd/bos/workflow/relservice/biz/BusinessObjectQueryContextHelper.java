/*
 * Works out where a business object's data comes from and, for a cross-tenant source, builds a
 * query context that carries the tenant parameters; other cases yield null. buildContext uses the
 * supplied variables when there are any. Otherwise getDataSourceMap looks in the per-thread
 * ThreadTruck map, then the Redis copy, then the newest database record. buildContext stores what
 * it resolved in ThreadTruck under "<entityNumber>_<businessKey>_dataSource", and the first write
 * wins. A LOCAL marker stored there makes later lookups on that thread return null at once.
 */
package kd.bos.workflow.relservice.biz;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.relservice.biz.context.BusinessObjectQueryContext;

/**
 * 业务对象查询构建上下文
 */
public class BusinessObjectQueryContextHelper {

    private static final Log logger = LogFactory.getLog(BusinessObjectQueryContextHelper.class);

    /**
     *
     * @Description: 根据业务数据的数据源，构建业务对象查询上下文，如跨租户的上下文信息
     * @param businessKey
     * @param entityNumber
     * @param variables 优先从variables中获取，此参数如果为空则尝试从线程变量、redis或DB获取
     * @return kd.bos.workflow.relservice.biz.context.BusinessObjectQueryContext 非跨租户时为 null
     */
    public static BusinessObjectQueryContext buildContext(String businessKey, String entityNumber, Map<String, Object> variables){
        // variables 为空则尝试从缓存异步线程变量中获取
        if (WfUtils.isEmptyForMap(variables)) {
            // A null result (a stored LOCAL marker or an entity outside the whitelist) returns at
            // once without writing to ThreadTruck. An empty map from a failed lookup carries on
            // and is stored as LOCAL.
            Map<String, Object> dataSourceMap = getDataSourceMap(businessKey, entityNumber);
            if (dataSourceMap == null) {
                return null;
            }
            variables = dataSourceMap;
        }
        // 根据不同的数据源，构建对应的上下文，目前支持跨租户
        String dataSourceType = "";
        // 假如 variables 中 isCrossTenant 为 true，则将其 dataSourceType 固定为 CT
        if(WfUtils.isNotEmptyForMap(variables)) {
            // A missing isCrossTenant becomes the text "null" and parses as false. A missing
            // dataSourceType likewise becomes "null", which matches neither branch below, so the
            // context stays null and an empty details map is stored; a later lookup treats that as
            // no entry.
            boolean isCrossTenant = Boolean.parseBoolean(String.valueOf(variables.get("isCrossTenant")));
            if(isCrossTenant){
                dataSourceType = "CT";
            }else{
                dataSourceType = String.valueOf(variables.get("dataSourceType"));
            }
        }
        BusinessObjectQueryContext context = null;
        Map<String, Object> dataSourceDetailsMap = new HashMap<>();
        // The type stays the empty string only when variables is empty, meaning no source was
        // found.
        if("".equals(dataSourceType)){
            // 未获取到数据源，标记为本地查询，context == null
            dataSourceDetailsMap.put("dataSourceType", "LOCAL");
        }else if("CT".equals(dataSourceType)){
            // 跨租户查询，dataSourceDetails
            String currentTenantId = String.valueOf(variables.get("currentTenantId"));
            // Absent tenant ids become the text "null"; crossTenantInfo is cast to String, so it
            // must be stored as text.
            String targetTenantId = String.valueOf(variables.get("targetTenantId"));
            String crossTenantInfoStr = (String)variables.get("crossTenantInfo");
            context = new BusinessObjectQueryContext();
            context.setDataSourceType("CT");
            context.addExtraQueryParam("currentTenantId", currentTenantId);
            context.addExtraQueryParam("targetTenantId", targetTenantId);
            context.addExtraQueryParam("crossTenantInfo", crossTenantInfoStr);
            dataSourceDetailsMap.put("dataSourceType", dataSourceType);
            dataSourceDetailsMap.put("currentTenantId", currentTenantId);
            dataSourceDetailsMap.put("targetTenantId", targetTenantId);
            dataSourceDetailsMap.put("crossTenantInfo", crossTenantInfoStr);
        }
        // 放入缓存中
        putDataSourceInThreadTruck(businessKey, entityNumber, dataSourceDetailsMap);
        return context;
    }

    /**
     *
     * @Description: 生成业务数据源放入缓存
     * param businessKey 业务数据id
     * param entityNumber 业务实体id
     * param dataSourceDetailsMap 业务数据源详情
     */
    private static void putDataSourceInThreadTruck(String businessKey, String entityNumber, Map<String, Object> dataSourceDetailsMap) {
        try{
            Map<String, Map<String, Object>> dataSourceMap = (Map<String, Map<String, Object>>) ThreadTruck.get("businessObjectDataSource");
            if (dataSourceMap == null) {
                dataSourceMap = new HashMap<>();
            }
            String key = String.format("%s_%s_%s", entityNumber, businessKey, "dataSource");
            // 已存在的数据源不覆盖
            if (!dataSourceMap.isEmpty() && dataSourceMap.containsKey(key)) {
                return;
            }
            dataSourceMap.put(key, dataSourceDetailsMap);
            ThreadTruck.put("businessObjectDataSource", dataSourceMap);
        }catch (Exception e){
            // Errors are only logged; a failed write means the next lookup falls through to Redis
            // or the database.
            logger.error(String.format("put dataSource in ThreadTruck error! error msg:[%s]", WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     *
     * @Description: 从缓存中获得业务构建器中的数据源信息，优先从线程变量中获取，其次从redis中获取，最后从DB中获取
     * param businessKey 业务数据id
     * param entityNumber 业务实体id
     */
    private static Map<String, Object> getDataSourceMap(String businessKey, String entityNumber) {
        try{
            Map<String, Map<String, Object>> dataSourceMap = (Map<String, Map<String, Object>>) ThreadTruck.get("businessObjectDataSource");
            if (WfUtils.isNotEmptyForMap(dataSourceMap)) {
                String key = String.format("%s_%s_%s", entityNumber, businessKey, "dataSource");
                Map<String, Object> details = dataSourceMap.get(key);
                if (WfUtils.isNotEmptyForMap(details)) {
                    // 本地数据源返回 null
                    String dataSourceType = String.valueOf(details.get("dataSourceType"));
                    // A LOCAL entry returns null, which makes buildContext return null without
                    // further lookups.
                    if ("LOCAL".equals(dataSourceType)) {
                        return null;
                    }
                    return details;
                }
            }
        }catch (Exception e){
            logger.error(String.format("get businessObject dataSource from threadTruck error!, errorMsg:[%s]", WfUtils.getExceptionStacktrace(e)));
        }
        // 如果redis中的trdBusinessObjectDataSource信息是格式是json字符串，直接转为map即可
        try{
            // The Redis value is a JSON string whose fields become the variables map directly; a
            // blank value moves on to the whitelist and the database.
            String source = WfCacheHelper.getTrdBusinessObjectDataSource(entityNumber, businessKey);
            if (StringUtils.isNotBlank(source)) {
                JSONObject json = SerializationUtils.fromJsonString(source, JSONObject.class);
                return new HashMap<>(json);
            }
        }catch (Exception e){
            logger.error(String.format("get trd businessObject dataSource from redis error!, errorMsg:[%s]", WfUtils.getExceptionStacktrace(e)));
        }
        // 配置了实体白名单时，不在白名单中的实体不再查询 DB
        String configValue = WfConfigurationUtil.getCrossTenantEntityNumberWhiteList();
        if (StringUtils.isNotBlank(configValue)) {
            // Entries are matched exactly as split on commas, so spaces around a name are part of
            // the entry. An unset or blank whitelist lets every entity reach the database.
            Collection<String> whiteList = Arrays.asList(configValue.split(","));
            if (!whiteList.contains(entityNumber)) {
                return null;
            }
        }
        // 如果缓存中没有业务构建器中的数据源类型，包含是线程变量中和redis中，则尝试从 DB 中获取
        // 查询 DB 中最近的一条记录，若为空则直接返回
        String sql = "select top 1 fsourcetype,fsourcedetailsjson from t_wf_trddatasourcerecord where fentitynumber = ? and fbusinesskey = ? and fparentflag = 'sub' order by fcreatedate desc";
        // Only the newest 'sub' record for this entity and key is read; its JSON details become
        // the map, and its source type is added under dataSourceType.
        try (DataSet ds = DB.queryDataSet("BusinessObjectQueryContext.trdDataSourceRecord", DBRoute.workflow, sql, new Object[]{entityNumber, businessKey})) {
            Iterator<Row> iter = ds.iterator();
            Map<String, Object> queryRet = new HashMap<>();
            if(iter.hasNext()){
                Row row = iter.next();
                String sourceType = row.getString("fsourcetype");
                String sourceDetailsJson = row.getString("fsourcedetailsjson");
                queryRet = SerializationUtils.fromJsonString(sourceDetailsJson, Map.class);
                queryRet.put("dataSourceType", sourceType);
            }
            if(WfUtils.isNotEmptyForMap(queryRet)) {
                return queryRet;
            }
        }catch (Exception e){
            logger.error(String.format("get trdBusinessObject dataSource from DB error!, errorMsg:[%s]", WfUtils.getExceptionStacktrace(e)));
        }
        // 未查询到数据源时返回空 Map
        return new HashMap<>();
    }

}
