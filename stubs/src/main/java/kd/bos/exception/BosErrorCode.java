/* Stand-in for the host platform's shared error codes. */
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode filterSqlBuilder = new ErrorCode("bos.filterSqlBuilder", "%s");
    public static final ErrorCode govRequestTimeout = new ErrorCode("bos.govRequestTimeout", "request timeout: %s");
    public static final ErrorCode limitOverMaxCount = new ErrorCode("bos.limitOverMaxCount", "over the limit: %s");

    private BosErrorCode() {
    }
}
