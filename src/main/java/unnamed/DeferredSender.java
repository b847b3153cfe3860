package unnamed;

public final class DeferredSender implements EventListener {
	private String message;
	private Conversation session;
	public boolean disabled;
	public byte mode;

	public DeferredSender(String message, Conversation session) {
		this.message = message;
		this.session = session;
	}

	public DeferredSender() {
		// An instance built this way never sends anything.
		this.disabled = true;
	}

	/**
	 * Sends the stored text to the stored session with mode 3, unless disabled.
	 */
	public final void onDone() {
		if (disabled) return;
		session.sendText(message, (byte) 3, 0L);
	}

	public final void onEvent(SipMessage message) throws Exception {
	}
}
