/*
 * Turns a JSON array of outgoing-message settings into a readable, localized summary for showing a
 * workflow property. convert walks each message object and reads its send timing, rule expression,
 * channels, notify flag, content, receivers and link. It then writes one labeled line per message.
 * translate supplies both the field labels and the names of known values. translateNotifyType maps
 * channel codes through the channelMap given to the constructor, and resolveReceiver builds
 * receiver text with ParticipantHelper. If no text is produced, the raw input string is returned
 * unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

public class OutMsgSemanticizer implements Semanticizer {
    private String path;
    /**
     * Maps channel codes to display names. It starts as null and is only set by the constructor,
     * so any input with a notifytype value needs a non-null map here.
     */
    private Map<String, String> channelMap = null;

    private static final String SENDEVT = "sendevt";
    private static final String RULE = "rule";
    private static final String EXPRESSION = "expression";
    private static final String NOTIFYTYPE = "notifytype";
    private static final String NOTIFY = "notify";
    private static final String CONTENT = "content";
    private static final String RECEIVER = "receiver";
    private static final String MSGURL = "msgurl";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public OutMsgSemanticizer(String path, Map<String, String> channelMap) {
        this.path = path;
        this.channelMap = channelMap;
    }

    @Override
    public String convert(String value, String elementType) {
        // BpmnDiffUtil parses the raw string. Anything that does not come back as an array skips
        // the loop and falls through to returning the original value.
        JsonNode valueNode = BpmnDiffUtil.getNode(value);

        StringBuilder sb = new StringBuilder();
        if (valueNode != null && valueNode.isArray()) {
            Iterator<JsonNode> valueIt = valueNode.iterator();
            // The size is read up front so the loop can tell when it is on the last element and
            // leave out the trailing newline.
            int size = valueNode.size();
            int index = 0;
            while (valueIt.hasNext()) {
                JsonNode msgNode = valueIt.next();

                JsonNode sendevtNode = msgNode.get(SENDEVT);
                String sendevt = null;
                if (sendevtNode != null) {
                    sendevt = sendevtNode.asText();
                }
                JsonNode ruleNode = msgNode.get(RULE);
                String ruleExpression = null;
                // Only the nested expression text of the rule object is used. A rule without an
                // expression field leaves ruleExpression null.
                if (ruleNode != null && ruleNode.get(EXPRESSION) != null) {
                    ruleExpression = ruleNode.get(EXPRESSION).asText();
                }

                JsonNode notifyTypeNode = msgNode.get(NOTIFYTYPE);
                String notifyType = null;
                if (notifyTypeNode != null) {
                    notifyType = notifyTypeNode.asText();
                }

                JsonNode notifyNode = msgNode.get(NOTIFY);
                String notify = null;
                if (notifyNode != null) {
                    notify = notifyNode.asText();
                }

                JsonNode contentNode = msgNode.get(CONTENT);
                String content = null;
                if (contentNode != null) {
                    content = contentNode.asText();
                }

                JsonNode receiverNode = msgNode.get(RECEIVER);
                // Receivers are an array, so they get their own resolver instead of a plain asText
                // call.
                String receivers = resolveReceiver(receiverNode);

                JsonNode msgUrlNode = msgNode.get(MSGURL);
                String msgUrl = null;
                if (msgUrlNode != null) {
                    msgUrl = msgUrlNode.asText();
                }

                // Labels come from translate. Values for sendevt and notify are passed through
                // translate too, so codes it recognizes are shown by name, while content, rule and
                // link are shown as stored. Each field ends with a full-width semicolon.
                sb.append(translate(SENDEVT)).append("：").append(translate(sendevt)).append("；")
                        .append(translate(RULE)).append("：").append(ruleExpression).append("；")
                        .append(translate(NOTIFYTYPE)).append("：").append(translateNotifyType(notifyType)).append("；")
                        .append(translate(NOTIFY)).append("：").append(translate(notify)).append("；")
                        .append(translate(CONTENT)).append("：").append(content).append("；")
                        .append(translate(RECEIVER)).append("：").append(receivers).append("；")
                        .append(translate(MSGURL)).append("：").append(msgUrl).append("；");
                // With three messages, index 0 and 1 are followed by a newline and index 2 is not.
                // The post-increment compares before it advances.
                if (index++ != (size - 1)) {
                    sb.append("\n");
                }
            }
        }

        String showValue = sb.toString();
        // An empty array gives an empty builder, so the caller sees the original JSON text rather
        // than an empty string.
        return WfUtils.isEmpty(showValue) ? value : showValue;
    }

    private String translateNotifyType(String notifyType) {
        if (null == notifyType) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Codes are comma-separated. For example, "a, ,b" splits into "a", " " and "b". The blank
        // middle entry is trimmed to empty and skipped, so the result is the mapped names of a and
        // b joined by a single comma.
        String[] types = notifyType.split(",");
        for (int i = 0; i < types.length; i ++) {
            String type = types[i].trim();
            if (!"".equals(type)) {
                // The separator is added only once something has already been written, so skipped
                // blanks never leave a leading or doubled comma.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(channelMap.get(type));
            }
        }
        return sb.toString();
    }

    /**
     * Builds one piece per non-null array element: a type-dependent prefix followed by the
     * participant text, each ending with a full-width semicolon. A missing or non-array node
     * yields an empty string.
     */
    private String resolveReceiver(JsonNode receiversNode) {
        StringBuilder sb = new StringBuilder();
        if (receiversNode != null && receiversNode.isArray()) {
            Iterator<JsonNode> receiversIt = receiversNode.iterator();
            while (receiversIt.hasNext()) {
                JsonNode receiverNode = receiversIt.next();
                if (receiverNode != null) {
                    JsonNode typeNode = receiverNode.get("type");
                    String type = null;
                    if (typeNode != null) {
                        type = typeNode.asText();
                    }

                    // selectedType defaults to an empty string rather than null before it is
                    // passed to receiverPrefix, while type may still be null.
                    String selectedType = "";
                    if (receiverNode.get("selectedType") != null) {
                        selectedType = receiverNode.get("selectedType").asText();
                    }
                    String prefix = ParticipantHelper.receiverPrefix(type, selectedType);

                    ObjectMapper mapper = new ObjectMapper();
                    // The whole receiver object is converted into a map so that ParticipantHelper
                    // can read whichever parameters the receiver type carries.
                    Map<String, Object> valueMap = mapper.convertValue(receiverNode, Map.class);
                    String participant = ParticipantHelper.getTextFromParams(valueMap);
                    sb.append(prefix).append(participant).append("；");

                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns null for null input. The first group of cases gives labels for the property keys,
     * and the later cases give display names for specific stored values.
     */
    @Override
    public String translate(String prop) {
        if (prop == null) {
            return null;
        }
        switch (prop) {
            case SENDEVT:
                return ResManager.loadKDString("发送时机", "OutMsgSemanticizer_0", "bos-wf-engine");
            case RULE:
                return ResManager.loadKDString("条件", "OutMsgSemanticizer_1", "bos-wf-engine");
            case NOTIFYTYPE:
                return ResManager.loadKDString("渠道", "OutMsgSemanticizer_2", "bos-wf-engine");
            case NOTIFY:
                return ResManager.loadKDString("开启", "OutMsgSemanticizer_3", "bos-wf-engine");
            case CONTENT:
                return ResManager.loadKDString("内容", "OutMsgSemanticizer_4", "bos-wf-engine");
            case RECEIVER:
                return ResManager.loadKDString("消息接收人", "OutMsgSemanticizer_5", "bos-wf-engine");
            case MSGURL:
                return ResManager.loadKDString("发送链接", "OutMsgSemanticizer_6", "bos-wf-engine");
            // These cases cover value codes, not field names, and are reached from the sendevt and
            // notify values in convert.
            case "end":
                return ResManager.loadKDString("离开节点时", "OutMsgSemanticizer_7", "bos-wf-engine");
            case "Consent":
                return ResManager.loadKDString("同意", "OutMsgSemanticizer_8", "bos-wf-engine");
            case "Reject":
                return ResManager.loadKDString("驳回", "OutMsgSemanticizer_9", "bos-wf-engine");
            case "yunzhijia":
                return ResManager.loadKDString("云之家", "OutMsgSemanticizer_10", "bos-wf-engine");
            case "dingding":
                return ResManager.loadKDString("钉钉", "OutMsgSemanticizer_11", "bos-wf-engine");
            // Unrecognized input is returned as is, so new codes still show up, just without
            // localization.
            default:
                return prop;
        }
    }
}
