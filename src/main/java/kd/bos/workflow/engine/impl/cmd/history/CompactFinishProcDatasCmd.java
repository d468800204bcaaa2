/*
 * Moves the operation logs of ended process instances into their compact records. For each id it
 * loads the historic instance and skips any that has not ended. It then loads the instance's
 * wf_operationlog rows ordered by createdate, serializes them into one JSON string, and stores
 * that on the instance's compact record, creating the record if absent and updating it otherwise.
 * An optional config can exclude the operation log entity entirely or keep the original rows;
 * without a config the rows are deleted once stored.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.history.serialization.CollectionBinder;
import kd.bos.workflow.engine.history.serialization.CollectionSerialize;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigParam;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 压缩已结束流程的操作日志：日志序列化后存入流程压缩记录；设置要求时删除原日志（默认删除）。
 */
public class CompactFinishProcDatasCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Entity number of the operation log, used both by the config check and by the load and delete
     * calls.
     */
    static final String OPERATION_LOG = "wf_operationlog";

    private List<Long> procInstIds;
    /**
     * Transient, so after deserialization param is null and the defaults apply: compaction runs
     * and the source rows are deleted.
     */
    private transient EntityCompactConfigParam param;

    public CompactFinishProcDatasCmd(List<Long> procInstIds) {
        this.procInstIds = procInstIds;
    }

    public CompactFinishProcDatasCmd(List<Long> procInstIds, EntityCompactConfigParam param) {
        this.procInstIds = procInstIds;
        this.param = param;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (procInstIds == null) {
            return null;
        }
        // A config that names entities but not the operation log makes the command return at once;
        // a null or empty entity list imposes no restriction. Example: a list naming only some
        // other entity returns immediately, while a list that includes wf_operationlog proceeds.
        if (param != null && param.getEntityNumbers() != null && !param.getEntityNumbers().isEmpty()
            && !param.getEntityNumbers().contains(OPERATION_LOG)) {
            return null;
        }
        boolean deleteSource = param == null || param.isDeleteSource();
        for (Long procInstId : procInstIds) {
            HistoricProcessInstanceEntity hi = commandContext.getHistoricProcessInstanceEntityManager().findById(procInstId);
            // Only ended instances are compacted; a missing historic row, or one without an end
            // time, is skipped.
            if (hi == null || hi.getEndTime() == null) {
                continue;
            }
            QFilter[] filters = { new QFilter("procinstid", "=", procInstId) };
            DynamicObject[] logs = BusinessDataServiceHelper.load(OPERATION_LOG, null, filters, "createdate");
            // With no logs nothing is written, so an existing compact record keeps its earlier log
            // JSON.
            if (logs.length == 0) {
                continue;
            }
            CollectionSerialize serialize = new CollectionSerialize();
            serialize.addDynamicObjects(Arrays.asList(logs));
            // All logs of the instance go into one string, in createdate order.
            String json = new CollectionBinder().getDcJsonSerializer().serializeToString(serialize, null);
            HistoricProcCompactEntity compact = commandContext.getHistoricProcCompactEntityManager()
                .findOneByCondition(new QFilter[] { new QFilter("processinstanceid", "=", procInstId) }, null, null);
            // Remembered because compact is reassigned just below, and it later decides between
            // insert and update.
            boolean isNew = compact == null;
            if (isNew) {
                compact = commandContext.getHistoricProcCompactEntityManager().create();
                compact.getDynamicObject().set("processinstanceid", procInstId);
            }
            // The business key is refreshed on existing records as well as new ones.
            compact.setBusinessKey(hi.getBusinessKey());
            compact.setOperationLog(json);
            if (isNew) {
                commandContext.getHistoricProcCompactEntityManager().insert(compact);
            } else {
                commandContext.getHistoricProcCompactEntityManager().update(compact);
            }
            // Deletion comes after the record is saved and reuses the procinstid filter from the
            // load, so only this instance's logs are removed.
            if (deleteSource) {
                DeleteServiceHelper.delete(OPERATION_LOG, filters);
            }
        }
        return null;
    }
}
