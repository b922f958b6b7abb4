/*
 * Puts a RegisterJME with one session machine behind an empty AbstractRuntime subclass and a
 * two-feature CallBridge. It then registers two blocks while a second thread waits on the bridge's
 * gate. After both are registered, the main thread joins the waiter and calls blockUntilReady
 * itself before sending signals. The last lines set and read one runtime property.
 */
package no.ntnu.item.example;

import no.ntnu.item.arctis.runtime.AbstractRuntime;
import no.ntnu.item.arctis.runtime.Block;
import no.ntnu.item.arctis.runtime.Bridge;
import no.ntnu.item.arctis.runtime.IStateMachine;
import no.ntnu.item.arctis.runtime.RegisterJME;

/**
 * One short run of the runtime library: a bridge of two features waits until both blocks have
 * registered, then signals each of them, and one feature that never registered.
 */
public class RuntimeExample {

	/** The session's state machine: prints each signal it is handed. */
	static class PrintingMachine implements IStateMachine {
		public void receiveSignal(String blockID, String topoElement, Object data) {
			System.out.println("machine received " + topoElement + " for block " + blockID + " with data " + data);
		}
	}

	static class CallBridge extends Bridge {
		CallBridge(AbstractRuntime runtime) {
			super(runtime);
		}

		public String getInterface() {
			return "nursecall";
		}

		protected int getNumberOfFeatures() {
			return 2;
		}

		/**
		 * Makes the protected send callable from main. Each signal arrives with the topo element
		 * built from signalID, "_" and blockID, for example call_b1.
		 */
		void signal(String featureID, String signalID, Object data) {
			sendSignalToFeatureBlock(featureID, signalID, data);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		RegisterJME register = new RegisterJME();
		register.registerStateMachine("session1", new PrintingMachine());
		AbstractRuntime runtime = new AbstractRuntime(register) {
		};
		final CallBridge bridge = new CallBridge(runtime);
		bridge.addRegisterListener(new Bridge.IInterfaceRegisterListener() {
			public void registerInterface(String _interface, Object impl) {
				System.out.println("listener told: interface " + _interface + " is ready");
			}
		});

		// The waiter starts before any block registers, so it stays blocked until both register
		// calls have run.
		Thread waiter = new Thread() {
			public void run() {
				bridge.blockUntilReady();
				System.out.println("gate open for the waiting thread");
			}
		};
		waiter.start();

		Block caller = new Block();
		caller.setRuntime(runtime);
		caller.setBlockID("session1", "b1");
		Block responder = new Block();
		responder.setRuntime(runtime);
		responder.setBlockID("session1", "b2");
		// Both blocks use session1, so both signals reach PrintingMachine. This register never
		// gets a default machine to fall back to.
		bridge.register("caller", caller);
		bridge.register("responder", responder);
		// join has no timeout, so main would hang here if the gate never opened.
		waiter.join();
		bridge.blockUntilReady();
		System.out.println("gate open for the main thread");

		bridge.signal("caller", "call", "room 101");
		bridge.signal("responder", "accept", Integer.valueOf(2));
		// Nothing prints for pager, because no block was registered under that feature.
		bridge.signal("pager", "call", "room 102");

		runtime.setProperty("ward", "east");
		System.out.println("property ward: " + runtime.containsProperty("ward") + ", " + runtime.getProperty("ward"));
	}
}
