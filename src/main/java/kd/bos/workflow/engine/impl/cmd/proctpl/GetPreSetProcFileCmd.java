/*
 * Builds preset-process export files for a workflow process template and/or model: one main file
 * with zh_CN text and one file per requested language. execute loads the template and model
 * through the command context, gathers each one's category plus its parent, and loads the linked
 * wf_resource record. It then clones every record, narrows its multilanguagetext to a single
 * locale, and serializes the set through PreSetProcExportModel.toDeployFile. Each language file
 * then passes through a dom4j step that keeps only whitelisted child tags. When both ids resolve,
 * the model is read second, so its number and resource id replace the template's.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import com.alibaba.fastjson.JSONObject;
import com.tongtech.backport.java.util.Arrays;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.bpmn.model.deploy.PreSetProcExportModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Serializable, but the command context is transient and is only assigned inside execute, so
 * helpers that read it must run after that assignment.
 */
public class GetPreSetProcFileCmd implements Serializable, Command<Map<String, DeployFile>> {

    private Log logger = LogFactory.getLog(GetPreSetProcFileCmd.class);

    /**
     * Read by getProcTemplateCategory to reach the category manager; null until execute stores the
     * context passed in.
     */
    private transient CommandContext commandContext;
    private Long templateId;
    private Long modelId;

    /**
     * When true, execute adds the main .wf file to the result under the key "main".
     */
    private boolean withMainResource;
    /**
     * Each locale id here yields one .wfx file keyed by that id; a null or empty list yields no
     * language files.
     */
    private List<String> langList;

    private final String MAIN_SUFFIX = ".wf";
    /**
     * Language files are named prefix.lang.wfx, e.g. number "P01" with lang "en_US" gives
     * "P01.en_US.wfx", while the main file is "P01.wf".
     */
    private final String MUTILANG_SUFFIX = ".wfx";

    public GetPreSetProcFileCmd(Long templateId, Long modelId,
            boolean withMainResource, List<String> langList) {
        this.templateId = templateId;
        this.modelId = modelId;
        this.withMainResource = withMainResource;
        this.langList = langList;
    }

    @Override
    public Map<String, DeployFile> execute(CommandContext commandContext) {
        // 入参校验
        Map<String, DeployFile> resDeployFiles = new HashMap<>(2);
        // With neither id set (null or 0 both count as unset) there is nothing to export, so an
        // empty map is returned.
        if ((templateId == null || templateId == 0) && (modelId == null || modelId == 0)) {
            return resDeployFiles;
        }

        // Stored before any helper runs, because getProcTemplateCategory reads the field rather
        // than taking the context as a parameter.
        this.commandContext = commandContext;
        // Neither the main file nor any language file was requested, so nothing is loaded.
        if (!withMainResource && (langList == null || langList.size() == 0)) {
            return resDeployFiles;
        }
        // 加载资源
        String fileNamePrefix = "";
        Long resourceId = null;
        ProcTemplateEntity template = null;
        ModelEntity model = null;
        List<DynamicObject> tplCategoryList = null;
        List<DynamicObject> modelCategoryList = null;
        // The template is read first; if a model is also found below, its number and resourceId
        // overwrite these values, so the file name and resource follow the model.
        if (templateId != null && templateId != 0) {
            template = commandContext.getProcTemplateEntityManager().findById(templateId);
            if (template != null) {
                fileNamePrefix = template.getNumber();
                resourceId = template.getResourceId();
                tplCategoryList = getProcTemplateCategory(template.getDynamicObject());
            }
        }

        if (modelId != null && modelId != 0) {
            model = commandContext.getModelEntityManager().findById(modelId);
            if (model != null) {
                fileNamePrefix = model.getNumber();
                resourceId = model.getResourceId();
                modelCategoryList = getModelCategory(model.getDynamicObject());
            }
        }

        // Reached with no resource id when neither record was found or the found record has none;
        // the result is then empty.
        if (resourceId == null || resourceId == 0) {
            return resDeployFiles;
        }
        // Records are cloned before editing so the same loaded objects can be reused unchanged for
        // the main file and for every language file.
        CloneUtils cloneUtils = new CloneUtils(true, false);
        DynamicObject resource = BusinessDataReader.loadSingle(resourceId,
                EntityMetadataCache.getDataEntityType("wf_resource"), false);
        if (resource == null) {
            return resDeployFiles;
        }

        // Main file: every record keeps only its zh_CN multilanguagetext entry.
        if (withMainResource) {
            PreSetProcExportModel mainDeploy = new PreSetProcExportModel();
            if (model != null) {
                DynamicObject newModel = (DynamicObject) cloneUtils.clone(model.getDynamicObject());
                newModel.set("multilanguagetext",
                        getLangStrFromLocalString(
                                (LocaleDynamicObjectCollection) model.getDynamicObject().get("multilanguagetext"),
                                "zh_CN"));
                mainDeploy.getModels().add(newModel);
            }
            if (template != null) {
                DynamicObject newTemplate = (DynamicObject) cloneUtils.clone(template.getDynamicObject());
                newTemplate
                        .set("multilanguagetext",
                                getLangStrFromLocalString((LocaleDynamicObjectCollection) template.getDynamicObject().get("multilanguagetext"),
                                "zh_CN"));
                mainDeploy.getTemplates().add(newTemplate);
            }
            // Model categories are added before template categories, and both go into the same
            // categories list of the export model.
            if (modelCategoryList != null && modelCategoryList.size() > 0) {
                List<DynamicObject> newCategoryList = new ArrayList<>(2);
                for (DynamicObject category : modelCategoryList) {
                    DynamicObject newCategory = (DynamicObject) cloneUtils.clone(category);
                    newCategory
                            .set("multilanguagetext",
                                    getLangStrFromLocalString(
                                            (LocaleDynamicObjectCollection) category.get("multilanguagetext"),
                                            "zh_CN"));
                    newCategoryList.add(newCategory);
                }
                mainDeploy.getCategories().addAll(newCategoryList);
            }
            if (tplCategoryList != null && tplCategoryList.size() > 0) {
                List<DynamicObject> newCategoryList = new ArrayList<>(2);                
                for (DynamicObject category : tplCategoryList) {
                    DynamicObject newCategory = (DynamicObject) cloneUtils.clone(category);
                    newCategory
                            .set("multilanguagetext",
                                    getLangStrFromLocalString(
                                            (LocaleDynamicObjectCollection) category.get("multilanguagetext"),
                                            "zh_CN"));
                    newCategoryList.add(newCategory);
                }
                mainDeploy.getCategories().addAll(newCategoryList);
            }
            if (resource != null) {
                DynamicObject newResource = (DynamicObject) cloneUtils.clone(resource);
                // The main resource drops its multi-language content; each language file carries
                // the content for its own locale instead.
                newResource.set("content", null);
                newResource
                        .set("multilanguagetext",
                                getLangStrFromLocalString(
                                        (LocaleDynamicObjectCollection) newResource.get("multilanguagetext"),
                                        "zh_CN"));
                mainDeploy.getResources().add(newResource);
                // The version is the modifyTimeStamp field of the resource's data JSON, or an
                // empty string when that JSON cannot be parsed.
                mainDeploy.setResourceVersion(getVersionFromResource(newResource.getString("data")));
            }
            DeployFile deployFile = mainDeploy.toDeployFile(fileNamePrefix + MAIN_SUFFIX);
            resDeployFiles.put("main", deployFile);
        }

        if (langList != null && langList.size() != 0) {
            for (String lang : langList) {
                // A fresh export model per language keeps each file limited to that locale's
                // records and text.
                PreSetProcExportModel mutiLangDeploy = new PreSetProcExportModel();
                if (model != null) {
                    DynamicObject newModel = (DynamicObject) cloneUtils.clone(model.getDynamicObject());
                    newModel
                            .set("multilanguagetext",
                                    getLangStrFromLocalString(
                                            (LocaleDynamicObjectCollection) model.getDynamicObject()
                                                    .get("multilanguagetext"), lang));
                    mutiLangDeploy.getModels().add(newModel);
                }
                if (template != null) {
                    DynamicObject newTemplate = (DynamicObject) cloneUtils.clone(template.getDynamicObject());
                    newTemplate.set("multilanguagetext", getLangStrFromLocalString(
                                            (LocaleDynamicObjectCollection) template.getDynamicObject()
                                                    .get("multilanguagetext"), lang));
                    mutiLangDeploy.getTemplates().add(newTemplate);
                }
                if (modelCategoryList != null && modelCategoryList.size() > 0) {
                    List<DynamicObject> newCategoryList = new ArrayList<>(2);
                    for (DynamicObject category : modelCategoryList) {
                        DynamicObject newCategory = (DynamicObject) cloneUtils.clone(category);
                        newCategory
                                .set("multilanguagetext",
                                        getLangStrFromLocalString((LocaleDynamicObjectCollection) newCategory.get("multilanguagetext"), lang));
                        newCategoryList.add(newCategory);
                    }
                    mutiLangDeploy.getCategories().addAll(newCategoryList);
                }
                if (tplCategoryList != null && tplCategoryList.size() > 0) {
                    List<DynamicObject> newCategoryList = new ArrayList<>(2);
                    for (DynamicObject category : tplCategoryList) {
                        DynamicObject newCategory = (DynamicObject) cloneUtils.clone(category);
                        newCategory
                                .set("multilanguagetext",
                                        getLangStrFromLocalString((LocaleDynamicObjectCollection) newCategory.get("multilanguagetext"), lang));
                        newCategoryList.add(newCategory);
                    }
                    mutiLangDeploy.getCategories().addAll(newCategoryList);
                }
                if (resource != null) {
                // Only this locale's content is copied into a new LocaleString, so the file holds
                // one language; data and currentlanguage are cleared on the clone.
                ILocaleString content = resource.getLocaleString("content");
                String mutiLangContent = content.get(lang);
                DynamicObject newMutiLangResource = (DynamicObject) cloneUtils.clone(resource);
                newMutiLangResource.set("data", null);
                newMutiLangResource.set("currentlanguage", null);
                ILocaleString newContent = new LocaleString();
                newContent.put(lang, mutiLangContent);
                newMutiLangResource.set("content", newContent);
                mutiLangDeploy.getResources().add(newMutiLangResource);
                // Reads data from the loaded resource rather than the clone, because the clone's
                // data was set to null just above.
                mutiLangDeploy.setResourceVersion(getVersionFromResource(resource.getString("data")));
                }
                DeployFile mutiLangDeployFile = mutiLangDeploy.toDeployFile(
                        String.format("%s.%s%s", fileNamePrefix, lang, MUTILANG_SUFFIX));
                // Language files are pruned after serialization so each record keeps only its id,
                // its multilanguagetext and, for categories, the parent reference.
                mutiLangDeployFile
                        .setFileContent(removeExtraPropForMultiLangFile(mutiLangDeployFile.getFileContent()));
                // Keyed by the locale id; a locale listed twice rebuilds the same file and
                // replaces the earlier entry.
                resDeployFiles.put(lang, mutiLangDeployFile);
            }
        }
        return resDeployFiles;
    }
    
    /**
     * Returns the model's process category and, when that category is a leaf, its parent, loaded
     * as wf_processcagetory records. Without a categoryid on the model, id 0 is looked up. A load
     * that does not return exactly one record is logged as a warning and adds nothing.
     */
    private List<DynamicObject> getModelCategory(DynamicObject model) {
        List<DynamicObject> categoryList = new ArrayList<>(2);
        // 流程定义类别
        Long categoryid = 0L;
        DynamicObject category = (DynamicObject) model.get("categoryid");
        if (category != null) {
            categoryid = category.getLong("id");
        }
        // 流程定义父类别
        Long parentCategoryid = 0L;
        DynamicObject categories[] = BusinessDataReader.load(
                new Long[] {categoryid}, EntityMetadataCache.getDataEntityType("wf_processcagetory"),
                false);
        if (categories != null && categories.length == 1) {
            categoryList.add(categories[0]);
            // The parent id is only taken from a leaf category; for a non-leaf category
            // parentCategoryid stays 0.
            if (categories[0].getBoolean("isleaf"))
                parentCategoryid = categories[0].getLong("parentid");
        } else {
            logger.warn("读取流程子类别信息异常");
        }
        if (WfUtils.isNotEmpty(parentCategoryid)) {
            categories = BusinessDataReader.load(new Long[] {parentCategoryid},
                    EntityMetadataCache.getDataEntityType("wf_processcagetory"),
                    false);
            if (categories != null && categories.length == 1) {
                categoryList.add(categories[0]);
            } else {
                logger.warn("读取流程父类别信息异常");
            }
        }
        return categoryList;
    }

    /**
     * Returns the template's category and, if it has one, that category's parent, both read
     * through the command context's template category manager. A template with no category gives
     * an empty list, logged at debug level.
     */
    private List<DynamicObject> getProcTemplateCategory(DynamicObject template) {
        List<DynamicObject> categoryList = new ArrayList<>(2);
        DynamicObject category = template.getDynamicObject("category");
        if (category == null) {
            logger.debug(String.format("%s no category.", template.getPkValue()));
            return categoryList;
        }
        // 处理流程设计模板子级类别
        ProcTemplateCategoryEntityManager categoryManager = commandContext.getProcTemplateCategoryEntityManager();
        ProcTemplateCategoryEntity procTplCategory = categoryManager.findById((Long)category.getPkValue());
        categoryList.add(procTplCategory.getDynamicObject());
        // A category without a parent id ends the list after the child entry.
        if (WfUtils.isEmpty(procTplCategory.getParentId())) {
            return categoryList;
        }
        ProcTemplateCategoryEntity parentCategory = categoryManager.findById(procTplCategory.getParentId());
        if (parentCategory != null) {
            categoryList.add(parentCategory.getDynamicObject());
        }

        return categoryList;
    }

    /**
     * Narrows a multilanguagetext collection to one locale: returns the input unchanged when it is
     * null or lang is empty, otherwise a new collection holding the first entry whose localeid
     * equals lang. E.g. entries zh_CN and en_US with lang en_US give a collection with just the
     * en_US entry; no match gives an empty collection.
     */
    private LocaleDynamicObjectCollection getLangStrFromLocalString(LocaleDynamicObjectCollection dynCollection,
            String lang) {
        if (dynCollection == null || StringUtils.isEmpty(lang)) {
            return dynCollection;
        }

        LocaleDynamicObjectCollection newDynamicCollection = new LocaleDynamicObjectCollection();
        for (DynamicObject object : dynCollection) {
            // The entry object itself is added, not a copy, and the break keeps at most one entry
            // per locale.
            if (lang.equals(object.get("localeid"))) {
                newDynamicCollection.add(object);
                break;
            }
        }
        return newDynamicCollection;
    }

    /**
     * Any parse failure is caught and turned into an empty string; valid JSON without
     * modifyTimeStamp yields null from getString.
     */
    private String getVersionFromResource(String jsonStr) {
        try {
            JSONObject json = JSONObject.parseObject(jsonStr);
            return json.getString("modifyTimeStamp");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Parses the serialized language file with dom4j, prunes each known record section, and writes
     * it back as UTF-8 with newlines. Null or empty content is returned as is, and any exception
     * is logged with the original content returned, so a failed prune still yields a usable file.
     */
    private String removeExtraPropForMultiLangFile(String content) {
        if (StringUtils.isEmpty(content)) {
            return content;
        }
        try {
            SAXReader reader = new SAXReader();
            // 禁止解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(new StringReader(content));
            if (document == null) {
                return content;
            }
            Element root = document.getRootElement();
            if (root == null) {
                return content;
            }
            // Whitelists per section: models, templates and resources keep multilanguagetext and
            // id; process categories also keep parentid and template categories keep parent_id.
            removeTag(root.element("Models"), "wf_model", Arrays.asList(new String[]{"multilanguagetext", "id"}));
            removeTag(root.element("Templates"), "wf_proctemplate", Arrays.asList(new String[]{"multilanguagetext", "id"}));
            removeTag(root.element("Resources"), "wf_resource", Arrays.asList(new String[]{"multilanguagetext", "id"}));
            // Both category kinds share the Categories element and are told apart by their tag
            // name, so the section is pruned twice.
            removeTag(root.element("Categories"), "wf_processcagetory", Arrays.asList(new String[]{"multilanguagetext", "id", "parentid"}));
            removeTag(root.element("Categories"), "wf_proctemplatecategory", Arrays.asList(new String[]{"multilanguagetext", "id", "parent_id"}));

            // Compact format trims text and adds no padding, but with newlines on, each element
            // still starts on its own line; the XML declaration is kept.
            OutputFormat format = OutputFormat.createCompactFormat();
            format.setSuppressDeclaration(false);
            format.setEncoding("UTF-8");
            format.setIndentSize(2);
            format.setNewlines(true);
            format.setTrimText(true);
            format.setPadText(false);

            StringWriter stringWriter = new StringWriter();
            XMLWriter writer = new XMLWriter(stringWriter, format);
            writer.write(document);
            writer.close();
            return stringWriter.toString();
        } catch (Exception e) {
            logger.error("多语言文件xml优化出错：", e);
        }
        return content;
    }

    /**
     * For every element named attrName directly under rootElement, detaches each child whose tag
     * name is not in whitelist. A null rootElement or empty attrName does nothing, and a null
     * whitelist is treated as empty, which removes all children of the matched elements.
     */
    private void removeTag(Element rootElement, String attrName, List<String> whitelist) {
        if (rootElement == null || StringUtils.isEmpty(attrName)) {
            return;
        }
        if (whitelist == null) {
            whitelist = Collections.EMPTY_LIST;
        }
        List<Element> elements = rootElement.elements(attrName);
        if (elements == null || elements.isEmpty()) {
            return;
        }
        // Only direct children of each matched element are checked; tags nested deeper stay or go
        // with their kept or removed parent.
        for (Element element : elements) {
            List<Element> subElements = element.elements();
            if (subElements == null || subElements.isEmpty()) {
                continue;
            }
            for (Element subElement : subElements) {
                String name = subElement.getName();
                if (!whitelist.contains(name)) {
                    subElement.detach();
                }
            }
        }
    }
}
