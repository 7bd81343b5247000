/*
 * Holds fixed lookup data for item search sources: region marker strings, an ordered list of
 * source ids, an id-to-file-name table, and one delimited text of web search URL templates. All
 * members are static, and none of them keeps changing state or depends on call order. Region
 * markers are all built from the one "#L-?#" pattern, so each has the same shape and markers can
 * be joined into multi-region strings.
 */
package com.evvinia.lib.shelfapps;

public class ShelfSearchSources {
    /**
     * Each marker replaces the single "?" of the shared pattern with a code, so regionUk is
     * "#L-UK#" and regionRu is "#L-RU#".
     */
    public static final String regionUk = "#L-?#".replace("?", "UK");
    public static final String regionNa = "#L-?#".replace("?", "NA");
    public static final String regionAu = "#L-?#".replace("?", "AU");
    public static final String regionSa = "#L-?#".replace("?", "SA");
    public static final String regionCe = "#L-?#".replace("?", "CE");
    public static final String regionAs = "#L-?#".replace("?", "AS");
    public static final String regionAf = "#L-?#".replace("?", "AF");
    public static final String regionRu = "#L-?#".replace("?", "RU");
    /**
     * Combined markers are plain concatenations; for example, regionAuAs is "#L-AU##L-AS#", so
     * each code still appears as a whole marker inside the combined string.
     */
    public static final String regionAuAs = regionAu + regionAs;
    public static final String regionNaSa = regionNa + regionSa;
    public static final String regionUkCe = regionUk + regionCe;
    /**
     * This joins seven markers in the order UK, NA, AU, CE, SA, AS, AF; regionRu is not part of
     * it.
     */
    public static final String regionsAll = regionUk + regionNa + regionAu + regionCe + regionSa + regionAs + regionAf;

    /**
     * This uses the same pattern with "<<" in place of the code, giving "#L-<<#".
     */
    public static final String delimiterStart = "#L-?#".replace("?", "<<");

    /**
     * "#L-*#": a source for every region, which the source selection puts first.
     */
    public static final String top = "#L-?#".replace("?", "*");

    static {
        String regionNotationAll = regionUk + regionNa + regionAu + regionCe + regionSa + regionAs + regionAf + regionRu;
        "#L-?#".replace("?", "*");
    }

    /**
     * Twenty source ids in a fixed order that is not sorted. Each lies between 1 and 92, so
     * sourceFileName maps every one of them to a named file rather than to its bare number.
     */
    public static final Integer[] sourceIds = new Integer[]{
            4, 15, 16, 2, 13, 17,
            5, 11, 10, 14,
            12, 18, 19, 24, 25, 26, 29,
            6, 30, 32};

    /**
     * Maps a source id to a file name through a fixed switch over ids 1 to 92. The names end in
     * .code, .xml, .html or .unused. Any other id, including 0 and negative values, falls to the
     * default branch.
     */
    public static String sourceFileName(int sourceId) {
        switch (sourceId) {
            case 1:
                return "uploaded.code";
            case 2:
                return "yahooupc.unused";
            case 3:
                return "goodreads.book.xml";
            case 4:
                return "ggbooks.xml";
            case 5:
                return "biblio.book.unused";
            case 6:
                return "isbndb.book.xml";
            case 7:
                return "dvdlist.dvd.html";
            case 8:
                return "upcdatabase.unused";
            case 9:
                return "searchupc.unused";
            case 10:
                return "eansearch.unused";
            case 11:
                return "bookdeposit.book.xml";
            case 12:
                return "powells.html";
            case 13:
                return "polstore.unused";
            case 14:
                return "ggimages.unused";
            case 15:
                return "ggsearch.unused";
            case 16:
                return "blackwells.book.unused";
            case 17:
                return "blackwells.dvd.unused";
            case 18:
                return "cdmarket.dvd.unused";
            case 19:
                return "tower.dvd.unused";
            case 20:
                return "dvdcrate.dvd.unused";
            case 21:
                return "az.us.dvd.html";
            case 22:
                return "az.uk.dvd.html";
            case 23:
                return "grandcomicsdb.html";
            case 24:
                return "collectorz.comic.unused";
            case 25:
                return "fishpond.au.dvd.html";
            case 26:
                return "musicshop.au.dvd.unused";
            case 27:
                return "musicshop.au.cd.unused";
            case 28:
                return "heavyink.unused";
            case 29:
                return "comixology.html";
            case 30:
                return "comicbookshop.html";
            case 31:
                return "congress.html";
            case 32:
                return "fictiondb.html";
            case 33:
                return "doctorwho.html";
            case 34:
                return "az.fr.dvd.html";
            case 35:
                return "biblio.fr.dvd.unused";
            case 36:
                return "cineplex.ca.dvd.html";
            case 37:
                return "alibriscom.dvd.html";
            case 38:
                return "icollectmedia.dvd.html";
            case 39:
                return "movieorganiser.html";
            case 40:
                return "az.de.dvd.html";
            case 41:
                return "cdmarket.unused";
            case 42:
                return "tower.cd.unused";
            case 43:
                return "fishpond.au.cd.html";
            case 44:
                return "az.de.cd.html";
            case 45:
                return "az.uk.cd.html";
            case 46:
                return "az.us.cd.html";
            case 47:
                return "imusik.cd.html";
            case 48:
                return "darkhorse1.html";
            case 49:
                return "darkhorse2.html";
            case 50:
                return "musicbrainz.html";
            case 51:
                return "collectorz.dvd.unused";
            case 52:
                return "submarino.br.book.html";
            case 53:
                return "az.uk.book.html";
            case 54:
                return "az.us.book.html";
            case 55:
                return "comicsorg.html";
            case 56:
                return "comicx.unused";
            case 57:
                return "midtowncomics.html";
            case 58:
                return "worldcat.book.html";
            case 59:
                return "worldcat.dvd.html";
            case 60:
                return "worldcat.cd.html";
            case 61:
                return "az.us.game.html";
            case 62:
                return "az.uk.game.html";
            case 63:
                return "az.de.game.html";
            case 64:
                return "alibriscom.game.html";
            case 65:
                return "icollectmedia.game.html";
            case 66:
                return "tower.game.unused";
            case 67:
                return "collectorz.game.unused";
            case 68:
                return "fishpond.game.html";
            case 69:
                return "fictiondb.search.html";
            case 70:
                return "yoopsie.uk.book.search.html";
            case 71:
                return "yoopsie.us.book.search.html";
            case 72:
                return "yoopsie.de.book.search.unused";
            case 73:
                return "yoopsie.uk.dvd.search.html";
            case 74:
                return "yoopsie.us.dvd.search.html";
            case 75:
                return "yoopsie.de.dvd.search.html";
            case 76:
                return "yoopsie.uk.music.search.html";
            case 77:
                return "yoopsie.us.music.search.html";
            case 78:
                return "yoopsie.de.music.search.html";
            case 79:
                return "yoopsie.uk.game.search.html";
            case 80:
                return "yoopsie.us.game.search.html";
            case 81:
                return "yoopsie.de.game.search.html";
            case 82:
                return "heavyink.search.unused";
            case 83:
                return "fishpond.uk.dvd.html";
            case 84:
                return "fishpond.uk.cd.html";
            case 85:
                return "oldies.cd.html";
            case 86:
                return "oldies.dvd.html";
            case 87:
                return "bibliotheek.book.html";
            case 88:
                return "ggimages.html";
            case 89:
                return "shout.html";
            case 90:
                return "uploaded.search.code";
            case 91:
                return "ggprices.html";
            case 92:
                return "russiaonline.ru.book.html";
            // Concatenating with "" turns the id into its decimal text, so 93 gives "93" and -1
            // gives "-1"; this method never returns null.
            default:
                return sourceId + "";
        }
    }

    /**
     * Builds the template text anew on each call. No {keywords}, {aa} or {gg} token is replaced
     * here, so callers receive the placeholders intact. An entry lists the shelf types it applies
     * to as #TYPE=n# tokens run together, such as #TYPE=1##TYPE=2##TYPE=3#.
     */
    public static String searchUrlTemplates() {
        //each entry: name, delimMiddle, search url(s) separated by delimStart, delimMiddle, #TYPE=n# flags, delimEnd
        StringBuilder searchUrlTemplates = new StringBuilder();
        // None of these three bracketed markers occurs inside any URL or label built below, so
        // splitting on them yields whole entries and fields.
        String delimStart = "[|-Z-|]";
        String delimMiddle = "[|-Y-|]";
        String delimEnd = "[|-X-|]";

        // This is appended straight after a site's domain. The UK and US entries then add their
        // own tag argument, while the IT, ES, DE and FR entries add none.
        String urlSearchArgsAmazon = "/s/ref=nb_sb_noss?force-full-site=0&field-keywords={keywords}";
        //'*' stands for the site's domain suffix
        String urlSearchArgsBookDepository = "/search/advanced?searchIsbn={keywords}&utm_medium=api&a_aid=AFFILIATE_ID&utm_term={keywords}&utm_source=contributor_link&utm_content={keywords}" + delimStart
                + "https://www.bookdepository.*/search/advanced?searchTitle={keywords}&utm_medium=api&a_aid=AFFILIATE_ID&utm_term={keywords}&utm_source=contributor_link&utm_content={keywords}" + delimStart
                + "https://www.bookdepository.*/search/advanced?searchAuthor={keywords}&utm_medium=api&a_aid=AFFILIATE_ID&utm_term={keywords}&utm_source=contributor_link&utm_content={keywords}";
        // The first part starts with "&" and continues the click URL that the entry supplies,
        // while the second and third URLs are complete. Their encoded parts are left as written.
        String urlSearchArgsAlibris = "&RD_PARM1=http%253A%252F%252Fwww.alibris.com/booksearch%253Fqsort%253Dp%2526isbn%253D{keywords}" + delimStart
                + "https://click.linksynergy.com/fs-bin/click?id=LINKSHARE_PUBLISHER_ID&offerid=189673.0&type=2&subid=0&tmpid=939&RD_PARM1=http%253A%252F%252Fwww.alibris.com/booksearch%253Fqsort%253Dp%2526title%253D{keywords}" + delimStart
                + "https://click.linksynergy.com/fs-bin/click?id=LINKSHARE_PUBLISHER_ID&offerid=189673.0&type=2&subid=0&tmpid=939&RD_PARM1=http%253A%252F%252Fwww.alibris.com/booksearch%253Fqsort%253Dp%2526author%253D{keywords}";
        // This has the same three-URL layout as the previous string, used for the type 2 entry; it
        // differs in the search path and in the field searched by the third URL.
        String urlSearchArgsAlibrisMedia = "&RD_PARM1=http%253A%252F%252Fwww.alibris.com/moviesearch%253Fqsort%253Dp%2526isbn%253D{keywords}" + delimStart
                + "https://click.linksynergy.com/fs-bin/click?id=LINKSHARE_PUBLISHER_ID&offerid=189673.0&type=2&subid=0&tmpid=939&RD_PARM1=http%253A%252F%252Fwww.alibris.com/moviesearch%253Fqsort%253Dp%2526title%253D{keywords}" + delimStart
                + "https://click.linksynergy.com/fs-bin/click?id=LINKSHARE_PUBLISHER_ID&offerid=189673.0&type=2&subid=0&tmpid=939&RD_PARM1=http%253A%252F%252Fwww.alibris.com/moviesearch%253Fqsort%253Dp%2526actor%253D{keywords}";

        // Worked entry: the label "{aa} (UK)", then delimMiddle, then the .co.uk site with the
        // keyword arguments and the UK tag, then delimMiddle, then tokens for types 1, 2 and 3,
        // then delimEnd.
        searchUrlTemplates.append("{aa} (UK)" + delimMiddle + "https://www.{aa}.co.uk" + urlSearchArgsAmazon + "&tag=AFFILIATE_TAG_UK" + delimMiddle + "#TYPE=1##TYPE=2##TYPE=3#" + delimEnd);
        searchUrlTemplates.append("{aa} (US)" + delimMiddle + "https://www.{aa}.com" + urlSearchArgsAmazon + "&tag=AFFILIATE_TAG_US" + delimMiddle + "#TYPE=1##TYPE=2##TYPE=3#" + delimEnd);
        // replace swaps every '*' in the joined text, so one call fills the suffix in all three
        // URLs, giving co.uk in each here and com in the next entry.
        searchUrlTemplates.append("Book Depository (UK)" + delimMiddle + ("https://www.bookdepository.*" + urlSearchArgsBookDepository).replace("*", "co.uk") + delimMiddle + "#TYPE=1#" + delimEnd);
        searchUrlTemplates.append("Book Depository (US)" + delimMiddle + ("https://www.bookdepository.*" + urlSearchArgsBookDepository).replace("*", "com") + delimMiddle + "#TYPE=1#" + delimEnd);
        // These two entries share a label and base URL. The first carries the type 1 arguments and
        // the second the type 2 arguments, so only their URLs and type flags tell them apart.
        searchUrlTemplates.append("Alibris (US)" + delimMiddle + "https://click.linksynergy.com/fs-bin/click?id=LINKSHARE_PUBLISHER_ID&offerid=189673.0&type=2&subid=0&tmpid=939" + urlSearchArgsAlibris + delimMiddle + "#TYPE=1#" + delimEnd);
        searchUrlTemplates.append("Alibris (US)" + delimMiddle + "https://click.linksynergy.com/fs-bin/click?id=LINKSHARE_PUBLISHER_ID&offerid=189673.0&type=2&subid=0&tmpid=939" + urlSearchArgsAlibrisMedia + delimMiddle + "#TYPE=2#" + delimEnd);

        // The keywords go straight into a q query argument; these two entries are the only ones
        // here flagged for type 4.
        searchUrlTemplates.append("{gg} (UK)" + delimMiddle + "https://www.{gg}.co.uk/search?q={keywords}" + delimMiddle + "#TYPE=1##TYPE=2##TYPE=4##TYPE=3#" + delimEnd);
        searchUrlTemplates.append("{gg} (US)" + delimMiddle + "https://www.{gg}.com/search?q={keywords}" + delimMiddle + "#TYPE=1##TYPE=2##TYPE=4##TYPE=3#" + delimEnd);

        // This and the next three entries use fixed sites with {keywords} as their only
        // placeholder, placed in a keywords, q or query argument.
        searchUrlTemplates.append("FishPond (AU)" + delimMiddle + "https://www.fishpond.com.au/advanced_search_result.php?keywords={keywords}" + delimMiddle + "#TYPE=1##TYPE=2##TYPE=3#" + delimEnd);
        searchUrlTemplates.append("Goodreads" + delimMiddle + "https://www.goodreads.com/search?q={keywords}" + delimMiddle + "#TYPE=1#" + delimEnd);
        searchUrlTemplates.append("IMDB (not barcode)" + delimMiddle + "https://www.imdb.com/search?q={keywords}" + delimMiddle + "#TYPE=2#" + delimEnd);
        searchUrlTemplates.append("Waterstones (UK)" + delimMiddle + "https://m.waterstones.com/BookListing.aspx?method=search&query={keywords}" + delimMiddle + "#TYPE=1#" + delimEnd);

        // These use the same argument string as the UK and US entries but append no tag argument.
        searchUrlTemplates.append("{aa} (IT)" + delimMiddle + "https://www.{aa}.it" + urlSearchArgsAmazon + delimMiddle + "#TYPE=1##TYPE=2##TYPE=3#" + delimEnd);
        searchUrlTemplates.append("{aa} (ES)" + delimMiddle + "https://www.{aa}.es" + urlSearchArgsAmazon + delimMiddle + "#TYPE=1##TYPE=2##TYPE=3#" + delimEnd);
        searchUrlTemplates.append("{aa} (DE)" + delimMiddle + "https://www.{aa}.de" + urlSearchArgsAmazon + delimMiddle + "#TYPE=1##TYPE=2##TYPE=3#" + delimEnd);
        searchUrlTemplates.append("{aa} (FR)" + delimMiddle + "https://www.{aa}.fr" + urlSearchArgsAmazon + delimMiddle + "#TYPE=1##TYPE=2##TYPE=3#" + delimEnd);

        // Entries come out in the order they were appended, and each ends with delimEnd, including
        // the last one.
        return searchUrlTemplates.toString();
    }
}
