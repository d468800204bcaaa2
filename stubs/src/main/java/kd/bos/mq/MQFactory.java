/* Stand-in for the host platform's MQ: in-process queues; each message goes to the consumer registered for its queue. */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.service.HostRegistry;
import kd.bos.threads.HostThreads;

public class MQFactory {
    private static final Log log = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, ExecutorService> workers = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> undelivered = new ConcurrentHashMap<>();
    private final Map<String, Boolean> acked = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new QueuePublisher(queue);
    }

    public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy) {
        return new QueuePublisher(queue);
    }

    /** Messages of a queue that no consumer is registered for. */
    public List<Object> getUndelivered(String queue) {
        List<Object> l = undelivered.get(queue);
        return l == null ? Collections.emptyList() : new ArrayList<>(l);
    }

    public boolean isAcked(String messageId) {
        return acked.containsKey(messageId);
    }

    void deliver(String queue, Object body, long delayMillis) {
        String id = UUID.randomUUID().toString();
        Runnable r = HostThreads.withContext(() -> {
            Object c = HostRegistry.singleton("mq.consumer." + queue);
            if (!(c instanceof MessageConsumer)) {
                undelivered.computeIfAbsent(queue, k -> new CopyOnWriteArrayList<>()).add(body);
                return;
            }
            try {
                ((MessageConsumer) c).onMessage(body, id, false, messageId -> acked.put(messageId, Boolean.TRUE));
            } catch (Exception e) {
                log.error("consumer of queue " + queue + " failed", e);
            }
        });
        ExecutorService w = workers.computeIfAbsent(queue, q -> HostThreads.newPool("mq-" + q, 1));
        if (delayMillis > 0) {
            HostThreads.delayed().schedule(() -> w.execute(r), delayMillis, TimeUnit.MILLISECONDS);
        } else {
            w.execute(r);
        }
    }

    private final class QueuePublisher implements MessagePublisher {
        private final String queue;
        private volatile boolean closed;

        QueuePublisher(String queue) {
            this.queue = queue;
        }

        @Override
        public void publish(Object message) {
            check();
            deliver(queue, message, 0);
        }

        @Override
        public void publish(Object message, String partitionKey) {
            check();
            deliver(queue, message, 0);
        }

        @Override
        public void publishDelay(Object message, int delaySeconds) {
            check();
            deliver(queue, message, delaySeconds * 1000L);
        }

        @Override
        public void close() {
            closed = true;
        }

        private void check() {
            if (closed) {
                throw new IllegalStateException("publisher of queue " + queue + " is closed");
            }
        }
    }
}
