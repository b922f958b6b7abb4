/*
 * Converts a call plan, an ordered list of rooms each with ranked nurses, a wall panel and patient
 * metadata, to and from XML using the JDK DOM parser and transformer. createXML builds a callplan
 * element holding one room element per Room, and parseXML rebuilds the Rooms and Nurses from that
 * shape, linking each Nurse back to its Room. A nurse's rank is carried only by its position in
 * the room's list, so the two methods agree as long as list order is kept.
 */
package no.ntnu.item.nursecall.common.callplan.model;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Describes a call plan and serves as the model. 
 * Takes care of input/output of a call plan with 
 * Java DOM/SAX XML parsing. 
 * 
 *
 */
public class CallPlan {
	
	// holds data
	public ArrayList<Room> rooms = new ArrayList<Room>();
	
	/**
	 * Returns the plan as an XML string, indented when prettyPrint is true and on a single line
	 * otherwise; rooms and nurses appear in list order.
	 */
	public String createXML(boolean prettyPrint){
		DocumentBuilderFactory docFactory = 
				DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		Document doc = docBuilder.newDocument();
		
		if(doc == null)
			return null;
		
		// root element	
		Element callplan = doc.createElement("callplan");
		doc.appendChild(callplan);
		
		for(Room r : this.rooms){
			Element roomNode = doc.createElement("room");
			roomNode.setAttribute("uri", r.roomUri);
			roomNode.setAttribute("patient-name", r.patientName);
			roomNode.setAttribute("locked", String.valueOf(r.locked));
			
			// Rank restarts at 1 for each room and follows list order, so a room with nurses A, B,
			// C writes ranks 1, 2, 3.
			int rank = 1;
			
			for(Nurse n : r.assigned){
				Element nurseNode = doc.createElement("nurse");
				nurseNode.setAttribute("rank", Integer.toString(rank++));
				nurseNode.appendChild(doc.createTextNode(n.uri));
				roomNode.appendChild(nurseNode);
			}
			
			// The wall-panel element always comes after the nurse elements inside each room.
			Element wallPanelNode = doc.createElement("wall-panel");
			wallPanelNode.appendChild(doc.createTextNode(r.wallPanelUri));
			roomNode.appendChild(wallPanelNode);
			
			callplan.appendChild(roomNode);
		}
		
		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(doc);
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			if(prettyPrint)
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			else
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}	
		
		String xmlString = result.getWriter().toString();
		
		// Removing line feeds and carriage returns also removes any that appear inside text values
		// such as URIs.
		if(!prettyPrint)
			xmlString = xmlString.replace("\n", "").replace("\r", "");
		
		return xmlString;
		
	}
	
	/**
	 * Returns null for null or empty input or when parsing throws; a document with no room
	 * elements yields a CallPlan with an empty rooms list.
	 */
	public static CallPlan parseXML(String xml) {
		if(xml == null || xml.equals(""))
			return null;

		CallPlan callplan = null;
		InputSource is = new InputSource(new StringReader(xml));
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

		// refuse DOCTYPE declarations so no external entities are resolved
		try {
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		try {
			callplan = new CallPlan();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			// getElementsByTagName returns room elements at any depth in document order, so rooms
			// are added in the order they appear.
			NodeList rooms = doc.getElementsByTagName("room");

			for(int i=0; i<rooms.getLength(); i++) {

				// better be root level <room> elements
				Node room = rooms.item(i);
				if(room.getNodeName().equals("room") && room instanceof Element) {
					Room r = new Room();

					Element roomElement = (Element)room;
					String uri = roomElement.getAttribute("uri");
					String patientName = roomElement.getAttribute("patient-name");
					// A missing attribute reads as an empty string, which parses as false;
					// parseBoolean ignores case, so "TRUE" locks the room.
					boolean locked = Boolean.parseBoolean(roomElement.getAttribute("locked"));

					r.patientName = patientName;
					r.roomUri = uri;
					r.locked = locked;

					// Only direct children are examined and the rank attribute is not read, so
					// nurse order in the file becomes rank order; if several wall-panel children
					// exist, the last one wins.
					NodeList childNodes = room.getChildNodes();
					for(int j=0; j<childNodes.getLength(); j++) {
						Node child = childNodes.item(j);
						if(child.getNodeName().equals("nurse") && child instanceof Element) {

							// found a nurse node
							String nurseUri = child.getTextContent();

							Nurse n = new Nurse(nurseUri, r);
							r.assigned.add(n);

						} else if(child.getNodeName().equals("wall-panel") && child instanceof Element) {
							String wallPanelUri = child.getTextContent();

							r.wallPanelUri = wallPanelUri;
						}
					}

					callplan.rooms.add(r);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return callplan;
	}

}
