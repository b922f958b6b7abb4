/*
 * Lets a runtime give a building block its runtime and its session and block IDs.
 */
package no.ntnu.item.arctis.runtime;

public interface IArctisBuildingBlock {
	public void setRuntime(IRuntime r);

	public void setBlockID(String sessionID, String blockID);
}
