/*
 * Shared string keys for the workflow utilities. They cover task list categories, withdrawal flags
 * and a cache key, print options, the process initiator variable name, and a separate-storage key
 * with its no-code value.
 */
package kd.bos.workflow.util;

public class HelperConst {

	// 待办
	public static final String TOHANDLE = "toHandle";

	// 已办
	public static final String HANDLED = "handled";

	public static final String APPLYED = "applyed";

	// 申请
	public static final String TOAPPLY = "toApply";

	public static final String NOT_IN_PROCESS = "notInProcess";

	public static final String WF_CAN_WITHDRAW = "wfCanWithdraw";

	public static final String WF_CAN_WITHDRAW_BYABANDONPROC = "wfCanWithdrawByAbandonProc";

	public static final String CACHEKEY_WITHDRAWDELETEBIZJOBIDS = "withdrawDeleteBizJobIds";

	public static final String PRINT_BIZIDENTIFYKEY = "bizIdentifyKey";

	public static final String PRINT_ACTIVITYNAME = "activityName";

	public static final String PRINT_META = "printMeta";

	/**
	 * Values for the print type option: all records, all consents, or only the latest consent.
	 */
	public static final String PRINT_TYPE_ALL = "all";

	public static final String PRINT_TYPE_ALLCONSENT = "allConsent";

	public static final String PRINT_TYPE_LASTEDCONSENT = "lastedConsent";
	
	public static final String PROCESS_INITIATOR = "_initiator_";

    public static final String SEPARATESTORAGEKEY = "separateStorageKey";

    public static final String SEPARATESTORAGEKEY_NOCODE = "nocode";
	
	
}
