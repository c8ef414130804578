/*
 * Debug command that lists apps as JSON according to the "what" query, matched case-insensitively:
 * "purchased" gives purchased apps, "installed" gives installed launchers, and "template" gives
 * the apps behind the installed templates. Any other value, or none, gives failure code "-1" with
 * a not-found message.
 */
package com.lorrotra.store.family.debug;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.install.Template;
import com.sollevik.store.AppInfo;

import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

public class DCH_list extends DebugCommandHandler
{
    public DCH_list()
    {
    }

    @Override
    public void exec(Socket clientSocket, DebugCommandHeader reqHeader, DebugCommandContent reqContent) throws Exception
    {
        String what = reqHeader.getQuery("what");

        if ("purchased".equalsIgnoreCase(what))
        {
            AppsMarket.app.getClassId();

            // Purchased package names are turned into AppInfo objects one by one; names the lookup
            // does not know are left out of the reply without notice.
            List<String> packageNames = AppsMarket.app.getAppInfoManager().listPurchased();
            List<AppInfo> apps = new LinkedList<AppInfo>();
            for (String packageName : packageNames)
            {
                AppInfo appInfo = AppsMarket.app.getAppInfoManager().lookup(packageName);
                if (appInfo != null)
                    apps.add(appInfo);
            }
            RETURN_JSON_RESULT(DebugViewResult.success("OK", apps));
        }
        else if ("installed".equalsIgnoreCase(what))
        {
            // The installed launchers are returned as the manager gives them, with no lookup or
            // filtering.
            List<AppInfo> launchers = AppsMarket.app.getAppInfoManager().getInstalledLaunchers();
            RETURN_JSON_RESULT(DebugViewResult.success("OK", launchers));
        }
        else if ("template".equalsIgnoreCase(what))
        {
            List<Template> templates = AppsMarket.app.getTemplateManager().templates();
            List<AppInfo> apps = new LinkedList<AppInfo>();
            for (Template template : templates)
            {
                // Templates are matched to AppInfo through their package name, and templates with
                // no known app are dropped, so the list may be shorter than the template list.
                AppInfo appInfo = AppsMarket.app.getAppInfoManager().lookup(template.getPackageName());
                if (appInfo != null)
                    apps.add(appInfo);
            }
            RETURN_JSON_RESULT(DebugViewResult.success("OK", apps));
        }
        else
        {
            RETURN_JSON_RESULT(DebugViewResult.failure("-1", "not found! [" + what + "]"));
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
                return new DCH_list();
            }
        };
    }
}
