/*
 * Builds the select lists and the formatting map for business fields stored on task records. The
 * fixed date, number, text and multilingual fields are joined with extension fields read per task
 * entity from the configuration center as a comma-separated list. Both select builders return a
 * JSON holding the field string under taskBusinessFieldStr and a relate map under
 * fieldRelateFormatField. For SQL, that map links each date/number field to its _show column.
 * formatTaskBusinessFieldVlue later uses the map to fill the _show columns on loaded rows.
 */
package kd.bos.workflow.feature.taskfield.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.util.WfComConfigurationUtil;

/**
 * 任务上的业务字段：内置的业务日期、数值、文本字段，以及按任务实体在配置中心
 * （taskExtendBusinessFields.任务实体编码，逗号分隔）扩展的业务字段。
 * bizformat 为任务上的格式设置（JSON：字段 -> 日期格式或小数位数）。
 */
public class TaskExtendFieldUtil {

    public static final String TASKBUSINESSFIELDSTR = "taskBusinessFieldStr";
    public static final String FIELDRELATEFORMATFIELD = "fieldRelateFormatField";
    private static final String SHOW_SUFFIX = "_show";
    private static final String EXTFIELD_KEY = "taskExtendBusinessFields.";
    private static final String REPAIRPARTICIPANT_KEY = "repairParticipantFinishEntities";

    /** 需要格式化显示的内置字段（日期、数值） */
    private static final List<String> FORMAT_FIELDS = Arrays.asList("biz_date", "biz_number", "biz_date2",
        "biz_number2");
    private static final List<String> TEXT_FIELDS = Arrays.asList("biz_str1", "biz_str2");
    private static final List<String> MULLANG_FIELDS = Arrays.asList("biz_strmul1", "biz_strmul2");

    private TaskExtendFieldUtil() {
    }

    /**
     * 任务实体扩展的业务字段，拼到查询字段后（为空或以逗号开头）
     */
    public static String getExtBusinessFieldByEntityNumber(String taskEntityNumber) {
        // For example, configured "f1, f2" gives ",f1,f2". Nothing configured, or no entity
        // number, gives an empty string, so the result can be appended directly.
        List<String> fields = getExtFields(taskEntityNumber);
        return fields.isEmpty() ? "" : "," + String.join(",", fields);
    }

    /**
     * 单据是否需要查询任务业务字段
     */
    public static boolean isNeedQueryBusinessField(String billEntityNumber) {
        // Only checks that a bill entity number is given.
        return WfUtils.isNotEmpty(billEntityNumber);
    }

    /**
     * 参与人表的数据修复是否已完成（配置中心 repairParticipantFinishEntities：true 或单据编码列表）
     */
    public static boolean isRepaireParticipantFinish(String entityNumber) {
        Object value = WfComConfigurationUtil.getConfigCenterVal(REPAIRPARTICIPANT_KEY);
        if (value == null) {
            return false;
        }
        String text = String.valueOf(value).trim();
        // "true" in any case marks every entity as done. Otherwise the value is a comma list with
        // spaces around commas ignored, so "a , b" matches "b" but not "ab".
        return "true".equalsIgnoreCase(text)
            || (WfUtils.isNotEmpty(entityNumber) && Arrays.asList(text.split("\\s*,\\s*")).contains(entityNumber));
    }

    /**
     * SQL 查询用的业务字段（带别名，以逗号结尾）和需格式化显示的字段对应关系
     */
    public static JSONObject getTaskBusinessSelectFields(String taskEntityNumber, String billEntityNumber,
            String alias, String langAlias, String splitAlias) {
        StringBuilder sb = new StringBuilder();
        JSONObject relate = new JSONObject();
        for (String f : FORMAT_FIELDS) {
            // Each date/number field is selected under its own name, plus an empty-string
            // placeholder column named field_show that is filled later. For example, alias t gives
            // "t.fbiz_date biz_date, '' biz_date_show, ".
            sb.append(alias).append(".f").append(f).append(' ').append(f).append(", ");
            sb.append("'' ").append(f).append(SHOW_SUFFIX).append(", ");
            relate.put(f, f + SHOW_SUFFIX);
        }
        for (String f : TEXT_FIELDS) {
            sb.append(alias).append(".f").append(f).append(' ').append(f).append(", ");
        }
        for (String f : MULLANG_FIELDS) {
            // Multilingual columns come from the language alias and extension fields from
            // splitAlias. Every column gets an "f" prefix and a trailing ", ", so the string ends
            // with a comma and a space.
            sb.append(langAlias).append(".f").append(f).append(' ').append(f).append(", ");
        }
        for (String f : getExtFields(taskEntityNumber)) {
            sb.append(splitAlias).append(".f").append(f).append(' ').append(f).append(", ");
        }
        return result(sb.toString(), relate);
    }

    /**
     * ORM 查询用的业务字段（以逗号结尾）
     */
    public static JSONObject getTaskBusinessEntityFields(String taskEntityNumber, String billEntityNumber) {
        List<String> fields = new ArrayList<>(FORMAT_FIELDS);
        fields.addAll(TEXT_FIELDS);
        fields.addAll(MULLANG_FIELDS);
        fields.addAll(getExtFields(taskEntityNumber));
        // Same field order, but with no aliases and no _show columns, so the relate map is empty.
        // For example: "biz_date,...,biz_strmul2,ext1,".
        return result(String.join(",", fields) + ",", new JSONObject());
    }

    /**
     * 按任务的格式设置和用户格式，格式化业务字段的显示值
     */
    public static void formatTaskBusinessFieldVlue(DynamicObject row, JSONObject fieldRelateFormatField,
            FormatObject formatObject) {
        // Nothing to format without a relate map, as with the ORM field builder's empty map.
        if (fieldRelateFormatField == null || fieldRelateFormatField.isEmpty()) {
            return;
        }
        String bizformat = row.getString("bizformat");
        // bizformat maps a field to a date pattern or a decimal count. Fields it does not name
        // fall back to the user's FormatObject.
        JSONObject formats = WfUtils.isEmpty(bizformat) ? new JSONObject() : JSON.parseObject(bizformat);
        for (Map.Entry<String, Object> e : fieldRelateFormatField.entrySet()) {
            // Skips pairs where either the value column or its _show column is missing from the
            // row.
            if (!row.containsProperty(e.getKey()) || !row.containsProperty((String) e.getValue())) {
                continue;
            }
            Object value = row.get(e.getKey());
            String format = formats.getString(e.getKey());
            String show = null;
            if (value instanceof Date) {
                String pattern = WfUtils.isNotEmpty(format) ? format : formatObject.getDatePattern();
                show = new SimpleDateFormat(pattern).format((Date) value);
            } else if (value instanceof Number) {
                // A numeric format is parsed as the scale. For example, 3.14159 with format "2"
                // shows "3.14"; with no format, the user's minimum fraction digits apply. A
                // non-numeric format makes parseInt throw NumberFormatException.
                int scale = WfUtils.isNotEmpty(format) ? Integer.parseInt(format.trim())
                    : formatObject.getNumberFormat().getMinimumFractionDigits();
                show = new BigDecimal(value.toString()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
            }
            // Values that are neither dates nor numbers, including null, leave the _show column as
            // loaded.
            if (show != null) {
                row.set((String) e.getValue(), show);
            }
        }
    }

    /**
     * 复制扩展业务字段（源和目标都有的字段）
     */
    public static void setExtendTaskBusinessField(DynamicObject target, DynamicObject source) {
        if (target == null || source == null) {
            return;
        }
        // Extension fields are looked up by the source's entity type name and copied only where
        // both objects have the property.
        for (String f : getExtFields(source.getDataEntityType().getName())) {
            if (target.containsProperty(f) && source.containsProperty(f)) {
                target.set(f, source.get(f));
            }
        }
    }

    private static List<String> getExtFields(String taskEntityNumber) {
        List<String> fields = new ArrayList<>();
        if (WfUtils.isEmpty(taskEntityNumber)) {
            return fields;
        }
        // The config key is "taskExtendBusinessFields." plus the entity number. Blank entries and
        // surrounding spaces are dropped, so "a,, b " gives [a, b].
        Object value = WfComConfigurationUtil.getConfigCenterVal(EXTFIELD_KEY + taskEntityNumber);
        if (value != null) {
            for (String f : String.valueOf(value).split(",")) {
                if (!f.trim().isEmpty()) {
                    fields.add(f.trim());
                }
            }
        }
        return fields;
    }

    private static JSONObject result(String fieldStr, JSONObject relate) {
        JSONObject json = new JSONObject();
        json.put(TASKBUSINESSFIELDSTR, fieldStr);
        json.put(FIELDRELATEFORMATFIELD, relate);
        return json;
    }
}
