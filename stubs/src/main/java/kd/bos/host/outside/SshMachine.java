// Stand-in for the SSH machines of a managed cluster (patch warehouse, app store, static resources): an SSH server
// (Apache MINA SSHD) on loopback with password or public-key login (authorized_keys), SCP and SFTP on this machine's
// files, and commands that really run in /bin/sh, working in its folder.
package kd.bos.host.outside;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShell;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SshMachine {

    private final SshServer server;
    private final Path dir;
    private final String user;
    private final String password;

    public SshMachine(int port, Path dir, String user, String password, Path authorizedKeys) throws IOException {
        this.dir = dir;
        this.user = user;
        this.password = password;
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve(".hostkey")));
        server.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password != null && password.equals(p));
        server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys) {
            @Override
            protected boolean isValidUsername(String username, ServerSession session) {
                return user.equals(username);
            }
        });
        // Commands and the interactive shell always run through /bin/sh in dir for the one user
        // this machine accepts, unlike an OpenSSH server, which starts them with the account's own
        // login shell in that account's home folder.
        String cd = "cd '" + dir + "' && ";
        server.setCommandFactory(new ScpCommandFactory.Builder()
                .withDelegate((channel, command) -> new InvertedShellWrapper(new ProcessShell("/bin/sh", "-c", cd + command)))
                .build());
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-c", cd + "exec /bin/sh -i"));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new NativeFileSystemFactory() {
            @Override
            public Path getUserHomeDir(SessionContext session) {
                return dir;
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    /** 命令执行的目录 */
    public Path getDir() {
        return dir;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void stop() throws IOException {
        server.stop(true);
    }
}
