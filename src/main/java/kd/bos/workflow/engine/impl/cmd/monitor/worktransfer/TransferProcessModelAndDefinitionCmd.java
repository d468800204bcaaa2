/*
 * Moves a user's place in workflow participant models over to a set of receiver users.
 * verifyParams checks the inputs and keeps only the receivers that are existing, enabled users. It
 * also keeps only the participant model ids whose stored value holds the user being transferred,
 * rewriting participantModelIds and receiverIds in place. The inherited batch query then runs on
 * that filtered list, and handleResult fills paramsList and procDefIdActIdProps. execute uses
 * those lists to queue updates, to delegate the process-model transfer, to write transfer logs and
 * to clear definition caches. It reports the outcome as a status/title/details map.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 移交流程定义
 */
public class TransferProcessModelAndDefinitionCmd extends AbstractBatchQueryCmd<Map<String, String>> {

    /**
     * 参与人模型id集合，多个id用逗号分离
     */
    private String participantModelIds;

    /**
     * 待移交用户id
     */
    private String transferId;

    /**
     * 接收人id
     */
    private String receiverIds;

    /**
     * 要执行的sql参数
     */
    private List<Object[]> paramsList;

    /**
     * 流程定义id、节点id、属性
     */
    private List<Object[]> procDefIdActIdProps;

    /**
     * Count of participant model ids as passed in, before verifyParams drops any; it is the
     * "total" in every result title.
     */
    private int totalCount;

    /**
     * 移交构造
     *
     * @param participantModelIds  参与人模型集合，多个id用逗号隔开
     * @param transferId           待移交用户id
     * @param receiverIds          接收人用户ids，多个用逗号分离
     */
    public TransferProcessModelAndDefinitionCmd(String participantModelIds, String transferId, String receiverIds) {
        this.participantModelIds = participantModelIds;
        this.transferId = transferId;
        this.receiverIds = receiverIds;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        // The map carries the keys status, title and details. Status is "paramError" when
        // verifyParams throws, "false" on any failure, and "success" otherwise.
        Map<String, String> results = new HashMap<>(3);
        results.put("status", "success");
        String message;
        try {
            // verifyParams throws on empty inputs, on a receiver id that Long.parseLong rejects,
            // or when no receiver survives the user check. Otherwise it returns the joined reasons
            // for the ids it dropped, which may be an empty string.
            message = verifyParams();
        } catch (Exception e) {
            results.put("status", "paramError");
            results.put("details", e.getMessage());
            return results;
        }
        //没有有效的参与人模型id时直接返回失败
        StringBuilder details = new StringBuilder();
        // participantModelIds now holds only the kept ids. If 3 ids were passed and none contains
        // the transfer user, the title reads 3 total, 0 succeeded, 3 failed, and the details list
        // each id's reason.
        if (WfUtils.isEmpty(participantModelIds)) {
            results.put("status", "false");
            results.put("title", String.format(ResManager.loadKDString("移交%1$s条涉及的流程场景，成功%2$s条，失败%3$s条。", "TransferProcessDefinitionCmd_0", "bos-wf-engine", new Object[0]), totalCount, 0, totalCount));
            details.append(ResManager.loadKDString("失败原因：\r\n", "TransferProcessDefinitionCmd_1", "bos-wf-engine", new Object[0])).append(message);
            results.put("details", details.toString());
            return results;
        }
        //分组查询行数据集。
        super.execute(commandContext);
        StringBuilder resultsb = new StringBuilder();
        int updateCount = participantModelIds.split(",").length;
        String title = "";
        // These steps rely on the lists that handleResult filled during super.execute, so they
        // must run after it. Each step hands its batch SQL to an entity manager rather than
        // running the statements here.
        try {
            //批量转移参与人模型数据
            batchUpdateParticipantModel(commandContext, paramsList, 5000);

            //转移流程模型中的参与人
            transferProcessModel(commandContext);

            //新增转交记录
            insertWorksTransferLog(commandContext);
            title = String.format(ResManager.loadKDString("移交%1$s条涉及的流程场景，成功%2$s条，失败%3$s条。", "TransferProcessDefinitionCmd_0", "bos-wf-engine", new Object[0]), totalCount, updateCount, totalCount - updateCount);

            //清除动态化流程定义缓存数据
            disposeSchemeCache(commandContext);
        } catch (Exception e) {
            // Any exception from these steps reports every id as failed, whatever the earlier
            // steps already queued.
            title = String.format(ResManager.loadKDString("移交%1$s条涉及的流程场景，成功%2$s条，失败%3$s条。", "TransferProcessDefinitionCmd_0", "bos-wf-engine", new Object[0]), totalCount, 0, totalCount);
            resultsb.append(e.getMessage()).append("\r\n");
            results.put("status", "false");
            logger.info("移交涉及的流程场景时，其中流程定义的移交失败，原因：" + WfUtils.getExceptionStacktrace(e));
        }
        // An exception message takes precedence; the per-id reasons from verifyParams are added
        // only when no exception occurred.
        if (resultsb.length() > 0) {
            details.append(ResManager.loadKDString("失败原因：\r\n", "TransferProcessDefinitionCmd_1", "bos-wf-engine", new Object[0])).append(resultsb);
        }
        if (WfUtils.isNotEmptyString(message) && resultsb.length() <= 0) {
            details.append(ResManager.loadKDString("失败原因：\r\n", "TransferProcessDefinitionCmd_1", "bos-wf-engine", new Object[0])).append(message);
        }
        // Status is computed again here, so an unchanged "success" also covers a partial transfer
        // where some ids were dropped during verification.
        results.put("status", resultsb.length() <= 0 ? "success" : "false");
        results.put("title", title);
        results.put("details", details.toString());
        return results;
    }

    /**
     * 校验移交参数，返回验证失败的原因
     *
     * @return 参数不合法原因
     */
    private String verifyParams() {
        //参与人模型为空，不继续执行
        if (WfUtils.isEmpty(participantModelIds)) {
            throw new KDBizException(ResManager.loadKDString("传入的参与人模型不能为空。", "TransferProcessModelAndDefinitionCmd_2", "bos-wf-engine", new Object[0]));
        }
        //待移交用户为空，不继续执行
        if (WfUtils.isEmpty(transferId)) {
            throw new KDBizException(ResManager.loadKDString("传入的待移交用户不能为空。", "TransferProcessModelAndDefinitionCmd_3", "bos-wf-engine", new Object[0]));
        }
        //接收人集合非法，不继续执行
        if (WfUtils.isEmpty(receiverIds)) {
            throw new KDBizException(ResManager.loadKDString("传入的接收人不能为空。", "TransferProcessModelAndDefinitionCmd_4", "bos-wf-engine", new Object[0]));
        }
        // Receiver ids are parsed into a set, so duplicates collapse. A non-numeric id throws
        // NumberFormatException, which execute reports as paramError.
        String[] receiverIdArr = receiverIds.split(",");
        Set<Long> userIds = new HashSet<>(receiverIdArr.length);
        for (String receiverId : receiverIdArr) {
            userIds.add(Long.parseLong(receiverId));
        }
        //过滤掉不合法的用户id（不存在或者停用数据）
        QFilter userIdIn = new QFilter("id", "in", userIds);
        QFilter personEnable = new QFilter("enable", "=", Boolean.TRUE);
        QFilter userEnable = new QFilter("isforbidden", "=", Boolean.FALSE);
        // A receiver is kept only if it exists in bos_user with enable true and isforbidden false.
        DynamicObjectCollection userDoc = QueryServiceHelper.query("bos_user", "id", new QFilter[]{userIdIn, personEnable, userEnable});
        // receiverIds is replaced by the surviving ids. The replacement values built later
        // therefore contain only these ids.
        receiverIds = userDoc.stream().map(dyn -> dyn.getString("id")).collect(Collectors.joining(","));
        if (WfUtils.isEmpty(receiverIds)) {
            throw new KDBizException(ResManager.loadKDString("请传入有效的接收人参数。", "TransferProcessModelAndDefinitionCmd_5", "bos-wf-engine", new Object[0]));
        }
        // 获取所有参与者模型数据
        List<String> roleIds = new ArrayList<>(getTotal());
        // getTotal still reads the unfiltered participantModelIds here, so totalCount is the count
        // that was passed in.
        totalCount = roleIds.size();
        String sql = createSQL(roleIds);
        Object[] params = createParameter(roleIds);
        // When the inherited routeKey is empty, the query uses the default workflow route.
        DBRoute route = WfUtils.isEmpty(routeKey) ? DBRoute.workflow : DBRoute.of(routeKey);
        Map<String, String> participantModelId2valueMap = new HashMap<>(totalCount);
        // Only fid and fvalue are read here, keyed by the id's string form, so that each requested
        // id can be checked against its stored value.
        try (DataSet ds = DB.queryDataSet("wf.engine." + this.getClass().getSimpleName(), route, sql, params)) {
            for (Row row : ds) {
                Long roleId = row.getLong("fid");
                String userId = row.getString("fvalue");
                participantModelId2valueMap.put(roleId.toString(), userId);
            }
        }
        String msg1 = ResManager.loadKDString("参与人模型“%s”不存在。", "TransferProcessModelAndDefinitionCmd_7", "bos-wf-engine", new Object[0]);
        String msg2 = ResManager.loadKDString("待移交用户没有涉及流程模型“%s”，不能移交。", "TransferProcessModelAndDefinitionCmd_6", "bos-wf-engine", new Object[0]);
        StringJoiner message = new StringJoiner("\r\n");
        StringJoiner participantModelIdsJoin = new StringJoiner(",");
        // An id is dropped when no row matches it, or when its value lacks the transfer user as a
        // whole comma-separated token. For example, the value "10,20" does not match transferId
        // "2".
        for (String participantModelId : roleIds) {
            String value = participantModelId2valueMap.get(participantModelId);
            if (value == null) {
                message.add(String.format(msg1, participantModelId));
                continue;
            }
            if (!Arrays.asList(value.split(",")).contains(transferId)) {
                message.add(String.format(msg2, participantModelId));
                continue;
            }
            participantModelIdsJoin.add(participantModelId);
        }
        // This may become an empty string, and execute then takes its all-failed branch.
        participantModelIds = participantModelIdsJoin.toString();
        if (message.length() > 0) {
            return message.toString();
        }
        return "";
    }

    /**
     * 转移流程模型涉及的参与人
     *
     * @param commandContext 命令上下文
     */
    private void transferProcessModel(CommandContext commandContext) {
        // The process-definition, activity and property triples go to another command. Its rows
        // feed the same update statement, so each must be ordered as {new value, fid}.
        List<Object[]> modelParamsList = new GetParticipantModelParamsListForModelCmd(procDefIdActIdProps, transferId, receiverIds).execute(commandContext);
        batchUpdateParticipantModel(commandContext, modelParamsList, 5000);
    }

    /**
     * 批量更新参与模型
     *
     * @param commandContext 命令上下文
     * @param paramsList     参数
     * @param batchCount     每批次数量
     */
    private void batchUpdateParticipantModel(CommandContext commandContext, List<Object[]> paramsList, Integer batchCount) {
        // paramsList stays null when no row held the transfer user, and then nothing is queued.
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Each parameter array is {new fvalue, fid}, and the manager receives them in groups of
        // batchCount.
        String batchSql = "update t_wf_participantmodel set fvalue = ? where fid = ? ";
        BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql, paramsList, batchCount);
        commandContext.getParticipantModelEntityManager().addBatchSQLInfo(batchSQLInfo);
    }

    /**
     * 新增流程定义转交记录
     *
     * @param commandContext 命令上下文
     */
    private void insertWorksTransferLog(CommandContext commandContext) {
        //没有涉及的流程定义则不处理
        if (procDefIdActIdProps == null || procDefIdActIdProps.isEmpty()) {
            return;
        }
        // One log entry is written per triple, so a definition that appears in several participant
        // model rows is logged once for each of them.
        for (Object[] procDefIdActIdProp : procDefIdActIdProps) {
            String activityId = "";
            // The arrays built in handleResult always have three slots, so reading slot 1 is
            // within bounds. A null or empty activity id becomes "".
            if (procDefIdActIdProp.length >= 1 && !WfUtils.isEmptyString(procDefIdActIdProp[1])) {
                activityId = procDefIdActIdProp[1].toString();
            }
            commandContext.getWorksTransferLogEntityManager().insertWorksTransferLog(Long.valueOf(transferId), receiverIds, 0L, WfUtils.getLongValueFromObj(procDefIdActIdProp[0]), 0L, activityId, "process");
        }
    }

    /**
     * 清除缓存
     */
    private void disposeSchemeCache(CommandContext commandContext) {
        //没有涉及的流程定义则不处理
        if (procDefIdActIdProps == null || procDefIdActIdProps.isEmpty()) {
            return;
        }
        //取出所有流程版本id
        Set<Long> procDefIds = new HashSet<>(procDefIdActIdProps.size());
        for (Object[] procDefIdActIdProp : procDefIdActIdProps) {
            procDefIds.add(WfUtils.getLongValueFromObj(procDefIdActIdProp[0]));
        }
        // 查询出对应的方案
        QFilter[] procdefFilters = new QFilter[]{new QFilter("processdefinitionid", "in", procDefIds)};
        List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager().findByQueryFilters(procdefFilters);
        if (schemes == null || schemes.isEmpty()) {
            return;
        }
        // 清除缓存
        DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache = commandContext.getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache();
        // A single timestamp is stamped on every scheme, definition and execution row touched in
        // this pass.
        Date now = WfUtils.now();
        StringBuilder schemeIdStrs = new StringBuilder();
        schemeIdStrs.append('(');
        List<Object[]> schemeList = new ArrayList<>(schemes.size());
        List<Object[]> procdefList = new ArrayList<>(schemes.size());
        for (DynamicConfigSchemeEntity scheme : schemes) {
            Long schemeId = scheme.getId();
            Long procDefId = scheme.getProcDefId();
            schemeIdStrs.append(schemeId).append(',');
            schemeList.add(new Object[]{now, schemeId});
            procdefList.add(new Object[]{now, procDefId});
            processDefinitionCache.remove(schemeId);
            processDefinitionCache.remove(procDefId);
            WfCacheHelper.removeSchemeMultiLangDatas(schemeId);
        }
        String schemeBatchSql = "update t_wf_dynconfscheme set fmodifydate = ? where fid = ? ";
        BatchSQLInfo schemeBatchSQLInfo = new BatchSQLInfo(schemeBatchSql, schemeList, 5000);
        commandContext.getDynamicConfigSchemeEntityManager().addBatchSQLInfo(schemeBatchSQLInfo);
        String procdefBatchSql = "update t_wf_procdef set fmodifydate = ? where fid = ? ";
        BatchSQLInfo procdefBatchSQLInfo = new BatchSQLInfo(procdefBatchSql, procdefList, 5000);
        commandContext.getDynamicConfigSchemeEntityManager().addBatchSQLInfo(procdefBatchSQLInfo);
        // This drops the trailing comma. Since schemes is non-empty there is at least one id, so
        // scheme ids 11 and 12 give "(11,12)".
        String schemeIdsString = schemeIdStrs.substring(0, schemeIdStrs.length() - 1) + ')';
        // The scheme ids are numeric Long values written straight into the IN clause. The query
        // finds executions of those schemes that have dynamic resource rows.
        String sql = String.format("SELECT E.FID FROM T_WF_DYNRESOURCE D INNER JOIN T_WF_EXECUTION E ON E.FID = D.FPROCINSTID WHERE E.FSCHEMEID in %s", schemeIdsString);
        Set<Long> ids = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("wf.engine.queryDynamicProcessBySchemeId", DBRoute.workflow, sql, null)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                ids.add(row.getLong("FID"));
            }
        }
        if (!ids.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
            // For each loaded execution, the modify date of its process instance row is queued and
            // that id is evicted from the cache.
            List<ExecutionEntity> executions = commandContext.getExecutionEntityManager().findByQueryFilters(filters, true);
            if (executions != null && !executions.isEmpty()) {
                List<Object[]> execList = new ArrayList<>(executions.size());
                for (ExecutionEntity execution : executions) {
                    Long processInstanceId = execution.getProcessInstanceId();
                    execList.add(new Object[]{now, processInstanceId});
                    processDefinitionCache.remove(processInstanceId);
                }
                String execBatchSql = "update T_WF_EXECUTION set fmodifydate = ? where fid = ? ";
                BatchSQLInfo execBatchSQLInfo = new BatchSQLInfo(execBatchSql, execList, 5000);
                commandContext.getDynamicConfigSchemeEntityManager().addBatchSQLInfo(execBatchSQLInfo);
            }
        }
    }

    @Override
    protected Map<String, String> createRet() {
        // execute ignores what the inherited query returns, so this map only fills the hook.
        return new HashMap<>();
    }

    @Override
    protected Collection<String> getTotal() {
        // The field is read at each call, so verifyParams sees the raw list and any later call
        // sees the filtered one.
        return Arrays.asList(this.participantModelIds.split(","));
    }

    @Override
    protected void handleResult(Map<String, String> ret, Row row) {
        Long participantModelId = row.getLong("fid");
        String value = row.getString("fvalue");
        // Each token equal to transferId is replaced by the whole receiverIds string, without
        // removing duplicates. For example, the value "5,9" with transferId "9" and receiverIds
        // "21,22" becomes "5,21,22".
        if (!WfUtils.isEmpty(value) && Arrays.asList(value.split(",")).contains(transferId)) {
            value = Arrays.stream(value.split(",")).map(id -> id.equals(TransferProcessModelAndDefinitionCmd.this.transferId) ? TransferProcessModelAndDefinitionCmd.this.receiverIds : id).collect(Collectors.joining(","));
            if (this.paramsList == null) {
                this.paramsList = new ArrayList<>();
            }
            this.paramsList.add(new Object[]{value, participantModelId});
        }
        // A triple is recorded for every row that has a definition id, even when the row's value
        // did not change.
        if (this.procDefIdActIdProps == null) {
            this.procDefIdActIdProps = new ArrayList<>();
        }
        Long procDefId = row.getLong("fprocdefid");
        String activityId = row.getString("ftaskactivityid");
        String property = row.getString("fproperty");
        if (!WfUtils.isEmpty(procDefId)) {
            this.procDefIdActIdProps.add(new Object[]{procDefId, activityId, property});
        }
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        // The ids are parsed to long in list order, matching the placeholders that createSQL
        // emits.
        Object[] params = new Object[subList.size()];
        int i = 0;
        for (String t : subList) {
            params[i] = Long.parseLong(t);
            ++i;
        }
        return params;
    }

    @Override
    protected String createSQL(List<String> subList) {
        StringBuilder sql = new StringBuilder();
        sql.append("select fid,fvalue,fprocdefid,ftaskactivityid,fproperty from t_wf_participantmodel ");
        sql.append(" where fid in (");
        int length = subList.size();
        for (int i = 0; i < length; ++i) {
            sql.append(" ?");
            if (i != length - 1) {
                sql.append(',');
            }
        }
        sql.append(')');
        return sql.toString();
    }
}
