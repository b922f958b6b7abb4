package no.ntnu.item.arctis.runtime;

/**
 * The scheduler that a register hands out by default.
 */
public class Scheduler {
}
