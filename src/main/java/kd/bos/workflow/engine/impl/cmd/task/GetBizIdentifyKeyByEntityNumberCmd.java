/*
 * Collects the business identify keys defined on user tasks of every enabled process definition
 * whose entry bill matches the given entity number. Each definition's model JSON is read from the
 * byte-array table, parsed, and its main process's user tasks are scanned. Each distinct key
 * yields one map holding "bizIdentifyKey" and the task's "activityName".
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 通过单据标识获取业务唯一标识
 */
public class GetBizIdentifyKeyByEntityNumberCmd implements Command<Collection<Map<String, String>>> {
    private final String entityNumber;

    public GetBizIdentifyKeyByEntityNumberCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public Collection<Map<String, String>> execute(CommandContext commandContext) {
        // The left join ties each definition to its stored model resource through the resource id.
        String sql = "SELECT b.FCONTENT content FROM t_wf_procdef a LEFT JOIN t_wf_gebytearray b ON a.FRESOURCEID = b.FID WHERE a.FENTRABILL = ? AND a.FENABLE = 'enable'";

        try (DataSet ds = DB.queryDataSet("wf.wf_task.GetBizIdentifyKeyByEntityNumber", DBRoute.workflow, sql, new Object[]{
                this.entityNumber
        })){
            Iterator<Row> iter = ds.iterator();
            Map<String, Map<String,String>> bizIdentifyKeys = new HashMap<>();
            while (iter.hasNext()) {
                Row r = iter.next();
                String modelJson = r.getString("content");
                BpmnModel model = ProcessDefinitionUtil.getBpmnModel(modelJson);
                List<FlowElement> elements = model.getMainProcess().getFlowElementList();
                for (FlowElement e : elements) {
                    if(e instanceof UserTask) {
                        UserTask userTask = (UserTask) e;
                        String bizKey = userTask.getBizIdentifyKey();
                        // Keys are deduplicated across all definitions: the first user task found
                        // with a key supplies the activity name, and later tasks with the same key
                        // are ignored. Empty keys are skipped.
                        if (WfUtils.isNotEmpty(bizKey) && bizIdentifyKeys.get(bizKey) == null) {
                            Map<String,String> bkey = new HashMap<>();
                            bkey.put("bizIdentifyKey", bizKey);
                            bkey.put("activityName", userTask.getName());
                            bizIdentifyKeys.put(bizKey, bkey);
                        }
                    }
                }
            }
            // The values view of the HashMap is returned, so the order of the entries is not
            // defined.
            return bizIdentifyKeys.values();
        } catch (Throwable e){
            throw e;
        }
    }
}
