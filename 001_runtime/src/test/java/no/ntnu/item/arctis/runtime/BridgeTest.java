/*
 * Tests a two-feature bridge over a RegisterJME and an empty AbstractRuntime subclass.
 * register(...) binds blocks to features, RecordingMachine captures what the bridge delivers, and
 * waiter threads probe the readiness gate. setUp binds session s1 to machine before each test.
 * Signals for s1 therefore land in machine, while a session with no machine falls back to the
 * register's default machine when one is set.
 */
package no.ntnu.item.arctis.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class BridgeTest {

	/**
	 * Records each signal as "blockID topoElement data". String concatenation turns null data into
	 * the word null, and the stop assertion in the signal test relies on that.
	 */
	static class RecordingMachine implements IStateMachine {
		List<String> received = new ArrayList<String>();

		public void receiveSignal(String blockID, String topoElement, Object data) {
			received.add(blockID + " " + topoElement + " " + data);
		}
	}

	/**
	 * The signal count of 2 drives the gate test: the first register must leave waiters blocked,
	 * and the second must release them.
	 */
	static class TwoFeatureBridge extends Bridge {
		TwoFeatureBridge(AbstractRuntime runtime) {
			super(runtime);
		}

		public String getInterface() {
			return "nursecall";
		}

		protected int getNumberOfFeatures() {
			return 2;
		}
	}

	RegisterJME register = new RegisterJME();
	RecordingMachine machine = new RecordingMachine();
	/**
	 * The empty anonymous body only makes the abstract class instantiable; its sendToBlock
	 * resolves machines through the register passed here.
	 */
	AbstractRuntime runtime = new AbstractRuntime(register) {
	};
	TwoFeatureBridge bridge;

	@Before
	public void setUp() {
		register.registerStateMachine("s1", machine);
		bridge = new TwoFeatureBridge(runtime);
	}

	/**
	 * Builds a block tied to the shared runtime and addresses it by sessionID and blockID. Each
	 * call counts toward the two features the bridge waits for.
	 */
	void register(String featureID, String sessionID, String blockID) {
		Block block = new Block();
		block.setRuntime(runtime);
		block.setBlockID(sessionID, blockID);
		bridge.register(featureID, block);
	}

	/**
	 * Starts a thread that parks in blockUntilReady. After a timed join, isAlive tells the test
	 * whether the gate is still shut.
	 */
	Thread waiter() {
		Thread t = new Thread() {
			public void run() {
				bridge.blockUntilReady();
			}
		};
		t.start();
		return t;
	}

	/**
	 * The 300 ms join only bounds how long the test watches for an early opening; a thread still
	 * alive afterwards means the gate held with one feature. The second waiter starts after both
	 * registrations, and the main thread also calls blockUntilReady, so the gate must stay open
	 * for later callers. The listener must receive only the interface name and the bridge itself.
	 */
	@Test
	public void gateHoldsUntilAllFeaturesRegisterThenLetsEveryCallerOnAndTellsListeners() throws Exception {
		final List<Object> told = new ArrayList<Object>();
		bridge.addRegisterListener(new Bridge.IInterfaceRegisterListener() {
			public void registerInterface(String _interface, Object impl) {
				told.add(_interface);
				told.add(impl);
			}
		});
		Thread first = waiter();
		register("caller", "s1", "b1");
		first.join(300);
		assertTrue("gate opened with one of two features", first.isAlive());
		assertTrue(told.isEmpty());

		register("responder", "s1", "b2");
		Thread second = waiter();
		first.join(5000);
		second.join(5000);
		assertFalse(first.isAlive());
		assertFalse("a second caller waits forever", second.isAlive());
		bridge.blockUntilReady();
		assertEquals(2, told.size());
		assertEquals("nursecall", told.get(0));
		assertSame(bridge, told.get(1));
	}

	/**
	 * s1 has machine and s2 has none, so the responder's signal goes to fallback. The expected
	 * strings show the topo element arriving as signalID, "_" and blockID, for example call_b1.
	 * They also show that the three-argument sendToBlock delivers null data.
	 */
	@Test
	public void signalReachesTheSessionMachineWithTheBlockSuffix() {
		RecordingMachine fallback = new RecordingMachine();
		register.setDefaultMachine(fallback);
		register("caller", "s1", "b1");
		register("responder", "s2", "b2");
		bridge.sendSignalToFeatureBlock("caller", "call", "room 101");
		bridge.sendSignalToFeatureBlock("responder", "accept", Integer.valueOf(2));
		assertEquals("[b1 call_b1 room 101]", machine.received.toString());
		assertEquals("[b2 accept_b2 2]", fallback.received.toString());

		runtime.sendToBlock("s1", "b1", "stop");
		assertEquals("b1 stop null", machine.received.get(1));
	}

	/**
	 * pager was never registered, so nothing is delivered and no exception is expected.
	 */
	@Test
	public void unknownFeatureSendsNothing() {
		register("caller", "s1", "b1");
		bridge.sendSignalToFeatureBlock("pager", "call", "room 101");
		assertTrue(machine.received.isEmpty());
	}

	/**
	 * machine is bound to both s1 and s2, so one removal must clear both mappings while s3 keeps
	 * its own machine.
	 */
	@Test
	public void removeStateMachineDropsEverySessionOfThatMachine() {
		RecordingMachine other = new RecordingMachine();
		register.registerStateMachine("s2", machine);
		register.registerStateMachine("s3", other);
		register.removeStateMachine(machine);
		assertNull(register.getStateMachineBySessionID("s1"));
		assertNull(register.getStateMachineBySessionID("s2"));
		assertSame(other, register.getStateMachineBySessionID("s3"));
	}

	/**
	 * Properties live in AbstractRuntime's Hashtable, so a name that was never set gives null from
	 * getProperty.
	 */
	@Test
	public void propertiesAreKeptByName() {
		assertFalse(runtime.containsProperty("ward"));
		runtime.setProperty("ward", "east");
		assertTrue(runtime.containsProperty("ward"));
		assertEquals("east", runtime.getProperty("ward"));
		assertNull(runtime.getProperty("floor"));
	}
}
