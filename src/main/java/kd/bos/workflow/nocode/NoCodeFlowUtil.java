/*
 * Static helpers that connect no-code flow definitions to the workflow engine. Two methods convert
 * process JSON in either direction with the "BPMNDiagram" converter. The three public parse
 * methods all use parseNoCodeExpression. It replaces each proc placeholder with its calculated
 * value and strips the first #NOCODE# marker. It then sends the text, with the bill's entity
 * number and business key read from the variable scope, to the no-code runtime service call that
 * matches the expression type. Other helpers list process definitions by key and check the current
 * user's license group.
 */
package kd.bos.workflow.nocode;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.express.NoCodeExpBillCtx;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.nocode.converter.INoCodeJsonConverter;
import kd.bos.workflow.nocode.converter.NoCodeJsonConvertContext;
import kd.bos.workflow.nocode.converter.NoCodeJsonConverterFactory;

public class NoCodeFlowUtil {

	private static Log log = LogFactory.getLog(NoCodeFlowUtil.class);

	public static JSONObject convertNoCodeJsonToWorkflowJson(JSONObject noCodeJson) {
		// A new, empty convert context is built on every call, so no state carries over between
		// conversions.
		INoCodeJsonConverter processConverter = NoCodeJsonConverterFactory.getConverter("BPMNDiagram");
		NoCodeJsonConvertContext context = new NoCodeJsonConvertContext();
		return processConverter.convertToWorkflowJson(context, noCodeJson);
	}

	public static JSONObject convertWorkflowJsonToNoCodeJson(JSONObject workflowJson) {
		INoCodeJsonConverter processConverter = NoCodeJsonConverterFactory.getConverter("BPMNDiagram");
		NoCodeJsonConvertContext context = new NoCodeJsonConvertContext();
		return processConverter.convertToNoCodeJson(context, workflowJson);
	}

	public static Object parseNoCodeCommonExpression(String expression, VariableScope scope, boolean userFormat, DynamicObject dynObj) {
		return parseNoCodeExpression(expression, scope, userFormat, dynObj, NoCodeExpressionType.COMMONEXPRESSION);
	}

	/**
	 * 表达式传递内容解析
	 */
	public static String parseNoCodeContentExpression(String expression, VariableScope scope, boolean userFormat, DynamicObject dynObj) {
		// String.valueOf turns a null evaluation result into the text "null".
		return String.valueOf(parseNoCodeExpression(expression, scope, userFormat, dynObj, NoCodeExpressionType.CONTENTEXPRESSION));
	}

	/**
	 * 表达式条件解析
	 */
	public static boolean parseNoCodeConditionExpression(String expression, VariableScope scope, boolean userFormat) {
		NoCodeBillInfo billInfo = getNoCodeBillInfo(scope);
		DynamicObject dynObj = null;
		// The business object is loaded only when both the entity number and the business key are
		// non-empty; otherwise dynObj stays null.
		if (WfUtils.isNotEmpty(billInfo.getEntityNumber()) && WfUtils.isNotEmpty(billInfo.getBusinessKey())) {
			dynObj = WfUtils.findBusinessObject(billInfo.getBusinessKey(), billInfo.getEntityNumber());
		}
		Object ret = parseNoCodeExpression(expression, scope, userFormat, dynObj, NoCodeExpressionType.CONDITIONEXPRESSION);
		// Any non-Boolean result gives false. This includes the raw content string that
		// parseNoCodeExpression returns when evaluation throws.
		if (ret instanceof Boolean) {
			return (Boolean) ret;
		}
		return false;
	}

	private static Object parseNoCodeExpression(String expression, VariableScope scope, boolean userFormat, DynamicObject dynObj, NoCodeExpressionType expressionType) {
		String content = expression;
		// Matches an optional $, then {, optional spaces, "proc." and the shortest run up to the
		// first }. For example, in "${proc.amount} > 5" it matches "${proc.amount}".
		Pattern pattern = Pattern.compile(String.format("(%s)", "\\$?\\{\\s*proc\\..+?\\}"));
		Matcher matcher = pattern.matcher(expression);
		// Keys are the matched texts, so a placeholder repeated in the expression is calculated
		// only once and then replaced everywhere.
		Map<String, String> expressionMap = new HashMap<>(16);
		while (matcher.find()) {
			String exp = matcher.group();
			expressionMap.put(exp, ExpressionCalculatorUtil.parseContent(exp, dynObj, scope, null, userFormat));
		}
		int size = expressionMap.size();
		if (size > 0) {
			for (Map.Entry<String, String> entry : expressionMap.entrySet()) {
				// $, { and } are regex metacharacters, so they are escaped to let the placeholder
				// act as the replaceAll pattern.
				String key = entry.getKey().replace("$", "\\$").replace("{", "\\{").replace("}", "\\}");
				String val = (entry.getValue() != null ? String.valueOf(entry.getValue()) : "");
				// $ and backslash in the value are escaped so replaceAll treats them as text, not
				// group references or escapes.
				content = content.replaceAll(key, Matcher.quoteReplacement(val));
			}
		}
		// Only the first occurrence of the marker is removed.
		content = content.replaceFirst("#NOCODE#", "");
		String entityNumber = null;
		String businessKey = null;
		// If the bill lookup or the evaluation throws, the error is logged and the substituted
		// content is returned unevaluated.
		try {
			NoCodeBillInfo billInfo = getNoCodeBillInfo(scope);
			entityNumber = billInfo.getEntityNumber();
			businessKey = billInfo.getBusinessKey();
			Object result = getNoCodeExpressionValue(content, dynObj, entityNumber, businessKey, expressionType);
			log.debug(String.format("getNoCodeExpressionValue, expression: %s, entityNumber: %s, businessKey: %s, expressionResult: %s", expression, entityNumber, businessKey, result));
			return result;
		} catch (Exception e) {
			log.error(String.format("NoCodeRuntimeService parse expression failed. %s %s %s %s", expression, entityNumber, businessKey, WfUtils.getExceptionStacktrace(e)));
		}
		return content;
	}

	private static Object getNoCodeExpressionValue(String expression, DynamicObject dynObj, String entityNumber, String businessKey, NoCodeExpressionType expressionType) {
		// The context resolves variable names against dynObj's properties. A name that is not a
		// property is returned as itself.
		NoCodeExpBillCtx ctx = new NoCodeExpBillCtx() {
			@Override
			public Object getVarValue(String key) {
				if (dynObj.containsProperty(key)) {
					return dynObj.get(key);
				}
				return key;
			}

			@Override
			public String getExpression() {
				return expression;
			}

			@Override
			public Object getPkId() {
				return businessKey;
			}

			@Override
			public String getEntityNumber() {
				return entityNumber;
			}

		};
		NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
		// Content expressions use the notify evaluation and condition expressions use the
		// condition evaluation. Common expressions, and any other type, use the general expression
		// value.
		switch (expressionType) {
			case CONTENTEXPRESSION:
				return service.getNotifyExpression(ctx);
			case CONDITIONEXPRESSION:
				return service.getConditionExpressionValue(ctx);
			default:
				return service.getExpressionValue(ctx);
		}
	}

	/**
	 * ExecutionEntity gives its own bill info, and TaskEntity uses its execution's. Any other
	 * scope is read through the entityNumber and businessKey properties, which may be null.
	 */
	private static NoCodeBillInfo getNoCodeBillInfo(VariableScope scope) {
		String entityNumber = null;
		String businessKey = null;
		if (scope instanceof ExecutionEntity) {
			entityNumber = ((ExecutionEntity) scope).getEntityNumber();
			businessKey = ((ExecutionEntity) scope).getBusinessKey();
		} else if (scope instanceof TaskEntity) {
			ExecutionEntity execution = ((TaskEntity) scope).getExecution();
			entityNumber = execution.getEntityNumber();
			businessKey = execution.getBusinessKey();
		} else {
			entityNumber = (String) GraphCodecUtils.safeGetPropertyValue(scope, "entityNumber");
			businessKey = (String) GraphCodecUtils.safeGetPropertyValue(scope, "businessKey");
		}
		return new NoCodeBillInfo(entityNumber, businessKey);
	}

	/**
	 * Returns each definition id with the given key, mapped to its name. The map is empty when no
	 * definition matches.
	 */
	public static Map<Long, String> getProcessDefinitionInfoByProcessCode(String processCode) {
		Map<Long, String> processDefinitionMap = new HashMap<>(1);
		QFilter qFilter = new QFilter("key", "=", processCode);
		ORM orm = ORM.create();
		// 加载多语言字段的各语言值
		orm.hint().setLoadMultiLang(true);
		DynamicObjectCollection objects = orm.query("wf_processdefinition", "id,name", new QFilter[]{qFilter}, "createdate asc");
		if (WfUtils.isEmptyForCollection(objects)) {
			return processDefinitionMap;
		}
		for (DynamicObject obj : objects) {
			// The name is picked for the language of the current request.
			String name = WfMultiLangUtils.getValueFromLocalString(obj.getLocaleString("name"), RequestContext.get().getLang().toString());
			processDefinitionMap.put(obj.getLong("id"), name);
		}
		return processDefinitionMap;
	}

	public static boolean hasNoCodeLicense() {
		// Without a request context there is no current user to check, so the answer is false.
		if (RequestContext.get() == null) {
			return false;
		}
		LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), 640L);
		// A null check result is treated as no license.
		return licenseCheckResult != null ? licenseCheckResult.getHasLicense().booleanValue() : false;
	}

}
