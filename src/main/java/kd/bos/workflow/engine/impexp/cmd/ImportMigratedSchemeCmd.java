/*
 * Rewrites migrated workflow scheme XML so that references to base data whose IDs or numbers
 * differ in the target are replaced, then imports the schemes. handleScheme runs an ID pass and
 * then a number pass. Each pass first deserializes every file to map JSON resource and patch IDs
 * to scheme IDs, then reparses each file with dom4j, edits its Resources, Schemes and
 * Conditionalrules elements, and stores the XML back into the shared fileInfos. importData reads
 * whatever content fileInfos hold at that moment, imports base data per file and finally runs one
 * ImportSchemesCmd for all files.
 */
package kd.bos.workflow.engine.impexp.cmd;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.IDInconsistentBaseData;
import kd.bos.workflow.engine.impexp.model.ImportFileInfo;
import kd.bos.workflow.engine.impexp.model.NumberInconsistentBaseData;
import kd.bos.workflow.engine.impexp.model.ProcBaseDataRefedDataInfo;
import kd.bos.workflow.engine.impl.cmd.management.scheme.ImportSchemesCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 流程导入cmd
 * 
 *
 */
public class ImportMigratedSchemeCmd extends AbstractImportMigratedDataCmd<ExportScheme> {

    /**
     * Target application ID, handed unchanged to ImportSchemesCmd in importData.
     */
    private String appId;

    /**
     * 构造方法
     */
    public ImportMigratedSchemeCmd(List<ImportFileInfo> fileInfos, IDInconsistentBaseData idInconsistentBaseData,
            NumberInconsistentBaseData numberInconsistentBaseData, Set<String> existingProcNumbers, String appId) {
        super(fileInfos, idInconsistentBaseData, numberInconsistentBaseData, existingProcNumbers);
        this.appId = appId;
    }
    
    /**
     * Builds one ImportSchemeParameter per file from the file's current content, which is the
     * rewritten XML once handleScheme has run. It imports that file's process base data, then
     * imports every scheme in a single command within the same command context.
     */
    @Override
    protected void importData(CommandContext commandContext) {
        // 获取流程数据转换模型
        DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
        // Same serializer setup as in both replacement passes, so all of them read the content the
        // same way.
        serializer.setColloctionIgnorePKValue(true);
        
        // Reassigned on each loop pass and used only within that pass.
        ExportScheme exportScheme = null;
        
        // Sized to the file count because exactly one parameter is added per file.
        List<ImportSchemeParameter> parameters = new ArrayList<ImportSchemeParameter>(fileInfos.size());
        
        for (ImportFileInfo fileInfo : fileInfos) {
            ImportSchemeParameter parameter = new ImportSchemeParameter();
            
            parameter.setName(fileInfo.getProcName());
            parameter.setNumber(fileInfo.getProcNumber());
            parameter.setFilename(fileInfo.getFileName());
            // Every file is imported as a new scheme, with validation switched off.
            parameter.setImportType(ImportType.CREATE);
            parameter.setSchemeContent(fileInfo.getContent());
            parameter.setValidate(false);
            
            parameters.add(parameter);
            // The deserialized model is wrapped in a SchemeDeployInfo so that each file's base
            // data are imported before the single scheme import below.
            exportScheme = (ExportScheme) serializer.deserializeFromString(fileInfo.getContent(), null);
            
            // 导入流程数据基础数据
            importProcBaseDatas(commandContext, new SchemeDeployInfo(exportScheme));
        }
        
        // A single call covers all files collected above, so schemes are imported together after
        // every file's base data.
        new ImportSchemesCmd(parameters, appId, true).execute(commandContext);
    }

    
    @Override
    protected long getMainResourceId(Element rootElement) {
        if(rootElement == null){
            return 0;
        }
        long baseResourceId = 0;
        Element processDefinitions = rootElement.element("ProcessDefinitions");
        if (processDefinitions != null) {
            Element procdef = processDefinitions.element("wf_processdefinition");
            if(procdef != null){
                Element resourceId = procdef.element("resourceid");
                baseResourceId = resourceId == null ? 0:Long.parseLong(resourceId.getText());
            }
        }
        return baseResourceId;
    }
    

    /**
     * IDs are replaced before numbers, and each pass reparses fileInfos content, so the number
     * pass works on XML already rewritten by the ID pass.
     */
    @Override
    protected void handleScheme() {
        //1、 替换id
        replaceId();
        //2、替换编码
        replaceNumber();
    }

    /**
     * 解析xml文本，禁止DOCTYPE声明以防外部实体注入
     */
    private static Document parseXml(String content) throws DocumentException, SAXException {
        // Content that carries a DOCTYPE fails to parse here, and both passes turn that failure
        // into an IllegalStateException.
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return reader.read(new StringReader(content));
    }

    /**
     * Number pass: works like replaceId but uses numberInconsistentBaseData and writes new numbers
     * instead of new IDs into proc base data, scheme resources and config scheme conditions.
     */
    private void replaceNumber() {
        //无问题数据跳过
        Map<Long, List<BaseDataInfo>> baseDatas = null;
        Map<Long, List<ProcBaseDataRefedDataInfo>> procBaseDataRefedDatas = null;
        // With no number inconsistency holder, both maps stay null and the check below returns at
        // once.
        if(numberInconsistentBaseData != null){
            baseDatas = numberInconsistentBaseData.getSchemeBaseDatas();
            procBaseDataRefedDatas = numberInconsistentBaseData.getSchemeProcBaseDataRefedDatas();
        }
        if((baseDatas == null || baseDatas.isEmpty()) && (procBaseDataRefedDatas == null || procBaseDataRefedDatas.isEmpty())){
            return;
        }
        try {
            // The scheme ID set serves only to size the two lookup maps below.
            Set<Long> schemeIds = new HashSet<Long>(16);
            if(baseDatas != null){
                schemeIds.addAll(baseDatas.keySet());
            }
            if(procBaseDataRefedDatas != null){
                schemeIds.addAll(procBaseDataRefedDatas.keySet());
            }
            
            // Both maps are filled from every file before any file is edited, so the second loop
            // can resolve resources against schemes from all files. A repeated key keeps the last
            // scheme seen.
            Map<Long,Long> jsonResourceIdToSchemeIdMap = new HashMap<Long, Long>(schemeIds.size());
            Map<Long,Long> jsonPatchIdToSchemeIdMap = new HashMap<Long, Long>(schemeIds.size());
            for (ImportFileInfo fileInfo : fileInfos) {
                String content = fileInfo.getContent();
                // Files without content are skipped here.
                if(content == null){
                    continue;
                }
                // 获取流程数据转换模型
                DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                ExportScheme schemeModel = (ExportScheme) serializer.deserializeFromString(content, null);
                List<DynamicObject> schemes = schemeModel == null ? Collections.emptyList() : schemeModel.getSchemes();
                for (DynamicObject scheme : schemes) {
                    jsonResourceIdToSchemeIdMap.put(scheme.getLong("jsonresourceid"), scheme.getLong("id"));
                    jsonPatchIdToSchemeIdMap.put(scheme.getLong("jsonpatchid"), scheme.getLong("id"));
                }
            }
            
            // Second loop: parse each file, apply the three replacements in order and serialize
            // the document back into the file info.
            for (ImportFileInfo fileInfo : fileInfos) {
                String content = fileInfo.getContent();
                
                Document document = parseXml(content);
                Element rootElement = document.getRootElement();

                // 替换引用基础数据变更编码
                replaceReferedBaseDataNumbersForProcBaseData(rootElement, procBaseDataRefedDatas);
                replaceReferedBaseDataNumbersForSchemeResources(rootElement,
                        baseDatas, jsonResourceIdToSchemeIdMap, jsonPatchIdToSchemeIdMap);
                replaceReferedBaseDataNumbersForConfigScheme(rootElement, baseDatas);
                // 设置替换后的流程数据
                fileInfo.setContent(document.asXML());
            }
        } catch (Exception e) {
            // The first failure stops the remaining files. Files handled before it keep their
            // rewritten content.
            log.error(WfUtils.getExceptionStacktrace(e));
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * 替换引用基础数据变更编码
     *
     * @param rootElement
     * @param procBaseDataRefedDatas
     */
    private void replaceReferedBaseDataNumbersForProcBaseData(Element rootElement,
            Map<Long, List<ProcBaseDataRefedDataInfo>> procBaseDataRefedDatas) {
        // Merges the per-scheme lists into one set, so equal entries (by
        // ProcBaseDataRefedDataInfo's equals and hashCode) are applied once to the whole document,
        // whichever scheme they came from.
        if (procBaseDataRefedDatas == null || procBaseDataRefedDatas.isEmpty()) {
            return;
        }

        Set<ProcBaseDataRefedDataInfo> procBaseDataInfoSet = new HashSet<>(16);
        procBaseDataRefedDatas.values().forEach(list -> procBaseDataInfoSet.addAll(list));
        
        // 无数据直接 返回
        if(procBaseDataInfoSet.isEmpty()){
            return;
        }

        // 替换流程基础数据引用基础数据变更编码
        replaceProcBaseDataRefedDataNumbers(rootElement, new ArrayList<ProcBaseDataRefedDataInfo>(procBaseDataInfoSet));
    }

    /**
     * 替换方案资源中引用基础数据的编码
     *
     * @param rootElement
     * @param baseDatas
     * @param jsonResourceIdToSchemeIdMap 
     * @param jsonPatchIdToSchemeIdMap 
     */
    @SuppressWarnings("unchecked")
    private void replaceReferedBaseDataNumbersForSchemeResources(Element rootElement,
            Map<Long, List<BaseDataInfo>> baseDatas, Map<Long, Long> jsonResourceIdToSchemeIdMap, Map<Long, Long> jsonPatchIdToSchemeIdMap) {
        // 无替换则直接返回
        if (baseDatas == null || baseDatas.isEmpty()) {
            return;
        }

        // 获取方案id与基础数据id、新编码的映射
        Map<Long, Map<Object, String>> schemesIdNewNumberMap = new HashMap<>(16);
        for (Map.Entry<Long, List<BaseDataInfo>> baseDataEntry : baseDatas.entrySet()) {
            Long schemeId = baseDataEntry.getKey();
            List<BaseDataInfo> schemeBaseDatas = baseDataEntry.getValue();

            Map<Object, String> idNewNumberMap = new HashMap<>();
            for (BaseDataInfo schemeBaseData : schemeBaseDatas) {
                if (schemeBaseData.getId() != null) {
                    idNewNumberMap.put(schemeBaseData.getId().toString(), schemeBaseData.getNewNumber());
                }
            }

            schemesIdNewNumberMap.put(schemeId, idNewNumberMap);
        }
        Element resourcesElement = rootElement.element("Resources");
        if (resourcesElement == null) {
            return;
        }
        List<Element> resources = resourcesElement.elements("wf_resource");
        if(resources == null || resources.isEmpty()){
            return;
        }
        
        for (Element resource : resources) {
            Element resourceIdEle = resource.element("id");
            // Resources whose id is missing or non-numeric cannot be matched to a scheme and are
            // skipped.
            if (resourceIdEle == null || !StringUtils.isNumeric(resourceIdEle.getText())) {
                continue;
            }
            long resourceId = Long.parseLong(resourceIdEle.getText());
            
            boolean isBpmnJson = false;
            boolean isPatchJson = false;
            long schemeId = 0;
            
            // The BPMN JSON mapping wins over the patch mapping, and a mapped value of 0 counts as
            // no scheme. For example, resource 900 mapped to scheme 10 sets isBpmnJson and
            // schemeId 10.
            Long schemeId_bpmn = jsonResourceIdToSchemeIdMap.get(resourceId);
            if(schemeId_bpmn != null && schemeId_bpmn != 0){
                isBpmnJson = true;
                // 需要替换,找出对应的方案id
                schemeId = schemeId_bpmn;
            }else {
                Long schemeId_patch = jsonPatchIdToSchemeIdMap.get(resourceId);
                if(schemeId_patch != null && schemeId_patch != 0){
                    isPatchJson = true;
                    // 需要替换,找出对应的方案id
                    schemeId = schemeId_patch;
                }
            }
            // Resources that belong to neither mapping are left untouched.
            if(schemeId == 0){
                continue;
            }

            Map<Object, String> idNewNumberMap = schemesIdNewNumberMap.get(schemeId);

            // Schemes with no number changes keep their resource text as is.
            if (idNewNumberMap == null || idNewNumberMap.isEmpty()) {
                continue;
            }
            Element dataElement = resource.element("data");
            if (dataElement == null) {
                continue;
            }
            String text = dataElement.getText();
            if(WfUtils.isEmpty(text)){
                continue;
            }
            
            // 替换bpmn json中的基础数据
            if(isBpmnJson){
                text = replaceBaseDataNumberForBpmnJson(text, idNewNumberMap);
            }
            
            dataElement.setText(text);
        }
    }
    
    
    /**
     * 处理方案配置的相关信息
     *
     * @param rootElement
     * @param baseDatas
     */
    @SuppressWarnings("unchecked")
    private void replaceReferedBaseDataNumbersForConfigScheme(Element rootElement,
            Map<Long, List<BaseDataInfo>> baseDatas) {
        if (baseDatas == null || baseDatas.isEmpty()) {
            return;
        }
        
        // 获取方案id与基础数据id、新编码的映射
        Map<Long, Map<Object, String>> schemesIdNewNumberMap = new HashMap<>(16);
        // Same scheme-to-(old ID string, new number) mapping as in the scheme resources step.
        for (Map.Entry<Long, List<BaseDataInfo>> baseDataEntry : baseDatas.entrySet()) {
            Long schemeId = baseDataEntry.getKey();
            List<BaseDataInfo> schemeBaseDatas = baseDataEntry.getValue();

            Map<Object, String> idNewNumberMap = new HashMap<>();
            for (BaseDataInfo schemeBaseData : schemeBaseDatas) {
                if (schemeBaseData.getId() != null) {
                    idNewNumberMap.put(schemeBaseData.getId().toString(), schemeBaseData.getNewNumber());
                }
            }

            schemesIdNewNumberMap.put(schemeId, idNewNumberMap);
        }
        
        // Maps a condition ID to the scheme whose conditionid holds it. That condition ID matches
        // a conditional rule's own id.
        Map<Long, Long> condIdToSchemeIdMap = new HashMap<Long, Long>(baseDatas.size());
        Element schemeElement = rootElement.element("Schemes");
        if (schemeElement != null) {
            List<Element> schemes = schemeElement.elements("wf_processdynamicconfig");
            if(schemes != null && !schemes.isEmpty()){
                for (Element scheme : schemes) {
                    String schemeId = scheme.elementText("id");
                    String condId = scheme.elementText("conditionid");
                    
                    // Only pairs where both id and conditionid are numeric are recorded.
                    if(StringUtils.isNumeric(schemeId) && StringUtils.isNumeric(condId) ){
                        condIdToSchemeIdMap.put(Long.valueOf(condId), Long.valueOf(schemeId));
                    }
                }
            }
        }
        Element conditionalrulesElement = rootElement.element("Conditionalrules");
        if (conditionalrulesElement == null) {
            return;
        }
        List<Element> conditionalrules = conditionalrulesElement.elements("wf_conditionalrule");
        for (Element conditionalrule : conditionalrules) {
            Element type = conditionalrule.element("type");
            // Only rules of type configScheme are rewritten in this step.
            if(type != null && "configScheme".equals(type.getText())){
                
                Element condIdElement = conditionalrule.element("id");
                if (condIdElement == null || !StringUtils.isNumeric(condIdElement.getText())) {
                    continue;
                }
                Long condId = Long.parseLong(condIdElement.getText());
                
                Long schemeId = condIdToSchemeIdMap.get(condId);
                // Rules whose condition ID is not linked to a scheme, or is linked to 0, are
                // skipped.
                if (schemeId == null || schemeId == 0) {
                    continue;
                }
                Map<Object, String> idNewNumberMap = schemesIdNewNumberMap.get(schemeId);

                replaceConditonRulesBaseDataNumber(conditionalrule,idNewNumberMap);
            }
        }
    }


    /**
     * ID pass: same layout as replaceNumber, but driven by idInconsistentBaseData, and each
     * replacement maps old base data IDs to new IDs.
     */
    private void replaceId() {
        
        //无问题数据跳过
        Map<Long, List<BaseDataInfo>> baseDatas = null;
        Map<Long, List<ProcBaseDataRefedDataInfo>> procBaseDataRefedDatas = null;
        // With no ID inconsistency holder, both maps stay null and the check below returns at
        // once.
        if(idInconsistentBaseData != null){
            baseDatas = idInconsistentBaseData.getSchemeBaseDatas();
            procBaseDataRefedDatas = idInconsistentBaseData.getSchemeProcBaseDataRefedDatas();
        }
        if((baseDatas == null || baseDatas.isEmpty()) && (procBaseDataRefedDatas == null || procBaseDataRefedDatas.isEmpty())){
            return;
        }
        try {
            Set<Long> schemeIds = new HashSet<Long>(16);
            if(baseDatas != null){
                schemeIds.addAll(baseDatas.keySet());
            }
            if(procBaseDataRefedDatas != null){
                schemeIds.addAll(procBaseDataRefedDatas.keySet());
            }
            
            Map<Long,Long> jsonResourceIdToSchemeIdMap = new HashMap<Long, Long>(schemeIds.size());
            Map<Long,Long> jsonPatchIdToSchemeIdMap = new HashMap<Long, Long>(schemeIds.size());
            // Builds the same all-files resource and patch lookup maps as the number pass,
            // skipping files without content.
            for (ImportFileInfo fileInfo : fileInfos) {
                String content = fileInfo.getContent();
                if(content == null){
                    continue;
                }
                // 获取流程数据转换模型
                DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                ExportScheme schemeModel = (ExportScheme) serializer.deserializeFromString(content, null);
                List<DynamicObject> schemes = schemeModel == null ? Collections.emptyList() : schemeModel.getSchemes();
                for (DynamicObject scheme : schemes) {
                    jsonResourceIdToSchemeIdMap.put(scheme.getLong("jsonresourceid"), scheme.getLong("id"));
                    jsonPatchIdToSchemeIdMap.put(scheme.getLong("jsonpatchid"), scheme.getLong("id"));
                }
            }
            
           
            
            // Each file is parsed, rewritten and stored back. The number pass later reparses this
            // output.
            for (ImportFileInfo fileInfo : fileInfos) {
                String content = fileInfo.getContent();
                
                Document document = parseXml(content);
                Element rootElement = document.getRootElement();

                // 替换引用基础数据变更主键
                replaceReferedBaseDataIdsForProcBaseData(rootElement, procBaseDataRefedDatas);
                replaceReferedBaseDataIdsForSchemeResources(rootElement,
                        baseDatas, jsonResourceIdToSchemeIdMap, jsonPatchIdToSchemeIdMap );
                replaceReferedBaseDataIdsForConfigScheme(rootElement, baseDatas);
                // 设置替换后的流程数据
                fileInfo.setContent(document.asXML());
            }
        } catch (Exception e) {
            // The first failure stops the remaining files. Files already rewritten keep their new
            // content.
            log.error(WfUtils.getExceptionStacktrace(e));
            throw new IllegalStateException(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void replaceReferedBaseDataIdsForConfigScheme(Element rootElement, Map<Long, List<BaseDataInfo>> baseDatas) {
        if(rootElement == null){
            return;
        }
        // 无替换数据直接返回
        if (baseDatas == null || baseDatas.isEmpty()) {
            return;
        }
        
        // Filled while walking Schemes and then used to find the scheme of each conditional rule.
        Map<Long, Long> condIdToSchemeIdMap = new HashMap<Long, Long>(baseDatas.size());
        Element schemeElement = rootElement.element("Schemes");
        if (schemeElement != null) {
            List<Element> schemes = schemeElement.elements("wf_processdynamicconfig");
            if(schemes != null && !schemes.isEmpty()){
                for (Element scheme : schemes) {
                    Element schemeId = scheme.element("id");
                    if(schemeId == null ||  !StringUtils.isNumeric(schemeId.getText())){
                        continue;
                    }
                    Long schemeIdValue = Long.parseLong(schemeId.getText());
                    Element conditionId = scheme.element("conditionid");
                    if(conditionId != null && StringUtils.isNumeric(conditionId.getText())){
                        // The condition link is recorded before the expression checks, so a scheme
                        // with no conditionexpression still links its conditional rule.
                        condIdToSchemeIdMap.put(Long.valueOf(conditionId.getText()), schemeIdValue);
                    }
                    
                    Element conditionElement = scheme.element("conditionexpression");
                    if(conditionElement == null){
                        continue;
                    }
                    String conditionText = conditionElement.getText();
                    if(StringUtils.isEmpty(conditionText)){
                        continue;
                    }
                    
                    // Only schemes that have ID changes have their expression rewritten.
                    List<BaseDataInfo> baseDataInfos = baseDatas.get(schemeIdValue);
                    if (baseDataInfos == null || baseDataInfos.isEmpty()) {
                        continue;
                    }
                    // Each replaceId call works on the output of the previous one, in list order.
                    for (BaseDataInfo info : baseDataInfos) {
                        Object id = info.getId();
                        Object newId = info.getNewId();
                        // Entries missing either the old or the new ID are skipped.
                        if (id == null || newId == null) {
                            continue;
                        }
                        conditionText = replaceId(conditionText, id, newId);
                    }
                    conditionElement.setText(conditionText);
                }
            }
        }
        Element conditionalRuleElement = rootElement.element("Conditionalrules");
        if(conditionalRuleElement == null){
            return ;
        }
        List<Element> conditionElements = conditionalRuleElement.elements("wf_conditionalrule");
        if(conditionElements == null || conditionElements.isEmpty()){
            return;
        }
        for (Element conditionElement : conditionElements) {
            
            Element type = conditionElement.element("type");
            // Only configScheme rules are handled. Other rule types keep their text.
            if(type == null || !"configScheme".equals(type.getText())){
                continue;
            }

            //方案
            Element condIdElement = conditionElement.element("id");
            if(condIdElement == null || !StringUtils.isNumeric(condIdElement.getText())){
                continue;
            }
            Long condId = Long.parseLong(condIdElement.getText());
            Long schemeId = condIdToSchemeIdMap.get(condId);
            // Rule IDs not recorded as a conditionid, or recorded with scheme 0, are skipped.
            if(schemeId == null || schemeId == 0){
                continue;
            }
            List<BaseDataInfo> baseDataInfos = baseDatas.get(schemeId);
            if (baseDataInfos == null || baseDataInfos.isEmpty()) {
                continue;
            }

            
            Element expression = conditionElement.element("expression");
            if (expression != null) {
                String text = expression.getText();
                if(WfUtils.isNotEmpty(text)){
                    
                    for (BaseDataInfo info : baseDataInfos) {
                        Object oldId = info.getId();
                        Object newId = info.getNewId();
                        if(oldId == null || newId == null){
                            continue;
                        }
                        text = replaceId(text, oldId, newId);
                    }
                }
                // Empty text is written back as read.
                expression.setText(text);
            }
            Element entryentityElement = conditionElement.element("entryentity");
            if(entryentityElement == null){
                continue;
            }
            // Values sit in entryentity children nested inside the rule's own entryentity element.
            List<Element> entryentity = entryentityElement.elements("entryentity");
            for (Element element : entryentity) {
                Element entity = element.element("value");
                if(entity == null){
                    continue;
                }
                String text = entity.getText();
                if(WfUtils.isNotEmpty(text)){
                    
                    for (BaseDataInfo info : baseDataInfos) {
                        Object oldId = info.getId();
                        Object newId = info.getNewId();
                        if(oldId == null || newId == null){
                            continue;
                        }
                        text = replaceId(text, oldId, newId);
                    }
                    
                }
                // Each value is rewritten with the same scheme's pairs as the expression above.
                entity.setText(text);
            }
            
        }
        
    }


    /**
     * 替换引用基础数据的主键
     *
     * @param rootElement
     * @param procBaseDataRefedDatas
     */
    private void replaceReferedBaseDataIdsForProcBaseData(Element rootElement,
            Map<Long, List<ProcBaseDataRefedDataInfo>> procBaseDataRefedDatas) throws DocumentException {
        // 无替换数据直接返回
        if (procBaseDataRefedDatas == null || procBaseDataRefedDatas.isEmpty()) {
            return;
        }
        Set<ProcBaseDataRefedDataInfo> procBaseDataInfoSet = new HashSet<>(16);
        procBaseDataRefedDatas.values().forEach(list -> procBaseDataInfoSet.addAll(list));
        // 无数据直接 返回
        if(procBaseDataInfoSet.isEmpty()){
            return;
        }

        // 替换流程基础数据引用基础数据变更主键
        replaceProcBaseDataRefedDataIds(rootElement, new ArrayList<ProcBaseDataRefedDataInfo>(procBaseDataInfoSet));
    }

    /**
     * Finds the scheme of each wf_resource through either lookup map and applies that scheme's
     * old-to-new ID pairs to the resource data text. Unlike the number pass, BPMN JSON and patch
     * resources are handled alike here, and a mapped value of 0 gets no special treatment.
     */
    private void replaceReferedBaseDataIdsForSchemeResources(Element rootElement,
            Map<Long, List<BaseDataInfo>> baseDatas,Map<Long, Long> jsonResourceIdToSchemeIdMap,Map<Long, Long> jsonPatchIdToSchemeIdMap) {
        if(rootElement == null){
            return;
        }
        // 如果没有资源，无需替换
        if(rootElement.element("Resources") == null){
            return;
        }
        // 无替换数据直接返回
        if(baseDatas == null || baseDatas.isEmpty()){
            return;
        }
        List<Element> elements = rootElement.element("Resources").elements("wf_resource");
        for (Element resource : elements) {
            Element dataElement = resource.element("data");
            if(dataElement == null){
                continue;
            }
            String text = dataElement.getText();
            if(WfUtils.isEmpty(text)){
                continue;
            }
            // 根据资源id找出对应的方案id
            Element idElement = resource.element("id");
            // Resources without a numeric id cannot be resolved and are skipped.
            if(idElement == null || !StringUtils.isNumeric(idElement.getText())){
                continue;
            }
            long resourceId = Long.parseLong(idElement.getText());
            Long jsonResourceSchemeId = jsonResourceIdToSchemeIdMap.get(resourceId);
            Long jsonResourcePatchId = jsonPatchIdToSchemeIdMap.get(resourceId);
            // Resources unknown to both maps belong to no scheme in the import and keep their
            // text.
            if(jsonResourcePatchId == null && jsonResourceSchemeId==null){
                continue;
            }
            // The BPMN JSON mapping takes priority. For example, resource 700 present only in the
            // patch map as scheme 12 resolves to 12.
            long schemeId = jsonResourceSchemeId != null ? jsonResourceSchemeId : jsonResourcePatchId;
            List<BaseDataInfo> baseDataInfos = baseDatas.get(schemeId);
            
            // Schemes without ID changes are skipped.
            if (baseDataInfos == null || baseDataInfos.isEmpty()) {
                continue;
            }
            // Pairs are applied one after another, each replaceId call working on the previous
            // result. Pairs missing either ID are skipped.
            for (BaseDataInfo info : baseDataInfos) {
                Object id = info.getId();
                Object newId = info.getNewId();
                if(id == null || newId == null){
                    continue;
                }
                text = replaceId(text, id, newId);
            }
            dataElement.setText(text);
        }
    }


}
