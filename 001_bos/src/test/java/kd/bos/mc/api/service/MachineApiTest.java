/*
 * Checks that EditMachineService saves a machine only after an SSH login succeeds. A password
 * login comes first, then a key login: a fresh RSA key pair is made, its public half is appended
 * to the test SSH server's authorized_keys, and the private key is sent. A modify call with only
 * the port must still log in with the stored key. A wrong password returns "Auth fail" and leaves
 * no machine saved.
 */
package kd.bos.mc.api.service;

import static kd.bos.mc.api.service.DataCenterApiTest.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.TestHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 接口新增机器，先以密码或密钥登录 SSH 机器，登录成功才保存
 */
class MachineApiTest {

    private static boolean saved(String name) {
        // A machine counts as saved when any mc_machine_entity row has this name.
        return QueryServiceHelper.exists("mc_machine_entity", new QFilter[]{new QFilter("name", "=", name)});
    }

    @Test
    void machineIsSavedAfterPasswordOrKeyLogin() throws Exception {
        String port = TestHost.setting("outside.ssh.port");
        String user = TestHost.setting("outside.ssh.user");
        assertEquals(100, api("EditMachineService", "name", "m_pwd", "ip", "127.0.0.1", "port", port,
                "username", user, "password", TestHost.setting("outside.ssh.password")).getIntValue("errorcode"));
        assertTrue(saved("m_pwd"));

        // 公钥登记到机器的 authorized_keys，接口传私钥
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream pub = new ByteArrayOutputStream();
        ByteArrayOutputStream pri = new ByteArrayOutputStream();
        key.writePublicKey(pub, "mc-test");
        key.writePrivateKey(pri);
        // CREATE makes the file on first use and APPEND keeps keys added earlier.
        Files.write(OutsideServers.getSsh().getDir().resolve("authorized_keys"), pub.toByteArray(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        assertEquals(100, api("EditMachineService", "name", "m_key", "ip", "127.0.0.1", "port", port,
                "username", user, "keyFile", pri.toString("UTF-8")).getIntValue("errorcode"));
        assertTrue(saved("m_key"));
        // 只改端口、不传密钥和密码时，仍以原密钥登录
        assertEquals(100, api("EditMachineService", "operation", "modify", "name", "m_key", "port", port)
                .getIntValue("errorcode"));

        // The login error text is returned as the description, and the machine is not saved.
        assertEquals("Auth fail", api("EditMachineService", "name", "m_bad", "ip", "127.0.0.1", "port", port,
                "username", user, "password", "wrong").getString("description"));
        assertFalse(saved("m_bad"));
    }
}
