/*
 * Finds the event job log entries for one bill and returns them as CtLog records. queryCtLog fills
 * in whichever of the bill id and bill number is missing by querying the bill's own entity. It
 * then queries evt_hijob and evt_job through queryLog with the same creation-time window and
 * business key filter. queryLog turns each row into a CtLog.
 */
package kd.bos.bec.engine.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctlog.ICtLogPlugin;
import kd.bos.ctlog.dto.CtLog;
import kd.bos.ctlog.dto.CtLogQueryArgs;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class EventGetLogPlugin implements ICtLogPlugin {
	public EventGetLogPlugin() {
	}

	public List<CtLog> queryCtLog(CtLogQueryArgs args) {
		if (args == null)
			return new ArrayList<CtLog>();
		String businesskey = args.getBillId();
		String EntityNumber = args.getBillNumber();
		String billNo = args.getBillNo();
		// Without a bill id, the entity number and the bill number are both needed to look the id
		// up, so a missing one yields an empty list.
		if (StringUtils.isEmpty(businesskey)) {
			if (StringUtils.isEmpty(EntityNumber) ||StringUtils.isEmpty(billNo)) {
				return new ArrayList<CtLog>();
			}
			try{
				 
				// The cast fails for an entity that is not a bill type, and the catch below turns
				// that or any failed query into an empty list.
				BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(EntityNumber);
				String billNoFiled = billEntityType.getBillNo();
				QFilter[] filters = { new QFilter(billNoFiled, "=", billNo) };
				// The query is capped at one row, so at most one id is read into businesskey.
				try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryEvtBusinesskey", EntityNumber, "id", filters, "id", 1);) {
					while (dataSet != null && dataSet.hasNext()) {
						Row row = dataSet.next();
						businesskey = row.getString("id");
					}
				}				
			}catch(Throwable ex){
				return new ArrayList<CtLog>();
			}
		} else {
			if(StringUtils.isNotEmpty(EntityNumber)){
				try {
					BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(EntityNumber);
					String billNoFiled = billEntityType.getBillNo();
					// Long.parseLong throws on a non-numeric id, and the empty catch then leaves
					// billNo as passed in while the log query still runs with that id.
					QFilter[] filters = { new QFilter("id", "=", Long.parseLong(businesskey)) };
					try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryEvtBusinesskey", EntityNumber, billNoFiled, filters, "id", 1);) {
						while (dataSet != null && dataSet.hasNext()) {
							Row row = dataSet.next();
							billNo = row.getString(billNoFiled);
						}
					}
				}catch(Throwable ex){
					
				}
			}			
		}
		// Reached when the bill-number lookup matched no row, so there is no key to filter logs
		// by.
		if (StringUtils.isEmpty(businesskey)) {
			return new ArrayList<CtLog>();
		}
		// A query count of zero or less falls back to 50 rows per table.
		int limit = args.getQueryNum();
		if(limit<=0){
			limit = 50;
		}
		
		String properties = "id, businesskey, operation, entitynumber, createdate, state";
		Date endingDate = args.getQueryEndTime() != null?args.getQueryEndTime():(new Date(System.currentTimeMillis()));
		// The default window starts three days back: 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms
		// before now.
		Date startingDate = args.getQueryStartTime() != null?args.getQueryStartTime():(new Date(System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000L)));
		QFilter filter = new QFilter("createdate", "<=", endingDate);
		QFilter filter1 = new QFilter("createdate", ">=", startingDate);
		QFilter filter2 = new QFilter("businesskey", "=", businesskey);
		QFilter[] filters = { filter, filter1 , filter2 } ;
		List<CtLog> res = new ArrayList<CtLog>();
		// Each table is queried with its own limit, so up to twice the limit comes back, with
		// evt_hijob entries ahead of evt_job entries.
		res.addAll( queryLog("evt_hijob",properties,filters,limit,billNo) );
		res.addAll( queryLog("evt_job",properties,filters,limit,billNo) );
		return res;
	}

	private List<CtLog> queryLog(String entityNum, String properties, QFilter[] filters, int limit,String billNo) {
		List<CtLog> res = new ArrayList<CtLog>();
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryCtLogEvt", entityNum, properties, filters,"id", limit);) {
			while (dataSet != null && dataSet.hasNext()) {
				Row row = dataSet.next();
				CtLog log = new CtLog();
				log.setId( row.getLong("id") );
				log.setExecutionTime( row.getDate("createdate"));
				log.setOperation( row.getString("operation"));
				log.setBillNumber( row.getString("entitynumber"));
				log.setBillId( row.getString("businesskey"));
				// The name of the queried log table is used as the detail form id, so callers can
				// tell history rows from current ones.
				log.setLogDetailFormId(entityNum);
				log.setLogStatus(row.getString("state"));		
				// Rows carry no bill number of their own, so the one resolved in queryCtLog is
				// copied onto each entry when it is not empty.
				if(StringUtils.isEmpty(billNo) == false){
					log.setBillNo(billNo);
				}
				res.add(log);
			}
		}
		return res;
	}
}
