/*
 * Shared constants for the download module: a log tag, task-queue and work result codes, a query
 * retry limit, a 32768-byte block size and task state codes. Types implementing this interface can
 * use the names unqualified.
 */
package shine.download;

/**
 * 下载模块定义、声明
 */
public interface XDownload 
{
	public final static String TAG = "XDOWNLOAD";
	
	/**
	 * 下载任务队列返回状态
	 */
	public static final int TASK_SUCCESS  = 0;
	/**
	 * Task-queue codes and work codes both use 0, 1 and 2, so a bare value does not show which set
	 * it belongs to.
	 */
	public static final int TASK_FAILED   = 1;
	public static final int TASK_CONTINUE = 2;
	
	/**
	 * 下载工作返回状态
	 */
	public static final int WORK_OK       = 0;
	public static final int WORK_ERROR    = 1;
	public static final int WORK_CONTINUE = 2;
	
	/** 最大尝试查询次数 */
	public static final int MAX_QUERY_ATTEMPT_TIMES = 5;
	
	/**
	 * 默认下载块大小, 默认32K,即目标大小超过32K
	 * 以32K大小写文件，直至写入全部数据
	 */
	public static final int DEFAULT_BLOCK_SIZE = 0x8000;
    
    /**
	 * 子任务状态
	 */
	public static final int STATE_DEFAULT     = 0;
	/**
	 * State codes run from 0 to 6 in order.
	 */
	public static final int STATE_PENDING     = 1;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_PAUSED      = 3;
	public static final int STATE_COMPLETE    = 4;
	public static final int STATE_ERROR       = 5;
	public static final int STATE_REMOVED     = 6;
}
