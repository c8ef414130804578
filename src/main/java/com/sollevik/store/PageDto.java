/*
 * Holds one page of AppInfo entries with its page number, page size and total record count, and
 * can be iterated directly. Every constructor chains to the four-argument one, which puts an empty
 * LinkedList in place of a null list and raises a page below 1 to 1; for example, page 0 is stored
 * as 1. The two static parsers read two response shapes, data/apps and obj/rows, into a new
 * PageDto whose page and page size stay at 1 and 0.
 */
package com.sollevik.store;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *@note  : 应用列表 DTO
 */
public class PageDto implements Iterable<AppInfo> {
	/** 分页数据 */
	private List<AppInfo> data;
	/** 当前页 */
	private int page;
	/** 页面大小 */
	private int pageSize;
	/** 记录总数 */
	private int total;
	
	
	/**
	 * 通用构造函数
	 */
	public PageDto(int page, int pageSize, int total, List<AppInfo> list) {
		this.data = (list == null) ? new LinkedList<AppInfo>() : list;
		this.page = page < 1 ? 1 : page;
		this.pageSize = pageSize;
		this.total = total;
	}
	
	/**
	 * 通用构造函数
	 */	
	public PageDto(int page, int pageSize, int total) {
		this(page, pageSize, total, null);
	}

	/**
	 * 通用构造函数
	 */
	public PageDto(int page, int pageSize) {
		this(page, pageSize, 0);
	}

	/**
	 * 构造函数
	 */
	public PageDto() {
		this(1, 0);
	}

	public int size() {
		return data.size();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<AppInfo> iterator() {
		return data.iterator();
	}

	/**
	 * 从json对象解析
	 * @param json
	 * @return
	 */
	public static PageDto parse(JSONObject json) {
		PageDto result = null;
		do {
			if(json == null || !json.has("data"))//没有data 失败
				break;
			
			result = new PageDto();
			JSONObject data = json.optJSONObject("data");
			// A data object without total or apps drops the half-built result, so parse returns
			// null here, just as it does for a null json or one without data.
			if(!data.has("total") || !data.has("apps")) {//没有成功失败
				result = null;
				break;
			}
			
			result.setTotal(data.optInt("total"));
			JSONArray apps = data.optJSONArray("apps");
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.optJSONObject(i);
				AppInfo tmp = AppInfo.parse(app);
				result.data.add(tmp);
			}
		} while(false);
		
		return result;
	}
	
	/**
	 * 从json对象解析
	 * @param json
	 * @return
	 */
	public static PageDto parseNJ(JSONObject json) {
		PageDto result = null;
		do {
			if(json == null || !json.has("obj"))
				break;
			
			result = new PageDto();
			JSONObject data = json.optJSONObject("obj");
			// Unlike parse, a missing total or rows returns the empty PageDto with total 0 rather
			// than null.
			if(!data.has("total") || !data.has("rows"))//没有成功失败
				break;
			
			result.setTotal(data.optInt("total"));
			JSONArray apps = data.optJSONArray("rows");
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.optJSONObject(i);
				AppInfo tmp = AppInfo.parse(app);
				// Entries that AppInfo.parse cannot read are skipped here, while parse adds them
				// to its list as null.
				if(tmp != null)
					result.data.add(tmp);
			}
		} while(false);
		
		return result;
	}

	/**
	 * @return 获取分页数据
	 */
	public List<AppInfo> getData() {
		// Returns the backing list itself, so changes to it change this page.
		return data;
	}

	public void setData(List<AppInfo> data) {
		this.data = data;
	}

	/**
	 * @return 获取当前页
	 */
	public int getPage() {
		return page;
	}

	/**
	 * The value is stored as given, without the clamp to 1 that the constructor applies.
	 */
	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * @return 获取当期页面大小
	 */
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @return 获取总记录数量
	 */
	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}


	
}
