/*
 * Holds one nurse call's room, type, state and sender URI, and converts it to and from XML with a
 * nursecall root and room, type and state children. createXML builds a DOM tree and serializes it
 * through an indenting Transformer. parseXML reads the three element texts back and maps type and
 * state to the enums by name. The sender URI is not written to the XML, so after a round trip it
 * is null.
 */
package no.ntnu.item.nursecall.common;

import java.io.StringReader;
import java.io.StringWriter;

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
import org.xml.sax.InputSource;

public class NurseCall {
	
	private String room;
	private NurseCallType type;
	private NurseCallState state;
	private String senderUri;

	public void setRoom(String room) {
		this.room = room;
	}
	
	public void setCallType(NurseCallType type) {
		this.type = type;
	}
	
	public void setNurseCallState(NurseCallState state) {
		this.state = state;
	}
	
	public void setSenderUri(String uri) {
		this.senderUri = uri;
	}
	
	public String getRoom() {
		return room;
	}
	
	public NurseCallType getCallType() {
		return type;
	}
	
	public NurseCallState getNurseCallState() {
		return this.state;
	}
	
	public String getSenderUri() {
		return senderUri;
	}
	
	/**
	 * Type and state must be set first, because name() is called on them. For example, room 12,
	 * NORMAL and INITIAL give room, type and state elements holding 12, NORMAL and INITIAL.
	 */
	public String createXML() {
		DocumentBuilderFactory docFactory = 
				DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		Document doc = docBuilder.newDocument();
		if(doc == null) return null;
		//Create the root element node
		Element nursecall = doc.createElement("nursecall");
		doc.appendChild(nursecall);
		//Create nurse call room node
		Element roomNode = doc.createElement("room");
		roomNode.appendChild(doc.createTextNode(room));
		nursecall.appendChild(roomNode);
		//Call type node
		Element typeNode = doc.createElement("type");
		typeNode.appendChild(doc.createTextNode(this.type.name()));
		nursecall.appendChild(typeNode);
		//Call state node
		Element stateNode = doc.createElement("state");
		stateNode.appendChild(
				doc.createTextNode(this.state.name()));
		nursecall.appendChild(stateNode);
		//Transfer Document Node into a string XML
		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(doc);
		try {
			Transformer transformer = 
					TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		// If the transform threw, the exception was only printed, and whatever the writer holds,
		// possibly nothing, is returned.
		String xmlString = result.getWriter().toString();
		return xmlString;
	}
	
	/**
	 * Returns null for null or empty input and for any parse failure. A missing room, type or
	 * state element makes item(0) return null, so the dereference throws into the outer catch.
	 */
	public static NurseCall parseXML(String content) {
		if(content == null || content.equals("")) return null;
		NurseCall call = null;
		InputSource is = new InputSource(new StringReader(content));
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		//Refuse DOCTYPE declarations and entity expansion where the parser supports it
		dbFactory.setExpandEntityReferences(false);
		try {
			// If the parser rejects this feature, the exception is ignored and parsing goes on
			// with the factory defaults.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {}
		try {
			call = new NurseCall();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			// The whole document is searched, so the first element with each name in document
			// order is used, at any depth.
			String room = doc.getElementsByTagName("room")
					.item(0).getTextContent();
			String type = doc.getElementsByTagName("type")
					.item(0).getTextContent();
			String state = doc.getElementsByTagName("state")
					.item(0).getTextContent();
			//Try the parsed strings to enum types, 
			//an exception is thrown if invalid strings exist
			call.setRoom(room);
			// A name that doesn't match exactly, such as "normal", makes valueOf throw. The
			// exception is swallowed, the field stays null and the call is still returned.
			try {
				call.setCallType(NurseCallType.valueOf(type));
			} catch (Exception e) {}
			try {
				call.setNurseCallState(NurseCallState.valueOf(state));
			} catch (Exception e) {}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return call;
	}
	
}
