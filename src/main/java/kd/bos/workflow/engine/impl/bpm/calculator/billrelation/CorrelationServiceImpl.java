/*
 * Resolves which bills are linked by matching field values, in both directions. Each lookup reads
 * entity numbers, field names and optional JSON filter conditions from the param map. It loads the
 * given bills by primary key, narrowed by any filter, and collects the configured field's values.
 * It converts them to Long or String to suit the field on the other side, then queries that
 * entity's primary keys with an "in" filter. The result maps the other entity's number to its keys
 * as strings; an empty map means no match.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IRelationService;
import kd.bos.workflow.engine.WfUtils;

public class CorrelationServiceImpl implements IRelationService {

	protected static Log logger = LogFactory.getLog(CorrelationServiceImpl.class);

	/**
	 * Keys of the param map. The source-to-target direction reads PARAM_TARGETENTITY and the
	 * target-to-source direction reads PARAM_SRCENTITY; in each case the other entity number comes
	 * in as a method argument.
	 */
	public static final String PARAM_SRCENTITY = "srcentity";
	public static final String PARAM_TARGETENTITY = "targetentity";
	public static final String PARAM_SRCFIELD = "srcfield";
	public static final String PARAM_TARGETFIELD = "targetfield";
	public static final String PARAM_FILTERGRIDAP = "filtergridap";
	/**
	 * Filter condition JSON for the source entity; both directions apply it to their source-side
	 * query.
	 */
	private static final String PARAM_SRCFILTERGRIDAP = "srcfiltergridap";

	/**
	 * Loads the target bills, collects the values of targetField, and returns the keys of source
	 * bills whose srcField holds one of those values.
	 */
	@Override
	public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tpk, Map<String, Object> param) {
		if ((tpk.isEmpty()) || (param == null) || (param.isEmpty())) {
			return new HashMap<>();
		}
		String targetField = (String) param.get(PARAM_TARGETFIELD);
		String srcEntityNumber = (String) param.get(PARAM_SRCENTITY);
		String srcField = (String) param.get(PARAM_SRCFIELD);
		// When the target key is a LongProp, each string key is parsed to Long so "id in" compares
		// numerically, e.g. "1001" becomes 1001L; a non-numeric key throws NumberFormatException.
		ISimpleProperty prop = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
		Object[] pks = tpk.toArray();
		if (prop instanceof LongProp) {
			for (int i = 0; i < pks.length; i++) {
				pks[i] = Long.valueOf(tpk.get(i));
			}
		}

		String filterJson = (String) param.get(PARAM_FILTERGRIDAP);
		// The optional filtergridap condition is built against the target entity's metadata and
		// ANDed with the key filter, so only target bills passing both are read.
		QFilter targetFilter = new QFilter("id", "in", pks);
		if (WfUtils.isNotEmpty(filterJson)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
			FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
			filterBuilder.buildFilter(false);
			targetFilter.and(filterBuilder.getQFilter());
		}
		// Only targetField is loaded, which is all the value collection below reads.
		DynamicObject[] targetObjs = BusinessDataServiceHelper.load(targetEntityNumber, targetField, new QFilter[] { targetFilter });
		if ((targetObjs == null) || (targetObjs.length < 1)) {
			logger.debug(String.format("关联类型计算失败，找不到number为[%s]PK为[%s]的实体", targetEntityNumber, WfUtils.listToString(tpk, ",")));
			return new HashMap<>();
		}

		// Values are converted to Long only when matching on the source primary key and that key
		// is Long or BigInt; in every other case they are compared as strings.
		boolean isLongProp = false;
		if ("id".equals(srcField)) {
			ISimpleProperty srcPkProp = EntityMetadataCache.getDataEntityType(srcEntityNumber).getPrimaryKey();
			isLongProp = (srcPkProp instanceof LongProp) || (srcPkProp instanceof BigIntProp);
		}

		// A dotted targetField such as "entryentity.srcbillid" names an entry collection and a
		// field inside it. Only the first two segments are used, and the field is read from every
		// row of the collection.
		String[] structure = null;
		if ((targetField != null) && (targetField.contains("."))) {
			structure = targetField.split("\\.");
		}

		List<Object> values = new ArrayList<>(16);
		for (DynamicObject targetObj : targetObjs) {
			if (structure != null) {
				DynamicObjectCollection entry = targetObj.getDynamicObjectCollection(structure[0]);
				if ((entry != null) && (!entry.isEmpty())) {
					for (DynamicObject obj : entry) {
						getRealFieldValue(isLongProp, values, obj.get(structure[1]));
					}
				}
			} else {
				Object targetFieldVal = targetObj.get(targetField);
				getRealFieldValue(isLongProp, values, targetFieldVal);
			}
		}

		logger.debug(String.format("values[%s],srcfield[%s],srcet[%s]", WfUtils.listToString(values, ","), srcField, srcEntityNumber));
		Map<String, Set<String>> ret = new HashMap<>(1);
		// With no collected values no query runs and the map stays empty, with no key for the
		// source entity.
		if (values.isEmpty()) {
			logger.debug("从目标单中获取value为空。");
		} else {
			String srcFilterJson = (String) param.get(PARAM_SRCFILTERGRIDAP);
			QFilter filter = new QFilter(srcField, "in", values.toArray());
			if (WfUtils.isNotEmpty(srcFilterJson)) {
				FilterCondition srcFilterCondition = SerializationUtils.fromJsonString(srcFilterJson, FilterCondition.class);
				FilterBuilder srcFilterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcEntityNumber), srcFilterCondition);
				srcFilterBuilder.buildFilter(false);
				filter.and(srcFilterBuilder.getQFilter());
			}
			// Integer.MAX_VALUE removes the row limit, so every matching source key is returned;
			// converting to strings in a set folds duplicates together.
			List<Object> rpks = QueryServiceHelper.queryPrimaryKeys(srcEntityNumber, new QFilter[] { filter }, null, Integer.MAX_VALUE);
			Set<String> retSet = new HashSet<>(rpks.size());
			for (Object p : rpks) {
				retSet.add(String.valueOf(p));
			}
			ret.put(srcEntityNumber, retSet);
		}
		return ret;
	}

	/**
	 * Appends one normalised value to values. A null value is skipped and a referenced
	 * DynamicObject is replaced by its primary key. In Long mode, "88" is added as 88L, while
	 * "abc" fails to parse, is logged, and is not added. Otherwise the value is added as its
	 * String form.
	 */
	private void getRealFieldValue(boolean isLongProp, List<Object> values, Object targetFieldVal) {
		if (targetFieldVal == null) {
			return;
		}
		Object value = targetFieldVal;
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		logger.debug(String.format("PkValue: %s", value));
		if (isLongProp) {
			if (value instanceof Long) {
				values.add(value);
			} else {
				try {
					value = Long.valueOf(String.valueOf(value));
					values.add(value);
				} catch (Exception e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
				}
			}
		} else {
			value = String.valueOf(value);
			values.add(value);
		}
	}

	/**
	 * The reverse lookup: reads srcField from the given source bills and returns the keys of
	 * target bills whose targetField holds one of those values.
	 */
	@Override
	public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNumber, List<String> spks, Map<String, Object> param) {
		// 如果源单没有数据，则直接返回
		if (spks.isEmpty()) {
			return new HashMap<>();
		}
		ISimpleProperty prop = EntityMetadataCache.getDataEntityType(srcEntityNumber).getPrimaryKey();
		Object[] pks = spks.toArray();
		if (prop instanceof LongProp) {
			for (int i = 0; i < pks.length; i++) {
				pks[i] = Long.valueOf(spks.get(i));
			}
		}

		String targetField = (String) param.get(PARAM_TARGETFIELD);
		String targetEntityNumber = (String) param.get(PARAM_TARGETENTITY);
		String srcField = (String) param.get(PARAM_SRCFIELD);

		String srcFilterJson = (String) param.get(PARAM_SRCFILTERGRIDAP);
		QFilter srcFilter = new QFilter("id", "in", pks);
		if (WfUtils.isNotEmpty(srcFilterJson)) {
			FilterCondition srcFilterCondition = SerializationUtils.fromJsonString(srcFilterJson, FilterCondition.class);
			FilterBuilder srcFilterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcEntityNumber), srcFilterCondition);
			srcFilterBuilder.buildFilter(false);
			srcFilter.and(srcFilterBuilder.getQFilter());
		}
		// A plain query of srcField is enough here, because only that column is read from each
		// row.
		DynamicObjectCollection srcObjs = QueryServiceHelper.query(srcEntityNumber, srcField, new QFilter[] { srcFilter });
		if ((srcObjs == null) || (srcObjs.size() < 1)) {
			logger.warn(String.format("关联类型计算失败，找不到number为[%s]PK为[%s]的实体", srcEntityNumber, WfUtils.listToString(spks, ",")));
			return new HashMap<>();
		}

		// The conversion is chosen from the target field's type. For a dotted path, the last
		// segment is looked up among all the target entity's fields. Long or BigInt fields, and
		// basedata fields whose referenced id is a LongProp, get Long values.
		Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(targetEntityNumber).getAllFields();
		String fieldForProp = targetField;
		// 如果是多层字段，则获取最后一个字段
		if ((fieldForProp != null) && (fieldForProp.contains("."))) {
			String[] longFields = fieldForProp.split("\\.");
			fieldForProp = longFields[longFields.length - 1];
		}
		IDataEntityProperty tProp = allFields.get(fieldForProp);
		boolean isLongProp = (tProp instanceof LongProp) || (tProp instanceof BigIntProp)
				|| (((tProp instanceof BasedataProp) && (((BasedataProp) tProp).getRefIdProp() instanceof LongProp)));

		List<Object> srcFieldVals = new ArrayList<>(srcObjs.size());
		for (DynamicObject srcObj : srcObjs) {
			Object srcFieldVal = srcObj.get(srcField);
			// Same conversion rule as getRealFieldValue, except that a DynamicObject is not
			// reduced to its key. In Long mode a null value becomes "null", fails Long.valueOf,
			// and is dropped after logging.
			if (isLongProp) {
				if (srcFieldVal instanceof Long) {
					srcFieldVals.add(srcFieldVal);
				} else {
					try {
						srcFieldVal = Long.valueOf(String.valueOf(srcFieldVal));
						srcFieldVals.add(srcFieldVal);
					} catch (Exception e) {
						logger.error(WfUtils.getExceptionStacktrace(e));
					}
				}
			} else {
				srcFieldVal = String.valueOf(srcFieldVal);
				srcFieldVals.add(srcFieldVal);
			}
			logger.debug(srcFieldVal + "");
		}
		logger.debug(String.format("srcfv:%s", WfUtils.listToString(srcFieldVals, ",")));
		Map<String, Set<String>> ret = new HashMap<>(1);
		if (srcFieldVals.isEmpty()) {
			logger.debug("从源单中获取value为空。");
		} else {
			// Uses the full targetField path, dotted or not, as the query field, unlike the type
			// check above, which used only its last segment.
			QFilter filter = new QFilter(targetField, "in", srcFieldVals);
			String filterJson = (String) param.get(PARAM_FILTERGRIDAP);
			if (WfUtils.isNotEmpty(filterJson)) {
				FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
				FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
				filterBuilder.buildFilter(false);
				filter.and(filterBuilder.getQFilter());
			}
			List<Object> rpks = QueryServiceHelper.queryPrimaryKeys(targetEntityNumber, new QFilter[] { filter }, null, Integer.MAX_VALUE);
			Set<String> retSet = new HashSet<>(rpks.size());
			for (Object p : rpks) {
				retSet.add(String.valueOf(p));
			}
			// Key strings are collected into a set, so a target bill matched by several source
			// values appears once.
			ret.put(targetEntityNumber, retSet);
		}
		return ret;
	}

}
