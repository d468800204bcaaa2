/*
 * Finds which of the given business keys still have an address-process-event job record in state
 * created, received or executing. It gives the batch query base class the key list, per-batch SQL
 * with matching positional parameters, and a row handler that collects the returned key.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Row;

public class QueryBizJobsCmd extends AbstractBatchQueryCmd<List<String>> {
	private List<String> businesskeys;

	public QueryBizJobsCmd(String routeKey, List<String> businesskeys) {
		this.businesskeys = businesskeys;
		this.routeKey = routeKey;
	}

	@Override
	protected void handleResult(List<String> ret, Row r) {
		ret.add(r.getString("businesskey"));
	}

	@Override
	protected Object[] createParameter(List<String> subList) {
		Object[] params = new Object[subList.size()];
		int i = 0;
		for(String t : subList){
			params[i] = t;
			i++;
		}
		return params;
	}

	@Override
	protected String createSQL(List<String> subList) {
		StringBuilder sb = new StringBuilder();
		sb.append(" select fbusinesskey businesskey from ").append("t_wf_jobrecord")
			.append(" where fbusinesskey in (");
		// One placeholder per element, comma-separated, so three keys give in ( ?, ?, ?);
		// createParameter fills them in the same order.
		int length = subList.size();
		for(int i=0;i<length;i++){
			sb.append(" ?");
			if(i != length-1){
				sb.append(',');
			}
		}
		sb.append(')').append(" and fstate in ('created','received','executing')");
		sb.append(" and ftype='address-process-event'");
		return sb.toString();
	}

	@Override
	protected Collection<String> getTotal() {
		return businesskeys;
	}

	@Override
	protected List<String> createRet() {
		return new ArrayList<>();
	}

}
