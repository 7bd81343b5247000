/*
 * Base SAX handler that tracks element nesting and watches for the first element named
 * targetElement. Every attribute of every opened element goes to onAttribute. Each element that
 * closes inside the target also goes there, with its collected text. Closing the target ends
 * collection. Subclasses must override onAttribute, whose base version throws, and can write
 * values into cursor through addValue. parseString and parseStream reset the state, take over the
 * alternate column lists, parse, and return an error message or null.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import java.io.StringReader;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlCursorHandler extends DefaultHandler {
    /**
     * False names elements by localName; true uses the qualified name unless it is empty.
     */
    public boolean namespaceAware = false;
    public boolean inTarget = false;
    public boolean finished = false;
    public MatrixCursor cursor = null;
    public List<Integer> intValues = null;
    public List<Integer> longValues = null;
    public List<String> stringValues = null;
    // The lookup's names for the lists above (found, used and wanted columns); taken over when a
    // parse starts.
    public List<Integer> foundColumns = null;
    public List<Integer> usedColumns = null;
    public List<String> wantedFields = null;

    protected String targetElement = "";
    protected String parseError = null;

    /**
     * Collects text between events and is cleared at each element start.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private Stack<String> elementStack = new Stack<String>();

    private static XMLReader newXmlReader() throws SAXException, ParserConfigurationException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Without namespaces SAX reports an empty localName, and no element would match.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader reader = sp.getXMLReader();
        //do not resolve external entities where the parser supports it
        try {
            // If the parser rejects these features, parsing goes on with its defaults.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
        }
        return reader;
    }

    private String parseSource(InputSource inputSource) {
        // State is reset first, so a handler can be reused for another document.
        reset();
        // Each non-null alternate list replaces its counterpart; a null one leaves the existing
        // list in place.
        if (foundColumns != null) intValues = foundColumns;
        if (usedColumns != null) longValues = usedColumns;
        if (wantedFields != null) stringValues = wantedFields;

        try {
            XMLReader xr = newXmlReader();
            xr.setContentHandler(this);
            xr.parse(inputSource);
        } catch (Exception ex) {
            // Parser failures, including exceptions from onAttribute during startElement, end the
            // parse and return their message.
            return ex.getMessage();
        }

        // Null on success, or the last onAttribute error caught in endElement.
        return parseError;
    }

    protected void addValue(Integer id, int dataType, String val, boolean flag) {
        // Writes one value into cursor using the handler's three lists; the final false argument
        // is fixed.
        BookLookup.setFieldValue(cursor, intValues, longValues, stringValues, id, dataType, val, flag, false);
    }

    @Override
    public void characters(char[] ac, int start, int length) throws SAXException {
        // Text may arrive in several chunks, so it is only appended here and read when the element
        // closes.
        textBuffer.append(ac, start, length);//delay parsing
    }

    @Override
    public void endElement(String uri, String localName, String partname) {
        //use the local name unless namespace aware
        if (!namespaceAware) partname = localName;
        else if (partname.length() == 0) partname = localName;

        String name = partname;

        // Popped first so the parent is the enclosing element, not the one closing.
        elementStack.pop();
        String parent = elementStack.size() > 0 ? elementStack.lastElement() : "";

        // Nothing is handled after the target closes or while no cursor is set.
        if (!finished && cursor != null) {
            if (inTarget) {
                if (name.equalsIgnoreCase(targetElement)) {
                    // Only the first target element is used, because startElement sets inTarget
                    // only before this flag is set.
                    finished = true;
                } else {
                    // Because the buffer clears at each start, a parent sees only the text after
                    // its last child opened. In <a>x<b>y</b>z</a>, b gets "y" and a gets "yz".
                    String value = textBuffer.toString();
                    try {
                        onAttribute(name, parent, value);
                    } catch (Exception ex) {
                        // Errors here are recorded and the parse continues; a later error
                        // overwrites an earlier one.
                        parseError = ex.getMessage();
                    }
                }
            }
        }
    }

    /**
     * Any attribute or in-target text reaches this method, so a subclass that does not override it
     * fails the parse.
     */
    protected void onAttribute(String name, String parent, String value) throws Exception {
        // subclasses handle element text and attribute values
        throw new NullPointerException();
    }

    protected void onElementOpened(String name, String parent) {
        // Called for every opened element, not only the target, so overrides of onTargetElement
        // must check the name.
        onTargetElement(name);
    }

    protected void onTargetElement(String name) {
    }

    public String parseString(String src) {
        InputSource is = new InputSource(new StringReader(src));
        return parseSource(is);
    }

    public String parseStream(InputSource is) {
        return parseSource(is);
    }

    protected void reset() {
        inTarget = false;
        finished = false;
        elementStack.clear();
        // textBuffer is not cleared here; the next startElement clears it.
        parseError = null;
    }

    @Override
    public void startElement(String uri, String localName, String partname, Attributes attributes) throws SAXException {

        //use the local name unless namespace aware
        if (!namespaceAware) partname = localName;
        else if (partname.length() == 0) partname = localName;

        // Clearing the text at each start keeps text from earlier siblings out of this element's
        // value.
        textBuffer.setLength(0);//only delete contents not the buffer

        String name = partname;

        // The parent is read before the push, so it is the element that encloses this one.
        String parent = elementStack.size() > 0 ? elementStack.lastElement() : "";
        elementStack.push(name);

        // The first target element opens the region; after finished is set, later ones are
        // ignored.
        if (name.equalsIgnoreCase(targetElement) && !finished)
            inTarget = true;

        onElementOpened(name, parent);

        // Attributes are handled for every element, inside the target or not. They are handled
        // after onElementOpened and before any text of the element.
        for (int i = 0; i < attributes.getLength(); i++) {
            try {
                String attrName = attributes.getLocalName(i);
                onAttribute(attrName, name, attributes.getValue(i));
            } catch (Exception ex) {
                // Wrapping the failure in a SAXException stops the parse, unlike errors raised in
                // endElement.
                throw new SAXException(ex);
            }
        }
    }

}
