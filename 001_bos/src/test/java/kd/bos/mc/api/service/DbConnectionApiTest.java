/*
 * Exercises the database-connection API against a local PostgreSQL server. newConnection builds
 * the request from fixed key/value pairs (name, type, address, port, user, password, instance),
 * appends any extra pairs and sends it through the shared api helper. pgConnection creates one
 * working connection and returns its new id for other tests. The test checks the success code 100,
 * the returned url, the listing, refusal of a duplicate name, a two-address connection stored as
 * two address rows, and that a wrong password gives 601 and leaves nothing listed.
 */
package kd.bos.mc.api.service;

import static kd.bos.mc.api.service.DataCenterApiTest.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.TestHost;

import org.junit.jupiter.api.Test;

/**
 * 接口连接本机 PostgreSQL（先试连）建数据库连接并列出
 */
class DbConnectionApiTest {

    /** 各测试独有的名称（PostgreSQL 为多人共用） */
    static String unique(String prefix) {
        // The name is the prefix plus 8 characters of a dashless UUID, so "pg_" gives an
        // 11-character name; this keeps runs from clashing on the shared server.
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    static JSONObject newConnection(String name, String password, Object... more) throws Exception {
        Object[] kv = {"name", name, "type", "postgresql", "ip", "127.0.0.1", "port", TestHost.setting("outside.pg.port"),
                "username", TestHost.setting("outside.pg.user"), "password", password, "instancename", "postgres"};
        // Extra pairs in more must alternate key and value like kv, because they are placed after
        // the defaults in one flat array.
        Object[] all = new Object[kv.length + more.length];
        System.arraycopy(kv, 0, all, 0, kv.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        return api("CreateDbConnectionService", all);
    }

    /** 以接口建一个连本机 PostgreSQL 的连接，返回其 id */
    static long pgConnection() throws Exception {
        return newConnection(unique("pg_"), TestHost.setting("outside.pg.password")).getJSONObject("data")
                .getLongValue("id");
    }

    @Test
    void connectionIsTestedSavedAndListed() throws Exception {
        String name = unique("pg_");
        JSONObject rs = newConnection(name, TestHost.setting("outside.pg.password"));
        assertEquals(100, rs.getIntValue("errorcode"));
        long id = rs.getJSONObject("data").getLongValue("id");
        // With no urls pair, the returned url is the ip and port joined by a colon.
        assertEquals("127.0.0.1:" + TestHost.setting("outside.pg.port"), rs.getJSONObject("data").getString("url"));
        assertTrue(api("GetDBConnectionListService").getJSONArray("data").stream()
                .anyMatch(o -> id == ((JSONObject) o).getLongValue("id") && name.equals(((JSONObject) o).getString("name"))));
        // The password "x" is wrong, yet the reply is the name-exists message, so the
        // duplicate-name check decides this reply rather than a login failure.
        assertEquals("该名称已存在", newConnection(name, "x").getString("description"));

        // 两个地址（未传 iscluster）：都连过，存两行地址
        String two = unique("pg_");
        String port = TestHost.setting("outside.pg.port");
        // urls is a comma-separated address list, sent without iscluster; the reply echoes the
        // list as url.
        rs = newConnection(two, TestHost.setting("outside.pg.password"), "urls", "127.0.0.1:" + port + ",localhost:" + port);
        assertEquals("127.0.0.1:" + port + ",localhost:" + port, rs.getJSONObject("data").getString("url"));
        // The connection id is the FID key of its address rows, so two addresses must give a count
        // of 2.
        assertEquals(2L, (long) DB.query(DBRoute.base, "SELECT COUNT(*) FROM T_MC_DBCONNECTION_ADDR WHERE FID = ?",
                new Object[]{rs.getJSONObject("data").getLongValue("id")}, r -> r.next() ? r.getLong(1) : 0L));

        String bad = unique("pg_");
        // A bad password gives error 601, and the description carries the server's authentication
        // message after the failure prefix.
        rs = newConnection(bad, "wrong");
        assertEquals(601, rs.getIntValue("errorcode"));
        assertTrue(rs.getString("description").startsWith("连接失败:")
                && rs.getString("description").contains("password authentication failed"), rs.getString("description"));
        // A failed connection must not be saved, so its unique name is absent from the list.
        assertTrue(api("GetDBConnectionListService").getJSONArray("data").stream()
                .noneMatch(o -> bad.equals(((JSONObject) o).getString("name"))));
    }
}
