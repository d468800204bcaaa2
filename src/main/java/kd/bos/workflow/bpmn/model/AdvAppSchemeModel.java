/*
 * Carries a flag for adding signers as soon as a scheme matches, plus two lists of AdvAppScheme:
 * one for pending work on an audit node and one for add-signing started from outside. Its clone
 * copies both lists deeply.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class AdvAppSchemeModel extends BaseElement {

    /**
     * 匹配即加签
     */
    private boolean advAppSchemeWhenMatch = false;
    /**
     * 审核节点流程待处理 - 加签方案集合
     */
    private List<AdvAppScheme> advAppSchemes;
    /**
     * 外部调用发起加签 - 加签方案集合
     */
    private List<AdvAppScheme> scAnalSchemes;

    /**
     * Each scheme is copied with its own clone, so edits to the copy do not reach this model's
     * scheme objects. A null or empty list on this side becomes a new empty list on the clone, so
     * a clone never holds null lists even when the source does.
     */
    @Override
    public AdvAppSchemeModel clone() {
        AdvAppSchemeModel clone = new AdvAppSchemeModel();
        clone.setAdvAppSchemeWhenMatch(this.isAdvAppSchemeWhenMatch());
        List<AdvAppScheme> advAppSchemesClone = new ArrayList<>();
        if (null != this.advAppSchemes && !this.advAppSchemes.isEmpty()) {
            for (AdvAppScheme aas : this.advAppSchemes) {
                advAppSchemesClone.add(aas.clone());
            }
        }
        clone.setAdvAppSchemes(advAppSchemesClone);
        List<AdvAppScheme> advScAnalSchemesClone = new ArrayList<>();
        if (null != this.scAnalSchemes && !this.scAnalSchemes.isEmpty()) {
            for (AdvAppScheme aas : this.scAnalSchemes) {
                advScAnalSchemesClone.add(aas.clone());
            }
        }
        clone.setScAnalSchemes(advScAnalSchemesClone);
        return clone;
    }

    public boolean isAdvAppSchemeWhenMatch() {
        return advAppSchemeWhenMatch;
    }

    public void setAdvAppSchemeWhenMatch(boolean advAppSchemeWhenMatch) {
        this.advAppSchemeWhenMatch = advAppSchemeWhenMatch;
    }

    public List<AdvAppScheme> getAdvAppSchemes() {
        return advAppSchemes;
    }

    public void setAdvAppSchemes(List<AdvAppScheme> advAppSchemes) {
        this.advAppSchemes = advAppSchemes;
    }

    public List<AdvAppScheme> getScAnalSchemes() {
        return scAnalSchemes;
    }

    public void setScAnalSchemes(List<AdvAppScheme> scAnalSchemes) {
        this.scAnalSchemes = scAnalSchemes;
    }
}
