/*
 * Holds the timeout settings of a manual node: an expiry time expression, an expiry type, a time
 * unit, an expression type, a button flag and a list of time controls. clone produces a standalone
 * copy of all of these.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impexp.Expression;

/**
 * 
 * 人工节点超时的配置
 * 
 */
public class ExpireModel extends BaseElement {

    private static final long serialVersionUID = -4145500634693099810L;
    @Expression
    private String expireTime;
    /**
     * May be null. clone keeps it null, and otherwise clones each entry into a new list.
     */
    private List<TimeControl> timeControls;
    private boolean expirebtn;
    private String expireType;
    private String timeUnit;
    private String expressionType;

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public List<TimeControl> getTimeControls() {
        return timeControls;
    }

    public void setTimeControls(List<TimeControl> timeControls) {
        this.timeControls = timeControls;
    }

    public boolean isExpirebtn() {
        return expirebtn;
    }

    public void setExpirebtn(boolean expirebtn) {
        this.expirebtn = expirebtn;
    }

    public String getExpireType() {
        return expireType;
    }

    public void setExpireType(String expireType) {
        this.expireType = expireType;
    }

    public String getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }

    public String getExpressionType() {
        return expressionType;
    }

    public void setExpressionType(String expressionType) {
        this.expressionType = expressionType;
    }

    /**
     * Builds a new model field by field. Of the inherited state, only number and id are set.
     * Strings and flags are assigned directly, and time controls are cloned one by one, so
     * changing the copy's controls leaves this model's list intact. An empty list yields a new
     * empty list.
     */
    @Override
    public BaseElement clone() {
        ExpireModel model = new ExpireModel();
        model.setNumber(this.number);
        model.setId(this.id);
        model.setExpireTime(this.expireTime);
        model.setExpirebtn(this.expirebtn);
        model.setExpireType(this.expireType);
        model.setTimeUnit(this.timeUnit);
        model.setExpressionType(this.expressionType);
        if (this.timeControls != null) {
            List<TimeControl> tcs = new ArrayList<TimeControl>(this.timeControls.size());
            for (TimeControl tc : this.timeControls) {
                tcs.add(tc.clone());
            }
            model.setTimeControls(tcs);
        }
        return model;
    }
}
