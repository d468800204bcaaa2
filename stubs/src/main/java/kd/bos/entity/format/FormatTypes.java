/* Stand-in for the host platform's value format kinds. */
package kd.bos.entity.format;

public enum FormatTypes {
    Number, Currency, Date, Time
}
