package com.adventnet.zoho.search.util;

import redis.clients.jedis.JedisPooled;

/**
 * Locks kept as fields of a Redis hash per table. Host and port are the grid settings
 * redis-host and redis-port.
 */
public class RedisLock {

    private static JedisPooled jedis;

    private static synchronized JedisPooled getJedis() {
        if (jedis == null) {
            jedis = new JedisPooled(SearchGridUtil.getConfValue("redis-host", "localhost"), Integer.parseInt(SearchGridUtil.getConfValue("redis-port", "6379")));
        }
        return jedis;
    }

    /**
     * True only when the key was free and now holds the value.
     */
    public static boolean insertLock(String tableName, String key, String value) {
        return getJedis().hsetnx(tableName, key, value) == 1;
    }

    public static void removeLock(String tableName, String[] keys) {
        getJedis().hdel(tableName, keys);
    }
}
