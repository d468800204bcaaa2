/* Stand-in for the host platform's message of an operation on one bill. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getTitle();

    String getMessage();

    Object getPkValue();
}
