/*
 * Subtype of XDownloadException whose javadoc ties it to an invalid local temporary file; the
 * constructors only forward message and cause.
 */
package shine.download;

/**
 * 本地保存的临时文件是非法的
 */
public class XDInvalidDestinationFileException extends XDownloadException 
{
	private static final long serialVersionUID = -2729832349735744639L;

	public XDInvalidDestinationFileException() {
	}

	public XDInvalidDestinationFileException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public XDInvalidDestinationFileException(String detailMessage) {
		super(detailMessage);
	}

	public XDInvalidDestinationFileException(Throwable throwable) {
		super(throwable);
	}

}
