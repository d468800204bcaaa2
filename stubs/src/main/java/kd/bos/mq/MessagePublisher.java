/* Stand-in for the host platform's MQ publisher. */
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void publish(Object message, String partitionKey);

    void publishDelay(Object message, int delaySeconds);

    void close();
}
