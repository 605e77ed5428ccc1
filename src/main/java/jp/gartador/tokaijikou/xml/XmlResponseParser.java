/*
 * Walks an XML string with a pull parser and reports elements and text to three hook methods that
 * subclasses override. The parser tracks the most recently opened tag and a list of enclosing
 * tags, and it treats "resource" as a wrapper that is never added to that list. The parsing and
 * parsed flags mark when a run starts and ends; if an exception escapes, parsing stays true and
 * parsed is not set.
 */
package jp.gartador.tokaijikou.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlResponseParser {

    HashMap<String, Object> values = new HashMap<String, Object>();

    public boolean parsed = false;
    public boolean parsing = false;

    public XmlResponseParser() {
    }

    // hooks overridden by subclasses
    protected void onElementStart(String tag) {}

    protected void onTextValue(String tag,String subTag,String text) {}

    protected void onElementEnd(String tag) {}


    public void parseXml (String webResponse) throws IOException, XmlPullParserException {

        parsing = true;

        XmlPullParser xmlParser = Xml.newPullParser();

        xmlParser.setInput(new StringReader(webResponse));
        int eventType = xmlParser.getEventType();
        List<String> parentTags = new ArrayList<String>();
        String currentTag = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG :
                    // The tag that was open becomes a parent, unless it is empty or is "resource".
                    if(!currentTag.equals("") && !currentTag.equals("resource")) {
                        parentTags.add(currentTag);
                    }
                    // A tag opened directly inside "resource" reports the enclosing parent.
                    // Example: in <item><resource><name>, opening name calls
                    // onElementStart("item").
                    if(currentTag.equals("resource")) {
                        onElementStart(parentTags.get(parentTags.size()-1));
                    }
                    currentTag = xmlParser.getName();
                    break;

                case XmlPullParser.END_TAG :
                    // Closing the innermost parent, or any "resource", reports the innermost
                    // parent tag.
                    if(parentTags.size() != 0 && (parentTags.get(parentTags.size()-1).equals(xmlParser.getName()) ||
                            xmlParser.getName().equals("resource"))){
                        onElementEnd(parentTags.get(parentTags.size()-1));
                    }

                    if(!parentTags.isEmpty() && parentTags.contains(xmlParser.getName())) {
                        // remove(Object) drops the first matching entry in the list, not
                        // necessarily the innermost one.
                        parentTags.remove(xmlParser.getName());
                    }
                    currentTag = "";
                    break;

                case XmlPullParser.TEXT :
                    if(!parentTags.isEmpty() ) {
                        // Text is reported with the innermost parent and the open tag. Example:
                        // <item><resource><name>A</name> gives ("item", "name", "A").
                        onTextValue(parentTags.get(parentTags.size() - 1), currentTag, xmlParser.getText());
                    }
                    else
                    {
                        // Text with no parent, such as text inside the top-level element, gets ""
                        // as its parent.
                        onTextValue("", currentTag, xmlParser.getText());
                    }
                    break;
                default :
                    break;
            }
            eventType = xmlParser.next();
        }

        this.parsed = true;
        this.parsing = false;
    }
}
