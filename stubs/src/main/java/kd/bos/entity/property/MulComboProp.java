/* Stand-in for the host platform's MulComboProp: a field of an entity. */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    public MulComboProp() {

    }
}
