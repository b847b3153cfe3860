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
	 * Reports reply code 3 for the stored uri to the stored session, unless disabled.
	 */
	public final void onDone() {
		if (disabled) return;
		session.onIvrResponse(message, (byte) 3, 0L);
	}

	public final void onEvent(SipMessage message) throws Exception {
	}
}
