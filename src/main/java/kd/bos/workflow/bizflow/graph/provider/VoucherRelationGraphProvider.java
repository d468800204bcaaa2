/*
 * Supplies link data for a voucher while a relation graph is built. It reports no downstream
 * links. For upstream links it asks the voucher data provider for the up node rooted at the
 * voucher's id and returns it in a one-entry map keyed by that id, or null when there is none.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.workflow.bizflow.graph.provider.voucher.VoucherDataProvider;

public class VoucherRelationGraphProvider extends BusinessKeyRelationGraphProvider {

	private VoucherDataProvider dataProvider = new VoucherDataProvider();

	public VoucherRelationGraphProvider(String billEntityNumber, String billPrimaryKey) {
		super(billEntityNumber, billPrimaryKey);
	}

	@Override
	protected Map<Long, BFRowLinkDownNode> getBillLinkDownNodes(String entityNumber, String businessKey) {
		return null;
	}

	@Override
	protected Map<Long, BFRowLinkUpNode> getBillLinkUpNodes(String entityNumber, String businessKey) {
		Map<Long, BFRowLinkUpNode> result = new HashMap<>();
		// The business key must be numeric, otherwise Long.valueOf throws.
		Long l = Long.valueOf(businessKey);
		BFRowLinkUpNode upNode = this.dataProvider.getVoucherUpNodes(l);
		if (upNode == null) {
			return null;
		}
		result.put(l, upNode);
		return result;
	}

}
