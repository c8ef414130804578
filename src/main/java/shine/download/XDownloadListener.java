package shine.download;

/**
 * 下载任务状态监听接口
 */
public interface XDownloadListener extends XDownload
{
	/**
	 * 下载任务开始
	 */
	void onStart(XDownloadTask task);
	
	/**
	 * 下载任务暂停
	 */
	void onPaused(XDownloadTask task);
	
	/**
	 * 下载任务继续
	 */
	void onResume(XDownloadTask task);
	
	/**
	 * 下载中
	 */
	void onUpdate(XDownloadTask task);
	
	/**
	 * 下载任务停止
	 * @param reason 停止原因
	 */
	void onStop(XDownloadTask task, String reason);
	
	/**
	 * 下载任务取消
	 */
	void onCancel(XDownloadTask task);
	
	/**
	 * 下载任务已完成
	 */
	void onComplete(XDownloadTask task);
}
