/**
 * ネットアクセス結果の通知
 */
public interface ResultListener {
	/**
	 * Called when a request ends; message holds response or failure text.
	 */
	void finished(boolean result, Object message);
}
