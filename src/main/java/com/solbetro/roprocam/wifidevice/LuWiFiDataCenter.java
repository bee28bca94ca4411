package com.solbetro.roprocam.wifidevice;

import android.content.Context;
import android.util.Log;

import com.solbetro.roprocam.util.Utils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The session with the WiFi camera, over ChatClient. Each command is one text line; the camera
 * answers each with one line:
 * VERSION -> "VERSION model_version", INFO -> "INFO ssid", PARAMS -> "PARAMS name=int;name=int...",
 * "UPLOAD name size" and the file's bytes -> "UPLOADED name" or "ERROR reason",
 * UPLOAD_FINISHED -> "OK".
 */
public class LuWiFiDataCenter implements ChatClient.MessageListener
{
    private static final String TAG = "LuWiFiDataCenter";

    /** The camera's command port. */
    public static final int DEVICE_PORT = 6666;
    /** How long a command waits for its answer. */
    private static final int ANSWER_TIMEOUT_SECONDS = 5;
    /** ChatClient's maxFrameLength: the largest chunk of a file sent at once. */
    private static final int UPLOAD_CHUNK = 1024;

    public interface LuWiFiDataCenterListener
    {
        void wifiFirmwareUploadSucceed();

        void wifiFirmwareUploadProgress(long bytesRead, long contentLength, boolean done);

        void wifiFirmwareUploadFailed(String err);

        void didLoadAllParam(Map<String, Integer> result);
    }

    private static final LuWiFiDataCenter instance = new LuWiFiDataCenter();

    private ChatClient client;
    private String ssid;
    private LuWiFiDataCenterListener listener;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
    /** The bytes received since the last line end. */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public static LuWiFiDataCenter getInstance()
    {
        return instance;
    }

    /** Ends any earlier session, so that the next connectDevice starts afresh. */
    public void init()
    {
        disconnect();
    }

    public void setInterface(LuWiFiDataCenterListener listener)
    {
        this.listener = listener;
    }

    /**
     * Connects to the camera at the address the preferences give and asks for its SSID, which it
     * stores. Blocks; true when the camera answered.
     */
    public synchronized boolean connectDevice(Context context)
    {
        disconnect();
        client = new ChatClient();
        try
        {
            client.start(Utils.getValueFromPrefrence(context, Utils.deviceIpPrefence), DEVICE_PORT, this);
        }
        catch (Exception e)
        {
            Log.e(TAG, "connect failed: " + e);
            return false;
        }
        ssid = valueOf(ask("INFO"), "INFO ");
        if (ssid == null)
        {
            return false;
        }
        Utils.setValueToPrefrence(context, Utils.curDeviceSSIDPrefence, ssid);
        return true;
    }

    /** The camera's "model_version", or null when it does not answer. */
    public String getVersion()
    {
        return valueOf(ask("VERSION"), "VERSION ");
    }

    /** The SSID of the camera connected to, or null. */
    public String getDeviceInfo()
    {
        return ssid;
    }

    public synchronized void disconnect()
    {
        if (client != null)
        {
            client.closeChannel();
            client = null;
        }
        ssid = null;
        // A line the old session left unfinished must not prefix the next session's first answer.
        synchronized (pending)
        {
            pending.reset();
        }
    }

    /** Loads the camera's settings and hands them to didLoadAllParam; none when it does not answer. */
    public void loadAllParam()
    {
        Map<String, Integer> params = new LinkedHashMap<String, Integer>();
        String list = valueOf(ask("PARAMS"), "PARAMS ");
        if (list != null)
        {
            for (String param : list.split(";"))
            {
                String[] nameValue = param.split("=");
                if (nameValue.length == 2)
                {
                    params.put(nameValue[0], Integer.valueOf(nameValue[1].trim()));
                }
            }
        }
        if (listener != null)
        {
            listener.didLoadAllParam(params);
        }
    }

    /** Sends the file to the camera, telling the listener of its progress and of the result. */
    public void uploadFile(String path)
    {
        File file = new File(path);
        String answer = null;
        synchronized (this)
        {
            if (client != null)
            {
                answers.clear();
                client.sendMessage("UPLOAD " + file.getName() + " " + file.length() + "\n");
                try (InputStream in = new FileInputStream(file))
                {
                    byte[] buffer = new byte[UPLOAD_CHUNK];
                    long sent = 0;
                    int read;
                    while (client.isConnect() && (read = in.read(buffer)) != -1)
                    {
                        client.sendMessage(Arrays.copyOf(buffer, read));
                        sent += read;
                        if (listener != null)
                        {
                            listener.wifiFirmwareUploadProgress(sent, file.length(), sent == file.length());
                        }
                    }
                    answer = awaitAnswer("UPLOAD " + file.getName());
                }
                catch (Exception e)
                {
                    answer = "ERROR " + e.getLocalizedMessage();
                }
            }
        }
        if (listener == null)
        {
            return;
        }
        if (answer != null && answer.equals("UPLOADED " + file.getName()))
        {
            listener.wifiFirmwareUploadSucceed();
        }
        else
        {
            listener.wifiFirmwareUploadFailed(answer == null ? "no answer from the camera" : answer.replaceFirst("^ERROR ", ""));
        }
    }

    /** Tells the camera that all firmware files are uploaded; true when it agreed. */
    public boolean sendUploadFinished()
    {
        return "OK".equals(ask("UPLOAD_FINISHED"));
    }

    /** Sends one command and waits for its answer line; null when none comes. */
    private synchronized String ask(String command)
    {
        if (client == null)
        {
            return null;
        }
        answers.clear();
        client.sendMessage(command + "\n");
        if (!client.isConnect())
        {
            Log.e(TAG, command + ": not connected to the camera");
            return null;
        }
        return awaitAnswer(command);
    }

    /** The next answer line, or null when none comes in time. */
    private String awaitAnswer(String command)
    {
        try
        {
            String answer = answers.poll(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            Log.i(TAG, command + " -> " + answer);
            return answer;
        }
        catch (InterruptedException e)
        {
            return null;
        }
    }

    private static String valueOf(String answer, String prefix)
    {
        return answer != null && answer.startsWith(prefix) ? answer.substring(prefix.length()) : null;
    }

    @Override
    public void channelConnected()
    {
        Log.i(TAG, "connected to the camera");
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e)
    {
        Log.i(TAG, "disconnected from the camera");
    }

    @Override
    public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e)
    {
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
    {
        Log.e(TAG, "camera connection: " + e.getCause());
        e.getChannel().close();
    }

    /** Gathers the bytes into lines: answers can arrive split or joined. */
    @Override
    public void onMessageReceived(MessageEvent e)
    {
        ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
        synchronized (pending)
        {
            while (buffer.readable())
            {
                byte b = buffer.readByte();
                if (b == '\n')
                {
                    answers.add(new String(pending.toByteArray(), StandardCharsets.UTF_8).trim());
                    pending.reset();
                }
                else
                {
                    pending.write(b);
                }
            }
        }
    }
}
