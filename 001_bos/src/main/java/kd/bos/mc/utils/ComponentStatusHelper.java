/*
 * Checks whether an environment's ZooKeeper, Redis and MQ components can be reached. A config
 * helper is built once in the constructor and supplies the Redis and MQ connection strings. Each
 * check returns nothing, so any outcome comes from how the called classes behave.
 */
package kd.bos.mc.utils;

import kd.bos.mc.utils.mq.MQUtils;
import kd.bos.mc.utils.redis.RedisClient;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

/**
 * 检测组件的状态
 */
public class ComponentStatusHelper {

    private long envId;

    private EnvironmentConfigHelper configHelper;

    public ComponentStatusHelper (long envId) {
        this.envId = envId;
        this.configHelper = new EnvironmentConfigHelper(envId);
    }

    public void checkZookeeperStatus() {
        // Creating the sender is the entire check, and the instance is discarded.
        new DefaultZookeeperSender(this.envId);
    }

    public void checkRedisStatus() {
        String connection = this.configHelper.getRedisSessionConnection();
        // try-with-resources closes the client once test() returns or throws.
        try (RedisClient client = new RedisClient(connection)) {
            client.test();
        }
    }

    public void checkMQStatus() {
        MQUtils.testConnect(configHelper.getMQConnection());
    }

}
