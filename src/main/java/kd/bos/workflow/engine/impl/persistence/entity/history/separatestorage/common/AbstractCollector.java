package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.separatestorage.EntityMappingConvertFactory;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

/**
 * Gathers history data that is kept in several storages: the same query runs in each storage of
 * the entity, one after the other, and the results are joined.
 */
public abstract class AbstractCollector {

    /** The entity of the original storage whose data is gathered. */
    protected abstract String getOriginalEntityNumber();

    /** The keys of the storages that hold the entity's data. */
    protected List<String> getSeparateStorageKeys() {
        List<String> keys = new ArrayList<>(2);
        String original = getOriginalEntityNumber();
        for (SeparateStorageType type : SeparateStorageType.values()) {
            String entityNumber = EntityMappingConvertFactory.get().convertEntityNumber(original, type.getKey());
            if (type == SeparateStorageType.ORIGINAL || !original.equals(entityNumber)) {
                keys.add(type.getKey());
            }
        }
        return keys;
    }

    /** The storages for the data source asked for; every storage when none is given. */
    protected List<String> getSeparateStorageKeys(String source) {
        List<String> keys = getSeparateStorageKeys();
        if (WfUtils.isEmpty(source)) {
            return keys;
        }
        List<String> result = new ArrayList<>(1);
        for (String key : keys) {
            if (key.equalsIgnoreCase(source)) {
                result.add(key);
            }
        }
        return result.isEmpty() ? keys : result;
    }

    /** Runs the queries one after the other and joins their rows; null when there is none. */
    protected DataSet serialCollect(List<ISelector> selectors) {
        DataSet result = null;
        for (ISelector selector : selectors) {
            DataSet ds = selector.select();
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }

    protected int serialCollectDataCount(List<ISelector> selectors) {
        int count = 0;
        for (ISelector selector : selectors) {
            count += selector.count();
        }
        return count;
    }

    protected EntitySelector createEntitySelector(String algoKey, String entityNumber, String fields,
        QFilter[] filters, String orderBy, int start, int limit, String separateStorageKey) {
        return new EntitySelector(algoKey, entityNumber, fields, filters, orderBy, start + limit, separateStorageKey);
    }

    /** A query that only counts. */
    protected EntitySelector createEntitySelector(String algoKey, String entityNumber, QFilter[] filters,
        String separateStorageKey) {
        return new EntitySelector(algoKey, entityNumber, "id", filters, null, -1, separateStorageKey);
    }

    protected DefaultSqlSelector createDefaultSelector(String algoKey, String sql, List<Object> params,
        String separateStorageKey) {
        return new DefaultSqlSelector(algoKey, sql, params, separateStorageKey);
    }

    /**
     * Turns a SQL order-by into one over the fields of the joined rows: the table alias and the
     * column prefix f go, the direction stays. Example: "a.fcreatedate desc" gives "createdate desc".
     * The fields are those the queries name as the alias prefix plus column when one is given.
     */
    protected String getAliasOrderByStr(String orderBy, String alias) {
        StringBuilder sb = new StringBuilder();
        for (String part : orderBy.split(",")) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] words = item.split("\\s+");
            String field = words[0].substring(words[0].lastIndexOf('.') + 1).toLowerCase();
            if (field.length() > 1 && field.charAt(0) == 'f') {
                field = field.substring(1);
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(field);
            if (words.length > 1) {
                sb.append(' ').append(words[1].toLowerCase());
            }
        }
        return sb.toString();
    }
}
