/*
 * Keeps a list of text lines next to normal EL evaluation. logValue appends "name=value" only when
 * the context it is given is this type. getLogMsg hands out the live list itself.
 */
package de.odysseus.el.context;

import java.util.ArrayList;
import java.util.List;

import javax.el.ELResolver;

import de.odysseus.el.util.SimpleContext;

/**
 * 流程表达式的求值上下文：在求值时记下解析过程（如条件各项的取值），供日志展示
 */
public class WFElContext extends SimpleContext {

	private final List<String> logMsg = new ArrayList<>();

	public WFElContext(ELResolver resolver) {
		super(resolver);
	}

	public void addLogMsg(String msg) {
		logMsg.add(msg);
	}

	public List<String> getLogMsg() {
		return logMsg;
	}

	/**
	 * 求值上下文为流程上下文时，记下一项取值（name=value）
	 */
	public static void logValue(javax.el.ELContext context, String name, Object value) {
		// Any other ELContext is skipped, so an expression gives the same result whether or not a
		// log is kept.
		if (context instanceof WFElContext) {
			((WFElContext) context).addLogMsg(name + VALUE_SEPARATOR + value);
		}
	}

	/** 取值记录中名称与值的分隔 */
	public static final String VALUE_SEPARATOR = "=";
}
