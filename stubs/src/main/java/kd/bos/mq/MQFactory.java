// Stand-in for the Cosmic host's MQFactory: in-process queues. Each queue registered in the program's metadata/mq.json
// ([{"region", "queue", "consumer"}]) has one consumer on its own thread; a message goes to it under the publisher's
// request context and comes again (resend) while not acked, at most MAX_RESEND times. Queues with no consumer keep their messages.
package kd.bos.mq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQFactory {

    private static final Logger LOG = LoggerFactory.getLogger(MQFactory.class);
    private static final String CONFIG = "metadata/mq.json";
    private static final int MAX_RESEND = 3;
    private static volatile MQFactory instance;

    private final Map<String, BlockingQueue<Message>> queues = new ConcurrentHashMap<>();

    private static final class Message {
        final String id = UUID.randomUUID().toString();
        final Object body;
        final RequestContext rc;
        int deliveries;

        Message(Object body, RequestContext rc) {
            this.body = body;
            this.rc = rc;
        }
    }

    /** 首次取用时按 mq.json 启动各队列的消费者 */
    public static MQFactory get() {
        if (instance == null) {
            synchronized (MQFactory.class) {
                if (instance == null) {
                    MQFactory f = new MQFactory();
                    f.startConsumers();
                    instance = f;
                }
            }
        }
        return instance;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        BlockingQueue<Message> q = queue(region, queue);
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                RequestContext rc = RequestContext.get();
                q.add(new Message(message, rc == null ? null : rc.copy()));
            }

            @Override
            public void close() {
            }
        };
    }

    private BlockingQueue<Message> queue(String region, String queue) {
        return queues.computeIfAbsent(region + "/" + queue, k -> new LinkedBlockingQueue<>());
    }

    private void startConsumers() {
        try (InputStream in = MQFactory.class.getClassLoader().getResourceAsStream(CONFIG)) {
            if (in == null) {
                return;
            }
            for (Object o : JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8))) {
                JSONObject reg = (JSONObject) o;
                String name = reg.getString("region") + "/" + reg.getString("queue");
                MessageConsumer consumer = (MessageConsumer) Class.forName(reg.getString("consumer")).newInstance();
                BlockingQueue<Message> q = queue(reg.getString("region"), reg.getString("queue"));
                Thread worker = new Thread(() -> consume(q, consumer), "mq-" + name);
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create MQ consumer: " + e.getMessage(), e);
        }
    }

    private static void consume(BlockingQueue<Message> q, MessageConsumer consumer) {
        while (true) {
            Message msg;
            try {
                msg = q.take();
            } catch (InterruptedException e) {
                return;
            }
            boolean[] acked = {false};
            RequestContext.set(msg.rc);
            try {
                boolean resend = msg.deliveries++ > 0;
                ThreadLifeCycleManager.wrapRunnable(() -> consumer.onMessage(msg.body, msg.id, resend,
                        id -> acked[0] |= msg.id.equals(id))).run();
            } catch (Exception e) {
                LOG.error("MQ consumer {} failed on message {}", consumer.getClass().getName(), msg.id, e);
            } finally {
                RequestContext.set(null);
            }
            if (!acked[0]) {
                if (msg.deliveries <= MAX_RESEND) {
                    q.add(msg);
                } else {
                    LOG.error("MQ message {} dropped after {} deliveries without ack", msg.id, msg.deliveries);
                }
            }
        }
    }
}
