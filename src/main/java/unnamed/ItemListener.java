package unnamed;

/**
 * Both callbacks refer to items by the same index.
 */
public interface ItemListener {
	/**
	 * Notifies about item with specified index
	 * @param index item index
	 */
	public void onIndexChanged(int index);
	
	/**
	 * Notifies about item with specified payload
	 * @param index index of item to update
	 * @param payload track details
	 */
	public void onItemChanged(int index, Track payload);
}
