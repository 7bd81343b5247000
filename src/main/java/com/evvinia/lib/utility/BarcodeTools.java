package com.evvinia.lib.utility;

import java.util.ArrayList;

/**
 * Helper class to obtain information from barcodes.<br/> Contains
 * functions to deal with 13-digit EAN-UPC barcodes and their relation to
 * 10-digit ISBNs, as well as supplement portions.<br/>
 */
public class BarcodeTools
{
    //<editor-fold defaultstate="collapsed" desc="codes">
        
    /**
     * Substitutes the code tags in the text with their barcode-related
     * counterparts, without quoting.
     */
    public static String expandCodes(String text, String code)
    {
        return expandCodePlaceholders(text, code, false);
    }
    
    /**
     * Substitutes the code tags in the text with their barcode-related
     * counterparts, quoting them if requested.
     */
    public static String expandCodePlaceholders(String text, String code, boolean quoting)
    {
        String sql = text;
        String trimmedCode = code.trim();
        String codery = BarcodeScanner.cleanBarcode(trimmedCode, true).trim();
        String padded = codery + "               ";
        String code1 = padded.substring(0, 13).trim();
        String code2 = padded.substring(13).trim();

        if (sql.contains("{coderaw}"))
        {
            sql = sql.replace("{coderaw}", StringUtil.quoteIf(trimmedCode, quoting));
        }

        if (sql.contains("{code}"))
        {
            sql = sql.replace("{code}", StringUtil.quoteIf(codery, quoting));
        }

        if (sql.contains("{code64}"))
        {
            sql = sql.replace("{code64}", StringUtil.quoteIf(Base64Coder.encodeString(codery), quoting));
        }

        if (sql.contains("{code%}"))
        {
            sql = sql.replace("{code%}", ChecksumHelper.urlEncodeStrict(codery));
        }

        if (sql.contains("{code--}"))
        {
            sql = sql.replace("{code--}", StringUtil.quoteIf(formatDashed(codery), quoting));
        }

        if (sql.contains("{code---}"))
        {
            sql = sql.replace("{code---}", StringUtil.quoteIf(formatUpcDashed(codery, true), quoting));
        }

        if (sql.contains("{code----}"))
        {
            sql = sql.replace("{code----}", StringUtil.quoteIf(formatIsbnDashed(codery), quoting));
        }

        if (sql.contains("{code1---}"))
        {
            sql = sql.replace("{code1---}", StringUtil.quoteIf(formatUpcDashed(codery, false), quoting));
        }

        if (sql.contains("{code2#}"))
        {
            sql = sql.replace("{code2#}", StringUtil.quoteIf(getSupplement(codery), quoting));
        }

        if (sql.contains("{code13}"))
        {
            sql = sql.replace("{code13}", StringUtil.quoteIf(padded.substring(0, 13).trim(), quoting));
        }

        if (sql.contains("{code1}"))
        {
            sql = sql.replace("{code1}", StringUtil.quoteIf(code1, quoting));
        }

        if (sql.contains("{code2}"))
        {
            sql = sql.replace("{code2}", StringUtil.quoteIf(code2, quoting));
        }

        if (sql.contains("{code1%}"))
        {
            sql = sql.replace("{code1%}", StringUtil.quoteIf(StringUtil.urlEncode(code1), quoting));
        }

        if (sql.contains("{code2%}"))
        {
            sql = sql.replace("{code2%}", StringUtil.quoteIf(StringUtil.urlEncode(code2), quoting));
        }

        // When codeB or codeC is used as a value, it becomes codeA
        // so that it is replaced together with it
        if (sql.contains("={codeB}"))
        {
            sql = sql.replace("{codeB}", "{codeA}");
        }
        
        if (sql.contains("={codeC}"))
        {
            sql = sql.replace("{codeC}", "{codeA}");
        }

        if (sql.contains("{codeA}"))
        {
            sql = sql.replace("{codeA}", ChecksumHelper.urlEncodeStrict(trimmedCode));
        }

        if (sql.contains("{codeB}"))
        {
            sql = sql.replace("{codeB}", "");
        }
        
        if (sql.contains("{codeC}"))
        {
            sql = sql.replace("{codeC}", "");
        }
        

        return sql;
    }

    public static String isbn10CheckDigit(String isbn)
    {
        isbn = BarcodeScanner.cleanBarcode(isbn, true);
        if (isbn.length() < 9)
        {
            return "";
        }
        int sum = 0;
        for (int i = 0; i < 9; i++)
        {
            sum = sum + ((10 - i) * Character.getNumericValue(isbn.charAt(i)));
        }

        // = 11 - (MOD(sum, 11))
        int check = 11 - (sum % 11);

        // a result of 10 gives no check digit
        String result = String.valueOf(check);
        if (check == 10)
        {
            result = "";
        }
        else if (check == 11)
        {
            result = "0";
        }

        return result;
    }

    public static String ean13CheckDigit(String ean)
    {
        ean = BarcodeScanner.cleanBarcode(ean, true);
        if (ean.length() < 12)
        {
            return "";
        }
        int sum = 0;
        for (int i = 0; i < 12; i++)
        {
            sum = sum + ((i % 2 == 0 ? 1 : 3) * Character.getNumericValue(ean.charAt(i)));
        }

        // 10 - (MOD(sum, 10)), where 10 becomes 0
        int check = (10 - (sum % 10)) % 10;

        String result = String.valueOf(check);
        return result;
    }

    /**
     * Returns the UPC Supplement portion from a string.<br/>
     * @return up to 3 digits after the 12th, without leading zeros
     */
    public static String getSupplement(String barcode)
    {
        String result = "";
        if (barcode == null)
        {
            barcode = "";
        }
        if (barcode.trim().length() == 0)
        {
            return "";
        }
        if (barcode.length() > 12)
        {
            barcode = barcode + "       ";
            result = result + barcode.substring(12, 15).trim();
        }
        while (result.startsWith("0"))
        {
            result = (result + " ").substring(1).trim();
        }
        return result;
    }

    /**
     * Inserts dashes at blocks of 1,6,6 and the rest
     */
    public static String formatDashed(String barcode)
    {
        if (barcode == null)
        {
            barcode = "";
        }
        if (barcode.trim().length() == 0)
        {
            return "";
        }
        String result = "";
        result = barcode.substring(0, 1).trim();
        if (barcode.length() > 1)
        {
            result = result + "-";
            result = result + (barcode + "       ").substring(1, 7).trim();
        }
        if (barcode.length() > 7)
        {
            result = result + "-";
            result = result + (barcode + "       ").substring(7, 13).trim();
        }
        if (barcode.length() > 13)
        {
            result = result + "-";
            result = result + (barcode + "       ").substring(13).trim();
        }
        return result;
    }

    /**
     * Inserts dashes at blocks of 1,5,5,1 and, if requested, the supplement
     */
    public static String formatUpcDashed(String barcode, boolean includeSupplement)
    {
        if (barcode == null)
        {
            barcode = "";
        }
        if (barcode.trim().length() == 0)
        {
            return "";
        }
        String result = "";
        result = barcode.substring(0, 1).trim();
        if (barcode.length() > 1)
        {
            result = result + "-";
            result = result + (barcode + "       ").substring(1, 6).trim();
        }
        if (barcode.length() > 6)
        {
            result = result + "-";
            result = result + (barcode + "       ").substring(6, 11).trim();
        }
        if (barcode.length() > 11)
        {
            result = result + "-";
            result = result + (barcode + "       ").substring(11, 12).trim();
        }
        if (includeSupplement)
        {
            if (barcode.length() > 12)
            {
                result = result + "-";
                result = result + (barcode + "       ").substring(12).trim();
            }
        }
        return result;
    }

    /**
     * Removes dashes, then inserts dashes at blocks of 3,1,5,3 and the rest
     */
    public static String formatIsbnDashed(String barcode)
    {
        if (barcode == null)
        {
            barcode = "";
        }
        if (barcode.trim().length() == 0)
        {
            return "";
        }
        barcode = barcode.replace("-", "");
        String result = "";
        result = barcode.substring(0, 3).trim();
        if (barcode.length() > 3)
        {
            result = result + "-";
            result = result + (barcode + "       ").substring(3, 4).trim();
        }
        if (barcode.length() > 4)
        {
            result = result + "-";
            result = result + (barcode + "       ").substring(4, 9).trim();
        }
        if (barcode.length() > 9)
        {
            result = result + "-";
            result = result + (barcode + "       ").substring(9, 12).trim();
        }
        if (barcode.length() > 12)
        {
            result = result + "-";
            result = result + (barcode + "       ").substring(12).trim();
        }
        return result.trim();
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="parsing">
    
    public static boolean isBlank(String barcode)
    {
        if (barcode == null)
        {
            return false;
        }
        barcode = BarcodeScanner.cleanBarcode(barcode, true).toUpperCase();
        barcode = barcode.replaceAll("", "");
        if (barcode.length() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the string seems to be a 13-digit or 10-digit
     * ISBN.<br/>
     * @param barcode can be null
     * @return true if this string could be valid ISBN.
     */
    public static boolean isIsbn(String barcode)
    {
        if (barcode == null)
        {
            return false;
        }
        if (isIsbn13(barcode))
        {
            return true;
        }
        if (isIsbn10(barcode))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the string seems to be a 10-digit ISBN with a matching
     * check digit, or a 9-digit number.<br/>
     * @return true if this string could be valid ISBN-10.
     */
    public static boolean isIsbn10(String barcode)
    {
        barcode = BarcodeScanner.cleanBarcode(barcode, true);
        if (!isAlphanumeric(barcode))
        {
            return false;
        }
        if (barcode.length() == 10)
        {
            String checkDigit = isbn10CheckDigit(barcode);
            if (checkDigit.length() > 0)
            {
                if (barcode.toUpperCase().endsWith(checkDigit))
                {
                    return true;
                }
            }
        }
        if (barcode.length() == 9)
        {
            if (isNumeric(barcode))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the string seems to be a 13-digit ISBN
     * starting with 978, 979 or 977.<br/>
     * @return true if this string could be valid ISBN-13.
     */
    public static boolean isIsbn13(String barcode)
    {
        barcode = BarcodeScanner.cleanBarcode(barcode, true);
        if (!isAlphanumeric(barcode))
        {
            return false;
        }
        if (barcode.length() == 13)
        {
            if (barcode.startsWith("978") || barcode.startsWith("979") || barcode.startsWith("977"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the string seems to be a 13-digit ISSN.<br/>
     * @return true if the string could be valid ISSN-13.
     */
    public static boolean isIssn13(String barcode)
    {
        barcode = BarcodeScanner.cleanBarcode(barcode, true);
        if (barcode.length() == 13)
        {
            if (barcode.startsWith("977"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the string seems to be a long code, ISBN-13, ISBN-10,
     * EAN or blank barcode.<br/>
     */
    public static boolean isAnyBarcode(String barcode)
    {
        if (isLongCode(barcode))
        {
            return true;
        }
        if (isIsbn13(barcode))
        {
            return true;
        }
        if (isIsbn10(barcode))
        {
            return true;
        }
        if (isEan(barcode))
        {
            return true;
        }
        if (isBlank(barcode))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the text contains only digits, dots and minus signs.
     * Null and empty text are not numeric.
     */
    public static boolean isNumeric(String text)
    {
        if (text == null)
        {
            return false;
        }
        if (text.length()==0)
        {
            return false;
        }
        text = text.replaceAll("[0-9.\\-]", "").trim();
        if (text.length() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the cleaned barcode contains just alphanumeric characters.
     */
    public static boolean isAlphanumeric(String barcode)
    {
        if (barcode == null)
        {
            return false;
        }
        barcode = BarcodeScanner.cleanBarcode(barcode, true).toUpperCase();
        barcode = barcode.replaceAll("", "");
        if (barcode.length() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the cleaned barcode has a 2-digit or 5-digit supplement
     * beyond 12 digits: type 2 wants 2 digits, type 5 wants 5 digits,
     * types 0 and 1 accept either.
     */
    public static boolean hasValidHyphens(String barcode, int type)
    {
        int diff = BarcodeScanner.cleanBarcode(barcode, true).length() - 12;
        if (type == 2)
        {
            if (diff == 2)
            {
                return true;
            }
        }
        if (type == 5)
        {
            if (diff == 5)
            {
                return true;
            }
        }
        if (type == 1)
        {
            if (diff == 5 || diff == 2)
            {
                return true;
            }
        }
        if (type == 0)
        {
            if (diff == 5 || diff == 2)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if a string seems to be an EAN
     * (alphanumeric, 12 or 13 characters).
     */
    public static boolean isEan(String barcode)
    {
        barcode = BarcodeScanner.cleanBarcode(barcode, true);
        if (!isAlphanumeric(barcode))
        {
            return false;
        }
        if (barcode.length() == 13)
        {
            return true;
        }
        if (barcode.length() == 12)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true is the string could be a Long UPC barcode
     */
    public static boolean isLongCode(String barcode)
    {
        barcode = BarcodeScanner.cleanBarcode(barcode, true);
        if (barcode.length() == 17)
        {
            return true;
        }
        if (barcode.length() == 14)
        {
            return true;
        }
        return false;
    }

    /**
     * Converts an ISBN-10 into ISBN-13.
     * Other barcodes are only cleaned.
     */
    public static String toIsbn13(String isbn)
    {
        if (isbn == null)
        {
            return "";
        }
        if (isbn.length() == 0)
        {
            return "";
        }
        isbn = BarcodeScanner.cleanBarcode(isbn, true);
        if (isbn != null)
        {
            if (isIsbn10(isbn))
            {
                String prefixed = "978" + isbn.substring(0, 9);
                String checkDigit = ean13CheckDigit(prefixed);
                if (checkDigit.length() == 0)
                {
                    return isbn;
                }
                isbn = prefixed + checkDigit;
            }
        }
        return isbn;
    }

    /**
     * Converts an ISBN-13 into ISBN-10.
     * Other barcodes are only cleaned.
     */
    public static String toIsbn10(String ean)
    {
        if (ean == null)
        {
            return "";
        }
        if (ean.length() == 0)
        {
            return "";
        }
        ean = BarcodeScanner.cleanBarcode(ean, true);
        if (ean != null)
        {
            if (ean.length() == 13)
            {
                if (isIsbn13(ean))
                {
                    String core = ean.substring(3, 12);
                    String checkDigit = isbn10CheckDigit(core);
                    if (checkDigit.length() == 0)
                    {
                        return ean;
                    }
                    ean = core + checkDigit;
                }
            }
        }
        return ean;
    }
    
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="ordering">
    
    /**
     * Reorders a barcode list.<br/>
     * The first barcode goes in front if it is the EAN or the first other
     * alphanumeric code, followed by the best of long code, ISBN-13, ISBN-10
     * or EAN, then the other alphanumeric codes. The remaining codes are only
     * kept if nothing else was added.
     * @param barcodesList 
     */
    public static void sortBarcodes(ArrayList<String> barcodesList)
    {
        ArrayList<String> othersAlpha = new ArrayList<>();
        ArrayList<String> othersNum = new ArrayList<>();
        
        String t = "";
        String first = "";
        String twoPart = "";
        String isbn13 = "";
        String isbn10 = "";
        String ean = "";
        
        for (int i = 0; i < barcodesList.size(); i++)
        {
            t = barcodesList.get(i);
            if (StringUtil.isBlank(t))
            {
                continue;
            }
            DebugLog.logDebug("BARCODES", "checking " + t);
            if (first.isEmpty()) {first=t;}
            if (isLongCode(t))
            {
                if (t.length()>twoPart.length())
                {
                    twoPart=t;
                }
                continue;
            }
            if (isIsbn13(t))
            {
                if (t.length()>isbn13.length())
                {
                    isbn13=t;
                }
                continue;
            }
            if (isIsbn10(t))
            {
                if (t.length()>isbn10.length())
                {
                    isbn10=t;
                }
                continue;
            }
            if (isEan(t))
            {
                if (t.length()>ean.length())
                {
                    ean=t;
                }
                continue;
            }
            if (isAlphanumeric(t))
            {
                othersNum.add(t);
                continue;
            }
            othersAlpha.add(t);
        }
        barcodesList.clear();
        DebugLog.logDebug("BARCODES", "first= " + first);
        DebugLog.logDebug("BARCODES", "twopart= " + twoPart);
        DebugLog.logDebug("BARCODES", "" + isbn13);
        DebugLog.logDebug("BARCODES", "" + isbn10);
        DebugLog.logDebug("BARCODES", "" + ean);
        DebugLog.logDebug("BARCODES", "othersNum= " + StringUtil.joinList(othersNum, ","));
        DebugLog.logDebug("BARCODES", "othersAlpha= " + StringUtil.joinList(othersAlpha, ","));
        
        boolean added = false;
        String eanCandidate = ean;
        if (!first.isEmpty()) 
        {
            if (first.equals(ean))
            {
                barcodesList.add(first);
                added=true;
                // the EAN is already in front
                eanCandidate = "";
            }
            else
            {
                if (othersNum.size()>0)
                {
                    if (othersNum.get(0).equalsIgnoreCase(first))
                    {
                        barcodesList.add(first);
                        othersNum.remove(0);
                        added=true;
                    }
                }
            }
        }
        
        if (!twoPart.isEmpty()) {barcodesList.add(twoPart);added=true;}
        else if (!isbn13.isEmpty()) {barcodesList.add(isbn13);added=true;}
        else if (!isbn10.isEmpty()) {barcodesList.add(isbn10);added=true;}
        else if (!eanCandidate.isEmpty()) {barcodesList.add(eanCandidate);added=true;}
        if (othersNum.size()>0) {barcodesList.addAll(othersNum);added=true;}
        if (!added) {barcodesList.addAll(othersAlpha);}
    }
    
    //</editor-fold>

    // An ISBN code, which BarcodeScanner.toIsbn can shorten for matching.
    public static boolean isConvertible(String barcode) { return isIsbn(barcode); }

    // Names other callers use for the members above.
    public static boolean isBarcode(String barcode) { return isAnyBarcode(barcode); }

    public static void sortCodes(java.util.List<String> barcodesList) {
        if (barcodesList instanceof ArrayList) {
            sortBarcodes((ArrayList<String>) barcodesList);
            return;
        }
        ArrayList<String> copy = new ArrayList<>(barcodesList);
        sortBarcodes(copy);
        barcodesList.clear();
        barcodesList.addAll(copy);
    }
}
