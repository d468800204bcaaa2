/*
 * Holds the message templates that describe, step by step, how a workflow node's participants are
 * resolved. The steps cover condition checks, workflow-role entry matching, person and
 * organization relations, plugins, reject-and-return reuse, history lookup, interface additions
 * and removals, and filtering out the process starter. Each constant wraps a MultiLangEnumBridge
 * that holds a default Chinese text, a resource ID and the system type "bos-wf-engine". getDesc
 * resolves that triple through ResManager into a LocaleString and passes it to
 * WFErrorCode.getAdminLangError. The text it returns still contains its %s or %1$s placeholders,
 * because getDesc does no formatting; whoever uses the text must fill them.
 */
package kd.bos.workflow.engine.impl.log;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.MultiLangEnumBridge;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Constant names are only identifiers. The number suffixes in the names do not follow declaration
 * order (for example, DIMEMSIONSCALCULATOR_16 comes before _15), so ordinal() never matches a
 * suffix. Each resource ID is a separate lookup key into the "bos-wf-engine" resources, so IDs
 * must not repeat between constants.
 */
public enum ParticipantParseProcess {

	/**
	 * This template has no placeholder, so getDesc's text can be used directly as a heading line
	 * without formatting.
	 */
	STARTPARSE(new MultiLangEnumBridge("参与人解析过程如下：","ParticipantParseProcess_1","bos-wf-engine")),

	DYNPARTICIPANT(new MultiLangEnumBridge("该节点被指定的参与人为【%s】；","ParticipantParseProcess_2","bos-wf-engine")),

	PARTICIPANTUNENABLE(new MultiLangEnumBridge("其中参与人【%s】为无效人员；","ParticipantParseProcess_3","bos-wf-engine")),

	GETNODEPARTICIPANT(new MultiLangEnumBridge("从节点上解析配置的参与人，查找过程如下：","ParticipantParseProcess_4","bos-wf-engine")),

	GETNODEPARTICIPANTISNULL(new MultiLangEnumBridge("节点上没有配置参与人，无法获取参与人。","ParticipantParseProcess_5","bos-wf-engine")),

	GETNODEPARTICIPANTFILTER(new MultiLangEnumBridge("因为存在指定参与人，但是全部是无效人员，所以获取该节点配置的人员。","ParticipantParseProcess_6","bos-wf-engine")),

	GETNODEPARTICIPANTEND(new MultiLangEnumBridge("获取到的人员为【%s】。","ParticipantParseProcess_7","bos-wf-engine")),

	/**
	 * This template uses positional placeholders: %1$s is the node and %2$s is the participant
	 * list. For example, String.format(text, "N1", "[A,B]") yields "...【N1】节点的参与人为[A,B]。". Unlike
	 * %1$s, %2$s has no surrounding 【】 brackets.
	 */
	DYNPARTICIPANTRESULT(new MultiLangEnumBridge("最终计算结果：【%1$s】节点的参与人为%2$s。","ParticipantParseProcess_8","bos-wf-engine")), 

	DUNGETPARTICIPANTUNENABLE(new MultiLangEnumBridge("最终动态获取的参与人为【%s】。","ParticipantParseProcess_9","bos-wf-engine")), 

	PARTICIPANTCONDITION(new MultiLangEnumBridge("节点配置了任务分配给满足条件的人，所以先计算条件设置，计算过程如下：","ParticipantParseProcess_10","bos-wf-engine")), 

	/**
	 * The text begins with "；". It is meant to be appended to the output of a preceding condition
	 * step instead of standing as its own sentence.
	 */
	PARTICIPANTCONDIYIONISTRUE(new MultiLangEnumBridge("；计算结果为true，参与人【%s】的解析过程如下：","ParticipantParseProcess_11","bos-wf-engine")),

	PARTICIPANTCONDIYIONISFALSE(new MultiLangEnumBridge("；计算结果为false，不计算参与人【%s】。","ParticipantParseProcess_12","bos-wf-engine")),

	PARTICIPANTCONDIYIONALLFALSE(new MultiLangEnumBridge("无满足条件的参与人，所以“否则”条件有效，参与人【%s】的计算过程如下：","ParticipantParseProcess_13","bos-wf-engine")),

	/**
	 * The resource ID ends in _14_1, while PARTICIPANTCONDIYIONISDEFAULT further down uses _14.
	 * The suffix keeps the two keys distinct, so each can carry its own translation.
	 */
	PARTICIPANTCONDIYIONISNULL(new MultiLangEnumBridge("参与人【%s】为无条件满足，计算结果为TRUE，解析过程如下：","ParticipantParseProcess_14_1","bos-wf-engine")),

	/**
	 * The resource ID _84 is far out of sequence with its neighbours. IDs only have to be unique
	 * keys, not ordered ones.
	 */
	PARTICIPANTCONDIYIONISTRUE_1(new MultiLangEnumBridge("条件：","ParticipantParseProcess_84","bos-wf-engine")),

	CONDITIONCIRCULATOREND(new MultiLangEnumBridge("条件计算结束；","ParticipantParseProcess_15","bos-wf-engine")),

	/**
	 * This template needs two positional arguments: the participant, then the bill's organization.
	 * Reordering the arguments swaps the two values in the text because of the explicit indexes.
	 */
	DIMEMSIONSCALCULATOR_1(new MultiLangEnumBridge("参与人【%1$s】为工作流角色；单据的组织为【%2$s】；","ParticipantParseProcess_16","bos-wf-engine")),

	DIMEMSIONSCALCULATOR_2(new MultiLangEnumBridge("角色参照组织为【%s】, 根据该组织去匹配角色分录中的人员。","ParticipantParseProcess_17_1","bos-wf-engine")),

	DIMEMSIONSCALCULATOR_3(new MultiLangEnumBridge("角色分录【%1$s】的组织和参照组织相同，且角色不存在维度，该分录人员匹配成功。","ParticipantParseProcess_17_2","bos-wf-engine")),
	
	DIMEMSIONSCALCULATOR_4(new MultiLangEnumBridge("角色分录【%1$s】的组织和参照组织相同，且角色存在维度，继续做分录人员和节点参照维度【%2$s】的匹配：","ParticipantParseProcess_18","bos-wf-engine")),

	DIMEMSIONSCALCULATOR_5(new MultiLangEnumBridge("角色分录【%1$s】没有设置维度，默认按照组织相同规则取分录人员。","ParticipantParseProcess_19","bos-wf-engine")),
	
	/**
	 * This template takes three arguments: the role entry, the dimension label and the dimension
	 * value. If it is formatted with String.format and fewer than three arguments are given,
	 * MissingFormatArgumentException is thrown.
	 */
	DIMEMSIONSCALCULATOR_6(new MultiLangEnumBridge("角色分录【%1$s】设置了维度-%2$s【%3$s】，满足匹配规则，该分录人员匹配成功。","ParticipantParseProcess_20","bos-wf-engine")),

	/**
	 * This template has the same three-argument shape as DIMEMSIONSCALCULATOR_6, so the same
	 * argument list can fill either one, depending on whether the dimension matched.
	 */
	DIMEMSIONSCALCULATOR_7(new MultiLangEnumBridge("角色分录【%1$s】设置了维度-%2$s【%3$s】，与参照维度不相等，该分录人员匹配失败。","ParticipantParseProcess_21","bos-wf-engine")),
	
	DIMEMSIONSCALCULATOR_8(new MultiLangEnumBridge("角色分录【%1$s】的组织和参照组织【%2$s】不相同，该分录人员匹配失败。","ParticipantParseProcess_22_1","bos-wf-engine")),

	DIMEMSIONSCALCULATOR_9(new MultiLangEnumBridge("匹配到的分录人员为【%1$s】。","ParticipantParseProcess_23","bos-wf-engine")),

	DIMEMSIONSCALCULATOR_10(new MultiLangEnumBridge("在参照组织为【%1$s】下，没有匹配到角色中的分录人员。","ParticipantParseProcess_24","bos-wf-engine")),

	/**
	 * Two arguments are needed: the reference organization where nothing matched, and its parent
	 * organization where the search continues. DIMEMSIONSCALCULATOR_10 above covers the
	 * single-argument case without a parent.
	 */
	DIMEMSIONSCALCULATOR_11(new MultiLangEnumBridge("在参照组织为【%1$s】下，没有匹配到角色中的分录人员，该参照组织存在上级组织【%2$s】，继续向上查找。","ParticipantParseProcess_25","bos-wf-engine")),

	DIMEMSIONSCALCULATOR_12(new MultiLangEnumBridge("匹配结果为【%s】。","ParticipantParseProcess_26","bos-wf-engine")),

	DIMEMSIONSCALCULATOR_13(new MultiLangEnumBridge("根据匹配结果获取具体的人员：","ParticipantParseProcess_27","bos-wf-engine")),

	DIMEMSIONSCALCULATOR_14(new MultiLangEnumBridge("通过角色计算，最终获取的参与人为【%s】；","ParticipantParseProcess_28","bos-wf-engine")),

	/**
	 * This constant is declared before DIMEMSIONSCALCULATOR_15 even though its suffix is larger.
	 * Code that iterates values() gets declaration order, not suffix order.
	 */
	DIMEMSIONSCALCULATOR_16(new MultiLangEnumBridge("通过角色分录【%1$s】，获取到的人员为【%2$s】。","ParticipantParseProcess_29","bos-wf-engine")),

	/**
	 * The resource ID is _30 even though the constant suffix is 15. Constant suffixes and resource
	 * numbers are independent, so a lookup must go through the resource ID.
	 */
	DIMEMSIONSCALCULATOR_15(new MultiLangEnumBridge("角色分录【%1$s】被禁用，则获取该分录人员配置的审批人缺失时处理人类型。","ParticipantParseProcess_30","bos-wf-engine")),
	
	DIMEMSIONSCALCULATOR_17(new MultiLangEnumBridge("获取到该角色分录配置的审批人缺失时处理人类型为指定人员。","ParticipantParseProcess_31","bos-wf-engine")),
	
	DIMEMSIONSCALCULATOR_19(new MultiLangEnumBridge("获取到该角色分录配置的审批人缺失时处理人类型为直接上级。","ParticipantParseProcess_32","bos-wf-engine")),
	
	DIMEMSIONSCALCULATOR_20(new MultiLangEnumBridge("该分录的直接上级为【%s】。","ParticipantParseProcess_33","bos-wf-engine")),
	
	DIMEMSIONSCALCULATOR_21(new MultiLangEnumBridge("该分录指定的处理人为【%s】。","ParticipantParseProcess_34","bos-wf-engine")),
	
	DIMEMSIONSCALCULATOR_18(new MultiLangEnumBridge("通过该分录配置的审批人缺失时处理人类型，计算出的参与人为【%s】。","ParticipantParseProcess_35_1","bos-wf-engine")),

	/**
	 * The default text has no closing full stop, unlike most of its neighbours. A caller that
	 * joins templates sees exactly this text.
	 */
	DIMEMSIONSCALCULATOR_22(new MultiLangEnumBridge("角色参照组织为【%s】, 根据该组织去匹配角色分录中的岗位","ParticipantParseProcess_35_2","bos-wf-engine")),

	DIMEMSIONSCALCULATOR_23(new MultiLangEnumBridge("匹配到的分录岗位为【%1$s】。","ParticipantParseProcess_35_3","bos-wf-engine")),
	
	DIMEMSIONSCALCULATOR_24(new MultiLangEnumBridge("角色分录【%1$s】的组织和参照组织【%2$s】不相同，该分录匹配失败。","ParticipantParseProcess_22_2","bos-wf-engine")),
	
	DIMEMSIONSCALCULATOR_25(new MultiLangEnumBridge("角色分录【%1$s】的组织和参照组织相同，且角色不存在参照维度，该分录匹配成功。","ParticipantParseProcess_17_3","bos-wf-engine")),
	
	/**
	 * The default text is the same as DIMEMSIONSCALCULATOR_16, but the resource ID is different
	 * (_29_1 instead of _29). Translations of the two can therefore differ even though the Chinese
	 * reads the same.
	 */
	DIMEMSIONSCALCULATOR_26(new MultiLangEnumBridge("通过角色分录【%1$s】，获取到的人员为【%2$s】。","ParticipantParseProcess_29_1","bos-wf-engine")),
	
	DIMEMSIONSCALCULATOR_27(new MultiLangEnumBridge("角色分录【%1$s】和节点参照维度【%2$s】的匹配：","ParticipantParseProcess_106","bos-wf-engine")),
	
	PERSONRE(new MultiLangEnumBridge("依据模型配置，最终获取到的人员【%s】。","ParticipantParseProcess_36","bos-wf-engine")),

	PARTICIPANTRELEATION_1(new MultiLangEnumBridge("参与人【%s】为人员关系类型；","ParticipantParseProcess_37_1","bos-wf-engine")),
	
	/**
	 * This template and PARTICIPANTRELEATION_25 split one sentence. Its text ends with "、", so the
	 * reference-person template is expected to follow it directly.
	 */
	PARTICIPANTRELEATION_24(new MultiLangEnumBridge("节点配置的参照组织【%s】、","ParticipantParseProcess_37_2","bos-wf-engine")),
	
	PARTICIPANTRELEATION_25(new MultiLangEnumBridge("参照人【%s】。","ParticipantParseProcess_37_3","bos-wf-engine")),

	PARTICIPANTRELEATION_2(new MultiLangEnumBridge("参与人【%1$s】为组织关系类型，实际计算的参照组织：【%2$s】。","ParticipantParseProcess_38","bos-wf-engine")),

	PARTICIPANTRELEATION_3(new MultiLangEnumBridge("参与人【%1$s】的计算结果为【%2$s】。","ParticipantParseProcess_39","bos-wf-engine")),

	PARTICIPANTRELEATION_4(new MultiLangEnumBridge("参照人为【%1$s】下，获取到的人员为【%2$s】。","ParticipantParseProcess_40","bos-wf-engine")),

	PARTICIPANTRELEATION_5(new MultiLangEnumBridge("计算直接上级，实际参与计算的参照组织为【%1$s】、参照人为【%2$s】，根据参照人的组织信息计算：","ParticipantParseProcess_41","bos-wf-engine")),

	PARTICIPANTRELEATION_6(new MultiLangEnumBridge("获取到的直接上级为【%s】。","ParticipantParseProcess_42","bos-wf-engine")),

	PARTICIPANTRELEATION_7(new MultiLangEnumBridge("参照人:%1$s】的存在组织信息为空，该组织不参与计算。","ParticipantParseProcess_43","bos-wf-engine")),

	PARTICIPANTRELEATION_8(new MultiLangEnumBridge("系统参数中【优先获取主职组织的直接上级】开启，并且参照人【%1$s】的主职部门【%2$s】不为空，优先获取主职部门的直接上级。","ParticipantParseProcess_44","bos-wf-engine")),

	/**
	 * The indexes start at %2$s and go to %3$s, and %1$s is never used. A String.format call
	 * therefore needs at least three arguments, and the first one does not appear in the output.
	 */
	PARTICIPANTRELEATION_9(new MultiLangEnumBridge("参照组织【%2$s】和参照人的兼职部门【%3$s】相同，获取参照人兼职部门的直接上级。","ParticipantParseProcess_45","bos-wf-engine")),

	PARTICIPANTRELEATION_10(new MultiLangEnumBridge("参照人兼职部门存在直接上级，获取直接上级；","ParticipantParseProcess_46","bos-wf-engine")),

	PARTICIPANTRELEATION_11(new MultiLangEnumBridge("参照人兼职部门不存在直接上级，且系统参数中【没有直接上级时取组织负责人】开启，获取参照人兼职部门的组织负责人为【%s】。","ParticipantParseProcess_47","bos-wf-engine")),

	PARTICIPANTRELEATION_12(new MultiLangEnumBridge("参照人主职部门不为空，默认获取参照人主职部门的直接上级。","ParticipantParseProcess_48","bos-wf-engine")),

	PARTICIPANTRELEATION_13(new MultiLangEnumBridge("参照人主职部门存在直接上级，获取直接上级。","ParticipantParseProcess_49","bos-wf-engine")),

	PARTICIPANTRELEATION_14(new MultiLangEnumBridge("参照人主职部门不存在直接上级，且系统参数中【没有直接上级时取组织负责人】开启，获取参照人组织负责人。","ParticipantParseProcess_50","bos-wf-engine")),

	PARTICIPANTRELEATION_15(new MultiLangEnumBridge("参照人【%1$s】，获取到的直接上级为【%2$s】。","ParticipantParseProcess_51","bos-wf-engine")),

	PARTICIPANTRELEATION_16(new MultiLangEnumBridge("关系为间接上级，则先找参照人的直接上级，获取到参照人的直接上级后再找直接上级的直接上级：","ParticipantParseProcess_52","bos-wf-engine")),

	PARTICIPANTRELEATION_17(new MultiLangEnumBridge("获取到参照人的直接上级为【%1$s】，过滤掉无效人员，剩下的人员为【%2$s】。","ParticipantParseProcess_53","bos-wf-engine")),

	PARTICIPANTRELEATION_18(new MultiLangEnumBridge("参照人【%1$s】，获取到的间接上级为【%2$s】。","ParticipantParseProcess_54","bos-wf-engine")),

	PARTICIPANTRELEATION_19(new MultiLangEnumBridge("计算参照人直接上级的直接上级，最终获取到的直接上级为【%s】。","ParticipantParseProcess_55","bos-wf-engine")),

	PARTICIPANTRELEATION_20(new MultiLangEnumBridge("参照人主职部门不存在直接上级，且系统参数中【没有直接上级时取组织负责人】关闭。","ParticipantParseProcess_56","bos-wf-engine")),

	PARTICIPANTRELEATION_21(new MultiLangEnumBridge("获取到的组织负责人为【%s】。","ParticipantParseProcess_57","bos-wf-engine")),

	PARTICIPANTRELEATION_22(new MultiLangEnumBridge("通过参照人的直接上级【%1$s】获取间接上级的过程如下：","ParticipantParseProcess_58","bos-wf-engine")),

	PARTICIPANTRELEATION_23(new MultiLangEnumBridge("通过参照人的直接上级【%1$s】最终获取到的间接上级为【%2$s】。","ParticipantParseProcess_59","bos-wf-engine")),

	/**
	 * The constant is declared out of its group, after the relation templates. It uses the plain
	 * _14 key, which is distinct from the _14_1 key of PARTICIPANTCONDIYIONISNULL.
	 */
	PARTICIPANTCONDIYIONISDEFAULT(new MultiLangEnumBridge("参与人【%s】为默认参与人，当所有条件都不符合时，计算默认参与人。","ParticipantParseProcess_14","bos-wf-engine")),

	PARTICIPANTRELEATION_26(new MultiLangEnumBridge("参照人兼职部门不存在直接上级，且系统参数中【没有直接上级时取组织负责人】关闭。","ParticipantParseProcess_56_1","bos-wf-engine")),

	PARTICIPANTRELEATION_27(new MultiLangEnumBridge("系统参数中【优先获取主职组织的直接上级】开启，参照人为【%s】。","ParticipantParseProcess_113","bos-wf-engine")),

	PARTICIPANTRELEATION_28(new MultiLangEnumBridge("参照人主职部门不为空，且直接上级不为空，获取到的直接上级为【%s】。","ParticipantParseProcess_114","bos-wf-engine")),

	PARTICIPANTRELEATION_29(new MultiLangEnumBridge("参照人未配置部门信息，无法获取上级信息。","ParticipantParseProcess_115","bos-wf-engine")),

	PARTICIPANTRELEATION_30(new MultiLangEnumBridge("未配置参照组织，取参照人主组织的直接上级。","ParticipantParseProcess_116","bos-wf-engine")),

	PARTICIPANTRELEATION_31(new MultiLangEnumBridge("系统参数中【优先获取主职组织的直接上级】关闭，参照组织为【%s】。","ParticipantParseProcess_117","bos-wf-engine")),

	/**
	 * The text states that several part-time records for the same department give an empty result.
	 * The single %s is the department.
	 */
	PARTICIPANTRELEATION_32(new MultiLangEnumBridge("存在多条【%s】部门的兼职记录，当存在多条兼职数据时 ，无法获取准确直接上级，返回【空】。","ParticipantParseProcess_118","bos-wf-engine")),

	PARTICIPANTRELEATION_33(new MultiLangEnumBridge("通过参照组织【%1$s】查询参照人【%2$s】部门信息，未查询到任何记录，返回主职部门的直接上级。","ParticipantParseProcess_119","bos-wf-engine")),

	PARTICIPANTRELEATION_34(new MultiLangEnumBridge("系统参数中【参与人关系取直接上级的逻辑优化】开启。","ParticipantParseProcess_120","bos-wf-engine")),

	PARTICIPANTRELEATION_35(new MultiLangEnumBridge("系统参数中【参与人关系取直接上级的逻辑优化】关闭。","ParticipantParseProcess_121","bos-wf-engine")),

	PARTICIPANTRELEATION_36(new MultiLangEnumBridge("因参照人为本组织负责人，获取上级组织负责人为【%s】。","ParticipantParseProcess_122","bos-wf-engine")),

	/**
	 * The sentence has the same two-argument shape as DIMEMSIONSCALCULATOR... no, as
	 * DYNPARTICIPANTRESULT: node, then participants. Both placeholders sit inside 【】, and the
	 * resource ID is different (_60).
	 */
	PARTICIPANRCALCULTOREND(new MultiLangEnumBridge("最终计算结果：【%1$s】节点的参与人【%2$s】。","ParticipantParseProcess_60","bos-wf-engine")),

	PLUGINCALCULATOR_1(new MultiLangEnumBridge("参与人【%s】为插件：","ParticipantParseProcess_61","bos-wf-engine")),

	PLUGINCALCULATOR_2(new MultiLangEnumBridge("插件类型【%1$s】, 插件名称【%2$s】；","ParticipantParseProcess_62","bos-wf-engine")),

	PLUGINCALCULATOR_3(new MultiLangEnumBridge("调用参数【%s】；","ParticipantParseProcess_63","bos-wf-engine")),

	PLUGINCALCULATOR_5(new MultiLangEnumBridge("根据插件的返回值获取参与人【%s】。","ParticipantParseProcess_64","bos-wf-engine")),

	PLUGINCALCULATOR_6(new MultiLangEnumBridge("该节点配置了计算参与人时执行插件【%s】","ParticipantParseProcess_66","bos-wf-engine")),

	REJECTBACKCALCULAYOR_1(new MultiLangEnumBridge("该节点是驳回再次提交后直接回来，并且开启了把任务分配给上一次该节点任务的实际处理人，计算过程如下：","ParticipantParseProcess_67","bos-wf-engine")),

	REJECTBACKCALCULAYOR_2(new MultiLangEnumBridge("该节点是审批节点，则找上一次任务的处理人【%s】；","ParticipantParseProcess_68","bos-wf-engine")),

	REJECTBACKCALCULAYOR_3(new MultiLangEnumBridge("该节点是会审节点，上一次该节点的参与人【%s】。","ParticipantParseProcess_69","bos-wf-engine")),

	REJECTBACKCALCULAYOR_4(new MultiLangEnumBridge("驳回直接回来场景下，该节点的处理人【%s】。","ParticipantParseProcess_70","bos-wf-engine")),

	FIRSTUSEHISAPPROVALUSER_1(new MultiLangEnumBridge("节点开启了优先从历史任务找参与人，计算过程如下：","ParticipantParseProcess_123","bos-wf-engine")),

	FIRSTUSEHISAPPROVALUSER_2(new MultiLangEnumBridge("开启了优先从历史任务找参与人场景下，该节点的处理人【%s】。","ParticipantParseProcess_124","bos-wf-engine")),

	/**
	 * The ADDPARTICIPANT constants skip suffix 3, and REMOVEPARTICIPANT does the same. Only the
	 * suffixes that are declared exist as constants.
	 */
	ADDPARTICIPANT_1(new MultiLangEnumBridge("调用接口为【%s】节点添加处理人：","ParticipantParseProcess_71","bos-wf-engine")),

	ADDPARTICIPANT_2(new MultiLangEnumBridge("该节点原有参与人【%1$s】；","ParticipantParseProcess_72","bos-wf-engine")),

	ADDPARTICIPANT_4(new MultiLangEnumBridge("准备新增处理人【%s】。","ParticipantParseProcess_73","bos-wf-engine")),

	ADDPARTICIPANT_5(new MultiLangEnumBridge("过滤掉已经是节点参与人的人员后还剩人员【%s】。","ParticipantParseProcess_74_1","bos-wf-engine")),

	ADDPARTICIPANT_6(new MultiLangEnumBridge("接口最终新增人员【%s】。","ParticipantParseProcess_75","bos-wf-engine")),

	/**
	 * The resource ID _74_2 pairs with _74_1 on ADDPARTICIPANT_5, although the two constants are
	 * not next to each other in the declarations.
	 */
	ADDPARTICIPANT_7(new MultiLangEnumBridge("其中【%s】已经是该节点参与人；","ParticipantParseProcess_74_2","bos-wf-engine")),

	REMOVEPARTICIPANT_1(new MultiLangEnumBridge("调用接口删除【%s】节点处理人：","ParticipantParseProcess_76","bos-wf-engine")),

	REMOVEPARTICIPANT_2(new MultiLangEnumBridge("该节点原有参与人【%1$s】。","ParticipantParseProcess_77","bos-wf-engine")),

	REMOVEPARTICIPANT_4(new MultiLangEnumBridge("准备删除的处理人【%s】。","ParticipantParseProcess_78","bos-wf-engine")),

	REMOVEPARTICIPANT_5(new MultiLangEnumBridge("过滤掉需要删除的人后，原节点参与人【%s】。","ParticipantParseProcess_79","bos-wf-engine")),

	REMOVEPARTICIPANT_6(new MultiLangEnumBridge("接口最终删除人员【%s】。","ParticipantParseProcess_80","bos-wf-engine")),

	EXTENDMODLEPARTICIPANT_1(new MultiLangEnumBridge("通过扩展参与人模型解析参与人:","ParticipantParseProcess_81","bos-wf-engine")),

	/**
	 * Two arguments are needed: the plugin path that gave no parser class, then the participant
	 * model that was passed to the remote call.
	 */
	EXTENDMODLEPARTICIPANT_2(new MultiLangEnumBridge("插件路径【%1$s】，根据插件路径获取不到解析类，通过微服务调用获取参与人，参与人模型【%2$s】。","ParticipantParseProcess_82","bos-wf-engine")),

	EXTENDMODLEPARTICIPANT_3(new MultiLangEnumBridge("通过插件获取的参与人【%s】。","ParticipantParseProcess_83_1","bos-wf-engine")),

	EXTENDMODLEPARTICIPANT_4(new MultiLangEnumBridge("解析插件是【%1$s】。","ParticipantParseProcess_83_2","bos-wf-engine")),
	
	/**
	 * This template needs two arguments in order: node, then participants. It is the general
	 * result line, kept separate from the earlier final-result templates by its own _85 key.
	 */
	RESULT(new MultiLangEnumBridge("参与人解析结果【%1$s】节点的参与人【%2$s】。","ParticipantParseProcess_85","bos-wf-engine")),
	
	/**
	 * This holds only the localized word for "empty" and has no placeholder. Its getDesc text can
	 * be supplied as an argument to other templates, for example as the participant list in
	 * RESULT.
	 */
	NULL(new MultiLangEnumBridge("空","ParticipantParseProcess_86","bos-wf-engine")),
	
	PARTICIPANTMODELISNULL(new MultiLangEnumBridge("参与人模型为空，计算结果为空。","ParticipantParseProcess_87","bos-wf-engine")),
	
	PARTICIPANTTYPEISNULL(new MultiLangEnumBridge("参与人模型类型为空，计算结果为空。","ParticipantParseProcess_88","bos-wf-engine")),
	
	PARTICIPANTMODELDATAISNULL(new MultiLangEnumBridge("参与人模型实体数据为空，计算结果为空。","ParticipantParseProcess_89","bos-wf-engine")),
	
	CLASSISNULL(new MultiLangEnumBridge("解析类为空，并且模型数据不存在，计算结果为空","ParticipantParseProcess_90","bos-wf-engine")),
	
	RELATIONPARTICIPANTPARSER_1(new MultiLangEnumBridge("在参照组织为【%s】；","ParticipantParseProcess_91","bos-wf-engine")),
	
	RELATIONPARTICIPANTPARSER_2(new MultiLangEnumBridge("参照关系为组织负责人；","ParticipantParseProcess_92","bos-wf-engine")),
	
	RELATIONPARTICIPANTPARSER_3(new MultiLangEnumBridge("参照关系为组织直属员工；","ParticipantParseProcess_93","bos-wf-engine")),
	
	RELATIONPARTICIPANTPARSER_4(new MultiLangEnumBridge("参照关系为组织全部员工；","ParticipantParseProcess_94","bos-wf-engine")),
	
	RELATIONPARTICIPANTPARSER_5(new MultiLangEnumBridge("获取的人员为【%s】。","ParticipantParseProcess_95","bos-wf-engine")),

	/**
	 * The %s slot takes the localized word for the switch state. OPEN and CLOSE below supply "打开"
	 * or "关闭" through their own getDesc, so those words are translated by the same mechanism.
	 */
	RELATIONPARTICIPANTPARSER_6(new MultiLangEnumBridge("且系统参数【本级组织负责人为空时向上追溯查询】开关%s；","ParticipantParseProcess_96_1","bos-wf-engine")),

	/**
	 * This constant and CLOSE are word fragments, not sentences. They exist to be formatted into
	 * RELATIONPARTICIPANTPARSER_6.
	 */
	OPEN(new MultiLangEnumBridge("打开","ParticipantParseProcess_96_2","bos-wf-engine")),

	CLOSE(new MultiLangEnumBridge("关闭","ParticipantParseProcess_96_3","bos-wf-engine")),

	POSITIONCALCULATOR_1(new MultiLangEnumBridge("通过岗位基础资料，最终获取到的岗位人员【%s】","ParticipantParseProcess_97","bos-wf-engine")),

	POSITIONRELATIONPARSER_1(new MultiLangEnumBridge("节点配置的岗位汇报类型为【%s】","ParticipantParseProcess_98","bos-wf-engine")),
	
	/**
	 * The POSITIONRELATIONPARSER templates have no closing full stop, except _1 and _5, which have
	 * none at all, and _8. A caller joining them gets exactly this punctuation.
	 */
	POSITIONRELATIONPARSER_2(new MultiLangEnumBridge("人员【%s】没有岗位；","ParticipantParseProcess_99","bos-wf-engine")),
	
	POSITIONRELATIONPARSER_3(new MultiLangEnumBridge("人员【%s】没有匹配到参照组织，使用主职岗位；","ParticipantParseProcess_100","bos-wf-engine")),
	
	POSITIONRELATIONPARSER_4(new MultiLangEnumBridge("没有匹配到岗位；","ParticipantParseProcess_101","bos-wf-engine")),
	
	POSITIONRELATIONPARSER_5(new MultiLangEnumBridge("根据参照人和参照组织获取到岗位【%s】","ParticipantParseProcess_102","bos-wf-engine")),
	
	POSITIONRELATIONPARSER_6(new MultiLangEnumBridge("根据间接上级获取岗位；","ParticipantParseProcess_103","bos-wf-engine")),
	
	POSITIONRELATIONPARSER_7(new MultiLangEnumBridge("根据直接上级获取岗位；","ParticipantParseProcess_104","bos-wf-engine")),
	
	POSITIONRELATIONPARSER_8(new MultiLangEnumBridge("获取到岗位【%s】。","ParticipantParseProcess_105","bos-wf-engine")),
	
	PARTICIPANTPARSER_1(new MultiLangEnumBridge("未找到ID为【%s】的工作流角色。","ParticipantParseProcess_107","bos-wf-engine")),

	PARTICIPANTPARSER_2(new MultiLangEnumBridge("ID为【%s】的工作流角色已被禁用。","ParticipantParseProcess_108","bos-wf-engine")),

	PROCINST_START_USER_FILTER_1(new MultiLangEnumBridge("流程控制属性“审批人和业务发起人相同时处理方式控制”开启，处理方式为【将发起人从审批人中剔除】。","ParticipantParseProcess_109","bos-wf-engine")),

	/**
	 * This template takes two arguments: the participant that matched the starter, and the
	 * participant that was removed. It applies when nothing remains after removal.
	 * PROCINST_START_USER_FILTER_3 adds a third argument for the remaining result.
	 */
	PROCINST_START_USER_FILTER_2(new MultiLangEnumBridge("参与人【%1$s】满足审批人与发起人相同条件，参与人【%2$s】被剔除，参与人计算结果为空。","ParticipantParseProcess_110","bos-wf-engine")),

	PROCINST_START_USER_FILTER_3(new MultiLangEnumBridge("参与人【%1$s】满足审批人与发起人相同条件，参与人【%2$s】被剔除，参与人计算结果为【%3$s】。","ParticipantParseProcess_111","bos-wf-engine")),

	/**
	 * The semicolon ends the constant list. Java requires it before the field, constructor and
	 * method declarations that follow.
	 */
	PROCINST_START_USER_FILTER_4(new MultiLangEnumBridge("参与人【%1$s】不满足审批人与发起人相同条件，无需剔除，参与人计算结果为【%2$s】。","ParticipantParseProcess_112","bos-wf-engine"));

	/**
	 * Each constant's bridge is set once by the constructor. No method in the enum assigns it
	 * again, so every getDesc call on a constant reads the same bridge.
	 */
	private MultiLangEnumBridge multiLangEnumBridge;

	/**
	 * Enum constructors are implicitly private. This one runs once for each constant during class
	 * initialization, with the bridge built inline in that constant's declaration.
	 */
	ParticipantParseProcess(MultiLangEnumBridge multiLangEnumBridge){
		this.multiLangEnumBridge = multiLangEnumBridge;
	}

	/**
	 * The lookup is done again on every call and nothing is cached. The result depends on the
	 * language in effect at the time of the call.
	 */
	public String getDesc() {
		// ResManager receives the default Chinese text, the resource ID and the system type from
		// the bridge. The default text is passed along with the key, so a LocaleString can still
		// be built for this ID.
		LocaleString localeStringDescription = ResManager.getLocaleString(multiLangEnumBridge.getDescription(),multiLangEnumBridge.getResourceID(),multiLangEnumBridge.getSystemType());
		// The LocaleString is converted to the returned String by WFErrorCode.getAdminLangError.
		// Placeholders such as %s stay in the result.
		return WFErrorCode.getAdminLangError(localeStringDescription);
	}

	/**
	 * This returns the constant's own bridge instance. Because enum constants are singletons,
	 * every caller shares the same object.
	 */
	public MultiLangEnumBridge getMultiLangEnumBridge() {
		return this.multiLangEnumBridge;
	}

	public void setDesc(MultiLangEnumBridge multiLangEnumBridge) {
	}
}
