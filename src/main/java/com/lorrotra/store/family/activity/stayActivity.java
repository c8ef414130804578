/*
 * Shows the static stay_tuned layout and does nothing else.
 */
package com.lorrotra.store.family.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lorrotra.store.family.R;

public class stayActivity extends Activity{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stay_tuned);
    }
}
