/* Stand-in for the host platform's "empty" filter value: matches null, blank text or zero. */
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }
}
