/* Stand-in for the host platform's combined operation: one operation that runs others under its own key. */
package kd.bos.form.operate;

public interface ICombinOperate {
    String getOriOperateKey();
}
