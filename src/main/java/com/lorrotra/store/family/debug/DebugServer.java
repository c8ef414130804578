/*
 * Runs an HTTP server on port 18080 for debug commands. start() spawns one listening daemon
 * thread, and each accepted connection gets its own daemon worker. serve() reads the request
 * header, picks the handler factory by command name, checks the token cookie for every command
 * except auth, and writes 404, 401, the handler's response or 500. Each connection carries exactly
 * one request and is then closed; the factory map is filled in the constructor and only read after
 * that.
 */
package com.lorrotra.store.family.debug;

import com.sollevik.core.Debug;
import com.sollevik.util.XTools;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 调试命令服务器：HTTP/1.1，GET /命令名?参数，每个连接一个工作线程。
 * 除 auth 外的命令都需要 DCH_auth 发放的 token cookie。
 */
public class DebugServer
{
    private static final String TAG = "DebugServer";

    public static final int PORT = 18080;

    // 必须与 DCH_auth 中的签名盐完全相同
    private static final String TOKEN_SALT = "<TOKEN_SALT>";

    /**
     * Keys must equal the lowercased first path segment that DebugCommandHeader.read produces.
     */
    private final Map<String, DebugCommandHandlerFactory> factories = new HashMap<String, DebugCommandHandlerFactory>();

    /**
     * Set by the first start() and left set even if binding the port fails, so later calls do not
     * retry.
     */
    private Thread thread;

    public DebugServer()
    {
        // 命令名 = 类名 "DCH_" 之后的部分，小写
        factories.put("appinfo", new DCH_appinfo().getFactory());
        factories.put("attr", new DCH_attr().getFactory());
        factories.put("auth", new DCH_auth().getFactory());
        factories.put("debug", new DCH_debug().getFactory());
        factories.put("dump", new DCH_dump().getFactory());
        factories.put("list", new DCH_list().getFactory());
    }

    /** 在后台线程中监听 PORT；不阻塞，重复调用无效果 */
    public synchronized void start()
    {
        if (thread != null)
            return;
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                listen();
            }
        }, TAG);
        // Daemon threads do not keep the process alive on their own.
        thread.setDaemon(true);
        thread.start();
    }

    private void listen()
    {
        ServerSocket ss;
        try
        {
            ss = new ServerSocket();
            // Lets the port be bound again while an earlier socket on it is still in TIME_WAIT.
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(PORT));
        }
        catch (Throwable e)
        {
            // A binding failure ends the listening thread, and no commands are served after it.
            Debug.e(TAG, "cannot listen on port " + PORT + " (busy?)", e);
            return;
        }

        while (true)
        {
            try
            {
                final Socket socket = ss.accept();
                Thread worker = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            serve(socket);
                        }
                        catch (Throwable e)
                        {
                            Debug.w(TAG, "connection failed: " + e);
                        }
                    }
                }, TAG + "-worker");
                worker.setDaemon(true);
                worker.start();
            }
            catch (Throwable e)
            {
                // An accept failure is logged and the loop keeps accepting.
                Debug.e(TAG, "accept failed!", e);
            }
        }
    }

    private void serve(Socket socket) throws Exception
    {
        try
        {
            // Reads block for at most 10 seconds, so a client that never sends a complete header
            // ends its worker with a timeout.
            socket.setSoTimeout(10 * 1000);
            DebugCommandHeader reqHeader = DebugCommandHeader.read(socket.getInputStream());
            OutputStream out = socket.getOutputStream();

            String name = reqHeader.getCommand();
            DebugCommandHandlerFactory factory = factories.get(name);
            // Order matters: an unknown name gets 404 before any token check, and auth is the only
            // command reachable without a token.
            if (factory == null)
                new DebugCommandHeader().writeTo(out, 404, "not found! [" + name + "]");
            else if (!"auth".equals(name) && !checkToken(reqHeader.getCookie("token")))
                new DebugCommandHeader().writeTo(out, 401, "false");
            else
            {
                try
                {
                    // Each request gets a fresh handler and an empty request body object.
                    factory.create().handle(socket, reqHeader, new DebugCommandContent());
                }
                catch (Throwable e)
                {
                    Debug.e(TAG, "command failed: " + name, e);
                    // A failure inside the handler is answered with 500 and the exception text.
                    // Failures while reading the header or writing the response reach the worker's
                    // run(), where they are only logged.
                    new DebugCommandHeader().writeTo(out, 500, String.valueOf(e));
                }
            }
        }
        finally
        {
            // The socket is always closed after one response, matching the Connection: close
            // header.
            socket.close();
        }
    }

    /** token = sid_t_sign，sign = MD5(sid&t&TOKEN_SALT)，与 DCH_auth 相同 */
    private static boolean checkToken(String token)
    {
        if (token == null)
            return false;
        // A limit of -1 keeps trailing empty parts, so "a_b_" gives three parts with an empty
        // signature rather than two parts.
        String[] parts = token.split("_", -1);
        // Example: "s1_100_sig" passes only when sig equals MD5("s1&100&" + TOKEN_SALT); a sid or
        // t that contains '_' makes more than three parts and fails.
        return parts.length == 3 && parts[2].equals(XTools.MD5(parts[0] + "&" + parts[1] + "&" + TOKEN_SALT));
    }
}
