/*
 * Checks the basedata records referenced by imported workflow process files against the current
 * environment and gathers those that are missing or whose id and number disagree with the
 * database. processMigratedDataAnalysis hands each file to parseBaseDatas. That method pulls the
 * JSON between ReferenceData tags, plus the sub-scheme JSON between SchemeReferenceData tags, and
 * checks process basedata before non-process basedata, because the second pass reads the not-exist
 * map that the first pass fills. Each check queries the entity by number or id and sorts every
 * reference into one of four cases: not found, consistent, same id with a different number, or
 * same number with a different id. Findings go into the caller's id and number holders and into
 * the abnormal list, which GetProcReferedAbnormalBaseDataDetailsCmd turns into detail rows.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.cmd.GetProcReferedAbnormalBaseDataDetailsCmd;
import kd.bos.workflow.engine.impexp.model.AbnormalBaseData;
import kd.bos.workflow.engine.impexp.model.AbnormalBaseDataDetail;
import kd.bos.workflow.engine.impexp.model.AbstractBaseDataInfo;
import kd.bos.workflow.engine.impexp.model.BaseDataErrorType;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.IDInconsistentBaseData;
import kd.bos.workflow.engine.impexp.model.ImportFileInfo;
import kd.bos.workflow.engine.impexp.model.NumberInconsistentBaseData;
import kd.bos.workflow.engine.impexp.model.ProcBaseDataRefedDataInfo;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impexp.model.SchemeReferenceData;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityImpl;
import kd.bos.workflow.engine.pojo.NonProcBaseDataReferInfo;
import kd.bos.workflow.engine.pojo.ProcBaseDataReferInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance state: every method is static and the logger is the only field, so all results
 * flow through arguments and return values.
 */
public class ProcessMigrateUtil {

	/**
	 * Shared by every method here to log parse, metadata and per-entity failures without
	 * rethrowing them.
	 */
	private static Log logger = LogFactory.getLog(ProcessMigrateUtil.class);

	/**
	 * 流程迁移时，对引用的资料进行分析，收集有异常的资料
	 *
	 * @param importInfoList          导入的文件信息
	 * @param abnormalBaseDatas       有异常的基础资料
	 * @param idInconsistentBaseData  id不一致的基础资料
	 * @param numberInconsistentBaseData 编码不一致的基础资料
	 * @return  有异常的基础资料集合
	 */
	public static List<AbnormalBaseDataDetail> processMigratedDataAnalysis(List<ImportFileInfo> importInfoList,
                                                                           List<AbnormalBaseData> abnormalBaseDatas, IDInconsistentBaseData idInconsistentBaseData,
                                                                           NumberInconsistentBaseData numberInconsistentBaseData) {
        // Files are analysed one after another into the same holders and list, so findings from
        // all files build up in them; a failure inside one file is logged and does not stop the
        // next.
        for (ImportFileInfo fileInfo : importInfoList) {
            parseBaseDatas(fileInfo, idInconsistentBaseData, abnormalBaseDatas, numberInconsistentBaseData);
        }
        // Only the abnormal list decides the return value; the id and number holders have already
        // been filled as side effects, and the caller reads them through its own references.
        if (abnormalBaseDatas == null || abnormalBaseDatas.isEmpty()) {
            return Collections.emptyList();
        }
        return getAbnormalBaseDataDetails(abnormalBaseDatas);
    }

    /**
     * 解析，并检查引用的基础资料
     * @param fileInfo   导入的内容信息
     * @param idInconsistentBaseData  id不一致的基础资料
     * @param abnormalBaseDatas  有异常的基础资料
     * @param numberInconsistentBaseData  编码不一致的基础资料
     */
    private static void parseBaseDatas(ImportFileInfo fileInfo, IDInconsistentBaseData idInconsistentBaseData,
        List<AbnormalBaseData> abnormalBaseDatas, NumberInconsistentBaseData numberInconsistentBaseData) {
        // A file with no content adds nothing to any holder.
        String content = fileInfo.getContent();
        if (content == null) {
            return;
        }

        String baseDataStr = null;

        // <ReferenceData></ReferenceData>解析格式

        Pattern pattern = Pattern.compile("<ReferenceData>(.+?)</ReferenceData>");
        // The non-greedy pattern is compiled without DOTALL, so the JSON must sit on one line
        // between the tags, and only the first match is used; for example
        // "<ReferenceData>{...}</ReferenceData>" yields "{...}".
        Matcher matcher = pattern.matcher(content);

        if (matcher.find()) {
            baseDataStr = matcher.group(1);
        }

        // With no ReferenceData payload the method returns before reading sub-scheme data, so a
        // file with only SchemeReferenceData is not checked at all.
        if (WfUtils.isEmpty(baseDataStr)) {
            return;
        }

        // Any exception from parsing, deserializing or checking ends the work on this file at the
        // catch below; entries already written to the holders stay there.
        try {
            // Feature.SafeMode turns off fastjson autoType, so the payload can only bind to the
            // declared ReferenceData model, which maps entity numbers to lists of referenced
            // records.
            ReferenceData referData = JSON.parseObject(baseDataStr, ReferenceData.class, Feature.SafeMode);

            // 收集子方案中引用的基础资料
            List<SchemeReferenceData> schemeReferenceDataList = getSchemeReferencesFromFile(fileInfo);
            // Maps a scheme id to its number and name; these are later appended in parentheses to
            // the labels of sub-scheme findings.
            Map<Long, DynamicConfigSchemeEntity> schemeMap = new HashMap<>(schemeReferenceDataList.size());
            // The whole file content is deserialized as an ExportScheme only when sub-scheme
            // references exist, which saves that cost for files without sub-schemes.
            if (schemeReferenceDataList != null && !schemeReferenceDataList.isEmpty()) {
                DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                // The same content string that held the tagged JSON is read again as a DC-XML
                // ExportScheme; a null model is treated as having no scheme rows.
                ExportScheme schemeModel = (ExportScheme) serializer.deserializeFromString(content, null);
                List<DynamicObject> schemes = (schemeModel == null) ? Collections.emptyList()
                    : schemeModel.getSchemes();
                // Each referenced scheme id first gets an empty placeholder entity, so a scheme
                // that is referenced but missing from the exported schemes still resolves to an
                // entry with no number or name.
                schemeReferenceDataList.forEach(it -> {
                    DynamicConfigSchemeEntity entity =
                        schemeMap.put(it.getSchemeId(), new DynamicConfigSchemeEntityImpl());
                });
                // Exported schemes fill in number and name; computeIfAbsent also adds schemes that
                // no reference points to, which does no harm because lookups go only by referenced
                // ids.
                for (DynamicObject scheme : schemes) {
                    DynamicConfigSchemeEntity schemeInMap = schemeMap.computeIfAbsent(scheme.getLong("id"),
                        one -> new DynamicConfigSchemeEntityImpl());
                    schemeInMap.setNumber(scheme.getString("number"));
                    schemeInMap.setName(new LocaleString(scheme.getString("name")));
                }
            }

            // Main-scheme process basedata, keyed by entity number.
            Map<String, List<BaseDataInfo>> procBaseDatas = referData.getReferencedProcBaseDatas();

            // Shared state between the two passes: record type, then number, then record info for
            // process basedata not found in the target. The process pass fills it, and the
            // non-process pass uses it to decide whether to report a record that is referenced by
            // a missing process basedata.
            Map<String, Map<String, BaseDataInfo>> procBaseDataNotExistMap = new HashMap<>();
            // 检查主方案及子方案中的引用的流程资料
            checkReferedProcBaseDatas(fileInfo, procBaseDatas, idInconsistentBaseData, numberInconsistentBaseData,
                procBaseDataNotExistMap, schemeReferenceDataList, schemeMap);

            // Values may be any AbstractBaseDataInfo subtype; the checks below treat
            // ProcBaseDataRefedDataInfo (a record referenced through process basedata) apart from
            // records the process references directly.
            Map<String, List<? extends AbstractBaseDataInfo>> nonProcBaseDatas =
                referData.getReferencedAllNonProcBaseDatas();
            // 检查主方案及子方案中的引用的非流程资料
            checkReferedNonProcBaseDatas(fileInfo, nonProcBaseDatas, idInconsistentBaseData,
                abnormalBaseDatas, numberInconsistentBaseData, procBaseDataNotExistMap,
                schemeReferenceDataList, schemeMap);
        } catch (Exception e1) {
            // Only the stack trace is logged; the caller goes on to the next file.
            logger.error(WfUtils.getExceptionStacktrace(e1));
        }
	}

	// 从导入内容中解析子方案引用的基础资料
	 private static List<SchemeReferenceData> getSchemeReferencesFromFile(ImportFileInfo fileInfo) {
            // Same tag-and-regex approach as for ReferenceData: the payload is a JSON array of
            // SchemeReferenceData, each holding a scheme id and that scheme's own ReferenceData. A
            // null file, empty content, missing tag or parse error yields an empty list.
            if (fileInfo == null || StringUtils.isEmpty(fileInfo.getContent())) {
               return Collections.emptyList();
            }
            String content = fileInfo.getContent();
            String schemeBaseDataStr = "";
            Pattern schemePattern = Pattern.compile("<SchemeReferenceData>(.+?)</SchemeReferenceData>");
            Matcher schemeMatcher = schemePattern.matcher(content);
            if (schemeMatcher.find()) {
                schemeBaseDataStr = schemeMatcher.group(1);
            }
            if (StringUtils.isEmpty(schemeBaseDataStr)) {
                return Collections.emptyList();
            }
            try {
                // A malformed sub-scheme payload is caught and logged here, so the main-scheme
                // checks in parseBaseDatas still run with no sub-schemes.
                return JSONObject.parseArray(schemeBaseDataStr, SchemeReferenceData.class);
            } catch (Exception e) {
                logger.error("子方案引用的基础资料转换出错，", e);
                return Collections.emptyList();
            }
        }

	/**
	 * 检查主方案及子方案中的引用的流程资料
	 * @param fileInfo  导入的内容信息
	 * @param procBaseDatas	 主方案引用的基础资料
	 * @param idInconsistentBaseData 收集id不一致的基础资料
	 * @param numberInconsistentBaseData 收集编码不一致的基础资料
	 * @param procBaseDataNotExistMap 收集不存在的基础资料map
	 * @param schemeReferenceDataList 子方案引用的基础资料
	 * @param schemeMap 方案map
	 */
    private static List<ProcBaseDataReferInfo> checkReferedProcBaseDatas(ImportFileInfo fileInfo,
            Map<String, List<BaseDataInfo>> procBaseDatas, IDInconsistentBaseData idInconsistentBaseData,
            NumberInconsistentBaseData numberInconsistentBaseData,
            Map<String, Map<String, BaseDataInfo>> procBaseDataNotExistMap,
            List<SchemeReferenceData> schemeReferenceDataList, Map<Long, DynamicConfigSchemeEntity> schemeMap) {
        // Collects refer infos for the main scheme and then for each sub-scheme; the effects that
        // last beyond the call are the entries written into the holders and into
        // procBaseDataNotExistMap.
        List<ProcBaseDataReferInfo> referInfos = new ArrayList<>(16);

        // 检查主方案中引用的基础资料
        for (Entry<String, List<BaseDataInfo>> entry : procBaseDatas.entrySet()) {
            String entityNumber = entry.getKey();
            List<BaseDataInfo> infos = entry.getValue();

            // Main-scheme records are passed with isScheme false and scheme id 0L, so the holders
            // file them under the process itself rather than under a sub-scheme.
            referInfos
                    .addAll(collectAbnormalProcBaseData(fileInfo, entityNumber, infos, idInconsistentBaseData,
                            numberInconsistentBaseData, procBaseDataNotExistMap, Boolean.FALSE, 0L));
        }

        // 检查子方案中引用的基础资料
        if (schemeReferenceDataList == null || schemeReferenceDataList.isEmpty()) {
            return referInfos;
        }
        // Each sub-scheme is checked like the main scheme, but with isScheme true and its own id,
        // so its inconsistencies are filed under that scheme in the holders.
        for (SchemeReferenceData schemeReferenceData : schemeReferenceDataList) {
            long schemeId = schemeReferenceData.getSchemeId();
            ReferenceData referenceData = schemeReferenceData.getReferenceData();
            Map<String, List<BaseDataInfo>> referencedProcBaseDatas = referenceData.getReferencedProcBaseDatas();
            for (Entry<String, List<BaseDataInfo>> entry : referencedProcBaseDatas.entrySet()) {
                String entityNumber = entry.getKey();
                List<BaseDataInfo> infos = entry.getValue();
                List<ProcBaseDataReferInfo> procBaseDataReferInfos =
                    collectAbnormalProcBaseData(fileInfo, entityNumber, infos,
                        idInconsistentBaseData, numberInconsistentBaseData, procBaseDataNotExistMap,
                        Boolean.TRUE, schemeId);
                // An id missing from schemeMap falls back to a new empty entity, so the labels
                // still get a suffix even without a known number or name.
                DynamicConfigSchemeEntity dynamicConfigSchemeEntity =
                    schemeMap.getOrDefault(schemeId, new DynamicConfigSchemeEntityImpl());
                String schemeNumber = dynamicConfigSchemeEntity.getNumber();
                ILocaleString schemeName = dynamicConfigSchemeEntity.getName();
                // Labels are suffixed with the scheme: proc number "P01" in scheme "S1" becomes
                // "P01(S1)", and the name gets the scheme's localized name, or "()" when the
                // scheme has no name.
                for (ProcBaseDataReferInfo procBaseDataReferInfo : procBaseDataReferInfos) {
                    procBaseDataReferInfo
                            .setProcNumber(String.format("%s(%s)", procBaseDataReferInfo.getProcNumber(), schemeNumber));
                    procBaseDataReferInfo
                            .setProcName(String.format("%s(%s)", procBaseDataReferInfo.getProcName(),
                                schemeName == null ? "" : schemeName.getLocaleValue()));
                }
                referInfos.addAll(procBaseDataReferInfos);
            }
        }
        return referInfos;
    }

    /**
     * Checks one entity's process basedata references against the target database. It groups the
     * records by number, runs one query by number or id, and classifies the first record of each
     * number group. Missing records go into procBaseDataNotExistMap, id and number mismatches go
     * into the holders tagged with isScheme and schemeId, and a refer info is returned for each
     * reported case.
     */
    public static List<ProcBaseDataReferInfo> collectAbnormalProcBaseData(ImportFileInfo fileInfo,
        String entityNumber, List<BaseDataInfo> infos, IDInconsistentBaseData idInconsistentBaseData,
        NumberInconsistentBaseData numberInconsistentBaseData,
        Map<String, Map<String, BaseDataInfo>> procBaseDataNotExistMap, boolean isScheme, long schemeId) {
        List<ProcBaseDataReferInfo> ret = new ArrayList<>();
        List<BaseDataInfo> dataInfos = null;
        // Ids from the file feed the id half of the OR filter, so records whose number changed in
        // the target are still found.
        Set<Object> ids = new HashSet<>(16);

        // Records are grouped by number; a record with an empty number is skipped and never
        // classified.
        Map<String, List<BaseDataInfo>> numberInfoMap = new HashMap<>(infos.size());
        Map<Long, Long> categoryParentMap = new HashMap<>(2);
        boolean isCategory = false;
        // 流程模板种类或流程种类
        if ("wf_processcagetory".equals(entityNumber) || "wf_proctemplatecategory".equals(entityNumber)) {
            // Only the two category entities get the parent-exists check, because a category can
            // be created only if its parent is present.
            isCategory = true;
        }
        // A number that repeats across records shares one group, while every record's id is still
        // added to the id set.
        for (BaseDataInfo info : infos) {
            String number = info.getNumber();
            if (WfUtils.isEmpty(number)) {
                continue;
            }

            dataInfos = numberInfoMap.get(number);
            if (dataInfos == null) {
                dataInfos = new ArrayList<>();
                numberInfoMap.put(number, dataInfos);
            }
            ids.add(info.getId());
            dataInfos.add(info);
            // 记录分类id及其上级分类id，用于检查目标环境中上级分类是否存在
            if (isCategory) {
                // Maps category id to parent id; a repeated id keeps the last parent seen.
                categoryParentMap.put(info.getIdLong(), info.getParentId());
            }
        }
        // Stays an empty map for non-category entities; it is read only inside the isCategory
        // branch.
        Map<Long, Boolean> parentCategoryExist = new HashMap<>(2);
        if (isCategory) {
            // Runs before the empty check below; if no record had a number the input map is empty
            // and no query is made.
            parentCategoryExist = parentCategoryExist(categoryParentMap, entityNumber);
        }
        // Nothing to look up, so no query is run and no finding is made.
        if (numberInfoMap.isEmpty()) {
            return ret;
        }

        // The file's process name and number label every refer info built from this entity.
        String procName = fileInfo.getProcName();
        String procNumber = fileInfo.getProcNumber();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String numberField = null;
        // Basedata metadata names the number field; otherwise "number" is used when the entity has
        // that property.
        if (entityType instanceof BasedataEntityType) {
            numberField = ((BasedataEntityType)entityType).getNumberProperty();
        }
        if (WfUtils.isEmpty(numberField) && entityType.getProperty("number") != null) {
            numberField = "number";
        }
        // A single query fetches target rows matching either a file number or a file id. For
        // example, file record (id 1, number A) against target rows (1, B) and (2, A) brings back
        // both rows.
        QFilter[] filters = new QFilter[] {
            new QFilter(numberField, "in", numberInfoMap.keySet()).or(new QFilter("id", "in", ids))};
        String fields = String.format("id,%s", numberField);
        DynamicObjectCollection dynObjs = QueryServiceHelper.query(entityNumber, fields, filters);
        // Two indexes from the result: number to every id carrying it (a number can repeat in the
        // target), and id to its number.
        Map<String, List<Object>> dbNumberIdMap = new HashMap<>(dynObjs.size());
        Map<Object, String> dbIdNumberMap = new HashMap<>(dynObjs.size());
        for (DynamicObject dynObj : dynObjs) {
            Object id = dynObj.get("id");
            String number = dynObj.getString(numberField);
            List<Object> idList = dbNumberIdMap.get(number);
            if (idList == null) {
                idList = new ArrayList<>();
                dbNumberIdMap.put(number, idList);
            }
            idList.add(id);
            dbIdNumberMap.put(id, number);
        }

        // The entity's display name labels every refer info made for this entity.
        String entityName = String.valueOf(entityType.getDisplayName());
        ProcBaseDataReferInfo referInfo = null;
        // id相同编码不同或者id不同编码相同
        for (Entry<String, List<BaseDataInfo>> entry : numberInfoMap.entrySet()) {
            String number = entry.getKey();
            dataInfos = entry.getValue();
            if (dataInfos.isEmpty()) {
                continue;
            }
            // Only the first record of each number group is classified. Both indexes are tested
            // independently, so in the example above (1, A) counts as consistent, because id 1 and
            // number A each exist, even in different rows.
            BaseDataInfo info = dataInfos.get(0);
            String name = info.getName();
            Object id = info.getId();
            if (StringUtils.isEmpty(number)) {

            } else if (!dbNumberIdMap.containsKey(number) && !dbIdNumberMap.containsKey(id)) {
                // 编码不存在及id也不存在
                String type = info.getType();
                // Neither number nor id exists: the record is stored under its type and number so
                // the non-process pass can tell that its owner is missing. get-then-put merges
                // with entries of the same type from earlier entities and files.
                Map<String, BaseDataInfo> typeMap = procBaseDataNotExistMap.get(type);
                if(typeMap == null) {
                    typeMap = new HashMap<>();
                }
                typeMap.put(number, info);
                procBaseDataNotExistMap.put(type, typeMap);
                // A missing category whose parent exists in the target is not reported. If the
                // parent is missing or unknown, the category is reported as
                // categoryParentNotExist. Missing non-category records produce no refer info here.
                // Example: category 10 with parent 5 is skipped when row 5 exists.
                if (isCategory) {
                    Boolean parentExist = parentCategoryExist.get(id);
                    if (parentExist != null && parentExist) {
                        continue;
                    } else {
                        referInfo =
                            new ProcBaseDataReferInfo(entityName, entityNumber, procName, procNumber, name, number);
                        referInfo.setOrgId(id);
                        referInfo.setErrorType("categoryParentNotExist");
                        ret.add(referInfo);
                    }
                }
            } else if (dbNumberIdMap.containsKey(number) && dbIdNumberMap.containsKey(id)) {

            } else if (!dbNumberIdMap.containsKey(number) && dbIdNumberMap.containsKey(id)) {
                // id相同，编码不同
                referInfo = new ProcBaseDataReferInfo(entityName, entityNumber, procName, procNumber, name, number);
                // Id found but number not: the target's number for that id becomes the record's
                // new number, and the record goes into the number holder. Example: file (1, A) and
                // target (1, B) give tarNumber B and newNumber B.
                referInfo.setErrorType("sameIdDifferentNumber");
                referInfo.setOrgId(id);
                referInfo.setTarNumber(dbIdNumberMap.get(id));
                referInfo.setTarId(id);
                ret.add(referInfo);
                info.setNewNumber(dbIdNumberMap.get(id));
                numberInconsistentBaseData.addBaseData(info, schemeId, isScheme);
            } else if (dbNumberIdMap.containsKey(number) && !dbIdNumberMap.containsKey(id)) {
                // 编码相同，id不同
                referInfo = new ProcBaseDataReferInfo(entityName, entityNumber, procName, procNumber, name, number);
                // Number found but id not: the handling depends on how many target rows share that
                // number.
                referInfo.setErrorType("sameNumberDifferentId");
                referInfo.setOrgId(id);
                referInfo.setTarNumber(number);
                List<Object> idSet = dbNumberIdMap.get(number);
                // Exactly one target row: its id becomes the record's new id and the record goes
                // into the id holder.
                if (idSet != null && idSet.size() == 1) {
                    Object dbId = idSet.get(0);
                    referInfo.setTarId(dbId);
                    info.setNewId(dbId);
                    idInconsistentBaseData.addBaseData(info, schemeId, isScheme);
                } else if (idSet != null && idSet.size() > 1) {
                    // Several target rows share the number, so no single id can be chosen: the
                    // record is marked MUTISAMENUMBER and is not put into the id holder.
                    info.setErrorType(BaseDataErrorType.MUTISAMENUMBER.getValue());
                    StringBuilder idBuilder = new StringBuilder();
                    for (Object idObj : idSet) {
                        idBuilder.append(idObj);
                        idBuilder.append(",");
                    }
                    // Drops the trailing comma, so ids 7 and 9 become "7,9" as the target id
                    // shown.
                    if (idBuilder.length() > 0) {
                        idBuilder.deleteCharAt(idBuilder.length() - 1);
                    }
                    referInfo.setTarId(idBuilder);
                    referInfo.setErrorType("multiSameNumber");
                }
                ret.add(referInfo);
            }
        }
        return ret;
    }

    /**
     * Runs the same check for non-process basedata, giving each entity a fresh AbnormalBaseData
     * that joins the shared list only if something was found. A failure in a main-scheme entity is
     * logged and the loop moves on; the sub-scheme loop has no per-entity catch, so its failures
     * reach parseBaseDatas.
     */
    private static List<NonProcBaseDataReferInfo> checkReferedNonProcBaseDatas(ImportFileInfo fileInfo,
        Map<String, List<? extends AbstractBaseDataInfo>> nonProcBaseDatas,
        IDInconsistentBaseData idInconsistentBaseData, List<AbnormalBaseData> abnormalBaseDatas,
        NumberInconsistentBaseData numberInconsistentBaseData,
        Map<String, Map<String, BaseDataInfo>> procBaseDataNotExistMap,
        List<SchemeReferenceData> schemeReferenceDataList, Map<Long, DynamicConfigSchemeEntity> schemeMap) {
        List<NonProcBaseDataReferInfo> referInfos = new ArrayList<>(16);

        // 检查主方案引用的非流程资料
        for (Entry<String, List<? extends AbstractBaseDataInfo>> entry : nonProcBaseDatas.entrySet()) {
            String entityNumber = entry.getKey();
            // The unchecked cast lets the wildcard list be passed where List<AbstractBaseDataInfo>
            // is required; collect only reads from it.
            List<AbstractBaseDataInfo> infos = (List<AbstractBaseDataInfo>)entry.getValue();
            try {
                AbnormalBaseData abnormalBaseData = new AbnormalBaseData();
                referInfos
                    .addAll(collectAbnormalNonProcBaseData(fileInfo, entityNumber, infos, idInconsistentBaseData,
                        abnormalBaseData, numberInconsistentBaseData, procBaseDataNotExistMap,
                        Boolean.FALSE, 0L));
                // A group with no findings is left out so the detail command receives only groups
                // that hold entries.
                if (!abnormalBaseData.isEmpty()) {
                    abnormalBaseDatas.add(abnormalBaseData);
                }
            } catch (Exception e) {
                // The exception is passed as the last argument so the logger can print it with the
                // entity number.
                logger.info("collect nonProcBaseDataError,entityNumber:{},exception:{}", entityNumber, e);
            }
        }
        if (schemeReferenceDataList == null || schemeReferenceDataList.isEmpty()) {
            return referInfos;
        }
        // 检查子方案引用的非流程资料
        for (SchemeReferenceData schemeReferenceData : schemeReferenceDataList) {
            // Same per-entity steps as above, tagged with this sub-scheme's id and isScheme true.
            long schemeId = schemeReferenceData.getSchemeId();
            ReferenceData referenceData = schemeReferenceData.getReferenceData();
            Map<String, List<? extends AbstractBaseDataInfo>> referencedAllNonProcBaseDatas =
                referenceData.getReferencedAllNonProcBaseDatas();
            for (Entry<String, List<? extends AbstractBaseDataInfo>> entry : referencedAllNonProcBaseDatas
                .entrySet()) {
                String entityNumber = entry.getKey();
                List<AbstractBaseDataInfo> infos = (List<AbstractBaseDataInfo>)entry.getValue();
                // Each sub-scheme entity gets its own group, so the sub-scheme suffix can be
                // applied to that group alone.
                AbnormalBaseData abnormalBaseData = new AbnormalBaseData();
                List<NonProcBaseDataReferInfo> nonProcBaseDataReferInfos = collectAbnormalNonProcBaseData(fileInfo,
                    entityNumber, infos,
                    idInconsistentBaseData, abnormalBaseData, numberInconsistentBaseData, procBaseDataNotExistMap,
                    Boolean.TRUE, schemeId);
                // Unknown scheme ids fall back to an empty entity, so the labels stay non-null
                // objects.
                DynamicConfigSchemeEntity dynamicConfigSchemeEntity =
                    schemeMap.getOrDefault(schemeId, new DynamicConfigSchemeEntityImpl());
                String schemeNumber = dynamicConfigSchemeEntity.getNumber();
                ILocaleString schemeName = dynamicConfigSchemeEntity.getName();
                // Number, proc number, name and type each get the scheme in parentheses; the type
                // gets the localized sub-scheme label, so the row shows it came from a sub-scheme.
                for (NonProcBaseDataReferInfo referInfo : nonProcBaseDataReferInfos) {
                    referInfo.setNumber(String.format("%s(%s)", referInfo.getNumber(), schemeNumber));
                    referInfo.setProcNumber(String.format("%s(%s)", referInfo.getProcNumber(), schemeNumber));
                    referInfo.setName(String.format("%s(%s)", referInfo.getName(),
                        schemeName == null ? "" : schemeName.getLocaleValue()));
                    referInfo.setType(String.format("%s(%s)", referInfo.getType(),
                        ResManager.loadKDString("子方案", "WorkflowProcessImportPlugin_12", "bos-wf-formplugin")));
                }
                referInfos.addAll(nonProcBaseDataReferInfos);

                // The group's process name and number get the same scheme suffix before the group
                // is added to the shared list.
                if (!abnormalBaseData.isEmpty()) {
                    abnormalBaseData.setProcName(String.format("%s(%s)", abnormalBaseData.getProcName(),
                        schemeName == null ? "" : schemeName.getLocaleValue()));
                    abnormalBaseData.setProcNumber(String.format("%s(%s)", abnormalBaseData.getProcNumber(),
                        schemeNumber));
                    abnormalBaseDatas.add(abnormalBaseData);
                }
            }
        }
        return referInfos;
    }

    /**
     * Checks one entity's non-process references against the target. Unlike the process version it
     * drops records with a null id, and it classifies every record in a number group, not only the
     * first. Records referenced through process basedata are labelled with their owning basedata;
     * records the process references directly are labelled with the process.
     */
    public static List<NonProcBaseDataReferInfo> collectAbnormalNonProcBaseData(ImportFileInfo fileInfo,
        String entityNumber, List<AbstractBaseDataInfo> infos, IDInconsistentBaseData idInconsistentBaseData,
        AbnormalBaseData abnormalBaseData, NumberInconsistentBaseData numberInconsistentBaseData,
        Map<String, Map<String, BaseDataInfo>> procBaseDataNotExistMap, boolean isScheme, long schemeId) {

        List<NonProcBaseDataReferInfo> ret = new ArrayList<>();
        List<AbstractBaseDataInfo> dataInfos = null;
        Map<String, List<AbstractBaseDataInfo>> numberInfoMap = new HashMap<>(infos.size());
        Set<Object> ids = new HashSet<>(16);

        // Records without an id or number cannot be matched by either filter half, so they are
        // left out.
        for (AbstractBaseDataInfo info : infos) {
            if (info.getId() == null || StringUtils.isEmpty(info.getNumber())) {
                continue;
            }
            String number = info.getNumber();
            dataInfos = numberInfoMap.get(number);
            if (dataInfos == null) {
                dataInfos = new ArrayList<>();
                numberInfoMap.put(number, dataInfos);
            }
            ids.add(info.getId());
            dataInfos.add(info);
        }

        if (numberInfoMap.isEmpty()) {
            return ret;
        }

        // Defaults for entities that are not basedata types; basedata types override them from
        // their metadata below.
        String numberField = "number";
        String idField = "id";
        int idType = 0;
        String procName = fileInfo.getProcName();
        String procNumber = fileInfo.getProcNumber();

        // The group header is filled from the file before any query, so it carries process
        // identity even when only an error is recorded.
        abnormalBaseData.setProcType(fileInfo.getProcType());
        abnormalBaseData.setProcName(procName);
        abnormalBaseData.setProcNumber(procNumber);
        abnormalBaseData.setEntityNumber(fileInfo.getEntraBill());

        // Metadata lookup can throw for an unknown entity number; that case is handled in the
        // catch rather than by the query.
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType instanceof BasedataEntityType) {
                BasedataEntityType baseDataEntityType = (BasedataEntityType)entityType;
                numberField = baseDataEntityType.getNumberProperty();
                idField = baseDataEntityType.getPrimaryKey().getName();
                idType = baseDataEntityType.getPrimaryKey().getDbType();

                // A basedata type without a number or primary-key field cannot be queried this
                // way, so the entity returns with no findings.
                if (WfUtils.isEmpty(numberField) || WfUtils.isEmpty(idField)) {
                    return ret;
                }
            }

        } catch (Exception e) {
            // On a metadata failure every record is marked METADATAERROR and reported as not
            // existing, and the entity check stops.
            collectErrorBaseData(ret, infos, abnormalBaseData, BaseDataErrorType.METADATAERROR, entityNumber,
                procNumber, procName);
            logger.error("importProcerss:readBaseDataMetaData:" + WfUtils.getExceptionStacktrace(e));
            return ret;
        }
        // Same OR query as the process version, but it uses the entity's own primary-key field
        // name.
        QFilter[] filters = new QFilter[] {
            new QFilter(numberField, "in", numberInfoMap.keySet()).or(new QFilter(idField, "in", ids))};
        DynamicObjectCollection dynObjs =
            QueryServiceHelper.query(entityNumber, String.format("%s,%s", idField, numberField), filters);

        // Number to ids and id to number indexes, built exactly as in the process version.
        Map<String, List<Object>> dbNumberIdMap = new HashMap<>(dynObjs.size());
        Map<Object, String> dbIdNumberMap = new HashMap<>(dynObjs.size());
        for (DynamicObject dynObj : dynObjs) {
            Object id = dynObj.get(idField);
            String number = dynObj.getString(numberField);
            List<Object> idList = dbNumberIdMap.get(number);
            if (idList == null) {
                idList = new ArrayList<>(10);
                dbNumberIdMap.put(number, idList);
            }
            idList.add(id);
            dbIdNumberMap.put(id, number);
        }

        // Localized label used as the type name when the process itself references the record.
        String process = ResManager.loadKDString("流程", "WorkflowProcessImportPlugin_6", "bos-wf-formplugin");
        NonProcBaseDataReferInfo referInfo = null;

        for (Entry<String, List<AbstractBaseDataInfo>> entry : numberInfoMap.entrySet()) {
            String number = entry.getKey();
            dataInfos = entry.getValue();
            // Each record is classified on its own, so duplicates under one number can each
            // produce a finding.
            for (AbstractBaseDataInfo info : dataInfos) {
                Object id = info.getId();
                // Handles an empty number key: the record can be matched only by id.
                if (StringUtils.isEmpty(number)) {
                    // 编码为空的情况
                    if (dbIdNumberMap.containsKey(id)) {
                        // The id exists, so the target's number is adopted as the new number, and
                        // the record is reported as same id with a different number.
                        info.setNewNumber(dbIdNumberMap.get(id));
                        info.setId(id);
                        // id相同，编码不同
                        if (info instanceof ProcBaseDataRefedDataInfo) {

                            ProcBaseDataRefedDataInfo dataInfo = (ProcBaseDataRefedDataInfo)info;
                            referInfo = new NonProcBaseDataReferInfo(dataInfo.getBaseDataTypeName(),
                                dataInfo.getBaseDataName(), dataInfo.getBaseDataNumber(), info.getType(), number);

                            referInfo.setProcNumber(procNumber);
                            numberInconsistentBaseData.addProcBaseDataRefedData(dataInfo, schemeId, isScheme);
                            info.setErrorType(BaseDataErrorType.PROCBASEDATAREFERED_DIFFNUMBER_SAMEID.getValue());
                        } else {
                            referInfo = new NonProcBaseDataReferInfo(process, procName, procNumber,
                                info.getType(), number);
                            referInfo.setProcNumber(procNumber);

                            abnormalBaseData.addBaseData((BaseDataInfo)info);
                            numberInconsistentBaseData.addBaseData((BaseDataInfo)info, schemeId, isScheme);
                            info.setErrorType(BaseDataErrorType.PROCREFERED_DIFFNUMBER_SAMEID.getValue());
                        }
                        referInfo.setErrorType("sameIdDifferentNumber");
                        ret.add(referInfo);
                    } else {

                        // The id does not exist either, so the record is marked as not existing.
                        info.setErrorType(BaseDataErrorType.BASEDATANOTEXIST.getValue());
                        if (info instanceof ProcBaseDataRefedDataInfo) {
                            ProcBaseDataRefedDataInfo dataInfo = (ProcBaseDataRefedDataInfo)info;
                            String baseDataType = dataInfo.getBaseDataType();
                            Map<String, BaseDataInfo> baseDataTypeMap = procBaseDataNotExistMap.get(baseDataType);
                            // A record owned by process basedata is reported only when that owner,
                            // matched by type and number, was itself recorded missing by the
                            // process pass.
                            if (baseDataTypeMap != null && baseDataTypeMap.containsKey(dataInfo.getBaseDataNumber())) {
                                referInfo =
                                    new NonProcBaseDataReferInfo(dataInfo.getBaseDataTypeName(),
                                        dataInfo.getBaseDataName(), dataInfo.getBaseDataNumber(), info.getType());
                                referInfo.setProcNumber(procNumber);
                                referInfo.setErrorType("notexist");
                                ret.add(referInfo);
                            }
                        } else {
                            referInfo = new NonProcBaseDataReferInfo(process, procName, procNumber,
                                info.getType());
                            referInfo.setProcNumber(procNumber);
                            abnormalBaseData.addBaseData((BaseDataInfo)info);
                            referInfo.setErrorType("notexist");
                            ret.add(referInfo);
                        }

                    }
                    continue;
                }
                // Neither number nor id exists in the target.
                if (!dbNumberIdMap.containsKey(number) && !dbIdNumberMap.containsKey(id)) {
                    // 编码不存在及id也不存在

                    info.setErrorType(BaseDataErrorType.BASEDATANOTEXIST.getValue());
                    if (info instanceof ProcBaseDataRefedDataInfo) {

                        // Overrides the plain not-exist type so the record can be told apart as
                        // one owned by process basedata.
                        info.setErrorType(BaseDataErrorType.PROCBASEDATAREFERED_BASEDATANOTEXIST.getValue());
                        ProcBaseDataRefedDataInfo dataInfo = (ProcBaseDataRefedDataInfo)info;
                        String baseDataType = dataInfo.getBaseDataType();
                        Map<String, BaseDataInfo> baseDataTypeMap = procBaseDataNotExistMap.get(baseDataType);
                        // Example: if the owner of type X with number B01 was recorded missing,
                        // this record is reported and added to the group; otherwise it is left
                        // alone.
                        if (baseDataTypeMap != null && baseDataTypeMap.containsKey(dataInfo.getBaseDataNumber())) {
                            referInfo = new NonProcBaseDataReferInfo(dataInfo.getBaseDataTypeName(),
                                dataInfo.getBaseDataName(), dataInfo.getBaseDataNumber(), info.getType(), number);
                            referInfo.setProcNumber(procNumber);
                            dataInfo.setProcNumber(procNumber);
                            abnormalBaseData.addProcBaseDataRefedData(dataInfo);
                            referInfo.setErrorType("notexist");
                            ret.add(referInfo);
                        }

                    } else {

                        // A directly referenced missing record is always reported and added to the
                        // group.
                        referInfo = new NonProcBaseDataReferInfo(process, procName, procNumber,
                            info.getType(), number);
                        referInfo.setProcNumber(procNumber);
                        abnormalBaseData.addBaseData((BaseDataInfo)info);

                        referInfo.setErrorType("notexist");
                        ret.add(referInfo);
                    }

                } else if (dbNumberIdMap.containsKey(number) && dbIdNumberMap.containsKey(id)) {

                } else if (!dbNumberIdMap.containsKey(number) && dbIdNumberMap.containsKey(id)) {
                    // id相同，编码不同
                    info.setNewNumber(dbIdNumberMap.get(id));
                    // Id found but number not: the target's number becomes the new number; the
                    // direct case is also added to the group and the returned list.
                    info.setId(id);
                    if (info instanceof ProcBaseDataRefedDataInfo) {
                        ProcBaseDataRefedDataInfo dataInfo = (ProcBaseDataRefedDataInfo)info;
                        referInfo = new NonProcBaseDataReferInfo(dataInfo.getBaseDataTypeName(),
                            dataInfo.getBaseDataName(), dataInfo.getBaseDataNumber(), info.getType(), number);
                        referInfo.setProcNumber(procNumber);

                        referInfo.setErrorType("sameIdDifferentNumberReferedByProcBaseData");
                        numberInconsistentBaseData.addProcBaseDataRefedData(dataInfo, schemeId, isScheme);
                        info.setErrorType(BaseDataErrorType.PROCBASEDATAREFERED_DIFFNUMBER_SAMEID.getValue());
                    } else {
                        referInfo = new NonProcBaseDataReferInfo(process, procName, procNumber,
                                info.getType(), number);
                        referInfo.setProcNumber(procNumber);
                        referInfo.setErrorType("sameIdDifferentNumber");
                        abnormalBaseData.addBaseData((BaseDataInfo)info);
                        numberInconsistentBaseData.addBaseData((BaseDataInfo)info, schemeId, isScheme);
                        info.setErrorType(BaseDataErrorType.PROCREFERED_DIFFNUMBER_SAMEID.getValue());
                        ret.add(referInfo);
                    }
                } else if (dbNumberIdMap.containsKey(number) && !dbIdNumberMap.containsKey(id)) {
                    // 编码相同，id不同
                    List<Object> idList = dbNumberIdMap.get(number);
                    // Number found but id not: with exactly one target row its id becomes the new
                    // id, and the record goes into the id holder under the matching owned or
                    // direct variant.
                    if (idList != null && idList.size() == 1) {
                        info.setNewId(idList.get(0));
                        if (info instanceof ProcBaseDataRefedDataInfo) {
                            ProcBaseDataRefedDataInfo dataInfo = (ProcBaseDataRefedDataInfo)info;
                            idInconsistentBaseData.addProcBaseDataRefedData(dataInfo, schemeId, isScheme);

                            referInfo = new NonProcBaseDataReferInfo(dataInfo.getBaseDataTypeName(),
                                dataInfo.getBaseDataName(), dataInfo.getBaseDataNumber(), info.getType(), number);
                            referInfo.setProcNumber(procNumber);
                            referInfo.setErrorType("sameNumberDifferentIdReferedByProcBaseData");
                            info.setErrorType(BaseDataErrorType.PROCBASEDATAREFERED_SAMENUMBER_DIFFID.getValue());

                        } else {
                            idInconsistentBaseData.addBaseData((BaseDataInfo)info, schemeId, isScheme);
                            referInfo = new NonProcBaseDataReferInfo(process, procName, procNumber,
                                info.getType(), number);
                            referInfo.setProcNumber(procNumber);
                            referInfo.setErrorType("sameNumberDifferentId");

                            abnormalBaseData.addBaseData((BaseDataInfo)info);
                            info.setErrorType(BaseDataErrorType.PROCREFERED_SAMENUMBER_DIFFID.getValue());
                            ret.add(referInfo);
                        }
                    } else if (idList != null && idList.size() > 1) {
                        // Several target rows share the number, so no new id is set and the record
                        // is marked MUTISAMENUMBER.
                        info.setErrorType(BaseDataErrorType.MUTISAMENUMBER.getValue());
                        if (info instanceof ProcBaseDataRefedDataInfo) {
                            ProcBaseDataRefedDataInfo dataInfo = (ProcBaseDataRefedDataInfo)info;
                            referInfo = new NonProcBaseDataReferInfo(dataInfo.getBaseDataTypeName(),
                                dataInfo.getBaseDataName(), dataInfo.getBaseDataNumber(), info.getType(), number);
                            referInfo.setProcNumber(procNumber);
                        } else {
                            referInfo = new NonProcBaseDataReferInfo(process, procName, procNumber,
                                info.getType(), number);
                            referInfo.setProcNumber(procNumber);
                            // For the direct case the record's own number is stored as the
                            // referenced entity number, so the detail rows can show which number
                            // is duplicated.
                            referInfo.setReferedBaseDataEntityNumber(info.getNumber());
                            abnormalBaseData.addBaseData((BaseDataInfo)info);
                            referInfo.setErrorType("mutiSameNumber");
                            ret.add(referInfo);
                        }
                    }
                }
            }

        }
        return ret;

    }

    /**
     * Marks every record with the given error type and process number, adds each to the group, and
     * reports each as notexist with an empty number. Records owned by process basedata are
     * labelled with their owner, others with the process.
     */
    private static void collectErrorBaseData(List<NonProcBaseDataReferInfo> ret, List<AbstractBaseDataInfo> infos,
            AbnormalBaseData abnormalBaseData, BaseDataErrorType errorType, String errorNumber, String procNumber,
            String procName) {
        if (infos == null || infos.size() == 0) {
            return;
        }
        String process = ResManager.loadKDString("流程", "WorkflowProcessImportPlugin_6", "bos-wf-formplugin");
        NonProcBaseDataReferInfo referInfo = null;
        for (AbstractBaseDataInfo info : infos) {
            info.setErrorType(errorType.getValue());
            info.setProcNumber(procNumber);
            if (info instanceof ProcBaseDataRefedDataInfo) {
                info.setProcNumber(procNumber);
                abnormalBaseData.addProcBaseDataRefedData((ProcBaseDataRefedDataInfo)info);
                ProcBaseDataRefedDataInfo dataInfo = (ProcBaseDataRefedDataInfo)info;
                referInfo = new NonProcBaseDataReferInfo(dataInfo.getBaseDataTypeName(), dataInfo.getBaseDataName(),
                        dataInfo.getBaseDataNumber(), info.getType(), "");
                referInfo.setProcNumber(procNumber);
                referInfo.setErrorType("notexist");
                ret.add(referInfo);
            } else {
                abnormalBaseData.addBaseData((BaseDataInfo)info);
                referInfo = new NonProcBaseDataReferInfo(process, procName, procNumber, info.getType(), "");
                referInfo.setProcNumber(procNumber);
                referInfo.setErrorType("notexist");
                ret.add(referInfo);
            }
        }
    }

    /**
     * Turns the collected groups into display detail rows through the command object.
     */
    private static List<AbnormalBaseDataDetail>
        getAbnormalBaseDataDetails(List<AbnormalBaseData> abnormalBaseDatas) {

        List<AbnormalBaseDataDetail> abnormalBaseDataDetails =
            new GetProcReferedAbnormalBaseDataDetailsCmd(abnormalBaseDatas).getAbnormalBaseDataDetails();

        return abnormalBaseDataDetails;
    }

    /**
     *
     * @param oriIdParentIdMap 流程模板种类或流程种类的原始id与上级分类id
     * @param entityNumber 流程模板种类或流程种类对应的实体编码
     * @return 各原始id的上级分类是否存在
     */
    public static Map<Long, Boolean> parentCategoryExist(Map<Long, Long> oriIdParentIdMap, String entityNumber) {
        // Every category id starts as FALSE, all parent ids are queried in one call, and an id
        // turns TRUE only when its parent was found. Example: {10→5, 11→6} with only row 5 present
        // gives {10: TRUE, 11: FALSE}. Null or empty input gives an empty immutable map.
        if (oriIdParentIdMap == null || oriIdParentIdMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Boolean> ret = new HashMap<>(2);
        // Pre-filling FALSE gives every category an explicit entry even when its parent is
        // missing.
        oriIdParentIdMap.keySet().forEach(it -> {
            Boolean bee = ret.put(it, Boolean.FALSE);
        });

        Set<Long> parentIdSet = new HashSet<>(2);
        oriIdParentIdMap.values().forEach(it -> {
            parentIdSet.add(it);
        });

        // One query loads all distinct parent ids, however many categories share a parent.
        DynamicObjectCollection parentIds = QueryServiceHelper.query(entityNumber, "id",
            new QFilter[] {new QFilter("id", "in", parentIdSet)});

        // No parent found, so every entry keeps FALSE.
        if (parentIds == null || parentIds.isEmpty()) {
            return ret;
        }
        Set<Long> dbParentIdSet = new HashSet<>(2);

        parentIds.forEach(parentId -> {
            dbParentIdSet.add(parentId.getLong("id"));
        });
        // Each category is resolved through its own parent id, so two categories sharing parent 5
        // both turn TRUE when 5 exists.
        for (Entry<Long, Long> entry : oriIdParentIdMap.entrySet()) {
            if (dbParentIdSet.contains(entry.getValue())) {
                ret.put(entry.getKey(), Boolean.TRUE);
            }
        }
        return ret;
    }

}
