/*
 * Base for debug commands. DebugServer gets a new handler for each request and calls handle(),
 * which runs the subclass's exec() and then writes whatever exec stored through a RETURN_ helper
 * as a 200 response. An exception from exec leaves the response unwritten and passes to the
 * caller.
 */
package com.lorrotra.store.family.debug;

import org.json.JSONException;

import java.net.Socket;

/**
 * 调试命令处理器基类：exec() 通过 RETURN_*_RESULT 设置结果，handle() 把结果写成 HTTP 响应。
 */
public abstract class DebugCommandHandler
{
    /**
     * Null until exec stores a result; writeTo sends null as an empty body.
     */
    private String resultText;
    /**
     * A default header, so a command that stores nothing still answers 200 with text/plain.
     */
    private DebugCommandHeader resultHeader = new DebugCommandHeader();

    public DebugCommandHandler()
    {
    }

    public abstract void exec(Socket clientSocket, DebugCommandHeader reqHeader, DebugCommandContent reqContent) throws Exception;

    public abstract DebugCommandHandlerFactory getFactory();

    /** text/plain; charset=UTF-8 */
    protected void RETURN_TEXT_RESULT(String text)
    {
        RETURN_TEXT_RESULT(text, new DebugCommandHeader());
    }

    protected void RETURN_TEXT_RESULT(String text, String contentType)
    {
        DebugCommandHeader outHeader = new DebugCommandHeader();
        outHeader.setContentType(contentType);
        RETURN_TEXT_RESULT(text, outHeader);
    }

    /** outHeader 带 Content-Type 和 Set-Cookie */
    protected void RETURN_TEXT_RESULT(String text, DebugCommandHeader outHeader)
    {
        resultText = text;
        // Replaces the whole header, so only the last RETURN_ call's content type and cookies are
        // sent.
        resultHeader = outHeader;
    }

    protected void RETURN_JSON_RESULT(DebugViewResult result) throws JSONException
    {
        // Builds the body with DebugViewResult.toJSON and labels it application/json.
        RETURN_TEXT_RESULT(result.toJSON().toString(), "application/json; charset=UTF-8");
    }

    /** 执行 exec() 并写出 200 响应（没有结果时正文为空） */
    void handle(Socket clientSocket, DebugCommandHeader reqHeader, DebugCommandContent reqContent) throws Exception
    {
        exec(clientSocket, reqHeader, reqContent);
        resultHeader.writeTo(clientSocket.getOutputStream(), 200, resultText);
    }
}
