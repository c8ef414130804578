/*
 * Turns time passed in through test(dt) into periodic true results. An initial delay is used up
 * once, and each period after that fires once. Overshoot is carried into the next period, so calls
 * with uneven dt do not drift.
 */
package com.sollevik.core;

//自动重置的定时器
public class Trigger
{
    private long delay;
    private boolean ignore;
    private boolean paused;
    private long period;
    private long elapsed;
    //
    public Trigger(long delay, long period, boolean leastOnce) {
        this.delay = delay;
        this.ignore = false;
        this.period = period;
        this.elapsed = 0;
        // Preloading a full period makes the first test after the delay fire; with delay 0, period
        // 100: test(10) gives elapsed 110, fires, leaves 10.
        if(leastOnce) this.elapsed = period; //至少响应一次
    }
    public Trigger(long delay, long period) {
        this(delay, period, false);
    }
    public Trigger(long period) {
        this(0, period);
    }
    //
    public void reset(){
        this.elapsed = 0;
    }
    public void restart(long period) {
        this.period = period;
        // ignore is not cleared, so a delay that has already passed is not applied again after
        // restart or reset.
        this.reset();
    }
    public void pause(){
        paused = true;
    }
    public void resume(){
        paused = false;
    }

    public boolean test(long dt)
    {
        boolean fired = false;
        if(paused) return fired; //暂停期间不计时
        //
        this.elapsed += dt; //先累计
        //延时阶段
        if(!ignore) {
            if (this.elapsed < this.delay) {
                return fired;
            }
            //延时已达成
            ignore = true;
            // Time beyond the delay counts toward the first period; with delay 50, period 100:
            // test(120) leaves 70 and does not fire.
            this.elapsed -= this.delay; //计时器重置流逝时间
        }
        //状态2: 运行中
        //检查是否到了触发点
        if (this.elapsed >= this.period) {
            // Only one firing per call; with period 100, test(250) fires and leaves 150, so the
            // next test(0) fires again.
            this.elapsed -= this.period; //防止丢帧累积误差
            fired = true; //触发
        }
        return fired;
    }

    @Override
    public String toString() {
        return "Trigger{" +
                "delay=" + delay +
                ", ignore=" + ignore +
                ", period=" + period +
                ", elapsed=" + elapsed +
                '}';
    }
}
