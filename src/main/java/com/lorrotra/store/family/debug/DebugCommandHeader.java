/*
 * Parses a debug request's first line and headers into a command name, the query parameters and
 * the raw Cookie header. On the response side it collects a content type and cookies, which
 * writeTo turns into a full HTTP/1.1 response. The class serves both roles: DebugServer reads one
 * header per request, and each handler fills a fresh one for its answer.
 */
package com.lorrotra.store.family.debug;

import com.sollevik.http.QueryParser;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 调试命令的 HTTP 头：请求（命令名、query、cookie）与响应（Content-Type、Set-Cookie）。
 */
public class DebugCommandHeader
{
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    // request
    private String command = "";
    /**
     * Stays empty when the target has no '?', so getQuery returns null for every name.
     */
    private Map<String, String> query = new HashMap<String, String>();
    /**
     * The raw Cookie header value; when several Cookie lines arrive, the last one wins.
     */
    private String cookie;

    // response
    private String contentType = "text/plain; charset=UTF-8";
    /**
     * Keeps insertion order, so Set-Cookie lines go out in the order setCookie was called; setting
     * the same name twice keeps its first place but takes the new value.
     */
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();

    /** 读取请求行和请求头（直到空行），不读请求体 */
    static DebugCommandHeader read(InputStream in) throws IOException
    {
        // ISO-8859-1 maps every byte to one char, so any header bytes can be read without decoding
        // errors; the query is decoded as UTF-8 separately.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        String line = reader.readLine();
        if (line == null)
            throw new EOFException("no request");

        // GET /path?query HTTP/1.1
        DebugCommandHeader header = new DebugCommandHeader();
        // The request target is the second space-separated word of the request line.
        String target = line.split(" ")[1];
        int q = target.indexOf('?');
        if (q >= 0)
        {
            header.query = QueryParser.parse(target.substring(q + 1), UTF_8);
            target = target.substring(0, q);
        }
        // 命令名：路径的第一段，小写（"/dump?dt=..." -> "dump"）
        String[] segments = target.split("/");
        // Example: "/Dump/x" splits into "", "Dump", "x" and gives "dump"; "/" splits into no
        // segments and gives "", which matches no command.
        header.command = segments.length > 1 ? segments[1].toLowerCase(Locale.ROOT) : "";

        // Stops at the blank line that ends the headers, or at the end of the stream; only Cookie
        // lines are kept.
        while ((line = reader.readLine()) != null && !line.isEmpty())
        {
            // The match ignores case, so "cookie:" works too; the value keeps its leading space,
            // which getCookie trims.
            if (line.regionMatches(true, 0, "Cookie:", 0, 7))
                header.cookie = line.substring(7);
        }
        return header;
    }

    String getCommand()
    {
        return command;
    }

    /** 已解码的 query 参数，不存在时为 null；"?toggle" 的值为 "" */
    public String getQuery(String name)
    {
        return query.get(name);
    }

    public boolean hasQuery(String name)
    {
        return query.containsKey(name);
    }

    /** "Cookie: a=1; token=x" 中的值，不存在时为 null */
    String getCookie(String name)
    {
        if (cookie == null)
            return null;
        for (String pair : cookie.split(";"))
        {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with an empty name, and the first pair with the name wins, so
            // "a=1; token=x; token=y" gives "x".
            if (eq > 0 && pair.substring(0, eq).trim().equals(name))
                return pair.substring(eq + 1).trim();
        }
        return null;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public void setCookie(String name, String value)
    {
        cookies.put(name, value);
    }

    /** 写出完整响应：状态行、Content-Type、Content-Length、Set-Cookie、Connection: close、正文（UTF-8） */
    void writeTo(OutputStream out, int code, String body) throws IOException
    {
        // Content-Length counts these UTF-8 bytes, not chars: "中" counts as 3.
        byte[] content = (body == null ? "" : body).getBytes(UTF_8);

        // Only 200, 401 and 404 get their own reason phrase; every other code is labelled Internal
        // Server Error.
        String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 404 ? "Not Found" : "Internal Server Error";

        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(content.length).append("\r\n");
        for (Map.Entry<String, String> c : cookies.entrySet())
            head.append("Set-Cookie: ").append(c.getKey()).append('=').append(c.getValue()).append("; Path=/\r\n");
        // Matches DebugServer closing the socket after each response.
        head.append("Connection: close\r\n\r\n");

        out.write(head.toString().getBytes(UTF_8));
        out.write(content);
        out.flush();
    }
}
