/*
 * Routes signals to registered feature blocks and holds callers back until enough blocks have
 * registered. The constructor takes the semaphore's only permit, register hands it back once the
 * map holds getNumberOfFeatures() entries and then tells listeners, and blockUntilReady waits on
 * that permit.
 */
package no.ntnu.item.arctis.runtime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Bridge {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    protected Map<String, Block> featureBlocks = new HashMap<>();

    protected AbstractRuntime runtime;

    public Bridge(AbstractRuntime runtime) {
        this.runtime = runtime;
        // Field initializers run before this body, so the semaphore already exists here; taking
        // its only permit makes blockUntilReady wait until register releases it.
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public abstract String getInterface();

    public void register(String featureID, Block block) {
        featureBlocks.put(featureID, block);
        // A repeated featureID replaces the earlier block without growing the map, so only
        // distinct IDs count toward the threshold.
        if (featureBlocks.size() >= getNumberOfFeatures()) {
            semaphore.release();
            notifyRegisterListeners(getInterface(),this);
        }
    }



    protected void sendSignalToFeatureBlock(String featureID, String signalID, Object data) {
        Block block = featureBlocks.get(featureID);
        if (block != null) {
            // The topology element is the signal ID joined to the block ID, e.g. signal "go" on
            // block "b1" becomes "go_b1".
            runtime.sendToBlock(block.sessionID, block.blockID, signalID + "_" + block.blockID, data);
        } else {
            logger.error("Could not find registered block for feature {}", featureID);
            logger.error("Currently registered entries: {}", featureBlocks.size());
        }

    }

    protected abstract int getNumberOfFeatures();

    // Any signals from any of the features it encapsulate
    // is blocked until every feature models is registered.
    private final Semaphore semaphore = new Semaphore(1);

    /**
     * Waits for the permit and hands it back, so every caller goes on once all features have
     * registered.
     */
    public void blockUntilReady() {
        try {
            semaphore.acquire();
            semaphore.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public interface IInterfaceRegisterListener {
        void registerInterface(String _interface, Object impl);
    }
    private Set<IInterfaceRegisterListener> registerListeners = new HashSet<>();
    public void notifyRegisterListeners(String _interface, Object impl) {
        for (IInterfaceRegisterListener l: registerListeners)
            l.registerInterface(_interface, impl);
    }

    public void addRegisterListener(IInterfaceRegisterListener l) {
        this.registerListeners.add(l);
    }

    public void removeRegisterListener(IInterfaceRegisterListener l) {
        this.registerListeners.remove(l);
    }
}
