package kd.bos.workflow.engine.impl.calculator.participant;

/**
 * 关系参与人的本地解析器：关系类型配置的方法（如 parseSelf、parseSuperior）按名称调用，
 * 参数为参照人、单据主键、单据编码与参数
 */
public interface IRelationParser {
}
