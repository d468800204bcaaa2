/*
 * Finds expression extensions, which are segments prefixed "mc_", inside formula text and records
 * them as references. The input may be a JSON object whose values are separate formulas, or a
 * plain formula string. Both forms end in the same pattern scan and the same recording step. That
 * step picks node-level or process-base-data-level records depending on whether the context has a
 * property set.
 */
package kd.bos.workflow.engine.impexp.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.ProcBaseDataRefedDataInfo;
import kd.bos.workflow.engine.impexp.model.ReferenceData;

/**
 * 计算公式解释器基础资料收集
 */
public class ExpressionReferedBaseDataCollector implements IReferedDataCollector<String> {

	private Log log = LogFactory.getLog(this.getClass());

	@Override
	public void collectReferencedBaseDatas(ReferenceData data, ContextInfo context,
			String expressions) {
		// Text without any "{" cannot contain a placeholder, so nothing is parsed.
		if (WfUtils.isEmpty(expressions) || !expressions.contains("{")) {
			// 未包含扩展解释器，直接返回
			return;
		}
		Set<String> expExtNumbers = new HashSet<>();

		expressions = expressions.trim();

		boolean handled = false;
		// 兼容存在多个解释器的表达式
		if (expressions.startsWith("{")) {
			Set<String> ret = null;
			JSONObject json = null;
			try {
				json = JSON.parseObject(expressions);
			} catch (Exception e) {
				log.debug(WfUtils.getExceptionStacktrace(e));
			}
			// A leading "{" that is not valid JSON is logged at debug level only; handled stays
			// false, and the whole string is then scanned as one formula.
			if (json != null) {
				for (Object value : json.values()) {

					ret = getReferedExpressionExtNumbersFromExpressions((String) value);
					expExtNumbers.addAll(ret);
				}
				handled = true;
			}

		}

		
		if (!handled) {
			expExtNumbers = getReferedExpressionExtNumbersFromExpressions(expressions);
		}

		addReferencedExpressionExts(data, context, expExtNumbers);

	}


	/**
	 * 从表达式中获取引用到的解释器
	 * 
	 * @return 引用的解释器集合
	 */
	protected Set<String> getReferedExpressionExtNumbersFromExpressions(String expressions) {
		Set<String> expExtNumbers = new HashSet<>(16);
		if (WfUtils.isEmpty(expressions)) {
			return expExtNumbers;
		}

		// Matches {x} or ${x} and captures lazily up to the first "}". For "${mc_a.b} + {c}" the
		// captures are "mc_a.b" and "c", the splits give mc_a, b and c, and only mc_a is kept.
		String regex = "\\$?\\{(.+?)\\}";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(expressions);
		while (matcher.find()) {
			String expression = matcher.group(1);
			String[] numbers = expression.split("\\.");
			for (String number : numbers) {
				if (number.startsWith("mc_")) {
					expExtNumbers.add(number);
				}
			}
		}
		return expExtNumbers;

	}

	/**
	 * Applies the same prefix rule as the pattern scan, but to one expression without braces; for
	 * example, "mc_x.field" yields mc_x.
	 */
	protected void collectReferedExpressionExtFromSingleExpression(ReferenceData data, ContextInfo context,
			String expression) {
		if (WfUtils.isEmpty(expression)) {
			return;
		}
		Set<String> expExtNumbers = new HashSet<>(16);
		String[] numbers = expression.split("\\.");
		for (String number : numbers) {
			if (number.startsWith("mc_")) {
				expExtNumbers.add(number);
			}
		}

		addReferencedExpressionExts(data, context, expExtNumbers);
	}

	protected void addReferencedExpressionExts(ReferenceData data, ContextInfo context,
			Set<String> expExtNumbers) {
		
		// With a non-null property, the reference is treated as coming from a node setting and a
		// BaseDataInfo tied to the node is added. Otherwise it is recorded against the process
		// base data described by the context.
		boolean isProcRefered = context.getProperty()!=null;
		for (String number : expExtNumbers) {
			if (isProcRefered) {
				BaseDataInfo info = new BaseDataInfo();
				info.setNumber(number);
				info.setNodeInfo(context);
				info.setType("wf_expressionext");
				data.addReferencedBaseData(info);
			}else {
				ProcBaseDataRefedDataInfo info = new ProcBaseDataRefedDataInfo();
				info.setType("wf_expressionext");
				info.setNumber(number);
				info.setProcBaseDataInfo(context);
				data.addProcBaseDataReferencedBaseData(info);
			}
		}
	}

}
