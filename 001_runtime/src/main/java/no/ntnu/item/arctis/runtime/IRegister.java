package no.ntnu.item.arctis.runtime;

/**
 * Keeps the state machine of each session, and the defaults used when a session has none.
 */
public interface IRegister {
	public IStateMachine getDefaultMachine();

	public void setDefaultMachine(IStateMachine defaultMachine);

	public Scheduler getDefaultScheduler();

	public void setDefaultScheduler(Scheduler defaultScheduler);

	public IStateMachine getStateMachineBySessionID(String sessionID);

	public void registerStateMachine(String sessionID, IStateMachine stm);

	public void removeStateMachine(IStateMachine stm);
}
