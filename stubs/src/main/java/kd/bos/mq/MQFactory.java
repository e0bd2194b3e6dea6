// Stand-in for the Cosmic host's MQFactory: in-process queues. Each queue registered in the program's metadata/mq.json
// ([{"region", "queue", "consumer"}]) has one consumer on its own thread; a message goes to it under the publisher's
// request context and comes again (resend) while not acked, at most MAX_RESEND times. Queues with no consumer keep their messages.
// Durable as the platform's MQ: a message is kept in the host's database (T_HOST_MQ) until acked or dropped; those left at
// a stop are delivered again when the host starts.
package kd.bos.mq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.host.data.HostDatabase;
import kd.bos.thread.ThreadLifeCycleManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQFactory {

    private static final Logger LOG = LoggerFactory.getLogger(MQFactory.class);
    private static final String CONFIG = "metadata/mq.json";
    private static final int MAX_RESEND = 3;
    private static volatile MQFactory instance;

    private final Map<String, BlockingQueue<Message>> queues = new ConcurrentHashMap<>();

    private static final class Message implements Serializable {
        private static final long serialVersionUID = 1L;
        final String id = UUID.randomUUID().toString();
        final String queue;
        final Object body;
        final RequestContext rc;
        int deliveries;

        Message(String queue, Object body, RequestContext rc) {
            this.queue = queue;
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
                    f.restore();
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
                Message msg = new Message(region + "/" + queue, message, rc == null ? null : rc.copy());
                store(msg);
                q.add(msg);
            }

            @Override
            public void close() {
            }
        };
    }

    private BlockingQueue<Message> queue(String region, String queue) {
        return queues.computeIfAbsent(region + "/" + queue, k -> new LinkedBlockingQueue<>());
    }

    /** 消息存入宿主库，确认或丢弃时删除 */
    private static void store(Message msg) {
        sql("INSERT INTO T_HOST_MQ (FID, FQUEUE, FBODY) VALUES (?, ?, ?)", msg.id, msg.queue, SerializationUtils.serialize(msg));
    }

    private static void remove(Message msg) {
        sql("DELETE FROM T_HOST_MQ WHERE FID = ?", msg.id);
    }

    private static void sql(String sql, Object... params) {
        try (Connection conn = HostDatabase.open(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("MQ message store failed: " + e.getMessage(), e);
        }
    }

    /** 启动时取回上次停止前未确认的消息，再次投递 */
    private void restore() {
        try (Connection conn = HostDatabase.open(); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS T_HOST_MQ (FID VARCHAR(36) NOT NULL PRIMARY KEY, FQUEUE VARCHAR(255),"
                    + " FBODY VARBINARY, FTIME TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            try (ResultSet rs = st.executeQuery("SELECT FBODY FROM T_HOST_MQ ORDER BY FTIME")) {
                while (rs.next()) {
                    Message msg = SerializationUtils.deserialize(rs.getBytes(1));
                    msg.deliveries = Math.max(msg.deliveries, 1);
                    queues.computeIfAbsent(msg.queue, k -> new LinkedBlockingQueue<>()).add(msg);
                    LOG.info("MQ message {} of {} delivered again after the restart", msg.id, msg.queue);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("MQ message store failed: " + e.getMessage(), e);
        }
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
                ThreadLifeCycleManager.wrapRunnable(() -> consumer.onMessage(msg.body, msg.id, resend, id -> {
                    if (!acked[0] && msg.id.equals(id)) {
                        acked[0] = true;
                        remove(msg);
                    }
                })).run();
            } catch (Exception e) {
                LOG.error("MQ consumer {} failed on message {}", consumer.getClass().getName(), msg.id, e);
            } finally {
                RequestContext.set(null);
            }
            if (!acked[0]) {
                if (msg.deliveries <= MAX_RESEND) {
                    q.add(msg);
                } else {
                    remove(msg);
                    LOG.error("MQ message {} dropped after {} deliveries without ack", msg.id, msg.deliveries);
                }
            }
        }
    }
}
