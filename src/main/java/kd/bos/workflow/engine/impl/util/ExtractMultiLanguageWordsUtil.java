/*
 * Extracts translatable terms from workflow model JSON, stores them per language in resource
 * entities, applies them back onto model data, and exports them for a translation platform.
 * Extraction walks the node tree and builds dotted keys from a node id plus a property path. It
 * keeps a key only when the lowercased path matches a regex from a per-node-type list and matches
 * no blacklist regex; both lists live in static collections filled lazily under the class lock.
 * Query methods return resource ids, names and category trees. Apply and package methods first
 * validate the incoming map, then either write resource content or build delete and insert SQL,
 * with XML files for long text.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.sqlscript.PreInsLongTextDataUtil;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateExtAttrEntity;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.repository.Model;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 自动抽词抽取多语言词条工具类
 *
 * 1、模型的多语资源Id存储在ModelEntity实体“bpmnxmlid”字段中。
 * 2、多语言词条存储逻辑[json序列化]：key -> 节点ID.属性路径 ; value -> 对应语种下的属性值。
 * 3、调用方法：getExtractedMultiLangTerms(JSON.parseObject(rootNode), key);  获取所有自动抽词的词条
 */
public class ExtractMultiLanguageWordsUtil {

    /**
     * Shared by every log helper in this class. Empty query results and blank ids sent by the
     * translation platform are logged at debug level. Missing models, missing resources and
     * malformed input are logged at warn level.
     */
    private static final Log logger = LogFactory.getLog(ExtractMultiLanguageWordsUtil.class);

    /**
     * 多语言语言区域码白名单正则：2~8位字母，可选一个下划线加2~8位字母或数字
     * 示例：zh, zh_CN, en_GB, en_US, pt_BR
     */
    private static final Pattern LANG_WHITELIST_PATTERN =
            Pattern.compile("^[a-zA-Z]{2,8}(_[a-zA-Z0-9]{2,8})?$");

    /**
     * 多语言属性缓存
     */
    private static final List<String> BlackMultiLanguageProp = new ArrayList<>();
    /**
     * Maps a stencil type such as UserTask to the regexes of its translatable property paths. It
     * starts empty and initMultiLanguageProp fills it once; that method is reached only through
     * getMultiLanguageProp. Extended stencil types are added at the end of that fill and point at
     * their parent type's list.
     */
    private static final Map<String, List<String>> multiLanguageProp = new HashMap<>();
    /**
     * Each per-type list is stored in multiLanguageProp by reference. An entry added after the
     * put, as with the approval-scheme entry of AuditTaskProperties, therefore still takes part in
     * matching.
     */
    private static final List<String> DiagramProperties = new ArrayList<>();
    private static final List<String> SequenceFlowProperties = new ArrayList<>();
    private static final List<String> StartSignalEventProperties = new ArrayList<>();
    private static final List<String> UserTaskProperties = new ArrayList<>();
    private static final List<String> EndTerminateEventProperties = new ArrayList<>();
    private static final List<String> EndNoneEventProperties = new ArrayList<>();
    private static final List<String> AuditTaskProperties = new ArrayList<>();
    private static final List<String> NotifyTaskProperties = new ArrayList<>();
    private static final List<String> YunzhijiaTaskProperties = new ArrayList<>();
    private static final List<String> AutoTaskProperties = new ArrayList<>();
    private static final List<String> RPATaskProperties = new ArrayList<>();
    private static final List<String> WaitTaskProperties = new ArrayList<>();
    private static final List<String> CallActivityProperties = new ArrayList<>();
    private static final List<String> CompensateTaskProperties = new ArrayList<>();
    private static final List<String> CompensateEventProperties = new ArrayList<>();
    private static final List<String> BillTaskProperties = new ArrayList<>();

    /**
     * 多语言文件后缀
     */
    private static final String FILE_SUFFIX = ".sql";
    /**
     * 大字段多语xml文件后缀
     */
    private static final String FILE_SUFFIX_XML = ".xml";

    /**
     * 多语言扩展属性标识
     */
    private static final String EXTATTRGROUP = "extAttrGroup";
    /**
     * Pieces of extension-attribute paths. For group g1 the group name path becomes
     * extAttrGroup.g1.groupName, and a text attribute a1 in that group becomes
     * extAttrGroup.g1.extAttrValue.a1. These paths are appended to the node id to form term keys.
     */
    private static final String EXT_GROUPNAME = "groupName";
    private static final String EXT_ATTRIBUTETYPE = "attributeType";
    private static final String EXT_EXTATTRVALUE = "extAttrValue";
    private static final String EXT_ATTRIBUTENUMBER = "attributeNumber";

    /**
     * Header fields of a stored term JSON. Each language item of a resource's content holds
     * resourceId, lang, name, processId and version next to the data map of terms. mulLangInfo
     * names the incoming list of such maps.
     */
    private static final String PROCESSID = "processId";
    private static final String VERSION = "version";
    private static final String RESOURCEID = "resourceId";
    private static final String MULLANGINFO = "mulLangInfo";
    private static final String CHILDSHAPES = "childShapes";

    private static final String LANG = "lang";
    private static final String NAME = "name";

    /**
     * Keys of the category tree nodes returned to the caller; childrenArray holds nested nodes of
     * the same shape.
     */
    private static final String CATEGORY_ID = "categoryId";
    private static final String CATEGORY_NAME = "categoryName";
    private static final String CATEGORY_PARENT_ID = "categoryParentId";
    private static final String CHILDREN_ARRAY = "childrenArray";

    private static final String PARENT_ID = "parent.id";
    private static final String NUMBER = "number";

    /**
     * Keys of the maps returned by the package builders: sqls holds the script text, xmls the
     * long-text XML files, wfs the preset file content and fileName its name.
     */
    private static final String SQL_S = "sqls";
    private static final String XML_S = "xmls";
    private static final String WF_S = "wfs";
    private static final String FILE_NAME = "fileName";
    /**
     * MessageFormat template for a two-column select list; with resourceid and number it yields
     * resourceid,number.
     */
    private static final String TWO_FIELD_TPL = "{0},{1}";

    /**
     * Prefixes for the resource-not-found log text. They tell whether the id that failed was the
     * incoming new id or the mapped original id.
     */
    private static final String FLAG_NEW = "new";
    private static final String FLAG_ORIGIN = "origin";

    /**
     * Ends each generated SQL statement. An extra one separates one resource's delete and insert
     * pair from the next when more than one resource is packaged.
     */
    private static final char NEWLINE_CHAR = '\n';

    /**
     * Registers, per stencil type, the regexes of the property paths to extract. Paths are
     * compared with String.matches after the node id is dropped and the rest lowercased, so each
     * regex must cover the whole path: name matches only a top-level name, not subject.name. A
     * second call would append every regex again to the static lists. For that reason only
     * getMultiLanguageProp calls it, and only while the map is empty.
     */
    private synchronized static void initMultiLanguageProp() {
        DiagramProperties.add("name");
        DiagramProperties.add("documentation");
        DiagramProperties.add("entrabillname");
        // The \\[.+?\\] part stands for one list-item segment whatever its id, so a key path such
        // as flowelementlist.[seq_3].name matches. The id text inside the brackets is produced by
        // extractMultiLanguagePropertiesFromObject.
        DiagramProperties.add("flowelementlist\\.\\[.+?\\]\\.name");
        DiagramProperties.add("flowelementlist\\.\\[.+?\\]\\.documentation");
        DiagramProperties.add("flowelementmap\\.name");
        DiagramProperties.add("flowelementmap\\.documentation");
        DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
        // 自由流程-数据字段
        DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.name");
        DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.grouprealvalue\\.showinfo");
        DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.grouprealvalue\\.settinginfo");
        // 自由流程-宏数据
        DiagramProperties.add("macros\\.\\[.+?\\]\\.description");
        // 启动条件
        DiagramProperties.add("startupcondrule\\.showtext");
        DiagramProperties.add("startupcondrule\\.description");
        // 单据异常操作名称
        DiagramProperties.add("billexceptionop\\.\\[.+?\\]\\.opername");
        // BPMNDiagram is also the stencil type that extractMultiLanguageProperties assigns to a
        // node with neither a stencil nor a resourceId. Such a node is therefore matched against
        // these diagram entries.
        multiLanguageProp.put("BPMNDiagram", DiagramProperties);
        // UserTask
        UserTaskProperties.add("name");
        UserTaskProperties.add("entityname");
        UserTaskProperties.add("documentation");
        // A nested entry like entityname\\.opername matches only when entityname holds an object
        // or a JSON string, because only then does the walker extend the path past entityname. A
        // plain string value matches the entityname entry above instead.
        UserTaskProperties.add("entityname\\.opername");
        UserTaskProperties.add("subject\\.customsubject");
        // Both forms are listed because subject can arrive as an object, giving
        // subject.customsubject, or as a list, giving subject.[id].customsubject.
        UserTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        // 决策选项
        UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        // 超时时间选项
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
        // 跳过条件
        UserTaskProperties.add("skipcondition\\.showtext");
        UserTaskProperties.add("skipcondition\\.description");
        // 消息
        UserTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        // 传阅
        UserTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
        // 干预参与者：指定
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
        // 定向处理人权限
        UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
        // 工作流处理授权
        UserTaskProperties.add("participant\\.displayinfo");
        UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencepersonshowvalue");
        UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencepersonshowvalue");
        // 动态设置
        UserTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");
        multiLanguageProp.put("UserTask", UserTaskProperties);
        // AuditTask
        AuditTaskProperties.add("name");
        AuditTaskProperties.add("entityname");
        AuditTaskProperties.add("documentation");
        AuditTaskProperties.add("entityname\\.opername");
        AuditTaskProperties.add("subject\\.customsubject");
        AuditTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        // 决策选项
        AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        // 超时时间选项
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
        // 跳过条件
        AuditTaskProperties.add("skipcondition\\.showtext");
        AuditTaskProperties.add("skipcondition\\.description");
        // 消息
        AuditTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        // 传阅
        AuditTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
        // 干预参与者：指定
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
        // 定向处理人权限
        AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
        // 自动审核
        AuditTaskProperties.add("autoaudit\\.autoopinionwhenmatch");
        AuditTaskProperties.add("autoaudit\\.processhandler");
        // 多维审核名称标识
        AuditTaskProperties.add("auditpointmodel\\.auditpointtitle");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.displayname");
        // 校验信息
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.errormessage");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.instruction");
        // 自定义校验规则表达式
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression\\.entryentity\\.\\[.+?\\]\\.value");
        // 审核注释标识
        AuditTaskProperties.add("auditcommentmodel\\.auditcomments\\.\\[.+?\\]\\.content");
        // 其它按钮
        AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.btnname");
        AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.extbtn_operation");
        AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.operationname");
        // 自由流程-数据字段
        AuditTaskProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
        // 工作流处理授权
        AuditTaskProperties.add("participant\\.displayinfo");
        // 授权处理人
        AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencepersonshowvalue");
        AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencepersonshowvalue");
        // 动态设置
        AuditTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");
        // 自定义校验消息
        AuditTaskProperties.add("customauditmsg");
        // The approval-scheme entry added after this put still applies, because the map holds this
        // same list object.
        multiLanguageProp.put("AuditTask", AuditTaskProperties);

        // 审批组件多语属性定义
        AuditTaskProperties.add("advappschememodel\\.advappschemes\\.\\[.+?\\]\\.showtext");

        // BillTask
        BillTaskProperties.add("name");
        // 更新单据名称
        BillTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        // 节点消息
        BillTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        BillTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        BillTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        BillTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        // 决策选项
        BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        // 超时时间选项
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
        // 等待关闭设置
        BillTaskProperties.add("billcloseconfig\\.waitactions\\.operations\\.\\[.+?\\]\\.name");
        BillTaskProperties.add("billcloseconfig\\.waitactions\\.closeevent\\.eventname");
        BillTaskProperties.add("billcloseconfig\\.waitactions\\.closeevent\\.eventparams\\.\\[.+?\\]\\.name");
        // BillTask lists no documentation or entityname entry. For this type only the paths above
        // are extracted, even when those properties are present.
        multiLanguageProp.put("BillTask", BillTaskProperties);

        // YunzhijiaTask
        YunzhijiaTaskProperties.add("rulescontent");
        // 自定义校验消息
        YunzhijiaTaskProperties.add("customauditmsg");
        YunzhijiaTaskProperties.add("name");
        YunzhijiaTaskProperties.add("entityname");
        YunzhijiaTaskProperties.add("documentation");
        YunzhijiaTaskProperties.add("subject\\.customsubject");
        YunzhijiaTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        // 其他消息
        YunzhijiaTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.description");
        // Unlike the other task types, YunzhijiaTask takes the description of outmsg receivers
        // rather than valueshowtext, alongside value.
        YunzhijiaTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        // 消息列表
        YunzhijiaTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        YunzhijiaTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        // 决策选项
        YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        // 超时时间选项
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
        // 跳过条件
        YunzhijiaTaskProperties.add("skipcondition\\.showtext");
        YunzhijiaTaskProperties.add("skipcondition\\.description");
        // 传阅
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
        // 干预参与者：指定
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
        // 定向处理人权限
        YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
        // 多维审核注释标识
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpointtitle");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.displayname");
        // 校验信息
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.errormessage");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.instruction");
        // 自定义校验规则表达式
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression\\.entryentity\\.\\[.+?\\]\\.value");
        // 审核注释标识
        YunzhijiaTaskProperties.add("auditcommentmodel\\.auditcomments\\.\\[.+?\\]\\.content");
        // 其它按钮
        YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.btnname");
        YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.extbtn_operation");
        YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.operationname");
        // 自由流程-数据字段
        YunzhijiaTaskProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
        // 工作流处理授权
        YunzhijiaTaskProperties.add("participant\\.displayinfo");
        // 动态设置
        YunzhijiaTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");
        YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencepersonshowvalue");
        YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.referencepersonshowvalue");
        multiLanguageProp.put("YunzhijiaTask", YunzhijiaTaskProperties);

        // Auto
        AutoTaskProperties.add("name");
        // AutoTask and CompensateTask read entityname under the service object, so a top-level
        // entityname path is not matched for them.
        AutoTaskProperties.add("service\\.entityname");
        AutoTaskProperties.add("documentation");
        // 消息
        AutoTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AutoTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        AutoTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AutoTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        multiLanguageProp.put("AutoTask", AutoTaskProperties);

        // Notify
        NotifyTaskProperties.add("name");
        NotifyTaskProperties.add("documentation");
        // 消息
        NotifyTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        NotifyTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        NotifyTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        NotifyTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        multiLanguageProp.put("NotifyTask", NotifyTaskProperties);

        // Wait
        WaitTaskProperties.add("name");
        WaitTaskProperties.add("documentation");
        // 节点消息
        WaitTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        WaitTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        WaitTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        WaitTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        // 到达时间
        WaitTaskProperties.add("condition\\.showtext");
        WaitTaskProperties.add("condition\\.description");
        multiLanguageProp.put("WaitTask", WaitTaskProperties);

        // RPATask
        RPATaskProperties.add("name");
        RPATaskProperties.add("documentation");
        RPATaskProperties.add("entityname");
        RPATaskProperties.add("rpaprocname");
        RPATaskProperties.add("rparobotalias");
        // Each RPA process parameter contributes its name and its expression text, keyed by the
        // parameter item's id.
        RPATaskProperties.add("rpaprocparams\\.\\[.+?\\]\\.name");
        RPATaskProperties.add("rpaprocparams\\.\\[.+?\\]\\.exprtext");
        multiLanguageProp.put("RPATask", RPATaskProperties);

        // StartSignalEvent
        StartSignalEventProperties.add("name");
        StartSignalEventProperties.add("documentation");
        multiLanguageProp.put("StartSignalEvent", StartSignalEventProperties);

        // CallActivity
        CallActivityProperties.add("name");
        CallActivityProperties.add("callprocessname");
        CallActivityProperties.add("addresskeyname");
        CallActivityProperties.add("inparameters\\.\\[.+?\\]\\.paramname");
        CallActivityProperties.add("inparameters\\.\\[.+?\\]\\.desc");
        CallActivityProperties.add("outparameters\\.\\[.+?\\]\\.paramname");
        CallActivityProperties.add("outparameters\\.\\[.+?\\]\\.desc");
        multiLanguageProp.put("CallActivity", CallActivityProperties);

        // CompensateTask
        CompensateTaskProperties.add("name");
        CompensateTaskProperties.add("documentation");
        CompensateTaskProperties.add("service\\.entityname");
        multiLanguageProp.put("CompensateTask", CompensateTaskProperties);

        // CompensateEvent
        CompensateEventProperties.add("name");
        CompensateEventProperties.add("documentation");
        CompensateEventProperties.add("backset\\.\\[.+?\\]\\.backnodename");
        // The key must equal the stencil id exactly, so compensation events are looked up as
        // BoundaryCompensateEvent. A stencil id with no key yields no terms at all.
        multiLanguageProp.put("BoundaryCompensateEvent", CompensateEventProperties);

        // EndNoneEvent
        EndNoneEventProperties.add("name");
        EndNoneEventProperties.add("documentation");
        multiLanguageProp.put("EndNoneEvent", EndNoneEventProperties);

        // EndTerminateEvent
        EndTerminateEventProperties.add("name");
        EndTerminateEventProperties.add("documentation");
        multiLanguageProp.put("EndTerminateEvent", EndTerminateEventProperties);
        // SequenceFlow
        SequenceFlowProperties.add("name");
        // Sequence flows contribute only their name. The extended-model step that follows must
        // stay last, because it copies the lists registered above by parent type.
        multiLanguageProp.put("SequenceFlow", SequenceFlowProperties);
        // 扩展模型对应的多语属性
        putExtendedModelMultiLangProps();
    }

    /**
     * Paths listed here are never extracted, even when a whitelist regex also matches. For
     * example, participant.participant.[1].condrule.entryentity.[2].value also fits the whitelist
     * entry participant\\.participant\\.\\[.+?\\]\\.value, since .+? may span brackets, yet it is
     * skipped here. Only item ids made of digits fit \\d+. getBlackMultiLanguageProp fills this
     * list once, lazily.
     */
    private synchronized static void initBlackMultiLanguageProp() {
        // 以下条件值不进行抽词
        // 定向处理人权限：条件
        BlackMultiLanguageProp.add("participant\\.participant\\.\\[\\d+\\]\\.condrule\\.entryentity\\.\\[\\d+\\]\\.value");
        // 传阅：条件范围
        BlackMultiLanguageProp.add("circulatemodel\\.circulate\\.participant\\.\\[\\d+\\]\\.condrule\\.entryentity\\.\\[\\d+\\]\\.value");
        // 干预参与节点：条件范围
        BlackMultiLanguageProp.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[\\d+\\]\\.condrule\\.entryentity\\.\\[\\d+\\]\\.value");
    }

    /**
     * 查询应用下所有已发布流程模型关联的多语资源id（模型资源id也包含在内）
     *
     * @param applicationId 应用id
     * @return 资源id列表
     */
    public static List<java.lang.Long> getWorkflowMultiLanguageIds(String applicationId) {
        // A blank application id yields an immutable empty list, the same as when nothing is
        // found. Callers cannot tell the two cases apart and must not add to the result.
        if (WfUtils.isEmpty(applicationId)) {
            printAppIdEmptyLog();
            return Collections.emptyList();
        }
        // Ids are gathered in a set so that a resource shared by several definitions or schemes is
        // reported once. The returned list is copied from the set, so its order follows the set,
        // not the query.
        Set<java.lang.Long> resourceIds = new HashSet<>();
        List<java.lang.Long> newResourceIds = new ArrayList<>();
        RepositoryService repositoryService = getRepositoryService();
        QFilter qFilterAppId = new QFilter("bizapp", "=", applicationId);
        // Only deployed models, those with a non-zero deployment id, are considered.
        QFilter qFilterDeployId = new QFilter("deploymentid", "!=", 0);
        List<ModelEntity> models = repositoryService.findModelsByFilters(new QFilter[]{qFilterAppId, qFilterDeployId});
        if (models == null || models.isEmpty()) {
            printEntityQueryByAppIdEmptyLog("ModelEntityFilterByDeployIdNot0");
            return Collections.emptyList();
        }
        for (ModelEntity model : models) {
            QFilter qFilterModelId = new QFilter("modelid", "=", model.getId());
            QFilter qFilterEnable = new QFilter("enable", "=", "enable");
            List<ProcessDefinitionEntity> processDefinitions = repositoryService.findEntitiesByFilters("wf_processdefinition",
                    new QFilter[]{qFilterModelId, qFilterEnable});
            // A model whose definitions are all disabled is skipped completely, including its own
            // BPMN resource id, which is added only at the end of the loop body.
            if (processDefinitions == null || processDefinitions.isEmpty()) {
                continue;
            }
            for (ProcessDefinitionEntity processDefinitionEntity : processDefinitions) {
                //根据流程定义id查询概要模板方案实体
                List<DynamicConfigSchemeEntity> schemes = repositoryService.
                        getDynamicConfigSchemeEntitysByProcessdefineId(processDefinitionEntity.getId());
                //所有概要模板方案id（含默认）-jsonResourceId
                for (DynamicConfigSchemeEntity scheme : schemes) {
                    // Every scheme of each enabled definition contributes its JSON resource id,
                    // and the definition's own resource id is added right after.
                    resourceIds.add(scheme.getJsonResourceId());
                }
                //流程定义的资源id
                resourceIds.add(processDefinitionEntity.getResourceId());
            }
            //模型的BPMN资源id
            resourceIds.add(model.getBPMNXMLID());
        }
        newResourceIds.addAll(resourceIds);
        return newResourceIds;
    }

    /**
     * 查询应用下所有未废弃流程模型的多语资源id
     *
     * @param applicationId 应用id
     * @return 资源id列表
     */
    public static List<Long> getWorkflowModelMultiLanguageIds(String applicationId) {
        if (WfUtils.isEmpty(applicationId)) {
            printAppIdEmptyLog();
            return Collections.emptyList();
        }
        RepositoryService repositoryService = getRepositoryService();
        QFilter qFilterAppId = new QFilter("bizapp", "=", applicationId);

        // discard = false selects models still in use, deployed or not. Each BPMN resource id is
        // returned once thanks to distinct.
        QFilter qFilterEnable = new QFilter("discard", "=", Boolean.FALSE);
        List<ModelEntity> models = repositoryService.findModelsByFilters(new QFilter[]{qFilterAppId, qFilterEnable});
        if (WfUtils.isEmptyForCollection(models)) {
            printEntityQueryByAppIdEmptyLog("ModelEntity");
            return Collections.emptyList();
        }
        return models.stream().map(ModelEntity::getBPMNXMLID).distinct().collect(Collectors.toList());
    }

    /**
     * 查询分类下所有流程模板的多语资源id
     *
     * @param categoryId 模板分类id
     * @return 资源id及模板编码
     */
    public static List<Map<String, Object>> getWorkflowTemplateMultiLanguageIds(Long categoryId) {
        // A missing category id returns an empty list; the log text is the shared application-id
        // message.
        if (WfUtils.isEmpty(categoryId)) {
            printAppIdEmptyLog();
            return Collections.emptyList();
        }
        RepositoryService repositoryService = getRepositoryService();
        // Only resourceid and number are loaded, which is all the result maps use.
        QFilter qFilter = new QFilter("category", "=", categoryId);
        String fields = MessageFormat.format(TWO_FIELD_TPL, "resourceid", NUMBER);
        List<ProcTemplateEntity> procTemplateEntities = repositoryService.findEntitiesByFilters("wf_proctemplate",
                new QFilter[]{qFilter}, fields, null);
        if (WfUtils.isEmptyForCollection(procTemplateEntities)) {
            printEntityQueryByAppIdEmptyLog("ProcTemplateEntity");
            return Collections.emptyList();
        }
        List<Map<String, Object>> res = Lists.newArrayListWithExpectedSize(procTemplateEntities.size());
        // Each template becomes a map with keys id and number, in query order.
        procTemplateEntities.forEach(t -> {
            Map<String, Object> node = Maps.newHashMapWithExpectedSize(2);
            node.put("id", t.getResourceId());
            node.put("number", t.getNumber());
            res.add(node);
        });
        return res;
    }

    /**
     * 查询流程类别下所有启用流程定义的概要模板方案jsonResourceId
     *
     * @param categoryId 流程类别id
     * @return 资源信息列表
     */
    public static List<Map<String, Object>> getWorkflowResourceIdsByCategoryId(Long categoryId) {
        if (WfUtils.isEmpty(categoryId)) {
            printCategoryIdNullLog();
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(16);
        List<ProcessDefinitionEntity> processDefinitions = null;
        RepositoryService repositoryService = getRepositoryService();
        // Only enabled definitions are selected. The next filter also drops the free-flow default
        // template and testing versions, in both branches below.
        QFilter qFilterEnable = new QFilter("enable", "=", "enable");
        QFilter qFilterCategoryId;
        // 过滤自由流程默认模板和测试版本
        QFilter filter = new QFilter("template", "!=", "freeflowdefaulttpl")
                .and(new QFilter("version", "!=", "testing"));

        // The root category selects every enabled definition. A category id of 0 also counts as
        // root when no root category exists, since getRootId then returns 0.
        if (getRootId().equals(categoryId)) {
            processDefinitions = repositoryService.findEntitiesByFilters("wf_processdefinition",
                    new QFilter[]{qFilterEnable, filter});
        } else {
            // Otherwise the category itself plus the categories returned by getProcateByParentId
            // are used. When none are returned, an equality filter on the single id is enough.
            List<ProcessCategoryEntity> processCategoryEntities = repositoryService.getProcateByParentId(categoryId);
            if (processCategoryEntities != null && !processCategoryEntities.isEmpty()) {
                Set<java.lang.Long> ids = new HashSet<>(processCategoryEntities.size() + 1);
                for (ProcessCategoryEntity processCategoryEntity : processCategoryEntities) {
                    ids.add(processCategoryEntity.getId());
                }
                ids.add(categoryId);
                qFilterCategoryId = new QFilter("categoryid", "in", ids);
            } else {
                qFilterCategoryId = new QFilter("categoryid", "=", categoryId);
            }
            processDefinitions = repositoryService.findEntitiesByFilters("wf_processdefinition",
                    new QFilter[]{qFilterEnable, filter, qFilterCategoryId});
        }

        if (processDefinitions == null || processDefinitions.isEmpty()) {
            printCategoryIdQueryEmptyLog();
            return Collections.emptyList();
        }
        // Definitions are indexed by id so each scheme can be joined back to its definition
        // through getProcDefId.
        Map<java.lang.Long, ProcessDefinitionEntity> mapData = new HashMap<>(processDefinitions.size());
        for (ProcessDefinitionEntity processDefinitionEntity : processDefinitions) {
            mapData.put(processDefinitionEntity.getId(), processDefinitionEntity);
        }
        if (!mapData.isEmpty()) {
            QFilter qFilter = new QFilter("processdefinitionid", "in", mapData.keySet());
            List<DynamicConfigSchemeEntity> schemes = repositoryService.findEntitiesByFilters("wf_processdynamicconfig",
                    new QFilter[]{qFilter});
            // One result entry is built per scheme. A definition with no schemes contributes
            // nothing; one with several contributes several entries, all sharing its version.
            for (DynamicConfigSchemeEntity scheme : schemes) {
                java.lang.Long schemeResourceId = scheme.getJsonResourceId();
                ProcessDefinitionEntity processDefinitionEntity = mapData.get(scheme.getProcDefId());
                // The default scheme reports the definition's name and key. Other schemes report
                // their own name and number, so their entries can be told apart.
                ILocaleString name = processDefinitionEntity.getName();
                String number = processDefinitionEntity.getKey();
                //如果不是默认模板方案，使用概要模板方案中的编码和名称
                if (!scheme.isAcquiescence()) {
                    name = scheme.getName();
                    number = scheme.getNumber();
                }
                Map<String, Object> mapVal = new HashMap<>();
                mapVal.put("resourceId", schemeResourceId);
                mapVal.put("name", name);
                mapVal.put("number", number);
                mapVal.put("version", processDefinitionEntity.getVersion());
                result.add(mapVal);
            }
        }
        return result;
    }

    /**
     * 查询流程类别下所有未废弃流程模型的资源id
     *
     * @param categoryId 流程类别id
     * @return 资源信息列表
     */
    public static List<Map<String, Object>> getWorkflowModelResourceIdsByCategoryId(Long categoryId) {
        if (WfUtils.isEmpty(categoryId)) {
            printCategoryIdNullLog();
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = Lists.newArrayList();
        RepositoryService repositoryService = getRepositoryService();
        QFilter qFilterEnable = new QFilter("discard", "=", Boolean.FALSE);
        List<ModelEntity> modelsByFilters;
        // Same root handling as getWorkflowResourceIdsByCategoryId, but for non-discarded models
        // and without the template or version exclusion.
        if (Objects.equals(getRootId(), categoryId)) {
            modelsByFilters = repositoryService.findModelsByFilters(new QFilter[]{qFilterEnable});
        } else {
            List<ProcessCategoryEntity> processCategoryEntities = repositoryService.getProcateByParentId(categoryId);
            QFilter qFilterCategoryId;
            if (WfUtils.isEmptyForCollection(processCategoryEntities)) {
                qFilterCategoryId = new QFilter("categoryid", "=", categoryId);
            } else {
                Set<java.lang.Long> ids = processCategoryEntities.stream().map(Entity::getId).collect(Collectors.toSet());
                ids.add(categoryId);
                qFilterCategoryId = new QFilter("categoryid", "in", ids);
            }
            modelsByFilters = repositoryService.findModelsByFilters(new QFilter[]{qFilterEnable, qFilterCategoryId});
        }
        if (WfUtils.isEmptyForCollection(modelsByFilters)) {
            printCategoryIdQueryEmptyLog();
            return Collections.emptyList();
        }
        // Each model yields resourceId (its BPMN resource id), name, number and version.
        modelsByFilters.forEach(t -> {
            Map<String, Object> mapVal = Maps.newHashMapWithExpectedSize(4);
            mapVal.put("resourceId", t.getBPMNXMLID());
            mapVal.put("name", t.getName());
            mapVal.put("number", t.getNumber());
            mapVal.put("version", t.getVersion());
            result.add(mapVal);
        });
        return result;
    }

    private static void printCategoryIdNullLog() {
        logger.debug("翻译平台传递过来的流程类别ID为空！");
    }

    private static void printCategoryIdQueryEmptyLog() {
        logger.debug("根据categoryId未查询到数据！");
    }

    private static void printProcIdAndResIdQueryEmptyLog(java.lang.Long resourceId) {
        logger.warn(MessageFormat.format("流程模型Id为空且不存在，且资源Id为[{0}]的流程模板不存在", resourceId));
    }

    private static void printProcessIdQueryEmptyLog(java.lang.Long processId) {
        logger.warn(String.format("流程模型Id为[%s]的流程模型不存在", processId));
    }

    private static void printResIdQueryEmptyLog(java.lang.Long resourceId) {
        printResIdQueryEmptyLog("", resourceId);
    }

    /**
     * The prefix is concatenated into the format pattern before formatting, so it becomes the
     * start of the message, such as new or origin.
     */
    private static void printResIdQueryEmptyLog(String prefix, java.lang.Long resourceId) {
        logger.warn(String.format(prefix + "资源Id为[%s]的资源不存在", resourceId));
    }

    private static void printDataParamEmptyLog() {
        logger.warn("您所传递的参数结构不正确，资源信息：data为空！");
    }

    private static void printAppIdEmptyLog() {
        logger.debug("翻译平台传递过来的应用Id为空！");
    }

    private static void printEntityQueryByAppIdEmptyLog(String entityName) {
        logger.debug(MessageFormat.format("该应用下的没有找到{0}！", entityName));
    }

    /**
     * Returns the root category id, or 0 when no root exists. Callers compare a requested category
     * id with it to decide whether to skip category filtering.
     */
    private static java.lang.Long getRootId() {
        java.lang.Long rootId = 0L;
        // 获取根目录
        ProcessCategoryEntity processCategoryEntity = getRepositoryService().getRootProcessCategory();
        if (processCategoryEntity != null) {
            rootId = processCategoryEntity.getId();
        }
        return rootId;
    }

    /**
     * 获取流程模型分类树
     *
     * @return 流程模型分类树数据
     */
    public static Object getProcessCategoryData() {
        // Builds the full process category tree starting at the root, recursing into each non-leaf
        // node through getProcessTreeNextData.
        JSONObject result = new JSONObject();

        RepositoryService repositoryService = getRepositoryService();

        // 获取根目录
        ProcessCategoryEntity processCategoryEntity = repositoryService.getRootProcessCategory();
        java.lang.Long rootId = processCategoryEntity.getId();
        String name = processCategoryEntity.getName_2();
        // A root without a name falls back to a localized default label loaded from the resource
        // bundle.
        if (WfUtils.isEmpty(name)) {
            name = ResManager.loadKDString("业务云", "ProcessCategoryTreeListView_1",
                    "bos-wf-formplugin", new Object[]{});
        }

        result.put(CATEGORY_ID, rootId);
        result.put(CATEGORY_NAME, name);
        // The root's parent id is 0 so the caller can recognise the top of the tree.
        result.put(CATEGORY_PARENT_ID, 0);
        result.put("isLeaf", processCategoryEntity.isLeaf());
        result.put("applicationid", processCategoryEntity.getApplicationId());

        if (!processCategoryEntity.isLeaf()) {
            result = getProcessTreeNextData(rootId, result);
        }

        return result;
    }

    /**
     * 获取通用模板分类树查询结果数据，构建成树数据
     *
     * @return 树数据
     */
    public static Object getProcessTemplateCategoryData() {
        // Builds a template category tree of at most two levels under a synthetic root with id 0
        // and a localized All label.
        JSONObject result = new JSONObject();
        String name = ResManager.loadKDString("全部", "GetProcTemplateCategoryTreeCmd_1",
                "bos-wf-engine", new Object[]{});
        result.put(CATEGORY_ID, "0");
        result.put(CATEGORY_NAME, name);
        result.put(CATEGORY_PARENT_ID, NumberUtils.INTEGER_ZERO);

        //排除CATEGORY_NOCODE分类及其下级分类
        QFilter qFilter = new QFilter("id", "!=", ProcTemplateCategoryEntityConstants.CATEGORY_NOCODE);
        // Together with the id filter above, this drops the excluded category and its direct
        // children from the query.
        QFilter qFilter1 = new QFilter(PARENT_ID, "!=", ProcTemplateCategoryEntityConstants.CATEGORY_NOCODE);
        QFilter[] qFilters = {qFilter, qFilter1};
        //查询字段
        String field = MessageFormat.format("{0},{1},{2},{3}", "id", PARENT_ID, "applicationid", "name");
        // The loop below can attach a child only to a top-level category it has already seen. The
        // id ASC order therefore decides which children find their parent.
        List<ProcTemplateCategoryEntity> procTemplateCategories = getRepositoryService().findEntitiesByFilters(
                "wf_proctemplatecategory", qFilters, field, "id ASC");

        // With no categories, only the synthetic root is returned, without a childrenArray key.
        if (procTemplateCategories.isEmpty()) {
            return result;
        }
        List<java.lang.Long> parents = Lists.newArrayList();
        Map<java.lang.Long, Entity> entityMap = Maps.newLinkedHashMapWithExpectedSize(procTemplateCategories.size());
        Map<java.lang.Long, List<java.lang.Long>> relation = Maps.newLinkedHashMap();
        for (ProcTemplateCategoryEntity procTemplateCategoryEntity : procTemplateCategories) {
            java.lang.Long id = procTemplateCategoryEntity.getId();
            entityMap.put(id, procTemplateCategoryEntity);

            // Categories with an empty parent id are top-level. Each gets an empty child list in
            // relation so that later rows can attach to it.
            java.lang.Long parentId = procTemplateCategoryEntity.getParentId();
            if (WfUtils.isEmpty(parentId)) {
                parents.add(id);
                List<java.lang.Long> children = relation.get(id);
                if (WfUtils.isNullObject(children)) {
                    children = Lists.newArrayList();
                    relation.put(id, children);
                }
            } else {
                // A category whose parent is not a top-level category already seen is logged and
                // left out, so the tree has at most two levels under the synthetic root. This
                // covers a grandchild, or a child listed before its parent.
                List<java.lang.Long> children = relation.get(parentId);
                if (WfUtils.isNullObject(children)) {
                    printWarnLog(MessageFormat.format("build relationship failed! id: {0}, parentId: {1}", id, parentId));
                } else {
                    children.add(id);
                }
            }
        }

        JSONArray childArray = new JSONArray();
        result.put(CHILDREN_ARRAY, childArray);
        // Top-level nodes keep the query order. A node with children gets a nested childrenArray;
        // one without children gets none.
        for (java.lang.Long parentId : parents) {
            Entity parent = entityMap.get(parentId);
            JSONObject obj;
            obj = new JSONObject();
            DynamicObject dynamicObject = parent.getDynamicObject();
            obj.put(CATEGORY_ID, dynamicObject.getLong("id"));
            obj.put(CATEGORY_NAME, dynamicObject.getString("name"));
            obj.put(CATEGORY_PARENT_ID, dynamicObject.getLong(PARENT_ID));
            obj.put("applicationid", dynamicObject.getString("applicationid"));
            childArray.add(obj);
            List<java.lang.Long> childIds = relation.get(parentId);
            if (WfUtils.isEmptyForCollection(childIds)) {
                continue;
            }
            JSONArray curChildArray = new JSONArray();
            obj.put(CHILDREN_ARRAY, curChildArray);
            for (java.lang.Long childId : childIds) {
                Entity child = entityMap.get(childId);
                JSONObject childObj = new JSONObject();
                DynamicObject childDynamicObject = child.getDynamicObject();
                childObj.put(CATEGORY_ID, childDynamicObject.getLong("id"));
                childObj.put(CATEGORY_NAME, childDynamicObject.getString("name"));
                childObj.put(CATEGORY_PARENT_ID, childDynamicObject.getLong(PARENT_ID));
                childObj.put("applicationid", childDynamicObject.getString("applicationid"));
                curChildArray.add(childObj);
            }
        }
        return result;
    }

    /**
     * 递归获取流程分类树数据
     *
     * @param parentNodeId 父节点id
     * @param object       返回的json结构
     * @return 返回数据json结构
     */
    private static JSONObject getProcessTreeNextData(java.lang.Long parentNodeId, JSONObject object) {
        // Recurses once per non-leaf category, so the depth of the JSON matches the depth of the
        // category tree. Each non-leaf node gets a childrenArray, empty when the query returns
        // nothing; leaf nodes are added without one.
        JSONArray array = new JSONArray();
        List<ProcessCategoryEntity> processCategoryEntities = getRepositoryService().
                getProcateByParentId(parentNodeId, "wf_model");
        if (processCategoryEntities == null || processCategoryEntities.isEmpty()) {
            object.put(CHILDREN_ARRAY, array);
            return object;
        } else {
            for (ProcessCategoryEntity entity : processCategoryEntities) {

                JSONObject obj = new JSONObject();
                obj.put("categoryId", entity.getId());
                obj.put("categoryName", entity.getName_2());
                obj.put("categoryParentId", parentNodeId);
                obj.put("isLeaf", entity.isLeaf());
                obj.put("applicationid", entity.getApplicationId());

                if (entity.isLeaf()) {
                    array.add(obj);
                } else {
                    obj = getProcessTreeNextData(entity.getId(), obj);
                    array.add(obj);
                }
            }
            object.put(CHILDREN_ARRAY, array);
        }
        return object;
    }

    /**
     * 获取服务主接口方法
     *
     * @return 流程引擎主入口
     */
    private static RepositoryService getRepositoryService() {
        // Looks up the workflow service on each call rather than keeping a reference.
        WorkflowService wfService = WfUtils.getWfService();
        return wfService.getRepositoryService();
    }

    /**
     * 把扩展模型对应节点的多语属性获取到
     */
    private static void putExtendedModelMultiLangProps() {
        // Registers each extended stencil type under the property list of the type it inherits
        // from, so extended nodes are extracted like their parent type.
        Set<String> types = ModelConfigUtil.getAllExtendedStencilTypes();
        if (types == null || types.isEmpty()) {
            return;
        }
        // This runs inside initMultiLanguageProp. getMultiLanguageProp re-enters the class lock
        // and, since the map is already filled by now, returns it without initializing again.
        Map<String, List<String>> multiLangProps = getMultiLanguageProp();
        for (String stencilType : types) {
            String parentType = ModelConfigUtil.getExtendNodeInheritStencilType(stencilType);
            if (parentType != null) {
                // The extended type shares the parent's list object. If the parent type has no
                // entry, null is stored, and extraction treats a null list as having no
                // translatable properties.
                multiLangProps.put(stencilType, multiLangProps.get(parentType));
            } else {
                logger.debug(String.format("找不到 %s 节点继承的节点类型！", stencilType));
            }
        }
    }

    /**
     * Returns the terms of every language stored in the resource.
     */
    public static Map<String, Object> getMultiLanguageWords(java.lang.Long resourceId) {
        return getMultiLanguageWords(resourceId, null);
    }

    /**
     * 从资源中获取多语言词条
     *
     * @param resourceId 资源ID
     * @param lang       特定语种，若为空，则获取所有语种词条
     * @return 多语言词条
     */
    public static Map<String, Object> getMultiLanguageWords(java.lang.Long resourceId, String lang) {
        // For one resource, returns a header map plus data, where data maps each term key to a map
        // of language to value. An unknown resource or empty content yields an immutable empty
        // map.
        ResourceEntity resource = getRepositoryService().getResourceById(resourceId);

        if (WfUtils.isNullObject(resource)) {
            return Collections.emptyMap();
        }

        ILocaleString content = resource.getContent();
        if (content == null || content.isEmpty()) {
            return Collections.emptyMap();
        }

        // A blank lang selects every language key of the content; otherwise only that one language
        // is read.
        Set<String> targetLangs = WfUtils.isEmpty(lang) ? content.keySet() : Collections.singleton(lang);
        Map<String, Object> properties = new HashMap<>(16);
        Map<String, Object> multiLanguageWords = new HashMap<>(8);
        // properties collects the merged terms and multiLanguageWords the header; both are filled
        // in place.
        getMultiLangWordsFromResource(resource, multiLanguageWords, properties, targetLangs);

        return multiLanguageWords;
    }

    /**
     * 从资源中获取多语词条（不同语言的多语词条按属性合并）
     *
     * @param resourceEntity
     * @param multiLanguageWords
     * @param properties
     */
    private static void getMultiLangWordsFromResource(ResourceEntity resourceEntity,
                                                      Map<String, Object> multiLanguageWords, Map<String, Object> properties,
                                                      Set<String> targetLangs) {
        if (resourceEntity == null) {
            return;
        }
        java.lang.Long resourceId = resourceEntity.getId();
        ILocaleString content = resourceEntity.getContent();
        if (content == null) {
            return;
        }

        // A null or empty target set falls back to all languages stored in the content.
        Set<String> langs = targetLangs != null && !targetLangs.isEmpty() ? targetLangs : content.keySet();
        for (String langKey : langs) {
            String multiLangContent = content.get(langKey);
            // Missing or blank language items are logged and skipped rather than failing the whole
            // read.
            if (WfUtils.isEmpty(multiLangContent)) {
                printWarnLog("multiLangContent of " + langKey + " is empty");
                continue;
            }
            JSONObject multiLangContentObject = JSON.parseObject(multiLangContent);
            JSONObject multiLangProperties = multiLangContentObject.getJSONObject("data");
            if (WfUtils.isEmptyString(multiLangProperties)) {
                continue;
            }

            // The language recorded inside the JSON becomes the inner key, not the content item's
            // key.
            String currentLang = multiLangContentObject.getString("lang");
            for (String propertiesKey : multiLangProperties.keySet()) {
                String propertiesValue = multiLangProperties.getString(propertiesKey);
                if (WfUtils.isEmptyString(propertiesValue)) {
                    continue;
                }
                // Merges languages per term key. For example, zh_CN data {UserTask3.name: 审批} and
                // en_US data {UserTask3.name: Approve} end up as UserTask3.name -> {zh_CN: 审批,
                // en_US: Approve}. The unchecked cast holds because every value put into
                // properties here is such a map.
                Map<String, String> word = (Map<String, String>) properties.computeIfAbsent(propertiesKey, k -> new HashMap<>(4));
                word.put(currentLang, propertiesValue);
            }

            // The header is rewritten for every language processed. resourceId, name, processId
            // and version therefore come from the last language read, while data points at the
            // shared merged map.
            multiLanguageWords.put("resourceId", resourceId);
            multiLanguageWords.put(NAME, multiLangContentObject.getString(NAME));
            multiLanguageWords.put(PROCESSID, multiLangContentObject.getLong(PROCESSID));
            multiLanguageWords.put(VERSION, multiLangContentObject.getString(VERSION));
            multiLanguageWords.put("data", properties);
        }
    }

    /**
     * 应用多语言词条，更新到资源实体
     *
     * @param mutiLangDatas
     */
    public static void applyMultiLanguageWords(Map<String, Object> mutiLangDatas) {
        // validateMutiLangDatas returns true for invalid input, in which case the method returns
        // without changes.
        if (validateMutiLangDatas(mutiLangDatas)) {
            return;
        }
        // Validation already cast processId to Long, so processId must arrive as a Long to get
        // this far.
        java.lang.Long processId = WfUtils.getLongValueFromObj(mutiLangDatas.get(PROCESSID));
        String lang = (String) mutiLangDatas.get(LANG);

        RepositoryService repositoryService = getRepositoryService();
        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>) mutiLangDatas.get(MULLANGINFO);
        for (Map<String, Object> datas : mulLangInfo) {
            // The caller's maps are filled in place with processId, name, lang and version before
            // being stored. The stored JSON therefore carries the model's header, not whatever the
            // caller sent.
            datas.put(PROCESSID, processId);
            // The same model is fetched on every iteration; a missing model causes each entry to
            // be skipped.
            ModelEntity model = (ModelEntity) repositoryService.getModel(processId);
            if (model == null) {
                printProcessIdQueryEmptyLog(processId);
                continue;
            }
            ILocaleString modelName = model.getName();
            // Uses the model name in the target language, or an empty string when the model has no
            // name or no text for that language.
            datas.put(NAME, modelName == null || WfUtils.isEmpty(modelName.get(lang)) ? "" : modelName.get(lang));
            datas.put(LANG, lang);
            datas.put(VERSION, model.getVersion());
            // resourceId must arrive as a Long; another number type fails the cast.
            java.lang.Long resourceId = (java.lang.Long) datas.get(RESOURCEID);
            if (WfUtils.isEmpty(resourceId)) {
                printResIdQueryEmptyLog(resourceId);
                continue;
            }
            ResourceEntity resourceEntity = repositoryService.getResourceById(resourceId);
            if (resourceEntity == null) {
                printResIdQueryEmptyLog(resourceId);
                continue;
            }

            // 设置多语言词条，移除方案缓存
            removeSchemeCache(processId, resourceId);

            // Only the target language item is replaced; other languages in the content stay as
            // they were. The scheme caches tied to this resource were cleared just before this
            // write.
            ILocaleString content = resourceEntity.getContent();
            content.setItem(lang, SerializationUtils.toJsonString(datas));
            resourceEntity.setContent(content);
            repositoryService.saveOrUpdateEntity(resourceEntity);
        }
    }

    /**
     * 根据处理模型/模板id和资源id删除概要模板方案缓存
     *
     * @param processId  处理模型/模板id
     * @param resourceId 资源id
     */
    private static void removeSchemeCache(java.lang.Long processId, java.lang.Long resourceId) {
        // Does nothing for an empty resource id. A non-empty processId narrows the match to that
        // definition's schemes; otherwise every scheme using the resource has its cached model
        // removed.
        if (WfUtils.isEmpty(resourceId)) {
            return;
        }

        QFilter qFilterRes = new QFilter("jsonresourceid", "=", resourceId);
        if (WfUtils.isNotEmpty(processId)) {
            qFilterRes.and(new QFilter("processdefinitionid", "=", processId));
        }
        // Only ids are loaded, since cache removal needs nothing else.
        List<DynamicConfigSchemeEntity> schemes = getRepositoryService().findEntitiesByFilters("wf_processdynamicconfig",
                new QFilter[]{qFilterRes}, "id", null);
        if (WfUtils.isEmptyForCollection(schemes)) {
            return;
        }
        schemes.forEach(t -> WfUtils.getWfService().getManagementService().removeBPMNModelCacheByScheme(t.getId()));
    }

    /**
     * 应用多语言词条，更新流程模型和流程模板多语词条
     *
     * @param mutiLangDatas
     */
    public static void applyMultiLanguageWords4ModelAndTpl(Map<String, Object> mutiLangDatas) {
        // Same flow as applyMultiLanguageWords, but the resource may belong to either a process
        // template or a model, and this validation does not require processId.
        if (validateMutiLangDatas4ModelAndTpl(mutiLangDatas)) {
            return;
        }
        java.lang.Long processId = WfUtils.getLongValueFromObj(mutiLangDatas.get(PROCESSID));
        String lang = (String) mutiLangDatas.get(LANG);

        RepositoryService repositoryService = getRepositoryService();
        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>) mutiLangDatas.get(MULLANGINFO);
        for (Map<String, Object> datas : mulLangInfo) {
            java.lang.Long resourceId = (java.lang.Long) datas.get(RESOURCEID);
            if (WfUtils.isEmpty(resourceId)) {
                printResIdQueryEmptyLog(resourceId);
                continue;
            }
            // A template owning this resource takes precedence; only when no template has it is
            // the model looked up by processId.
            QFilter qFilter = new QFilter("resourceId", "=", resourceId);
            List<ProcTemplateEntity> procTemplateEntities = repositoryService.findEntitiesByFilters("wf_proctemplate",
                    new QFilter[]{qFilter}, "name", null);
            ILocaleString modelName;
            String version;
            if (WfUtils.isEmptyForCollection(procTemplateEntities)) {
                ModelEntity model = (ModelEntity) getModelByProcessId(processId, repositoryService);
                if (Objects.isNull(model)) {
                    printProcIdAndResIdQueryEmptyLog(resourceId);
                    continue;
                }
                modelName = model.getName();
                version = model.getVersion();
            } else {
                // The first matching template is used. Templates carry no version here, so version
                // is stored empty.
                ProcTemplateEntity procTemplateEntity = procTemplateEntities.get(NumberUtils.INTEGER_ZERO);
                modelName = procTemplateEntity.getName();
                version = "";
            }

            datas.put(NAME, !WfUtils.isNullObject(modelName) && !WfUtils.isEmpty(modelName.get(lang)) ? modelName.get(lang) : "");
            datas.put(LANG, lang);
            datas.put(VERSION, version);
            // processId is written as read from the request, which this validation does not
            // require to be present.
            datas.put(PROCESSID, processId);
            ResourceEntity resourceEntity = repositoryService.getResourceById(resourceId);
            if (WfUtils.isNullObject(resourceEntity)) {
                printResIdQueryEmptyLog(resourceId);
                continue;
            }

            // 设置多语言词条，移除方案缓存
            removeSchemeCache(processId, resourceId);

            ILocaleString content = resourceEntity.getContent();
            content.setItem(lang, SerializationUtils.toJsonString(datas));
            resourceEntity.setContent(content);
            repositoryService.saveOrUpdateEntity(resourceEntity);
        }
    }

    @SuppressWarnings("unchecked")
    private static Model getModelByProcessId(java.lang.Long processId, RepositoryService repositoryService) {
        // Logs and returns null for an empty processId instead of querying.
        if (WfUtils.isEmpty(processId)) {
            printProcessIdQueryEmptyLog(processId);
            return null;
        }

        return repositoryService.getModel(processId);
    }

    /**
     * 根据翻译平台返回的多语言词条，按资源关系表映射到原资源并生成多语言预置SQL
     *
     * @param mutiLangDatas 翻译平台返回的多语言词条，需包含processId、lang、mulLangInfo
     * @return 包含sql、大字段xml及文件名的数据
     */
    public static Map<String, Object> makeMultiLanguagePackage(Map<String, Object> mutiLangDatas) {
        // Returns null for invalid input or an unknown model. Otherwise the result maps sqls to
        // the script and fileName to its name, and, when any entry was long, xmls to the XML
        // files.
        if (validateMutiLangDatas(mutiLangDatas)) {
            return null;
        }

        // processId must be a Long here, matching the cast done during validation.
        java.lang.Long newModelId = (java.lang.Long) mutiLangDatas.get(PROCESSID);

        RepositoryService repositoryService = getRepositoryService();
        ModelEntity model = (ModelEntity) repositoryService.getModel(newModelId);
        if (model == null) {
            logger.warn("流程模型Id为[%s]的流程模型不存在，请检查所传递的参数：processId是否正确！");
            return null;
        }

        // The model key and version identify the rows in the resource relation table that map each
        // new resource id back to its original.
        String modelKey = model.getKey();
        String newVersion = model.getVersion();
        String lang = (String) mutiLangDatas.get(LANG);
        StringBuilder multiLangPackSQL = new StringBuilder();
        // 大文本字段多语以xml文件形式提取
        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>) mutiLangDatas.get(MULLANGINFO);
        // 批量生成pkid
        String[] fpkids = ORM.create().genStringIds("wf_resource", mulLangInfo.size());

        // One primary key per entry was generated up front. longTextDataFile collects the XML
        // files built for entries whose JSON is too long for an inline insert.
        HashMap<String, Object> longTextDataFile = new HashMap<>(mulLangInfo.size());
        int i = 0;// pkid及xml文件的序号

        for (Map<String, Object> datas : mulLangInfo) {
            // Empty entries are logged and skipped without using a key or an index.
            if (datas.isEmpty()) {
                printDataParamEmptyLog();
                continue;
            }

            java.lang.Long newResourceId = (java.lang.Long) datas.get(RESOURCEID);
            if (WfUtils.isEmpty(newResourceId)) {
                printResIdQueryEmptyLog(FLAG_NEW, newResourceId);
                continue;
            }

            // 查询原资源model的key、version、id信息
            QFilter qFProcNumber = new QFilter("procnumber", "=", modelKey);
            // The relation row is matched on model key, new version and new resource id. The first
            // match supplies the original resource, model and version.
            QFilter qFNewVersion = new QFilter("newversion", "=", newVersion);
            QFilter qFNewResourceId = new QFilter("newresourceid", "=", newResourceId);
            List<ResourceRelationEntity> resourceRelationEntities = repositoryService.findEntitiesByFilters("wf_resourcerelation",
                    new QFilter[]{qFProcNumber, qFNewVersion, qFNewResourceId});
            if (resourceRelationEntities == null || resourceRelationEntities.isEmpty()) {
                logger.warn(String.format("根据流程编码[%s]和版本号[%s]查询不到流程资源关系相关记录！", modelKey, newVersion));
                continue;
            }

            ResourceRelationEntity resourceRelation = resourceRelationEntities.get(0);
            java.lang.Long originalResourceId = resourceRelation.getOriginalResourceId();
            // A relation without an original resource id cannot be packaged, so the entry is
            // skipped.
            if (WfUtils.isEmpty(originalResourceId)) {
                logger.warn("流程编码为[%s]版本号为[%s]的流程未在资源关系表里找到原资源Id！");
                continue;
            }

            // The entry is rewritten to point at the original resource and model, so the script
            // targets the original rows. The name is the model's zh_CN text.
            datas.put(RESOURCEID, originalResourceId);
            datas.put(PROCESSID, resourceRelation.getOriginalModelId());
            datas.put(NAME, model.getName().getLocaleValue_zh_CN());
            datas.put(LANG, lang);
            datas.put(VERSION, resourceRelation.getOriginalVersion());
            // content is the JSON the script stores, header and data together.
            String content = SerializationUtils.toJsonString(datas);

            // 大字段多语处理
            String deleteSQL = "delete from t_wf_gebytearray_l where fid = " + originalResourceId +
                    " and (flocaleid='" + lang + "' or flocaleid='" + lang + "_U');";
            // The delete above removes both the plain lang row and the lang_U row, so running the
            // script again replaces earlier output whichever form it took. lang has passed the
            // whitelist pattern during validation before it is placed into the SQL text.
            String insertSQL = "";
            // Above 2000 characters, the insert stores an empty fcontent under lang_U and the JSON
            // goes to an XML file built by PreInsLongTextDataUtil. Example: 2500 characters of
            // en_US JSON give a row with flocaleid en_US_U plus an XML file, while 1500 characters
            // give an inline en_US row.
            if (content.length() > 2000) {
                String updatedLang = lang + "_U";

                // 大字段内容放入xml文件，fcontent为空
                insertSQL = "insert into t_wf_gebytearray_l(fpkid,fid,flocaleid,fcontent) values ('"
                        + fpkids[i] + "'," + originalResourceId + ",'" + updatedLang + "','" + "" + "');";
                MultiLangLongTextData multiLangLongTextData = new MultiLangLongTextData();
                multiLangLongTextData.setStrTableName("t_wf_gebytearray_l");
                multiLangLongTextData.setContent(content);
                // 列名中指定原语种
                String colName = String.format("FLOCALEID='%s', fcontent", lang);
                // The column spec names the original language beside fcontent, while the row
                // itself was inserted under lang_U.
                multiLangLongTextData.setColName(colName);
                // For key proc01, index 0 and lang en_US, the XML file name is proc01_0.en_US.xml.
                multiLangLongTextData.setXmlFileName(String.format("%s_%s.%s%s", modelKey, i, lang, FILE_SUFFIX_XML));
                multiLangLongTextData.setPk(fpkids[i]);
                multiLangLongTextData.setId(originalResourceId);
                multiLangLongTextData.setUpdatedLang(updatedLang);
                // Every long entry adds to the same shared map, which becomes the xmls value.
                multiLangLongTextData.setLongTextDataFile(longTextDataFile);
                PreInsLongTextDataUtil.buildTextXmlByPkIdAndLocaleId(multiLangLongTextData);
            } else {
                // 转义单引号
                insertSQL = "insert into t_wf_gebytearray_l(fpkid,fid,flocaleid,fcontent) values ('"
                        + fpkids[i] + "'," + originalResourceId + ",'" + lang + "','" + content.replace("'", "''") + "');";
            }
            // Each resource contributes a delete and then an insert, each on its own line.
            multiLangPackSQL
                    .append(deleteSQL).append(NEWLINE_CHAR)
                    .append(insertSQL).append(NEWLINE_CHAR);
            // With more than one entry, a blank line separates each resource's pair.
            if (mulLangInfo.size() > 1) {
                multiLangPackSQL.append(NEWLINE_CHAR);
            }
            // The index advances only for entries that produced SQL. It stays below the number of
            // generated keys, and XML file numbers stay consecutive.
            i++;
        }

        // For key proc01 and lang en_US the script file is proc01.en_US.sql.
        String fileName = String.format("%s.%s%s", modelKey, lang, FILE_SUFFIX);
        Map<String, Object> sqls = new HashMap<>();
        sqls.put(SQL_S, multiLangPackSQL.toString());
        // xmls is present only when at least one entry took the long-text path.
        if (!longTextDataFile.isEmpty()) {
            sqls.put(XML_S, longTextDataFile);
        }
        sqls.put(FILE_NAME, fileName);
        return sqls;
    }

    /**
     * 根据翻译平台返回的多语言词条生成多语言预置SQL
     *
     * @param mutiLangDatas 翻译平台返回的多语言词条，包含流程模型和流程模板
     * @return 包含sql、大字段xml及文件名的数据
     */
    public static Map<String, Object> makeMultiLanguagePackage4ModelAndTpl(Map<String, Object> mutiLangDatas) {
        // Unlike makeMultiLanguagePackage, resource ids are kept as given, with no relation
        // mapping, and each entry may belong to a template or a model.
        if (validateMutiLangDatas4ModelAndTpl(mutiLangDatas)) {
            return null;
        }
        // A single space marks the key and version as not yet resolved. The first entry that
        // resolves one fixes it for the file names.
        String modelKey = " ";
        String newVersion = " ";
        java.lang.Long newModelId = WfUtils.getLongValueFromObj(mutiLangDatas.get(PROCESSID));
        RepositoryService repositoryService = getRepositoryService();
        String lang = (String) mutiLangDatas.get(LANG);
        StringBuilder multiLangPackSQL = new StringBuilder();
        // 大文本字段多语以xml文件形式提取
        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>) mutiLangDatas.get(MULLANGINFO);
        HashMap<String, Object> longTextDataFile = new HashMap<>(mulLangInfo.size());
        // 批量生成pkid
        int i = NumberUtils.INTEGER_ZERO;
        String[] fpkids = ORM.create().genStringIds("wf_resource", mulLangInfo.size());
        for (Map<String, Object> datas : mulLangInfo) {
            // Empty entries and entries without a resource id are logged and skipped without using
            // an index.
            if (WfUtils.isEmptyForMap(datas)) {
                printDataParamEmptyLog();
                continue;
            }
            java.lang.Long newResourceId = WfUtils.getLongValueFromObj(datas.get(RESOURCEID));
            if (WfUtils.isEmpty(newResourceId)) {
                printResIdQueryEmptyLog(FLAG_NEW, newResourceId);
                continue;
            }
            // The resource id decides the kind. A template owning it supplies name and number;
            // otherwise the model of processId supplies name, key and version.
            QFilter qFilter = new QFilter("resourceId", "=", newResourceId);
            String field = MessageFormat.format(TWO_FIELD_TPL, NAME, NUMBER);

            List<ProcTemplateEntity> procTemplateEntities = repositoryService.findEntitiesByFilters("wf_proctemplate",
                    new QFilter[]{qFilter}, field, null);

            ILocaleString modelName;
            if (WfUtils.isEmptyForCollection(procTemplateEntities)) {
                ModelEntity model = (ModelEntity) getModelByProcessId(newModelId, repositoryService);
                if (Objects.isNull(model)) {
                    printProcessIdQueryEmptyLog(newModelId);
                    continue;
                }
                modelName = model.getName();
                String curModelKey = model.getKey();
                // Only the first resolved entry sets the key; later entries keep it even if they
                // come from a different model or template.
                if (Objects.equals(" ", modelKey)) {
                    modelKey = curModelKey;
                }
                if (Objects.equals(" ", newVersion)) {
                    newVersion = model.getVersion();
                }
            } else {
                // Templates never set the version, so if only templates resolve, the stored
                // version stays a single space.
                ProcTemplateEntity procTemplateEntity = procTemplateEntities.get(NumberUtils.INTEGER_ZERO);
                modelName = procTemplateEntity.getName();
                String curModelKey = procTemplateEntity.getNumber();
                if (Objects.equals(" ", modelKey)) {
                    modelKey = curModelKey;
                }
            }

            datas.put(RESOURCEID, newResourceId);
            datas.put(PROCESSID, newModelId);
            // Uses the name in the target language, falling back to the default item of the
            // localized name.
            datas.put(NAME, modelName.getOrDefault(lang, modelName.getDefaultItem()));
            datas.put(LANG, lang);
            datas.put(VERSION, newVersion);
            String content = SerializationUtils.toJsonString(datas);

            // 大字段多语处理
            String deleteSQL = "delete from t_wf_gebytearray_l where fid = " + newResourceId +
                    " and (flocaleid='" + lang + "' or flocaleid='" + lang + "_U');";
            // The delete above removes both the lang and lang_U rows for this resource before the
            // insert.
            String insertSQL = "";
            // Same 2000-character threshold as makeMultiLanguagePackage: longer JSON is inserted
            // empty under lang_U and shipped as an XML file.
            if (content.length() > 2000) {
                String updateLang = lang + "_U";

                insertSQL = "insert into t_wf_gebytearray_l(fpkid,fid,flocaleid,fcontent) values ('"
                        + fpkids[i] + "'," + newResourceId + ",'" + updateLang + "','" + "" + "');";
                MultiLangLongTextData multiLangLongTextData = new MultiLangLongTextData();
                multiLangLongTextData.setStrTableName("t_wf_gebytearray_l");
                multiLangLongTextData.setContent(content);
                multiLangLongTextData.setXmlFileName(String.format("%s_%s.%s%s", modelKey, i, lang, FILE_SUFFIX_XML));
                multiLangLongTextData.setPk(fpkids[i]);
                multiLangLongTextData.setId(newResourceId);
                multiLangLongTextData.setUpdatedLang(updateLang);
                // 列名中指定原语种
                String colName = String.format("FLOCALEID='%s', FCONTENT", lang);
                multiLangLongTextData.setColName(colName);
                multiLangLongTextData.setLongTextDataFile(longTextDataFile);
                PreInsLongTextDataUtil.buildTextXmlByPkIdAndLocaleId(multiLangLongTextData);
            } else {
                // 特殊字符处理  英文状态的单引号关键字
                insertSQL = "insert into t_wf_gebytearray_l(fpkid,fid,flocaleid,fcontent) values ('"
                        + fpkids[i] + "'," + newResourceId + ",'" + lang + "','" + content.replaceAll("'", "''") + "');";
            }
            // Short JSON is inlined with each single quote doubled for the SQL literal, and each
            // statement of the pair ends with a newline.
            multiLangPackSQL
                    .append(deleteSQL).append(NEWLINE_CHAR)
                    .append(insertSQL).append(NEWLINE_CHAR);
            if (mulLangInfo.size() > 1) {
                multiLangPackSQL.append(NEWLINE_CHAR);
            }
            i++;
        }
        // For key tpl01 and lang en_US this gives tpl01.en_US.sql. If no entry resolved, the key
        // is still the single space.
        String fileName = MessageFormat.format("{0}.{1}", modelKey, lang + FILE_SUFFIX);
        Map<String, Object> sqls = Maps.newHashMapWithExpectedSize(2);
        sqls.put(SQL_S, multiLangPackSQL.toString());
        if (!longTextDataFile.isEmpty()) {
            sqls.put(XML_S, longTextDataFile);
        }
        sqls.put(FILE_NAME, fileName);
        return sqls;
    }

    /**
     * 流程模型/模板预置文件
     *
     * @param mutiLangDatas 翻译平台返回的多语言词条，包含流程模型和流程模板
     * @return 包含文件名+文件内容
     */
    public static Map<String, Object> makeMultiLanguagePackage4PreSetFile(Map<String, Object> mutiLangDatas) {
        // Returns an immutable empty map, with neither wfs nor fileName, when the map, processId
        // or lang is missing.
        if (mutiLangDatas == null || mutiLangDatas.get(PROCESSID) == null || mutiLangDatas.get(LANG) == null) {
            return Collections.EMPTY_MAP;
        }
        java.lang.Long processId = WfUtils.getLongValueFromObj(mutiLangDatas.get(PROCESSID));
        RepositoryService repositoryService = getRepositoryService();
        String lang = (String) mutiLangDatas.get(LANG);
        String fileContent = "";
        String fileName = "";
        Map<String, DeployFile> preSetFile = new HashMap<>(1);

        // The id is first looked up as a process template; only when no template has it is it
        // tried as a model.
        List<ProcTemplateEntity> templateEntities = getRepositoryService().findEntitiesByFilters(
                "wf_proctemplate", new QFilter[]{new QFilter("id", "=", processId)});
        if (templateEntities != null && templateEntities.size() > 0) {
            preSetFile = repositoryService.getPreSetProcTemplateFile(processId, false,
                    Collections.singletonList(lang));
        } else {
            List<ModelEntity> modelEntities = getRepositoryService().findEntitiesByFilters(
                    "wf_model", new QFilter[]{new QFilter("id", "=", processId)});
            if (modelEntities != null && modelEntities.size() > 0) {
                preSetFile = repositoryService.getPreSetModelFile(processId, false, Collections.singletonList(lang));
            }
        }
        Map<String, Object> resMap = Maps.newHashMapWithExpectedSize(2);
        // If neither kind exists, or no file is built for lang, wfs and fileName are empty
        // strings.
        if (preSetFile != null && !preSetFile.isEmpty()) {
            DeployFile deployFile = preSetFile.get(lang);
            if (deployFile != null) {
                fileName = deployFile.getFileName();
                fileContent = deployFile.getFileContent();
            }
        }
        resMap.put(WF_S, fileContent);
        resMap.put(FILE_NAME, fileName);
        return resMap;
    }

    /**
     * 校验多语言词条数据
     *
     * @param mutiLangDatas 多语言词条数据
     * @return 如果校验失败返回true，否则返回false
     */
    private static boolean validateMutiLangDatas(Map<String, Object> mutiLangDatas) {
        // Returns true when the data is invalid, after logging the reason.
        String errMsg = getMutiLangDatasErrMsg(mutiLangDatas);
        return validateMutiLangDatasStr(errMsg);
    }

    /**
     * 返回流程模型多语词条数据校验提示信息
     *
     * @param mutiLangDatas 多语言词条数据
     * @return 提示信息
     */
    private static String getMutiLangDatasErrMsg(Map<String, Object> mutiLangDatas) {
        // Checks run in order and the first failure is returned: empty map, missing processId,
        // missing lang, lang outside the whitelist, then empty mulLangInfo. A null result means
        // the data is valid.
        if (WfUtils.isEmptyForMap(mutiLangDatas)) {
            return "The parameter you passed is incorrect, the parameter is empty, please recheck!";
        }
        // processId must be a Long; any other type makes this cast throw instead of returning a
        // message.
        java.lang.Long processId = (java.lang.Long) mutiLangDatas.get(PROCESSID);
        if (WfUtils.isEmpty(processId)) {
            return "The structure of the parameter you passed is incorrect and the process model Id:processId is empty!";
        }

        String lang = (String) mutiLangDatas.get(LANG);
        if (WfUtils.isEmpty(lang)) {
            return "The structure of the parameter you passed is incorrect, and the language code: lang is empty!";
        }
        // Examples: zh_CN and en_US pass, while a value containing a dash, a quote or a space
        // fails.
        if (!LANG_WHITELIST_PATTERN.matcher(lang).matches()) {
            return "The language code: lang [" + lang + "] is invalid, " +
                    "only letters, digits and underscores are allowed (e.g. zh_CN, en_US, xx_xx123)!";
        }

        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>) mutiLangDatas.get(MULLANGINFO);
        if (mulLangInfo == null || mulLangInfo.isEmpty()) {
            return "The structure of the parameter you passed is incorrect. multilingualResourceInfo: mulLangInfo is empty!";
        }
        return null;
    }

    /**
     * 校验多语言词条数据
     *
     * @param mutiLangDatas
     * @return boolean
     */
    private static boolean validateMutiLangDatas4ModelAndTpl(Map<String, Object> mutiLangDatas) {
        String errMsg = getMutiLangDatas4ModelAndTplErrMsg(mutiLangDatas);

        return validateMutiLangDatasStr(errMsg);
    }

    /**
     * 返回流程模型/模板多语词条数据校验提示信息
     *
     * @param mutiLangDatas
     * @return 提示信息
     */
    private static String getMutiLangDatas4ModelAndTplErrMsg(Map<String, Object> mutiLangDatas) {
        // Same checks as getMutiLangDatasErrMsg, except that processId is not required.
        if (WfUtils.isEmptyForMap(mutiLangDatas)) {
            return "The parameter you passed is incorrect, the parameter is empty, please recheck!";
        }
        String lang = (String) mutiLangDatas.get(LANG);
        if (WfUtils.isEmpty(lang)) {
            return "The structure of the parameter you passed is incorrect, and the language code: lang is empty!";
        }
        if (!LANG_WHITELIST_PATTERN.matcher(lang).matches()) {
            return "The language code: lang [" + lang + "] is invalid, " +
                    "only letters, digits and underscores are allowed (e.g. zh_CN, en_US, xx_xx123)!";
        }
        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>) mutiLangDatas.get(MULLANGINFO);
        if (WfUtils.isEmptyForCollection(mulLangInfo)) {
            return "The structure of the parameter you passed is incorrect. multilingualResourceInfo: mulLangInfo is empty!";
        }
        return null;
    }

    /**
     * 校验多语词条数据字符串合法性
     *
     * @param errMsg 校验错误提示信息
     * @return 有错误信息返回true
     */
    private static boolean validateMutiLangDatasStr(String errMsg) {
        // A non-empty message is logged at warn level and reported as a failure.
        if (StringUtils.isNotEmpty(errMsg)) {
            printWarnLog(errMsg);
            return true;
        }
        return false;
    }

    private static void printWarnLog(String errMsg) {
        logger.warn(errMsg);
    }


    /**
     * 获取多语言资源数据模板
     *
     * @param resourceId
     * @param name
     * @param processId
     * @param version
     * @param lang
     * @return
     */
    public static Map<String, Object> getMultiLangResourceTemplate(java.lang.Long resourceId, String name, java.lang.Long processId,
                                                                   String version, String lang) {
        // Builds the header map stored per language, with an empty mutable data map.
        Map<String, Object> template = new HashMap<>();
        template.put(RESOURCEID, resourceId);
        template.put(LANG, lang);
        template.put(NAME, name);
        template.put(PROCESSID, processId);
        template.put(VERSION, version);
        template.put("data", new HashMap<>());

        return template;
    }

    /**
     * 获取多语言资源数据模板
     *
     * @param resourceId 资源ID
     * @param name       流程模板/模型的名称
     * @param processId  流程模板/模型ID
     * @param version    版本
     * @param lang       多语言语种
     * @param data       词条数据
     * @return 多语言数据
     */
    public static Map<String, Object> getMultiLangResourceTemplate(java.lang.Long resourceId, String name, java.lang.Long processId,
                                                                   String version, String lang, Map<String, Object> data) {
        // Replaces the empty data map with the given one, which may be null.
        Map<String, Object> template = getMultiLangResourceTemplate(resourceId, name, processId, version, lang);
        template.put("data", data);

        return template;
    }

    /**
     * 抽取词条，并存入资源实体
     *
     * @param resourceId 资源ID
     * @param name       流程模板/模型的名称
     * @param processId  流程模板/模型ID
     * @param version    版本
     * @param key        流程编码
     */
    public static void extractWordsAndSaveOrUpdate(java.lang.Long resourceId, String name, java.lang.Long processId, String version, String key) {
        // Passes an empty isv.
        extractWordsAndSaveOrUpdate(resourceId, name, processId, version, key, "");
    }

    /**
     * 抽取词条，并存入资源实体
     *
     * @param resourceId 资源ID
     * @param name       流程模板/模型的名称
     * @param processId  流程模板/模型ID
     * @param version    版本
     * @param key        流程编码
     * @param isv        isv信息
     */
    public static void extractWordsAndSaveOrUpdate(java.lang.Long resourceId, String name, java.lang.Long processId, String version, String key, String isv) {
        // Terms are stored under the current request's language.
        String lang = RequestContext.get().getLang().toString();
        Map<String, Object> multiLanguageWords = getMultiLangResourceTemplate(resourceId, name, processId, version, lang);

        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        ResourceEntity resource = service.getRepositoryService().getResourceById(resourceId);

        // 设置流程图抽词
        String modelJson = resource.getData();
        // Skips extraction when the data is blank after every {} pair is removed, as for an unset
        // model stored as {}.
        if (!WfUtils.isEmpty(modelJson.replace("{}", ""))) {
            JSONObject root = JSON.parseObject(modelJson);

            // Keys are a node id plus a property path, for example
            // UserTask3.decisionoptions.[opt1].name.
            Map<String, Object> datas = getExtractedMultiLangTerms(root, key);
            multiLanguageWords.put("data", datas);
            // 存资源数据的时候顺带存一份modifyTimeStamp
            Long modifyTimeStamp = root.getLong("modifyTimeStamp");
            // A model without modifyTimeStamp is recorded with 0.
            if (modifyTimeStamp == null) {
                multiLanguageWords.put("modifyTimeStamp", 0L);
            } else {
                multiLanguageWords.put("modifyTimeStamp", modifyTimeStamp);
            }
            // A null isv is stored as an empty string.
            multiLanguageWords.put("isv", isv == null ? "" : isv);
            // Content is written only when at least one term was found; otherwise the existing
            // item for this language is left untouched.
            if (datas.size() > 0) {
                ILocaleString content = resource.getContent();
                content.setItem(lang, SerializationUtils.toJsonString(multiLanguageWords));
                resource.setContent(content);
                // Records the stored language so that getMultiLanguageResourceData can tell which
                // language the data already holds.
                resource.setCurrentLanguage(lang);
                service.getRepositoryService().saveOrUpdateEntity(resource);
            }
        }
    }

    /**
     * 从模型JSON的根节点，抽取多语言词条
     *
     * @param root    模型JSON的根节点
     * @param procNumber 流程编码
     * @return 多语言词条
     */
    public static Map<String, Object> getExtractedMultiLangTerms(JSONObject root, String procNumber) {
        // Returns a new map filled by walking the whole tree from root.
        Map<String, Object> datas = new HashMap<>();
        extractMultiLanguageProperties(root, datas, procNumber);

        return datas;
    }

    /**
     * 抽取多语言词条
     *
     * @param node 当前节点
     * @param datas 汇总所有词条的Map
     * @param key 流程编码
     */
    private static void extractMultiLanguageProperties(JSONObject node, Map<String, Object> datas, String key) {
        // The stencil type comes from stencil.id; without it, from resourceId, by stripping the
        // process key and trailing digits. Example: key proc01 and resourceId proc01_UserTask3
        // give UserTask. A resourceId not of that shape is left unchanged and then used as the
        // type.
        String resourceId = node.getString("resourceId");
        String stencilId = node.getJSONObject("stencil") == null ? null : node.getJSONObject("stencil").getString("id");
        if (stencilId == null && resourceId != null) {
            stencilId = resourceId.replaceFirst(key + "_([a-zA-Z]+)\\d+", "$1");
        }
        // A node with neither stencil nor resourceId is treated as the diagram and keyed node_1.
        if (stencilId == null && resourceId == null) {
            stencilId = "BPMNDiagram";
            resourceId = "node_1";
        }

        if (WfUtils.isNotEmpty(stencilId)) {
            extractMultiLanguageForProperties(node, datas, resourceId, stencilId);
        }

        // Children are visited recursively, so nodes nested at any depth under childShapes are
        // extracted with the same process key.
        JSONArray childShapes = node.getJSONArray(CHILDSHAPES);
        if (childShapes != null && childShapes.size() > 0) {
            for (Object child : childShapes) {
                extractMultiLanguageProperties((JSONObject) child, datas, key);
            }
        }
    }

    /**
     * 抽取节点属性的多语言词条，包括扩展属性
     *
     * @param node       当前节点
     * @param datas      汇总所有词条的Map
     * @param resourceId 资源ID
     * @param stencilId  流程节点类型ID
     */
    private static void extractMultiLanguageForProperties(JSONObject node, Map<String, Object> datas, String resourceId, String stencilId) {
        // A type with no registered list, or one registered as null, contributes no terms, not
        // even extension attributes.
        List<String> multiLangProps = getMultiLanguageProp().get(stencilId);
        if (multiLangProps != null && !multiLangProps.isEmpty()) {
            JSONObject properties = node.getJSONObject("properties");
            Map<String, String> expendAttributePathMap = null;
            if (properties != null && !properties.isEmpty()) {
                for (String propertyKey : properties.keySet()) {
                    Object value = properties.get(propertyKey);
                    // extAttrGroup is handled through attribute definitions instead of the regex
                    // list, and its path map is built at most once per node.
                    if (EXTATTRGROUP.equals(propertyKey) && value != null) {
                        if (expendAttributePathMap == null) {
                            expendAttributePathMap = getExtAttributePathMap(stencilId);
                        }
                        extractMultiLanguageExtAttrProperties(datas, resourceId, expendAttributePathMap, value);
                        continue;
                    }
                    // Example: node UserTask3 and property decisionoptions start the path
                    // UserTask3.decisionoptions. The walker then extends it for each nested key or
                    // list item.
                    String path = String.format("%s.%s", resourceId, propertyKey);
                    extractMultiLanguagePropertiesFromObject(value, datas, path, multiLangProps);
                }
            }
        }
    }


    /**
     * 获取节点的扩展属性路径
     *
     * @param stencilId 流程节点类型ID
     * @return 扩展属性路径（分组编码 -> 分组名称路径，文本属性编码 -> 属性值路径）
     */
    private static Map<String, String> getExtAttributePathMap(String stencilId) {
        // Maps each group number to its group-name path and each text attribute number to its
        // value path, built from the node template of the stencil type.
        Map<String, String> expendAttributePathMap = new HashMap<>();
        NodeTemplateExtAttrEntity nodeTemplateExtAttrEntity = NodeTemplateUtil.getExtAttrDatas(stencilId, null);
        Map<String, JSONArray> extAttrMap = nodeTemplateExtAttrEntity.getExtAttrMap();
        if (extAttrMap == null || extAttrMap.isEmpty()) {
            logger.debug("ExtractMultiLanguageWordsUtil.getExpendAttributePathMap is error:extAttrMap is null");
            return expendAttributePathMap;
        }

        for (Iterator<Map.Entry<String, JSONArray>> extAttrIter = extAttrMap.entrySet().iterator(); extAttrIter.hasNext();) {
            Map.Entry<String, JSONArray> extAttr = extAttrIter.next();
            String groupNumber = extAttr.getKey();
            // The group path is added only once per group number.
            if (WfUtils.isEmpty(expendAttributePathMap.get(groupNumber))) {
                String groupNamePath = EXTATTRGROUP + "."
                        + groupNumber + "." + EXT_GROUPNAME;
                expendAttributePathMap.put(groupNumber, groupNamePath);
            }

            JSONArray attributesArray = extAttr.getValue();
            if (attributesArray == null) {
                continue;
            }

            for (Object object : attributesArray) {
                JSONObject expendAttribute = (JSONObject) object;
                String attributeType = expendAttribute.getString(EXT_ATTRIBUTETYPE);

                // Only text attributes are translatable; other attribute types get no path and are
                // not extracted.
                if ("text".equals(attributeType)) {
                    String attributesPatch = EXTATTRGROUP + "."
                            + groupNumber + "." + EXT_EXTATTRVALUE + "."
                            + expendAttribute.getString(EXT_ATTRIBUTENUMBER);
                    // Keyed by attribute number alone, so a number reused in two groups keeps the
                    // path of the group read last.
                    expendAttributePathMap.put(expendAttribute.getString(EXT_ATTRIBUTENUMBER), attributesPatch);
                }
            }
        }

        return expendAttributePathMap;
    }

    /**
     * 抽取扩展属性的词条
     *
     * @param datas                词条存储Map
     * @param resourceId           资源ID
     * @param extAttrValuePathMap  扩展属性词条路径
     * @param value                extAttrGroup下的节点
     */
    private static void extractMultiLanguageExtAttrProperties(Map<String, Object> datas, String resourceId,
                                                              Map<String, String> extAttrValuePathMap, Object value) {
        // The value must be a JSON object of groups, each itself a JSON object. Each group's name
        // is stored under that group's path from the map.
        JSONObject extAttrGroupValue = (JSONObject) value;
        Set<Map.Entry<String, Object>> entrySet = extAttrGroupValue.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            String key = entry.getKey();
            JSONObject entryValue = (JSONObject) entry.getValue();
            String groupNameValue = entryValue.getString(EXT_GROUPNAME);
            datas.put(String.format("%s.%s", resourceId, extAttrValuePathMap.get(key)), groupNameValue);

            JSONObject extAttrValue = entryValue.getJSONObject(EXT_EXTATTRVALUE);
            if (extAttrValue == null) {
                continue;
            }

            Set<Map.Entry<String, Object>> extAttrValueEntrySet = extAttrValue.entrySet();
            for (Map.Entry<String, Object> extAttrValueEntry : extAttrValueEntrySet) {
                String extendedAttributeKey = extAttrValueEntry.getKey();
                // Only attributes with a registered path, the text ones, are copied; each value is
                // stored as found.
                if (WfUtils.isNotEmpty(extAttrValuePathMap.get(extendedAttributeKey))) {
                    datas.put(String.format("%s.%s", resourceId, extAttrValuePathMap.get(extendedAttributeKey)),
                            extAttrValueEntry.getValue());
                }
            }
        }
    }

    /**
     * 从当前节点抽取多语言词条
     *
     * @param value 当前节点
     * @param datas 汇总所有词条的Map
     * @param path 词条Key的路径
     * @param multiLangProps 当前节点多语属性列表
     */
    @SuppressWarnings("unchecked")
    private static void extractMultiLanguagePropertiesFromObject(Object value, Map<String, Object> datas,
            String path, List<String> multiLangProps) {
        // Walks nested values while extending the path. Map keys add .key and list items add
        // .[id]. JSON strings are parsed and walked like maps, and anything else is a leaf checked
        // against the regexes.
        if (value instanceof Map) {
            Map<String, Object> node = (Map<String, Object>) value;
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();

                String patch = String.format("%s.%s", path, key);
                extractMultiLanguagePropertiesFromObject(val, datas, patch, multiLangProps);
            }
        } else if (value instanceof List) {
            List<Object> items = (List<Object>) value;

            // The item id is its id field, or else its itemId. A non-map item uses its hashCode,
            // so the string a gives [97]. A map item with neither field gives [null].
            for (Object item : items) {
                String id = null;
                if (item instanceof Map) {
                    Map<String, Object> obj = (Map<String, Object>) item;
                    id = getString(obj.get("id"));
                    id = WfUtils.isNotEmpty(id) ? id : getString(obj.get("itemId"));
                } else {
                    id = String.valueOf(item.hashCode());
                }

                String patch = String.format("%s.[%s]", path, id);
                extractMultiLanguagePropertiesFromObject(item, datas, patch, multiLangProps);
            }
        } else if (value instanceof String && WfUtils.isJSONFormat(value)) {
            // A string that looks like JSON but fails to parse is treated as a plain leaf value.
            Map<String, Object> node = null;
            try {
                node = (Map<String, Object>) SerializationUtils.fromJsonString((String) value, Map.class);
            } catch (Exception e) {
                // 解析失败时按普通属性处理
            }
            if (node != null) {
                for (Map.Entry<String, Object> entry : node.entrySet()) {
                    String key = entry.getKey();
                    Object val = entry.getValue();

                    String patch = String.format("%s.%s", path, key);
                    extractMultiLanguagePropertiesFromObject(val, datas, patch, multiLangProps);
                }
            } else {
                extractFromBasicProperty(value, datas, path, multiLangProps);
            }
        } else {
            extractFromBasicProperty(value, datas, path, multiLangProps);
        }
    }

    private static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * 从基本属性抽取多语言词条
     * @param value
     * @param datas
     * @param path
     * @param multiLangProps
     */
    private static void extractFromBasicProperty(Object value, Map<String, Object> datas, String path, List<String> multiLangProps) {
        // Null leaves are skipped. The stored value keeps its type, and the key keeps its original
        // case.
        if (isMultiProperty(path, multiLangProps) && value != null) {
            datas.put(path, value);
        }
    }

    /**
     * 判断当前节点属性是否为多语属性
     * @param path
     * @param multiLangProps
     * @return
     */
    private static boolean isMultiProperty(String path, List<String> multiLangProps) {
        // Drops the node id and lowercases the rest. For example,
        // UserTask3.DecisionOptions.[a1].Name becomes decisionoptions.[a1].name, which matches the
        // decision-option name regex.
        String propPath = path.substring(path.indexOf('.') + 1).toLowerCase();
        // The blacklist is checked first, so a blacklisted path is refused even when a whitelist
        // regex matches it.
        List<String> blackProps = getBlackMultiLanguageProp();
        for (String regex : blackProps) {
            if (propPath.toLowerCase().matches(regex)) {
                return false;
            }
        }
        for (String regex : multiLangProps) {
            if (propPath.toLowerCase().matches(regex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 应用词条，将词条数据合并到模型流程图数据中
     *
     * @param resourceId  资源ID
     */
    @Deprecated
    public static void mergeMultiLanguageWords(java.lang.Long resourceId) {
        // Writes the current request language's terms into the stored model data, marks that
        // language as current, and saves the resource.
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        ResourceEntity resource = service.getRepositoryService().getResourceById(resourceId);

        String modelJson = resource.getData();
        ILocaleString content = resource.getContent();
        if (modelJson == null || WfUtils.isEmpty(modelJson.replace("{}", ""))) {
            return;
        }

        Map<String, Object> root = (Map<String, Object>) JSON.parseObject(modelJson, Map.class);
        Map<String, Map<String, Object>> relation = new HashMap<>();
        // Only the root and its direct children are indexed by resourceId; a term key whose node
        // id is not among them is ignored.
        relation.put((String) root.get("resourceId"), root);

        List<Map<String, Object>> childShapes = (List<Map<String, Object>>) root.get("childShapes");
        if (childShapes != null) {
            for (Map<String, Object> child : childShapes) {
                relation.put((String) child.get("resourceId"), child);
            }
        }

        String lang = RequestContext.get().getLang().toString();
        //当前语种词条
        String contentLocaleString = content.getItem(lang);
        // If no item is stored for this language, the resource is left untouched.
        if (WfUtils.isEmpty(contentLocaleString)) {
            return;
        }
        //当前语种多语言词条
        JSONObject contentObject = JSON.parseObject(contentLocaleString);
        JSONObject multiLanguageWords = contentObject.getJSONObject("data");
        // The resource is saved only when the term data is non-empty.
        if (!WfUtils.isEmptyString(multiLanguageWords)) {
            for (String multiLanguageWordsKey : multiLanguageWords.keySet()) {
                Object wordValue = multiLanguageWords.get(multiLanguageWordsKey);
                replaceMultiLanguageProperties(relation, multiLanguageWordsKey, wordValue);
            }
            String data = SerializationUtils.toJsonString(root);
            resource.setData(data);
            resource.setCurrentLanguage(lang);
            service.getRepositoryService().saveOrUpdateEntity(resource);
        }
    }

    /**
     * 设置词条，获取指定资源语种模型数据
     *
     * @param resource 待设置词条的资源实体
     * @param lang 指定语种
     * @param isPatch 是否增量更新
     * @return 指定语种词条对应模型数据
     */
    private static String getMultiLanguageResourceData(ResourceEntity resource, String lang, boolean isPatch) {
        // Returns model data in the requested language without saving anything. The data comes
        // back unchanged when it is empty, already in that language, or has no terms for it;
        // otherwise a copy with the terms applied is returned.
        String currentLanguage = resource.getCurrentLanguage();
        String data = resource.getData();
        if (BpmnModelUtil.isEmptyResource(data)) {
            logger.debug(String.format("%s 资源数据为空！", resource.getId()));
            return data;
        }
        if (WfUtils.isEmpty(currentLanguage)) {
            // 未记录当前语种时默认为中文
            currentLanguage = "zh_CN";
        }
        // The data is already stored in lang, so no terms need applying.
        if (currentLanguage.equals(lang)) {
            return data;
        }
        String multiContent = null;
        // The assignment inside the condition reads the lang item. When that item is missing or
        // reported empty by BpmnModelUtil, the data is returned as stored.
        if (resource.getContent() == null || BpmnModelUtil.isEmptyResource(multiContent = resource.getContent().get(lang))) {
            logger.debug(String.format("%s 资源 %s 语种数据为空！", resource.getId(), lang));
            return data;
        }
        JSONObject multiData = JSON.parseObject(multiContent).getJSONObject("data");
        if (multiData == null) {
            return data;
        }

        // Parsed fresh from the stored string, so the terms are applied to a copy and the entity
        // keeps its data.
        Map<String, Object> root = (Map<String, Object>) JSON.parseObject(data, Map.class);
        Map<String, Map<String, Object>> relation = new HashMap<>();
        relation.put((String) root.get("resourceId"), root);
        List<Map<String, Object>> childShapes = (List<Map<String, Object>>) root.get("childShapes");
        if (childShapes != null) {
            for (Map<String, Object> child : childShapes) {
                relation.put((String) child.get("resourceId"), child);
            }
        }

        for (String itemKey : multiData.keySet()) {
            Object multiValue = multiData.get(itemKey);
            replaceMultiLanguageProperties(relation, itemKey, multiValue);
        }

        return SerializationUtils.toJsonString(root);
    }

    /**
     * 设置词条，获取指定资源语种模型数据
     *
     * @param resource 待设置词条的资源实体
     * @param lang 指定语种
     * @return 指定语种词条对应模型数据
     */
    public static String getMultiLanguageResourceData(ResourceEntity resource, String lang) {
        return getMultiLanguageResourceData(resource, lang, false);
    }

    /**
     * 设置词条，获取指定资源语种模型数据（增量）
     *
     * @param resource 待设置词条的资源实体
     * @param lang 指定语种
     * @return 指定语种词条对应模型数据
     */
    public static String getMultiLanguagePatchResourceData(ResourceEntity resource, String lang) {
        return getMultiLanguageResourceData(resource, lang, true);
    }

    /**
     * 根据词条Key，查找对应模型数据中的节点，并更新节点属性值为词条值
     *
     * @param relation 资源中节点的resourceId与节点数据映射
     * @param multiLanguageWordsKey 词条Key
     * @param wordValue 词条值
     */
    private static void replaceMultiLanguageProperties(Map<String, Map<String, Object>> relation,
            String multiLanguageWordsKey, Object wordValue) {
        // Keys are split on dots: the first part is the node id and the rest is the property path.
        // Example: UserTask3.decisionoptions.[a1].name splits into four parts.
        String[] strKey = multiLanguageWordsKey.split("\\.");
        String resId = strKey[0];
        Map<String, Object> node = relation.get(resId);
        // Terms for nodes missing from relation, or for empty nodes, are ignored.
        if (node == null || node.size() <= 0) {
            return;
        }
        Map<String, Object> properties = (Map<String, Object>) node.get("properties");
        // 长度大于2为嵌套属性，等于2为“节点ID.属性名称”的一般属性
        if (strKey.length > 2) {
            // More than two parts means a nested property. Walking starts at index 0, the node id,
            // and each step advances the index first.
            int i = 0;
            replaceMultiLanguagePropertiesForObject(i, properties, strKey, wordValue);
        } else if (strKey.length == 2) {
            replaceMultiLanguagePropertiesForBasic(properties, strKey, wordValue);
        }
    }

    /**
     * Consumes strKey from index i + 1 onward. Trace for UserTask3.decisionoptions.[a1].name: i
     * becomes 1 and decisionoptions is a list, so i becomes 2 and the item whose unique-key field
     * equals a1 is searched for. The recursive call then takes i to 3 and puts the term into that
     * item's name.
     */
    @SuppressWarnings("unchecked")
    private static void replaceMultiLanguagePropertiesForObject(int i, Map<String, Object> properties,
            String[] strKey, Object wordValue) {
        if (i > strKey.length - 1) {
            return;
        }
        i++;
        String key = strKey[i];
        Object subValue = properties.get(key);

        // A missing intermediate property ends the walk. A missing last segment falls through to
        // the final put, which adds the property.
        if (subValue == null && i < strKey.length - 1) {
            return;
        }

        // This branch relies on fastjson types, which JSON.parseObject yields for nested lists and
        // objects.
        if (subValue instanceof JSONArray) {
            //对于集合类型属性-例如decisionoptions这种列表形式属性-先获取列表数据
            List<Map<String, Object>> subProperties = (List<Map<String, Object>>) properties.get(key);
            //根据属性名获取列表项的唯一标识字段
            String idKey = BpmnDiffUtil.getListElementUniqueKey(key);
            //再根据对应的属性中的[ID]截取到具体的ID值
            i++;
            // The next segment holds the item id in brackets, so [a1] becomes a1. Items are
            // compared with equals, so the stored id must be a String with the same text.
            String id = strKey[i].replaceAll("\\[|\\]", "");
            for (Map<String, Object> subProperty : subProperties) {
                //然后根据ID是否一致进行判断-确定多语言词条对应的是哪个项内部的哪个属性值
                if (id.equals(subProperty.get(idKey))) {
                    replaceMultiLanguagePropertiesForObject(i, subProperty, strKey, wordValue);
                    // Only the first item with a matching id is updated.
                    break;
                }
            }
        } else if (subValue instanceof JSONObject) {
            // Map结构的属性值，继续递归替换
            Map<String, Object> subProperties = (Map<String, Object>) properties.get(key);
            // The copy starts at the current segment, and the recursive call with 0 advances past
            // it. The walk therefore resumes at the next segment inside the nested map.
            String[] stringKey = Arrays.copyOfRange(strKey, i, strKey.length);
            replaceMultiLanguagePropertiesForObject(0, subProperties, stringKey, wordValue);
        } else if (subValue instanceof String && WfUtils.isJSONFormat(subValue)) {
            //有些属性值为Json格式的字符串，也当做Map结构继续解析
            JSONObject subValueMap = null;
            try {
                subValueMap = JSON.parseObject((String) subValue);
            } catch (Exception e) {
                // 解析失败时直接替换属性值
            }
            // A parsed JSON string is updated and written back as a string. When the current key
            // is the last segment, the whole string is replaced by the term instead.
            if (subValueMap != null) {
                String[] stringKey = Arrays.copyOfRange(strKey, i, strKey.length);
                if (stringKey.length == 1) {
                    properties.put(key, wordValue);
                } else {
                    replaceMultiLanguagePropertiesForObject(0, subValueMap, stringKey, wordValue);
                    properties.put(key, subValueMap.toJSONString());
                }
            } else {
                // A string that fails to parse is replaced outright.
                properties.put(key, wordValue);
            }
        } else {
            //取到对应的属性值了-将属性值修改为多语言词条值
            properties.put(key, wordValue);
        }
    }

    private static void replaceMultiLanguagePropertiesForBasic(Map<String, Object> properties, String[] strKey,
            Object wordValue) {
        // A two-part key replaces a top-level property directly.
        properties.put(strKey[strKey.length - 1], wordValue);
    }

    /**
     * 同步资源词条
     *
     * @param srcResourceId    源资源id
     * @param targetResourceId 目标资源id
     */
    public static void synchronizeResourceWords(java.lang.Long srcResourceId, java.lang.Long targetResourceId) {
        // Copies the source's per-language terms into the target, using the target's
        // current-locale item as the template. A missing source or target is only logged.
        RepositoryService repositoryService = getRepositoryService();
        ResourceEntity srcResource = (ResourceEntity) repositoryService.findEntityById(srcResourceId, "wf_resource");
        if (srcResource == null) {
            logger.debug(String.format("源资源Id为：[%s]的流程资源实体不存在！", srcResourceId));
            return;
        }
        ResourceEntity targetResource = (ResourceEntity) repositoryService.findEntityById(targetResourceId, "wf_resource");
        if (targetResource == null) {
            logger.debug(String.format("目标资源Id为：[%s]的流程资源实体不存在！", targetResourceId));
            return;
        }
        synchronizeWords(srcResource, targetResource);
    }

    /**
     * 同步词条
     * 例：源资源中的值存放于目标资源目标语种词条对应值中
     *
     * @param srcResource    源资源
     * @param targetResource 目标资源
     */
    private static void synchronizeWords(ResourceEntity srcResource, ResourceEntity targetResource) {
        ILocaleString targetContent = targetResource.getContent();
        // Without a current-locale item in the target there is no template to copy, so nothing
        // changes.
        if (targetContent == null || targetContent.isEmpty() || targetContent.getLocaleValue() == null) {
            return;
        }
        Map<String, Object> targetContentMap = (Map<String, Object>) SerializationUtils.fromJsonString(targetContent.getLocaleValue(), Map.class);
        ILocaleString srcContent = srcResource.getContent();
        // Each non-empty source language replaces the same language in the target, and the target
        // is saved once at the end.
        for (Map.Entry<String, String> srcEntry : srcContent.entrySet()) {
            if (WfUtils.isEmpty(srcEntry.getValue())) {
                continue;
            }
            String newTargetResWords = getNewTargetResWords(targetResource, targetContent, targetContentMap, srcEntry);
            targetContent.setItem(srcEntry.getKey(), newTargetResWords);
        }
        targetResource.setContent(targetContent);
        getRepositoryService().saveOrUpdateEntity(targetResource);
    }

    /**
     * For a language other than the request's, builds a copy of the target's template with lang
     * and resourceId changed and data taken from the source key by key. Example: target data
     * {A.name: 审批, B.name: 结束} and source en_US data {A.name: Approve} give {A.name: Approve,
     * B.name: 结束}. For the request's language, the target's current-locale value is kept.
     */
    private static String getNewTargetResWords(ResourceEntity targetResource, ILocaleString targetContent, Map<String, Object> targetContentMap, Map.Entry<String, String> srcEntry) {
        String srcKey = srcEntry.getKey();
        String srcValue = srcEntry.getValue();
        String newTargetResContent = null;
        Map<String, Object> srcContentMap = (Map<String, Object>) SerializationUtils.fromJsonString(srcValue, Map.class);
        String lang = RequestContext.get().getLang().toString();
        if (!lang.equals(srcKey)) {
            // A shallow copy: if either data map is missing, the new item shares the template's
            // data map unchanged.
            Map<String, Object> newTargetContentMap = new HashMap<>(targetContentMap);
            Map<String, Object> newTargetContentData = (Map<String, Object>) newTargetContentMap.get("data");
            // 修改语种和资源id
            newTargetContentMap.put("lang", srcKey);
            newTargetContentMap.put(RESOURCEID, targetResource.getId());
            Map<String, Object> srcContentData = (Map<String, Object>) srcContentMap.get("data");
            Map<String, Object> targetContentData = (Map<String, Object>) targetContentMap.get("data");
            if (srcContentData != null && targetContentData != null) {
                newTargetContentData = new HashMap<>(targetContentData);
                // Only keys already present in the target are filled, so source-only terms are
                // dropped, and a non-string source value fails the cast.
                for (Map.Entry<String, Object> dataEntry : targetContentData.entrySet()) {
                    String dataKey = dataEntry.getKey();
                    String srcDataValue = (String) srcContentData.get(dataKey);
                    // 源词条值为空时不覆盖
                    if (!WfUtils.isEmpty(srcDataValue)) {
                        newTargetContentData.put(dataKey, srcDataValue);
                    }
                }
            }
            newTargetContentMap.put("data", newTargetContentData);
            newTargetResContent = SerializationUtils.toJsonString(newTargetContentMap);
        } else {
            newTargetResContent = targetContent.getLocaleValue();
        }
        return newTargetResContent;
    }

    /**
     * 修复多语言词条资源
     *
     * @param resourceId 资源Id
     * @param name       流程名
     * @param processId  流程模型Id
     * @param version    流程模型版本号
     */
    public static void repairMultiLangResWords(java.lang.Long resourceId, String name, java.lang.Long processId, String version) {
        // Rewrites every language item with the given header values while keeping each item's
        // data, then replaces the content with a fresh locale string built from those items.
        ResourceEntity resourceEntity = (ResourceEntity) getRepositoryService().findEntityById(resourceId, "wf_resource");
        if (resourceEntity == null) {
            logger.debug(String.format("修复多语言词条资源时，根据资源Id：[%s]找不到对应的流程资源实体！", resourceId));
            return;
        }
        ILocaleString content = resourceEntity.getContent();
        ILocaleString newContent = new LocaleString();
        for (Map.Entry<String, String> entry : content.entrySet()) {
            String lang = entry.getKey();
            String resourceWords = entry.getValue();
            // Each item must be valid JSON. If it has no data map, the rebuilt item carries a null
            // data.
            Map<String, Object> resourceWordsMap = (Map<String, Object>) SerializationUtils.fromJsonString(resourceWords, Map.class);
            Map<String, Object> data = (Map<String, Object>) resourceWordsMap.get("data");
            Map<String, Object> newContentMap = getMultiLangResourceTemplate(resourceId, name, processId, version, lang, data);
            newContent.setItem(lang, SerializationUtils.toJsonString(newContentMap));
        }
        resourceEntity.setContent(newContent);
        getRepositoryService().saveOrUpdateEntity(resourceEntity);
    }

    /**
     * Lazy initialization under the class lock, so concurrent first callers fill the lists only
     * once. The emptiness check is what prevents duplicate registration.
     */
    private synchronized static Map<String, List<String>> getMultiLanguageProp() {
        if (multiLanguageProp.isEmpty()) {
            initMultiLanguageProp();
        }

        return multiLanguageProp;
    }

    /**
     * Same lazy pattern for the blacklist, sharing the class lock with the whitelist.
     */
    private synchronized static List<String> getBlackMultiLanguageProp() {
        if (BlackMultiLanguageProp.isEmpty()) {
            initBlackMultiLanguageProp();
        }

        return BlackMultiLanguageProp;
    }
}
