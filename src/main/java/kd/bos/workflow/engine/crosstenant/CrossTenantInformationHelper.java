/*
 * Looks up cross-tenant extension implementations by an ISV key through ExtensionFactory, with one
 * method for each extension interface. Each lookup catches any exception, logs the ISV with its
 * stack trace and returns null, so callers must null-check the result. The process-handler lookup
 * falls back to the "default" key when the ISV is empty. The flow-chart lookup also derives its
 * key from the source type.
 */
package kd.bos.workflow.engine.crosstenant;

import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

public final class CrossTenantInformationHelper {
	
	private static Log logger = LogFactory.getLog(CrossTenantInformationHelper.class);
	
	/**
	 * Unlike the other two lookups, this passes isv through unchanged and gives no default for an
	 * empty value.
	 */
	public static CrossTenantInteraction getCrossTenantInformation(String isv) {
		CrossTenantInteraction crossTenantInformation = null;
		try {
			crossTenantInformation = ExtensionFactory.getExtensionFacotry(CrossTenantInteraction.class).getExtension(isv);
		}
		catch(Exception e) {
			logger.error(String.format("isv:%s,error is:%s",isv,ExceptionUtils.getStackTrace(e)));
		}
		return crossTenantInformation;
	}
	
	public static CrossTenantProcessHandler getCrossTenantProcessHandler(String isv) {
		if(WfUtils.isEmpty(isv)) {
			isv = "default";
		}
		CrossTenantProcessHandler crossTenantProcessHandler = null;
		try {
			crossTenantProcessHandler = ExtensionFactory.getExtensionFacotry(CrossTenantProcessHandler.class).getExtension(isv);
		}
		catch(Exception e) {
			logger.error(String.format("isv:%s,error is:%s",isv,ExceptionUtils.getStackTrace(e)));
		}
		return crossTenantProcessHandler;
	}

	public static CrossTenantViewFlowChartHandler getCrossTenantViewFlowChartHandler(String isv, String sourceType) {
		String realIsv = null;
		// An empty ISV, or "kingdee" in any letter case, maps to "default". Any other ISV is
		// joined with the source type: for example, isv "abc" and sourceType "x" give the key
		// "abc_x".
		if (WfUtils.isEmpty(isv) || "kingdee".equalsIgnoreCase(isv)) {
			realIsv = "default";
		} else {
			realIsv = String.format("%s_%s", isv, sourceType);
		}
		CrossTenantViewFlowChartHandler crossTenantViewFlowChartHandler = null;
		try {
			crossTenantViewFlowChartHandler = ExtensionFactory.getExtensionFacotry(CrossTenantViewFlowChartHandler.class)
					.getExtension(realIsv);
		} catch (Exception e) {
			// Logs the caller's isv, not the derived realIsv key that was actually looked up.
			logger.error(String.format("isv:%s,error is:%s", isv, ExceptionUtils.getStackTrace(e)));
		}
		return crossTenantViewFlowChartHandler;
	}
}
