/*
 * Scheduled task that initializes batch-setting data for each process definition the management
 * service reports as not yet initialized, optionally including ongoing ones. Items are processed
 * one at a time, and progress is fed back before each. Failures are counted and described without
 * stopping the loop, and a summary of counts and failure text is sent as custom data at the end.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ProcessInfoInitializeTask extends AbstractTask {

    private Log log = LogFactory.getLog(getClass());

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        // Only a Boolean true enables ongoing processes; a missing value or the string "true"
        // leaves it false.
        boolean includeOngoing = Boolean.TRUE.equals(params.get("ongoing"));
        // String.valueOf turns a missing language into the text "null", which is then passed to
        // the text lookups below.
        String language = String.valueOf(params.get("language"));
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        RepositoryService repositoryService = wfService.getRepositoryService();
        // 查询未初始化批量设置属性数据的流程
        List<Long> procDefIds = wfService.getManagementService().findToBeInitializedProcDefIds(includeOngoing);
        // With nothing to initialize, the task returns without any progress or result feedback.
        if (procDefIds.isEmpty()) {
            return;
        }
        int progress = 0;
        int failedCount = 0;
        int successCount = 0;
        StringBuilder failedMsg = new StringBuilder();
        int size = procDefIds.size();
        for (int i = 0; i < size; i++) {
            Long procDefId = procDefIds.get(i);
            LocaleString descLocalStrinfg = ResManager.getLocaleString("初始化批量设置流程数据  %1$s / %2$s",
                                                                      "ProcessInfoInitializeTask_1", "bos-wf-engine");
            String desc = String.format(descLocalStrinfg.get(language), (i + 1), size);
            // Progress reflects the items finished before this one, so for 4 ids it reports 0, 25,
            // 50 and 75, and never 100 inside the loop.
            progress = 100 * i / size;
            feedbackProgress(progress, desc, null);
            // Stop requests are checked once per item, after the progress report and before the
            // work.
            if (isStop()) {
                this.stop();
            }
            try {
                // 初始化流程数据
                initProcessInfo(wfService, procDefId, language);
                successCount += 1;
            } catch (Exception e) {
                failedCount += 1;
                // Only name and key are loaded, because they are all the failure message needs.
                ProcessDefinitionEntity entity = (ProcessDefinitionEntity) repositoryService.findEntityById(procDefId,
                                                                                                            "wf_processdefinition",
                                                                                                            "name,key");
                LocaleString failedMsgLocalStrinfg = ResManager.getLocaleString("初始化流程失败，流程名称：%1$s，流程编码：%2$s，原因：%3$s",
                                                                                "ProcessInfoInitializeTask_2",
                                                                                "bos-wf-engine");
                failedMsg.append("  ")
                         .append(String.format(failedMsgLocalStrinfg.get(language), entity.getName(), entity.getKey(), e.getMessage()));
                log.error(String.format("%s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
            }
        }
        // Counts and messages are keyed "failed", "successed" and "failedMessage" for whoever
        // reads the custom data.
        HashMap<String, Object> result = new HashMap<>();
        result.put("failed", failedCount);
        result.put("successed", successCount);
        result.put("failedMessage", failedMsg.toString());
        feedbackCustomdata(result);
    }

    private void initProcessInfo(WorkflowService wfService, Long procDefId, String language) {
        wfService.getManagementService().initProcessInfoByProcDefId(procDefId, language);
    }
}
