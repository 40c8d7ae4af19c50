package unnamed;

/**
 * Receives progress and result notifications
 */
public interface RecorderListener {
	/**
	 * Notifies about recording event
	 * @param source event source
	 * @param eventType event type
	 * @param eventData optional event data (depending on event type)
	 */
	public void onRecorderEvent(Object source, int eventType, Object eventData);
}
