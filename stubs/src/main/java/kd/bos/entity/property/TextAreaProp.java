/* Stand-in for the host platform's TextAreaProp: a field of an entity. */
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
    public TextAreaProp() {

    }
}
