/*
 * Keeps the live set of Template objects in a map keyed by package name and mirrors every add and
 * remove in TemplateDB, all behind one ReentrantLock. init() has to run first, since the map
 * starts empty and only init() reloads persisted templates. During that reload, finished entries
 * are pruned from the DB and the rest are reattached to this manager. After that, heartbeat()
 * passes each tick to every live template. The add and remove methods keep the map and the DB in
 * step, and templates() hands out a copy so callers can iterate without holding the lock.
 */
package com.lorrotra.store.family.install;

import android.content.Context;

import com.sollevik.core.Debug;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class TemplateManager
{
    public static final String TAG = "Downloads";

    private Context ctx;
    private TemplateDB tplDB;
    /**
     * Holds only templates that still have work to do; a package appears here at most once.
     */
    private Map<String, Template> tplMap;
    /**
     * Every public method takes this lock, so a template's heartbeat never runs at the same time
     * as an add, remove or init.
     */
    private ReentrantLock lock;

    public TemplateManager(Context _ctx)
    {
        this.ctx = _ctx;
        this.tplDB = new TemplateDB(this.ctx);
        this.tplMap = new HashMap<String, Template>();
        this.lock = new ReentrantLock();
    }

    public void init()
    {
        try
        {
            this.lock.lock();

            // Removals are collected and applied only after the scan finishes, so tplDB is not
            // modified while its element list is being walked.
            List<String> removeList = new LinkedList<String>();
            List<Template> tmpList = tplDB.elements();
            for (Template v : tmpList)
            {
                // An installed template, or one whose init is complete and has no newer version,
                // needs nothing further and is deleted from the DB instead of being restored.
                if (v.isInstalled())
                {
                    removeList.add(v.getPackageName());
                }
                else if (v.isInitComplete() && !v.hasNewVersion())
                {
                    removeList.add(v.getPackageName());
                }
                else
                {
                    v.setManager(this);
                    // Both start flags are cleared so a restored template begins with neither init
                    // nor install marked as started.
                    v.set(Template.FLAG_START_INIT, false);
                    v.set(Template.FLAG_START_INSTALL, false);
                    this.tplMap.put(v.getPackageName(), v);
                    Debug.i(TAG, "tpl-manager: restore [" + v.getPackageName() + "]");
                }
            }

            for (String v : removeList)
            {
                tplDB.remove(v);
                Debug.i(TAG, "tpl-manager: clear [" + v + "]");
            }
        }
        finally
        {
            this.lock.unlock();
        }
    }

    public void heartbeat(long now, long dt)
    {
        try
        {
            this.lock.lock();

            for (Template v : this.tplMap.values())
            {
                v.heartbeat(now, dt);
            }
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Writes straight to tplDB without taking the lock.
     */
    void saveTemplate(Template template)
    {
        this.tplDB.save(template);
    }

    public Template addTemplateDownload(String packageName)
    {
        return addTemplateDownload(packageName, false);
    }

    /**
     * Returns the existing template for the package when there is one, and creates, registers and
     * saves a new one only on the first call. With forceCheck true, an existing template that is
     * already installed is reset and the same object is returned.
     */
    public Template addTemplateDownload(String packageName, boolean forceCheck)
    {
        Template template = null;

        try
        {
            this.lock.lock();

            template = this.tplMap.get(packageName);
            if (template == null)
            {
                template = new Template(packageName);
                template.setManager(this);
                this.tplMap.put(packageName, template);
                this.tplDB.save(template);
                Debug.e(TAG, "addTemplateDownload(" + packageName + ")");
            }
            else if (forceCheck && template.isInstalled())
            {
                template.reset();
            }
        }
        finally
        {
            this.lock.unlock();
        }

        return template;
    }

    public Template lookup(String packageName)
    {
        Template template = null;

        try
        {
            this.lock.lock();

            template = this.tplMap.get(packageName);
        }
        finally
        {
            this.lock.unlock();
        }

        return template;
    }

    /**
     * The DB row is deleted even when the map has no entry, so a stale persisted row is still
     * cleared; in that case the method returns null.
     */
    public Template removeTemplateDownload(String packageName)
    {
        Template template = null;

        try
        {
            this.lock.lock();

            template = this.tplMap.remove(packageName);
            if (template != null)
            {
                template.setManager(null);
            }

            this.tplDB.remove(packageName);
        }
        finally
        {
            this.lock.unlock();
        }

        return template;
    }

    /**
     * Unlike removeTemplateDownload, this also calls release() on each template before the map and
     * the DB are emptied.
     */
    public void removeAllTemplateDownload()
    {
        try
        {
            this.lock.lock();

            for (Template template : this.tplMap.values())
            {
                template.setManager(null);
                template.release();
            }
            this.tplMap.clear();

            this.tplDB.clear();
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * The list is a fresh copy, so it does not change with later adds or removes, but the Template
     * objects in it are the live ones.
     */
    public List<Template> templates()
    {
        List<Template> result = new LinkedList<Template>();

        try
        {
            this.lock.lock();

            result.addAll(this.tplMap.values());
        }
        finally
        {
            this.lock.unlock();
        }

        return result;
    }
}
