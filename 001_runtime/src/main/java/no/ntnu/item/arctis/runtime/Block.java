package no.ntnu.item.arctis.runtime;

/**
 * A feature block as a bridge registers it: its session ID and block ID address its signals.
 */
public class Block implements IArctisBuildingBlock {
	public String sessionID;

	public String blockID;

	protected IRuntime runtime;

	public void setRuntime(IRuntime r) {
		this.runtime = r;
	}

	public void setBlockID(String sessionID, String blockID) {
		this.sessionID = sessionID;
		this.blockID = blockID;
	}
}
