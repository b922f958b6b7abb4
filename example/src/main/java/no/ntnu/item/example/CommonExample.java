/*
 * Builds a two-room call plan, prints it indented and then on one line. It parses the single-line
 * form back and lists each room's details and its nurses in rank order. A nurse call and a
 * one-nurse list follow the same write-then-read pattern, each printing what was recovered.
 */
package no.ntnu.item.example;

import no.ntnu.item.nursecall.common.NurseCall;
import no.ntnu.item.nursecall.common.NurseCallState;
import no.ntnu.item.nursecall.common.NurseCallType;
import no.ntnu.item.nursecall.common.callplan.model.CallPlan;
import no.ntnu.item.nursecall.common.callplan.model.Nurse;
import no.ntnu.item.nursecall.common.callplan.model.NurseList;
import no.ntnu.item.nursecall.common.callplan.model.Room;

/**
 * One short run of the common library: a call plan, a nurse call and a nurse list written to XML
 * and read back, and one broken input.
 */
public class CommonExample {

	public static void main(String[] args) {
		CallPlan plan = new CallPlan();
		for (int i = 1; i <= 2; i++) {
			Room room = new Room();
			room.roomUri = "10" + i + "@hospital.example";
			room.patientName = "Patient " + i;
			room.wallPanelUri = "panel10" + i + "@hospital.example";
			// Only the second room is locked, so the printout shows both values of the flag.
			room.locked = i == 2;
			room.add(new Nurse("anna@hospital.example"));
			room.add(new Nurse("bob@hospital.example"));
			plan.rooms.add(room);
		}
		System.out.println("call plan, indented:");
		System.out.println(plan.createXML(true));
		String xml = plan.createXML(false);
		System.out.println("call plan, on one line:");
		System.out.println(xml);
		// The rooms come from parsing the single-line text, not from plan, so what prints is what
		// survived the round trip. Each room prints through toString as Room and its number.
		for (Room room : CallPlan.parseXML(xml).rooms) {
			System.out.print(room + " (" + room.patientName + ", locked " + room.locked + ", panel " + room.wallPanelUri + "):");
			// Positions print 1-based, while getNurseAt is 0-based.
			for (int i = 0; i < room.getNurseCount(); i++)
				System.out.print(" " + (i + 1) + ". " + room.getNurseAt(i));
			System.out.println();
		}

		NurseCall call = new NurseCall();
		call.setRoom("101");
		call.setCallType(NurseCallType.NORMAL);
		call.setNurseCallState(NurseCallState.ACCEPTED);
		String callXml = call.createXML();
		System.out.println("nurse call:");
		System.out.println(callXml);
		NurseCall parsed = NurseCall.parseXML(callXml);
		// Printing parsed, not call, shows that room, type and state all came back from the XML.
		System.out.println("read back: room " + parsed.getRoom() + ", " + parsed.getCallType() + ", " + parsed.getNurseCallState());

		NurseList list = new NurseList();
		Nurse nurse = new Nurse("anna@hospital.example");
		nurse.password = "secret";
		nurse.role = "nurse";
		list.nurses.add(nurse);
		String listXml = list.createXML(false);
		System.out.println("nurse list: " + listXml);
		for (Nurse n : NurseList.parseXML(listXml).nurses)
			System.out.println("read back: " + n.uri + ", " + n.password + ", " + n.role);

		// The nursecall element is never closed, so parseXML returns null, which prints as the
		// word null.
		System.out.println("broken nurse call gives: " + NurseCall.parseXML("<nursecall><room>101</room>"));
	}
}
