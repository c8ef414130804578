/*
 * Holds one tab's radio button, the fragment class shown for it, and that fragment's arguments.
 */
package com.lorrotra.store.family.activity;

import android.os.Bundle;
import android.widget.RadioButton;

public class XTabInfo {
    RadioButton btn;
    Class<?> fragmentClass;
    Bundle args;

    public XTabInfo(RadioButton btn, Class<?> fragmentClass, Bundle args){
        this.btn = btn;
        this.fragmentClass = fragmentClass;
        this.args = args;
    }

}
