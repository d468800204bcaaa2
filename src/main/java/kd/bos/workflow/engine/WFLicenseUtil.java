/*
 * Checks the workflow feature licenses through LicenseServiceHelper and throws an engine exception
 * when no usable workflow license exists. It also throws when the flow-limit edition's cap on
 * processes is reached. A thread-local storage key of "nocode" switches to a separate no-code
 * check, which returns before any workflow license or count check runs. The two notice methods
 * only load localized message texts for callers to show.
 */
package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

public class WFLicenseUtil {
	
	/**
	 * BPM专业版
	 */
	private static final String CPWFS = "CP_WFS";
	
	/**
	 * BPM流量版
	 */
	private static final String CPWFSFLOWLIMIT = "CP_WFS_N";
	
	/**
	 * BPM轻流程KIT
	 */
	private static final String CPWFSKIT = "CP_WFS_KIT";
	
	/**
	 * BPM流量版组ID
	 */
	private static final Long CPWFSFLOWLIMITID = 441l;

	/**
	 * 判断是否为流量版，满足如下条件时返回true，反之返回false。
	 * <ul>
	 * <li>有BPM流量版授权</li>
	 * <li>无BPM专业版授权</li>
	 * <li>无BPM轻流程KIT授权</li>
	 * 	</ul>
	 */
	private static boolean isFlowLimitLicense(){
		// A flow-limit grant counts only when neither the professional nor the kit grant is
		// present. A tenant with both flow-limit and professional grants is therefore never
		// capped.
		boolean canCustomizeMsg = checkLicense( CPWFSFLOWLIMIT ) && !isProfessionalLicense() && !isKitLicense();
		return canCustomizeMsg;
	}	
	
	/**
	 * 判断是否为专业版，满足如下条件时返回true，反之返回false。
	 * <ul>
	 * <li>有BPM专业版授权</li>
	 * 	</ul>
	 */
	private static boolean isProfessionalLicense(){
		return checkLicense( CPWFS );
	}	
	
	private static boolean isKitLicense(){
		return checkLicense( CPWFSKIT );
	}	
	
	private static void checkWfLicense(){
		// Any one of the three grants lets the check pass.
		if( !(isProfessionalLicense() || isFlowLimitLicense() || isKitLicense() )){
			throw new WFEngineException(WFErrorCode.licenseVerifyException(), null);
		}
	}
	
	private static boolean checkLicense(String groupNumber) {//校验工作流授权特性
		// Each call asks the license service for the group number's result; only the has-license
		// flag is used.
		LicenseCheckResult ret = LicenseServiceHelper.checkPerformGroup( groupNumber );
		boolean licenseAuth = ret.getHasLicense();
		return licenseAuth;
	}
	
	private static int getLicenseAllowCount(Object groupId) {//获取工作流授权特性的许可数量
		return LicenseServiceHelper.getTotalNumber(groupId);
	}
	
	private static int getFlowLimitLicenseAllowCount() {
		// The count is read by the numeric group id, not by the group number string used in the
		// has-license checks.
		return getLicenseAllowCount(CPWFSFLOWLIMITID);
	}
	
	
	/**
	 * 校验已发布的流程数量的大小是否合规
	 * @param num 当canEquals为true时，num的大小只要小于流量版发版的流程数量上限即可。
	 * canEquals为false时，num的大小要小于或等于流量版发版的流程数量上限
	 */
	public static void checkLicenseAllowCount( long num ) {
		// The default call uses the canEquals branch and also runs the base license check.
		checkLicenseAllowCount( num, Boolean.TRUE, Boolean.TRUE );
	}
	
	/**
	 * With canEquals true and a cap of 10, num 10 already throws. With canEquals false, num 10
	 * passes and 11 throws. The cap applies only when isFlowLimitLicense holds.
	 */
	public static void checkLicenseAllowCount( long num, Boolean canEquals, Boolean checkLicense ) {
		// 校验无代码许可
	       Object separateStorageKey = ThreadTruck.get("separateStorageKey"); //如果有此这个threadlocal表示为无代码标准版
	       if("nocode".equals( separateStorageKey )) {
	           // Only a Boolean TRUE in the thread-local counts; a null or other value means login
	           // is required.
	           boolean isNoLoginRequired = Boolean.TRUE.equals(ThreadTruck.get("noLoginRequired"));
	           //免登录或有无代码许可时，直接通过
	           if( isNoLoginRequired || NoCodeFlowUtil.hasNoCodeLicense() ) {
	               // On this path the checkLicense flag and the flow-limit cap are both skipped.
	               return ;
	           }
	           //不符合检测条件，提示无权限
	           throw new KDBizException(ResManager.loadKDString("没有无代码服务运行时许可，请联系管理员。", "LicenseUtil_2", "bos-wf-engine", new Object[0]));
	       }
		// 校验工作流许可
		if( checkLicense ) {
			// Callers pass false here to apply only the flow-limit cap.
			checkWfLicense();
		}
		// 校验流量版
		if( isFlowLimitLicense() && ( ( canEquals && num >= getFlowLimitLicenseAllowCount() ) || ( !canEquals && num > getFlowLimitLicenseAllowCount() ) ) ) {
			// The limit is fetched again for each comparison.
			throw new WFEngineException(WFErrorCode.licenseExceedLimitException(), null);
		}
	}
	
	public static String getExceedLimitNotice(){
		return ResManager.loadKDString( "超出流量版许可授权流程使用条数，请联系管理员。", "LicenseUtil_0", "bos-wf-engine", new Object[0] );
	}
	
	public static String getVersionTooLowNotice(){
		return ResManager.loadKDString( "客户没有购买“工作流服务”的特性许可，请联系管理员。", "LicenseUtil_1", "bos-wf-engine", new Object[0] );
	}
	
}
