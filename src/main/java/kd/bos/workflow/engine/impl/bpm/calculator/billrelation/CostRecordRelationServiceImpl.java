/*
 * Links cost-record rows to the business bills they came from, for workflow bill-relation lookups.
 * Going backward, it reads each cost record's bill id and bill-type number and groups the bill ids
 * by type. Going forward, it finds the cost records whose bill id matches and returns their ids
 * under the cost-record form. Both directions query the same form with an "in" filter on numeric
 * keys.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IRelationService;
import kd.bos.workflow.engine.WfUtils;

public class CostRecordRelationServiceImpl implements IRelationService {

	protected static Log logger = LogFactory.getLog(CostRecordRelationServiceImpl.class);

	public static final String FORM_COSTRECORD = "cal_costrecord_subentity";

	public static final String FIELD_BIZBILLID = "bizbillid";

	public static final String FIELD_BIZENTITYOBJECT = "bizentityobject";

	public static final String FIELD_BIZENTITYOBJECT_NUMBER = "bizentityobject.number";

	public static final String FIELD_ID = "id";

	@Override
	public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntiyNumber, List<String> tpk, Map<String, Object> extraParams) {
		// Each key must parse as a long, or Long.valueOf throws NumberFormatException.
		Long[] targetPks = new Long[tpk.size()];
		for (int i = 0; i < tpk.size(); i++) {
			targetPks[i] = Long.valueOf(tpk.get(i));
		}
		Map<String, Set<String>> ret = new HashMap<>();

		DynamicObjectCollection ps = QueryServiceHelper.query(FORM_COSTRECORD,
				String.format("%s,%s,%s", FIELD_ID, FIELD_BIZBILLID, FIELD_BIZENTITYOBJECT_NUMBER), new QFilter[] { new QFilter(FIELD_ID, "in", targetPks) });
		if ((ps != null) && (ps.size() > 0)) {
			StringBuilder sb = new StringBuilder();
			for (DynamicObject dyn : ps) {
				String number = dyn.getString(FIELD_BIZENTITYOBJECT_NUMBER);
				sb.append(String.format("2 number[%s],targetBillId[%s]", number, dyn.get(FIELD_ID)));
				// Rows with no bill-type number are left out of the result, though they are still
				// logged.
				if (WfUtils.isEmpty(number)) {
					continue;
				}
				// For example, two rows with number X and bill ids 5 and 7 give {X=[5,7]}, and
				// duplicate bill ids collapse in the set.
				Set<String> ids = ret.get(number);
				if (ids == null) {
					ids = new HashSet<>();
				}
				ids.add(dyn.getString(FIELD_BIZBILLID));
				ret.put(number, ids);
			}
			logger.debug(sb.toString());
		}

		return ret;
	}

	@Override
	public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNunber, List<String> spk, Map<String, Object> extraParams) {
		Long[] sourcePks = new Long[spk.size()];
		for (int i = 0; i < spk.size(); i++) {
			sourcePks[i] = Long.valueOf(spk.get(i));
		}

		DynamicObjectCollection ds = QueryServiceHelper.query(FORM_COSTRECORD, FIELD_ID, new QFilter[] { new QFilter(FIELD_BIZBILLID, "in", sourcePks) });
		Set<String> ids = new HashSet<>(16);
		if ((ds != null) && (!ds.isEmpty())) {
			for (DynamicObject obj : ds) {
				Long voucherId = obj.getLong(FIELD_ID);
				// Rows whose id counts as empty to WfUtils are skipped.
				if (WfUtils.isNotEmpty(voucherId)) {
					ids.add(String.valueOf(voucherId));
				}
			}
		}

		Map<String, Set<String>> ret = new HashMap<>();
		// The key is always present, holding an empty set when nothing matches.
		ret.put(FORM_COSTRECORD, ids);

		return ret;
	}
}
