/*
 * Debug command that looks up one app by the "package" query and replies with its AppInfo as JSON,
 * or with failure code "-1" and a not-found message when the lookup gives nothing; getFactory
 * hands out fresh instances of this handler.
 */
package com.lorrotra.store.family.debug;

import com.lorrotra.store.family.AppsMarket;
import com.sollevik.store.AppInfo;

import java.net.Socket;

public class DCH_appinfo extends DebugCommandHandler
{
    public DCH_appinfo()
    {
    }

    @Override
    public void exec(Socket clientSocket, DebugCommandHeader reqHeader, DebugCommandContent reqContent) throws Exception
    {
        String package_name = reqHeader.getQuery("package");

        // A missing "package" query reaches the lookup as null, and the reply then shows "not
        // found! [null]".
        AppInfo appInfo = AppsMarket.app.getAppInfoManager().lookup(package_name);

        if (appInfo == null)
            RETURN_JSON_RESULT(DebugViewResult.failure("-1", "not found! [" + package_name + "]"));
        else
            RETURN_JSON_RESULT(DebugViewResult.success("OK", appInfo));
    }

    @Override
    public DebugCommandHandlerFactory getFactory()
    {
        return new DebugCommandHandlerFactory()
        {
            @Override
            public DebugCommandHandler create()
            {
                return new DCH_appinfo();
            }
        };
    }
}
