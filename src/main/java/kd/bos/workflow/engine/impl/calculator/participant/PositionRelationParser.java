/*
 * Resolves the users connected to a set of reference persons through position reporting lines.
 * Each public entry point fixes a relation constant and hands off to parse. parse looks up the
 * reference persons' positions and, when the relation asks for it, replaces them with superior
 * positions for the given report type. It then collects the people on the resulting positions. All
 * steps log into one RunTimeLog block that parse opens and closes itself, and the result is a
 * de-duplicated user id list, empty when no starting position is found.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.relservice.WorkflowUserRelQueryHelper;
import kd.bos.workflow.relservice.position.WorkflowPositionQuery;

/**
 * 系统预制-岗位汇报关系：参照人的岗位（本人）、按汇报类型的上级岗位或间接上级岗位上的人员
 * （岗位查询服务的日志归于此类）
 */
public class PositionRelationParser implements IRelationParser {

	/**
	 * Shared by all instances; only the debug trace at the end of parse writes to it.
	 */
	protected static Log logger = LogFactory.getLog(PositionRelationParser.class);

	/**
	 * 本人：参照人所在岗位上的人员
	 * @param referencePersons
	 * @param businessKey
	 * @param entityNumber
	 * @param params orgIds 参照组织，reportTypeId 汇报类型
	 * @return List<Long>
	 */
	public List<Long> parseSelf(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
		// SELF matches neither superior branch in parse, so the starting positions themselves are
		// used.
		return parse(referencePersons, params, AdminOrgRelationParser.SELF);
	}

	/**
	 * 直属上级：参照人岗位的上级岗位上的人员
	 * @param referencePersons
	 * @param businessKey
	 * @param entityNumber
	 * @param params orgIds 参照组织，reportTypeId 汇报类型
	 * @return List<Long>
	 */
	public List<Long> parseSuperior(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
		return parse(referencePersons, params, AdminOrgRelationParser.SUPERIOR);
	}

	/**
	 * 直属间接上级：参照人岗位的间接上级岗位上的人员
	 * @param referencePersons
	 * @param businessKey
	 * @param entityNumber
	 * @param params orgIds 参照组织，reportTypeId 汇报类型
	 * @return List<Long>
	 */
	public List<Long> parseIndirectSuperior(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
		return parse(referencePersons, params, AdminOrgRelationParser.INDIRECT_SUPERIOR);
	}

	/**
	 * 参照人在参照组织下的岗位（无匹配时取主职岗位），按关系沿汇报类型找到岗位，返回岗位上的人员；参照人没有岗位时为空
	 */
	private List<Long> parse(List<Long> referencePersons, Map<String, Object> params, String positionRelation) {
		List<Long> userIds = new ArrayList<>();
		// A value that is not a List fails this cast with ClassCastException; the element type is
		// not checked here.
		List<Long> orgIds = (List<Long>) params.get("orgIds");
		Object reportType = params.get("reportTypeId");
		// An empty value gives a null reportTypeId, which is passed unchanged to the superior
		// lookups. Otherwise the text is trimmed before parsing, so " 15 " becomes 15L, and
		// non-numeric text throws NumberFormatException.
		Long reportTypeId = WfUtils.isEmptyString(reportType) ? null : Long.valueOf(reportType.toString().trim());
		WorkflowPositionQuery positionQuery = WorkflowUserRelQueryHelper.getPositionQueryProvider();

		// The block opened here is closed by endBlock at the end, and both branches reach it; any
		// new early return must still close the block.
		RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_1.getDesc(), reportTypeId));
		List<Long> positions = positionQuery.getPosiontsByUserIdsAndOrgIds(referencePersons, orgIds, params);
		if (positions.isEmpty()) {
			RunTimeLog.get().appendLog(ParticipantParseProcess.POSITIONRELATIONPARSER_4.getDesc());
		} else {
			RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_5.getDesc(), WfUtils.listToString(positions, ",")));
			// Only SUPERIOR and INDIRECT_SUPERIOR replace the list; any other relation keeps the
			// starting positions.
			if (AdminOrgRelationParser.SUPERIOR.equals(positionRelation)) {
				RunTimeLog.get().appendLog(ParticipantParseProcess.POSITIONRELATIONPARSER_7.getDesc());
				positions = positionQuery.getSuperiorPositions(positions, reportTypeId, params);
			} else if (AdminOrgRelationParser.INDIRECT_SUPERIOR.equals(positionRelation)) {
				RunTimeLog.get().appendLog(ParticipantParseProcess.POSITIONRELATIONPARSER_6.getDesc());
				positions = positionQuery.getIndirectSuperiorPositions(positions, reportTypeId, params);
			}
			RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_8.getDesc(), WfUtils.listToString(positions, ",")));
			// An insertion-ordered set, so a user who holds several of the positions is kept once,
			// in the place where it was first met.
			Set<Long> users = new LinkedHashSet<>();
			// Positions are passed as a set, so a repeated id is sent only once.
			for (Set<DynamicObject> positionUsers : UserServiceHelper.getPeopleUnderPosition(new HashSet<>(positions)).values()) {
				positionUsers.forEach(user -> users.add(user.getLong("id")));
			}
			userIds.addAll(users);
		}
		logger.debug("PositionRelationParser " + positionRelation + " -- referencePersons : " + WfUtils.listToString(referencePersons, ",") + "; userIds : " + WfUtils.listToString(userIds, ","));
		RunTimeLog.get().endBlock();
		return userIds;
	}
}
