/*
 * Debug command that reports the app's debug flag as "true" or "false" text, flipping it first
 * when the request carries a "toggle" query; getFactory hands out fresh instances of this handler.
 */
package com.lorrotra.store.family.debug;

import com.lorrotra.store.family.AppsMarket;

import java.net.Socket;

public class DCH_debug extends DebugCommandHandler
{
    @Override
    public void exec(Socket clientSocket, DebugCommandHeader reqHeader, DebugCommandContent reqContent) throws Exception
    {
        // Only the presence of "toggle" matters, not its value, and the reply is read after the
        // flip, so it always shows the new state.
        if (reqHeader.hasQuery("toggle"))
            AppsMarket.app.toggleDebug();
        RETURN_TEXT_RESULT(String.valueOf(AppsMarket.app.isDebug()));
    }

    @Override
    public DebugCommandHandlerFactory getFactory()
    {
        return new DebugCommandHandlerFactory()
        {
            @Override
            public DebugCommandHandler create()
            {
                return new DCH_debug();
            }
        };
    }
}
