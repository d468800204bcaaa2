/*
 * Builds the message-center navigation tree for one user and returns it as a map from section key
 * ("task", "transfer", "delegate", "custom", "autoSetting", "message") to node lists. execute
 * reads the menu configuration and fetches the user's quantity summaries, adding compensation rows
 * into them. It then resolves multilingual names for every bill type, keeping them in a JSON
 * cache, and only then builds each section from the shared summaries and name map. Names come from
 * third-party source tables, form metadata or the metadata cache, extension forms and bill types,
 * and otherwise fall back to the raw code. The user id fixed at construction drives the summary,
 * compensation and custom-menu lookups.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigEnum;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.util.WfComMultiLangUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Apart from the user id and loggers, no state survives between calls: every execute re-reads the
 * menu configuration, counts and names, so two calls on one instance are independent.
 */
public class GetMCNavigationDataCmd implements Command<HashMap<String, List<TaskCenterNavigationEntity>>>, Serializable {
    /**
     * The static logger serves most methods, while getEntityNameImmapping writes to the
     * per-instance log field below.
     */
    private static final Log logger = LogFactory.getLog(GetMCNavigationDataCmd.class);
    private static final long serialVersionUID = 1L;
    private final Log log = LogFactory.getLog(this.getClass());
    /**
     * TASK and MESSAGE are keys of the result map; METADATACACHE is compared case-insensitively
     * with the configured naming mode in getEntityNameImmapping.
     */
    private static final String TASK = "task";
    private static final String MESSAGE = "message";
    private static final String METADATACACHE = "metadataCache";

    /**
     * The id is stored once and reused for the summary query, the compensation query and the
     * custom navigation lookup.
     */
    public GetMCNavigationDataCmd(long userId) {
        this.userId = userId;
    }

    private final long userId;
    /**
     * 菜单分组默认图标定义
     */
    public static enum MCNavigationItemSvg {
        TOHANDLE("tohandle", "kdfont-daiban"),
        HANDLED("handled", "kdfont-renwu"),
        TOAPPLY("toApply", "kdfont-zaiban"),
        APPLYED("applyed", "kdfont-yibanshenqing"),
        TOAPPLYNEW("toApplynew", "kdfont-zaiban"),
        APPLYEDNEW("applyednew", "kdfont-yibanshenqing"),
        TRANSFER("transfer", "kdfont-hebingtiaozhengchongxiao"),
        DELEGATE("delegate", "kdfont-weituojiaoyi"),
        CUSTOM("custom", "kdfont-wenjianjia2"),
        ALARM("alarm", "kdfont-yujing4"),
        WARNING("warning", "kdfont-yujing"),
        MESSAGE("message", "kdfont-tongzhi"),
        NOTICE("notice", "kdfont-zhaobiaogonggao"),
        ACTIVITY("activity", "kdfont-xiaoxi6"),
        CASMESSAGE("casmessage", "kdfont-casmessage"),
        CIRCULATE("circulate", "kdfont-circulate"),
        /**
         * Fallback returned by getSvgByMsgType for any type number that matches none of the
         * constants above.
         */
        EXTENDTYPE("extendType", " kdfont-xiaoxi6");
        private final String number;
        private final String svgValue;

        private MCNavigationItemSvg(String number, String svgValue) {
            this.number = number;
            this.svgValue = svgValue;
        }

        public String getNumber() {
            return number;
        }

        public String getSvgValue() {
            return svgValue;
        }

        /**
         * Linear scan with case-insensitive matching, so "Alarm" or "ALARM" both resolve to
         * ALARM's icon; null or an unknown number such as a custom type matches nothing and falls
         * through to EXTENDTYPE.
         */
        public static String getSvgByMsgType(String msgType) {
            MCNavigationItemSvg target = null;
            for (MCNavigationItemSvg value : MCNavigationItemSvg.values()) {
                if (value.getNumber().equalsIgnoreCase(msgType)) {
                    target = value;
                    break;
                }
            }
            if (target == null) {
                target = EXTENDTYPE;
            }
            return target.getSvgValue();
        }
    }

    /**
     * Field name shared by the bos_formmeta and bos_billtype queries; ZH_CN is the second fallback
     * key in getBackUpName; SOURCESYSTEM and SOURCEBIZ choose which wf_taskthirdsource columns
     * getSourceNameImmapping reads.
     */
    private static final String NUMBER = "number";
    private static final String ZH_CN = "zh_CN";
    private static final String SOURCESYSTEM = "sourceSystem";
    private static final String SOURCEBIZ = "sourceBiz";

    /**
     * 已办处理数量阈值
     */
    private static final int HANDLED_TASK_THRESHOLD = 99;

    /**
     * Order matters: summaries must be merged with compensation rows before names are resolved and
     * before the keyed lookup map is built, and names must exist before the general nodes are
     * created, because wrapTaskCenterNavigationEntityNames reads them.
     */
    @Override
    public HashMap<String, List<TaskCenterNavigationEntity>> execute(CommandContext commandContext) {
        List<MessageMenuConfigObject> menuConfigObjects = MenuConfigUtil.getMenuConfig();   // 获取菜单配置和导航菜单配置
        // Only configs flagged for message-center display are kept, keyed by number;
        // Collectors.toMap without a merge function throws IllegalStateException if two displayed
        // configs share a number.
        Map<String, MessageMenuConfigObject> menuConfigObjectMap = menuConfigObjects.stream().filter(item -> item.isMsgcentershow()).collect(Collectors.toMap(MessageMenuConfigObject::getNumber, Function.identity()));   // 获取消息中心显示的菜单配置
        // The returned list already includes compensation counts, so both the general children and
        // the dataType_billType lookups below see combined totals; when two summaries share a
        // dataType and billType, the keyed map keeps the first one.
        List<QuantitySummaryInfo> quantitySummaryInfos = getQuantitySummaryInfos();   // 获取消息中心展示数据
        // Covers every non-empty billType in the summaries, including compensation rows; bill
        // types whose names cannot be resolved are missing from the map, and their nodes later
        // fall back to the raw code.
        Map<String, Map<String, String>> menuNameImapping = getMenuNameImapping(quantitySummaryInfos);   // 获取菜单名称映射map
        // 构建待办nodes
        List<TaskCenterNavigationEntity> generalNavigationNodes = getGeneralNavigationNodes(quantitySummaryInfos, menuNameImapping, menuConfigObjectMap);
        // key -> 审批类型_待办类型，value -> 查询的待办结果信息
        Map<String, QuantitySummaryInfo> dateType_billType2SummaryInfo = quantitySummaryInfos.stream().collect(Collectors.toMap(summary -> String.format("%s_%s", summary.getDataType(), summary.getBillType()), summary -> summary, (e, r) -> e));
        //构建我的转交nodes
        List<TaskCenterNavigationEntity> transferNavigationNodes = getTransferNavigationNodes(quantitySummaryInfos, menuConfigObjectMap, dateType_billType2SummaryInfo);
        // 构建我的委托nodes
        List<TaskCenterNavigationEntity> delegateNavigationNodes = getDelegateNavigationNodes(quantitySummaryInfos, menuConfigObjectMap, dateType_billType2SummaryInfo);
        // 构建自定义nodes
        List<TaskCenterNavigationEntity> customNavigationNodes = getCustomNavigationNodes(commandContext, quantitySummaryInfos, userId, menuConfigObjectMap, dateType_billType2SummaryInfo);
        // 构建个人自动设置nodes
        List<TaskCenterNavigationEntity> autoSettingNavigationNodes = getAutoSettingNavigationNodes(menuConfigObjectMap);
        // 构建消息中心 nodes
        List<TaskCenterNavigationEntity> msgNavigationNodes = getMsgNavigationNodes(quantitySummaryInfos, menuConfigObjects);

        // 构造返回值
        HashMap<String, List<TaskCenterNavigationEntity>> resultData = new HashMap<>();
        // Transfer and delegate entries hold null when their menu is not configured, while custom
        // and autoSetting always hold exactly one root node whose activitstate shows whether the
        // menu is configured.
        resultData.put(GetMCNavigationDataCmd.TASK, generalNavigationNodes);
        resultData.put("transfer", transferNavigationNodes);
        resultData.put("delegate", delegateNavigationNodes);
        resultData.put("custom", customNavigationNodes);
        resultData.put("autoSetting", autoSettingNavigationNodes);
        resultData.put(GetMCNavigationDataCmd.MESSAGE, msgNavigationNodes);
        return resultData;
    }

    // 获取消息中心展示数据
    private List<QuantitySummaryInfo> getQuantitySummaryInfos() {
        // The same service gives the base counts and the compensation counts, and both calls use
        // this command's user id.
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        // 获取消息数量列表
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(userId);
        // 计算补偿数据
        calculateCompensationData(service, quantitySummaryInfos);
        // The list is returned after calculateCompensationData may have changed counts in place or
        // appended rows, so the service list must support add.
        return quantitySummaryInfos;
    }

    // 计算补偿数据
    private void calculateCompensationData(MessageQuantitySummaryServcie service, List<QuantitySummaryInfo> quantitySummaryInfos) {
        // Compensation rows are matched to existing summaries on both dataType and billType; an
        // empty result leaves the summary list untouched.
        List<QuantitySummaryInfo> compensationData = service.calculateCompensationData(this.userId);
        if (!compensationData.isEmpty()) {
            logger.debug(String.format("GetMCNavigationDataCmd compensationdata is : %s", compensationData));
            for (QuantitySummaryInfo quantitySummaryInfo : compensationData) {
                boolean isExist = false;
                String dataType = quantitySummaryInfo.getDataType();
                String billType = quantitySummaryInfo.getBillType();
                // Example: an existing ("tohandle", "X") row with 5 and a compensation row
                // ("tohandle", "X") with 2 leave one row of 7; a compensation row with no match is
                // appended unchanged.
                int quantitysum = quantitySummaryInfo.getQuantitysum();
                for (QuantitySummaryInfo qs : quantitySummaryInfos) {
                    if (qs.getDataType().equals(dataType) && qs.getBillType().equals(billType)) {
                        qs.setQuantitysum(qs.getQuantitysum() + quantitysum);
                        isExist = true;
                        // Stops at the first matching summary, so if the base list held duplicates
                        // only the first one receives the added count.
                        break;
                    }
                }
                if (!isExist) {
                    quantitySummaryInfos.add(quantitySummaryInfo);
                }
            }
        }
    }

    // 根据quantitySummaryInfos中的billType，获取菜单名称映射，映射关系存入缓存
    private Map<String, Map<String, String>> getMenuNameImapping(List<QuantitySummaryInfo> quantitySummaryInfos) {
        // quantitySummaryInfos中的billType
        Set<String> billTypes = quantitySummaryInfos.stream().filter(qsInfo -> WfUtils.isNotEmpty(qsInfo.getBillType())).map(item -> item.getBillType()).collect(Collectors.toSet());
        // Starts empty and is replaced by the deserialized cache when one exists; the cache maps
        // bill type to a language-to-name map.
        Map<String, Map<String, String>> menuNameImappings = new HashMap<>();
        String nameCache = MsgServiceCacheHelper.getMCEntityNameCache();  // 获取消息中心entity和名称的缓存,缓存结构 -> entity,lang,name
        Set<String> noCacheBillTypes;
        if (WfUtils.isNotEmpty(nameCache)) {
            // The cached JSON is trusted as a complete name map for the bill types it contains;
            // those types are not queried again even if their names have since changed.
            menuNameImappings = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(nameCache, Map.class);
            // billTypes中在nameCache中不存在的billType
            Set<String> keys = menuNameImappings.keySet();
            // Only bill types missing from the cache go to the database, e.g. with cache keys {A,
            // B} and summaries over {B, C}, only C is looked up.
            noCacheBillTypes = billTypes.stream().filter(billType -> !keys.contains(billType)).collect(Collectors.toSet());
        } else {
            noCacheBillTypes = billTypes;
        }
        if (noCacheBillTypes != null && !noCacheBillTypes.isEmpty()) {
            // 存取多语名称的映射关系
            Map<String, Map<String, String>> currentMenuNames = getMenuNamesByBillTypes(noCacheBillTypes);
            // The whole merged map, old and new entries, is written back; bill types that resolved
            // to nothing add no entry, so they are queried again on the next call.
            if (currentMenuNames != null && !currentMenuNames.isEmpty()) {
                menuNameImappings.putAll(currentMenuNames);
                MsgServiceCacheHelper.putMCEntityNameCache(SerializationUtils.toJsonString(menuNameImappings));
            }
        }
        // May contain cached names for bill types that are absent from the current summaries;
        // callers only read the keys they need.
        return menuNameImappings;
    }

    /**
     * 根据billTypes，获取相应的菜单名称映射
     */
    private Map<String, Map<String, String>> getMenuNamesByBillTypes(Set<String> billTypes) {
        // Bill types are split by prefix: "1&" for plain tasks, "3&" for third-party tasks without
        // an entity, "4&" for third-party tasks with an entity, and anything else is treated as a
        // bare entity number.
        Map<String, Map<String, String>> menuNamesImmapping = new HashMap<>();
        // 普通待办
        Set<String> commonTaskBillTypes = billTypes.stream().filter(item -> item.startsWith("1&")).collect(Collectors.toSet());
        // 三方待办，无实体对象
        Set<String> outerNoEntityTaskBillTypes = billTypes.stream().filter(item -> item.startsWith("3&")).collect(Collectors.toSet());
        // 三方待办，有实体对象
        Set<String> outerEntityTaskBillTypes = billTypes.stream().filter(item -> item.startsWith("4&")).collect(Collectors.toSet());
        // cosmic实体对象
        Set<String> cosmicEntityTaskBillTypes = billTypes.stream().filter(item -> !commonTaskBillTypes.contains(item) &&
                !outerEntityTaskBillTypes.contains(item) && !outerNoEntityTaskBillTypes.contains(item)).collect(Collectors.toSet());
        // Example: "1&leave" gives business code "leave", which is looked up in biznumber; the
        // resulting menu name is the business name alone because no source map is passed.
        if (!commonTaskBillTypes.isEmpty()) {
            // 普通待办，sourceSystem为空，billType为1&sourceBiz
            Set<String> bizTypes = commonTaskBillTypes.stream().map(item -> item.split("&")[1]).collect(Collectors.toSet());
            Map<String, Map<String, String>> bizTypeNameImmapping = getSourceNameImmapping(bizTypes, SOURCEBIZ);
            menuNamesImmapping.putAll(joinMenuNameImmapping(commonTaskBillTypes, null, bizTypeNameImmapping));
        }
        if (!cosmicEntityTaskBillTypes.isEmpty()) {
            // A copy is passed because getEntityNameImmapping removes resolved numbers from its
            // argument, while the original set is still needed by the join call below.
            Set<String> entitys = cosmicEntityTaskBillTypes.stream().collect(Collectors.toSet());
            // 根据实体的number获取实体的多语名称
            Map<String, Map<String, String>> entityNameImmapping = getEntityNameImmapping(entitys);
            // A null source map means each menu name is the entity's own name;
            // joinMenuNameImmappingWithCosmicEntity uses the whole bill type as the lookup key.
            menuNamesImmapping.putAll(joinMenuNameImmappingWithCosmicEntity(cosmicEntityTaskBillTypes, null, entityNameImmapping));
        }
        if (!outerNoEntityTaskBillTypes.isEmpty()) {
            // 三方待办，无实体对象，billType为3&sourceSystem&sourceBiz
            Set<String> sources = outerNoEntityTaskBillTypes.stream().filter(item -> item.split("&").length >= 3).map(item -> item.split("&")[1]).collect(Collectors.toSet());
            Map<String, Map<String, String>> sourceNameImmapping = getSourceNameImmapping(sources, SOURCESYSTEM);
            Set<String> bizTypes = outerNoEntityTaskBillTypes.stream().filter(item -> item.split("&").length >= 3).map(item -> item.split("&")[2]).collect(Collectors.toSet());
            Map<String, Map<String, String>> bizTypeNameImmapping = getSourceNameImmapping(bizTypes, SOURCEBIZ);
            menuNamesImmapping.putAll(joinMenuNameImmapping(outerNoEntityTaskBillTypes, sourceNameImmapping, bizTypeNameImmapping));
        }
        if (!outerEntityTaskBillTypes.isEmpty()) {
            // 三方待办，有实体对象，billType为4&sourceSystem&entity
            Set<String> sources = outerEntityTaskBillTypes.stream().map(item -> item.split("&")[1]).collect(Collectors.toSet());
            Map<String, Map<String, String>> sourceNameImmapping = getSourceNameImmapping(sources, SOURCESYSTEM);
            // This set is built fresh, so the removals made inside getEntityNameImmapping do not
            // affect outerEntityTaskBillTypes.
            Set<String> entitys = outerEntityTaskBillTypes.stream().map(item -> item.split("&")[2]).collect(Collectors.toSet());
            // 根据实体的number获取实体的多语名称
            Map<String, Map<String, String>> entityNameImapping = getEntityNameImmapping(entitys);
            menuNamesImmapping.putAll(joinMenuNameImmapping(outerEntityTaskBillTypes, sourceNameImmapping, entityNameImapping));
        }
        return menuNamesImmapping;
    }

    /**
     * 返回sourceName的映射关系，返回包括多语的name
     */
    private Map<String, Map<String, String>> getSourceNameImmapping(Set<String> sources, String type) {
        // 返回Map的格式[source, [locale,name]]
        Map<String, Map<String, String>> sourceNameImmapping = new HashMap<>();
        // The same table serves both lookups: system codes and names come from sysnumber and
        // sysname, business codes and names from biznumber and bizname.
        String number = SOURCESYSTEM.equals(type) ? "sysnumber" : "biznumber";
        String name = SOURCESYSTEM.equals(type) ? "sysname" : "bizname";

        QFilter[] filters = new QFilter[]{new QFilter(number, "in", sources)};
        ORM orm = ORM.create();
        // Multilingual loading makes getLocaleString below return every stored language, not just
        // the current one.
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection sourceSystems = orm.query("wf_taskthirdsource", "id," + number + "," + name, filters);

        if (sourceSystems != null && sourceSystems.size() > 0) {
            for (DynamicObject sourceSystem : sourceSystems) {
                String numberValue = sourceSystem.getString(number);
                // When several rows share a code, only the first row's names are kept.
                if (sourceNameImmapping.containsKey(numberValue)) {
                    continue;
                } else {
                    // The locale string is copied into a plain HashMap so the result can be merged
                    // with other maps and serialized into the JSON name cache.
                    ILocaleString sourceSystemNames = sourceSystem.getLocaleString(name);
                    Set<Map.Entry<String, String>> entries = sourceSystemNames.entrySet();
                    Map<String, String> nameImmapping = new HashMap<>(entries.size());
                    for (Map.Entry<String, String> entry : entries) {
                        nameImmapping.put(entry.getKey(), entry.getValue());
                    }
                    sourceNameImmapping.put(numberValue, nameImmapping);
                }
            }
        }
        return sourceNameImmapping;
    }

    /**
     * 返回entity的多语名称
     */
    private Map<String, Map<String, String>> getEntityNameImmapping(Set<String> billTypes) {
        // 返回Map的格式[entity, [locale,name]]
        Map<String, Map<String, String>> entityNameMapping = new HashMap<>(billTypes.size());
        // billTypes is changed in place: each number whose name is found is removed, so the
        // bos_billtype lookup and the final raw-code fallback only see what is still unresolved.
        String navigationMenuNameType = getNavigationMenuNameType();
        try {
            // In metadata-cache mode bos_formmeta is used only to confirm which numbers exist;
            // display names come from EntityMetadataCache.
            if (METADATACACHE.equalsIgnoreCase(navigationMenuNameType)) {
                // 先根据billTypes从bos_formmeta查是否存在
                QFilter[] filters = new QFilter[]{new QFilter(NUMBER, "in", billTypes.toArray())};
                DynamicObjectCollection formmetaObjects = QueryServiceHelper.query("bos_formmeta", "id, number", filters);
                if (formmetaObjects != null && formmetaObjects.size() > 0) {
                    List<String> entityMetas = new ArrayList<>(formmetaObjects.size());
                    for (DynamicObject formmeta : formmetaObjects) {
                        entityMetas.add(formmeta.getString(NUMBER));
                    }
                    // 根据entity从metaDataCache中获取entity的多语名称
                    for (String number : entityMetas) {
                        try {
                            // A failure for one number is logged and skipped; that number stays in
                            // billTypes and can still be resolved from bos_billtype below.
                            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
                            wrapNameMapping(null, dataEntityType, number, entityNameMapping);
                            // 已取到名称的从billTypes中移除
                            billTypes.remove(number);
                        } catch (Exception e) {
                            log.info(String.format("getEntityName-exception and number=%s", number));
                        }
                    }
                }
            } else {
                // Collects form id to number pairs so extension forms found by masterid can be
                // mapped back to the base form's number.
                Map<String, String> idNumbers = new HashMap<>();
                // 先根据billTypes从bos_formmeta查是否存在
                QFilter[] filters = new QFilter[]{new QFilter(NUMBER, "in", billTypes.toArray())};
                ORM orm = ORM.create();
                orm.hint().setLoadMultiLang(true);
                // Multilingual loading lets wrapNameMapping read every language of the name field.
                DynamicObjectCollection formmetas = orm.query("bos_formmeta", "id, number, name", filters);
                if (formmetas != null && formmetas.size() > 0) {
                    for (DynamicObject formmeta : formmetas) {
                        String number = formmeta.getString(NUMBER);
                        String id = formmeta.getString("id");
                        // 获取多语名称集合
                        wrapNameMapping(formmeta, null, number, entityNameMapping);
                        // id和number 的映射关系
                        idNumbers.put(id, number);
                        // 已取到名称的从billTypes中移除
                        billTypes.remove(number);
                    }
                    // 继续查扩展类型
                    Set<String> ids = idNumbers.keySet();
                    // 根据ids从bos_formmeta查启用的扩展实体，同一个masterid取继承层级最深的一条，层级相同时取创建时间最新的
                    QFilter[] filter1 = new QFilter[]{new QFilter("masterid", "in", ids)};
                    // Extension forms are read newest first, so for each masterid the first
                    // enabled row is the newest, and a later row replaces it only when its
                    // comma-separated inheritpath has more parts; e.g. newest A "p1" then older B
                    // "p1,p2" keeps B, while equal depth keeps A.
                    DynamicObjectCollection extendFormmetas = orm.query("bos_formmeta",
                            "id, number, masterid, inheritpath, name ,enabled", filter1, "createdate desc");
                    if (extendFormmetas != null && extendFormmetas.size() > 0) {
                        Map<String, DynamicObject> extendFormmetaMapping = new HashMap<>();
                        for (DynamicObject extendFormmeta : extendFormmetas) {
                            String masterId = extendFormmeta.getString("masterid");
                            // Disabled extensions never take part, even when they are deeper or
                            // newer.
                            if (!extendFormmeta.getBoolean("enabled")) {
                                continue;
                            }
                            if (!extendFormmetaMapping.containsKey(masterId)) {
                                extendFormmetaMapping.put(masterId, extendFormmeta);
                            } else {
                                // 层级判断
                                String[] inheritpaths = extendFormmeta.getString("inheritpath").split(",");
                                if (inheritpaths.length > extendFormmetaMapping.get(masterId).getString("inheritpath").split(",").length) {
                                    extendFormmetaMapping.put(masterId, extendFormmeta);
                                }
                            }
                        }
                        // 取多语名称
                        Set<Map.Entry<String, DynamicObject>> entries = extendFormmetaMapping.entrySet();
                        for (Map.Entry<String, DynamicObject> entry : entries) {
                            // The extension's name is stored under the base form's number,
                            // replacing the base name already put into entityNameMapping.
                            String number = idNumbers.get(entry.getKey());
                            DynamicObject targetExtendFormat = entry.getValue();
                            wrapNameMapping(targetExtendFormat, null, number, entityNameMapping);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in either mode is only logged; processing goes on with whatever is left
            // in billTypes, so a query error falls through to the bos_billtype lookup and the
            // raw-code fallback.
            log.info(String.format("getEntityName-exception: %s", WfUtils.getExceptionStacktrace(e)));
        }
        // Returns early when every number was resolved, skipping the bos_billtype query.
        if (billTypes.isEmpty()) return entityNameMapping;
        // 还有没有查到名称的，从bos_billtype查多语名称
        QFilter[] filters2 = new QFilter[]{new QFilter(NUMBER, "in", billTypes.toArray())};
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        // Bill types not found as forms are looked up by number in bos_billtype, again loading
        // every language of the name.
        DynamicObjectCollection billTypeObjects = orm.query("bos_billtype", "id,number, billformid, name", filters2);
        for (DynamicObject billTypeObject : billTypeObjects) {
            String number = billTypeObject.getString(NUMBER);
            wrapNameMapping(billTypeObject, null, number, entityNameMapping);
            // 已取到名称的从billTypes中移除
            billTypes.remove(number);
        }
        if (billTypes.isEmpty()) return entityNameMapping;
        // 仍未查到名称的，以billType作为当前语言的名称
        for (String billType : billTypes) {
            Map<String, String> names = new HashMap<>();
            names.put(RequestContext.get().getLang().toString(), billType);
            entityNameMapping.put(billType, names);
        }
        return entityNameMapping;
    }

    /**
     * Reads the locale name from entityObject when one is given, otherwise from dataEntityType's
     * display name, so one of the two must be non-null.
     */
    private Map<String, String> wrapNameMapping(DynamicObject entityObject, MainEntityType dataEntityType, String number,
                                                Map<String, Map<String, String>> entityNameMapping) {
        Map<String, String> names = new HashMap<>();
        ILocaleString entityName = null;
        if (entityObject != null) {
            entityName = entityObject.getLocaleString("name");
        } else {
            entityName = dataEntityType.getDisplayName();
        }
        // A null name leaves entityNameMapping untouched, but callers still remove the number from
        // billTypes, so that number receives no fallback name.
        if (entityName != null) {
            Set<String> nameLangs = entityName.keySet();
            for (String lang : nameLangs) {
                String nameItem = entityName.getItem(lang);
                // Each language with an empty value falls back to the default item, then to the
                // number; e.g. {zh_CN: "Invoice", en_US: ""} with default "Invoice" gives
                // "Invoice" for both.
                if (WfUtils.isNotEmpty(nameItem)) {
                    names.put(lang, nameItem);
                } else {
                    // 如果取不到对应语言的值，这里取默认值
                    String defaultName = entityName.getDefaultItem();
                    if (WfUtils.isNotEmpty(defaultName)) {
                        names.put(lang, defaultName);
                    } else {
                        names.put(lang, number);
                    }
                }
            }
            entityNameMapping.put(number, names);
        }
        return names;
    }

    /**
     * 拼接菜单名称映射
     */
    private Map<String, Map<String, String>> joinMenuNameImmapping(Set<String> billTypes, Map<String, Map<String, String>> sourceNameImmapping, Map<String, Map<String, String>> bizTypeNameImmapping) {
        // Produces one name per supported language for each bill type, choosing the parts from the
        // prefix layout described in getMenuNamesByBillTypes.
        Map<String, Map<String, String>> menuNameImapping = new HashMap<>(billTypes.size());
        Lang[] supportLangs = WfComMultiLangUtil.getSupportLangs();
        for (String billType : billTypes) {
            String[] split = billType.split("&");
            // When a source map is given, the bill type must have at least three "&"-separated
            // parts; shorter ones are logged and skipped.
            if (sourceNameImmapping != null && split.length < 3) {
                logger.error(String.format("joinMenuName is error and skip, billType[%s]", billType));
                continue;
            }

            String source = null;
            Map<String, String> sourceName = null;
            String bizType = null;
            Map<String, String> bizTypeName = null;

            if (sourceNameImmapping != null) {
                source = split[1];
                sourceName = sourceNameImmapping.get(source);
                bizType = split[2];
                bizTypeName = bizTypeNameImmapping.get(bizType);
            } else {
                // Without a source map the last part is the business code, e.g. "1&leave" gives
                // "leave".
                bizType = split[split.length - 1];
                bizTypeName = bizTypeNameImmapping.get(bizType);
            }
            // A name is built only when the business name exists and, when a source map is given,
            // the source name exists too; otherwise the bill type is logged and left out of the
            // result.
            if (!WfUtils.isEmptyForMap(bizTypeName) && (sourceNameImmapping == null || !WfUtils.isEmptyForMap(sourceName))) {
                Map<String, String> menuName = new HashMap<>();
                for (Lang lang : supportLangs) {
                    String langTag = lang.name();
                    String sName = "";
                    // Per language the source name falls back to the "GLang" entry, then to the
                    // raw source code; the business name falls back the same way.
                    if (sourceName != null) {
                        sName = sourceName.get(langTag);
                        if (WfUtils.isEmpty(sName)) {
                            if (WfUtils.isNotEmpty(sourceName.get("GLang"))) {
                                sName = sourceName.get("GLang");
                            } else {
                                sName = source;
                            }
                        }
                    }

                    String btName = bizTypeName.get(langTag);
                    if (WfUtils.isEmpty(btName)) {
                        if (WfUtils.isNotEmpty(bizTypeName.get("GLang"))) {
                            btName = bizTypeName.get("GLang");
                        } else {
                            btName = bizType;
                        }

                    }
                    // Example: source {zh_CN: "HR"} and business {zh_CN: "Leave"} give "HR_Leave"
                    // for zh_CN; without a source only "Leave" is used.
                    menuName.put(langTag, sourceName != null ? (sName + "_" + btName) : btName);
                }
                menuNameImapping.put(billType, menuName);
            } else
                logger.error(String.format("joinMenuName is source or biztypeName empty and skip, billType[%s]", billType));
        }
        return menuNameImapping;
    }

    /**
     * 拼接cosmic单据类型的菜单名称映射，billType整体作为实体编码
     */
    private Map<String, Map<String, String>> joinMenuNameImmappingWithCosmicEntity(Set<String> billTypes, Map<String, Map<String, String>> sourceNameImmapping, Map<String, Map<String, String>> bizTypeNameImmapping) {
        // sourceName is never set here, so a non-null sourceNameImmapping would cause every bill
        // type to be skipped; the only caller passes null, so each menu name is the entity name
        // alone.
        Map<String, Map<String, String>> menuNameImapping = new HashMap<>(billTypes.size());
        Lang[] supportLangs = WfComMultiLangUtil.getSupportLangs();
        for (String billType : billTypes) {
            String source = null;
            Map<String, String> sourceName = null;
            String bizType = billType;
            Map<String, String> bizTypeName = bizTypeNameImmapping.get(bizType);
            // Bill types with no entity names are logged and left out, and their nodes later fall
            // back to the raw code.
            if (!WfUtils.isEmptyForMap(bizTypeName) && (sourceNameImmapping == null || !WfUtils.isEmptyForMap(sourceName))) {
                Map<String, String> menuName = new HashMap<>(8);
                for (Lang lang : supportLangs) {
                    String langTag = lang.name();
                    String sName = "";
                    if (sourceName != null) {
                        sName = sourceName.get(langTag);
                        if (WfUtils.isEmpty(sName)) {
                            if (WfUtils.isNotEmpty(sourceName.get("GLang"))) {
                                sName = sourceName.get("GLang");
                            } else {
                                sName = source;
                            }
                        }
                    }

                    String btName = bizTypeName.get(langTag);
                    if (WfUtils.isEmpty(btName)) {
                        if (WfUtils.isNotEmpty(bizTypeName.get("GLang"))) {
                            btName = bizTypeName.get("GLang");
                        } else {
                            btName = bizType;
                        }

                    }
                    menuName.put(langTag, sourceName != null ? (sName + "_" + btName) : btName);
                }
                menuNameImapping.put(billType, menuName);
            } else
                logger.error(String.format("joinMenuName is source or biztypeName empty and skip, billType[%s]", billType));
        }
        return menuNameImapping;
    }

    /**
     * 给EntityNodes赋值，设置名称、SortName
     */
    private void wrapTaskCenterNavigationEntityNames(TaskCenterNavigationEntity children,
                                                     Map<String, Map<String, String>> menuNameImapping) {
        // Resolves a single display name in the current request language and a sort key for one
        // second-level node whose number is its bill type.
        String lang = RequestContext.get().getLang().toString();
        String name;
        String billType = children.getNumber();
        String[] billTypeItem = billType.split("&");
        // 三方待办（3、4）使用"3&"前缀，其余使用"1&"前缀，用于排序
        String namePrefix = billTypeItem[0].equals("3") || billTypeItem[0].equals("4") ? "3&" : "1&";
        Map<String, String> nameImapping = menuNameImapping.get(billType);
        if (nameImapping != null && !nameImapping.isEmpty()) {
            // 取不到值的拿GLang值，如果GLang没值，拿zh_CN, 如果zh_CN没值，拿billType
            if (nameImapping.containsKey(lang))
                name = nameImapping.get(lang);
            else {
                // Used when the current language is missing: "GLang" first, then zh_CN; a key
                // present with an empty value still yields an empty name, which is replaced by the
                // bill type below.
                name = getBackUpName(nameImapping);
            }
            if (WfUtils.isEmpty(name)) name = billType;
        } else {
            // 没有名称映射时使用billType
            logger.error(String.format("second child menu[%s] no name", billType));
            name = billType;
        }
        String sortName = namePrefix + name;
        // Only the one resolved language string is stored on the node, so the node does not carry
        // the other languages.
        children.setName(new LocaleString(name));
        children.setSortName(sortName);
    }

    /**
     * Returns null when neither key exists; the caller then falls back to the bill type.
     */
    private String getBackUpName(Map<String, String> nameImapping) {
        String name = null;
        if (nameImapping.containsKey("GLang"))
            name = nameImapping.get("GLang");
        else if (nameImapping.containsKey(ZH_CN))
            name = nameImapping.get(ZH_CN);
        return name;
    }

    /**
     * Sorts only the children of each top-level node, in place; the order of the top-level nodes
     * set by getGeneralNavigationNodes stays as it is.
     */
    private void sortGeneralNavigationNodes(List<TaskCenterNavigationEntity> generalNavigationNodes) {
        for (TaskCenterNavigationEntity generalNavigationNode : generalNavigationNodes) {
            List<TaskCenterNavigationEntity> chaildNavigationNodes = generalNavigationNode.getChildren();
            if (chaildNavigationNodes != null && !chaildNavigationNodes.isEmpty())
                Collections.sort(chaildNavigationNodes, new Comparator<TaskCenterNavigationEntity>() {
                    @Override
                    public int compare(TaskCenterNavigationEntity t1, TaskCenterNavigationEntity t2) {
                        String sortName1 = t1.getSortName();
                        String sortName2 = t2.getSortName();
                        // If either sort name is empty the comparator returns a negative value, so
                        // t1 is placed first and the case is only logged.
                        if (WfUtils.isEmpty(sortName1) || WfUtils.isEmpty(sortName2)) {
                            logger.info("mcenter menuSort [%s-%s][%s-%s]", t1.getNumber(), t1.getName(),
                                    t2.getNumber(), t2.getName());
                            // 缺少SortName时写日志，默认sortName1 < sortName2
                            return -10;
                        }
                        // Plain String ordering, so the "1&" and "3&" prefixes group plain and
                        // third-party entries before names decide the order within each group.
                        return sortName1.compareTo(sortName2);
                    }
                });
        }
    }

    /**
     * 根据类型和分组描述获取具体一级或者二级导航的显示数量
     */
    private int getQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType, String billType) {
        // Counting is left to the service, which receives the already merged summaries; message
        // nodes call this with data type "msg".
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        return service.getQuantitySummaryCount(quantitySummaryInfos, dataType, billType);
    }

    /**
     * Built-in message types with their own image files; "activity" is listed but checkCustomType
     * still treats it as custom.
     */
    private static final String[] messaeTypeArrays = new String[]{"alarm", "message", "warning", "notice", "activity"};

    /**
     * Returns false only for alarm, message, warning and notice, matched case-insensitively;
     * activity, empty or null, and any other number return true.
     */
    private boolean checkCustomType(String typeNumber) {
        boolean isCustomType = true;
        if (WfUtils.isNotEmpty(typeNumber)) {
            for (String messageType : messaeTypeArrays) {
                if (messageType.equalsIgnoreCase(typeNumber) && !"activity".equalsIgnoreCase(typeNumber)) {
                    isCustomType = false;
                    break;
                }
            }
        }
        return isCustomType;
    }

    /**
     * 获取一般待办中的导航菜单树结构
     *
     * @return 树结构齐全的一般待办菜单列表
     */
    private List<TaskCenterNavigationEntity> getGeneralNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos, Map<String, Map<String, String>> menuNameImapping, Map<String, MessageMenuConfigObject> menuConfigObjectMap) {
        // The to-handle and handled nodes are always added; each apply node uses the "new" variant
        // when it is configured, otherwise the older one, and is omitted when neither is
        // configured.
        List<TaskCenterNavigationEntity> taskCenterNavigationEntities = new ArrayList<>();
        // 设置一级导航待处理菜单[tohandle]

        TaskCenterNavigationEntity toHandleNode = new TaskCenterNavigationEntityImpl();
        // Fixed menus take their names from resource strings, while the "new" apply variants take
        // the name stored in their menu config.
        toHandleNode.setName(new LocaleString(ResManager.loadKDString("待办任务",
                "GetMCNavigationDataCmd_1", "bos-wf-engine")));
        toHandleNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        toHandleNode.setNumber(MessageMenuConfigEnum.TOHANDLE.getBillId());
        toHandleNode.setMenuSvg(MCNavigationItemSvg.TOHANDLE.getSvgValue());

        toHandleNode.setImgSrc("private/wf/navigation/toHandle.png");
        toHandleNode.setHoverImgSrc("private/wf/navigation/toHandle_L.png");
        // The data type string passed here selects which summaries become children, matched
        // case-insensitively against each summary's data type.
        toHandleNode.setChildren(getGeneralChildren(quantitySummaryInfos, "tohandle", menuNameImapping));
        taskCenterNavigationEntities.add(toHandleNode);

        // 设置一级导航已处理菜单[handled]
        TaskCenterNavigationEntity handledNode = new TaskCenterNavigationEntityImpl();
        handledNode.setName(new LocaleString(ResManager.loadKDString("已办任务",
                "GetMCNavigationDataCmd_2", "bos-wf-engine")));
        handledNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        handledNode.setNumber(MessageMenuConfigEnum.HANDLED.getBillId());
        handledNode.setMenuSvg(MCNavigationItemSvg.HANDLED.getSvgValue());

        handledNode.setImgSrc("private/wf/navigation/handled11.png");
        handledNode.setHoverImgSrc("private/wf/navigation/handled_L.png");
        handledNode.setChildren(getGeneralChildren(quantitySummaryInfos, "handled", menuNameImapping));
        taskCenterNavigationEntities.add(handledNode);

        // 设置一级导航在办申请菜单[toApply]
        TaskCenterNavigationEntity toApplyNode = new TaskCenterNavigationEntityImpl();
        toApplyNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        toApplyNode.setMenuSvg(MCNavigationItemSvg.TOAPPLY.getSvgValue());
        toApplyNode.setHoverImgSrc("private/wf/navigation/toApply_L.png");
        toApplyNode.setImgSrc("private/wf/navigation/toApply.png");
        // The "new" variant is checked first, so when both are configured only toapplynew children
        // and its bill id are used.
        if (menuConfigObjectMap.containsKey(MessageMenuConfigEnum.TOAPPLYNEW.getNumber())) {
            MessageMenuConfigObject toApplyMenu =
                    menuConfigObjectMap.get(MessageMenuConfigEnum.TOAPPLYNEW.getNumber());
            toApplyNode.setName(toApplyMenu.getName());
            toApplyNode.setChildren(getGeneralChildren(quantitySummaryInfos, "toapplynew", menuNameImapping));
            toApplyNode.setNumber(MessageMenuConfigEnum.TOAPPLYNEW.getBillId());
            taskCenterNavigationEntities.add(toApplyNode);
        } else if (menuConfigObjectMap.containsKey(MessageMenuConfigEnum.TOAPPLY.getNumber())) {
            toApplyNode.setName(new LocaleString(ResManager.loadKDString("在办申请",
                    "GetMCNavigationDataCmd_3", "bos-wf-engine")));
            toApplyNode.setChildren(getGeneralChildren(quantitySummaryInfos, "toapply", menuNameImapping));
            toApplyNode.setNumber(MessageMenuConfigEnum.TOAPPLY.getBillId());
            taskCenterNavigationEntities.add(toApplyNode);
        }

        // 设置一级导航已办申请菜单[applyed]
        TaskCenterNavigationEntity applyedNode = new TaskCenterNavigationEntityImpl();
        applyedNode.setCategory(NavigationTreeNode.NavigationMenuCategory.GENERAL.getNumber());
        applyedNode.setMenuSvg(MCNavigationItemSvg.APPLYED.getSvgValue());
        applyedNode.setHoverImgSrc("private/wf/navigation/applyed_L.png");
        applyedNode.setImgSrc("private/wf/navigation/applyed.png");
        if (menuConfigObjectMap.containsKey(MessageMenuConfigEnum.APPLYEDNEW.getNumber())) {
            MessageMenuConfigObject applyedMenu = menuConfigObjectMap.get(MessageMenuConfigEnum.APPLYEDNEW.getNumber());
            applyedNode.setName(applyedMenu.getName());
            applyedNode.setChildren(getGeneralChildren(quantitySummaryInfos, "applyednew", menuNameImapping));
            applyedNode.setNumber(MessageMenuConfigEnum.APPLYEDNEW.getBillId());
            taskCenterNavigationEntities.add(applyedNode);
        } else if (menuConfigObjectMap.containsKey(MessageMenuConfigEnum.APPLYED.getNumber())) {
            applyedNode.setName(new LocaleString(ResManager.loadKDString("已办申请",
                    "GetMCNavigationDataCmd_4", "bos-wf-engine")));
            applyedNode.setChildren(getGeneralChildren(quantitySummaryInfos, "applyed", menuNameImapping));
            applyedNode.setNumber(MessageMenuConfigEnum.APPLYED.getBillId());

            taskCenterNavigationEntities.add(applyedNode);
        }
        //对各一级菜单下的二级菜单排序
        sortGeneralNavigationNodes(taskCenterNavigationEntities);
        // At most four top-level nodes, each holding its children sorted by sortName.
        return taskCenterNavigationEntities;
    }

    /**
     * 获取一般的待办或者已办二级菜单结构
     *
     * @return 指定dateType的二级菜单列表
     */
    private List<TaskCenterNavigationEntity> getGeneralChildren(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType, Map<String, Map<String, String>> menuNameImapping) {
        // Keeps summaries whose data type matches case-insensitively and that have a positive
        // count and a non-empty billType, giving one child per such summary, compensation rows
        // included.
        List<TaskCenterNavigationEntity> navigationChildren = new ArrayList<>();
        for (int i = 0; i < quantitySummaryInfos.size(); i++) {
            QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
            if (dataType.equalsIgnoreCase(qsInfo.getDataType())) {
                int quantitysum = qsInfo.getQuantitysum();
                String billType = qsInfo.getBillType();
                if (quantitysum > 0 && WfUtils.isNotEmpty(billType)) {
                    TaskCenterNavigationEntity child = new TaskCenterNavigationEntityImpl();
                    // The parent id is derived from the data type string's hash code, so children
                    // of one top-level menu share the same value on every call.
                    child.setParentid((long) dataType.hashCode());
                    child.setNumber(billType);
                    child.setCount(quantitysum);
                    wrapTaskCenterNavigationEntityNames(child, menuNameImapping);
                    navigationChildren.add(child);
                }
            }
        }
        return navigationChildren;
    }

    /**
     * 获取我的委托二级菜单结构
     */
    private List<TaskCenterNavigationEntity> getDelegateNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos,
                                                                        Map<String, MessageMenuConfigObject> menuConfigObjectMap,
                                                                        Map<String, QuantitySummaryInfo> dateType_billType2SummaryInfo) {
        // Returns null instead of an empty list when the delegate menu is not configured; execute
        // stores that null as-is.
        if (!menuConfigObjectMap.containsKey(MessageMenuConfigEnum.DELEGATE.getNumber())) {
            return null;
        }
        List<TaskCenterNavigationEntity> delegateNodes = new ArrayList<>();
        TaskCenterNavigationEntity delegateNode = new TaskCenterNavigationEntityImpl();
        delegateNode.setName(
                WfUtils.getPromptWordLocaleString("我的委托", "GetMCNavigationDataCmd_6",
                        "bos-wf-engine"));
        delegateNode.setNumber("delegate");
        delegateNode.setMenuSvg(MCNavigationItemSvg.DELEGATE.getSvgValue());
        delegateNode.setCategory(NavigationTreeNode.NavigationMenuCategory.DELEGATE.getNumber());
        List<TaskCenterNavigationEntity> children = new ArrayList<>();
        // Counts are looked up by "dataType_billType" keys; for delegation both parts are
        // "delegate", and for handled items both are "delegatehandled".
        QuantitySummaryInfo quantitySummaryInfo = dateType_billType2SummaryInfo.get(String.format("%s_%s", "delegate", "delegate"));
        TaskCenterNavigationEntity delegateToHandle = new TaskCenterNavigationEntityImpl();
        delegateToHandle.setNumber("wf_task");
        delegateToHandle.setName(ResManager.getLocaleString(
                "待处理", "GetProcessDataForNewApiListCmd_4", "bos-wf-engine"));
        // A missing summary or negative count shows 0; unlike the handled count, the pending count
        // is not capped.
        delegateToHandle.setCount(quantitySummaryInfo != null && quantitySummaryInfo.getQuantitysum() >= 0 ? quantitySummaryInfo.getQuantitysum() : 0);
        children.add(delegateToHandle);
        quantitySummaryInfo = dateType_billType2SummaryInfo.get(String.format("%s_%s", "delegatehandled", "delegatehandled"));
        TaskCenterNavigationEntity delegateHandled = new TaskCenterNavigationEntityImpl();
        delegateHandled.setNumber("wf_hitaskinst");
        delegateHandled.setName(ResManager.getLocaleString(
                "已处理", "GetProcessDataForNewApiListCmd_13", "bos-wf-engine"));
        // Handled counts above the threshold become -1, e.g. 150 gives -1 and 42 stays 42.
        delegateHandled.setCount(calculateHandledCount(quantitySummaryInfo));
        children.add(delegateHandled);
        // The settings entry carries no count and only opens the delegation settings form.
        TaskCenterNavigationEntity delegateSetting = new TaskCenterNavigationEntityImpl();
        delegateSetting.setNumber("wf_delegatesetting_ext");
        delegateSetting
                .setName(ResManager.getLocaleString("委托设置", "GetMCNavigationDataCmd_8",
                        "bos-wf-engine"));
        children.add(delegateSetting);
        delegateNode.setChildren(children);
        delegateNode.setImgSrc("private/wf/navigation/wdwt.png");
        delegateNode.setHoverImgSrc("private/wf/navigation/wdwt_hover.png");
        delegateNodes.add(delegateNode);
        return delegateNodes;
    }

    /**
     * 获取我的转交二级菜单结构
     */
    private List<TaskCenterNavigationEntity> getTransferNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos,
                                                                        Map<String, MessageMenuConfigObject> menuConfigObjectMap,
                                                                        Map<String, QuantitySummaryInfo> dateType_billType2SummaryInfo) {
        // 获取管理页面中转交二级菜单配置
        if (!menuConfigObjectMap.containsKey(MessageMenuConfigEnum.TRANSFER.getNumber())) {
            // Returns null when the transfer menu is not configured, the same as the delegate
            // section.
            return null;
        }
        List<TaskCenterNavigationEntity> transferNodes = new ArrayList<>();
        TaskCenterNavigationEntity transferNode = new TaskCenterNavigationEntityImpl();
        transferNode.setName(
                ResManager.getLocaleString("我的转交", "GetMCNavigationDataCmd_5",
                        "bos-wf-engine"));
        transferNode.setNumber("transfer");
        transferNode.setMenuSvg(MCNavigationItemSvg.TRANSFER.getSvgValue());
        transferNode.setCategory(NavigationTreeNode.NavigationMenuCategory.TRANSFER.getNumber());
        // Two fixed children: pending transfers under "wf_task" and handled transfers under
        // "wf_hitaskinst".
        List<TaskCenterNavigationEntity> children = new ArrayList<>(2);
        // 获取查询中的转交待办数据
        QuantitySummaryInfo quantitySummaryInfo = dateType_billType2SummaryInfo.get(String.format("%s_%s", "transfer", "transfer"));
        TaskCenterNavigationEntity transferToHandleNode = new TaskCenterNavigationEntityImpl();
        transferToHandleNode.setNumber("wf_task");
        transferToHandleNode.setName(ResManager.getLocaleString(
                "待处理", "GetProcessDataForNewApiListCmd_4", "bos-wf-engine"));
        // A missing or negative pending count shows 0; the handled child below goes through
        // calculateHandledCount.
        transferToHandleNode.setCount(quantitySummaryInfo != null && quantitySummaryInfo.getQuantitysum() >= 0 ? quantitySummaryInfo.getQuantitysum() : 0);
        children.add(transferToHandleNode);
        // 获取查询中的已处理待办数据
        quantitySummaryInfo = dateType_billType2SummaryInfo.get(String.format("%s_%s", "transferhandled", "transferhandled"));
        TaskCenterNavigationEntity transferHandledNode = new TaskCenterNavigationEntityImpl();
        transferHandledNode.setNumber("wf_hitaskinst");
        transferHandledNode.setName(ResManager.getLocaleString(
                "已处理", "GetProcessDataForNewApiListCmd_13", "bos-wf-engine"));
        transferHandledNode.setCount(calculateHandledCount(quantitySummaryInfo));
        children.add(transferHandledNode);
        transferNode.setChildren(children);
        transferNodes.add(transferNode);
        return transferNodes;
    }

    /**
     * 获取自定义二级菜单结构
     */
    private List<TaskCenterNavigationEntity> getCustomNavigationNodes(CommandContext commandContext, List<QuantitySummaryInfo> quantitySummaryInfos, Long userId, Map<String, MessageMenuConfigObject> menuConfigObjectMap, Map<String, QuantitySummaryInfo> dateType_billType2SummaryInfo) {
        //遍历自定义导航菜单并且赋值数量
        List<TaskCenterNavigationEntity> customNodes = commandContext.getTaskCenterNavigationEntityManager().getNavigationByUserid(userId);
        // Each stored custom rule gets two generated children whose parent id is the rule's id, so
        // the tree builder can attach them later.
        if (WfUtils.isNotEmptyForCollection(customNodes)) {
        List<TaskCenterNavigationEntity> children = new ArrayList<>(customNodes.size());
            for (TaskCenterNavigationEntity customNode : customNodes) {
                customNode.setMenuSvg(MCNavigationItemSvg.CUSTOM.getSvgValue());
                customNode.setCategory(NavigationTreeNode.NavigationMenuCategory.CUSTOM.getNumber());
                // The rule id also forms the count keys, e.g. id 42 looks up "customhandled_42"
                // and "custom_42"; getId must be non-null here.
                String ruleId = customNode.getId().toString();
                // 已办key规则 -> customhandled_ruleId
                String customHandledKey = String.format("%s_%s", "customhandled", ruleId);
                QuantitySummaryInfo qsInfo = dateType_billType2SummaryInfo.get(customHandledKey);
                // Children are created through the entity manager, while the fixed menus elsewhere
                // use TaskCenterNavigationEntityImpl directly.
                TaskCenterNavigationEntity customHandled = commandContext.getTaskCenterNavigationEntityManager().create();
                customHandled.setNumber("wf_hitaskinst");
                customHandled.setName(ResManager.getLocaleString(
                        "已办任务", "GetMCNavigationDataCmd_2", "bos-wf-engine"));
                customHandled.setCount(calculateHandledCount(qsInfo));
                // Attaches the node under its rule once the tree is built; the rules themselves
                // must have parent id 0 to be treated as roots.
                customHandled.setParentid(customNode.getId());
                children.add(customHandled);
                // 待办key规则 -> custom_ruleId
                String customKey = String.format("%s_%s", "custom", ruleId);
                qsInfo = dateType_billType2SummaryInfo.get(customKey);
                TaskCenterNavigationEntity customToHandle = commandContext.getTaskCenterNavigationEntityManager().create();
                customToHandle.setNumber("wf_task");
                customToHandle.setName(ResManager.getLocaleString(
                        "待办任务", "GetMCNavigationDataCmd_1", "bos-wf-engine"));
                // A missing or negative pending count shows 0, and it is not capped.
                customToHandle.setCount(qsInfo != null && qsInfo.getQuantitysum() >= 0 ? qsInfo.getQuantitysum() : 0);
                customToHandle.setParentid(customNode.getId());
                children.add(customToHandle);
            }
            // parentNode + children
            customNodes.addAll(children);
        }
        // 倒置左树顺序
        Collections.reverse(customNodes);
        // 将customNodes组装成树形结构
        customNodes = serializationTaskCenterNavigationEntitys(customNodes);
        //设置父节点
        List<TaskCenterNavigationEntity> rootCustomNodes = new ArrayList<>(0);
        // The single root is always returned, even with no custom rules, and its activitstate
        // holds the text "true" or "false" depending on whether the custom menu is configured.
        TaskCenterNavigationEntity rootCustomNode = new TaskCenterNavigationEntityImpl();
        rootCustomNode.setName(new LocaleString("wf_custom"));
        rootCustomNode.setNumber("custom");
        rootCustomNode.setActivitstate(menuConfigObjectMap.containsKey(MessageMenuConfigEnum.CUSTOM.getNumber()) ? "true" : "false");
        // The reversal before tree building sets the order: with rules [A, B] the flat list [A, B,
        // Ah, At, Bh, Bt] is reversed, giving roots [B, A] and children [Bt, Bh], so pending comes
        // before handled.
        rootCustomNode.setChildren(customNodes);
        rootCustomNodes.add(rootCustomNode);
        return rootCustomNodes;
    }

    /**
     * 已处理数量超过阈值时返回-1
     */
    private int calculateHandledCount(QuantitySummaryInfo quantitySummaryInfo) {
        // A missing summary or negative count gives 0; counts above 99 give -1, e.g. 100 gives -1
        // and 99 stays 99.
        if (quantitySummaryInfo != null && quantitySummaryInfo.getQuantitysum() >= 0) {
            if (quantitySummaryInfo.getQuantitysum() > HANDLED_TASK_THRESHOLD) {
                return -1;
            } else {
                return quantitySummaryInfo.getQuantitysum();
            }
        }
        return 0;
    }

    /**
     * 获取个人偏好设置结构
     */
    private List<TaskCenterNavigationEntity> getAutoSettingNavigationNodes(Map<String, MessageMenuConfigObject> menuConfigObjectMap) {
        // Always returns one node; whether it is shown is carried by activitstate rather than by
        // leaving the node out.
        List<TaskCenterNavigationEntity> autoSettingNodes = new ArrayList<>();
        TaskCenterNavigationEntity autoSettingNode = new TaskCenterNavigationEntityImpl();
        autoSettingNode.setName(
                ResManager.getLocaleString("个人偏好设置", "GetMCNavigationDataCmd_7",
                        "bos-wf-engine"));
        autoSettingNode.setNumber("autoSetting");
        autoSettingNode.setActivitstate(menuConfigObjectMap.containsKey(MessageMenuConfigEnum.AUTOSETTING.getNumber()) ? "true" : "false");
        autoSettingNodes.add(autoSettingNode);
        return autoSettingNodes;
    }

    /**
     * 获取消息导航菜单
     */
    private List<TaskCenterNavigationEntity> getMsgNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos, List<MessageMenuConfigObject> menuConfigObjects) {
        List<TaskCenterNavigationEntity> msgNodes = new ArrayList<>();
        // Uses the full config list, not the keyed map, so message configs sharing a number each
        // still produce a node.
        List<MessageMenuConfigObject> msgConfigs = menuConfigObjects.stream().filter(item -> "message".equals(item.getCategory()) && item.isMsgcentershow())
                .collect(Collectors.toList());
        if (msgConfigs.size() > 0) {
            for (MessageMenuConfigObject msgType : msgConfigs) {
                TaskCenterNavigationEntity msgNode = new TaskCenterNavigationEntityImpl();
                // The message type id becomes the node id and drives the ascending sort below.
                msgNode.setId(msgType.getMsgtypeid());
                msgNode.setNumber(msgType.getNumber());
                msgNode.setName(msgType.getName());
                msgNode.setCategory(NavigationTreeNode.NavigationMenuCategory.MESSAGE.getNumber());
                // All message nodes share parent id 1.
                msgNode.setParentid(1L);
                String number = msgNode.getNumber();
                msgNode.setCount(getQuantitySummary(quantitySummaryInfos, "msg", number));
                // Built-in types use their own image names, and everything else uses "customtype";
                // e.g. "notice" gives notice.png, while "activity" gives customtype.png even
                // though its icon font comes from ACTIVITY.
                String ImgNumber = checkCustomType(number) ? "customtype" : number;
                msgNode.setImgSrc("private/wf/navigation/" + ImgNumber + ".png");
                msgNode.setHoverImgSrc("private/wf/navigation/" + ImgNumber + "_hover.png");
                msgNode.setMenuSvg(MCNavigationItemSvg.getSvgByMsgType(number));
                msgNodes.add(msgNode);
            }
        }
        // Sorts ascending by id, and a node with a null id is ordered ahead of the node it is
        // compared with.
        Collections.sort(msgNodes, new Comparator<TaskCenterNavigationEntity>() {
            @Override
            public int compare(TaskCenterNavigationEntity node1, TaskCenterNavigationEntity node2) {
                Long nodeId1 = node1.getId();
                Long nodeId2 = node2.getId();
                if (nodeId1 == null) {
                    return -1;
                }
                if (nodeId2 == null) {
                    return 1;
                }
                // 根据 nodeId 进行比较，从小到大排序
                if (nodeId1 < nodeId2) {
                    return -1;
                } else if (nodeId1 > nodeId2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return msgNodes;
    }

    /**
     * 将节点列表组装成树形结构，返回根节点列表
     */
    private List<TaskCenterNavigationEntity> serializationTaskCenterNavigationEntitys(List<TaskCenterNavigationEntity> allNodes) {
        // Null or empty input is returned unchanged.
        if (allNodes == null || allNodes.isEmpty()) {
            return allNodes;
        }
        // Roots are nodes whose parent id is 0; getParentid must be non-null because the
        // comparison unboxes it.
        List<TaskCenterNavigationEntity> roots = allNodes.stream().filter(item -> 0L == item.getParentid()).collect(Collectors.toList());
        // CollectionUtils.subtract builds a new collection holding allNodes minus the roots, using
        // equals, so the input list is not changed.
        List<TaskCenterNavigationEntity> notRoots = (List<TaskCenterNavigationEntity>) CollectionUtils.subtract(allNodes, roots);
        for (TaskCenterNavigationEntity root : roots) {
            root.setChildren(findChildren(root, notRoots));
        }
        return roots;
    }

    /**
     * 递归查找children
     */
    private List<TaskCenterNavigationEntity> findChildren(
            TaskCenterNavigationEntity root,
            List<TaskCenterNavigationEntity> notRoots
    ) {
        // Collects the direct children by comparing each candidate's parent id with the root's id
        // using Long.equals.
        List<TaskCenterNavigationEntity> children = new ArrayList<>();
        for (TaskCenterNavigationEntity node : notRoots) {
            if (node.getParentid().equals(root.getId())) {
                children.add(node);
            }
        }
        // Matched children are removed from the pool passed to deeper levels, so each level
        // searches a smaller list and the recursion stops once no node matches.
        List<TaskCenterNavigationEntity> notChildren = (List<TaskCenterNavigationEntity>) CollectionUtils.subtract(notRoots, children);
        for (TaskCenterNavigationEntity child : children) {
            List<TaskCenterNavigationEntity> tmpChildren = findChildren(child, notChildren);
            child.setChildren(tmpChildren);
        }
        return children;
    }

    /**
     * 获取消息中心导航树的取名规则，默认metadataTable，从表里获取；
     * metadataCache，从元数据缓存中获取
     */
    private String getNavigationMenuNameType() {
        // Defaults to "metadataTable", meaning names come from bos_formmeta; only a value equal to
        // "metadataCache", ignoring case, switches getEntityNameImmapping to the metadata cache.
        String entityMetaNameType = "metadataTable";
        try {
            QFilter qs = new QFilter("key", "=", "msg.mcNavigationMenuNameType");
            // Reads the "msg.mcNavigationMenuNameType" row from wf_confcenter through the business
            // data cache.
            DynamicObject ret = BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter", "value", new QFilter[]{qs});
            if (ret != null) {
                // A row with an empty value returns that value, which does not equal
                // "metadataCache", so table mode is used.
                entityMetaNameType = ret.getString("value");
            }
        } catch (Exception e) {
            // Any lookup failure is logged and the default mode is kept.
            logger.info("getNavigationMenuNameType function has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return entityMetaNameType;
    }

}
