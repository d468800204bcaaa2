/*
 * Holds the property keys that ProcTemplateEntityImpl uses to read and write its DynamicObject and
 * that ProcTemplateEntityManagerImpl joins into its select list, so changing a key here changes
 * both the stored field and the query. Some constant names differ from their values; for example
 * PARENTID maps to "parent". Status is stored as the string "enable" or "disable" rather than as a
 * boolean. ENTITY_ID names the field read from the referenced entity object, and the export keys
 * carry an "_id" suffix.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

/**
 * 流程模板常量类
 */
public final class ProcTemplateEntityConstants {
	
	/**
	 * The private constructor keeps the class a pure holder of constants; because the class is
	 * final, no instance or subclass can exist.
	 */
	private ProcTemplateEntityConstants() {
		super();
	}

	/**
	 * 属性name
	 */
	public static final String NAME = "name";
	
	/**
	 * 属性number
	 */
	public static final String NUMBER = "number";
	
	/**
	 * 属性identification
	 */
	public static final String IDENTIFICATION = "identification";
	
	/**
	 * 属性描述：entity
	 */
	public static final String ENTITY = "entity";
	
	/**
	 * 属性描述：description
	 */
	public static final String DESCRIPTION = "description";
	
	/**
	 * 属性描述：级别level
	 */
	public static final String LEVEL = "level";
	
	/**
	 * 属性描述：上级模板id
	 */
	public static final String PARENTID = "parent";
	
	/**
	 * 属性描述：上级模板版本号
	 */
	public static final String PARENTVERSION = "parentversion";
	
	/**
	 * 属性描述：资源树id resourceid
	 */
	public static final String RESOURCEID = "resourceid";
	
	/**
	 * 属性描述：类别category
	 */
	public static final String CATEGORY = "category";
	
	/**
	 * 属性描述：业务组织org
	 */
	public static final String ORG = "org";
	
	/**
	 * 属性描述：status
	 */
	public static final String STATUS = "status";
	
	/**
	 * 属性描述：来自于
	 */
	public static final String COPYFROM = "copyfrom";
	
	/**
	 * 属性描述：流程类型
	 */
	public static final String PROCESSTYPE = "processtype";
	
	/**
	 * 属性描述：是否系统预置
	 */
	public static final String PRESET = "preset";
	
	/**
	 * 属性描述：创建人
	 */
	public static final String CREATORID = "creatorid";
	
	/**
	 * 属性描述：修改人
	 */
	public static final String MODIFIERID = "modifierid";
	
	/**
	 * 属性描述：bizapp
	 */
	public static final String BIZAPP = "bizapp";
	
	/**
	 * 属性描述：bizapp
	 */
	public static final String BIZAPPID_ID = "bizappid.id";
	
	/**
	 * 实体中实体名称id
	 */
	public static final String ENTITY_ID = "dentityid";
	
	/**
	 * 流程第一级
	 */
    public static final String ONE_LEVEL = "1";
	
	/**
	 * status enable
	 */
    public static final String STATUS_ENABLE = "enable";
	
	/**
	 * status disable
	 */
    public static final String STATUS_DISABLE = "disable";
    
	/**
	 * 数据导出时处理实体的id
	 */
    public static final String EXPORT_MODEL_ENTITYID = "entity_id";
	
	/**
	 * 数据导出时处理实体的id
	 */
    public static final String EXPORT_MODEL_ORGID = "org_id";
	
	/**
	 * 数据导出时处理实体的id
	 */
    public static final String EXPORT_MODEL_CATEGORYID = "category_id";
	
	/**
	 * 数据导出时处理实体的id
	 */
    public static final String EXPORT_MODEL_PARENTID = "parent_id";
	
	/**
	 * 数据导出时处理实体的id
	 */
    public static final String EXPORT_MODEL_CREATORID = "creatorid_id";
	
	/**
	 * 数据导出时处理实体的id
	 */
    public static final String EXPORT_MODEL_MODIFIERID = "modifierid_id";
}
