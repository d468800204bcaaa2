/*
 * Reuses the approval flowchart command and only adds config flags: isBizFlow is always true,
 * isMobile comes from the request, and isThumbnail is set only for mobile.
 */
package kd.bos.workflow.engine.impl.flowchart.cmd;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 业务流程（BizFlow）的流程图数据：在审批流流程图的基础上，标记业务流程类型和请求端（移动端时缩略展示）。
 */
public class GetBizViewFlowchatDataCmd extends GetViewFlowchatDataCmd {

	public static final String CONFIG_BIZFLOW = "isBizFlow";
	public static final String CONFIG_MOBILE = "isMobile";

	protected final boolean fromMobile;

	public GetBizViewFlowchatDataCmd(HistoricProcessInstanceEntity hisProcInst, Boolean isFromMobile) {
		super(hisProcInst);
		// A null flag counts as not mobile.
		this.fromMobile = Boolean.TRUE.equals(isFromMobile);
	}

	@Override
	protected void setContextConfig() {
		// The parent config is filled first, so these keys overwrite any values it set under the
		// same names.
		super.setContextConfig();
		Map<String, Object> config = context.getConfig();
		config.put(CONFIG_BIZFLOW, true);
		config.put(CONFIG_MOBILE, fromMobile);
		if (fromMobile) {
			config.put("isThumbnail", true);
		}
	}
}
