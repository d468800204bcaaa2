/*
 * Writes each mobile bill summary configuration out as a form metadata record whose number, and on
 * creation whose id, equal the configuration number. rebuildAllMetadataOfBillSummaryCfg loads
 * configurations through optional template and number filters and passes each one to
 * rebuildBillSummaryConfigRuntimeMeta. That method loads or creates the record, copies name, app
 * and enabled flag, packs bill type, template and entry fields into a JSON string in its data
 * property, and saves it. checkBillSummaryCfgNumber tells whether a form already uses a number.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 手机单据摘要配置的运行时元数据：每个配置对应一张以配置编码为编码的表单元数据（bos_formmeta），
 * 内容为配置的单据、模板与显示字段
 */
public class BillSummaryRebuildUtil {

    private static final String CFG_ENTITY = "wf_mbillsummary_cfg";
    private static final String FORM_ENTITY = "bos_formmeta";
    /**
     * Configurations loaded by rebuildAllMetadataOfBillSummaryCfg carry only these properties;
     * each property read in rebuildBillSummaryConfigRuntimeMeta appears here, including the
     * entryentity subfields.
     */
    private static final String CFG_FIELDS = "number,name,bizapp,enable,billtype,summarytpl,summarytplnum,"
            + "entryentity.fieldkey,entryentity.showcontent,entryentity.aggregatefunction";

    private BillSummaryRebuildUtil() {
    }

    /**
     * 表单编码是否已被占用
     */
    public static boolean checkBillSummaryCfgNumber(String number) {
        // An empty number returns false without any metadata lookup.
        return WfUtils.isNotEmpty(number) && MetadataDao.getIdByNumber(number, MetaCategory.Form) != null;
    }

    /**
     * 重建使用该摘要模板（为空时不限）、该编码（为空时不限）的全部配置的运行时元数据
     */
    public static void rebuildAllMetadataOfBillSummaryCfg(String summaryTplId, String billSummaryCfgNumber) {
        // When both arguments are empty, the filter array stays empty and the load is not narrowed
        // by either one.
        List<QFilter> filters = new ArrayList<>(2);
        if (WfUtils.isNotEmpty(summaryTplId)) {
            filters.add(new QFilter("summarytpl", "=", summaryTplId));
        }
        if (WfUtils.isNotEmpty(billSummaryCfgNumber)) {
            filters.add(new QFilter("number", "=", billSummaryCfgNumber));
        }
        for (DynamicObject cfg : BusinessDataServiceHelper.load(CFG_ENTITY, CFG_FIELDS, filters.toArray(new QFilter[0]))) {
            rebuildBillSummaryConfigRuntimeMeta(cfg);
        }
    }

    /**
     * 按配置写入（或更新）其表单元数据
     */
    public static void rebuildBillSummaryConfigRuntimeMeta(DynamicObject cfg) {
        String number = cfg.getString("number");
        // Without a number there is no key to find or name the form record, so the configuration
        // is skipped.
        if (WfUtils.isEmpty(number)) {
            return;
        }
        DynamicObject form = BusinessDataServiceHelper.loadSingle(FORM_ENTITY, new QFilter[] {new QFilter("number", "=", number)});
        // A new record gets the configuration number as its id as well. A later rebuild therefore
        // finds this same record by number and updates it instead of adding another.
        if (form == null) {
            form = BusinessDataServiceHelper.newDynamicObject(FORM_ENTITY);
            form.set("id", number);
            form.set("number", number);
        }
        form.set("name", cfg.get("name"));
        form.set("bizappid", cfg.getString("bizapp"));
        // True only when enable is exactly the string "1"; any other value, including null, gives
        // false.
        form.set("enabled", "1".equals(cfg.getString("enable")));
        // Insertion order fixes the JSON key order: billtype, summarytpl, summarytplnum, then
        // fields.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("billtype", cfg.getString("billtype"));
        data.put("summarytpl", cfg.getString("summarytpl"));
        data.put("summarytplnum", cfg.getString("summarytplnum"));
        List<Map<String, Object>> fields = new ArrayList<>();
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
        // A missing entry collection still writes "fields":[].
        if (entries != null) {
            for (DynamicObject entry : entries) {
                Map<String, Object> field = new LinkedHashMap<>();
                field.put("fieldkey", entry.getString("fieldkey"));
                field.put("showcontent", entry.getString("showcontent"));
                field.put("aggregatefunction", entry.getString("aggregatefunction"));
                fields.add(field);
            }
        }
        data.put("fields", fields);
        form.set("data", JSON.toJSONString(data));
        // Each configuration is saved on its own, so a bulk rebuild issues one save per
        // configuration.
        SaveServiceHelper.save(new DynamicObject[] {form});
    }
}
