/*
 * Renders a circulate or auto-coordinate setting, stored as JSON, as one readable line of
 * localized label and value pairs. convert reads four things from the JSON: the show text for the
 * current request language, the trigger, the participant array and the radio choice. Each
 * participant goes through resolveParticipant, and each label or coded value goes through
 * translate. The path given at construction decides which label table translate uses, so the same
 * JSON keys read as circulate wording or as coordinate wording.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

public class CirculateSemanticizer implements Semanticizer {
    /**
     * This is the setting path the text is produced for. translate compares it with two fixed
     * paths, and any other path leaves labels and codes untranslated.
     */
    private String path;

    private static final String SHOW_TEXT = "showtext";
    private static final String TRIGGER = "trigger";
    private static final String PARTICIPANT = "participant";
    private static final String RADIOGROUP_PARTICIPANT = "radiogroup_participant";

    private static final String START = "start";
    private static final String END = "end";

    private static final String TYPE = "type";
    private static final String CONDRULE = "condrule";
    private static final String EXPRESSION = "expression";

    private static final String ALL = "all";
    private static final String CONDITION = "condition";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public CirculateSemanticizer(String path) {
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        JsonNode circulateNode = BpmnDiffUtil.getNode(value);

        StringBuilder sb = new StringBuilder();

        JsonNode showTextNode = circulateNode.get(SHOW_TEXT);
        String showText = null;
        if (showTextNode != null) {
            // Show text is stored per language, so the entry keyed by the current request language
            // is used. When the node or that language is absent, showText stays null and
            // StringBuilder later writes it as the text null.
            String lang = RequestContext.get().getLang().toString();
            JsonNode showTextValue = showTextNode.get(lang);
            if (showTextValue != null) {
                showText = showTextValue.asText();
            }
        }

        JsonNode triggerNode = circulateNode.get(TRIGGER);
        String trigger = null;
        if (triggerNode != null) {
            trigger = triggerNode.asText();
        }

        JsonNode participantNode = circulateNode.get(PARTICIPANT);
        StringBuilder partsb = new StringBuilder();
        // Participants are joined with a newline between entries and none after the last. For
        // three entries, pindex runs 0, 1 and 2 against psize - 1 = 2, so only 0 and 1 add a
        // break. A missing or non-array node gives an empty string.
        if (participantNode != null && participantNode.isArray()) {
            Iterator<JsonNode> pvalueIt = participantNode.iterator();
            int psize = participantNode.size();
            int pindex = 0;
            while (pvalueIt.hasNext()) {
                JsonNode pNode = pvalueIt.next();
                String pshowText = resolveParticipant(pNode);
                partsb.append(pshowText);
                if (pindex++ != (psize - 1)) {
                    partsb.append("\n");
                }
            }
        }
        String participantStr = partsb.toString();

        JsonNode radioNode = circulateNode.get(RADIOGROUP_PARTICIPANT);
        String radio = null;
        if (radioNode != null) {
            radio = radioNode.asText();
        }


        // Each part is written as label, full-width colon, value and full-width semicolon. Trigger
        // and radio values are codes, so they also pass through translate, which maps start/end
        // and all/condition and returns unknown codes unchanged.
        sb.append(translate(SHOW_TEXT)).append("：").append(showText)
                .append("；")
                .append(translate(TRIGGER)).append("：").append(translate(trigger))
                .append("；")
                .append(translate(PARTICIPANT)).append("：").append(participantStr)
                .append("；")
                .append(translate(RADIOGROUP_PARTICIPANT)).append("：").append(translate(radio))
                .append("；");

        String showValue = sb.toString();

        // The raw JSON is returned instead only when WfUtils reports the built text as empty.
        return WfUtils.isEmpty(showValue) ? value : showValue;
    }

    @Override
    public String translate(String prop) {
        // Null passes through as null, so convert can translate absent codes without checking them
        // first.
        if (prop == null) {
            return null;
        }
        // Only these two paths have label tables. The tables share their keys and differ only in
        // the radio group, all and condition texts, which speak of circulating in one and of
        // coordinating in the other.
        if ("properties.circulateModel.circulate".equals(path)) {
            return translateForCircluate(prop);
        } else if ("properties.autoCoordinateModel.autoCoordinate".equals(path)) {
            return translateForAutoCoordinate(prop);
        }
        return prop;
    }

    /**
     * This is the label table for the circulate path; any value it does not list comes back
     * unchanged.
     */
    private String translateForCircluate(String prop) {
        switch (prop) {
            case SHOW_TEXT:
                return ResManager.loadKDString("显示文字", "CirculateSemanticizer_0", "bos-wf-engine");
            case TRIGGER:
                return ResManager.loadKDString("触发时机", "CirculateSemanticizer_1", "bos-wf-engine");
            case PARTICIPANT:
                return ResManager.loadKDString("参与人", "CirculateSemanticizer_2", "bos-wf-engine");
            case RADIOGROUP_PARTICIPANT:
                return ResManager.loadKDString("任务会传阅给哪些人", "CirculateSemanticizer_3", "bos-wf-engine");
            case START:
                return ResManager.loadKDString("正常进入时", "CirculateSemanticizer_4", "bos-wf-engine");
            case END:
                return ResManager.loadKDString("离开节点时", "CirculateSemanticizer_5", "bos-wf-engine");
            case ALL:
                return ResManager.loadKDString("所有参与人都会收到传阅信息", "CirculateSemanticizer_6", "bos-wf-engine");
            case CONDITION:
                return ResManager.loadKDString("当满足条件时传阅给对应的参与人", "CirculateSemanticizer_7", "bos-wf-engine");
            default:
                return prop;
        }
    }

    /**
     * It uses the same keys as translateForCircluate but has its own resource keys for the three
     * coordinate-specific texts.
     */
    private String translateForAutoCoordinate(String prop) {
        switch (prop) {
            case SHOW_TEXT:
                return ResManager.loadKDString("显示文字", "CirculateSemanticizer_0", "bos-wf-engine");
            case TRIGGER:
                return ResManager.loadKDString("触发时机", "CirculateSemanticizer_1", "bos-wf-engine");
            case PARTICIPANT:
                return ResManager.loadKDString("参与人", "CirculateSemanticizer_2", "bos-wf-engine");
            case RADIOGROUP_PARTICIPANT:
                return ResManager.loadKDString("任务会协办给哪些人", "CirculateSemanticizer_8", "bos-wf-engine");
            case START:
                return ResManager.loadKDString("正常进入时", "CirculateSemanticizer_4", "bos-wf-engine");
            case END:
                return ResManager.loadKDString("离开节点时", "CirculateSemanticizer_5", "bos-wf-engine");
            case ALL:
                return ResManager.loadKDString("所有参与人都会收到协办任务", "CirculateSemanticizer_9", "bos-wf-engine");
            case CONDITION:
                return ResManager.loadKDString("当满足条件时协办给对应的参与人", "CirculateSemanticizer_10", "bos-wf-engine");
            default:
                return prop;
        }
    }

    /**
     * 解析单个参与人节点：前缀、参与人文本及条件表达式。
     *
     * @param participantNode
     * @return 参与人
     */
    private String resolveParticipant(JsonNode participantNode) {
        StringBuilder sb = new StringBuilder();
        // type and selectedType together select the receiver prefix from ParticipantHelper;
        // selectedType defaults to an empty string when absent, while type stays null.
        JsonNode typeNode = participantNode.get(TYPE);
        String type = null;
        if (typeNode != null) {
            type = typeNode.asText();
        }

        String selectedType = "";
        if (participantNode.get("selectedType") != null) {
            selectedType = participantNode.get("selectedType").asText();
        }

        String prefix = ParticipantHelper.receiverPrefix(type, selectedType);


        // The whole participant node is converted to a Map, the form in which
        // ParticipantHelper.getTextFromParams takes its parameters.
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> valueMap = mapper.convertValue(participantNode, Map.class);
        String participant = ParticipantHelper.getTextFromParams(valueMap);
        sb.append(prefix).append(participant);

        String expression = null;
        JsonNode condruleNode = participantNode.get(CONDRULE);
        // A condition is appended after a localized separator label only when condrule holds an
        // expression; otherwise the entry is just prefix and participant text.
        if (condruleNode != null) {
            JsonNode expressionNode = condruleNode.get(EXPRESSION);
            if (expressionNode != null) {
                expression = expressionNode.asText();
                sb.append(ResManager.loadKDString("；条件：", "ParticipantSemanticizer_0", "bos-wf-engine")).append(expression);
            }
        }

        return sb.toString();
    }
}
