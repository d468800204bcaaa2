/* Stand-in for the host platform's runtime metadata kinds (t_meta_form.ftype). */
package kd.bos.entity;

public enum RuntimeMetaType {
    Config(2);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
