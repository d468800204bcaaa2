/*
 * Imports a process from serialized deployment content. It deserializes a DeployModel and checks
 * the first model's number against the expected process type. It then decides whether an existing
 * model is overwritten and deploys by running DeployModelCmd inside the same command context.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.impl.cmd.model.DeployModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;

/**
 * 导入流程文件内容：反序列化部署文件并部署其中的模型；已有同编码模型时覆盖，forceNew 为真时总是新建。
 * The result holds the new model id ("modelId") and the process number ("number").
 */
public class ImportProcessFileContentCmd implements Command<Map<String, Object>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String fileContent;
    private String processType;
    private boolean forceNew;

    public ImportProcessFileContentCmd(String fileContent, String processType) {
        this(fileContent, processType, false);
    }

    public ImportProcessFileContentCmd(String fileContent, String processType, boolean forceNew) {
        this.fileContent = fileContent;
        this.processType = processType;
        this.forceNew = forceNew;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployModel deployModel = (DeployModel) serializer.deserializeFromString(fileContent, null);
        Map<String, Object> ret = new HashMap<>(4);
        List<DynamicObject> models = deployModel.getModels();
        boolean cover = false;
        if (models != null && !models.isEmpty()) {
            // Only the first model is read; its key is the process number used for the type check,
            // for the existence lookup and for the result.
            String number = models.get(0).getString("key");
            ImportExportProcessUtil.checkProcessTypeConsistent(number, processType, false);
            // Overwrites only when forceNew is false and a wf_model row with the same key exists;
            // e.g. forceNew true always deploys with cover false.
            cover = !forceNew && QueryServiceHelper.exists("wf_model", new QFilter[] { new QFilter("key", "=", number) });
            ret.put("number", number);
        }
        // DeployModelCmd is executed directly with this context, so it shares this command's
        // context; with no models, number is absent from the result and cover stays false.
        ret.put("modelId", new DeployModelCmd(deployModel, cover).execute(commandContext));
        // The result also carries cover, the overwrite flag that was actually used.
        ret.put("cover", cover);
        return ret;
    }
}
