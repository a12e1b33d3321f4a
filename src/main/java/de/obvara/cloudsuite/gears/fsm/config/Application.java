/*
 * An empty class that declares no members and holds no state.
 */
package de.obvara.cloudsuite.gears.fsm.config;

public class Application {
}
