/* Stand-in for the host platform's MuliLangTextProp: a field of an entity. */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        propertyType = kd.bos.dataentity.entity.ILocaleString.class;
    }
}
