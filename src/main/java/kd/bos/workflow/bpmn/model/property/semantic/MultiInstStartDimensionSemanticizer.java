/*
 * Turns a multi-instance start dimension setting into a localized line naming the dimension type
 * and its option text. convert reads dimensionType and dimensionShowText from the JSON and uses
 * translate for both labels and for the type code, while the option text is shown as stored.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;

public class MultiInstStartDimensionSemanticizer implements Semanticizer {
    private String path;
    private static final String KEY_DIMENSIONTYPE = "dimensionType";
    private static final String KEY_DIMENSIONSHOWTEXT = "dimensionShowText";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public MultiInstStartDimensionSemanticizer(String path) {
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        // Values that ModelModifyLogUtils does not recognise as JSON are returned as they are,
        // before any parsing is attempted.
        if (!ModelModifyLogUtils.isJsonStr(value)) {
            return value;
        }
        JsonNode valueNode = BpmnDiffUtil.getNode(value);
        StringBuilder sb = new StringBuilder();

        JsonNode typeNode = valueNode.get(KEY_DIMENSIONTYPE);
        String type = null;
        if (typeNode != null) {
            type = typeNode.asText();
        }

        JsonNode showTextNode = valueNode.get(KEY_DIMENSIONSHOWTEXT);
        String showText = null;
        if (showTextNode != null) {
            showText = showTextNode.asText();
        }
        // The label strings already end in a colon, so only the semicolon between the two pairs is
        // added here. A missing show text is appended as the text null.
        sb.append(translate(KEY_DIMENSIONTYPE)).append(translate(type))
        .append("；").append(translate(KEY_DIMENSIONSHOWTEXT)).append(showText);

        String showValue = sb.toString();
        return WfUtils.isEmpty(showValue) ? value : showValue;
    }

    @Override
    public String translate(String prop) {
        // Empty input yields null. The two labels and the bos_user, bos_org and plugin type codes
        // get localized text, and any other code is returned unchanged.
        if (WfUtils.isEmpty(prop)) {
            return null;
        }
        switch (prop) {
            case KEY_DIMENSIONTYPE:
                return ResManager.loadKDString("设置维度：", "MultiInstStartDimensionSemanticizer_0", "bos-wf-engine");
            case KEY_DIMENSIONSHOWTEXT:
                return ResManager.loadKDString("选项：", "MultiInstStartDimensionSemanticizer_1", "bos-wf-engine");
            case "bos_user":
                return ResManager.loadKDString("单据-人员", "MultiInstStartDimensionSemanticizer_2", "bos-wf-engine");
            case "bos_org":
                return ResManager.loadKDString("单据-组织", "MultiInstStartDimensionSemanticizer_3", "bos-wf-engine");
            case "plugin":
                return ResManager.loadKDString("外部接口", "MultiInstStartDimensionSemanticizer_4", "bos-wf-engine");
            default:
                return prop;
        }
    }
}
