/*
 * Subtype of XDownloadException whose javadoc ties it to a missing local temporary file path; the
 * constructors only forward message and cause.
 */
package shine.download;

/**
 * 内部错误、本地存放下载文件临时文件地址不存在
 */
public class XDMissingDestinationFileException extends XDownloadException 
{
	private static final long serialVersionUID = -2729832349735744639L;

	public XDMissingDestinationFileException() {
	}

	public XDMissingDestinationFileException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public XDMissingDestinationFileException(String detailMessage) {
		super(detailMessage);
	}

	public XDMissingDestinationFileException(Throwable throwable) {
		super(throwable);
	}

}
