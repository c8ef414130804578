/*
 * Subtype of XDownloadException whose javadoc ties it to an illegal task state; the constructors
 * only forward message and cause to the parent.
 */
package shine.download;

/**
 * 下载任务状态非法
 */
public class XDInvalidStateException extends XDownloadException 
{
	private static final long serialVersionUID = -2729832349735744639L;

	public XDInvalidStateException() {
	}

	public XDInvalidStateException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public XDInvalidStateException(String detailMessage) {
		super(detailMessage);
	}

	public XDInvalidStateException(Throwable throwable) {
		super(throwable);
	}

}
