/*
 * Holds a default state machine, a default scheduler and a table from session IDs to state
 * machines. Machines are added under one session ID and removed from every session ID mapped to
 * them.
 */
package no.ntnu.item.arctis.runtime;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RegisterJME implements IRegister {
	/** Default state machine */
	private IStateMachine defaultMachine;

	public IStateMachine getDefaultMachine() {
		return defaultMachine;
	}

	public void setDefaultMachine(IStateMachine defaultMachine) {
		this.defaultMachine = defaultMachine;
	}

	private Scheduler defaultScheduler;

	public Scheduler getDefaultScheduler() {
		return defaultScheduler;
	}

	public void setDefaultScheduler(Scheduler defaultScheduler) {
		this.defaultScheduler = defaultScheduler;
	}

	/** A register of sessionIDs and respective state machines */
	private Hashtable sessionIDToMachine = new Hashtable();

	public IStateMachine getStateMachineBySessionID(String sessionID) {
		return (IStateMachine) sessionIDToMachine.get(sessionID);
	}

	public void registerStateMachine(String sessionID, IStateMachine stm) {
		// An existing session ID is rebound to the new machine; Hashtable rejects a null key or
		// value.
		sessionIDToMachine.put(sessionID, stm);
	}

	public void removeStateMachine(IStateMachine stm) {
		// Keys are collected first and removed in a second pass, so the table is not changed while
		// its keys are enumerated.
		Vector sessionIDsToRemove = new Vector();
		Enumeration keys = sessionIDToMachine.keys();
		String key;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			// Compares by reference, so only this exact instance is removed.
			if (sessionIDToMachine.get(key) == stm) {
				sessionIDsToRemove.addElement(key);
			}
		}
		keys = sessionIDsToRemove.elements();
		while (keys.hasMoreElements()) {
			sessionIDToMachine.remove(keys.nextElement());
		}
	}
}
