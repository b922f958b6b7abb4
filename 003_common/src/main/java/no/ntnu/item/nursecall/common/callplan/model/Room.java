package no.ntnu.item.nursecall.common.callplan.model;

import java.util.ArrayList;

/**
 * A room node represents a room in the callplan. 
 * It contains the nurses assigned to the room, the room URI as 
 * well as meta data about the room (patient name etc.)
 * 
 *
 */
public class Room {

	public ArrayList<Nurse> assigned = new ArrayList<Nurse>();

	// other data (metadata)
	public String roomUri;
	public String wallPanelUri;
	public String patientName;
	public boolean locked = false;		// if callplan should be locked or not for this room

	/*** Obtain the first part of the room's URI (before '@') or null ***/
	public String getRoomNumber(){
		if(this.roomUri != null) {
			int at = roomUri.indexOf("@");
			return at < 0 ? roomUri : roomUri.substring(0, at);
		}
		else return null;
	}

	public Nurse getNurseAt(int index){
		return assigned.get(index);
	}
	
	public void insert(Nurse n, int index){
		n.parent = this;
		assigned.add(index, n);
	}
	
	public void add(Nurse n){
		n.parent = this;
		assigned.add(n);
	}
	
	public int getNurseCount(){
		return assigned.size();
	}
	
	public int getIndexOfNurse(Nurse n){
		if(!assigned.contains(n))
			return -1;
		else return assigned.indexOf(n);
	}
	
	public String toString(){
		return "Room " + getRoomNumber();
	}
}
