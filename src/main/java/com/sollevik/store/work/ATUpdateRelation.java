/*
 * A Task that fetches the child apps of one package and records their package names as that
 * package's children in the database manager. Nothing is written when the package name is null,
 * the fetch returns null or no entry parses.
 */
package com.sollevik.store.work;

import com.lorrotra.store.family.AppsMarket;
import com.sollevik.core.Debug;
import com.sollevik.store.AppInfo;
import com.sollevik.task.Task;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATUpdateRelation extends Task {

	/** 日志标记 */
	public static final String	TAG			= "update-relation";

	private String				packageName	= null;

	public ATUpdateRelation(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public void execute() throws Exception {
		if (this.packageName != null) {
			JSONObject data = AppsMarket.app.client().getChildren(this.packageName);
			if (data == null) {
				Debug.w(TAG, "get children failed! [" + this.packageName + "]");
			} else {
				// Reads the rows array and falls back to apps when rows is absent.
				JSONArray rows = data.optJSONArray("rows");
				if (rows == null) {
					rows = data.optJSONArray("apps");
				}

				List<String> children = new LinkedList<String>();
				for (int i = 0; i < rows.length(); i++) {
					AppInfo inf = AppInfo.parse(rows.optJSONObject(i));
					if (inf != null) {
						children.add(inf.getPackageName());
					}
				}

				// An empty list leaves any stored children unchanged.
				if (!children.isEmpty()) {
					AppsMarket.app.getDBManager().setChildren(this.packageName, children);
				}
			}
		}

	}

}
