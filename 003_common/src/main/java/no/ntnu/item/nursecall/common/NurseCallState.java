/*
 * States a nurse call can be in; NurseCall reads and writes them as XML by their exact constant
 * names.
 */
package no.ntnu.item.nursecall.common;

public enum NurseCallState {
	INITIAL, ACCEPTED, REJECTED, RESPONDED, EXPIRED
}
