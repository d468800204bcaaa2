/* Stand-in for the host platform's MQ partition strategy. */
package kd.bos.mq.support.partition;

public enum PartitionStrategy {
    APP_ID
}
