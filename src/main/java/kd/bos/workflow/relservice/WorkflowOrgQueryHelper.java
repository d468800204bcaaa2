/*
 * Looks up the WorkflowLevelControlQuery implementation registered under a type key through the
 * extension factory, and turns any lookup failure into a business exception.
 */
package kd.bos.workflow.relservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.relservice.org.WorkflowLevelControlQuery;

public class WorkflowOrgQueryHelper {

    private final static Log logger = LogFactory.getLog(WorkflowOrgQueryHelper.class);

    public static WorkflowLevelControlQuery getWorkflowLevelControlQueryProvider(String type) {
        try {
            return ExtensionFactory.getExtensionFacotry(WorkflowLevelControlQuery.class).getExtension(type);
        } catch (Exception e) {
            // The type key fills the %s placeholder of the localized message, so the caller sees
            // which implementation failed to load.
            throw new KDBizException(ResManager.loadKDString("获取名称为%s的管理员管控查询实现类失败", "WorkflowOrgQueryHelper_1",
                    "bos-wf-engine", new Object[]{type}));
        }
    }
}
