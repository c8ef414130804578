/*
 * Shows one message screen built from the starting Intent's extras. AppsMarket's message flag
 * stays set from creation until destruction, so other code can tell that a message is on screen.
 */
package com.lorrotra.store.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

/**
 * The message screen Utils.showMessage starts: shows the "title" and "message" extras and closes
 * on OK. While it exists, AppsMarket.isMsgShowed() is true.
 */
public class MessageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the layout is built, so the flag is already true while the screen is still
		// being created.
		AppsMarket.getInstance().setMsgShowed(true);

		// The layout has its own title line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView; Android rejects it afterwards.
		setContentView(R.layout.activity_message);

		Intent intent = getIntent();
		((TextView) findViewById(R.id.message_title)).setText(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.message_text)).setText(intent.getStringExtra("message"));
		findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cleared on every destroy, not only when OK is pressed.
		AppsMarket.getInstance().setMsgShowed(false);
		super.onDestroy();
	}
}
