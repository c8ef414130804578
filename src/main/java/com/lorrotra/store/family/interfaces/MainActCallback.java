/*
 * Receives the main activity's resume, pause, key-down, network-connected and page-selected
 * events, so listeners can react to them.
 */
package com.lorrotra.store.family.interfaces;

import android.view.KeyEvent;

public interface MainActCallback
{
 void onMainActResume();
 void onMainActPause();
 void onMainActKeyDown(int keyCode, KeyEvent event);
 void onMainActNetConnected();
 void onMainActPageSelected(int page); //当前显示的位置，也就是父界面滑动后所处的位置
}
