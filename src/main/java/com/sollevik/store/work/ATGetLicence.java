/*
 * Fetches a licence for a package in the background unless Utils already holds one, then stores
 * the new licence through Utils on the UI thread. Execute arguments are an id and then a package
 * name. The getters expose what the last run recorded.
 */
package com.sollevik.store.work;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;

public class ATGetLicence extends AsyncTask<String, Integer, String> {

	private static AppsMarket	SOLLEVIK				= AppsMarket.getInstance();
	/**
	 * Sentinel returned by doInBackground. onPostExecute compares it by reference, which matches
	 * because the same constant instance is returned.
	 */
	private static final String	ALREADY_EXISTS		= "==== ALREADY_EXISTS ====";

	private Activity			activity			= null;
	private String				id;
	private String				packageName;
	private String				licence;

	public ATGetLicence(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		this.id = params[0];

		this.packageName = params[1];
		// Reset here so getLicence stays null unless this run stores a newly fetched licence.
		licence = null;
		if (Utils.hasLicence(packageName)) {
			return ALREADY_EXISTS;
		} else {
			return AppsMarket.app.client().getLicence(packageName);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (ALREADY_EXISTS == result) {
			Debug.i("licence", "licence alreay exist: " + packageName);
		} else {
			if (result != null) {
				licence = result;

				Utils.updateLicence(packageName, licence);
			} else {
				Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
			}
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getLicence() {
		return licence;
	}

	public void setLicence(String licence) {
		this.licence = licence;
	}

}
