/*
 * Checked base exception of the download module; its four subclasses add no fields, so catching
 * this type handles all of them.
 */
package shine.download;

public class XDownloadException extends Exception 
{
	private static final long serialVersionUID = -6471930141440700881L;

	public XDownloadException() {
	}

	public XDownloadException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public XDownloadException(String detailMessage) {
		super(detailMessage);
	}

	public XDownloadException(Throwable throwable) {
		super(throwable);
	}

}
