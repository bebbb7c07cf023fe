package com.ixvolor.gpslogger.parser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DOM helpers shared by the XML parsers.
 */
public abstract class AbstractParser {
    private static final String[] TIME_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};

    /**
     * The trimmed text of the first descendant with the tag name, or null if there is none.
     */
    protected String parseFromElement(Element parent, String tagName) {
        NodeList list = parent.getElementsByTagName(tagName);
        if (list == null || list.getLength() == 0)
            return null;
        return list.item(0).getTextContent().trim();
    }

    /**
     * An ISO 8601 time in ms since 1970; without a zone it is taken as UTC. Long.MIN_VALUE when it
     * cannot be read.
     */
    protected long getTimeStamp(String isoTime) {
        for (String format : TIME_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition pos = new ParsePosition(0);
            Date date = sdf.parse(isoTime.trim(), pos);
            if (date != null && pos.getIndex() == isoTime.trim().length())
                return date.getTime();
        }
        return Long.MIN_VALUE;
    }
}
