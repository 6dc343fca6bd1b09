/*
 * Holds one Jedis pool in an eagerly built singleton. A missing or non-numeric redis.port makes
 * the first use of the class fail. Each call borrows a connection, and try-with-resources gives it
 * back to the pool.
 */
package com.ixtavan.umgzh.dal.util;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis over a Jedis pool, at redis.host and redis.port of the settings. Maps are Redis hashes.
 */
public class RedisClient {
    private static final RedisClient instance = new RedisClient();

    private final JedisPool pool = new JedisPool(RobotCenterProperties.getProperty("redis.host"),
            Integer.parseInt(RobotCenterProperties.getProperty("redis.port")));

    public static RedisClient getInstance() {
        return instance;
    }

    public String getMapValue(String map, String key) {
        try (Jedis jedis = pool.getResource()) {
            // hget answers null when the hash or the field does not exist.
            return jedis.hget(map, key);
        }
    }

    public void setMap(String map, String key, String value) {
        try (Jedis jedis = pool.getResource()) {
            jedis.hset(map, key, value);
        }
    }
}
