/*
 * Converts a list of user accounts, each stored as a Nurse with its uri, password and role, to and
 * from XML using the JDK DOM classes. parseXML reads a users document made of user elements, and
 * createXML writes the same shape, so a list written by one can be read by the other. Each
 * account's name element maps to the Nurse uri field; the Room link and the name field are left
 * unset.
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
 * Nurse list takes care of parsing and creating XML for nurse queries. 
 * Contains the response of the XML parsing, the "nurses" ArrayList
 * 
 */
public class NurseList{

	/*** Returns all nurses with
	 * its passwords and roles */
	public ArrayList<Nurse> nurses;


	/**
	 * Starts with an empty, modifiable list so callers and parseXML can add to it directly.
	 */
	public NurseList() {
		this.nurses = new ArrayList<Nurse>();
	}

	/**
	 * Returns null for null or empty input or when parsing throws; otherwise every user element
	 * with a name child becomes a Nurse, in document order.
	 */
	public static NurseList parseXML(String xml) {
		if(xml == null || xml.equals(""))
			return null;

		NurseList nurses = null;
		InputSource is = new InputSource(new StringReader(xml));
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

		// refuse DOCTYPE declarations so no external entities are resolved
		try {
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		try {
			nurses = new NurseList();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			// Matches user elements at any depth, not only children of the root.
			NodeList users = doc.getElementsByTagName("user");

			for(int i=0; i<users.getLength(); i++) {

				Node user = users.item(i);
				if(user.getNodeName().equals("user") && user instanceof Element) {

					NodeList childNodes = user.getChildNodes();
					String name = null;
					String password = null;
					String role = null;
					
					// Only direct children are read; if a child name repeats, the last one's text
					// wins, and a missing password or role stays null.
					for(int j=0; j<childNodes.getLength(); j++) {
						Node child = childNodes.item(j);
						if(child.getNodeName().equals("name") && child instanceof Element) {

							// found a name
							Element nameElement = (Element)child;
							name = nameElement.getTextContent();

						}else if(child.getNodeName().equals("password") && child instanceof Element){
							// found a password
							
							Element passwordElement = (Element) child;
							password = passwordElement.getTextContent();
						}else if(child.getNodeName().equals("role") && child instanceof Element){
							Element roleElement = (Element) child;
							role = roleElement.getTextContent();
						}
					}

					// A user without a name element is skipped, so a user with only a password and
					// a role adds nothing.
					if(name != null){
						Nurse n = new Nurse();
						n.uri = name;
						n.password = password;
						n.role = role;
						
						nurses.nurses.add(n);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return nurses;
	}

	/**
	 * Writes a users root with one user element per list entry, in list order, each holding name,
	 * password and role children in that order; with prettyPrint false all line breaks are removed
	 * to give a single line.
	 */
	public String createXML(boolean prettyPrint) {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		Document doc = docBuilder.newDocument();
		if(doc == null)
			return null;

		Element users = doc.createElement("users");
		doc.appendChild(users);

		for(Nurse n : this.nurses)
		{
			Element userNode = doc.createElement("user");
			Element nameNode = doc.createElement("name");
			nameNode.appendChild(doc.createTextNode(n.uri));
			Element passwordNode = doc.createElement("password");
			passwordNode.appendChild(doc.createTextNode(n.password));
			Element roleNode = doc.createElement("role");
			roleNode.appendChild(doc.createTextNode(n.role));
			
			userNode.appendChild(nameNode);
			userNode.appendChild(passwordNode);
			userNode.appendChild(roleNode);
			users.appendChild(userNode);
		}

		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(doc);
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			if(prettyPrint)
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			else transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}	

		String xmlString = result.getWriter().toString();

		if(!prettyPrint)
			xmlString = xmlString.replace("\n", "").replace("\r", "");

		return xmlString;

	}

}
