package com.evvinia.lib.utility;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// video image utilities
public class ImageUtils {

  // matches the subdomain in front of books.g
  static Pattern bookUrlPattern = Pattern.compile("/([a-z0-9]*)[.]books[.]g", Pattern.CASE_INSENSITIVE);

  public static String toHttps(String url) {
    return url.toLowerCase().startsWith("http://") ? "https"+url.substring(4) : url;
  }

  public static String cleanImageUrl(String url) {

    DebugLog.logDebug("image clean", "start: "+url);

    // return clean url
    url = StringUtil.decodeUrlSymbols(url);

    // get last part starting from http if present
    if (url.startsWith("overart")) url = "https://c"+url;
    url = url.lastIndexOf("http") > 5 ? url.substring(url.lastIndexOf("http")) : url;

    // regular cleanup
    url = url.replaceAll("zoom[=][0-9]+", "zoom=1");
    // Removes size markers, e.g. "img._SL500_.jpg" becomes "img.jpg".
    url = url.replaceAll("[.][_]S[A-Z][0-9]+[_][.]", ".");
    // Same, but when the marker runs into a percent sign it removes everything up to the next dot.
    url = url.replaceAll("[.][_]S[A-Z][0-9]+[%].*?[.]", ".");
    // Removes marker groups with two sizes, e.g. "._AC_SR300,200_." becomes ".".
    url = url.replaceAll("[.][_]AC.*?[_]S[A-Z][0-9]+[,][0-9]+[_][.]", ".");
    url = url.replace("&edge=curl", "");

    // books url
    if (url.toLowerCase().matches(".*?books[.]g.*")) {

      // change prefix to https
      url = toHttps(url);                           // use https

      // remove specific options
      Matcher match = bookUrlPattern.matcher(url);
      boolean matchFound = match.find();
      // The match ends with the 7-character "books.g", so end minus 7 keeps it: "/abc.books.g"
      // becomes "/books.g".
      if (matchFound) {
        // keep the slash, drop the subdomain and continue from "books.g"
        url = url.substring(0, match.start() + 1) + url.substring(match.end() - 7);
      }

    }

    DebugLog.logDebug("image clean", "end: "+url);

    return url;
  }

  public static boolean isPlaceholderImage(String url, String singleChar) {

    // For example, "no-cover.jpg" becomes "nocoverjpg" and matches below. url must be non-null.
    url = url.toLowerCase().replace("-", "").replace("_", "").replace(".", "");
    if (url.length()==0) return true;
    if (url.contains("nocover")) return true;
    if (url.contains("noimage")) return true;
    if (url.contains("noimg")) return true;
    if (url.contains("nophoto")) return true;
    if (url.contains("comingsoon")) return true;
    if (url.contains("missing")) return true;
    if (url.contains("blank")) return true;
    // singleChar is a regex that must match the whole stripped string; null or empty never
    // matches.
    return !(singleChar == null || singleChar.length() <= 0) && url.matches(singleChar);

  }

  /**
   * Compares case-insensitively and returns the first matching position, or -1 for no match or an
   * empty cursor. The cursor is left at the match or past the end.
   */
  public static int findRowPosition(Cursor dbCursor, String uri, String col) {
    int imdbCol = dbCursor.getColumnIndex(col);
    if (dbCursor.moveToFirst()) {
      do {
        if (uri.equalsIgnoreCase(dbCursor.getString(imdbCol))) {
          return dbCursor.getPosition();
        }
      } while (dbCursor.moveToNext());
    }
    return -1;
  }

  // convert a cursor to an array list of string arrays
  // the cursor is iterated once and is left after its last row
  public static List<String[]> cursorToList(Cursor cursor) {

    List<String[]> list = new ArrayList<String[]>();
    if (cursor==null) return list;

    try {
      int colIdCount = cursor.getColumnCount();
      for (boolean exists = cursor.moveToFirst(); exists; exists = cursor.moveToNext()) {
        // Each array has one extra trailing slot that stays null.
        String[] cols = new String[colIdCount+1];
        // loop through columns and process list
        for (int i=0; i<colIdCount; i++) {
          cols[i] = cursor.getString(i);
        }
        list.add(cols);
      }
      return list;
    } catch (Exception e) {
      DebugLog.logError("cursor error","failed to get list array from cursor: "+e.getMessage());
      // A failure returns null, while a null cursor returns an empty list, so callers must handle
      // both.
      return null;
    }

  }

  public static String serializeCursor(Cursor cursor) {
    StringBuilder cursorData = new StringBuilder();
    // Cursor values are written as given; a null value is appended by StringBuilder as the text
    // "null".
    final String SEP = "[|-U-|]";
    final String SEP2 = "[|-Y-|]";
    final String NL = "\n";
    final String CR = "\r";
    int columnCount = cursor.getColumnCount();
    // Produces "count|sep|cols|sep|name1|sep|..." with each row after it starting with SEP2.
    cursorData.append(cursor.getCount()).append(SEP).append(columnCount).append(SEP);
    for (int i = 0; i < columnCount; i++) {
      cursorData.append(cursor.getColumnName(i)).append(SEP);
    }
    for (boolean exists = cursor.moveToFirst(); exists; exists = cursor.moveToNext()) {
      cursorData.append(SEP2);
      for (int i = 0; i < columnCount; i++) {
        cursorData.append(cursor.getString(i)).append(SEP);
      }
    }
    // CR and LF become the literal text {\r} and {\n}, so the result holds no line breaks;
    // deserializeCursor reverses this.
    StringUtil.replaceAllInBuilder(cursorData,CR,"{\\r}");
    StringUtil.replaceAllInBuilder(cursorData,NL,"{\\n}");

    return cursorData.toString();
  }

  public static MatrixCursor deserializeCursor(String cursorData) {

    cursorData = cursorData.replace("{\\r}", "\r").replace("{\\n}", "\n");
    String[] rows = StringUtil.splitArray(cursorData, "[|-Y-|]");
    // rows[0] is the header; the column names start at index 2, after the row and column counts.
    String[] rowVals = StringUtil.splitArray(rows[0], "[|-U-|]");
    int rowCount = Integer.parseInt(rowVals[0]);
    int colCount = Integer.parseInt(rowVals[1]);
    String[] colNames = new String[colCount];
    for (int i = 0; i < colCount; i++) {
      colNames[i] = rowVals[i + 2];
    }
    // The stored row count is only the initial capacity; actual rows come from the split below.
    MatrixCursor cursor = new MatrixCursor(colNames, rowCount);
    for (int i = 1; i < rows.length; i++) {
      rowVals = StringUtil.splitArray(rows[i], "[|-U-|]");
      String[] rowValsPositions = new String[colCount];
      for (int j = 0; j < colCount; j++) {
        rowValsPositions[j] = rowVals[j];
      }
      cursor.addRow(rowValsPositions);
    }
    return cursor;
  }

  public static String lookupValue(String imdbUri, String dateId, String uriData) {
    // look for uri in imdb uri data passed
    String value = "";
    String[] urirows = StringUtil.splitArray(uriData, "[|-Y-|]");
    // Fewer than two parts means only a header and no rows.
    if (urirows.length < 2) return "";
    for (int i = 1; i < urirows.length; i++) {
      String[] vals = StringUtil.splitArray(urirows[i], "[|-U-|]");
      // Needs at least five values in the row and exact matches on the first two columns. The
      // first such row wins, returning column 4, or else 3, or else 2; the result is "" when no
      // row matches.
      if (!(vals.length >= 5 && vals[0].equals(imdbUri) && vals[1].equals(dateId))) continue;
      // take the last non-empty of columns 4, 3 and 2
      value = vals[4];
      if (value.isEmpty()) value = vals[3];
      if (value.isEmpty()) value = vals[2];
      break;
    }
    return value;
  }


  // Names other callers use for the members above.
  public static String resolveUrl(String url) { return cleanImageUrl(url); }
}
