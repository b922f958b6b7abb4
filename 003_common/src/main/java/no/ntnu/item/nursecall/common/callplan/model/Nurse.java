/*
 * Holds one nurse: a uri that toString returns, the Room it is assigned to, and account name,
 * password and role.
 */
package no.ntnu.item.nursecall.common.callplan.model;

/**
 * This class represents a nurse.
 * 
 *
 */
public class Nurse {

	public Room parent;
	public String uri;
	
	public String name;
	
	public String password;
	public String role;

	public Nurse(){
		
	}
	public Nurse(String uri, Room parent) {
		this.parent = parent;
		this.uri = uri;
	}
	
	public Nurse(String uri){
		this.uri = uri;
	}

	public String toString(){
		return this.uri;
	}
	
}
