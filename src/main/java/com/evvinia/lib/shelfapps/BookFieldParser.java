/*
 * Turns the attributes of a parsed XML "work" element into field values. Each attribute is matched
 * by name to a field code and passed to addValue. Titles are split into title, series and series
 * number. The three publication date parts are gathered across calls in publicationParts and
 * stored as one date once all three are non-empty. reset clears the parts and targets the "work"
 * element again.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.ImageUtils;

public class BookFieldParser extends XmlCursorHandler
{
    public BookFieldParser(String filterPath)
    {

    }

    @Override
    protected void onTargetElement(String value){ };

    @Override
    protected void reset()
    {
        // Fresh parts on each reset, so one date cannot mix parts from two records.
        publicationParts = new String[3];
        targetElement = "work";
        super.reset();
    };
    private String[] publicationParts = new String[3];

    @Override
    protected void onAttribute(String name, String value, String type)
    {
        //create fields as needed
        int code = 0;
        // The text to store arrives in type. A later match overwrites code, and an unrecognised
        // name still goes to addValue with code 0.
        boolean isImage = false;
        if (name.equalsIgnoreCase("name") && value.equalsIgnoreCase("author"))
        {
            code = 15;
        }
        // An image URL that ImageUtils reports as a placeholder is not flagged as an image and is
        // stored with code 0 as plain text.
        if (name.equalsIgnoreCase("image_url") && !ImageUtils.isPlaceholderImage(type, ""))
        {
            isImage = true;
            code = 5;
        }
        boolean publicationDate = false;
        if (name.equalsIgnoreCase("original_publication_year"))
        {
            publicationParts[2] = type;
            publicationDate = true;
        }
        if (name.equalsIgnoreCase("original_publication_month"))
        {
            publicationParts[1] = type;
            publicationDate = true;
        }
        if (name.equalsIgnoreCase("original_publication_day"))
        {
            publicationParts[0] = type;
            publicationDate = true;
        }

        // A parenthesis is checked before a colon, and either one must come after the first
        // character. For example, "Foo: Bar#2" leaves the title "Foo" and stores "Bar" under the
        // series column's kind and "2" under its sign. This split happens only when column 10 is
        // numeric; otherwise "Bar#2" is stored whole.
        if (name.equalsIgnoreCase("title"))
        {
            int i;
            if ((i = type.indexOf('(')) > 0)
            {
                String troubleText = type.substring(i + 1).trim();
                type = type.substring(0, i).trim();
                String series= TitleParser.normalizeSeriesName(troubleText);
                String format = "";
                FieldInfo fieldInfo = ShelfSettings.columnInfo(10);
                int pos;
                if ((pos = series.indexOf('#')) > 0 && fieldInfo.isNumeric())
                {
                    format = series.substring(pos + 1).trim();
                    series = series.substring(0, pos);
                }
                if (series.length() > 0) addValue(fieldInfo.kind, 1, series, false);
                if (format.length() > 0) addValue(fieldInfo.getSign(), 1, format, false);
            }
            else if ((i = type.indexOf(':')) > 0)
            {
                String troubleText = type.substring(i + 1).trim();
                type = type.substring(0, i).trim();
                String series = troubleText;
                FieldInfo fieldInfo = ShelfSettings.columnInfo(10);
                String format = "";
                int pos;
                if ((pos = series.indexOf('#')) > 0 && fieldInfo.isNumeric())
                {
                    format = series.substring(pos + 1).trim();
                    series = series.substring(0, pos);
                }
                if (series.length() > 0) addValue(fieldInfo.kind, 1, series, false);
                if (format.length() > 0) addValue(fieldInfo.getSign(), 1, format, false);
            }
            code = 2;
        }

        if (publicationDate)
        {
            if (publicationParts[0] != null && publicationParts[1] != null && publicationParts[2] != null)
            {
                if (publicationParts[0].length() > 0 && publicationParts[1].length() > 0 && publicationParts[2].length() > 0)
                {
                    // For example, year "1999", month "7" and day "3" give "1999-07-03", with a
                    // leading zero added to a single-digit month or day. Until all three parts are
                    // set, each part is sent with code 0.
                    type = publicationParts[2] +  "-" +(publicationParts[1].length() == 1 ? "0" : "") + publicationParts[1] + "-" + (publicationParts[0].length() == 1 ? "0" : "") + publicationParts[0];
                    code = 4;
                }
            }
        }
        addValue(code, 1, type, isImage);
    }
}
