/*
 * Collects the string property names under which workflow design records keep their fields, so
 * that code reading and writing those records addresses the same keys. ModelEntityImpl imports
 * them statically and uses each one both as the DynamicObject property it reads or sets and as the
 * key it puts in its persistent-state map. The values are raw stored names, and all but one are
 * lowercase. Several constants share a value, so two different names can address one stored field,
 * and changing one of them does not change the other.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

/**
 * Holds only static constants and is final, so it cannot be subclassed to add more.
 */
public final class DesignConstants {
    public static final String MODELID = "modelid";
    public static final String APPID  =  "appid";
    public static final String TYPE = "type";

    public static final String AUDITPOINTSEQ = "auditpointseq";
    public static final String PROCESSINSTANCE_ID = "processinstanceid";
    public static final String EXECUTION_ID ="executionid";
    public static final String ACTIVITYINSTANCE_ID ="activityinstanceid";
    public static final String TASK_ID ="taskid";
    public static final String ACT_ID ="actid";
    public static final String BUSINESSKEY="businesskey";
    public static final String ENTITYNUMBER = "entitynumber";
    public static final String CONDITION = "condition";
    public static final String DISPLAY = "isdisplay";
    public static final String DISPLAYNAME = "displayname";
    public static final String DESCRIPTIONEXPRESSION = "descriptionexpression";
    public static final String DESCRIPTION = "description";
    public static final String BUSINESSRULE = "businessrule";
    public static final String CHECKRESULT  ="checkresult";
    public static final String ISNEEDREASON ="isneedreason";
    public static final String FAILEDREASONEXPRESSION = "failedreasonexpression";
    public static final String FAILEDREASON="failedreason";
    public static final String ISNEEDMARK="isneedmark";
    public static final String ISIMMEDIATELY="isimmediately";
    public static final String ASSIGNEE_ID = "assigneeid";
    public static final String ASSIGNEENAME="assigneename";
    /**
     * CREATER_ID holds "createrid", which is a different key from CREATORID and CREATOR_ID; both
     * of those hold "creatorid". The spelling must match the stored field exactly.
     */
    public static final String CREATER_ID = "createrid";
    /**
     * MODIFIER_ID and MODIFIERID share the value "modifierid", so either name reaches the same
     * field.
     */
    public static final String MODIFIER_ID = "modifierid";

    /**
     * Unlike the other values this one is mixed case, and Java string comparison is
     * case-sensitive, so it is not the same key as "expressiontemplate".
     */
    public static final String EXPRESSIONTEMPLATE = "expressionTemplate";
    public static final String STRUCTURENUMBER = "structurenumber";
    public static final String PARSECLASS = "parseclass";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String CONTROLTYPE = "controltype";
    public static final String VALUETYPE = "valuetype";
    public static final String COMPARETYPE = "comparetype";
    public static final String HASQUOTES = "hasquotes";
    public static final String VALUEENTITYNUMBER = "valueentitynumber";
    public static final String ORDER = "order";
    public static final String VALUECOMBOITEMS = "valuecomboitems";
    public static final String USECOUNT = "usecount";
    public static final String ISPREINSDATA = "ispreinsdata";
    public static final String BUSINESSID = "businessid";

    /**
     * The process key is stored under "key"; ModelEntityImpl also returns it as the model's
     * number.
     */
    public static final String KEYWORD = "key";
    /**
     * The constant named CATEGORY holds "categoryid". The value stored there may be a referenced
     * record or a plain Long, and ModelEntityImpl reduces either one to an id.
     */
    public static final String CATEGORY = "categoryid";
    public static final String VERSION = "version";
    public static final String DEPLOYMENTID = "deploymentid";
    public static final String BPMNXMLID = "bpmnxmlid";
    public static final String PNGID = "pngid";
    /**
     * Same value as CREATOR_ID below. ModelEntityImpl puts this name on its creator-id getter, but
     * that getter reads the CREATOR field.
     */
    public static final String CREATORID = "creatorid";
    /**
     * Same value as MODIFIER_ID above. It is used on the modifier-id getter, which reads the
     * MODIFIER field.
     */
    public static final String MODIFIERID = "modifierid";

    /**
     * Model
     */
    public static final String GRAPHID = "graphid";
    /**
     * ModelEntityImpl reports ENTRABILL as the model's entity number and ENTRABILLID as its entity
     * id.
     */
    public static final String ENTRABILL = "entrabill";
    public static final String ENTRABILLID = "entrabillid";
    public static final String ORGUNITID = "orgunitid";
    public static final String ORGVIEWID = "orgviewid";
    public static final String OPERATION = "operation";
    public static final String PARENTPROCID = "parentprocid";
    public static final String PUBLISH = "publish";
    public static final String DISCARD = "discard";
    /**
     * APPLICATIONID's value is "bizapp", the same as BIZAPP, and not the same as APPLICATION_ID
     * ("applicationid"). Putting both APPLICATIONID and BIZAPP into one map therefore writes a
     * single entry.
     */
    public static final String APPLICATIONID = "bizapp";

    public static final String TEMPLATE = "template";
    public static final String TEMPLATENUMBER = "templatenumber";
    public static final String TEMPLATEVERSION = "templateversion";

    public static final String PRIMARYSUBPROCESS = "primarysubprocess";

    public static final String BIZAPP = "bizapp";
    public static final String ORGUNIT = "orgunit";
    public static final String ENTRABILLID_ID = "entrabillid_id";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String PRESET = "preset";

    public static final String LEAF = "isleaf";
    public static final String PARENT_ID = "parentid";
    public static final String APPLICATION_ID = "applicationid";
    public static final String CREATOR_ID = "creatorid";
    /**
     * Same value as DEPLOYMENTID above.
     */
    public static final String DEPLOYMENT_ID = "deploymentid";
    public static final String DATA = "data";
    public static final String CONTENT = "content";
    public static final String GENERATED = "generated";
    public static final String CURRENTLANGUAGE = "currentlanguage";
    public static final String PROCNUMBER = "procnumber";

    public static final String ORIGINALVERSION = "originalversion";
    public static final String ORIGINALMODELID = "originalmodelid";
    public static final String ORIGINALPROCDEFID = "originalprocdefid";
    public static final String ORIGINALRESOURCEID = "originalresourceid";

    public static final String NEWVERSION = "newversion";
    public static final String NEWMODELID = "newmodelid";
    public static final String NEWPROCDEFID = "newprocdefid";
    public static final String NEWRESOURCEID = "newresourceid";

    /**
     * All three import/export keys end in "_id". The role key and the key-auditor key share
     * "orgunit_id", while the model key is "orgunitid_id".
     */
    public static final String ExportAndImportModelOrgId = "orgunitid_id";
    public static final String ExportAndImportRoleOrgId = "orgunit_id";
    public static final String ExportAndImportKeyAuditorsOrgId = "orgunit_id";

}
