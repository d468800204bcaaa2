/*
 * Runs the configured data-cleaning tasks for the "wfs" scope at a given cleaning moment, for a
 * batch of business keys and process instance ids. Before any cleaner runs, it rewrites both
 * caller lists in place from the historic process table. The table is read per business key, and
 * that key's whole process tree is loaded through its root process instance id. Trees whose
 * top-level process has ended add their ids and keys to the lists; trees still running have theirs
 * removed. Each task config then goes to a log cleaner, a default cleaner, or a plugin class named
 * in the config and called by reflection.
 */
package kd.bos.workflow.engine.impl.clean.calculator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.cleaner.DefaultProcessCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.LogProcessCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.ProcessCleaner;
import kd.bos.workflow.engine.impl.clean.model.CleanConfigFactory;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.util.ReflectUtil;

/**
 * Holds no state between calls; all intermediate grouping lives in maps local to
 * filterBusinessKeyByMainProcEnd.
 */
public class CleanProcDataCalculator implements CleanDataCalculator {

    private final static Log log = LogFactory.getLog(CleanProcDataCalculator.class);
    /**
     * END and RUN are the grouping keys in the local id and business-key maps that record whether
     * a tree's top-level process has finished.
     */
    private static final String END = "END";
    private static final String RUN = "RUN";

    @Override
    public void executeProcessCleaners(CommandContext commandContext, String cleanMoment,
                                       List<String> businessKeys, List<Long> procInstIds) {
        List<CleanTaskConfigParam> cleanTaskParamList = CleanConfigFactory.getCleanTaskConfigParams("wfs", cleanMoment);
        // With no task configs, the method returns before filtering, so the caller's lists are
        // left unchanged.
        if (WfUtils.isEmptyForCollection(cleanTaskParamList)) {
            log.debug("未找到需要清理的实体，清理框架按流程清理执行失败。");
            return;
        }

        // Both lists are changed in place through add and removeIf, so the caller must pass
        // modifiable lists; every cleaner below then receives the filtered lists.
        filterBusinessKeyByMainProcEnd(businessKeys, procInstIds);
        // The two built-in cleaners are created once and shared by all configs in the loop.
        ProcessCleaner logCleaner = new LogProcessCleaner();
        ProcessCleaner defaultCleaner = new DefaultProcessCleaner();
        for (CleanTaskConfigParam configParam : cleanTaskParamList) {
            try {
                // A config without an execute plugin is routed by isLogForm; one with a plugin has
                // that class instantiated by name and its "execute" method called with the same
                // four arguments.
                if (WfUtils.isEmpty(configParam.getExecutePlugin())) {
                    if (configParam.isLogForm()) {
                        logCleaner.execute(commandContext, configParam, businessKeys, procInstIds);
                    } else {
                        defaultCleaner.execute(commandContext, configParam, businessKeys, procInstIds);
                    }

                } else {
                    Object cleanObject = TypesContainer.createInstance(configParam.getExecutePlugin());
                    ReflectUtil.invoke(cleanObject, "execute", new Object[]{commandContext, configParam, businessKeys, procInstIds});
                }
                log.debug(String.format("清理框架-主实体：[%s]，按流程清理-清理时机[%s]-执行成功。", configParam.getMainEntityNumber(), configParam.getCleanMoment()));
            } catch (Exception ex) {
                log.debug(String.format("清理框架-主实体：[%s]，按流程清理-清理时机[%s]-执行出错。 %s", configParam.getMainEntityNumber(), configParam.getCleanMoment(), WfUtils.getExceptionStacktrace(ex)));
            }
        }
    }

    private void filterBusinessKeyByMainProcEnd(List<String> businessKeys, List<Long> procInstIds) {
        // A null or empty business key list leaves procInstIds unchanged as well, because ids are
        // only added or removed via business-key lookups.
        if (CollectionUtils.isEmpty(businessKeys)) {
            return;
        }
        Iterator<String> iterator = businessKeys.iterator();
        Map<String, Set<Long>> localProcIdMap = new HashMap<>();
        Map<String, Set<String>> localBusinessKeyMap = new HashMap<>();
        while (iterator.hasNext()) {
            String businessKey = iterator.next();
            boolean mark = false;
            // A key already among the business keys collected from an earlier key's process tree
            // is skipped, which avoids loading the same tree twice.
            for (Map.Entry<String, Set<String>> entry : localBusinessKeyMap.entrySet()) {
                Set<String> valueSet = entry.getValue();
                if (!CollectionUtils.isEmpty(valueSet) && valueSet.contains(businessKey)) {
                    mark = true;
                    break;
                }
            }
            if (mark) {
                continue;
            }
            judgeMainProcEnd(businessKey, localProcIdMap, localBusinessKeyMap);
        }

        // Record ids of ended trees are appended when absent, and those of running trees are
        // removed; the two groups come from different trees, so the order in which the map is
        // visited does not change the outcome.
        localProcIdMap.forEach((key, value) -> {
            if (END.equals(key)) {
                for (Long procId : value) {
                    if (!procInstIds.contains(procId)) {
                        procInstIds.add(procId);
                    }
                }
            }
            if (RUN.equals(key)) {
                procInstIds.removeIf(value::contains);
            }
        });

        // For example, with keys [A, B], where A's ended tree also holds key C and B's tree is
        // running, the list becomes [A, B, C] and then [A, C].
        localBusinessKeyMap.forEach((key, value) -> {
            if (END.equals(key)) {
                for (String businessKey : value) {
                    if (!businessKeys.contains(businessKey)) {
                        businessKeys.add(businessKey);
                    }
                }
            }
            if (RUN.equals(key)) {
                businessKeys.removeIf(value::contains);
            }
        });
    }

    private List<HistoricProcessInstanceEntity> getProcIdListByBusinessKey(String businessKey) {
        List<HistoricProcessInstanceEntity> hiProcList = new ArrayList<>();
        String sqlQueryByBusinessKey = "select fid as id, fprocinstid as procinstid, fbusinesskey as businesskey, fsuperprocinstid as superprocinstid, fendtime as endtime, frootprocessinstanceid as rootprocessinstanceid from t_wf_hiprocinst where fbusinesskey = ? ";
        // First query: all historic process rows stored under this business key.
        try (DataSet ds = DB.queryDataSet("CleanProcDataCalculator.queryByBusinessKey", WfUtils.WFS, sqlQueryByBusinessKey, new Object[] { businessKey })) {
            if (null == ds) {
                return hiProcList;
            }
            hiProcList = convertHistoricProcessEntity(ds);
        }
        // Only the first row's root process instance id is used to widen the search; with no rows,
        // or a null root, the rows from the first query are returned as is.
        if (hiProcList == null || hiProcList.size() <= 0 || hiProcList.get(0).getRootProcessInstanceId() == null) {
            return hiProcList;
        }
        String sqlQueryByRootProcessInstanceId = "select fid as id, fprocinstid as procinstid, fbusinesskey as businesskey, fsuperprocinstid as superprocinstid, fendtime as endtime, frootprocessinstanceid as rootprocessinstanceid from t_wf_hiprocinst where frootprocessinstanceid = ? ";
        // Second query: the result is replaced by every row sharing that root, which can include
        // subprocesses filed under other business keys.
        try (DataSet ds = DB.queryDataSet("CleanProcDataCalculator.queryByRootProcessInnstanceId", WfUtils.WFS, sqlQueryByRootProcessInstanceId, new Object[] { hiProcList.get(0).getRootProcessInstanceId() })) {
            if (null == ds) {
                return hiProcList;
            }
            hiProcList = convertHistoricProcessEntity(ds);
        }
        return hiProcList;
    }

    private List<HistoricProcessInstanceEntity> convertHistoricProcessEntity(DataSet ds) {
        List<HistoricProcessInstanceEntity> hiProcList = new ArrayList<>();
        // Builds one entity per row, mapping the id, process instance, business key, parent
        // process, end time and root columns.
        for (Row row : ds) {
            HistoricProcessInstanceEntity entity = new HistoricProcessInstanceEntityImpl();
            Long id = row.getLong("id");
            entity.setId(id);
            Long procinstid = row.getLong("procinstid");
            entity.setProcessInstanceId(procinstid);
            String businessKey = row.getString("businessKey");
            entity.setBusinessKey(businessKey);
            Long superprocinstid = row.getLong("superprocinstid");
            entity.setSuperProcessInstanceId(superprocinstid);
            Date endtime = row.getDate("endtime");
            entity.setEndTime(endtime);
            Long rootprocessinstanceid = row.getLong("rootprocessinstanceid");
            entity.setRootProcessInstanceId(rootprocessinstanceid);
            hiProcList.add(entity);
        }
        return hiProcList;
    }

    private boolean judgeMainProcEnd(String businessKey, Map<String, Set<Long>> localProcIdMap, Map<String, Set<String>> localBusinessKeyMap) {
        List<HistoricProcessInstanceEntity> procEntityList = getProcIdListByBusinessKey(businessKey);
        // A key with no historic rows returns before touching either map, so it lands in neither
        // group and keeps its place in the caller's lists.
        if (CollectionUtils.isEmpty(procEntityList)) {
            return true;
        }
        Set<Long> localProcIdSet = new HashSet<>(procEntityList.size());
        Set<String> localBusinesskeySet = new HashSet<>(procEntityList.size());
        boolean mainProcEndMark = false;
        for (HistoricProcessInstanceEntity entity : procEntityList) {
            localProcIdSet.add(entity.getId());
            localBusinesskeySet.add(entity.getBusinessKey());
            // A row whose parent process id is null or 0 is treated as the top-level process, and
            // a non-null end time on such a row marks the whole tree as ended.
            if (null == entity.getSuperProcessInstanceId() || Long.valueOf("0").equals(entity.getSuperProcessInstanceId())) {
                if (entity.getEndTime() != null) {
                    mainProcEndMark = true;
                }
            }
        }
        // The tree's record ids and business keys all go under END or all under RUN, never split,
        // and are merged with groups from earlier keys.
        if (mainProcEndMark) {
            Set<String> businessKeySet = localBusinessKeyMap.computeIfAbsent(END, k -> new HashSet<>());
            businessKeySet.addAll(localBusinesskeySet);
            Set<Long> procIdSet = localProcIdMap.computeIfAbsent(END, k -> new HashSet<>());
            procIdSet.addAll(localProcIdSet);
        } else {
            Set<String> businessKeySet = localBusinessKeyMap.computeIfAbsent(RUN, k -> new HashSet<>());
            businessKeySet.addAll(localBusinesskeySet);
            Set<Long> procIdSet = localProcIdMap.computeIfAbsent(RUN, k -> new HashSet<>());
            procIdSet.addAll(localProcIdSet);
        }
        return mainProcEndMark;
    }

}
