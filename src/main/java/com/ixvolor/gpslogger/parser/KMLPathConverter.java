/*
 * Loads a KML source, given as a file name or URL or as an Android Uri, parses it into a DOM and
 * lets KMLParser fill a PathDataCollector from which a Path is built. Both public entry points go
 * through getPathInternal, which returns null when the document holds no usable data or any step
 * throws, and closes the stream in every case.
 */
package com.ixvolor.gpslogger.parser;

import android.net.Uri;

import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

public class KMLPathConverter extends AbstractPathConverter {

  public static Path getPath(String pfileName, String expectedName) {
    InputStream ins = IOUtils.getUrlAsDataInputStreamYouNeedToCloseYourselfAfterUsage(pfileName);
    Path path = getPathInternal(ins, expectedName);
    return path;
  }

  public static Path importFromUnknownUri(Uri puri) {
    InputStream ins = IOUtils.getUriAsDataInputStreamYouNeedToCloseYourselfAfterUsage(puri);
    return getPathInternal(ins, null);
  }

  private static Path getPathInternal(InputStream ins, String expectedName) {
    Path betterOrNull = null;
    try {
      KMLParser kmlParser = new KMLParser();
      PathDataCollector col = new PathDataCollector(expectedName, true);
      Document kmlDom = getDocumentBuilder().parse(ins);
      kmlParser.parse(kmlDom, col);
      if (col.hasAnyData()) {
        betterOrNull = createPathObj(col, true, true);
      }
    } catch (Throwable t) {
      // unreadable data results in no path
    } finally {
      if (ins != null) {
        try {
          ins.close();
        } catch (IOException e) {
        }
      }
    }
    return betterOrNull;
  }

}
