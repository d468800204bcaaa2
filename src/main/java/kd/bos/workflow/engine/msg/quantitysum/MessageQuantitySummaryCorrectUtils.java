/*
 * Recounts one user's message-center figures from the workflow tables and appends one
 * QuantitySummaryInfo per data type and grouping key to a list the caller supplies. Every public
 * entry point ends in calculate. calculate lower-cases the requested types into a set and runs
 * only the queries those types need, handing to-do, custom and handled counts to countToHandle and
 * countHandled. Each query's rows are tallied by add into insertion-ordered maps, and addInfos
 * flattens each map onto the caller's list. The list is only appended to, so calling twice for the
 * same user adds the same rows twice.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 从业务数据重新计算用户的消息中心数量：
 * 待办（tohandle、tohandlemobile）、已办（handled、handledmobile）、在办申请（toapply）、已完成申请（applyed）、
 * 我的申请在办与已办（toapplynew、applyednew，按发起流程记录）、未读消息（msg）、
 * 转交与委托出去的待办（transfer、delegate）及自定义分组的待办（custom）。
 * 终端类型为 mobile 的只计移动端，pc 的只计 PC 端，其余两端都计。
 */
public final class MessageQuantitySummaryCorrectUtils {

    /**
     * The full set of keys used when a caller asks for everything. Output order does not follow
     * this list; it follows the fixed order of the blocks in calculate, because calculate turns
     * the request into a set.
     */
    private static final List<String> DATA_TYPES = Arrays.asList("tohandle", "tohandlemobile", "handled", "handledmobile", "toapply",
            "applyed", "toapplynew", "applyednew", "msg", "transfer", "delegate", "custom");

    private MessageQuantitySummaryCorrectUtils() {
    }

    /**
     * Counts every data type for one user and appends the results to the given list.
     */
    public static void getMessageQuantitySummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos) {
        calculate(userId, DATA_TYPES, quantitySummaryInfos);
    }

    public static void getMessageQuantitySummary(Long userId, String dataType, List<QuantitySummaryInfo> quantitySummaryInfos) {
        calculate(userId, Collections.singletonList(dataType), quantitySummaryInfos);
    }

    /**
     * Users are handled one after another, so the list holds each user's rows as a contiguous run
     * in input order. Ids that WfUtils.isEmpty rejects add nothing.
     */
    public static void getMessageQuantitySummary(List<Long> userIds, List<QuantitySummaryInfo> quantitySummaryInfos) {
        for (Long userId : userIds) {
            calculate(userId, DATA_TYPES, quantitySummaryInfos);
        }
    }

    /**
     * 只计 itemKey 中的数据类型；未给 itemKey 时只计 scene 这一类型
     */
    public static void getMessageQuantitySummaryByItemKey(Long userId, String scene, List<QuantitySummaryInfo> quantitySummaryInfos,
            List<String> itemKey) {
        // For example, with itemKey null and scene "msg", only unread messages are counted. A null
        // scene is dropped in calculate, so nothing is appended.
        calculate(userId, itemKey == null || itemKey.isEmpty() ? Collections.singletonList(scene) : itemKey, quantitySummaryInfos);
    }

    public static List<QuantitySummaryInfo> getQTYSummaryFromBizDataByItemKey(Long userId, List<String> itemKey) {
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        // Unlike getMessageQuantitySummaryByItemKey, an empty itemKey here falls back to every
        // type, and the rows go into a fresh list that is returned.
        calculate(userId, itemKey == null || itemKey.isEmpty() ? DATA_TYPES : itemKey, quantitySummaryInfos);
        return quantitySummaryInfos;
    }

    private static void calculate(Long userId, List<String> dataTypes, List<QuantitySummaryInfo> quantitySummaryInfos) {
        // With no usable user id, no query runs and the list is left unchanged.
        if (WfUtils.isEmpty(userId)) {
            return;
        }
        // Lower-casing lets "ToHandle" match. Null entries are dropped, and duplicates collapse so
        // each type is counted once per call.
        Set<String> types = new HashSet<>();
        for (String dataType : dataTypes) {
            if (dataType != null) {
                types.add(dataType.toLowerCase());
            }
        }
        // custom is routed through countToHandle because it needs the PC task ids that
        // countToHandle collects from the same participant query.
        if (types.contains("tohandle") || types.contains("tohandlemobile") || types.contains("custom")) {
            countToHandle(userId, types, quantitySummaryInfos);
        }
        if (types.contains("handled") || types.contains("handledmobile")) {
            countHandled(userId, types, quantitySummaryInfos);
        }
        if (types.contains("toapply")) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            QFilter[] filters = { new QFilter("creatorid", "=", userId) };
            for (DynamicObject row : QueryServiceHelper.query("wf_execution", "id,processinstanceid,superexecutionid,billtype", filters)) {
                // Only root executions count: id equal to processinstanceid and no super
                // execution. Sub-process executions are excluded, and the rest are grouped by
                // billtype.
                if (row.getLong("id") == row.getLong("processinstanceid") && row.getLong("superexecutionid") == 0L) {
                    add(counts, row.getString("billtype"));
                }
            }
            addInfos(userId, "toapply", counts, quantitySummaryInfos);
        }
        if (types.contains("applyed")) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            QFilter[] filters = { new QFilter("creatorid", "=", userId), new QFilter("endtime", "is not null", null) };
            for (DynamicObject row : QueryServiceHelper.query("wf_hiprocinst", "billtype,deletereason,superprocessinstanceid", filters)) {
                // Ended instances that are not sub-processes, skipping those whose delete reason
                // is "process instance withdraw" in any letter case.
                if (row.getLong("superprocessinstanceid") == 0L && !"process instance withdraw".equalsIgnoreCase(row.getString("deletereason"))) {
                    add(counts, row.getString("billtype"));
                }
            }
            addInfos(userId, "applyed", counts, quantitySummaryInfos);
        }
        if (types.contains("toapplynew") || types.contains("applyednew")) {
            // 我的申请（在办 / 已办）：发起流程记录按是否在办分计
            Map<String, Integer> toApply = new LinkedHashMap<>();
            Map<String, Integer> applyed = new LinkedHashMap<>();
            QFilter[] filters = { new QFilter("startuserid", "=", userId) };
            for (DynamicObject row : QueryServiceHelper.query("wf_myinitiateprocess", "billtype,active", filters)) {
                // One query feeds both maps. Active rows go to the in-progress map and all others
                // to the completed map, so both keys cost a single query.
                add(row.getBoolean("active") ? toApply : applyed, row.getString("billtype"));
            }
            if (types.contains("toapplynew")) {
                addInfos(userId, "toapplynew", toApply, quantitySummaryInfos);
            }
            if (types.contains("applyednew")) {
                addInfos(userId, "applyednew", applyed, quantitySummaryInfos);
            }
        }
        if (types.contains("msg")) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            // Grouped by the receiver row's type column, not by bill type.
            QFilter[] filters = { new QFilter("receiverid", "=", userId), new QFilter("readstate", "=", "0") };
            for (DynamicObject row : QueryServiceHelper.query("wf_msg_receiver", "type", filters)) {
                add(counts, row.getString("type"));
            }
            addInfos(userId, "msg", counts, quantitySummaryInfos);
        }
        if (types.contains("transfer") || types.contains("delegate")) {
            Map<String, Integer> transfer = new LinkedHashMap<>();
            Map<String, Integer> delegate = new LinkedHashMap<>();
            // Rows whose owner is this user are to-dos the user handed to someone else. Composite
            // tasks are excluded as in countToHandle.
            QFilter[] filters = { new QFilter("ownerid", "=", userId), new QFilter("compositetaskid", "=", 0L) };
            for (DynamicObject row : QueryServiceHelper.query("wf_participant", "delegateid,type,endtype", filters)) {
                // Mobile-only records are left out of both counts.
                if ("mobile".equalsIgnoreCase(row.getString("endtype"))) {
                    continue;
                }
                // A delegate setting id takes precedence. Without one, only participant or
                // coordinate rows count as transfers, and any other type is ignored.
                if (row.getLong("delegateid") != 0L) {
                    // Fixed keys mean transfer and delegate each produce at most one row.
                    add(delegate, "delegate");
                } else if ("participant".equals(row.getString("type")) || "coordinate".equals(row.getString("type"))) {
                    add(transfer, "transfer");
                }
            }
            if (types.contains("transfer")) {
                addInfos(userId, "transfer", transfer, quantitySummaryInfos);
            }
            if (types.contains("delegate")) {
                addInfos(userId, "delegate", delegate, quantitySummaryInfos);
            }
        }
    }

    /**
     * 可见、非组合任务的参与记录；自定义分组数为这些 PC 端待办在用户分组规则下的数量
     */
    private static void countToHandle(Long userId, Set<String> types, List<QuantitySummaryInfo> quantitySummaryInfos) {
        // endtype "mobile" is excluded from pc, and "pc" is excluded from mobile; any other value,
        // including null, counts in both. Example: three rows of bill A with endtype pc, mobile
        // and null give pc {A=2} and mobile {A=2}.
        Map<String, Integer> pc = new LinkedHashMap<>();
        Map<String, Integer> mobile = new LinkedHashMap<>();
        List<Long> pcTaskIds = new ArrayList<>();
        QFilter[] filters = { new QFilter("userid", "=", userId), new QFilter("display", "=", Boolean.TRUE),
                new QFilter("compositetaskid", "=", 0L) };
        for (DynamicObject row : QueryServiceHelper.query("wf_participant", "taskid,billtype,endtype", filters)) {
            String endType = row.getString("endtype");
            if (!"mobile".equalsIgnoreCase(endType)) {
                add(pc, row.getString("billtype"));
                // Task ids are kept only for PC rows, so custom counts cover PC to-dos only.
                pcTaskIds.add(row.getLong("taskid"));
            }
            if (!"pc".equalsIgnoreCase(endType)) {
                add(mobile, row.getString("billtype"));
            }
        }
        if (types.contains("tohandle")) {
            addInfos(userId, "tohandle", pc, quantitySummaryInfos);
        }
        if (types.contains("tohandlemobile")) {
            addInfos(userId, "tohandlemobile", mobile, quantitySummaryInfos);
        }
        // With no PC tasks, the folder query is skipped and no custom row is appended.
        if (types.contains("custom") && !pcTaskIds.isEmpty()) {
            Map<String, Integer> custom = new LinkedHashMap<>();
            QFilter[] relationFilters = { new QFilter("userid", "=", userId), new QFilter("ruletype", "=", "folder"),
                    new QFilter("taskid", "in", pcTaskIds) };
            for (DynamicObject row : QueryServiceHelper.query("wf_ruletaskrelation", "ruleid", relationFilters)) {
                // Keyed by folder rule id as a string. A task filed under two folders counts once
                // in each.
                add(custom, String.valueOf(row.getLong("ruleid")));
            }
            addInfos(userId, "custom", custom, quantitySummaryInfos);
        }
    }

    /**
     * 可见的审批记录，建议与自动处理的不计
     */
    private static void countHandled(Long userId, Set<String> types, List<QuantitySummaryInfo> quantitySummaryInfos) {
        Map<String, Integer> pc = new LinkedHashMap<>();
        Map<String, Integer> mobile = new LinkedHashMap<>();
        QFilter[] filters = { new QFilter("userid", "=", userId), new QFilter("display", "=", Boolean.TRUE) };
        for (DynamicObject row : QueryServiceHelper.query("wf_hicomment", "billtype,endtype,type,executiontype", filters)) {
            String billType = row.getString("billtype");
            // Rows with an empty bill type, suggestion rows and automatically executed rows are
            // dropped before the PC/mobile split.
            if (WfUtils.isEmpty(billType) || "suggestion".equalsIgnoreCase(row.getString("type"))
                    || "byAuto".equalsIgnoreCase(row.getString("executiontype"))) {
                continue;
            }
            String endType = row.getString("endtype");
            // Same endtype split as in countToHandle: anything not explicitly one end counts for
            // both.
            if (!"mobile".equalsIgnoreCase(endType)) {
                add(pc, billType);
            }
            if (!"pc".equalsIgnoreCase(endType)) {
                add(mobile, billType);
            }
        }
        if (types.contains("handled")) {
            addInfos(userId, "handled", pc, quantitySummaryInfos);
        }
        if (types.contains("handledmobile")) {
            addInfos(userId, "handledmobile", mobile, quantitySummaryInfos);
        }
    }

    private static void add(Map<String, Integer> counts, String billType) {
        // Null bill types are grouped under the empty-string key. Example: A, null, A gives {A=2,
        // ""=1}.
        counts.merge(billType == null ? "" : billType, 1, Integer::sum);
    }

    private static void addInfos(Long userId, String dataType, Map<String, Integer> counts, List<QuantitySummaryInfo> quantitySummaryInfos) {
        // One row per map entry in insertion order. An empty map appends nothing, so zero counts
        // produce no rows.
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            quantitySummaryInfos.add(new QuantitySummaryInfo(userId, dataType, entry.getKey(), entry.getValue()));
        }
    }
}
