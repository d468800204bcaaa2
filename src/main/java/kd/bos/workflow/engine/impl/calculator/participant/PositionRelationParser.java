package kd.bos.workflow.engine.impl.calculator.participant;

/**
 * 岗位关系的本地解析器（岗位查询服务的日志归于此类）
 */
public class PositionRelationParser implements IRelationParser {
}
