/*
 * The hub is one static instance that is shared by every robot object in the battle. It is both
 * the module registry and the table of enemies. The robot calls update() once per tick before its
 * own work, and that refreshes every Target and picks the closest tracked one. Scans go through
 * onScannedRobot, so the modules hear about them and a new enemy gets a Target.
 */
package ixbenor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

import robocode.ScannedRobotEvent;

/**
 * Event broadcasting service: passes every event to every module, keeps a Target for each enemy
 * seen, updates them each tick and knows the closest tracked one.
 */
public final class EventHub {
    final ArrayList<EventAdapter> modules = new ArrayList<EventAdapter>();
    /**
     * Keyed by robot name, in the order robots were first seen; nothing here removes an entry.
     */
    final LinkedHashMap<String, Target> targets = new LinkedHashMap<String, Target>();

    /** The closest tracked enemy, or null. */
    Target closestTarget = null;

    /** Passes an event to each module, modules added meanwhile included. */
    void broadcast(Consumer<EventAdapter> event) {
        // An index loop, not an iterator, so a module added during a broadcast causes no
        // ConcurrentModificationException and is reached in the same pass.
        for (int i = 0; i < modules.size(); i++) {
            event.accept(modules.get(i));
        }
    }

    /** Hands the Targets to a new robot object. */
    void attach(ModularRobot robot) {
        for (Target t : targets.values()) {
            t.attach(robot);
        }
    }

    /** Passes the scan on, and starts a Target for a robot not seen before. */
    void onScannedRobot(ScannedRobotEvent e, ModularRobot robot) {
        // Modules hear a scan before a first-seen enemy gets its Target.
        broadcast(m -> m.onScannedRobot(e));
        if (!targets.containsKey(e.getName())) {
            targets.put(e.getName(), new Target(e, robot));
        }
    }

    /** Updates every Target for this tick and finds the closest tracked one. */
    void update() {
        closestTarget = null;
        for (Target t : targets.values()) {
            // Only Targets whose updateState() returns true can compete; on equal distance the one
            // seen first is kept.
            if (t.updateState() && (closestTarget == null || t.getDistance() < closestTarget.getDistance())) {
                closestTarget = t;
            }
        }
    }
}
