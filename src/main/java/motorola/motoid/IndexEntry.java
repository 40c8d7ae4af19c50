/*
 * Keeps a stored tag's record ID and timestamp so TagCache can order tags by age without loading
 * them.
 */
package motorola.motoid;

import unnamed.LogEntry;

class IndexEntry
{
	private final TagCache owner;
	public int recordId;
	private long timestamp;

	public IndexEntry (TagCache owner, LogEntry tag)
	{
		this.owner = owner;
		recordId = tag.getId();
		timestamp = tag.getDate().getTime();
	}

	public boolean isNewerThan (IndexEntry them)
	{
		return timestamp > them.timestamp;
	}
}
