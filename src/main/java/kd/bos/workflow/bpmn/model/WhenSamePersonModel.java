/*
 * Holds the same-person approval setting as an on/off switch plus a scope string. Two derived
 * getters read it: the scope equal to autoAuditWhenSamePerson means auto-approve, and the scope
 * equal to filterUserWhenSamePerson means filter the approver list, and both require the switch to
 * be true. Static helpers build the model from process JSON or from a WFProcess, turning the
 * legacy boolean autoAuditWhenSamePerson flag into the switch-plus-scope form.
 * setWhenSamePersonByModelJson rewrites a model JSON string so that its properties hold a
 * whenSamePerson object instead of the legacy key.
 */
package kd.bos.workflow.bpmn.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import kd.bos.workflow.bpmn.converter.BpmnJsonConverterUtil;
import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;

/**
 * <p>
 * 自动审批模型
 * 
 *
 */
public class WhenSamePersonModel extends BaseElement implements IBaseData {

	public static final String PAGE_WHENSAMEPERSON_BTN = "whensameperson_btn";
	public static final String PAGE_WHENSAMEPERSON_PANEL = "whensameperson_panel";
	public static final String PAGE_WHENSAMEPERSON_PANGE = "whensameperson_pange";

	 // 入参
	public static final String WHENSAMEPERSON_BTN = "whenSamePersonBtn";

	/**
	 * These keys name the two fields inside the whenSamePerson JSON object. WHENSAMEPERSON is both
	 * the property key and the base-data type.
	 */
	public static final String WHENSAMEPERSON_PANGE = "whenSamePersonPange";
	public static final String WHENSAMEPERSON = "whenSamePerson";

	// 出参
	public static final String AUTOAUDITWHENSAMEPERSON = "autoAuditWhenSamePerson"; // WHENSAMEPERSON_BTN
																					// &&
																					// WHENSAMEPERSON_PANGE
	public static final String FILTERUSERWHENSAMEPERSON = "filterUserWhenSamePerson"; //WHENSAMEPERSON_BTN
																						// &&
																						// FILTERUSERWHENSAMEPERSON

	/**
	 * 同一人审批
	 */
	private Boolean whenSamePersonBtn;
	/**
	 * 范围规则
	 */
	private String whenSamePersonPange;

	public Boolean getWhenSamePersonBtn() {
		return whenSamePersonBtn;
	}

	public void setWhenSamePersonBtn(Boolean whenSamePersonBtn) {
		this.whenSamePersonBtn = whenSamePersonBtn;
	}

	public String getWhenSamePersonPange() {
		return whenSamePersonPange;
	}

	public void setWhenSamePersonPange(String whenSamePersonPange) {
		this.whenSamePersonPange = whenSamePersonPange;
	}

	/**
	 * 同一人审批（出参为true表示自动审批 
	 * 
	 * @return
	 */
	public Boolean getAutoAuditWhenSamePerson() {
		// The scope is checked first, so a non-matching scope returns false without reading the
		// switch. When the scope matches, the Boolean switch is unboxed and must be non-null. For
		// example, switch true with scope "autoAuditWhenSamePerson" gives true, while the same
		// switch with the filter scope gives false.
		return AUTOAUDITWHENSAMEPERSON.equals(this.whenSamePersonPange) && this.whenSamePersonBtn;
	}

	/**
	 * 同一人审批（出参为true表示刷新审批人列表
	 * 
	 * @return
	 */
	public Boolean getFilterUserWhenSamePerson() {
		// The scope holds a single string, so this getter and getAutoAuditWhenSamePerson can never
		// both return true.
		return FILTERUSERWHENSAMEPERSON.equals(this.whenSamePersonPange) && this.whenSamePersonBtn;
	}

	@Override
	public WhenSamePersonModel clone() {
		// Only the switch and the scope are copied.
		WhenSamePersonModel whenSamePersonModel = new WhenSamePersonModel();
		whenSamePersonModel.setWhenSamePersonBtn(this.whenSamePersonBtn);
		whenSamePersonModel.setWhenSamePersonPange(this.whenSamePersonPange);
		return whenSamePersonModel;
	}

	@Override
	public String getBaseDataType() {
		return WHENSAMEPERSON;
	}
	
    /**
     * processJson 转成 WhenSamePersonModel
     * @param whenSamePersonJsonNode
     * @return
     */
    private static WhenSamePersonModel convertJsonToWhenSamePersonModel(JsonNode whenSamePersonJsonNode) {
    	// Returns null when the node is missing or a JSON null. Inside a present node, a missing
    	// or null switch becomes false and a missing or null scope becomes null.
    	WhenSamePersonModel whenSamePersonModel = new WhenSamePersonModel();
        if (whenSamePersonJsonNode != null && !(whenSamePersonJsonNode instanceof NullNode)) {
        	JsonNode whenSamePersonBtnJsonNode = whenSamePersonJsonNode.get(WhenSamePersonModel.WHENSAMEPERSON_BTN);
        	if (whenSamePersonBtnJsonNode != null && !(whenSamePersonBtnJsonNode instanceof NullNode)) {
            	whenSamePersonModel.setWhenSamePersonBtn(whenSamePersonBtnJsonNode.asBoolean());
            } else {
            	whenSamePersonModel.setWhenSamePersonBtn(false);
            }
            JsonNode whenSamePersonPangeJsonNode = whenSamePersonJsonNode.get(WhenSamePersonModel.WHENSAMEPERSON_PANGE);
            if (whenSamePersonPangeJsonNode != null && !(whenSamePersonPangeJsonNode instanceof NullNode)) {
            	whenSamePersonModel.setWhenSamePersonPange(whenSamePersonPangeJsonNode.asText());
            } else {
            	whenSamePersonModel.setWhenSamePersonPange(null);
            }
            return whenSamePersonModel;
        }
		
    	return null;
	}

	/**
     * 处理流程模型JSON时，复制自动审批设置
     * @param process
     * @param modelNode
     * @return WhenSamePersonModel
     */
	public static WhenSamePersonModel copyWhenSamePersonByJsonNode(Process process, JsonNode modelNode) {
		// The legacy flag is checked first, and when it is true the whenSamePerson property is
		// never read. Otherwise the instance created above is replaced by the converter's result,
		// which is null if the property is absent.
		WhenSamePersonModel whenSamePersonModel = new WhenSamePersonModel();

		// 老版的自动审批
		JsonNode autoAuditWhenSamePerson = BpmnJsonConverterUtil.getProperty(AUTOAUDITWHENSAMEPERSON, modelNode);
		// A missing node or a node that does not read as true falls through to the newer
		// whenSamePerson property.
		if (autoAuditWhenSamePerson != null && autoAuditWhenSamePerson.asBoolean()) {
			whenSamePersonModel.setWhenSamePersonBtn(Boolean.TRUE);
			whenSamePersonModel.setWhenSamePersonPange(AUTOAUDITWHENSAMEPERSON);
			return whenSamePersonModel;
		}

		// 新版的自动审批
		JsonNode whenSamePersonJSON = BpmnJsonConverterUtil.getProperty(WHENSAMEPERSON, modelNode);
		whenSamePersonModel = WhenSamePersonModel.convertJsonToWhenSamePersonModel(whenSamePersonJSON);
		return whenSamePersonModel;
	}

	public static WhenSamePersonModel copyWhenSamePersonByWFProcess(WFProcess process) {
		// The result is never null. A null or false legacy flag gives switch false with scope
		// null, and true gives switch true with the auto-approve scope. The process itself must be
		// non-null.
		WhenSamePersonModel whenSamePersonModel = new WhenSamePersonModel();
		//获取老版的自动审批
		Boolean autoAuditWhenSamePerson = process.getAutoAuditWhenSamePerson();
		if (null != autoAuditWhenSamePerson && autoAuditWhenSamePerson) {
			whenSamePersonModel.setWhenSamePersonBtn(Boolean.TRUE);
			whenSamePersonModel.setWhenSamePersonPange(AUTOAUDITWHENSAMEPERSON);
		} else {
			whenSamePersonModel.setWhenSamePersonBtn(Boolean.FALSE);
			whenSamePersonModel.setWhenSamePersonPange(null);
		}
		return whenSamePersonModel;
	}

	/**
	 * 新建或编辑流程模型时，基于流程模型JSON数据中设置新版的自动审批
	 * 
	 * @param modelJsonStr
	 * @return
	 */
	public static String setWhenSamePersonByModelJson(String modelJsonStr) {
		// Empty input, and JSON whose properties are missing or empty, is returned unchanged
		// without being re-serialized.
		if (WfUtils.isEmpty(modelJsonStr)) {
			return modelJsonStr;
		}
		JSONObject modelJsonObject = JSON.parseObject(modelJsonStr);
		JSONObject propertiesJson = modelJsonObject.getJSONObject("properties");

		if (null == propertiesJson || propertiesJson.isEmpty()) {
			return modelJsonStr;
		}

		Object whenSamePersonObjectOld = propertiesJson.get(WHENSAMEPERSON);

		JSONObject whenSamePersonJSONNew = new JSONObject();

		// There are three cases. An absent property is built from the legacy flag. An empty {}
		// becomes switch false with scope null. A filled object keeps its scope, and its switch
		// goes through getBooleanValue, so a missing switch becomes false.
		if (whenSamePersonObjectOld == null) {//一次性实现自动审批功能
			whenSamePersonJSONNew =  buildWhenSamePersonByNull( propertiesJson );
		} else {//二次编辑模板
			// The value is serialized and parsed again so that whatever object type it holds can
			// be read as a JSONObject.
			JSONObject whenSamePersonJSONOld = JSONObject.parseObject(JSONObject.toJSONString(whenSamePersonObjectOld));
			if (whenSamePersonJSONOld.isEmpty()) {//第一次修改，保存时对象为空{}
				whenSamePersonJSONNew.put(WHENSAMEPERSON_BTN, Boolean.FALSE);
				whenSamePersonJSONNew.put(WHENSAMEPERSON_PANGE, null);
			} else {
				whenSamePersonJSONNew.put(WHENSAMEPERSON_BTN, Boolean.valueOf(whenSamePersonJSONOld.getBooleanValue(WHENSAMEPERSON_BTN)));
				whenSamePersonJSONNew.put(WHENSAMEPERSON_PANGE,whenSamePersonJSONOld.getString(WHENSAMEPERSON_PANGE));
			}
		}
		
		// Every path that reaches this point drops the legacy key, so only the whenSamePerson
		// object remains. The returned string is re-serialized from the parsed object.
		propertiesJson.remove(AUTOAUDITWHENSAMEPERSON);
		propertiesJson.put(WHENSAMEPERSON, whenSamePersonJSONNew);
		modelJsonObject.put("properties", propertiesJson);
		return modelJsonObject.toJSONString();

	}

	/**
	 * The default is switch false with scope null. The legacy value goes through
	 * Boolean.valueOf(toString()), so both a boolean true and the text "true" in any case turn on
	 * auto-approve. For example, {"autoAuditWhenSamePerson":"true"} gives switch true with scope
	 * "autoAuditWhenSamePerson".
	 */
	private static JSONObject buildWhenSamePersonByNull(JSONObject propertiesJson) {
		
		JSONObject whenSamePersonJSONNew = new JSONObject();
		// 默认值
		whenSamePersonJSONNew.put(WHENSAMEPERSON_BTN, Boolean.FALSE);
		whenSamePersonJSONNew.put(WHENSAMEPERSON_PANGE, null);

		Object autoAuditWhenSamePerson = propertiesJson.get(AUTOAUDITWHENSAMEPERSON);
		//特殊场景旧模型的值
		if ( null!=autoAuditWhenSamePerson && Boolean.TRUE.equals(Boolean.valueOf(autoAuditWhenSamePerson.toString()))) {
			whenSamePersonJSONNew.put(WHENSAMEPERSON_BTN, Boolean.TRUE);
			whenSamePersonJSONNew.put(WHENSAMEPERSON_PANGE, AUTOAUDITWHENSAMEPERSON);
		}
		return whenSamePersonJSONNew;
	}
}
