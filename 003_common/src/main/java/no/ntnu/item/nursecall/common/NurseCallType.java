/*
 * Kinds of nurse call; NurseCall reads and writes them as XML by their exact constant names.
 */
package no.ntnu.item.nursecall.common;

public enum NurseCallType {
	NORMAL, INFORMATION
}
