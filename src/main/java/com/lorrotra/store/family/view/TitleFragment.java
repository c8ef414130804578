/*
 * Shows a title bar with the network state, the clock, the app version and a row of action
 * buttons, and wires each button to an action: opening activities, USB course checks, clearing
 * download records, uninstalling motion-sensing drivers and opening network settings. Network
 * icons follow connectivity and Wi-Fi broadcasts registered for the life of the view, while the
 * clock follows time broadcasts registered only while the fragment is resumed. Every receiver
 * funnels into updateNetworkImage or updateTimeText, which redraw the views from the current
 * system state rather than from the intent contents.
 */
package com.lorrotra.store.family.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.activity.SelfUpdateActivity;
import com.lorrotra.store.family.activity.TemplatesActivity;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.core.SolleVik;
import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;

public class TitleFragment extends Fragment {

	private static final String TAG = "TitleFragment";

	private ImageView mWifiSignalLevel;
	private ConnectivityManager mConnectivityManager;
	private WifiManager mWifiManager;
	private IntentFilter mConnectivityFilter;
	private IntentFilter mWifiFilter;
	private IntentFilter mTimeFilter;
	private TextView mTimeText;
	private View mMoveData;
	private View mOfflineView;
	private View mChooseDEvice;
	private View mTemplates;
	private View mAllUpadate;
	private View mHelp;
	private View mClearDownload;
	private TextView mShowVersion;
	/**
	 * Taps on the version label since the last toggle; it is never reset elsewhere, so the six
	 * taps need not be consecutive in time.
	 */
	private int mDebugCount;
	/**
	 * Listens for RSSI and network-state changes while the view lives; onDestroyView unregisters
	 * it.
	 */
	BroadcastReceiver mWifiSignalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateNetworkImage();
		}
	};
	
	/**
	 * Same for connectivity changes: registered with the view, unregistered in onDestroyView.
	 */
	BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateNetworkImage();
		}
	
	};
	
	BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTimeText();
		}
	
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing false attaches nothing to the container; the fragment manager adds the returned
		// view itself.
		View v_title = inflater.inflate(R.layout.layout_title, container, false);
		mWifiSignalLevel = (ImageView) v_title.findViewById(R.id.ic_wifi_signal_strengths);
		mTimeText = (TextView)v_title.findViewById(R.id.time_text);
		mMoveData = v_title.findViewById(R.id.move_data_usb);
		// The USB move button is hidden only for the store id "letv"; every other store keeps it
		// visible.
		if(AppsMarket.app.store_id().equals("letv")){
			mMoveData.setVisibility(View.GONE);
		}
		
		mOfflineView =v_title.findViewById(R.id.offline_button);
		mChooseDEvice= v_title.findViewById(R.id.choose_device);
		mTemplates = v_title.findViewById(R.id.button_templates);
		mAllUpadate = v_title.findViewById(R.id.button_update);
		mHelp = v_title.findViewById(R.id.button_help);
		mClearDownload = v_title.findViewById(R.id.button_clear_download);
		mShowVersion = (TextView)v_title.findViewById(R.id.show_version);
		mShowVersion.setText("v"+SolleVik.getVersionName());
		

		mTimeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(), SelfUpdateActivity.class);
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			     startActivity(intent); 
			}
		});
		
		mOfflineView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSettingsView();
			}
		});
		
		// six taps on the version label toggle debug mode
		mShowVersion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Example: the sixth tap makes the count 6, which resets it to 0 and toggles debug
				// once, so twelve taps toggle it twice and return to the starting mode.
				mDebugCount++;
				if(mDebugCount>=6){
					mDebugCount = 0;
					AppsMarket.app.toggleDebug();
				}
			}
		});
		//查看U盘课程
		mMoveData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Without a USB device a "not recognised" message appears; with one, the USB
				// directory is checked only when the app is using a local path, otherwise a "moved
				// to USB" message appears.
				if (AppsMarket.app.hasUsbDevice) {
					if (AppsMarket.app.isLocalPath()&&AppsMarket.app.hasUsbDevice) {
						Utils.checkUsbDir(getActivity());
					} else {
						Utils.showMessage(getActivity(), getActivity().getString(R.string.dialog_title_hint), "课程已迁移到U盘！");
					}
				} else {
					Utils.showMessage(getActivity(), getActivity().getString(R.string.dialog_title_hint), "未识别到U盘！");
				}
			}
		});
		//在线编辑界面
		mTemplates.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TemplatesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		//全部更新
		mAllUpadate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.gotoPreloadActivity(getActivity());	
			}
		});
		
		//帮助
		mHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Debug.i(TAG, "help---777");
			}
		});
		
		
		//清空下载信息
		mClearDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both the app's download records and the template manager's downloads are cleared
				// before the confirmation is shown.
				AppsMarket.app.clearDownloadInfo();
				AppsMarket.app.getTemplateManager().removeAllTemplateDownload();
				Utils.showMessage(getActivity(), getString(R.string.dialog_title_info), "All download info were cleared!");
			}
		});
		
		mChooseDEvice.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				// The confirm button uninstalls whichever of the two driver service packages is
				// installed, checking both before uninstalling either; cancel just closes the
				// dialog.
				AlertDialog.Builder showDevice = new AlertDialog.Builder(getActivity());
				showDevice.setMessage("更换体感设备需卸载已有驱动，如未更换设备，请选择取消");
				showDevice.setPositiveButton("确定", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean hasService = XUtil.isInstalled(getActivity(), "com.sollevik.heyhaservice");
						boolean hasServiceOb = XUtil.isInstalled(getActivity(), "com.sollevik.heyhaservice.ob");
						// The ".ob" package is uninstalled first, then the base package, each only
						// if it was found installed.
						if (hasServiceOb) {
							Utils.uninstall(getActivity(), "com.sollevik.heyhaservice.ob");
						}
						
						if (hasService) {
							Utils.uninstall(getActivity(), "com.sollevik.heyhaservice");
						}
					}
				});

				showDevice.setNegativeButton("取消", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
						dialog.cancel();
					}
				});

				showDevice.create();
				showDevice.show();
			}
		});
		
		
		// The managers are kept in fields because isEthernet, isWifi and updateWifiState read them
		// on every broadcast.
		mConnectivityManager = (ConnectivityManager) 
				getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		mConnectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mWifiFilter = new IntentFilter();
		mWifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		mWifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mTimeFilter = new IntentFilter();
		// TIME_TICK fires once a minute; the other two actions catch manual clock or time-zone
		// changes that would not wait for the next tick.
		mTimeFilter.addAction(Intent.ACTION_TIME_TICK);
		mTimeFilter.addAction(Intent.ACTION_TIME_CHANGED);
		mTimeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		
		// The icons are set once before registering, so they are correct even if no broadcast
		// arrives soon.
		updateNetworkImage();
		getActivity().registerReceiver(mConnectivityReceiver, mConnectivityFilter);
		getActivity().registerReceiver(mWifiSignalReceiver, mWifiFilter);
		// The clock is filled immediately because the first TIME_TICK may be up to a minute away.
		updateTimeText();
		return v_title;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The time receiver is paired with onPause, so the clock stops updating while the fragment
		// is not resumed; onResume refreshes nothing, so the text is current only from the next
		// broadcast.
		getActivity().registerReceiver(mTimeReceiver, mTimeFilter);
	}
	
	/**
	 * Tries targets in order: a model-specific screen when Build.MODEL starts with "ixtebex", a
	 * broadcast when it starts with "letv", the system wireless settings, then the home screen.
	 * Each step runs only if its intent resolves; a toast is shown when none does.
	 */
	private void openSettingsView() {
		//for Ixtebex version
		if (XTools.startsWithIgnoreCase(Build.MODEL, "ixtebex")) {

			// An explicit component targets the model-specific network settings screen directly.
			Intent intent=new Intent(Intent.ACTION_VIEW);  
		    ComponentName comp=new ComponentName("com.ocloud.ixtebex.activity", "com.ocloud.ixtebex.activity.NetSettingActivity");  
		    intent.setComponent(comp);  
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);  
		      
		    if (Utils.isIntentAvailable(getActivity(), intent)) {
		    	getActivity().startActivity(intent);
				return;
		    }
		}
		
		//for Letv version
		if (XTools.startsWithIgnoreCase(Build.MODEL, "letv")) {
			Intent intent = new Intent("com.letv.action.setting");
			if (Utils.isIntentAvailable(getActivity(), intent)) {
		    	// This target is reached by broadcast, not by starting an activity, and the method
		    	// returns as soon as it is sent.
		    	getActivity().sendBroadcast(intent);
				return;
			}
		}
		
		Intent intent;
		// API 11 and above use the public wireless-settings action; API 10 and below name the
		// settings activity explicitly.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.WirelessSettings"));
		}
		if (Utils.isIntentAvailable(getActivity(), intent)) {
			getActivity().startActivity(intent);
		} else {
			// When no settings screen resolves, the home screen is the last fallback before the
			// toast.
			Intent intent2 = new Intent(Intent.ACTION_MAIN);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addCategory(Intent.CATEGORY_HOME);
			if (Utils.isIntentAvailable(getActivity(), intent2)) {
				getActivity().startActivity(intent2);
			} else {
				Toast.makeText(getActivity(), "Unable start the activity connected to internet.", Toast.LENGTH_LONG).show();
				Debug.e(TAG, "Unable start the activity connected to internet.");
			}
		}
	}

	private void updateNetworkImage() {
		// Online shows the signal icon and hides the offline button; offline does the reverse, and
		// the offline button opens network settings.
		if (Utils.isOnline(getActivity())) {
			mWifiSignalLevel.setVisibility(View.VISIBLE);
			mOfflineView.setVisibility(View.GONE);
			if (isEthernet()) {
				// Ethernet takes level 4, above the 0 to 3 range that updateWifiState produces for
				// Wi-Fi, so a wired link gets its own drawable level.
				mWifiSignalLevel.setImageLevel(4);
			} else if (isWifi()) {
				// When online by neither Ethernet nor Wi-Fi, the icon stays visible with its
				// previous level.
				updateWifiState();
			}
		} else {
			mWifiSignalLevel.setVisibility(View.GONE);
			mOfflineView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		if(mTimeReceiver != null) {
			getActivity().unregisterReceiver(mTimeReceiver);
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// These two receivers were registered in onCreateView, so they are removed here with the
		// view rather than in onPause.
		getActivity().unregisterReceiver(mWifiSignalReceiver);
		getActivity().unregisterReceiver(mConnectivityReceiver);
	}
	
	private void updateWifiState() {
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		// With 4 levels the RSSI maps to 0 to 3; for example, -70 dBm gives (-70 + 100) * 3 / 45 =
		// 2, and -55 dBm or stronger gives 3.
		mWifiSignalLevel.setImageLevel(mWifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4));
	}
	
	private boolean isEthernet() {
		final NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        // A null active network, meaning no connection, counts as not Ethernet.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return true;
        }
        return false;
	}
	
	private boolean isWifi() {
		final NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}
	
	private void updateTimeText() {
		long time = System.currentTimeMillis();
		// Only the time of day is shown, in the device's 12- or 24-hour format.
		mTimeText.setText(DateUtils.formatDateTime(getActivity(), time, DateUtils.FORMAT_SHOW_TIME));
	}

}
