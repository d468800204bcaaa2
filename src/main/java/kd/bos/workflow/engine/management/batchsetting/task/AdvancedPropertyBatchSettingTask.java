/*
 * Runs a batch update of advanced properties from scheduled-task parameters. It deserializes a
 * JSON list of properties, reads a stencil type and rebuilds the classified map with Long keys. It
 * then hands all three, plus this task, to the workflow management service in one call.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AdvancedPropertyBatchSettingTask extends AbstractBatchSettingTask {

    @Override
    public void executeTask(Map<String, Object> params) {
        if (params == null) {
            return;
        }
        String propertiesStr = (String) params.get("properties");
        List<BatchSettingProperty> properties = SerializationUtils.fromJsonStringToList(propertiesStr, BatchSettingProperty.class);
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        String stencilType = (String) params.get("stencilType");
        @SuppressWarnings("unchecked")
        Map<String, List<Long>> map = (Map<String, List<Long>>) params.get("classifiedMap");
        // Map keys arrive as strings, so each is parsed with Long.valueOf; for example, key "1001"
        // becomes 1001L. The id lists are reused as they are.
        Map<Long, List<Long>> classifiedMap = new HashMap<>(map.size());
        for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
            classifiedMap.put(Long.valueOf(entry.getKey()), entry.getValue());
        }
        wfService.getManagementService().batchSettingAdvancedProperties(stencilType, classifiedMap, properties, this);
    }

}
