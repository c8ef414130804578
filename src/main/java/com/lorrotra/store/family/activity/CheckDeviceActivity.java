/*
 * Shows the device-check layout and logs its creation and destruction; when destroyed, it passes
 * itself to Utils.checkCamera, and only after super.onDestroy has run.
 */
package com.lorrotra.store.family.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.lorrotra.store.family.R;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;

public class CheckDeviceActivity extends Activity {
	Button btnOk, btnClose;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_check_device);
		Debug.log("CheckDeviceActivity.onCreate");
	}
	
	@Override
	protected void onDestroy() {
		Debug.log("CheckDeviceActivity.onDestroy");
		
		super.onDestroy();
		
		Utils.checkCamera(this);
	}
}
