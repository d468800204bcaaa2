/*
 * Imports migrated process template files: each file's content is deserialized into an export
 * model, and the files are ordered so that a parent template comes before its children. Then, for
 * each template in that order, its base data is imported and the model is passed to
 * ImportProcTemplateCmd in the same command context. getMainResourceId reads the resource id of
 * the first template element from an exported XML tree.
 */
package kd.bos.workflow.engine.impexp.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.impexp.model.IDInconsistentBaseData;
import kd.bos.workflow.engine.impexp.model.ImportFileInfo;
import kd.bos.workflow.engine.impexp.model.NumberInconsistentBaseData;
import kd.bos.workflow.engine.impl.cmd.proctpl.ImportProcTemplateCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

import org.dom4j.Element;

public class ImportMigratedProcessTemplateCmd extends AbstractImportMigratedDataCmd<ProcTemplateExportModel> {
    /**
     * 创建导入工作流的命令对象
     *
     * @param fileInfos 需要导入的文件信息列表
     * @param idInconsistentBaseData 基础资料使用不一致列表
     * @param numberInconsistentBaseData 基础资料与原环境不一致列表
     * @param existingProcNumbers 已经存在这个平台中的流程编号集合
     */
    public ImportMigratedProcessTemplateCmd(List<ImportFileInfo> fileInfos, IDInconsistentBaseData idInconsistentBaseData, NumberInconsistentBaseData numberInconsistentBaseData,
                                            Set<String> existingProcNumbers) {

        super(fileInfos, idInconsistentBaseData, numberInconsistentBaseData, existingProcNumbers);
    }

    @Override
    protected void importData(CommandContext commandContext) {
        ProcTemplateExportModel exportModel = null;
        AbstractDeployInfo deployInfo = null;
        // 模板按照父子关系排序
        List<ProcTplImportFileInfo> infos = getReorderedFileInfos();
        for(ProcTplImportFileInfo info : infos){
            String procNumber = info.getProcNumber();
            exportModel = info.getExportModel();
            // The existence flag is taken before anything for this file is imported and is passed
            // as the second constructor argument of the template command.
            boolean exist = isProcExist(procNumber);
            // import base data
            deployInfo = new TemplateDeployInfo(exportModel);
            // Base data for this template is imported before the template command runs, so that
            // step is done when the template is created.
            importProcBaseDatas(commandContext, deployInfo);
            // import proc
            new ImportProcTemplateCmd(exportModel, exist, Boolean.FALSE, true).execute(commandContext);
        }
    }

    /**
     * 获取重排序后的导入文件信息集合
     *
     * @return 重排序后的导入文件信息集合
     */
    private List<ProcTplImportFileInfo> getReorderedFileInfos() {
        int size = fileInfos.size();
        DcBinder binder = ProcTemplateExportModel.getDCBinder();
        DcxmlSerializer serializer = new DcxmlSerializer(binder);
        serializer.setColloctionIgnorePKValue(true);
        List<ProcTplImportFileInfo> infos = new ArrayList<>(size);
        ProcTemplateExportModel exportModel = null;
        ProcTplImportFileInfo procTplFileInfo = null;
        Map<Long, ProcTplImportFileInfo> infoMap = new HashMap<>(size);
        Map<Long,List<Long>> tplMap = new HashMap<>(size);
        for(ImportFileInfo info : fileInfos){
            // Every file is deserialized with the one serializer built above, so the
            // ignore-primary-key setting applies to all of them.
            exportModel = (ProcTemplateExportModel)serializer.deserializeFromString(info.getContent(), null);
            procTplFileInfo = new ProcTplImportFileInfo(exportModel, info);
            List<DynamicObject> templates = exportModel.getTemplates();
            //只有一条数据的时候，取父子关系
            DynamicObject template = templates.get(0);
            long templateId = template.getLong("id");
            long parentId = template.getLong("parent_id");
            // If two files share a template id, the later file replaces the earlier one in
            // infoMap, so only one of them is imported.
            infoMap.put(templateId, procTplFileInfo);
            List<Long> children = tplMap.get(parentId);
            if(children == null){
                children = new ArrayList<>();
                tplMap.put(parentId, children);
            }
            children.add(templateId);
        }
        // 排序模板
        List<Long> orderedTplIds = new ArrayList<>(size);
        // Parent ids without a file in this import, such as 0 or a parent outside this import,
        // are the roots.
        List<Long> tplIds = new ArrayList<>();
        // Example: files A (id 10, parent 0), B (id 20, parent 10) and C (id 30, parent 99) give
        // tplMap {0:[10], 10:[20], 99:[30]}. The roots are 0 and 99, so the order is 0,10,20 and
        // 99,30. Roots are visited in HashMap order, not file order.
        for(Long parentTplId : tplMap.keySet()){
            if(!infoMap.containsKey(parentTplId)){
                tplIds.add(parentTplId);
            }
        }
        for(Long tplId : tplIds){
            addChildren(tplId, orderedTplIds, tplMap);
        }
        // Root ids have no file, so the null check drops them and leaves only real templates.
        for(Long tplId : orderedTplIds){
            ProcTplImportFileInfo info = infoMap.get(tplId);
            if(info != null){
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * 向按父子关系排序的模板Id集合中添加子模板的Id
     *
     * @param tplId 模板Id
     * @param orderedTplIds 排序后的模板Id集合
     * @param tplMap 模版集合<父模板Id, 子模板Id集合>
     */
    private void addChildren(Long tplId, List<Long> orderedTplIds, Map<Long,List<Long>> tplMap) {
        // Ids already in the list are skipped, but their children are still visited. Templates
        // that form a cycle have no root and never reach this method.
        if(!orderedTplIds.contains(tplId)){
            orderedTplIds.add(tplId);
        }
        List<Long> children = tplMap.get(tplId);
        if(children != null && !children.isEmpty()){
            for(Long id : children){
                addChildren(id, orderedTplIds, tplMap);
            }
        }
    }

    /**
     * 流程导入文件信息
     */
    private static class ProcTplImportFileInfo extends ImportFileInfo{
        private ProcTemplateExportModel exportModel;


        /**
         * Only the process number is carried over from the source file info, together with the
         * deserialized model.
         */
        protected ProcTplImportFileInfo(ProcTemplateExportModel exportModel, ImportFileInfo fileInfo) {
            this.exportModel = exportModel;
            this.setProcNumber(fileInfo.getProcNumber());
        }

        protected ProcTemplateExportModel getExportModel() {
            return exportModel;
        }
    }

    @Override
    protected long getMainResourceId(Element rootElement) {
        if(rootElement == null){
            return 0L;
        }
        long mainResourceId = 0L;
        // dom4j element() returns the first child with that name, so only the first
        // wf_proctemplate is read. A missing element at any level yields 0.
        Element processDefinitions = rootElement.element("Templates");
        if(processDefinitions != null){
            Element procdef = processDefinitions.element("wf_proctemplate");
            if(procdef != null){
                Element resourceId = procdef.element("resourceid");
                // Long.parseLong throws NumberFormatException if the text is not a plain decimal
                // number, for example when it has surrounding whitespace.
                mainResourceId = resourceId == null ? 0L : Long.parseLong(resourceId.getText());
            }
        }
        return mainResourceId;
    }
}
