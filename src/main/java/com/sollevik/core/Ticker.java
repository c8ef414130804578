/*
 * Runs the subclass's tick(now, dt) on its own thread about every 30 ms, from start() until
 * shutdown() or until tick throws. The constructors only create and configure the thread. start()
 * raises the running flag and launches it. run() then calls onStart, loops on the flag, and calls
 * onStop on that same thread once the loop ends.
 */
package com.sollevik.core;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Ticker implements Runnable ,Tickable
{
    //
    protected static AtomicInteger nextId = new AtomicInteger(0);
    private Thread thread;
    private boolean running;
    //
    public Ticker(boolean daemon, String name) {
        // The thread is only created here, so setDaemon and setThreadPriority take effect because
        // they run before start() launches it.
        thread = new Thread(this); //not start
        thread.setName(name == null ? this.GenTickerName() : name);
        thread.setDaemon(daemon);
    }
    public Ticker(boolean daemon) {
        this(daemon, null);
    }
    public Ticker() {
       this(false);
    }
    //
    private String GenTickerName(){
        // nextId is static and shared by all subclasses, so numbering runs across classes; for
        // example "Foo-0", then "Bar-1".
        return getClass().getSimpleName()+"-"+nextId.getAndIncrement();
    }
    public void setThreadPriority(int pri){
        thread.setPriority(pri);
    }
    public void start(){
        running = true;
        thread.start();
    }
    public void shutdown(){
        // Clearing the flag lets the loop finish its current tick and wait, then leave and run
        // onStop.
        if(isRunning()) running = false;
    }
    //
    public void onStart(){ /* do override */ }
    public void onStop() { /* do override */ }
    //
    private void tick0(long now, long dt) {
        try{
            this.tick(now, dt);
        }catch (Exception e){
            e.printStackTrace();
            running = false; //停止计时器避免异常泛滥
        }
    }
    //
    @Override
    final public void run() {
        this.onStart();
        long tmlast = java.lang.System.currentTimeMillis();
        long tmnow  = java.lang.System.currentTimeMillis();
        long delta = 0;
        //
        while(running) {
            tmnow = java.lang.System.currentTimeMillis();
            delta = tmnow - tmlast;
            tmlast = tmnow;
            // A backwards clock or a stall gives an unusable gap, so dt becomes 30; for example,
            // after a 6000 ms pause tick sees 30, not 6000.
            if(delta < 0 || 5000 < delta) {
                delta = 30;
            }
            tick0(tmnow, delta);
            try {
                synchronized (this.thread) {
                    // Waits on the thread's own monitor for up to 30 ms, which sets the pace of
                    // the loop.
                    this.thread.wait(30);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        this.onStop();
    }
    /////////////////////////////////////////////////////////////////////
    //accessor
    public boolean isRunning() {
        return running;
    }
}
