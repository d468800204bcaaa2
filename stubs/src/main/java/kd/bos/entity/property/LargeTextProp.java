/* Stand-in for the host platform's LargeTextProp: a field of an entity. */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    public LargeTextProp() {

    }
}
