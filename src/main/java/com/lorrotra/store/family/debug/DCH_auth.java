/*
 * Debug login command that checks the "user" and "password" queries against fixed values and
 * replies "true" or "false" as text. On success it sets a "token" cookie of the form sid_t_sign,
 * and on failure it overwrites that cookie with "___".
 */
package com.lorrotra.store.family.debug;

import com.sollevik.util.XTools;

import java.net.Socket;
import java.util.UUID;

public class DCH_auth extends DebugCommandHandler
{
    public DCH_auth()
    {
    }

    @Override
    public void exec(Socket clientSocket, DebugCommandHeader reqHeader, DebugCommandContent reqContent) throws Exception
    {
        String user = reqHeader.getQuery("user");
        String pass = reqHeader.getQuery("password");

        DebugCommandHeader outHeader = new DebugCommandHeader();
        outHeader.setContentType("application/json; charset=UTF-8");

        // The null checks come first, so a request missing either query simply fails the login
        // instead of throwing.
        if (user != null && pass != null && user.equals("admin") && pass.equals("<DEBUG_PASSWORD>"))
        {
            // ---------------------------------
            // token = sid_t_sign
            // ---------------------------------
            String sid = UUID.randomUUID().toString();
            // t is the current time in milliseconds written in hex, so the token carries its time
            // of issue.
            String t = XTools.toHex(System.currentTimeMillis());
            // The signature is the MD5 of sid and t joined by "&" together with a fixed salt, so a
            // token can be rebuilt and checked from its first two parts alone.
            String sign = XTools.MD5(sid + "&" + t + "&<TOKEN_SALT>");
            String token = sid + "_" + t + "_" + sign;

            outHeader.setCookie("token", token);

            RETURN_TEXT_RESULT("true", outHeader);
        }
        else
        {
            // Replacing the cookie on failure means a failed login also drops any token the client
            // held.
            outHeader.setCookie("token", "___");
            RETURN_TEXT_RESULT("false", outHeader);
        }
    }

    @Override
    public DebugCommandHandlerFactory getFactory()
    {
        return new DebugCommandHandlerFactory()
        {
            @Override
            public DebugCommandHandler create()
            {
                return new DCH_auth();
            }
        };
    }
}
