package de.weldazo.handicapx.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {

    public static final String TAG_ARRAY = "array";
    public static final String TAG_STRING = "string";

    /**
     * Must start on a START_TAG. Consumes the whole element, including nested ones, and stops on
     * its matching END_TAG.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();

            if (event == XmlPullParser.END_TAG) {
                --depth;
            } else if (event == XmlPullParser.START_TAG) {
                ++depth;
            }
        }
    }

    /**
     * Expects the layout <array><string>...</string>...</array>. The two next() calls step over
     * the whitespace before the first string tag.
     */
    public static List<String> readArray(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_ARRAY);
        List<String> values = new ArrayList<>();

        parser.next();// initial skip
        parser.next();
        // Stops at the first event that is not a <string> tag, which must be the closing </array>.
        while (TAG_STRING.equals(parser.getName())) {
            values.add(readTag(parser, TAG_STRING));
        }

        parser.require(XmlPullParser.END_TAG, null, TAG_ARRAY);
        return values;
    }

    /**
     * this assumes that we are at an start tag and the next event is a text event that is the value.
     */
    public static String readTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        String value = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tag);
        // Moves to the next tag so the loop in readArray can test its name.
        parser.nextTag();
        return value;
    }

    /**
     * this assumes that we are at an start tag and the next event is a text event that is the value.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String value = "";
        // An element with no text returns an empty string and the parser stays where it is.
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.nextTag();
        }
        return value;
    }
}
