/*
 * Resolves workflow positions from reporting relationships and user post assignments. Superior
 * lookups read cached report-relation records filtered by report type and position, and the
 * indirect lookup chains two such lookups. Persons are mapped to posts in the given organizations,
 * falling back to a non-part-time post. Report types are listed with multilingual names. The class
 * keeps no state besides its logger, so its methods can be called in any order.
 */
package kd.bos.workflow.relservice.position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.participant.PositionRelationParser;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;

public class DefaultWorkflowPositionQuery implements WorkflowPositionQuery {
	/**
	 * Log output is written under the PositionRelationParser category, not this class.
	 */
	private static final Log logger = LogFactory.getLog(PositionRelationParser.class);

	/**
	 * 返回当前岗位的上级岗位集合
	 *
	 * @param positionIds  岗位Id
	 * @param reportTypeId 汇报关系
	 * @param params       扩展参数
	 */
	@Override
	public List<Long> getSuperiorPositions(List<Long> positionIds, Long reportTypeId, Map<String, Object> params) {
		List<Long> superPositionIds = new ArrayList<>();

		// An empty position list or an empty report type returns an empty list without querying.
		if (WfUtils.isEmptyForCollection(positionIds) || WfUtils.isEmpty(reportTypeId)) {
			return superPositionIds;
		}

		QFilter reportTypeIdFilter = new QFilter("reporttype.id", "=", reportTypeId);//根据汇报关系查询汇报关系
		QFilter positionIdFilter = new QFilter("position.id", "in", positionIds);//根据岗位查询汇报关系

		// 从缓存中加载 汇报关系
		Map<Object, DynamicObject> reportRelationObjMap = BusinessDataServiceHelper.loadFromCache(
			"bos_reportrelation", new QFilter[]{reportTypeIdFilter, positionIdFilter});
		if (reportRelationObjMap.isEmpty()) {
			logger.debug(ResManager.loadKDString("汇报关系不存在。", "DefaultWorkflowPositionQuery_1", "bos-mservice-permission", new Object[0]));
		} else {
			// Records with no superior position are skipped. The list is not deduplicated, so if
			// positions A and B both report to C, C appears twice.
			reportRelationObjMap.forEach((positionId, positionObj) -> {
				if (positionObj != null && WfUtils.isNotEmpty(positionObj.getLong("superiorposition.id"))) {
					superPositionIds.add(positionObj.getLong("superiorposition.id"));
				}
			});
		}

		return superPositionIds;
	}

	/**
	 * 返回当前岗位的间接上级岗位集合
	 *
	 * @param positions    岗位Id集合
	 * @param reportTypeId 汇报关系
	 * @param params       扩展参数
	 */
	@Override
	public List<Long> getIndirectSuperiorPositions(List<Long> positions, Long reportTypeId,
			Map<String, Object> params) {
		List<Long> resultPositions = new ArrayList<>();

		if (WfUtils.isEmptyForCollection(positions) || WfUtils.isEmpty(reportTypeId)) {
			return resultPositions;
		}

		// Only the second level is returned, not the direct superiors. For example, if A reports
		// to B and B reports to C, asking for A returns [C].
		List<Long> superiorPositions = getSuperiorPositions(positions, reportTypeId, params);
		if (WfUtils.isNotEmptyForCollection(superiorPositions)) {
			resultPositions.addAll(getSuperiorPositions(superiorPositions, reportTypeId, params));
		}

		return resultPositions;
	}

	/**
	 * 获取指定组织下的人员的岗位
	 *
	 * @param referencePersons 人员
	 * @param referenceOrgIds  组织
	 * @param params           扩展参数
	 * @return List<Long> 岗位
	 */
	@Override
	public List<Long> getPosiontsByUserIdsAndOrgIds(List<Long> referencePersons, List<Long> referenceOrgIds,
			Map<String, Object> params) {
		// Returns an immutable empty list, unlike the mutable empty lists returned by the other
		// methods.
		if (WfUtils.isEmptyForCollection(referencePersons)) {
			return Collections.emptyList();
		}
		List<Map<String, Object>> userPositions = UserServiceHelper.getPosition(referencePersons);

		Set<Long> positions = new HashSet<>();

		for (Map<String, Object> userPosition : userPositions) {

			// A user without position entries is skipped; posts of the other users are kept.
			if (userPosition.get("entryentity") == null) {
				logger.info(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_2.getDesc(), userPosition.get("id")));
				continue;
			}
			Long mainPosition = 0L;
			// 在主岗/下级组织中有匹配到参与者组织，则不使用主岗位
			boolean hasMatchpPosition = false;
			final List<Map<String, Object>> entryentitys = (List<Map<String, Object>>) userPosition.get("entryentity");
			int len = entryentitys.size();
			// Posts in a matching department are always kept. A non-part-time post is remembered
			// only while no match has been seen, and a later such post overwrites an earlier one.
			for (int i = 0; i < len; i++) {
				final Map<String, Object> entryentity = entryentitys.get(i);
				final Long dptId = entryentity.get("dpt") != null ? ((DynamicObject) entryentity.get("dpt")).getLong("id") : null;
				final Long postId = entryentity.get("post") != null ? ((DynamicObject) entryentity.get("post")).getLong("id") : null;

				// With no reference organizations, nothing matches, so each user contributes at
				// most the fallback post. Example: entries (dept 5, post 50, not part-time) and
				// (dept 7, post 70) with orgs [7] give {70}, and post 50 is ignored.
				if (WfUtils.isNotEmptyForCollection(referenceOrgIds) && referenceOrgIds.contains(dptId)) {
					if (WfUtils.isNotEmpty(postId)) {
						positions.add(postId);
					}
					hasMatchpPosition = true;
				} else if (!WfUtils.isEmpty(postId) && !hasMatchpPosition && Boolean.FALSE.equals(entryentity.get("ispartjob"))) {
					mainPosition = postId;
				}
			}
			// The fallback post is used only when none of this user's entries matched an
			// organization.
			if (!hasMatchpPosition && WfUtils.isNotEmpty(mainPosition)) {
				logger.info(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_3.getDesc(), userPosition.get("id")));
				positions.add(mainPosition);
			}
		}

		// The set removes posts shared by several users; the order of the result is not defined.
		return new ArrayList<>(positions);
	}


	/**
	 * 返回可选的汇报关系
	 *
	 * @param filterReportTypeIds 过滤的汇报关系id集合
	 * @return 汇报关系
	 */
	@Override
	public LinkedHashMap<Long, ILocaleString> getReportTypes(Set<Object> filterReportTypeIds) {
		LinkedHashMap<Long, ILocaleString> reportTypeMaps = new LinkedHashMap<>();
		// 查询汇报关系类型
		List<QFilter> qfilters = new ArrayList<>(1);

		// Without filter ids, the query has no conditions and returns every report type.
		if (WfUtils.isNotEmptyForCollection(filterReportTypeIds)) {
			qfilters.add(new QFilter("id", "in", filterReportTypeIds));
		}

		ORM orm = ORM.create();

		// Multilingual loading makes getLocaleString return the name with its translations.
		orm.hint().setLoadMultiLang(Boolean.TRUE);
		final DynamicObjectCollection reportTypes = orm.query("bos_reporttype", "id,name",
			qfilters.toArray(new QFilter[0]));
		for (DynamicObject reportType : reportTypes) {
			// LinkedHashMap keeps the query's row order.
			reportTypeMaps.put(reportType.getLong("id"), reportType.getLocaleString("name"));
		}

		return reportTypeMaps;
	}
}
