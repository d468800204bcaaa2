/* Stand-in for the host platform's field permission rules of a user on an entity. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class FieldControlRules {
    private List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

    public List<FieldControlRuleDto> getFieldControlRuleDtos() { return fieldControlRuleDtos; }
    public void setFieldControlRuleDtos(List<FieldControlRuleDto> dtos) { this.fieldControlRuleDtos = dtos; }
}
