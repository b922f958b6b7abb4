/*
 * Sends signals to blocks addressed by session ID, block ID and topology element, with or without
 * data, and keeps named properties.
 */
package no.ntnu.item.arctis.runtime;

public interface IRuntime {
	public void sendToBlock(String sessionID, String blockID,
			String topoElement);

	public void sendToBlock(String sessionID, String blockID,
			String topoElement, Object data);

	public boolean containsProperty(String name);

	public Object getProperty(String name);

	public void setProperty(String name, Object value);
}
