/*
 * Subtype of XDownloadException whose javadoc ties it to a bad HTTP address; its constructors only
 * forward message and cause.
 */
package shine.download;

/**
 * HTTP协议地址错误
 */
public class XDBadUrlException extends XDownloadException 
{
	private static final long serialVersionUID = -2729832349735744639L;

	public XDBadUrlException() {
	}

	public XDBadUrlException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public XDBadUrlException(String detailMessage) {
		super(detailMessage);
	}

	public XDBadUrlException(Throwable throwable) {
		super(throwable);
	}

}
