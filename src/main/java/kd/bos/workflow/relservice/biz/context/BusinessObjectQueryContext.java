/*
 * Mutable holder passed to the query helper. It keeps a data source type, null until set, and
 * string extra parameters in a HashMap, where adding an existing key replaces its value and a
 * missing key reads as null.
 */
package kd.bos.workflow.relservice.biz.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务对象查询上下文：数据源类型（如跨租户CT）及查询附加参数
 */
public class BusinessObjectQueryContext {

    private String dataSourceType;
    private final Map<String, String> extraQueryParams = new HashMap<>();

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public void addExtraQueryParam(String key, String value) {
        extraQueryParams.put(key, value);
    }

    public String getExtraQueryParam(String key) {
        return extraQueryParams.get(key);
    }
}
