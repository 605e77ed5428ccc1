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

        xmlParser.setInput(new StringReader(webResponse.toString()));
        int eventType = xmlParser.getEventType();
        List<String> tagValues = new ArrayList<String>();
        String subValue = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG :
                    if(!subValue.equals("") && !subValue.equals("resource")) {
                        tagValues.add(subValue);
                    }
                    if(subValue.equals("resource")) {
                        onElementStart(tagValues.get(tagValues.size()-1));
                    }
                    subValue = xmlParser.getName();
                    break;

                case XmlPullParser.END_TAG :
                    if(tagValues.size() != 0 && (tagValues.get(tagValues.size()-1).equals(xmlParser.getName()) ||
                            xmlParser.getName().equals("resource"))){
                        onElementEnd(tagValues.get(tagValues.size()-1));
                    }

                    if(!tagValues.isEmpty() && tagValues.contains(xmlParser.getName())) {
                        tagValues.remove(xmlParser.getName());
                    }
                    subValue = "";
                    break;

                case XmlPullParser.TEXT :
                    if(!tagValues.isEmpty() ) {
                        onTextValue(tagValues.get(tagValues.size() - 1), subValue, xmlParser.getText());
                    }
                    else
                    {
                        onTextValue("", subValue, xmlParser.getText());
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
