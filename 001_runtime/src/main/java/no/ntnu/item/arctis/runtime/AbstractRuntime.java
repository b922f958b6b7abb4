package no.ntnu.item.arctis.runtime;

import java.util.Hashtable;

/**
 * Delivers signals to the state machine that the register holds for the session, or to the
 * register's default machine when the session has none.
 */
public abstract class AbstractRuntime implements IRuntime {
	protected IRegister register;

	private Hashtable properties = new Hashtable();

	public AbstractRuntime(IRegister register) {
		this.register = register;
	}

	public void sendToBlock(String sessionID, String blockID,
			String topoElement) {
		sendToBlock(sessionID, blockID, topoElement, null);
	}

	public void sendToBlock(String sessionID, String blockID,
			String topoElement, Object data) {
		IStateMachine stm = register.getStateMachineBySessionID(sessionID);
		if (stm == null) {
			stm = register.getDefaultMachine();
		}
		if (stm != null) {
			stm.receiveSignal(blockID, topoElement, data);
		}
	}

	public boolean containsProperty(String name) {
		return properties.containsKey(name);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
