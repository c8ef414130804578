/*
 * Shows two payment QR codes for the package named by the "pack" extra, then polls for the payment
 * result. onCreate queues a request whose callback draws both codes at the image views' sizes,
 * stores the trade number, and registers this activity as a tickable under TAG. Each tick that
 * passes the trigger starts a thread that asks for the pay result and finishes the activity when
 * the answer is non-null. onDestroy removes the tickable.
 */
package com.lorrotra.store.family.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.sollevik.core.Debug;
import com.sollevik.core.Tickable;
import com.sollevik.core.Trigger;
import com.sollevik.request.Request;
import com.sollevik.util.ImageUtil;

import org.json.JSONObject;

public class QrCodeActivity extends Activity implements Tickable {

	public String TAG = "QRCODE";
	private static AppsMarket SOLLEVIK = AppsMarket.getInstance(); 
	String mPackageName;
	String mTradeNo;
	public boolean running;
	/**
	 * Ticks pass their dt to this trigger; a poll happens only when test returns true.
	 */
	Trigger tickTrigger = new Trigger(2000L);
	int tickCount=0;
	
	public ImageView qrCode;
	public ImageView alipayQrCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qrcode);
		qrCode = (ImageView) findViewById(R.id.weixin_qr_code);
		alipayQrCode = (ImageView) findViewById(R.id.aliPay_qr_code);
		
		// Requires the starting intent to carry extras; the "pack" value names the package for
		// both the code request and the log.
		mPackageName = getIntent().getExtras().getString("pack");
		AppsMarket.getInstance().getRequestQueue().put(new Request<JSONObject>() {
			@Override
			public JSONObject execute() {
				return SOLLEVIK.client().getQrCode(mPackageName);
			}
			@Override
			public void callback(JSONObject result) {
				String weixinUrl = result.optString("weixin");
				String aliPayUrl = result.optString("aliPay");
				mTradeNo = result.optString("tradeNo");
				
				Bitmap code = ImageUtil.genQRCode(weixinUrl, qrCode.getWidth(),
						qrCode.getHeight());
				Bitmap aliPayCode = ImageUtil.genQRCode(aliPayUrl, alipayQrCode.getWidth(),
						alipayQrCode.getHeight());
				qrCode.setBackgroundDrawable(new BitmapDrawable(code));
				alipayQrCode.setBackgroundDrawable(new BitmapDrawable(aliPayCode));
				
				
				// Polling starts only after the codes are drawn and mTradeNo is set, and not once the
				// screen is closing (onDestroy may already have removed the tickable).
				if (!isFinishing()) {
					AppsMarket.app.getTickableManager().addTickable(TAG, QrCodeActivity.this);
				}
				
			}
		}, true);
	}
	
	
		
	@Override
	public void tick(final long now,final long dt) throws Exception {
		if(tickTrigger.test(dt))
		{
		Debug.e(TAG, "tick---------[" + mPackageName + "]-----" + dt +"-----*----" + now);
			// poll the payment result at most 60 times
			if(tickCount<60)
			{
				new Thread(new Runnable() {
				
            			@Override
            			public void run()
            			{			
						if (SOLLEVIK.client().getPayResult(mTradeNo)!=null) {
                				QrCodeActivity.this.finish();
                			}
            		}
            	}).start();
					
				}
			// The count keeps rising after 60, so later trigger hits only log and never poll.
			tickCount++;
		}
	}
	@Override
	protected void onDestroy() {
		Debug.e(TAG, "tick---------" + "onDestroy");
		// Resets the count and unregisters, so no further ticks reach this activity.
		tickCount=0;
		AppsMarket.app.getTickableManager().removeTickable(TAG); 
		super.onDestroy();
	}
	
	
}
