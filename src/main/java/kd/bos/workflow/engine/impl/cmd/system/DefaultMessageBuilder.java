/*
 * Builds localized error notices for a bill by filling a prompt template with its subject, bill
 * type and bill number, and optionally a business trace number.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;

public class DefaultMessageBuilder {

	public static ILocaleString build(ILocaleString subject, ILocaleString billType, String billno) {
   	 ILocaleString msg = WfUtils.getPromptWordLocaleString("主题为“%1$s”的“%2$s”%3$s异常，请联系管理员。",
								 "SendMessageToSubmitter_1","bos-wf-engine");
        return WfMultiLangUtils.getMultiLangValue(msg, subject, billType, new LocaleString(billno));
	}
       
	/**
	 * Uses a separate template whose fourth slot takes the trace number, wrapped as a LocaleString
	 * in the same way as the bill number.
	 */
	public static ILocaleString build(ILocaleString subject, ILocaleString billType, String billno, String bizTraceNo) {
		// 主题为“%1$s”的“%2$s”%3$s异常，业务跟踪号为“%4$s”，请联系管理员。
		ILocaleString msg = WfUtils.getPromptWordLocaleString("主题为“%1$s”的“%2$s”%3$s异常，业务跟踪号为“%4$s”，请联系管理员。",
				"DefaultMessageBuilder_1", "bos-wf-engine");
		return WfMultiLangUtils.getMultiLangValue(msg, subject, billType, new LocaleString(billno),
				new LocaleString(bizTraceNo));
	}

}
