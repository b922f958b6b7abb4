package no.ntnu.item.arctis.runtime;

/**
 * The state machine of a session; the runtime hands it each signal sent to one of its blocks.
 */
public interface IStateMachine {
	/**
	 * data is null when the signal was sent without data.
	 */
	public void receiveSignal(String blockID, String topoElement, Object data);
}
