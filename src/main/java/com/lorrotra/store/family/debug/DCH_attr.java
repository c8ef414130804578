/*
 * Debug command that reports one attribute of the running market, chosen case-insensitively by the
 * "name" query, as plain text. The recognised names are "hpkdir", "downdir" and "localpath"; any
 * other name, or none at all, gives a not-found text.
 */
package com.lorrotra.store.family.debug;

import com.lorrotra.store.family.AppsMarket;

import java.net.Socket;

public class DCH_attr extends DebugCommandHandler
{
    public DCH_attr()
    {
    }

    @Override
    public void exec(Socket clientSocket, DebugCommandHeader reqHeader, DebugCommandContent reqContent) throws Exception
    {
        String name = reqHeader.getQuery("name");

        String result;

        if ("hpkdir".equalsIgnoreCase(name))
            result = AppsMarket.getSolleVikHpkDirectory();
        else if ("downdir".equalsIgnoreCase(name))
            result = AppsMarket.getSolleVikDownloadDirectory();
        else if ("localpath".equalsIgnoreCase(name))
            result = AppsMarket.app.isLocalPath() + "";
        else
            result = "not found! [" + name + "]";

        // String.valueOf turns a null directory into the text "null", so a reply is always sent.
        RETURN_TEXT_RESULT(String.valueOf(result));
    }

    @Override
    public DebugCommandHandlerFactory getFactory()
    {
        return new DebugCommandHandlerFactory()
        {
            @Override
            public DebugCommandHandler create()
            {
                return new DCH_attr();
            }
        };
    }
}
