/*
 * A unit of work that a worker runs until it returns a result other than WORK_CONTINUE.
 */
package shine.download;

public interface XDownloadWork extends XDownload {
	int execute(final XDownloadWorker worker);
}
