/*
 * Plain Activity base whose onCreate only defers to the framework.
 */
package com.lorrotra.store.family.activity;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
