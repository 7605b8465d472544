/*
 * Wraps the JAXP factories for two DOM tasks: making an empty document and turning one into text.
 * Checked configuration and transform exceptions are rethrown through ExceptionUtil.wrap, so the
 * methods declare none.
 */
package eye.util.xml;

import eye.util.ExceptionUtil;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlUtil {

	/** A new empty DOM document */
	public static Document create() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** The document as xml text, without the xml declaration */
	public static String toString(Document doc) {
		try {
			// A transformer without a stylesheet is an identity transform: it writes the DOM
			// unchanged as XML.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Only the declaration is dropped; the other output properties keep the transformer's
			// defaults.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
