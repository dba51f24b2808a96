package core;

import android.content.Context;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.netx.AppLog;

/**
 * Runs shell commands on a device over SSH (JSch). One session serves several commands at once,
 * each on its own exec channel.
 */
public class CommandRunner
{
    private static final int TIMEOUT = 10000;


    /**
     * Password login. Returns the connected Session, or the error text when the login fails.
     */
    public Object connect(Context context, String host, String user, String password, int port)
    {
        try
        {
            Session session = new JSch().getSession(user, host, port);
            session.setPassword(password);
            return open(session);
        }
        catch (JSchException e)
        {
            return error("CommandRunner.connect", e);
        }
    }


    /**
     * Key login on the default SSH port with the private key stored in keyFile. keyIndex only marks
     * a stored key (-1 = none); JSch reads the key from the file.
     */
    public Object connect(Context context, String host, String user, File keyFile, int keyIndex)
    {
        try
        {
            JSch jsch = new JSch();
            jsch.addIdentity(keyFile.getAbsolutePath());
            return open(jsch.getSession(user, host));
        }
        catch (JSchException e)
        {
            return error("CommandRunner.connectWithKey", e);
        }
    }


    private static Session open(Session session) throws JSchException
    {
        // The devices are the user's own machines, whose host keys are not known in advance.
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(TIMEOUT);
        return session;
    }


    private static String error(String tag, JSchException e)
    {
        AppLog.log(tag, e.getMessage());
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }


    /**
     * Runs one command and returns its standard output split into lines (an empty output gives one
     * empty line), or null when the session cannot run it.
     */
    public String[] execute(Session session, String command)
    {
        try
        {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            InputStream in = channel.getInputStream();
            channel.connect(TIMEOUT);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            channel.disconnect();
            return new String(out.toByteArray(), StandardCharsets.UTF_8).split("\r?\n");
        }
        catch (Exception e)
        {
            AppLog.log("CommandRunner.execute", e.getMessage());
            return null;
        }
    }


    public void close(Session session)
    {
        if (session != null)
        {
            session.disconnect();
        }
    }
}
