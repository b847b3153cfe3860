package unnamed;

/**
 * Receives SipMessage objects through onEvent, which may throw. onDone takes no message.
 */
public interface EventListener {
	/**
	 * @param sipMessage 消息对象
	 * @throws Exception
	 */
	void onEvent(SipMessage sipMessage) throws Exception;

	void onDone();
}
