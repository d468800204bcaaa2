/*
 * Lists the error codes for abnormal base data. Each constant wraps an int returned by getValue,
 * which AbnormalBaseDataDetail.getReason compares against its stored code.
 */
package kd.bos.workflow.engine.impexp.model;

public enum BaseDataErrorType {
	NORMALERROR(0), METADATAERROR(1), BASEDATANOTEXIST(2),PROCBASEDATAREFERED_BASEDATANOTEXIST(21),MUTISAMENUMBER(3),PROCREFERED_SAMENUMBER_DIFFID(51),
	PROCBASEDATAREFERED_SAMENUMBER_DIFFID(52),PROCREFERED_DIFFNUMBER_SAMEID(41),PROCBASEDATAREFERED_DIFFNUMBER_SAMEID(42);

	private int errorType;

	private BaseDataErrorType(int errorType) {
		this.errorType = errorType;
	}

	public int getValue() {
		return this.errorType;
	}
}
