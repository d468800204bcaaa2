/*
 * Pairs a scheme id with the ReferenceData collected for that scheme, serializable as one unit.
 */
package kd.bos.workflow.engine.impexp.model;

import java.io.Serializable;

public class SchemeReferenceData implements Serializable {

	private static final long serialVersionUID = -7914282604935844748L;

	/**
	 * A primitive long, so an instance whose id was never set reports 0.
	 */
	private long schemeId;

	private ReferenceData referenceData;

	public long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(long schemeId) {
		this.schemeId = schemeId;
	}

	public ReferenceData getReferenceData() {
		return referenceData;
	}

	public void setReferenceData(ReferenceData referenceData) {
		this.referenceData = referenceData;
	}
}
