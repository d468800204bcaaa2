/*
 * Loads the enabled relation-extension registrations from the bpm_ext_register table through
 * ThreadCache and filters them by direction and break entity. It calls a registration's business
 * service with bill identifiers from an ExtContext, and turns a registration's stored relation
 * condition into a QFilter or FilterBuilder on the target entity. During that build,
 * FieldVarFilterValueSetter supplies each row's values: rows whose first value holds "fieldVar("
 * are resolved from the context, or mocked from property types when there is no context, and "="
 * may widen to "in". Other helpers list entry and field classes excluded from extension and wrap a
 * configured Jackson mapper for JSON conversion.
 */
package kd.bos.workflow.bizflow.graph.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.CtLinkEntryType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.IFilterValueSetter;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.FormulaProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.SignatureProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.relagraph.ExtRegisterInfo;

/**
 * <p>
 * 根据单据数据及流程关系图注册数据加载的辅助工具类
 * </p>
 */
public class RelaExtInnerHelper {

    /**
     * Shared logger, also used by the nested RpcInfo.parse to report a malformed rpc setting.
     */
    private static Log log = LogFactory.getLog(RelaExtInnerHelper.class);

    /**
     * One mapper for the whole class, configured once in the static block below; only
     * parse(String, TypeReference) and stringify use it, while parse(String, Class) goes through
     * JSONUtils instead.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // JavaTimeModule lets java.time values be written and read; with nanosecond output and
        // input turned off and timestamps on, such values are handled as millisecond numbers
        // rather than decimal seconds with a nanosecond fraction.
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS);
        objectMapper.enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Unknown JSON properties are skipped on read, and a bean with no properties is written as
        // {} instead of raising an error.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.disable(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS);
    }

    /**
     * Returns every enabled registration mapped into ExtRegisterInfo. The result is stored under a
     * fixed ThreadCache key, so repeated calls in the same cache scope, including those from both
     * getExtRegInfos overloads, reuse the first query's list.
     */
    public static List<ExtRegisterInfo> getAllExtRegInfos() {
        return ThreadCache.get("RelaExtHelper-allExtRegInfos", () -> {
            List<ExtRegisterInfo> infos = new ArrayList<>(10);
            // Only rows whose enable column equals "1" are loaded.
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection registers = QueryServiceHelper.query("bpm_ext_register",
                    "breakentitynumber,prebillchain,up,targetentitynumber,relacondition,rpc,mode",
                    new QFilter[] {enableFilter});
            // A null or empty query result still yields an empty list, never null.
            if (registers != null && !registers.isEmpty()) {
                for (DynamicObject register : registers) {
                    ExtRegisterInfo info = new ExtRegisterInfo();
                    // The registration's breakentitynumber column becomes the current entity
                    // number, which getExtRegInfos(String, boolean) matches against.
                    info.setCurrentEntityNumber(register.getString("breakentitynumber"));
                    info.setPreBillChain(register.getString("prebillchain"));
                    info.setUp(register.getBoolean("up"));
                    info.setTargetBillEntityNumber(register.getString("targetentitynumber"));
                    info.setRelaCondition(register.getString("relacondition"));
                    info.setRpc(register.getString("rpc"));
                    // Only a mode of exactly "2" marks the registration as served by RPC; any
                    // other value, including null, leaves it false.
                    info.setByRpc("2".equals(register.getString("mode")));
                    infos.add(info);
                }
                return infos;
            }
            return infos;
        });
    }

    /**
     * Builds a new list of the cached registrations whose up flag equals isUp.
     */
    public static List<ExtRegisterInfo> getExtRegInfos(boolean isUp) {
        return getAllExtRegInfos().stream().filter(info -> info.isUp() == isUp).collect(Collectors.toList());
    }

    /**
     * Keeps registrations in the requested direction whose current entity number equals
     * breakEntityNumber, ignoring case, so "Bill_A" matches "bill_a".
     */
    public static List<ExtRegisterInfo> getExtRegInfos(String breakEntityNumber, boolean isUp) {
        return getAllExtRegInfos().stream()
                .filter(info -> info.isUp() == isUp
                        && info.getCurrentEntityNumber().equalsIgnoreCase(breakEntityNumber))
                .collect(Collectors.toList());
    }

    /**
     * Parses the registration's rpc setting and, if it has the four parts, dispatches the call; a
     * blank or malformed setting is logged and the method returns null without calling anything.
     * The service result is cast to the caller's type UD unchecked.
     */
    public static <UD> UD invokeBizExtService(ExtContext extCtx, ExtRegisterInfo info, UD data) {
        RpcInfo rpcInfo = RpcInfo.parse(info.getRpc());
        if (rpcInfo == null) {
            log.error("error ext register - rpc");
            return null;
        }
        try {
            // The remote method receives six arguments in this fixed order: initial bill entity
            // number, initial bill pk, current bill entity number, current bill pk, the
            // registration itself and the caller's data.
            return (UD) DispatchServiceHelper.invokeBizService(rpcInfo.getCloudId(), rpcInfo.getAppId(),
                    rpcInfo.getServiceName(),
                    rpcInfo.getMethodName(),
                    new Object[] {extCtx.getInitBillEntityNumber(), extCtx.getInitBillPkId(),
                            extCtx.getCurrentBillEntityNumber(), extCtx.getCurrentBillPkId(), info, data});
        } catch (Exception ex) {
            // Any failure of the remote call is logged and rethrown as KDBizException with a
            // localized message asking to check the extension service settings of the relation
            // registration.
            log.error(ex);
            throw new KDBizException(ResManager.loadKDString(
                    "调用服务接口失败，请检查：单据关系图关系注册中，扩展服务接口信息配置的正确性。",
                    "BpmFlowViewBillRelationGraphPlugin_10", "bos-wf-formplugin"));
        }
    }

    /**
     * Converts any object to a map by writing it to JSON and reading it back, so nested beans
     * become nested maps and lists; for example a bean with getName() returning "x" becomes
     * {"name": "x"}. A JSON error is logged and an empty immutable map is returned instead of
     * throwing.
     */
    public static Map<String, Object> parseToMap(Object object) {
        String json = null;
        try {
            json = stringify(object);
            return parse(json, new TypeReference<Map<String, Object>>() {
            });
        } catch (JsonProcessingException e) {
            log.error(e);
            return Collections.emptyMap();
        }
    }

    /**
     * Delegates to JSONUtils, so the mapper settings in the static block do not apply here; read
     * errors surface as IOException.
     */
    public static <T> T parse(String json, Class<T> clazz) throws IOException {
        return JSONUtils.cast(json, clazz);
    }

    /**
     * Reads JSON into a generic type through the configured mapper, keeping type arguments such as
     * Map<String, Object>.
     */
    public static <T> T parse(String json, TypeReference<T> type) throws JsonProcessingException {
        return objectMapper.readValue(json, type);
    }

    public static String stringify(Object o) throws JsonProcessingException {
        return objectMapper.writeValueAsString(o);
    }

    /**
     * Looks up the physical table id of an entity or one of its entries; a blank entityKey means
     * the main table, so getTableId("bill", "") loads the table define for ("bill", "bill").
     * Returns 0L when no table define is found.
     */
    public static Long getTableId(String entityNumber, String entityKey) {
        String entry = entityKey;
        if (StringUtils.isBlank(entityKey)) {
            entry = entityNumber;
        }
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(entityNumber, entry);
        if (tableDefine != null) {
            return tableDefine.getTableId();
        }
        return 0L;
    }

    /**
     * Deserializes the registration's relation condition and builds a QFilter against the target
     * entity's metadata, resolving field variables from extCtx.
     */
    public static QFilter condition2QFilter(ExtContext extCtx, ExtRegisterInfo info) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(extCtx.getTargetEntityNumber());
        FilterCondition filterCondition =
                SerializationUtils.fromJsonString(info.getRelaCondition(), FilterCondition.class);
        return condition2QFilter(dt, filterCondition, extCtx);
    }

    /**
     * Same build as condition2QFilter, but returns the FilterBuilder after buildFilter has run, so
     * the caller can read the QFilter together with anything else the builder produced.
     */
    public static FilterBuilder condition2QFilterNew(ExtContext extCtx, ExtRegisterInfo info) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(extCtx.getTargetEntityNumber());
        FilterCondition filterCondition =
                SerializationUtils.fromJsonString(info.getRelaCondition(), FilterCondition.class);
        FilterBuilderParameter filterBuilderParameter =
                new FilterBuilderParameter(dt, filterCondition).setFilterValueSetter(new FieldVarFilterValueSetter(dt, extCtx)).setNeedParse(true).setCheckInput(true);
        FilterBuilder filterBuilder = new FilterBuilder(filterBuilderParameter);
        filterBuilder.buildFilter();
        return filterBuilder;
    }

    /**
     * Parsing and input checking are both switched on, and FieldVarFilterValueSetter supplies row
     * values during buildFilter, which must run before getQFilter is read.
     */
    public static QFilter condition2QFilter(MainEntityType dt, FilterCondition filterCondition, ExtContext extCtx) {
        FilterBuilderParameter filterBuilderParameter =
                new FilterBuilderParameter(dt, filterCondition).setFilterValueSetter(new FieldVarFilterValueSetter(dt, extCtx)).setNeedParse(true).setCheckInput(true);
        FilterBuilder filterBuilder = new FilterBuilder(filterBuilderParameter);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }

    /**
     * Collects the entry keys that a relation condition refers to, where parseTarget picks the
     * text to inspect from each row. Only dotted text counts, and its first segment is kept only
     * if it is an entry allowed for extension: "entryentity.qty" yields "entryentity", "billno"
     * has no dot and is ignored, and a prefix naming a sub-entry is dropped.
     */
    public static Set<String> conditionParseEntryKeys(String entityNumber, String relaCondition,
                                                      Function<SimpleFilterRow, String> parseTarget) {
        HashSet<String> entries = getEntries2Ext(entityNumber);
        FilterCondition filterCondition =
                SerializationUtils.fromJsonString(relaCondition, FilterCondition.class);
        Set<String> includeEntries = new HashSet<>(10);
        for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
            String toParse = parseTarget.apply(filterRow);
            if (StringUtils.isNotBlank(toParse) && toParse.contains(".")) {
                // The dot is escaped because String.split takes a regular expression.
                String firstPart = toParse.split("\\.")[0];
                if (entries.contains(firstPart)) {
                    includeEntries.add(firstPart);
                }
            }
        }
        return includeEntries;
    }

    /**
     * Loads the main entity metadata by number and delegates to the MainEntityType overload.
     */
    public static HashSet<String> getEntries2Ext(String entityNumber) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        return getEntries2Ext(dt);
    }

    /**
     * Returns the keys of all entities in the metadata, the main entity included, whose class is
     * not in the excluded entry set. The check compares exact classes, so a subclass of an
     * excluded type is still kept.
     */
    public static HashSet<String> getEntries2Ext(MainEntityType dt) {
        Set<Class<?>> invalidEntryClasses2Ext = getInvalidEntryClasses2Ext();
        HashSet<String> validEntity = new HashSet<>(dt.getAllEntities().size());
        for (Map.Entry<String, EntityType> entry : dt.getAllEntities().entrySet()) {
            if (invalidEntryClasses2Ext.contains(entry.getValue().getClass())) {
                continue;
            }
            validEntity.add(entry.getKey());
        }
        return validEntity;
    }

    /**
     * Builds a new set on each call listing the four entry types excluded from extension:
     * sub-entries, link entries, name-version entries and CtLink entries.
     */
    public static Set<Class<?>> getInvalidEntryClasses2Ext() {
        Set<Class<?>> cls = new HashSet<>(2);
        cls.add(SubEntryType.class);
        cls.add(LinkEntryType.class);
        cls.add(NameVersionEntryType.class);
        cls.add(CtLinkEntryType.class);
        return cls;
    }

    /**
     * Builds a new set on each call listing the field property classes excluded from extension,
     * such as attachments, pictures, formulas and large or multi-line text.
     */
    public static Set<Class<?>> getInvalidFieldClasses2Ext() {
        Set<Class<?>> cls = new HashSet<>(2);
        cls.add(AttachmentProp.class);
        cls.add(IconProp.class);
        cls.add(GeoPointProp.class);
        cls.add(PictureProp.class);
        cls.add(SignatureProp.class);
        cls.add(FlexProp.class);
        cls.add(AdminDivisionProp.class);
        cls.add(FormulaProp.class);
        cls.add(LargeTextProp.class);
        cls.add(TextAreaProp.class);
        return cls;
    }

    /**
     * Looks the name up as given first; if that fails and the name has a dot after its first
     * character, the last segment is tried, so "entryentity.qty" falls back to "qty". A name
     * starting with a dot gets no fallback, and null is returned when neither lookup succeeds.
     */
    public static IDataEntityProperty findProperty(MainEntityType dt, String property) {
        IDataEntityProperty prop = dt.findProperty(property);
        if (prop == null && property.indexOf(".") > 0) {
            String[] split = property.split("\\.");
            prop = dt.findProperty(split[split.length - 1]);
        }
        return prop;
    }

    /**
     * Mutable carrier for the bills taking part in one relation step: the initial, current and
     * target bill, each with entity number or key, pk or entry id, and main and entry table ids.
     * invokeBizExtService sends only the initial and current entity numbers and pks to the remote
     * service; the field-variable setter passes the whole context on to
     * RelaConditionBuiltInVar.fieldVar.
     */
    public static class ExtContext {

        private String initBillEntityNumber;

        private Long initBillPkId;

        private Long initBillEntryId;

        private Long initMainTableId;

        private Long initTableId;

        private String currentBillEntityNumber;

        private String currentBillEntryKey;

        private Long currentBillPkId;

        private Long currentBillEntryId;

        private Long currentMainTableId;

        private Long currentTableId;

        private String targetEntityNumber;

        private String targetEntry;

        private Long targetMainTableId;

        private Long targetTableId;

        /**
         * Final map from entity number to a bill pk; the getter returns this live map, so callers
         * fill it directly rather than through a setter.
         */
        private final Map<String, Long> entityNumber2pkidMap = new HashMap<>(10);

        /**
         * Final map from entity number to a set of entry ids, exposed live through its getter like
         * the pk map.
         */
        private final Map<String, Set<Long>> entityNumber2entryIdMap = new HashMap<>(10);

        public String getInitBillEntityNumber() {
            return initBillEntityNumber;
        }

        public void setInitBillEntityNumber(String initBillEntityNumber) {
            this.initBillEntityNumber = initBillEntityNumber;
        }

        public Long getInitBillPkId() {
            return initBillPkId;
        }

        public void setInitBillPkId(Long initBillPkId) {
            this.initBillPkId = initBillPkId;
        }

        public String getCurrentBillEntityNumber() {
            return currentBillEntityNumber;
        }

        /**
         * The value passed here is stored as the current bill entity number.
         */
        public void setCurrentBillEntityNumber(String breakEntityNumber) {
            this.currentBillEntityNumber = breakEntityNumber;
        }

        public Long getCurrentBillPkId() {
            return currentBillPkId;
        }

        public void setCurrentBillPkId(Long currentBillPkId) {
            this.currentBillPkId = currentBillPkId;
        }

        public Long getCurrentBillEntryId() {
            return currentBillEntryId;
        }

        public void setCurrentBillEntryId(Long currentBillEntryId) {
            this.currentBillEntryId = currentBillEntryId;
        }

        public Long getInitBillEntryId() {
            return initBillEntryId;
        }

        public void setInitBillEntryId(Long initBillEntryId) {
            this.initBillEntryId = initBillEntryId;
        }

        public Long getInitTableId() {
            return initTableId;
        }

        public void setInitTableId(Long initTableId) {
            this.initTableId = initTableId;
        }

        public Long getCurrentTableId() {
            return currentTableId;
        }

        public void setCurrentTableId(Long currentTableId) {
            this.currentTableId = currentTableId;
        }

        public String getTargetEntityNumber() {
            return targetEntityNumber;
        }

        public void setTargetEntityNumber(String targetEntityNumber) {
            this.targetEntityNumber = targetEntityNumber;
        }

        public Long getTargetTableId() {
            return targetTableId;
        }

        public void setTargetTableId(Long targetTableId) {
            this.targetTableId = targetTableId;
        }

        public Map<String, Long> getEntityNumber2pkidMap() {
            return entityNumber2pkidMap;
        }

        public Map<String, Set<Long>> getEntityNumber2entryIdMap() {
            return entityNumber2entryIdMap;
        }

        public Long getInitMainTableId() {
            return initMainTableId;
        }

        public void setInitMainTableId(Long initMainTableId) {
            this.initMainTableId = initMainTableId;
        }

        public String getCurrentBillEntryKey() {
            return currentBillEntryKey;
        }

        public void setCurrentBillEntryKey(String currentBillEntryKey) {
            this.currentBillEntryKey = currentBillEntryKey;
        }

        public String getTargetEntry() {
            return targetEntry;
        }

        public void setTargetEntry(String targetEntry) {
            this.targetEntry = targetEntry;
        }

        public Long getCurrentMainTableId() {
            return currentMainTableId;
        }

        public void setCurrentMainTableId(Long currentMainTableId) {
            this.currentMainTableId = currentMainTableId;
        }

        public Long getTargetMainTableId() {
            return targetMainTableId;
        }

        public void setTargetMainTableId(Long targetMainTableId) {
            this.targetMainTableId = targetMainTableId;
        }
    }

    /**
     * Plain carrier for a bill to load links for: its entity number, a pk as text and an array of
     * pks, plus an entry key and entry ids. The setters store the arrays as given.
     */
    public static class LoadLinkInfo {

        private String entityNumber;

        private String billPkId;

        private Long[] billPkIds;

        private String entryKey;

        private Long[] entryIds;

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public Long[] getBillPkIds() {
            return billPkIds;
        }

        public void setBillPkIds(Long[] billPkIds) {
            this.billPkIds = billPkIds;
        }

        public String getEntryKey() {
            return entryKey;
        }

        public void setEntryKey(String entryKey) {
            this.entryKey = entryKey;
        }

        public Long[] getEntryIds() {
            return entryIds;
        }

        public void setEntryIds(Long[] entryIds) {
            this.entryIds = entryIds;
        }

        public String getBillPkId() {
            return billPkId;
        }

        public void setBillPkId(String billPkId) {
            this.billPkId = billPkId;
        }
    }

    /**
     * Holds the four parts of a registration's rpc setting: cloud id, app id, service name and
     * method name, in the order invokeBizExtService passes them to DispatchServiceHelper.
     */
    public static class RpcInfo {

        private String cloudId;

        private String appId;

        private String serviceName;

        private String methodName;

        public String getCloudId() {
            return cloudId;
        }

        public void setCloudId(String cloudId) {
            this.cloudId = cloudId;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getMethodName() {
            return methodName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        /**
         * Returns null for a blank string. Otherwise the whole string is trimmed, split on commas
         * and must give exactly four parts, each trimmed again; " c1 , app1, Svc ,run" gives
         * cloudId "c1", appId "app1", serviceName "Svc" and methodName "run". Because split drops
         * trailing empty strings, "a,b,c," has three parts and is rejected, while "a,,c,d" passes
         * with an empty app id.
         */
        public static RpcInfo parse(String rpcStr) {
            if (StringUtils.isBlank(rpcStr)) {
                return null;
            }
            String[] split = rpcStr.trim().split(",");
            if (split.length != 4) {
                log.debug("error ext register - rpc:" + rpcStr);
                return null;
            }
            RpcInfo info = new RpcInfo();
            info.setCloudId(split[0].trim());
            info.setAppId(split[1].trim());
            info.setServiceName(split[2].trim());
            info.setMethodName(split[3].trim());
            return info;
        }
    }

    /**
     * Value supplier that FilterBuilder calls for each condition row. dt is the target entity
     * metadata, used to find the row's left-hand field. extCtx may be null, in which case field
     * variables are replaced by mock values, which lets a condition be parsed and checked without
     * real bill data.
     */
    public static class FieldVarFilterValueSetter implements IFilterValueSetter {

        public FieldVarFilterValueSetter(MainEntityType dt, ExtContext extCtx) {
            this.dt = dt;
            this.extCtx = extCtx;
        }

        MainEntityType dt;
        ExtContext extCtx;

        /**
         * Only the first value of a row is checked for the "fieldVar(" marker; if it has it, the
         * whole row is treated as a field variable and replaced by resolved or mocked values,
         * otherwise every literal value is copied as is. The compare type may then be widened
         * based on how many values came out.
         */
        public List<Object> getFieldValue(SimpleFilterRow simpleFilterRow) {
            List<Object> value = new ArrayList<>();
            boolean isFieldVar = false;
            if (!simpleFilterRow.getValue().isEmpty()
                    && simpleFilterRow.getValue().get(0).getValue().toString()
                            .contains("fieldVar(")) {
                isFieldVar = true;
                if (extCtx == null) {
                    mockFieldValue(simpleFilterRow, value);
                } else {
                    replaceFieldValue(simpleFilterRow, value);
                }
            } else {
                for (FilterValue filterValue : simpleFilterRow.getValue()) {
                    value.add(filterValue.getValue());
                }
            }
            adjustCompareType(simpleFilterRow, value, isFieldVar);
            return value;
        }

        /**
         * Adds exactly one mock value. When the field variable parses into three parts, the first
         * is read as an entity number and the second as a property of it, and that property's type
         * picks the mock; with any other count the mock follows the row's own left-hand field in
         * the target entity.
         */
        private void mockFieldValue(SimpleFilterRow simpleFilterRow, List<Object> value) {
            String fieldVarStr = simpleFilterRow.getValue().get(0).getValue().toString();
            List<String> vars = RelaConditionBuiltInVar.parseFieldVars(fieldVarStr);
            if (vars.size() == 3) {
                String entityNumber = vars.get(0);
                String prop = vars.get(1);
                MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
                IDataEntityProperty rightProperty = findProperty(dt, prop);
                value.add(getMockValueByProp(rightProperty));
            } else {
                IDataEntityProperty leftProp = findProperty(this.dt, simpleFilterRow.getFieldName());
                value.add(getMockValueByProp(leftProp));
            }
        }

        /**
         * Checks run in this order and the first match wins; a null property matches nothing and
         * yields null. A ComboProp with no items returns null as well, because the DynamicProperty
         * branch is an else-if that is never reached once the ComboProp branch is taken.
         * DateTimeProp and TimeProp both give "NOW()".
         */
        private Object getMockValueByProp(IDataEntityProperty property) {
            if (property instanceof TextProp) {
                return "\"test\"";
            } else if (property instanceof DecimalProp) {
                return "1";
            } else if (property instanceof DateTimeProp) {
                return "NOW()";
            } else if (property instanceof TimeProp) {
                return "NOW()";
            } else if (property instanceof BooleanProp) {
                return "false";
            } else if (property instanceof LongProp) {
                return "1";
            } else if (property instanceof VarcharProp) {
                return "pk";
            } else if (property instanceof ComboProp) {
                List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                if (!comboItems.isEmpty()) {
                    return comboItems.get(0).getValue();
                }
            }else if(property instanceof DynamicProperty){
                return ((DynamicProperty) property).getDefaultValue();
            }

            return null;
        }

        /**
         * Resolves a three-part field variable against the live context. An Iterable result is
         * expanded with null elements skipped and each item turned into text, so a result of
         * [1001, null, 1002] gives ["1001", "1002"]; a single non-null result gives one string. A
         * variable with any other part count resolves nothing.
         */
        private void replaceFieldValue(SimpleFilterRow simpleFilterRow, List<Object> value) {
            String fieldVarStr = simpleFilterRow.getValue().get(0).getValue().toString();
            List<String> vars = RelaConditionBuiltInVar.parseFieldVars(fieldVarStr);
            if (vars.size() == 3) {
                Object oValue = RelaConditionBuiltInVar.fieldVar(vars.get(0), vars.get(1),
                        vars.get(2), extCtx);
                if (oValue instanceof Iterable) {
                    for (Object o : (Iterable<?>) oValue) {
                        if (o != null) {
                            value.add(o.toString());
                        }
                    }
                } else if (oValue != null) {
                    value.add(oValue.toString());
                }
            }
            // An empty string is appended only when nothing resolved, so the list is never empty:
            // with no resolved value it is [""], and with one resolved value it stays one long,
            // e.g. ["1001"].
            if (value.isEmpty()) {
                value.add("");
            }
        }

        /**
         * Returns early when the value list or the row is null. The left-hand field is found in
         * the target entity metadata.
         */
        private void adjustCompareType(SimpleFilterRow simpleFilterRow, List<Object> value,
                boolean isFieldVar) {
            if (value == null || simpleFilterRow == null) {
                return;
            }
            IDataEntityProperty leftProp = findProperty(dt, simpleFilterRow.getFieldName());
            // When a field variable resolves to more than one value, "=" becomes "in" and "!=" or
            // "<>" becomes "not in". Plain literal rows never switch, since isFieldVar is false
            // for them.
            if (isFieldVar && leftProp instanceof IFieldHandle && value.size() > 1) {
                List<CompareType> compareTypes = ((IFieldHandle) leftProp).getCompareTypes();
                CompareType inCt = null;
                CompareType notInCt = null;
                CompareType equalsCt = null;
                CompareType notEqualsCt = null;
                CompareType currentCt = null;
                // Scans every compare type the field supports; if several share an operator, the
                // last one seen wins, and the row's current type is matched by id.
                for (CompareType compareType : compareTypes) {
                    boolean isIn = "in".equalsIgnoreCase(compareType.getOperate());
                    if (isIn) {
                        inCt = compareType;
                    }
                    boolean isNotIn = "not in".equalsIgnoreCase(compareType.getOperate());
                    if (isNotIn) {
                        notInCt = compareType;
                    }
                    boolean isEquals = "=".equalsIgnoreCase(compareType.getOperate());
                    if (isEquals) {
                        equalsCt = compareType;
                    }
                    boolean isNotEquals = "!=".equalsIgnoreCase(compareType.getOperate())
                            || "<>".equalsIgnoreCase(compareType.getOperate());
                    if (isNotEquals) {
                        notEqualsCt = compareType;
                    }
                    if (Objects.equals(compareType.getId(), simpleFilterRow.getCompareType())) {
                        currentCt = compareType;
                    }
                }
                // The switch only happens if the field actually offers "in" or "not in"; otherwise
                // the row keeps "=" or "!=" even with several values.
                if (currentCt != null && currentCt == equalsCt && inCt != null) {
                    simpleFilterRow.setCompareType(inCt.getId());
                }
                if (currentCt != null && currentCt == notEqualsCt && notInCt != null) {
                    simpleFilterRow.setCompareType(notInCt.getId());
                }
            }
            if(leftProp instanceof MulComboProp){

            }
        }

        /**
         * Base data rows whose first value contains "GetValue(" are always given a mock value,
         * with or without a context; other rows copy their base data ids, not their plain values.
         * Unlike getFieldValue, this method leaves the compare type unchanged.
         */
        @Override
        public List<Object> getBaseDataFieldIds(SimpleFilterRow simpleFilterRow) {
            List<Object> value = new ArrayList<>();
            if (!simpleFilterRow.getValue().isEmpty()
                    && simpleFilterRow.getValue().get(0).getValue().toString().contains("GetValue(")) {
                mockFieldValue(simpleFilterRow, value);
            } else {
                for (FilterValue filterValue : simpleFilterRow.getBaseDataIds()) {
                    value.add(filterValue.getValue());
                }
            }
            return value;
        }
    }
}
