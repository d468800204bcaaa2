/*
 * Renders a collected execution log tree as HTML paragraphs and replaces ${type|id} placeholders
 * in each line with display names. The single-argument parseLog first resolves the ids recorded in
 * the LogContext's basic data into one id-to-name map per type, by querying users, workflow roles,
 * organizations, positions and report types. It then walks the root block's queue recursively.
 * Each text line becomes a paragraph indented by its block level, and its placeholders are looked
 * up in those maps, falling back to the raw id when no name is found.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.relservice.WorkflowUserRelQueryHelper;

public class ParseLog implements IParseLog {

	protected static Log logger = LogFactory.getLog(ParseLog.class);

	/**
	 * Matches a placeholder such as ${user|123}: only lowercase letters, digits and '|' inside
	 * ${...}. Tokens with other characters, for example an uppercase type or a negative id, stay
	 * in the text unchanged.
	 */
	private String patternString = "\\$\\{([a-z\\|0-9]+)\\}";

	/**
	 * 解析 ,直接从执行日志收集数据解析
	 */

	@Override
	public String parseLog(LogContext logContext, Map<String, Map<Long, String>> collectorData) {
		// An absent root block yields an empty string rather than null.
		StringBuilder logData = new StringBuilder();
		ILogItem logBlock = logContext.getRootLogBlock();
		if (logBlock != null) {
			iteratorBlockData(logData, logBlock.getQueue(), logBlock.getLevel(), collectorData);
		}
		return logData.toString();
	}

	@Override
	public String parseLog(LogContext logContext) {
		// 收集数据
		Map<String, Map<Long, String>> participanrMap = fetchParticipantById(logContext);
		// The map is null when no ids were collected, and lines are then rendered without
		// substitution.
		return parseLog(logContext, participanrMap);
	}

	/**
	 * Walks a queue in order, descending depth-first into nested LogBlock entries with their own
	 * level and rendering each StringBuilder entry as one paragraph; entries of other types are
	 * skipped. childCount holds the block level, and levels of zero or below are treated as 1.
	 */
	private void iteratorBlockData(StringBuilder logData, LinkedList<Object> queue, int childCount,
			Map<String, Map<Long, String>> collectorData) {
		for (Object data : queue) {
			if (data instanceof LogBlock) {
				iteratorBlockData(logData, ((LogBlock) data).getQueue(), ((LogBlock) data).getLevel(), collectorData);
			} else if (data instanceof StringBuilder) {
				if (childCount <= 0) {
					childCount = 1;
				}
				// The indent is (level - 1) * 2 em, so a level-3 line gets text-indent:4em and
				// level-1 lines get none.
				logData.append(
						"<p style=\"font-size:12px;color:#666666;line-height:21px;font-family:'微软雅黑';word-break:break-all;text-indent:")
						.append((childCount - 1) * 2).append("em\">");
				// 内容正则替换
				String dataRe = regularMatchingAndSubstitution(data.toString(), collectorData);
				logData.append(dataRe).append("<br/>").append(" ").append("</p>");
			}
		}
	}

	/**
	 * Returns the input unchanged when there are no name maps. Each match is split into type and
	 * id, the id is parsed as a Long and looked up in that type's map. A found name is
	 * HTML-escaped before insertion, while an unresolved token becomes its bare id. Example: with
	 * {user: {123: "A&B"}}, "to ${user|123}" becomes "to A&amp;B", and ${role|9} with no role
	 * entry becomes "9".
	 */
	public String regularMatchingAndSubstitution(String data, Map<String, Map<Long, String>> participanrMap) {
		if (null == participanrMap || participanrMap.size() == 0) {
			return data;
		}
		StringBuffer result = new StringBuffer();
		try {
			Pattern pattern = Pattern.compile(patternString);
			Matcher matcher = pattern.matcher(data);
			while (matcher.find()) {
				String participantId = matcher.group();
				// Strips the leading "${" and trailing "}", leaving for example "user|123".
				String subString = data.substring(matcher.start() + 2, matcher.end() - 1);
				String[] parts = subString.split("\\|");
				Map<Long, String> id = participanrMap.get(parts[0]);
				String name = id != null ? id.get(Long.valueOf(parts[1])) : null;
				// quoteReplacement keeps a '$' or '\' in a name from being read as a group
				// reference by appendReplacement.
				matcher.appendReplacement(result, Matcher.quoteReplacement(
						matcher.group().replace(participantId, name != null ? escapeHtml(name) : parts[1])));
			}
			matcher.appendTail(result);
		} catch (KDException e) {
			logger.info("regular regularMatching and Substitution is faile" + WfUtils.getExceptionStacktrace(e));
		}

		if (result.length() > 0) {
			return result.toString();
		} else {
			return data;
		}
	}

	/**
	 * The ampersand is replaced first so the entities produced by the later replacements are not
	 * escaped a second time.
	 */
	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * Builds one id-to-name map per recognized type key; keys other than user, role, org, position
	 * and reporttype are ignored. Returns null when nothing was collected.
	 */
	private Map<String, Map<Long, String>> fetchParticipantById(LogContext logContext) {
		Map<String, Set<Object>> participant = logContext.getBasicData();

		if (participant.size() == 0) {
			return null;
		}
		Map<String, Map<Long, String>> participanrMap = new HashMap<String, Map<Long, String>>();
		for (Map.Entry<String, Set<Object>> entry : participant.entrySet()) {
			switch (entry.getKey()) {
			case "user":
				Map<Long, String> user = getUserNameById(entry.getValue());
				participanrMap.put("user", user);
				break;
			case "role":
				Map<Long, String> role = getRoleNameById(entry.getValue());
				participanrMap.put("role", role);
				break;
			case "org":
				Map<Long, String> org = getOrgNameById(entry.getValue());
				participanrMap.put("org", org);
				break;
			case "position":
				Map<Long, String> positions = getPositionNameById(entry.getValue());
				participanrMap.put("position", positions);
				break;
			case "reporttype":
				Map<Long, String> reportTypes = getReportTypes(entry.getValue());
				participanrMap.put("reporttype", reportTypes);
				break;
			default:
				break;
			}
		}
		return participanrMap;
	}

	/**
	 * Ids arrive either as Long or as their decimal String form, as
	 * RunTimeLog.collectAndSubstitution stores them. Any other object type fails the String cast,
	 * and non-numeric text fails Long.valueOf.
	 */
	private List<Long> dataTypeConversion(Set<Object> particiantIds) {
		List<Long> ids = new ArrayList<>();
		for (Object id : particiantIds) {
			if (id instanceof Long) {
				ids.add((Long)id);
				continue;
			}
			ids.add(Long.valueOf((String) id));
		}
		return ids;
	}

	private Map<Long, String> getUserNameById(Set<Object> particiantIds) {

		List<Map<String, Object>> users = UserServiceHelper.getUserInfoByID(dataTypeConversion(particiantIds));
		Map<Long, String> particianpt = new HashMap<>(users.size());
		for (Map<String, Object> user : users) {
			particianpt.put((Long) user.get("id"), (String) user.get("name"));
		}

		return particianpt;
	}

	private Map<Long, String> getRoleNameById(Set<Object> particiantIds) {

		// Loads id and name of each wf_role row whose id is in the collected set. Ids with no row
		// get no entry, so their placeholders fall back to the raw id.
		DynamicObjectCollection orgs = QueryServiceHelper.query("wf_role", "id,name",
				new QFilter[] { new QFilter("id", "in", dataTypeConversion(particiantIds)) });
		Map<Long, String> particianpt = new HashMap<>(orgs.size());
		for (DynamicObject org : orgs) {
			particianpt.put(org.getLong("id"), org.getString("name"));
		}

		return particianpt;
	}

	private Map<Long, String> getOrgNameById(Set<Object> particiantIds) {

		DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,name",
				new QFilter[] { new QFilter("id", "in", dataTypeConversion(particiantIds)) });
		Map<Long, String> particianpt = new HashMap<>(orgs.size());
		for (DynamicObject org : orgs) {
			particianpt.put(org.getLong("id"), org.getString("name"));
		}

		return particianpt;
	}

	private Map<Long, String> getPositionNameById(Set<Object> positionIds) {

		// 查岗位
		DynamicObjectCollection positions = QueryServiceHelper.query("bos_position", "id,name",
				new QFilter[] { new QFilter("id", "in", dataTypeConversion(positionIds)) });
		Map<Long, String> particianpt = new HashMap<>(positions.size());
		for (DynamicObject position : positions) {
			particianpt.put(position.getLong("id"), position.getString("name"));
		}

		return particianpt;
	}

	/**
	 * Maps every report type returned by the position query provider to its localized name, or to
	 * an empty string when the name is empty. On failure the error is logged, and the map holds
	 * whatever entries were added before it.
	 */
	private Map<Long, String> getReportTypes(Set<Object> reportTypeIds) {
		Map<Long, String> particianpt = new HashMap<>();
		try {
			LinkedHashMap<Long, ILocaleString> reportTypes = WorkflowUserRelQueryHelper.getPositionQueryProvider()
					.getReportTypes(new HashSet<>());
			reportTypes.forEach((id, name) -> {
				particianpt.put(id, WfUtils.isNotEmpty(name) ? name.toString() : "");
			});

		} catch (Exception e1) {
			logger.info(String.format("get position error,the error is : %s", WfUtils.getExceptionStacktrace(e1)));
		}
		return particianpt;
	}

}
