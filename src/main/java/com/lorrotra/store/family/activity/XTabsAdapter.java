/*
 * Ties a RadioGroup of tab buttons to a ViewPager so that either one can drive the other. The
 * constructor installs the adapter as the pager's adapter and page listener. addTab records each
 * tab and listens to its button's focus. Paging checks the matching button unless some button has
 * focus, and focusing a button checks it and moves the pager. When focus leaves every tab, only
 * the checked tab stays focusable, so focus coming back to the row lands on the selected tab.
 */
package com.lorrotra.store.family.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sollevik.core.Debug;

import java.util.ArrayList;
import java.util.List;

public class XTabsAdapter extends FragmentPagerAdapter implements
        ViewPager.OnPageChangeListener,
        View.OnFocusChangeListener {

    private FragmentActivity context;
    private List<XTabInfo> tabs;
    private ViewPager viewPager;
    private RadioGroup radioGroup;

    public XTabsAdapter(FragmentActivity activity, RadioGroup group, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        context = activity;
        radioGroup = group;
        viewPager = pager;
        tabs = new ArrayList<XTabInfo>();
        // Construction wires itself into the pager, so the pager and group must already exist.
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
    }

    public void addTab(RadioButton tabBtn, Class<?> fragmentClass, Bundle args){

        XTabInfo tabInfo = new XTabInfo(tabBtn, fragmentClass, args);

        tabs.add(tabInfo);
        tabBtn.setOnFocusChangeListener(this);
        // The tab is added at once, but the change notice is posted to the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }


    @Override
    public Fragment getItem(int pos) {
        XTabInfo info = tabs.get(pos);
        // The pager calls this only for a position that has no fragment yet. A new instance is
        // built from the class name with that tab's arguments.
        return Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * RadioButton 的焦点跟Pager 不联动
     */
    @Override
    public void onPageSelected(int pos) {
        // 如果 RadioButton拥有焦点, 则不强行切换checked
        boolean hasFocus = false;
        // This assumes the group's i-th child is the button for page i and that every child is a
        // RadioButton.
        int num = radioGroup.getChildCount();
        for(int i=0; i<num; i++){
            RadioButton btn = (RadioButton)radioGroup.getChildAt(i);
            if(btn.hasFocus()){
                hasFocus = true;
                break;
            }
        }
        // With no button focused, the selected page's button is checked and made the only
        // focusable one.
        if(hasFocus==false){
            for(int i=0; i<num; i++) {
                RadioButton btn = (RadioButton) radioGroup.getChildAt(i);
                if (pos == i) {
                    btn.setChecked(true);
                    btn.setFocusable(true);
                } else {
                    btn.setFocusable(false);
                }
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus matters only when focus has left all the tab buttons. Then the checked tab
        // alone stays focusable.
        if(hasFocus==false){
            boolean tabHasFocus = false;
            for(int i=0; i<tabs.size(); i++){
                XTabInfo tab = tabs.get(i);
                if(tab.btn.hasFocus()){
                    tabHasFocus = true;
                    break;
                }
            }
            if(tabHasFocus==false){
                Debug.e("LOST FOCUS", "!!!TAB LOST FOCUS!!!");
                for(int i=0; i<tabs.size(); i++){
                    XTabInfo tab = tabs.get(i);
                    if(tab.btn.isChecked()){
                        tab.btn.setFocusable(true);
                    }
                    else{
                        tab.btn.setFocusable(false);
                    }
                }
            }
            return;
        }

        // Gaining focus checks that button and shows its page. The other buttons become focusable
        // again so key navigation can move along the row.
        for(int i=0; i<tabs.size(); i++){
            XTabInfo tab = tabs.get(i);
            if(v.equals(tab.btn)){
                tab.btn.setChecked(true);
                viewPager.setCurrentItem(i);
                tab.btn.requestFocus();
            }
            else{
                tab.btn.setFocusable(true);
            }
        }
    }
}
