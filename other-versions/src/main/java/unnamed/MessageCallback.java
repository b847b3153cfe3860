package unnamed;

/**
 * onResult may throw any Exception, so its caller must handle failures.
 */
public interface MessageCallback {
	/**
	 * 会话结果处理
	 * @param result
	 * @throws Exception
	 */
	void onResult(SipMessage result) throws Exception;
	/**
	 * 会话结束处理
	 */
	void onComplete();
	
}
