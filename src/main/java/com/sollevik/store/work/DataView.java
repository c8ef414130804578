/*
 * Loading tasks deliver their JSON result here, or null on failure.
 */
package com.sollevik.store.work;

import org.json.JSONObject;

public interface DataView {

	public void setData(JSONObject data);

}
