/* Stand-in for the host platform's field permission rule: the fields that may not be read. */
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

public class FieldControlRule {
    private Set<String> canNotReadFields = new HashSet<>();

    public Set<String> getCanNotReadFields() { return canNotReadFields; }
    public void setCanNotReadFields(Set<String> fields) { this.canNotReadFields = fields; }
}
