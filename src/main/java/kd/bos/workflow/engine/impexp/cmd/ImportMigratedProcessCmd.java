/*
 * Imports migrated process definitions. For each file it deserializes a DeployModel from the
 * content, checks whether the process number already exists, imports the process's base data and
 * then deploys the model through DeployModelCmd with that existence flag. getMainResourceId reads
 * the main resource id from a file's XML root.
 */
package kd.bos.workflow.engine.impexp.cmd;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.impexp.model.IDInconsistentBaseData;
import kd.bos.workflow.engine.impexp.model.ImportFileInfo;
import kd.bos.workflow.engine.impexp.model.NumberInconsistentBaseData;
import kd.bos.workflow.engine.impl.cmd.model.DeployModelCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

import org.dom4j.Element;

/**
 * 导入经过跨环境迁移后的流程定义数据
 */
public class ImportMigratedProcessCmd extends AbstractImportMigratedDataCmd<DeployModel> {

	public ImportMigratedProcessCmd(List<ImportFileInfo> fileInfos, IDInconsistentBaseData idInconsistentBaseData,
			NumberInconsistentBaseData numberInconsistentBaseData, Set<String> existingProcNumbers) {
		super(fileInfos, idInconsistentBaseData, numberInconsistentBaseData, existingProcNumbers);
	}

	@Override
	protected void importData(CommandContext commandContext) {
		DcBinder binder = DeployModel.getDCBinder();
		DcxmlSerializer serializer = new DcxmlSerializer(binder);
		//反序列化时忽略集合中的PK值
		serializer.setColloctionIgnorePKValue(true);
		DeployModel deployModel = null;
		for(ImportFileInfo fileInfo:this.fileInfos) {
			deployModel = (DeployModel) serializer.deserializeFromString(fileInfo.getContent(), null);
			String procNumber = fileInfo.getProcNumber();
			// The existence check is made before base data import, and its result is passed to
			// DeployModelCmd.
			boolean exist = this.isProcExist(procNumber);

			// Base data is imported before deployment, so the deployed model uses the imported
			// references.
			this.importProcBaseDatas(commandContext, new ModelDeployInfo(deployModel));

			DeployModelCmd cmd = new DeployModelCmd(deployModel, exist, true);
			cmd.execute(commandContext);
		}
	}

	@Override
	protected long getMainResourceId(Element rootElement) {
		// Reads the path Models/wf_model/bpmnxmlid; it returns 0 when the root or any element on
		// the path is missing, and non-numeric text throws NumberFormatException.
		if(rootElement == null) {
			return 0;
		}
		long mainResourceId = 0;
		Element processDefinitions = rootElement.element("Models");
		if(processDefinitions != null) {
			Element procdef = processDefinitions.element("wf_model");
			if(procdef != null) {
				Element resourceId = procdef.element("bpmnxmlid");
				mainResourceId = resourceId == null ? 0: Long.parseLong(resourceId.getText());
			}
		}
		return mainResourceId;
	}
}
