/*
 * Round-trips NurseCall, CallPlan and NurseList through createXML and parseXML. It also checks
 * that each parser returns null on null, empty, truncated or incomplete input. plan() builds the
 * shared fixture: two rooms, only the second one locked, each with two nurses added in rank order.
 * Room's helpers for room numbers and nurse positions are tested without XML.
 */
package no.ntnu.item.nursecall.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import no.ntnu.item.nursecall.common.callplan.model.CallPlan;
import no.ntnu.item.nursecall.common.callplan.model.Nurse;
import no.ntnu.item.nursecall.common.callplan.model.NurseList;
import no.ntnu.item.nursecall.common.callplan.model.Room;

import org.junit.Test;

public class XmlTest {

	@Test
	public void nurseCallCarriesRoomTypeAndState() {
		NurseCall call = new NurseCall();
		call.setRoom("101");
		call.setCallType(NurseCallType.INFORMATION);
		call.setNurseCallState(NurseCallState.EXPIRED);
		NurseCall parsed = NurseCall.parseXML(call.createXML());
		assertEquals("101", parsed.getRoom());
		assertEquals(NurseCallType.INFORMATION, parsed.getCallType());
		assertEquals(NurseCallState.EXPIRED, parsed.getNurseCallState());
	}

	/**
	 * The last input is well formed but lacks a state element, and it still gives null, so room,
	 * type and state are all required.
	 */
	@Test
	public void emptyBrokenOrIncompleteNurseCallGivesNull() {
		assertNull(NurseCall.parseXML(null));
		assertNull(NurseCall.parseXML(""));
		assertNull(NurseCall.parseXML("<nursecall><room>101</room>"));
		assertNull(NurseCall.parseXML("<nursecall><room>101</room><type>NORMAL</type></nursecall>"));
	}

	/**
	 * An unknown enum name does not reject the whole call. Only that field becomes null, while the
	 * other fields parse.
	 */
	@Test
	public void unknownTypeOrStateNameLeavesThatFieldNull() {
		NurseCall parsed = NurseCall
				.parseXML("<nursecall><room>101</room><type>URGENT</type><state>ACCEPTED</state></nursecall>");
		assertEquals("101", parsed.getRoom());
		assertNull(parsed.getCallType());
		assertEquals(NurseCallState.ACCEPTED, parsed.getNurseCallState());
		parsed = NurseCall.parseXML("<nursecall><room>101</room><type>NORMAL</type><state>LOST</state></nursecall>");
		assertEquals(NurseCallType.NORMAL, parsed.getCallType());
		assertNull(parsed.getNurseCallState());
	}

	/**
	 * Room i gets room number 10i and is locked only when i is 2. Its nurses ia and ib are added
	 * in that order, so index 0 holds the one added first.
	 */
	static CallPlan plan() {
		CallPlan plan = new CallPlan();
		for (int i = 1; i <= 2; i++) {
			Room room = new Room();
			room.roomUri = "10" + i + "@ward";
			room.patientName = "Patient " + i;
			room.wallPanelUri = "panel" + i + "@ward";
			room.locked = i == 2;
			room.add(new Nurse("nurse" + i + "a@ward"));
			room.add(new Nurse("nurse" + i + "b@ward"));
			plan.rooms.add(room);
		}
		return plan;
	}

	/**
	 * Both the indented and the single-line form must parse back to the same rooms, so the parser
	 * has to accept the newlines the indented form adds. assertSame on parent shows that parsing
	 * sets each nurse's back reference to its own room.
	 */
	@Test
	public void callPlanCarriesRoomsNursesInRankOrderAndWallPanel() {
		CallPlan plan = plan();
		String pretty = plan.createXML(true);
		String oneLine = plan.createXML(false);
		assertTrue(pretty.contains("\n"));
		assertFalse(oneLine.contains("\n"));
		for (String xml : new String[] { pretty, oneLine }) {
			CallPlan parsed = CallPlan.parseXML(xml);
			assertEquals(2, parsed.rooms.size());
			for (int i = 0; i < 2; i++) {
				Room room = parsed.rooms.get(i);
				assertEquals(plan.rooms.get(i).roomUri, room.roomUri);
				assertEquals(plan.rooms.get(i).patientName, room.patientName);
				assertEquals(i == 1, room.locked);
				assertEquals(plan.rooms.get(i).wallPanelUri, room.wallPanelUri);
				assertEquals(2, room.getNurseCount());
				assertEquals(plan.rooms.get(i).getNurseAt(0).uri, room.getNurseAt(0).uri);
				assertEquals(plan.rooms.get(i).getNurseAt(1).uri, room.getNurseAt(1).uri);
				assertSame(room, room.getNurseAt(1).parent);
			}
		}
		assertNull(CallPlan.parseXML(""));
		assertNull(CallPlan.parseXML("<callplan><room>"));
	}

	/**
	 * A user element without a name is dropped, not parsed with a null uri. The name element
	 * becomes the nurse's uri, and password and role come back as written.
	 */
	@Test
	public void nurseListCarriesUsersAndSkipsOnesWithoutName() {
		NurseList list = new NurseList();
		Nurse nurse = new Nurse("anna@ward");
		nurse.password = "secret";
		nurse.role = "admin";
		list.nurses.add(nurse);
		NurseList parsed = NurseList.parseXML(list.createXML(true));
		assertEquals(1, parsed.nurses.size());
		assertEquals("anna@ward", parsed.nurses.get(0).uri);
		assertEquals("secret", parsed.nurses.get(0).password);
		assertEquals("admin", parsed.nurses.get(0).role);

		parsed = NurseList.parseXML("<users><user><password>x</password></user><user><name>bob</name></user></users>");
		assertEquals(1, parsed.nurses.size());
		assertEquals("bob", parsed.nurses.get(0).uri);
		assertNull(NurseList.parseXML(null));
		assertNull(NurseList.parseXML("<users>"));
	}

	/**
	 * getRoomNumber gives null for an unset roomUri, the whole URI when it has no @, and the part
	 * before @ otherwise. insert at index 0 puts first ahead of second, which was added earlier,
	 * and both get the room as parent. A nurse never added gives -1.
	 */
	@Test
	public void roomNumbersAndNursePositions() {
		Room room = new Room();
		assertNull(room.getRoomNumber());
		room.roomUri = "101";
		assertEquals("101", room.getRoomNumber());
		room.roomUri = "101@ward";
		assertEquals("101", room.getRoomNumber());
		assertEquals("Room 101", room.toString());

		Nurse first = new Nurse("a");
		Nurse second = new Nurse("b");
		room.add(second);
		room.insert(first, 0);
		assertSame(room, first.parent);
		assertSame(room, second.parent);
		assertSame(first, room.getNurseAt(0));
		assertEquals(1, room.getIndexOfNurse(second));
		assertEquals(-1, room.getIndexOfNurse(new Nurse("c")));
		assertEquals(2, room.getNurseCount());
	}
}
