/*
 * Serves SSH exec requests on loopback for one fixed user name and password, so the app's SSH code
 * can be driven against this machine. The command factory is the only entry point and records each
 * command exactly once: while refuseCommands is set it records the request and fails it; otherwise
 * it hands the command to a ShellCommand, which records it on start. The ShellCommand then runs
 * the command on its own thread and copies the shell's standard output back to the channel. The
 * exit callback reports the shell's exit code, zero for skipped commands, or one on any failure.
 */
package app.devicedetails;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SSH server on 127.0.0.1 (free port) for the device-details tests. It runs each exec command with
 * /bin/sh on this machine, except commands using sudo (the power commands), which are only
 * recorded. While refuseCommands is set, each exec request is recorded and refused.
 */
public class DetailsSshServer implements AutoCloseable {

    public static final String USER = "admin";
    public static final String PASSWORD = "s3cret";
    /**
     * Synchronized because SSH server threads and the per-command threads add to it while the test
     * thread reads it with contains and get.
     */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the test thread sets it while the server's threads read it each time they
     * create a command.
     */
    public volatile boolean refuseCommands;
    private final SshServer sshd = SshServer.setUpDefaultServer();

    public DetailsSshServer() throws IOException {
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, so getPort gives a usable port only after the
        // constructor has started the server.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        // Called once per exec request; throwing from here fails that request, so the client gets
        // no command and no output.
        sshd.setCommandFactory((channel, command) -> {
            if (refuseCommands) {
                commands.add(command);
                throw new IOException("exec refused");
            }
            return new ShellCommand(command);
        });
        sshd.start();
    }

    public int getPort() {
        return sshd.getPort();
    }

    @Override
    public void close() throws IOException {
        // Stops at once rather than waiting for open sessions to close.
        sshd.stop(true);
    }

    private class ShellCommand implements Command {
        private final String command;
        private OutputStream out;
        private ExitCallback exit;

        ShellCommand(String command) {
            this.command = command;
        }

        /**
         * Input and error streams are not used, and destroy does nothing, so a running shell is
         * left to finish by itself.
         */
        @Override public void setInputStream(InputStream in) { }
        @Override public void setOutputStream(OutputStream out) { this.out = out; }
        @Override public void setErrorStream(OutputStream err) { }
        @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }
        @Override public void destroy(ChannelSession channel) { }

        @Override
        public void start(ChannelSession channel, Environment env) {
            commands.add(command);
            // The command runs on its own thread so start returns at once; the channel stays open
            // until exit.onExit is called.
            new Thread(() -> {
                int rc = 0;
                try {
                    // Any command text containing sudo is never run, so only its recording in
                    // commands shows it arrived, and it reports exit code 0.
                    if (!command.contains("sudo")) {
                        Process process = new ProcessBuilder("/bin/sh", "-c", command)
                                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                        // transferTo copies until the shell closes its output; only then does
                        // waitFor collect the exit code.
                        process.getInputStream().transferTo(out);
                        rc = process.waitFor();
                    }
                    out.flush();
                } catch (Exception e) {
                    // Any IO failure or interrupt is reported as exit code 1.
                    rc = 1;
                }
                // Reached on every path, which matters because the client waits for this exit
                // status before the command counts as done.
                exit.onExit(rc);
            }).start();
        }
    }
}
