/* Stand-in for the host platform's hint on how a "like" filter matches. */
package kd.bos.orm.query;

public enum QFilterHint {
    CONTAINS, STARTS_WITH, ENDS_WITH
}
