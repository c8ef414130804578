package com.sollevik.store.db;

import android.content.Context;

import com.sollevik.store.TagInfo;

import java.util.List;

/**
 *@note  : 应用内数据库管理器 
 */
public class DBManager {
	/** log 的 Tag */
	public final static String TAG = "db";

	/**
	 * The tag table, which the constructor comment marks as a separate database.
	 */
	private XTag tblTag;
	/** 字典数据表 */
	private XTDict tblDict;
	/** 分页数据表 */
	private XTPaged tblPaged;
	/** 套件包和子包的映射 */
	private XTChildren tblChildren;
	/** 依赖模板包名和真实包名的映射 */
	private XTDependent tblDependent;
	/** 收藏 */
	private XTBookmarks tblBookmarks;
	/**
	 * All six tables are created eagerly with the same Context.
	 */
	public DBManager(Context ctx) {
		// 独立数据库
		tblTag = new XTag(ctx);
		// 字典
		tblDict = new XTDict(ctx);
		// 分页数据
		tblPaged = new XTPaged(ctx);
		// 套件包和套件的映射
		tblChildren = new XTChildren(ctx);
		// 依赖包模板的和真实包名的映射
		tblDependent = new XTDependent(ctx);
		// 书签
		tblBookmarks = new XTBookmarks(ctx);
	}

	/**
	 * 初始化
	 */
	public void init() {
	}

	/**
	 * 释放
	 */
	public void release() {
		// Every table opened in the constructor is closed here. Call this once, when this manager
		// is no longer used.
		tblTag.close();
		// 字典
		tblDict.close();
		// 分页数据
		tblPaged.close();
		// 套件包和套件的映射
		tblChildren.close();
		// 依赖包模板的和真实包名的映射
		tblDependent.close();
		// 书签
		tblBookmarks.close();
	}

	/*****************************/
	/******** tblDict *********/
	/***************************/
	/**
	 * @note 保存k-v
	 * @param key
	 * @param val
	 */
	public void put(String key, String val) {
		// Key-value storage goes to the dictionary table; get reads it back by the same key.
		tblDict.put(key, val);
	}

	/**
	 * @note 获取值
	 * @param key
	 * @return
	 */
	public String get(String key) {
		return tblDict.get(key);
	}

	/**
	 * 获取所有的key
	 * 
	 * @return
	 */
	public List<String> getDictNames() {
		return tblDict.getAllKeys();
	}

	/*****************************/
	/******** tblChildren ********/
	/***************************/
	/**
	 * @note 保存父子包名
	 * @param packageName
	 *            父
	 * @param children
	 *            子
	 */
	public void setChildren(String packageName, List<String> children) {
		tblChildren.setChildren(packageName, children);
	}

	/**
	 * @note 获取父对应的子
	 * @param packageName
	 *            获取父
	 * @return 子
	 */
	public List<String> getChildren(String packageName) {
		return tblChildren.getChildren(packageName);
	}

	/*******************************/
	/******** tblDependent *********/
	/*****************************/
	/**
	 * @note 保存依赖包的模板映射
	 * @param packageName
	 *            模板
	 * @param template
	 *            真实包名
	 */
	public void setDependentTemplate(String packageName, String template) {
		// Stored with packageName as the key and template as the value. getDependentTemplate reads
		// it back by that same key.
		tblDependent.put(packageName, template);
	}

	/**
	 * @note 获取依赖包的模板映射
	 * @param packageName
	 * @return
	 */
	public String getDependentTemplate(String packageName) {
		return tblDependent.get(packageName);
	}

	/**********************************/
	/********** tblBookmarks **********/
	/********************************/
	/**
	 * @note 增加一个包名
	 * @param packageName
	 */
	public void addBookmark(String packageName) {
		tblBookmarks.addBookmark(packageName);
	}

	/**
	 * @note 删除一个包名
	 * @param packageName
	 */
	public void delBookmark(String packageName) {
		tblBookmarks.delBookmark(packageName);
	}

	/**
	 * @note 是收藏包名
	 * @param packageName
	 */
	public boolean isFavorite(String packageName) {
		// "Favorite" and "bookmarked" are the same thing: this asks the bookmarks table.
		return tblBookmarks.isMarked(packageName);
	}

	/**
	 * @note 获取所有收藏的包名
	 * @return
	 */
	public List<String> getAllBookmarks() {
		return tblBookmarks.getAllBookmarks();
	}

	public void putTag(TagInfo app) {
		tblTag.put(app);
	}

	/**
	 * A tag is looked up by the pair of package name and version code.
	 */
	public TagInfo getTag(String package_name,int versionCode) {
		return tblTag.get(package_name,versionCode);
	}

	/**
	 * Lists every stored tag for one package, across versions.
	 */
	public List<TagInfo> getAllTag(String packageName) {
		return tblTag.elements(packageName);
	}
	
}
