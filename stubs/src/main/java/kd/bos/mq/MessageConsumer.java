/* Stand-in for the host platform's MQ consumer: registered per queue as mq.consumer.<queue>. */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
