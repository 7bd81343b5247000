/*
 * Assembles one long delimited text listing search-source definitions. Each entry opens with
 * [|-X-|] and a token, then [|-Y-|] splits it into a URL template, a run of #...# flags,
 * ||--||-separated extraction records grouped by [|-A-|], and [|-Z-|]-separated sample records.
 * buildSearchConfig builds every entry as a local String, adding #COL=n# tags made with
 * String.replace and region text read from ShelfSearchSources. It then concatenates the entries in
 * a fixed order, followed by a tail of bare #PC-DEL# entries. The method fills only {col} and the
 * digit in #SOURCE-?#; every other brace placeholder stays literal in the result.
 */
package com.evvinia.lib.shelfapps;

/**
 * Holds only static members, so nothing here needs an instance; Java still supplies the implicit
 * public no-argument constructor because none is declared.
 */
public class SearchTemplates
{
    /**
     * Public, static and not final, so any class can overwrite it at run time; buildSearchConfig
     * never reads it, so changing it leaves the built text unchanged.
     */
    public static String version = "21.09.08.12.12";

    /**
     * Public, static and mutable like version; buildSearchConfig never consults it and returns the
     * same text whether it is true or false.
     */
    public static boolean enabled = true;

    // Builds the built-in search source definitions as one template string
    public static String buildSearchConfig()
    {
        // Entry 33. Records fall into three [|-A-|] groups: four uncounted records, then a bare
        // count followed by that many records, then a second count and its records. Here 1
        // precedes the single -1 record, and 7 precedes the seven records led by 4, 10, 10, 15,
        // 15, 14 and 32; every entry below keeps each count equal to its group size. Patterns read
        // tab-separated lines: ([^\t]*\t){4}(.*?)\t skips four tab-ended fields and captures the
        // fifth, so on a\tb\tc\td\te\t group 2 is e.
        String sc = "[|-X-|]33[|-Y-|]{u:root}drwho_episodes.txt[|-Y-|]#TYPE=2##LBL##GENERIC#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "10") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "14") + "#COL={col}#".replace("{col}", "32")
                + "[|-Y-|]-1||--||0||--||||--||1||--||[|-A-|]2||--||1||--||([^\\t]*\\t){1}(.*?)\\t||--||0||--||#LBL##NOSER##SERIES:#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||(\\-\\-((episode\\s*)|(box\\s*sets\\s*)|(season\\s*dvds\\s*)|(associated\\s*dvds\\s*))\\-\\-)\\t(({coderaw}\\t[^\\t]*\\t)|([^\\t]*\\t{coderaw}\\t)){field}||--||0||--||[|-A-|]7[|-A-|]4||--||1||--||([^\\t]*\\t){4}(.*?)\\t||--||0||--||#Y-M-D#[|-A-|]10||--||1||--||([^\\t]*\\t){12}(.*?)\\t||--||0||--||[|-A-|]10||--||1||--||([^\\t]*\\t){14}(.*?)\\t||--||0||--||[|-A-|]15||--||1||--||([^\\t]*\\t){17}(.*?)\\t||--||0||--||#MULTI#[|-A-|]15||--||1||--||([^\\t]*\\t){19}(.*?)\\t||--||0||--||#MULTI#[|-A-|]14||--||1||--||([^\\t]*\\t){21}(.*?)\\t||--||0||--||[|-A-|]32||--||1||--||([^\\t]*\\t){23}(.*?)\\t||--||0||--||[|-A-|][|-Y-|]||--||doctorwho.html||--||0||--||0||--||0||--||0||--||2||--||5014503103224||--||||--||dvd single||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||doctorwho.html||--||0||--||0||--||0||--||0||--||2||--||5051561030031.1||--||||--||dvd part||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||doctorwho.html||--||0||--||0||--||0||--||0||--||2||--||5014503261429||--||||--||box set||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||doctorwho.html||--||0||--||0||--||0||--||0||--||2||--||5051561034282||--||||--||season||--||0.0||--||0||--||-1||--||0";
        // Entry 23. Java halves backslashes, so the source text \\s* reaches the pattern as \s*,
        // and [\"'] becomes ["'], a class matching a double or single quote. The second group
        // holds two patterns with a {text} slot. Last-group records whose second field is 1 or 2
        // carry only a short label such as script[:]? or Pencils[:]?. The one with 0, led by 10,
        // carries a full capturing pattern. Every leading number in the last group also appears
        // among this entry's #COL= tags.
        String bc = "[|-X-|]23[|-Y-|]https://www.comics.org/barcode/{code}/sort/alpha[|-Y-|]#TYPE=4##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "10") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "18") + "#COL={col}#".replace("{col}", "12")
                + "#COL={col}#".replace("{col}", "19")
                + "[|-Y-|]-1||--||0||--||class[=][\"']listing[\"'].*?[<]a\\s*href[=][\"'](/issue/.*?)[\"']||--||0||--||#S-OPT#[|-A-|]2||--||0||--||[<]div\\s*id[=][\"']?story[_]data[\"']?(.*?)[<]span\\s*class[=][\"']?title\\s*left[\"']?\\s*[>](.*?)[<]||--||0||--||[|-A-|]5||--||0||--||[<]div\\s*class[=][\"']?coverImage(.*?)[<]img\\s*src[=][\"'](.*?)[\"']||--||0||--||[|-A-|]-1||--||0||--||||--||0||--||[|-A-|]2[|-A-|]-1||--||0||--||[<]div\\s*id[=][\"']?story[_]data[\"']?(.*?)[<]span\\s*class[=][\"']?credit[_]label[\"']?[>]{text}[<][/]span[>](.*?)[<][/]dd||--||0||--||[|-A-|]-1||--||0||--||[<]div\\s*id[=][\"']?cover[_]data[\"']?(.*?)[<]span\\s*class[=][\"']?credit[_]label[\"']?[>]{text}[<][/]span[>](.*?)[<][/]dd||--||0||--||[|-A-|]7[|-A-|]10||--||0||--||id[=][\"']?series_and_issue[\"']?\\s*[>](.*?)[<][/]div||--||0||--||[|-A-|]4||--||0||--||[<]dd\\s*id[=][\"']?on[_]sale[_]date[\"']?\\s*[>](.*?)[<]||--||0||--||[|-A-|]16||--||0||--||[<]dd\\s*id[=][\"']?issue[_]indicia[_]publisher[\"']?\\s*[>](.*?)[<]dt||--||0||--||[|-A-|]15||--||1||--||script[:]?||--||0||--||#MULTI#[|-A-|]18||--||0||--||Characters[:]?||--||0||--||#MULTI#[|-A-|]12||--||1||--||Genre[:]?||--||0||--||[|-A-|]19||--||2||--||Pencils[:]?||--||0||--||#MULTI#[|-A-|][|-Y-|]--";
        // Entry 49. Its URL template uses the placeholders {code1---} and #{code2#}, which this
        // method leaves untouched. The first record, flagged #HTTPQ#, captures an href starting
        // with /url?q=. The counts are 2 and 5: two second-group patterns built around {field},
        // then five records led by 15, 19, 12, 4 and 19. The duplicate 19 records differ only in
        // their labels. The sample carries 4 in its seventh field, matching #TYPE=4#.
        String darkhorse = "[|-X-|]49[|-Y-|]https://www.{gg}.com/search?gbv=1&q=%22{code1---}%22%20%22#{code2#}%22%20site%3Adarkhorse.com[|-Y-|]#TYPE=4##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "19") + "#COL={col}#".replace("{col}", "12")
                + "#COL={col}#".replace("{col}", "4")
                + "[|-Y-|]-1||--||0||--||[<]a\\s*href[=][\"']?([/]url[?]q[=]https[:][/][/]www.darkhorse.com.*?)[\"']||--||0||--||#HTTPQ#[|-A-|]2||--||0||--||[<]h2\\s*class[=][\"']title[\"']\\s*[>](.*?)[<][/]h2||--||1||--||[|-A-|]5||--||0||--||[<]div\\s*id[=][\"']product[_]main[_]image[\"'](.*?)[<]img\\s*src[=][\"'](.*?)[\"']||--||0||--||[|-A-|]17||--||0||--||[<]div\\s*class[=][\"']product.?description[\"']\\s*[>](.*?)[<][/]div||--||0||--||[|-A-|]2[|-A-|]-1||--||0||--||[<]div\\s*class[=][\"']product.?details[\"'][>](.*?)[<]dt[>]\\s*{field}\\s*[<][/]dt\\s*[>](.*?)[<][/]dd||--||0||--||[|-A-|]-1||--||0||--||[<]div\\s*class[=][\"']product.?meta[\"'][>](.*?)[<]dt[>]\\s*{field}\\s*[<][/]dt\\s*[>](.*?)[<][/]dd||--||0||--||[|-A-|]5[|-A-|]15||--||1||--||Writer\\s*[:]||--||0||--||#CSV##MULTI#[|-A-|]19||--||1||--||Cover\\s*Artist\\s*[:]||--||0||--||#ANC##MULTI#[|-A-|]12||--||0||--||[<]div\\s*class[=][\"']genre[\"']\\s*[>](.*?)[<][/]div||--||0||--||#ANC##MULTI#[|-A-|]4||--||2||--||Publication\\s*Date\\s*[:]||--||0||--||#MD,Y#[|-A-|]19||--||1||--||(Cover)?\\s*Artist\\s*[:]||--||0||--||#ANC##MULTI#[|-A-|][|-Y-|]||--||darkhorse2.html||--||0||--||0||--||0||--||0||--||4||--||76156815190900211||--||||--||7-61568-15190-9 #2||--||0.0||--||0||--||-1||--||0";
        // Entry 55. The second group holds three records: two label-driven {field} patterns and a
        // third, flagged #SEARCH##S-OPT#, that captures another link. In the last group of seven,
        // two records lead with 4. One reads an On-sale date label through the second pattern,
        // flagged #Y-M-D#. The other captures text after a bracketed newsstand word up to /h1,
        // flagged #M Y#. The title record carries three flags, #![]#, #SERIES;# and #HASH#, in one
        // field.
        String comicsorg = "[|-X-|]55[|-Y-|]https://www.{gg}.com/search?gbv=1&q=%22{code}%22%20site%3Acomics.org[|-Y-|]#TYPE=4##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "14") + "#COL={col}#".replace("{col}", "11")
                + "#COL={col}#".replace("{col}", "12") + "#COL={col}#".replace("{col}", "18")
                + "[|-Y-|]-1||--||0||--||[<]a\\s*href[=][\"']?([/]url[?]q[=]http[s]?[:][/][/]www.comics.org.issue.*?)[\"']||--||0||--||#HTTPQX##S-OPT#[|-A-|]2||--||0||--||[<]h1[^>]*[>](.*?)[<][/]div||--||0||--||#![]##SERIES;##HASH#[|-A-|]5||--||0||--||[<]div\\s*class[=][\"']coverImage[\"']\\s*[>](.*?)[<]img\\s*src[=][\"'](.*?)[\"']||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]3[|-A-|]-1||--||0||--||[<]span[^>]*[>]\\s*{field}\\s*(.*?)\\s*[<][/]dd||--||0||--||[|-A-|]-1||--||0||--||[<]dt[^>]*[>]\\s*{field}\\s*(.*?)\\s*[<][/]dd||--||0||--||[|-A-|]-1||--||0||--||[<]a\\s*href[=][\"']?([/]url[?]q[=]http[s]?[:][/][/]www.comics.org.*?)[\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]7[|-A-|]16||--||2||--||Brand[:]?||--||0||--||[|-A-|]4||--||2||--||On\\-sale\\s*date[:]?||--||0||--||#Y-M-D#[|-A-|]14||--||2||--||publisher.s\\s*age\\s*guidelines||--||0||--||[|-A-|]11||--||2||--||Barcode[:]?||--||0||--||[|-A-|]12||--||1||--||genre||--||0||--||[|-A-|]18||--||1||--||characters||--||0||--||[|-A-|]4||--||0||--||[\\[]newsstand[\\]]\\s*(.*?)[/]h1||--||0||--||#M Y#[|-A-|][|-Y-|]||--||comicsorg.html||--||0||--||0||--||0||--||1||--||4||--||0714860245705||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        // Entry 57. The title pattern ends in the non-capturing alternation
        // (?:[<][/]h1|\-\s*FREE), so the lazy capture stops at a closing h1 or at a hyphen
        // followed by FREE, whichever comes first. The single second-group pattern puts {field}
        // before an anchor tag and captures the anchor text. In the three-record last group, the
        // 11-led record has 0 in its second field and brings its own UPC capture, ([0-9]*),
        // instead of a label.
        String midtowncomics = "[|-X-|]57[|-Y-|]https://www.{gg}.com/search?gbv=1&q=%22{code}%22%20site%3Amidtowncomics.com[|-Y-|]#TYPE=4##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "16")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "11")
                + "[|-Y-|]-1||--||0||--||[<]a\\s*href[=][\"']?([/]url[?]q[=]https[:][/][/]www.midtowncomics.com.*?)[\"']||--||0||--||#HTTPQ#[|-A-|]2||--||0||--||[<]h1[^>]*[>](.*?)(?:[<][/]h1|\\-\\s*FREE)||--||0||--||#![]##SERIES;##HASH#[|-A-|]5||--||0||--||[<]div\\s*id[=][\"']SP_productImage[\"']\\s*[>](.*?)[<]img\\s*src[=][\"'](.*?)[\"']||--||0||--||[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*Description\\s*[<][/]h2[>]\\s*(.*?)[<][/]p||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||{field}\\s*[<]a[^>]*[>]\\s*(.*?)\\s*[<][/]||--||0||--||[|-A-|]3[|-A-|]16||--||1||--||Manufacturer.?[a-zA-Z]*\\s*[:]||--||0||--||[|-A-|]4||--||1||--||Release\\s*Date\\s*[:]||--||0||--||#D/M/Y#[|-A-|]11||--||0||--||UPC\\s*[:]\\s*([0-9]*)||--||0||--||[|-A-|][|-Y-|]||--||midtowncomics.html||--||0||--||0||--||0||--||0||--||4||--||76156816912600811||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        // Entry 30. The second group is empty, so [|-A-|]0 is followed at once by [|-A-|]3 and the
        // last group's three records. An empty group still needs its explicit 0. The writer and
        // artist patterns use \(W\) and \(A\) to match literal parenthesised letters. They then
        // capture with ([^(<]*), which stops at the next ( or <. For (W) Ann, Bo(A) the 15-led
        // record captures Ann, Bo.
        String aba_uk = "[|-X-|]30[|-Y-|]http://www.thecomicbookshop.co.uk/zencart/index.php?main_page=advanced_search_result&search_in_description=0&keyword={code}[|-Y-|]#TYPE=4##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "19") + "#COL={col}#".replace("{col}", "16")
                + "[|-Y-|]-1||--||0||--||[<]h3\\s*class[=][\"']itemTitle[\"'][^>]*[>]\\s*[<]a\\s*href[=][\"'](.*?)[\"']||--||0||--||#HTTPQ#[|-A-|]2||--||0||--||[<]h1[^>]*[>](.*?)[<][/]h1||--||0||--||#![]#[|-A-|]5||--||0||--||[<]div\\s*id[=][\"']productMainImage[\"'].*?img\\s*src[=][\"'](.*?)[\"']||--||0||--||[|-A-|]17||--||0||--||[<]div\\s*id[=][\"']productDescription[\"'].*?[<][/]div.*?[<]p[>](.*?)[<][/]p||--||0||--||[|-A-|]0[|-A-|]3[|-A-|]15||--||0||--||[<]div\\s*id[=][\"']productDescription[\"'].*?\\(W\\)\\s*([^(<]*)\\s*||--||0||--||#CSV##MULTI#[|-A-|]19||--||0||--||[<]div\\s*id[=][\"']productDescription[\"'].*?\\(A\\)\\s*([^(<]*)\\s*||--||0||--||#CSV##MULTI#[|-A-|]16||--||0||--||Manufactured\\s*by\\s*[:]\\s*(.*?)[<]||--||0||--||[|-A-|][|-Y-|]||--||comicbookshop.html||--||0||--||0||--||0||--||0||--||4||--||9781506710037||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        // Read from ShelfSearchSources each time the method runs, then appended to several entries
        // below right after their #COL= tags; a change to that static before the call shows up in
        // the returned text.
        String regionNaSa = ShelfSearchSources.regionNaSa;
        // Appended straight after regionNaSa wherever both appear, so entries carrying one of them
        // here carry the other too.
        String regionAf = ShelfSearchSources.regionAf;
        // Entry 54. Its flags list both #TYPE=1# and #TYPE=4#, and its three samples carry 1, 1
        // and 4 in their seventh field. The middle sample has an empty code field and puts text in
        // the ninth field instead. The first record joins two patterns with ~~~. The second group
        // has seven -1 records; four are flagged #SEARCH##S-OPT#. The last group has 21 records.
        // In it, 4-led records read two date layouts: digits, word, digits for #DMY#, and word,
        // digits, digits for #MD,Y#.
        String aa = "[|-X-|]54[|-Y-|]https://www.{aa}.com/s?url=search-alias%3Dbooks&force-full-site=1&field-keywords={code} [|-Y-|]#TYPE=1##GENERIC##TITLEQT##WEBVIEW##TYPE=4#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "11")
                + "#COL={col}#".replace("{col}", "30") + regionNaSa + regionAf
                + "[|-Y-|]-1||--||0||--||showing\\s*results\\s*from.*?[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<]h1\\s*id[=][\\\"'][a-zA-Z0-9]*?title[\\\"'][^>]*[>]\\s*(.*?)\\s*[<][/](?:span|h1)||--||0||--||[|-A-|]5||--||0||--||(colorimages|imagegallery).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[<]b[>]Product\\s*Description[<][/]b[>](.*?)(?:[<]hr|[<]p|\\-\\-)||--||0||--||[|-A-|]7[|-A-|]-1||--||0||--||id[=][\\\"']?productDetails[\\\"']?(.*?)[<]li[>]\\s*[<]b[>]{text}\\s*[<][/]b[>](.*?)[<][/]li||--||0||--||[|-A-|]-1||--||0||--||[<]span\\s*[^>]*[>]\\s*{field}\\s*([<][/]span[>])?\\s*(.*?)\\s*[<][/]span||--||0||--||[|-A-|]-1||--||0||--||[<](b|span[^>]*)[>]Publisher\\s*[:]?\\s*[<][/](b|span[^>]*)[>]{text}[<][/]li||--||0||--||[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]-1||--||0||--||[<](li|div)\\s*id[=][\\\"']srNum.*?[<]a\\s*href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]-1||--||0||--||[<]h3\\s*class[=][\\\"']newaps(.*?)[<]a\\s*href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]-1||--||0||--||href[=][\\\"]([^\\\"]*)[\\\"][^>]*[>]\\s*(?:[<]span[^>]*[>])?(?:mass\\s*market\\s*)?paperback||--||0||--||#SEARCH##S-OPT#[|-A-|]21[|-A-|]15||--||0||--||contributorNameID[^\\\"']*[\\\"'][^>]*[>]\\s*(.*?)[<][/]||--||0||--||#MULTI#[|-A-|]4||--||3||--||.*?\\((a-z]+\\s*[0-9]+\\s*[,]?\\s*[0-9]+)\\).*?||--||0||--||#MD,Y#[|-A-|]13||--||0||--||[<]h2[^>]*[>]product\\s*Details(.*?)[<]li[>].*?[<](b|span[^>]*)[>](paperback|hardback|hardcover)\\s*[:]?\\s*[<][/](?:b|span)||--||0||--||[|-A-|]13||--||2||--||Format[:]||--||0||--||[|-A-|]16||--||3||--||(.*?)||--||0||--||[|-A-|]11||--||0||--||[<](b|span[^>]*)[>]\\s*isbn[\\-]13\\s*[:]?\\s*(.*?)[<][/](?:li)||--||0||--||#NODASH#[|-A-|]11||--||0||--||[<](b|span[^>]*)[>]\\s*isbn[\\-]10\\s*[:](.*?)[<][/](?:li|div)||--||0||--||#NODASH#[|-A-|]17||--||0||--||[<]noscript[>](.*?)[<][/]noscript~~~[<]div\\s*id[=][\\\"']bookDescription_feature_div[\\\"'](.*?)[<][/]div||--||0||--||[|-A-|]17||--||0||--||productDescriptionWrapper%22%3E(.*?)%3C%2Fdiv||--||0||--||#DECODE#[|-A-|]5||--||0||--||data.?a.?dynamic.?image[=][\"].*?(http.*?)(?:[\\&]quot|[\"])||--||0||--||[|-A-|]17||--||0||--||[<]h[23][^>]*[>]\\s*[A-Za-z0-9]*?\\s*(Description|Review).*?[<]div[^>]*[>]\\s*(.*?)[<][/]div||--||0||--||[|-A-|]15||--||0||--||authorNameColumn[^\\\"']*[\\\"'][^>]*[>]\\s*(.*?)[<][/]?span||--||0||--||#MULTI##CSV#[|-A-|]5||--||0||--||[\\{][\\\"]imageId[\\\"](.*?)image.?type[\\\"][\\:][\\\"]([^\\\"]*)||--||0||--||[|-A-|]5||--||0||--||[<]div\\s*id[=][\\\"']?booksImageBlock(.*?)[<]img\\s*id[=][\\\"']imgBlkFront[\\\"']\\s*src[=][\\\"'](.*?)[\\\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]30||--||0||--||[>]\\s*buy\\s*new.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|]4||--||0||--||[<]span[^>]*[>]Publication\\s*date.*?[<]span[^>]*[>]([0-9]+\\s*[a-z]+\\s*[0-9]+)\\s*[<][/]span||--||0||--||#DMY#[|-A-|]4||--||0||--||[<]span[^>]*[>]Publication\\s*date.*?[<]span[^>]*[>]([a-z]+\\s*[0-9]+\\s*[,]?\\s*[0-9]+)\\s*[<][/]span||--||0||--||#MD,Y#[|-A-|]15||--||0||--||[<]meta[^>]*?\\s*by\\s*([^:)('\\\"]*)||--||0||--||#MULTI##CSV#[|-A-|]13||--||0||--||[<](b|span[^>]*)[>](paperback|hardback|hardcover)\\s*[:]?\\s*[<][/](?:b|span)||--||0||--||[|-A-|]30||--||0||--||[<]span\\s*class[=][\\\"][a-z\\s\\-]*?price[\\\"][^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||az.us.book.html||--||0||--||0||--||0||--||1||--||1||--||9781319114657||--||||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||az.us.book.html||--||0||--||0||--||0||--||1||--||1||--||||--||hunger games||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||4||--||761941330570||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        // Shared by the entries below whose URL templates end in .co.uk; each appends it where the
        // entries above appended regionNaSa and regionAf.
        String regionUk = ShelfSearchSources.regionUk;
        // Entry 53. It mirrors entry 54 with its own URL template and regionUk instead of the two
        // other region strings. The counts are 5 and 19. The extra h1|span alternation in the
        // 2-led pattern lets the title come from either tag. Two 11-led records read isbn-13 and
        // isbn-10 labels and strip dashes through #NODASH#. A later 11-led record reads a meta tag
        // with [0-9]* instead. Its three samples again mix a code search, a text search and a
        // type-4 record.
        String aa_uk = "[|-X-|]53[|-Y-|]https://www.{aa}.co.uk/s?url=search-alias%3Dbooks&force-full-site=1&field-keywords={code}[|-Y-|]#TYPE=1##GENERIC##TITLEQT##WEBVIEW##TYPE=4#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "11")
                + "#COL={col}#".replace("{col}", "30") + regionUk
                + "[|-Y-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<](h1|span)\\s*id[=][\\\"'][a-zA-Z0-9]*?title[\\\"'][^>]*[>]\\s*(.*?)\\s*[<][/](?:span|h1)||--||0||--||[|-A-|]5||--||0||--||(colorimage|imagegallerydata).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[<]b[>]Product\\s*Description[<][/]b[>](.*?)(?:[<]hr|[<]p|\\-\\-)||--||0||--||[|-A-|]5[|-A-|]-1||--||0||--||[<]h2[>]Product\\s*Details(.*?)[<]li[>]\\s*[<](b|span[^>]*)[>]{text}\\s*[<][/](b|span[^>]*)[>](.*?)[<][/]li||--||0||--||[|-A-|]-1||--||0||--||[<]span\\s*[^>]*[>]\\s*{field}\\s*([<][/]span[>])?\\s*(.*?)\\s*[<][/]span||--||0||--||[|-A-|]-1||--||0||--||[<](b|span[^>]*)[>]Publisher\\s*[:]?\\s*[<][/](b|span[^>]*)[>]{text}[<][/]li||--||0||--||[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]-1||--||0||--||href[=][\\\"]([^\\\"]*)[\\\"][^>]*[>]\\s*(?:[<]span[^>]*[>])?(?:mass\\s*market\\s*)?paperback||--||0||--||#SEARCH##S-OPT#[|-A-|]19[|-A-|]15||--||0||--||contributorNameID[^\\\"']*[\\\"'][^>]*[>]\\s*(.*?)[<][/]||--||0||--||#MULTI#[|-A-|]4||--||3||--||.*?\\((a-z]+\\s*[0-9]+\\s*[,]?\\s*[0-9]+)\\).*?||--||0||--||#MD,Y#[|-A-|]13||--||0||--||[<]h2[^>]*[>]product\\s*Details(.*?)[<]li[>].*?[<](b|span[^>]*)[>](paperback|hardback|hardcover)\\s*[:]?\\s*[<][/](?:b|span)||--||0||--||[|-A-|]13||--||2||--||Format[:]||--||0||--||[|-A-|]16||--||3||--||(.*?)||--||0||--||[|-A-|]11||--||0||--||[<](b|span[^>]*)[>]\\s*isbn[\\-]13\\s*[:](.*?)[<][/]li||--||0||--||#NODASH#[|-A-|]11||--||0||--||[<](b|span[^>]*)[>]\\s*isbn[\\-]10\\s*[:](.*?)[<][/]li||--||0||--||#NODASH#[|-A-|]17||--||0||--||[<]noscript[>](.*?)[<][/]noscript~~~[<]div\\s*id[=][\\\"']bookDescription_feature_div[\\\"'](.*?)[<][/]noscript||--||0||--||[|-A-|]17||--||0||--||productDescriptionWrapper%22%3E(.*?)%3C%2Fdiv||--||0||--||#DECODE#[|-A-|]5||--||0||--||[<]div\\s*id[=][\\\"']main.image(.*?)[\\\"'](.*?)[<]img(.*?)src[=]\\s*[\\\"'](.*?)[\\\"']||--||0||--||#!DATA#[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*(Description|Review)(.*?)[<]div\\s*id[=][\\\"']?productDescription[^>]*[>]\\s*(.*?)[<][/]div||--||0||--||[|-A-|]5||--||0||--||\"carousel-loader(.*?)data-a-hires\\s*[=]\\s*[\\\"'](.*?)[\\\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]11||--||0||--||[<]meta[^>]*?isbn[\\:]\\s*([0-9]*)||--||0||--||[|-A-|]15||--||0||--||[<]meta[^>]*?\\s*by\\s*([^:)('\\\"]*)||--||0||--||[|-A-|]30||--||0||--||[>]\\s*buy\\s*new.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|]11||--||0||--||https://www.{aa}.com/s?url=search-alias%3Dbooks&force-full-site=1&field-keywords={code} ||--||0||--||#TYPE=1##GENERIC##TITLEQT##VERSION-26##L-NA##L-SA##L-AF##WEBVIEW##TYPE=4#[|-A-|]4||--||0||--||[<]span[^>]*[>]Publication\\s*date.*?[<]span[^>]*[>]([0-9]+\\s*[a-z]+\\s*[0-9]+)\\s*[<][/]span||--||0||--||#DMY#[|-A-|]4||--||0||--||[<]span[^>]*[>]Publication\\s*date.*?[<]span[^>]*[>]([a-z]+\\s*[0-9][\\s,]+[0-9]+)\\s*[<][/]span||--||0||--||#MD,Y#[|-A-|][|-Y-|]||--||az.uk.book.html||--||0||--||0||--||0||--||1||--||1||--||9781407109084||--||||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||az.uk.book.html||--||0||--||0||--||0||--||1||--||1||--||||--||hunger games||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||4||--||9781407109084||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        // Entry 21. It declares #TYPE=2# and eleven #COL= tags, and its counts are 3 and 17. The
        // review pattern embeds the {aa} placeholder in a pattern as well as the URL; this method
        // fills neither. That record also has -4 in its fourth field, where most records hold 0.
        // The last group reads Actor, Release Date, Format, Studio, Rating and Director labels. A
        // second 15-led record, flagged #CSV##MULTI#, rereads Actors.
        String aa_us = "[|-X-|]21[|-Y-|]https://www.{aa}.com/s?url=search-alias%3Dmovies-tv&force-full-site=1&field-keywords={code}[|-Y-|]#TYPE=2##TITLEQT##GENERIC##WEBVIEW#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "14")
                + "#COL={col}#".replace("{col}", "26") + "#COL={col}#".replace("{col}", "24")
                + "#COL={col}#".replace("{col}", "30") + regionNaSa + regionAf
                + "[|-Y-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<]h1\\s*id[=][\\\"'][a-zA-Z0-9]*?title[\\\"'][^>]*[>]\\s*(.*?)\\s*[<][/](?:span|h1)||--||0||--||[|-A-|]5||--||0||--||(colorimages|imagegallery).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*Review(.*?)[<]h3(.*?)[>]{aa}[.]com[<][/]h3[>](.*?)(([<][/]div)|([<]span\\s*class[=][\\\"']h1)|([<]em[>]\\s*[\\\\-][\\\\-]))||--||-4||--||[|-A-|]3[|-A-|]-1||--||0||--||[<]h2[^>]*[>]Product\\s*(Description|Details)\\s*[<][/]h2[>](.*?)[<](b|span[^>]*)[>]\\s*{text}[^<]*(.*?)[<]li||--||0||--||[|-A-|]-1||--||0||--||[<]span[^>]*[>]{text}\\s*[^<]*(.*?)[<][/]div||--||0||--||[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]17[|-A-|]15||--||1||--||Actor[s]?||--||0||--||#ANC##MULTI#[|-A-|]4||--||1||--||Release\\s*Date||--||0||--||[|-A-|]13||--||2||--||Format||--||0||--||[|-A-|]16||--||1||--||Studio||--||0||--||[|-A-|]14||--||2||--||Rat(ing|ed)||--||0||--||[|-A-|]13||--||1||--||Media\\s*(format|type)||--||0||--||[|-A-|]4||--||1||--||[a-z\\\\s]*?\\s*Release\\s*Date||--||0||--||[|-A-|]14||--||1||--||Rated||--||0||--||#!()#[|-A-|]26||--||1||--||Director[s]?||--||0||--||#CSV##MULTI#[|-A-|]24||--||1||--||Number\\s*Of\\s*Discs||--||0||--||[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*Review(.*?)[<]div\\s*id[=][\\\"']?productDescription[^>]*[>]\\s*(.*?)[<][/]div||--||0||--||[|-A-|]17||--||0||--||productDescriptionWrapper%22%3E(.*?)%3C%2Fdiv||--||0||--||#DECODE#[|-A-|]5||--||0||--||[<](td|div|li)\\s*class[=][\\\"']?image(.*?)[<]img(.*?)src[=][\\\"'](.*?)[\\\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]5||--||0||--||[<]div\\s*class[=][\\\"']product[\\-]image[\\\"'](.*?)src[=][\\\"'](.*?)[\\\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]15||--||1||--||Actor[s]?||--||0||--||#CSV##MULTI#[|-A-|]30||--||0||--||[>]\\s*buy\\s*new.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||az.us.dvd.html||--||0||--||0||--||0||--||1||--||2||--||794043635526||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 22. This is the .co.uk counterpart of entry 21, with counts 3 and 15. Its review
        // pattern has 8 in the fourth field and matches a heading made of optional uppercase words
        // around {aa}[.]co[.]uk or DVD. Format appears twice in the last group, once through the
        // first second-group pattern and once through the second. Two 14-led records read
        // Classification and Rat(ing|ed) the same way.
        String aa_uk_dvd = "[|-X-|]22[|-Y-|]https://www.{aa}.co.uk/s?url=search-alias%3Ddvd&force-full-site=1&field-keywords={code}[|-Y-|]#TYPE=2##GENERIC##TITLEQT##WEBVIEW#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "14")
                + "#COL={col}#".replace("{col}", "26") + "#COL={col}#".replace("{col}", "24")
                + "#COL={col}#".replace("{col}", "30") + regionUk
                + "[|-Y-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<]h1\\s*id[=][\\\"'][a-zA-Z0-9]*?title[\\\"'][^>]*[>]\\s*(.*?)\\s*[<][/](?:span|h1)||--||0||--||[|-A-|]5||--||0||--||(colorimages|imagegallery).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[<]h2[>]Review(.*?)[<]h3(.*?)[>]\\s*([A-Z0-9\\']*)\\s*(({aa}[.]co[.]uk)|(DVD))\\s*([A-Z0-9\\']*)[<][/]h3[>](.*?)(([<][/]div)|([<]span\\s*class[=][\\\"']h1)|([<](em|i)[>]\\s*[\\\\-][\\\\-]))||--||8||--||[|-A-|]3[|-A-|]-1||--||0||--||[<]h2[^>]*[>]\\s*product\\s*details(.*?)[<](b|span[^>]*)[>]\\s*{text}[^<]*(.*?)[<][/]li||--||0||--||[|-A-|]-1||--||0||--||[<]span[^>]*[>]\\s*{text}[^<]*[<][/]span[>](.*?)[<][/]span||--||0||--||[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]15[|-A-|]15||--||1||--||Actors||--||0||--||#ANC##MULTI#[|-A-|]4||--||1||--||[a-z\\\\s]*?\\s*Release\\s*date||--||0||--||[|-A-|]13||--||1||--||Format||--||0||--||[|-A-|]13||--||2||--||Format\\s*[:]||--||0||--||[|-A-|]16||--||1||--||Studio||--||0||--||[|-A-|]14||--||1||--||Classification||--||0||--||[|-A-|]26||--||1||--||Director([s]?)||--||0||--||#CSV##MULTI#[|-A-|]24||--||1||--||Number\\s*Of\\s*Discs||--||0||--||[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*(Description|Review)(.*?)[<]div\\s*id[=][\\\"']?productDescription[^>]*[>]\\s*(.*?)[<][/]div||--||0||--||[|-A-|]17||--||0||--||productDescriptionWrapper%22%3E(.*?)%3C%2Fdiv||--||0||--||#DECODE#[|-A-|]5||--||0||--||[<]div\\s*id[=][\\\"']main.image(.*?)[\\\"'](.*?)[<]img(.*?)src[=]\\s*[\\\"'](.*?)[\\\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]15||--||1||--||Actors||--||0||--||#CSV##MULTI#[|-A-|]14||--||2||--||Rat(ing|ed)||--||0||--||[|-A-|]30||--||0||--||[>]\\s*buy\\s*new.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||az.uk.dvd.html||--||0||--||0||--||0||--||1||--||2||--||5017239192487||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Appended to the entries below whose URL templates point at .de and .fr hosts, and to
        // several other entries further down.
        String regionCe = ShelfSearchSources.regionCe;
        // Entry 40. It adds #UTF8# to its flags, and its labels are German words such as
        // Darsteller, Erscheinungstermin and Regisseur. The counts are 2 and 11. The release-date
        // record stacks two flags, #D,MY# and #DE#. The price record keys on gebraucht, where the
        // English entries key on buy new. Its review pattern has -4 in the fourth field, like
        // entry 21.
        String aa_de_dvd = "[|-X-|]40[|-Y-|]https://www.{aa}.de/s?url=search-alias%3Ddvd&force-full-site=1&field-keywords={code}[|-Y-|]#TYPE=2##GENERIC##UTF8##WEBVIEW#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "16")
                + "#COL={col}#".replace("{col}", "14") + "#COL={col}#".replace("{col}", "26")
                + "#COL={col}#".replace("{col}", "30") + regionCe
                + "[|-Y-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<]h1\\s*id[=][\\\"'][a-zA-Z0-9]*?title[\\\"'][^>]*[>]\\s*(.*?)\\s*[<][/](?:span|h1)||--||0||--||[|-A-|]5||--||0||--||(colorimages|imagegallery).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[<]h2[>]Rezensionen(.*?)[<]h3(.*?)[>](VideoMarkt|Kurzbeschreibung)[<][/]h3[>](.*?)(([<][/]div)|([<]span\\s*class[=][\"']h1)|([<]em[>]\\s*[\\\\-][\\\\-]))||--||-4||--||[|-A-|]2[|-A-|]-1||--||0||--||[<]h2[^>]*[>]Produktinformation\\s*[<][/]h2[>](.*?)[<](b|span[^>]*)[>]\\s*{text}[^<]*(.*?)[<]li||--||0||--||[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]11[|-A-|]15||--||1||--||Darsteller||--||0||--||#ANC##MULTI#[|-A-|]4||--||1||--||Erscheinungstermin||--||0||--||#D,MY##DE#[|-A-|]16||--||1||--||Studio||--||0||--||[|-A-|]14||--||1||--||(Alterseinstufung|FSK)||--||0||--||[|-A-|]26||--||1||--||Regisseur||--||0||--||[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*Rezensionen(.*?)[<]div\\s*id[=][\\\"']?productDescription[^>]*[>]\\s*(.*?)[<][/]div||--||0||--||[|-A-|]17||--||0||--||productDescriptionWrapper%22%3E(.*?)%3C%2Fdiv||--||0||--||#DECODE#[|-A-|]5||--||0||--||[<]div\\s*id[=][\\\"']main.image(.*?)[\\\"'](.*?)[<]img(.*?)src[=]\\s*[\\\"'](.*?)[\\\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]15||--||1||--||Darsteller||--||0||--||#CSV##MULTI#[|-A-|]30||--||0||--||[>]\\s*gebraucht.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||az.de.dvd.html||--||0||--||0||--||0||--||1||--||2||--||4010884529418||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 34. Its flags start with #GENERIC# and include #IFNOTHING#. Its sample code field
        // holds letters and digits rather than only digits. The counts are 2 and 11. The first
        // second-group pattern accepts either a French details heading or an id of productDetails
        // before {text}. Price reading keys on neuf.
        String aa_fr_dvd = "[|-X-|]34[|-Y-|]https://www.{aa}.fr/s?url=search-alias%3Daps&force-full-site=1&field-keywords={code}[|-Y-|]#GENERIC##TYPE=2##IFNOTHING##WEBVIEW#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "16")
                + "#COL={col}#".replace("{col}", "13") + "#COL={col}#".replace("{col}", "30") + regionCe
                + "[|-Y-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<]h1\\s*id[=][\\\"'][a-zA-Z0-9]*?title[\\\"'][^>]*[>]\\s*(.*?)\\s*[<][/](?:span|h1)||--||0||--||[|-A-|]5||--||0||--||(colorimages|imagegallery).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[<]h2[>]Descriptions\\s*du\\s*produit(.*?)[<]h3(.*?)[>](({aa}[.]fr)|(Synopsis))[<][/]h3[>](.*?)(([<][/]div)|([<]span\\s*class[=][\"']h1)|([<]em[>]\\s*[\\-][\\-]))||--||-4||--||[|-A-|]2[|-A-|]-1||--||0||--||([<]h2[^>]*[>]\\s*d.tails\\s*sur\\s*le\\s*produit|id[=][\"']?productDetails)(.*?)([<]b|span[^>]*)[>]\\s*{text}[^<]*(.*?)[<][/]li||--||0||--||[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]11[|-A-|]15||--||1||--||Acteur||--||0||--||#ANC##MULTI#[|-A-|]4||--||1||--||Date\\s*de\\s*sortie||--||0||--||[|-A-|]16||--||1||--||Studio||--||0||--||[|-A-|]13||--||1||--||Format||--||0||--||[|-A-|]17||--||0||--||productDescriptionWrapper%22%3E(.*?)%3C%2Fdiv||--||0||--||#DECODE#[|-A-|]5||--||0||--||[<](td|div|li)\\s*class[=][\"']?image(.*?)[<]img(.*?)src[=][\"'](.*?)[\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]5||--||0||--||[<]div\\s*class[=][\"']product[\\-]image[\"'](.*?)src[=][\"'](.*?)[\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*(Description|Review)(.*?)[<]div\\s*id[=][\\\"']?productDescription[^>]*[>]\\s*(.*?)[<][/]div||--||0||--||[|-A-|]15||--||1||--||Acteur||--||0||--||#CSV##MULTI#[|-A-|]30||--||0||--||[>]\\s*neuf.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||az.fr.dvd.html||--||0||--||0||--||0||--||1||--||2||--||B0001GQW5A||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 46. It declares #TYPE=3#, with counts 4 and 12. The second group adds a listRow
        // pattern flagged #REP##MULTI#, which captures whole table rows. The 25-led record
        // captures the number after Disc[:] from each disc anchor with #REP##MULTI##COMBINE#. The
        // editorial-review record has -1 in its fourth field.
        String aa_us_cd = "[|-X-|]46[|-Y-|]https://www.{aa}.com/s?url=search-alias%3Dmusic&force-full-site=1&field-keywords={code}[|-Y-|]#TYPE=3##GENERIC##TITLEQT##WEBVIEW#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "24")
                + "#COL={col}#".replace("{col}", "25") + "#COL={col}#".replace("{col}", "30") + regionNaSa + regionAf
                + "[|-Y-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<]span\\s*id[=][\"']?[a-zA-Z0-9]*?title[\"'][^>]*[>](\\s*[<]span[^>]*[>])?(.*?)[<]||--||0||--||[|-A-|]5||--||0||--||(colorimages|imagegallery).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[<]h2\\s*[>]\\s*Editorial\\s*Review[s]?\\s*[<][/]h2\\s*[>](.*?)[<]div[^>]*[>](.*?)([<][/]div|[\\-][\\-])||--||-1||--||[|-A-|]4[|-A-|]-1||--||0||--||id[=][\"']?productDetails[\"']?(.*?)[<]li[>]\\s*[<]b[>]{text}\\s*[<][/]b[>](.*?)[<][/]li||--||0||--||[|-A-|]-1||--||0||--||[<]span\\s*[^>]*[>]\\s*{field}\\s*([<][/]span[>])?\\s*(.*?)\\s*[<][/]div||--||0||--||[|-A-|]-1||--||0||--||[<]tr\\s*class[=][\"']listRow[^>]*[>](.*?)[<][/]tr||--||0||--||#REP##MULTI#[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]12[|-A-|]15||--||0||--||[<]span\\s*class[=][\"']?author[^>]*[>](.*?)[<][/]div||--||0||--||#ANC#[|-A-|]4||--||0||--||[<]div\\s*class[=][\"']content[\"'][^>]*[>]\\s*([<][^b][^>]*[>])?\\s*([<][^b][^>]*[>])?\\s*[<]b[^<]*[<][/]b[>]\\s*\\((.*?)\\)||--||0||--||#MD,Y#[|-A-|]13||--||2||--||Format[:]||--||0||--||[|-A-|]16||--||1||--||Label[:]||--||0||--||[|-A-|]24||--||1||--||Number of Discs[:]||--||0||--||[|-A-|]25||--||3||--||[<]a\\s*name[=][\"']disc_[0-9]*[\"']\\s*[>]Disc[:]\\s*([0-9]*)||--||0||--||#REP##MULTI##COMBINE#[|-A-|]17||--||0||--||productDescriptionWrapper.*%3E(%0A)?(.*?)%3Cdiv||--||0||--||#DECODE#[|-A-|]5||--||0||--||[<](td|div|li)\\s*class[=][\"']?image(.*?)[<]img(.*?)src[=][\"'](.*?)[\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]5||--||0||--||[<]div\\s*class[=][\"']product[\\-]image[\"'](.*?)src[=][\"'](.*?)[\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*(Description|Review)(.*?)[<]div\\s*id[=][\\\"']?productDescription[^>]*[>]\\s*(.*?)[<][/]div||--||0||--||[|-A-|]30||--||0||--||[>]\\s*buy\\s*new.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||az.us.cd.html||--||0||--||0||--||0||--||1||--||3||--||854206001213||--||||--||cd||--||0.0||--||0||--||-1||--||0";
        // Entry 45. Its patterns match entry 46's with small label changes, and its date label is
        // read with #D M Y#. Its three samples share one file name. The first has cd in its tenth
        // field, and the other two have dur*3 and dur*1 there, each with its own code.
        String aa_uk_cd = "[|-X-|]45[|-Y-|]https://www.{aa}.co.uk/s?url=search-alias%3Dmusic&force-full-site=1&field-keywords={code}[|-Y-|]#TYPE=3##GENERIC##TITLEQT##WEBVIEW#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "24")
                + "#COL={col}#".replace("{col}", "25") + "#COL={col}#".replace("{col}", "30") + regionUk
                + "[|-Y-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<]span\\s*id[=][\"']?[a-zA-Z0-9]*?title[\"'][^>]*[>](\\s*[<]span[^>]*[>])?(.*?)[<]||--||0||--||[|-A-|]5||--||0||--||(colorimages|imagegallery).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[<]h2\\s*[>]\\s*Editorial\\s*Review[s]?\\s*[<][/]h2\\s*[>](.*?)[<]div[^>]*[>](.*?)([<][/]div|[\\-][\\-])||--||-1||--||[|-A-|]4[|-A-|]-1||--||0||--||[<]h2[^>]*[>]\\s*product\\s*details(.*?)[<](b|span[^>]*)[>]\\s*{text}[^<]*(.*?)[<][/]li||--||0||--||[|-A-|]-1||--||0||--||[<]span\\s*[^>]*[>]\\s*{field}[^<]*([<][/]span[>])?\\s*(.*?)\\s*[<][/]div||--||0||--||[|-A-|]-1||--||0||--||[<]tr\\s*class[=][\"']listRow[^>]*[>](.*?)[<][/]tr||--||0||--||#REP##MULTI#[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]12[|-A-|]15||--||0||--||[<]span\\s*class[=][\"']?author[^>]*[>](.*?)[<][/]div||--||0||--||#ANC##MULTI#[|-A-|]4||--||1||--||[a-z]*\\s*release\\s*date||--||0||--||#D M Y#[|-A-|]13||--||2||--||Format||--||0||--||[|-A-|]16||--||1||--||Label||--||0||--||[|-A-|]24||--||1||--||Number of Discs||--||0||--||[|-A-|]25||--||3||--||[<]a\\s*name[=][\"']disc_[0-9]*[\"']\\s*[>]Disc\\s*[:]\\s*([0-9]*)||--||0||--||#REP##MULTI##COMBINE#[|-A-|]17||--||0||--||productDescriptionWrapper.*%3E(%0A)?(.*?)%3Cdiv||--||0||--||#DECODE#[|-A-|]5||--||0||--||[<](td|div|li)\\s*class[=][\"']?image(.*?)[<]img(.*?)src[=][\"'](.*?)[\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]5||--||0||--||[<]div\\s*class[=][\"']product[\\-]image[\"'](.*?)src[=][\"'](.*?)[\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*(Description|Review)(.*?)[<]div\\s*id[=][\\\"']?productDescription[^>]*[>]\\s*(.*?)[<][/]div||--||0||--||[|-A-|]30||--||0||--||[>]\\s*buy\\s*new.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||az.uk.cd.html||--||0||--||0||--||0||--||1||--||3||--||854206001213||--||||--||cd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||az.uk.cd.html||--||0||--||0||--||0||--||1||--||3||--||B008B4RBFE||--||||--||dur*3||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||az.uk.cd.html||--||0||--||0||--||0||--||1||--||3||--||602517851214||--||||--||dur*1||--||0.0||--||0||--||-1||--||0";
        // Entry 44. It uses the search alias popular and #UTF8#, with counts 4 and 12. In the
        // label Anzahl.Disks.Tontr.ger, each dot matches any single character. The disc pattern
        // Dis(c|k) accepts either spelling and adds a capture group, so the disc number is group 2
        // here but group 1 in entry 46.
        String aa_de_cd = "[|-X-|]44[|-Y-|]https://www.{aa}.de/s?url=search-alias%3Dpopular&force-full-site=1&field-keywords={code}[|-Y-|]#TYPE=3##GENERIC##UTF8##WEBVIEW#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "24")
                + "#COL={col}#".replace("{col}", "25") + "#COL={col}#".replace("{col}", "30") + regionCe
                + "[|-Y-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<]span\\s*id[=][\"']?[a-zA-Z0-9]*?title[\"'][^>]*[>](\\s*[<]span[^>]*[>])?(.*?)[<]||--||0||--||[|-A-|]5||--||0||--||(colorimages|imagegallery).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[<]h2[>]Produktbeschreibungen[<][/]h2[>](.*?)[<]div[^>]*[>](.*?)([<][/]div|[\\\\-][\\\\-])||--||-1||--||[|-A-|]4[|-A-|]-1||--||0||--||id[=][\"']?productDetails[\"']?(.*?)[<]li[>]\\s*[<]b[>]{text}\\s*[<][/]b[>](.*?)[<][/]li||--||0||--||[|-A-|]-1||--||0||--||[<]span\\s*[^>]*[>]\\s*{field}\\s*([<][/]span[>])?\\s*(.*?)\\s*[<][/]div||--||0||--||[|-A-|]-1||--||0||--||[<]tr\\s*class[=][\"']listRow[^>]*[>](.*?)[<][/]tr||--||0||--||#REP##MULTI#[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]12[|-A-|]15||--||0||--||[<]span\\s*class[=][\"']?author[^>]*[>](.*?)[<][/]div||--||0||--||#ANC#[|-A-|]4||--||0||--||[<]div\\s*class[=][\"']content[\"'][^>]*[>]\\s*([<][^b][^>]*[>])?\\s*([<][^b][^>]*[>])?\\s*[<]b[^<]*[<][/]b[>]\\s*\\((.*?)\\)||--||0||--||#DMY#[|-A-|]13||--||2||--||Format[:]||--||0||--||[|-A-|]16||--||1||--||Label[:]||--||0||--||[|-A-|]24||--||1||--||Anzahl.Disks.Tontr.ger[:]||--||0||--||[|-A-|]25||--||3||--||[<]a\\s*name[=][\"']disc_[0-9]*[\"']\\s*[>]Dis(c|k)[:]\\s*([0-9]*)||--||0||--||#REP##MULTI##COMBINE#[|-A-|]17||--||0||--||productDescriptionWrapper.*%3E(%0A)?(.*?)%3Cdiv||--||0||--||#DECODE#[|-A-|]5||--||0||--||[<](td|div|li)\\s*class[=][\"']?image(.*?)[<]img(.*?)src[=][\"'](.*?)[\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]5||--||0||--||[<]div\\s*class[=][\"']product[\\-]image[\"'](.*?)src[=][\"'](.*?)[\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*?beschreinbungen(.*?)[<]div\\s*id[=][\\\"']?productDescription[^>]*[>]\\s*(.*?)[<][/]div||--||0||--||[|-A-|]30||--||0||--||[>]\\s*gebraucht.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||az.de.cd.html||--||0||--||0||--||0||--||1||--||3||--||854206001213||--||||--||cd||--||0.0||--||0||--||-1||--||0";
        // Entry 61. It declares #TYPE=5#. Its second group holds five -1 patterns built around
        // {field}: three read list items under different headings, one reads span labels, and one
        // reads th/td table cells. Last-group label records point at slots 4 and 2, so Platform,
        // Release Date, media, manufacturer and rated are read through the fourth pattern. A
        // separate 16-led record parses a bylineinfo anchor with optional by, visit and the words.
        // The counts are 5 and 11.
        String aa_us_game = "[|-X-|]61[|-Y-|]https://www.{aa}.com/s?url=search-alias%3Dvideogames&force-full-site=1&field-keywords={code}[|-Y-|]#TYPE=5##GENERIC##TITLEQT##WEBVIEW#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "14")
                + "#COL={col}#".replace("{col}", "30") + regionNaSa + regionAf
                + "[|-Y-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<]h1\\s*id[=][\\\"'][a-zA-Z0-9]*?title[\\\"'][^>]*[>]\\s*(.*?)\\s*[<][/](?:span|h1)||--||0||--||[|-A-|]5||--||0||--||(colorimages|imagegallery).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[<]h3[^>]*[>]Product\\s*Description[<][/]h3[>]\\s*[<]div[^>]*[>]\\s*(.*?)[<][/]li||--||0||--||[|-A-|]5[|-A-|]-1||--||0||--||[<]h2[^>]*[>]\\s*(Game|product)\\s*Information\\s*[<][/]h2[>](.*?)[<](b|span[^>]*)[>]\\s*{field}[^<]*(.*?)[<]/li||--||0||--||[|-A-|]-1||--||0||--||[<]span[^>]*[>]\\s*{field}[^<]*([<][/]span[>])?\\s*(.*?)\\s*[|]?\\s*[<][/]span||--||0||--||[|-A-|]-1||--||0||--||[<]h2[^>]*[>]\\s*Product\\s*(details|information)\\s*[<][/]h2[>](.*?)[<](b|span[^>]*)[>]\\s*{field}[^<]*(.*?)[<]/li||--||0||--||[|-A-|]-1||--||0||--||[<]h2[^>]*[>]\\s*Product\\s*(Features|information)\\s*[<][/]h2[>](.*?)[<]th[^>]*[>]\\s*{field}[^<]*(.*?)[<]/td||--||0||--||[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]11[|-A-|]15||--||4||--||Platform||--||0||--||[|-A-|]4||--||4||--||Release\\s*Date||--||0||--||#MD,Y#[|-A-|]13||--||4||--||(Media|binding)||--||0||--||[|-A-|]16||--||4||--||manufacturer||--||0||--||[|-A-|]5||--||0||--||[<]div\\s*class[=][\"']product[\\-]image[\"'](.*?)src[=][\"'](.*?)[\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*(Description|Review)(.*?)[<]div\\s*id[=][\\\"']?productDescription[^>]*[>]\\s*(.*?)[<][/]li||--||0||--||[|-A-|]14||--||4||--||rated||--||0||--||[|-A-|]16||--||0||--||[<]a\\s*id=[\"']bylineinfo[^>]*[>]\\s*(by)?\\s*(visit)?\\s*(the)?\\s*(.*?)\\s*(?:store)?\\s*[<][/]||--||0||--||[|-A-|]15||--||2||--||platform||--||0||--||[|-A-|]30||--||0||--||[>]\\s*buy\\s*new.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||az.us.game.html||--||0||--||0||--||0||--||1||--||5||--||045496900014||--||||--||game||--||0.0||--||0||--||-1||--||0";
        // Entry 62. Its counts are 4 and 10, and its labels point at slots 1, 2 and 3. The Rated
        // label is read through the second pattern and post-processed with #FINDNUM#. Release Date
        // goes through the third pattern with #D M Y#. The same bylineinfo pattern as entry 61
        // supplies the 16 column.
        String aa_uk_game = "[|-X-|]62[|-Y-|]https://www.{aa}.co.uk/s?url=search-alias%3Dvideogames&force-full-site=1&field-keywords={code}[|-Y-|]#TYPE=5##GENERIC##TITLEQT##WEBVIEW#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "14")
                + "#COL={col}#".replace("{col}", "30") + regionUk
                + "[|-Y-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<]h1\\s*id[=][\\\"'][a-zA-Z0-9]*?title[\\\"'][^>]*[>]\\s*(.*?)\\s*[<][/](?:span|h1)||--||0||--||[|-A-|]5||--||0||--||(colorimages|imagegallery).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[<]h3[^>]*[>]Product\\s*Description[<][/]h3[>]\\s*[<]div[^>]*[>](.*?)[<][/]div||--||0||--||[|-A-|]4[|-A-|]-1||--||0||--||[<]h2[^>]*[>]\\s*(product|Game\\s*Information)\\s*[<][/]h2[>](.*?)[<](b|span[^>]*)[>]\\s*{field}[^<]*(.*?)[<]/li||--||0||--||[|-A-|]-1||--||0||--||[<]span\\s*[^>]*[>]\\s*{field}[^<]*([<][/]span[>])?\\s*(.*?)\\s*[|]?\\s*[<][/]span||--||0||--||[|-A-|]-1||--||0||--||[<]h2[^>]*[>]Product\\s*details\\s*[<][/]h2[>](.*?)[<](b|span[^>]*)[>]\\s*{field}[^<]*(.*?)[<]/li||--||0||--||[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]10[|-A-|]15||--||1||--||Platform||--||0||--||[|-A-|]4||--||3||--||Release\\s*Date||--||0||--||#D M Y#[|-A-|]13||--||1||--||(Media|binding)||--||0||--||[|-A-|]16||--||0||--||[<]a\\s*id=[\"']bylineinfo[^>]*[>]\\s*(by)?\\s*(visit)?\\s*(the)?\\s*(.*?)\\s*(?:store)?\\s*[<][/]||--||0||--||[|-A-|]14||--||2||--||Rated\\s*[:]||--||0||--||#FINDNUM#[|-A-|]5||--||0||--||[<]div\\s*class[=][\"']product[\\-]image[\"'](.*?)src[=][\"'](.*?)[\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*(Description|Review)(.*?)[<]div\\s*id[=][\\\"']?productDescription[^>]*[>]\\s*(.*?)[<][/]li||--||0||--||[|-A-|]15||--||2||--||platform\\s*[:]||--||0||--||[|-A-|]30||--||0||--||[>]\\s*buy\\s*new.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||az.uk.game.html||--||0||--||0||--||0||--||1||--||5||--||045496900014||--||||--||game||--||0.0||--||0||--||-1||--||0";
        // Entry 63. Its counts are 3 and 9. Both non-search second-group patterns target German
        // headings, Produktinformation and Informationen zum Spiel. The date label alternates
        // (Erscheinungsdatum|Erscheinungstermin) and uses #D.MY#. The bylineinfo pattern swaps
        // visit and the for [:] and marke.
        String aa_de_game = "[|-X-|]63[|-Y-|]https://www.{aa}.de/s?url=search-alias%3Dvideogames&force-full-site=1&field-keywords={code}[|-Y-|]#TYPE=5##GENERIC##UTF8##WEBVIEW#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "14")
                + "#COL={col}#".replace("{col}", "30") + regionCe
                + "[|-Y-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s.(search.result|product.image)))(.*?)href[=][\\\"'](.*?)[\\\"']~~~([<]span[^>]*[>]\\s*)?[<]a[a-zA-Z0-9=\\-\\\"\\s]*?href\\s*[=]\\s*[\\\"'][/][^/]*[/]dp[/].*||--||0||--||#S-OPT##WEBVIEW#[|-A-|]2||--||0||--||[<]h1\\s*id[=][\\\"'][a-zA-Z0-9]*?title[\\\"'][^>]*[>]\\s*(.*?)\\s*[<][/](?:span|h1)||--||0||--||[|-A-|]5||--||0||--||(colorimages|imagegallery).*?[\\\"']main(url)?[\\\"']\\s*[:]\\s*[\\{]?\\s*[\\\"'](http.*?)[\\\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[<]h3[^>]*[>]Produktbeschreibungen[<][/]h3[>]\\s*[<]div[^>]*[>]\\s*(.*?)[<][/]div||--||0||--||[|-A-|]3[|-A-|]-1||--||0||--||[<]h2[^>]*[>]\\s*Produktinformation\\s*[<][/]h2[>](.*?)[<](b|span[^>]*)[>]\\s*{field}[^<]*(.*?)[<]/li||--||0||--||[|-A-|]-1||--||0||--||[<]h2[^>]*[>]\\s*Informationen\\s*zum\\s*spiel\\s*[<][/]h2[>](.*?)[<](b|span[^>]*)[>]\\s*{field}[^<]*(.*?)[<]/li||--||0||--||[|-A-|]-1||--||0||--||[<](div|li|span)\\s*((id[=][\\\"']?result[_]0)|(data[-]component[-]type[=][\\\"]?s[-]search[-]result))(.*?)href[=][\\\"'](.*?)[\\\"']||--||0||--||#SEARCH##S-OPT#[|-A-|]9[|-A-|]15||--||2||--||Plattform||--||0||--||[|-A-|]4||--||1||--||(Erscheinungsdatum|Erscheinungstermin)||--||0||--||#D.MY#[|-A-|]13||--||2||--||Medium||--||0||--||[|-A-|]16||--||0||--||[<]a\\s*id=[\"']bylineinfo[^>]*[>]\\s*(by)?\\s*([:])?\\s*(marke)?\\s*(.*?)\\s*(?:store)?\\s*[<][/]||--||0||--||[|-A-|]14||--||1||--||[a-z]*einstufung||--||0||--||[|-A-|]5||--||0||--||[<]div\\s*class[=][\"']product[\\-]image[\"'](.*?)src[=][\"'](.*?)[\"']||--||0||--||#!DATA##NOIMAGE#[|-A-|]17||--||0||--||[<]h2[^>]*[>]\\s*[A-Za-z0-9]*?\\s*(Description|Review)(.*?)[<]div\\s*id[=][\\\"']?productDescription[^>]*[>]\\s*(.*?)[<][/]div||--||0||--||[|-A-|]30||--||0||--||[>]\\s*gebraucht.*?[<]div.*?[>](.*?)[<][/]div||--||0||--||#$#[|-A-|]30||--||0||--||[<]span\\s*id[=][\"]price[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||az.de.game.html||--||0||--||0||--||0||--||1||--||5||--||B00178631Y||--||||--||game||--||0.0||--||0||--||-1||--||0";
        // Appended only to entries that also list every other region, plus entry 92 below.
        String regionRu = ShelfSearchSources.regionRu;
        // Entry 92. #PC-ADD# sits between the #COL= tags and regionRu. The first-group records
        // have 1 in their second field and short og.* labels. They are read through the first
        // second-group pattern, a meta property tag with {field}, so og.title fills {field} there.
        // Last-group labels pair English and Cyrillic words, such as (Author|…), so this source
        // file must be compiled with an encoding that keeps those characters. The counts are 2 and
        // 6.
        String russia_on_line = "[|-X-|]92[|-Y-|]https://russia-on-line.com/ru/search?controller=search&s={code}[|-Y-|]#TYPE=1##GENERIC##WEBVIEW#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "16")
                + "#COL={col}#".replace("{col}", "13") + "#COL={col}#".replace("{col}", "11")
                + "#COL={col}#".replace("{col}", "30") + "#PC-ADD#" + regionRu
                + "[|-Y-|]-1||--||0||--||[<]div\\s*class[=][\\\"']products[\\\"']\\s*[>].*?[<](article|div)\\s*class[=][\\\"']product.miniature[^>]*[>].*?[<]a\\s*href[=][\\\"'](.*?html)[\\\"']||--||0||--||#S-OPT#[|-A-|]2||--||1||--||og.title||--||0||--||[|-A-|]5||--||1||--||og.image||--||0||--||[|-A-|]17||--||1||--||og.description||--||0||--||[|-A-|]2[|-A-|]-1||--||0||--||[<]meta\\s*property\\s*[=][\"]{field}[\"]\\s*content[=][\"](.*?)[\"][>]||--||0||--||[|-A-|]-1||--||0||--||[<]dt\\s*class[=][\"]name[\"][>]\\s*{field}\\s*[<][/]dt[>]\\s*[<]dd\\s*class[=][\"]value[\"][>](.*?)[<][/]dd||--||0||--||[|-A-|]6[|-A-|]15||--||2||--||(Author|Автор)||--||0||--||#MULTI##BR#[|-A-|]4||--||2||--||(Year\\s*Published|Год\\s*издания)||--||0||--||[|-A-|]16||--||2||--||(Publisher|Издательство)||--||0||--||#MULTI##BR#[|-A-|]13||--||2||--||(Format|Переплет)||--||0||--||#MULTI##BR#[|-A-|]11||--||2||--||ISBN||--||0||--||[|-A-|]30||--||1||--||product.price.amount||--||0||--||[|-A-|][|-Y-|]||--||russiaonline.ru.book.html||--||0||--||0||--||0||--||0||--||1||--||9785040918393||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 91. Its flags list all five #TYPE= values and only #COL=2# and #COL=30#. The 2-led
        // first record matches any single character with . and is flagged #NOSAVE#, while the 5
        // and 17 records are empty. A count of 0 leaves the second group empty, and the last
        // group's two 30-led price records use #$#. Its five samples carry types 1, 2, 2, 3 and 5,
        // none with 4 although #TYPE=4# is declared.
        String gg = "[|-X-|]91[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=shop&q={code}[|-Y-|]#GENERIC##TYPE=1##TYPE=4##TYPE=3##TYPE=2##TYPE=5##TITLE##PC-NO##PC-ADD##TEST1#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "30")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]30||--||0||--||[<]div\\s*class[=][\\\"]?sh.dgr[^a-z]*offer.content[^>]*[>](.*?)[<][/]span||--||0||--||#$#[|-A-|]30||--||0||--||[<]div\\s*class[=][\\\"]sh.pr[^a-z]*product.results.*?[<][/]h(3|4)[>](.*?)[<][/]span||--||0||--||#$#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||1||--||9781407109084||--||||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||1||--||2||--||5039036018807||--||||--||dvd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||2||--||5017188814645||--||||--||DVD uk||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||3||--||854206001213||--||||--||cd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||5||--||045496900014||--||||--||game||--||0.0||--||0||--||-1||--||0";
        // Entry 48. It searches the target host directly instead of through a {gg} query and sets
        // #IFNOTHING#. Its first record captures only paths that look like /Comics/ followed by
        // digits and hyphens, then a slug. The remaining records match entry 49's except the 15
        // label (?:Writer|artist)\s*[:]. The sample has an empty code field and text in the ninth
        // field.
        String darkhorse1 = "[|-X-|]48[|-Y-|]https://www.darkhorse.com/Search/{code}[|-Y-|]#TYPE=4##GENERIC##IFNOTHING#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "19") + "#COL={col}#".replace("{col}", "12")
                + "#COL={col}#".replace("{col}", "4")
                + "[|-Y-|]-1||--||0||--||[<]a\\s*href[=][\"]([/]Comics[/][0-9\\-]+[/][a-zA-Z0-9\\-]+)[\"]\\s*class[=][\"]product_link[\"][>]||--||0||--||#HTTPQ#[|-A-|]2||--||0||--||[<]h2\\s*class[=][\"']title[\"']\\s*[>](.*?)[<][/]h2||--||1||--||[|-A-|]5||--||0||--||[<]div\\s*id[=][\"']product[_]main[_]image[\"'](.*?)[<]img\\s*src[=][\"'](.*?)[\"']||--||0||--||[|-A-|]17||--||0||--||[<]div\\s*class[=][\"']product.?description[\"']\\s*[>](.*?)[<][/]div||--||0||--||[|-A-|]2[|-A-|]-1||--||0||--||[<]div\\s*class[=][\"']product.?details[\"'][>](.*?)[<]dt[>]\\s*{field}\\s*[<][/]dt\\s*[>](.*?)[<][/]dd||--||0||--||[|-A-|]-1||--||0||--||[<]div\\s*class[=][\"']product.?meta[\"'][>](.*?)[<]dt[>]\\s*{field}\\s*[<][/]dt\\s*[>](.*?)[<][/]dd||--||0||--||[|-A-|]5[|-A-|]15||--||1||--||(?:Writer|artist)\\s*[:]||--||0||--||#CSV##MULTI#[|-A-|]19||--||1||--||Cover\\s*Artist\\s*[:]||--||0||--||#ANC##MULTI#[|-A-|]12||--||0||--||[<]div\\s*class[=][\"']genre[\"']\\s*[>](.*?)[<][/]div||--||0||--||#ANC##MULTI#[|-A-|]4||--||2||--||Publication\\s*Date\\s*[:]||--||0||--||#MD,Y#[|-A-|]19||--||1||--||(Cover)?\\s*Artist\\s*[:]||--||0||--||#ANC##MULTI#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||4||--||||--||Stranger things||--||comic||--||0.0||--||0||--||-1||--||0";
        // Entry 32. The first-group records have 1 in their second field with labels name, image
        // and description. They are read through the single second-group pattern, which looks for
        // that key inside an application.ld.json script block; the dots match any character. The
        // last group of five adds a genre capture with #MULTI##ANC# and a series capture with
        // #DASHNUM#. Its two samples share one code but differ in type, 1 and 4.
        String fictiondb = "[|-X-|]32[|-Y-|]https://www.fictiondb.com/search/searchresults.htm?styp=5&srchtxt={code}[|-Y-|]#TYPE=1##GENERIC##UTF8##TYPE=4#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "12")
                + "#COL={col}#".replace("{col}", "15") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "10") + "#COL={col}#".replace("{col}", "11")
                + "[|-Y-|]-1||--||0||--||[<]h1[^>]*[>]search\\s*result.*?id[=][\"']trows[\"'].*?itemprop\\s*[=][\"']url[\"']\\s*href\\s*[=][\"'](.*?)[\"']||--||0||--||#S-OPT#[|-A-|]2||--||1||--||name||--||0||--||[|-A-|]5||--||1||--||image||--||0||--||[|-A-|]17||--||1||--||description||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]script\\s*type[=][\"']application.ld.json[\"'][>].*?[\"']{field}[\"']\\s*[:]\\s*[\"](.*?)[\"]||--||0||--||[|-A-|]5[|-A-|]12||--||0||--||genre\\s*[<][/]h4(.*?)[<]div||--||0||--||#MULTI##ANC#[|-A-|]15||--||1||--||author||--||0||--||#MULTI##CSV#[|-A-|]4||--||1||--||datepublished||--||0||--||#Y-M-D#[|-A-|]10||--||0||--||[<]h6[>]series(.*?)[<][/]div||--||0||--||#DASHNUM#[|-A-|]11||--||1||--||isbn||--||0||--||[|-A-|][|-Y-|]||--||fictiondb.html||--||0||--||0||--||0||--||1||--||1||--||9780061161728||--||||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||4||--||9780061161728||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        // Entry 12. The first record's pattern is empty. The single second-group pattern captures
        // the text of a dd element whose class equals {field}; because of its two (\s*?) groups,
        // the value is group 3. In the seven-record last group, two records lead with 10: series,
        // and seriesnumber with #NUM#. Only regionNaSa is appended here, not regionAf.
        String powells = "[|-X-|]12[|-Y-|]https://www.powells.com/biblio?isbn={code}[|-Y-|]#TYPE=1##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "11")
                + "#COL={col}#".replace("{col}", "10") + regionNaSa
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||[<]h1\\s*class[=][\"']book-title[\"'][^>]*[>](.*?)[<][/]h1||--||0||--||[|-A-|]5||--||0||--||img(.*?)id=[\"']cover[\"'](.*?)src[=][\"'](.*?)[\"']||--||0||--||[|-A-|]17||--||0||--||class[=][\"']blurb_bq[\"'](\\s*?)[>](.*?)[<][/]div||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]dd(\\s*?)class[=][\"']{field}[\"'](\\s*?)[>](.*?)[<][/]dd||--||0||--||[|-A-|]7[|-A-|]13||--||1||--||binding||--||0||--||[|-A-|]4||--||1||--||publicationdate||--||0||--||#YMD#[|-A-|]15||--||1||--||author||--||0||--||#MULTI##CHECKAUTHOR#[|-A-|]16||--||1||--||publisher||--||0||--||[|-A-|]11||--||1||--||isbn||--||0||--||[|-A-|]10||--||1||--||series||--||0||--||[|-A-|]10||--||1||--||seriesnumber||--||0||--||#NUM#[|-A-|][|-Y-|]||--||powells.html||--||0||--||0||--||0||--||0||--||1||--||9780439023481||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Appended with regionAu, regionSa and regionAs to the entries below that list every
        // region.
        String regionNa = ShelfSearchSources.regionNa;
        // Always appended right after regionNa in the all-region chains below.
        String regionAu = ShelfSearchSources.regionAu;
        // Used on its own only by entry 52; elsewhere it sits inside the all-region chain.
        String regionSa = ShelfSearchSources.regionSa;
        // Appears only in the all-region chains, between regionSa and regionAf.
        String regionAs = ShelfSearchSources.regionAs;
        // Entry 3. Its flags are only #TYPE=1# plus all eight region strings, in the order Uk, Na,
        // Au, Ce, Sa, As, Af, Ru. The loc, worldcat and isbndb entries use the same order. Its
        // record section is empty, [|-Y-|][|-Y-|], so it carries no groups or counts. The single
        // sample names an .xml file.
        String goodreads = "[|-X-|]3[|-Y-|]https://www.goodreads.com/search/index.xml?key=YOUR_GOODREADS_KEY&q={code}[|-Y-|]#TYPE=1#"
                + regionUk + regionNa + regionAu + regionCe + regionSa + regionAs + regionAf + regionRu
                + "[|-Y-|][|-Y-|]||--||goodreads.book.xml||--||0||--||0||--||0||--||0||--||1||--||9781407109084||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 37. The single second-group pattern captures text after an itemprop equal to
        // {field}, up to a br or a closing heading tag. The 2-led title pattern has two capture
        // groups, with the title in the second. The image record is flagged #NOIMAGE#. The counts
        // are 1 and 4, with actor and director flagged #CSV##MULTI#.
        String alibrisdvd = "[|-X-|]37[|-Y-|]https://www.alibris.com/search/movies/upc/{code}[|-Y-|]#TYPE=2##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "13")
                + "#COL={col}#".replace("{col}", "26")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||[<]div\\s*class\\s*[=]\\s*['\"]?product.title[\"'][>](.*?)[<]h1[^>]*[>](.*?)[<][/]h1||--||0||--||[|-A-|]5||--||0||--||[<]div\\s*class\\s*[=]\\s*[\"']product.title[\"'](.*?)[<]img.*?src[=][\"']?(.*?)[\"']||--||0||--||#NOIMAGE#[|-A-|]17||--||0||--||[p]\\s*class\\s*[=][\"']?synopsis[^>]*[>](.*?)[/]p||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||itemprop\\s*[=][\"']?{field}[\"']?[^>]*[>](.*?)[<](?:br|[/]h)||--||0||--||[|-A-|]4[|-A-|]15||--||1||--||actor||--||0||--||#CSV##MULTI#[|-A-|]16||--||1||--||Studio||--||0||--||[|-A-|]13||--||1||--||Format||--||0||--||[|-A-|]26||--||1||--||director||--||0||--||#CSV##MULTI#[|-A-|][|-Y-|]||--||alibriscom.dvd.html||--||0||--||0||--||0||--||1||--||2||--||065935573326||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 83. It reads ShelfSearchSources.regionUkCe directly instead of through a local.
        // The second-group pattern captures a quoted JSON value for {text}, with a ~~~ second
        // pattern bounded by an @Context key and a deliveryleadtime key. The 15 and 26 records
        // pair a name capture with actor or director blocks through ~~~ and #REP##MULTI#. The
        // counts are 1 and 6.
        String fish_uk = "[|-X-|]83[|-Y-|]https://www.fishpond.co.uk/advanced_search_result.php?cPath=10828&keywords={code}[|-Y-|]#TYPE=2##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "13") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "26") + "#COL={col}#".replace("{col}", "11")
                + "#COL={col}#".replace("{col}", "16") + ShelfSearchSources.regionUkCe
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||1||--||name||--||0||--||[|-A-|]5||--||1||--||image||--||0||--||[|-A-|]17||--||1||--||description||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[\"]{text}[\"][:][\"]([^\"]*)[\"]~~~[\"][\\@]Context[\"](.*?)[\"]deliveryleadtime[\"]||--||0||--||[|-A-|]6[|-A-|]4||--||1||--||datepublished||--||0||--||#Y-M-D#[|-A-|]13||--||1||--||fileformat||--||0||--||#!()#[|-A-|]15||--||0||--||[\"]name[\"][:][\"]([^\"]*)[\"]~~~[\"]actor[\"][:].[\\{](.*?)[\\}]\\]||--||0||--||#REP##MULTI#[|-A-|]26||--||0||--||[\"]name[\"][:][\"]([^\"]*)[\"]~~~[\"]director[\"][:].[\\{](.*?)[\\}]\\]||--||0||--||#REP##MULTI#[|-A-|]11||--||1||--||gtin13||--||0||--||[|-A-|]16||--||1||--||brand[\"][,][\"]name||--||0||--||[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||0||--||2||--||794043635526||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 25. It matches entry 83 but uses regionAuAs and adds a 29-led duration record.
        // That record matches [A-Z]*([^"A-Z]*)[A-Z]* inside the quoted value, so on
        // "duration":"PT90M" the leading PT and trailing M are skipped and group 1 is 90. The
        // counts are 1 and 7.
        String fish_au = "[|-X-|]25[|-Y-|]https://www.fishpond.com.au/advanced_search_result.php?cPath=10828&keywords={code}[|-Y-|]#TYPE=2##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "13") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "26") + "#COL={col}#".replace("{col}", "16")
                + "#COL={col}#".replace("{col}", "29") + "#COL={col}#".replace("{col}", "11") + ShelfSearchSources.regionAuAs
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||1||--||name||--||0||--||[|-A-|]5||--||1||--||image||--||0||--||[|-A-|]17||--||1||--||description||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[\"]{text}[\"][:][\"]([^\"]*)[\"]~~~[\"][\\@]Context[\"](.*?)[\"]deliveryleadtime[\"]||--||0||--||[|-A-|]7[|-A-|]4||--||1||--||datepublished||--||0||--||#Y-M-D#[|-A-|]13||--||1||--||fileformat||--||0||--||#!()#[|-A-|]15||--||0||--||[\"]name[\"][:][\"]([^\"]*)[\"]~~~[\"]actor[\"][:].[\\{](.*?)[\\}]\\]||--||0||--||#REP##MULTI#[|-A-|]26||--||0||--||[\"]name[\"][:][\"]([^\"]*)[\"]~~~[\"]director[\"][:].[\\{](.*?)[\\}]\\]||--||0||--||#REP##MULTI#[|-A-|]16||--||1||--||brand[\"][,][\"]name||--||0||--||[|-A-|]29||--||0||--||[\"]duration[\"][:][\"][A-Z]*([^\"A-Z]*)[A-Z]*[\"]~~~[\"][\\@]Context[\"](.*?)[\"]deliveryleadtime[\"]||--||0||--||[|-A-|]11||--||1||--||gtin13||--||0||--||[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||0||--||2||--||794043635526||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 84. The second group holds two patterns: the JSON {text} reader and a trackRow row
        // capture flagged #REP##MULTI#. The 25-led record captures digits after a Disc cell. It
        // uses ~~~ to bound the search to the tracks table up to an HTML comment marker, and adds
        // #PARSE# to its flags. The counts are 2 and 6.
        String fish_uk_cd = "[|-X-|]84[|-Y-|]https://www.fishpond.co.uk/advanced_search_result.php?cPath=7162&keywords={code}[|-Y-|]#TYPE=3##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "13") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "25")
                + "#COL={col}#".replace("{col}", "11") + ShelfSearchSources.regionUkCe
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||1||--||name||--||0||--||[|-A-|]5||--||1||--||image||--||0||--||[|-A-|]17||--||1||--||description||--||0||--||[|-A-|]2[|-A-|]-1||--||0||--||[\"]{text}[\"][:][\"]([^\"]*)[\"]~~~[\"][\\@]Context[\"](.*?)[\"]deliveryleadtime[\"]||--||0||--||[|-A-|]-1||--||0||--||[<]tr\\s*id[=][\"']trackRow[^>]*[>](.*?)[<][/]tr||--||0||--||#REP##MULTI#[|-A-|]6[|-A-|]4||--||1||--||datepublished||--||0||--||#Y-M-D#[|-A-|]13||--||1||--||fileformat||--||0||--||[|-A-|]15||--||0||--||[\"]name[\"][:][\"]([^\"]*)[\"]~~~[\"]author[\"][:].[\\{](.*?)[\\}]\\]||--||0||--||#REP##MULTI#[|-A-|]16||--||1||--||brand[\"],[\"]name||--||0||--||#REP##MULTI#[|-A-|]25||--||2||--||[<]td[>]Disc\\s*([0-9]*)~~~[<]table\\s*id[=][\"']tracks[\\-]table[\"'].*?[<][!][\\-][\\-]\\s*[\\#]tracks[\\-]table||--||0||--||#REP##MULTI##COMBINE##PARSE#[|-A-|]11||--||1||--||gtin13||--||0||--||[|-A-|][|-Y-|]||--||fishpond.uk.cd.html||--||0||--||0||--||0||--||0||--||3||--||720616204226||--||||--||cd||--||0.0||--||0||--||-1||--||0";
        // Entry 43. It matches entry 84 with regionAuAs. It has neither a #COL=11# tag nor an
        // 11-led record, so its last group has five records. The comment marker in its ~~~ bound
        // has no \s* between the dashes and [\#], unlike entry 84.
        String fish_au_cd = "[|-X-|]43[|-Y-|]https://www.fishpond.com.au/advanced_search_result.php?cPath=7162&keywords={code}[|-Y-|]#TYPE=3##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "13") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "25") + ShelfSearchSources.regionAuAs
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||1||--||name||--||0||--||[|-A-|]5||--||1||--||image||--||0||--||[|-A-|]17||--||1||--||description||--||0||--||[|-A-|]2[|-A-|]-1||--||0||--||[\"]{text}[\"][:][\"]([^\"]*)[\"]~~~[\"][\\@]Context[\"](.*?)[\"]deliveryleadtime[\"]||--||0||--||[|-A-|]-1||--||0||--||[<]tr\\s*id[=][\"']trackRow[^>]*[>](.*?)[<][/]tr||--||0||--||#REP##MULTI#[|-A-|]5[|-A-|]4||--||1||--||datepublished||--||0||--||#Y-M-D#[|-A-|]13||--||1||--||fileformat||--||0||--||[|-A-|]15||--||0||--||[\"]name[\"][:][\"]([^\"]*)[\"]~~~[\"]author[\"][:].[\\{](.*?)[\\}]\\]||--||0||--||#REP##MULTI#[|-A-|]16||--||1||--||brand[\"],[\"]name||--||0||--||#REP##MULTI#[|-A-|]25||--||2||--||[<]td[>]Disc\\s*([0-9]*)~~~[<]table\\s*id[=][\"']tracks[\\-]table[\"'].*?[<][!][\\-][\\-][\\#]tracks[\\-]table||--||0||--||#REP##MULTI##COMBINE##PARSE#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||3||--||720616204226||--||||--||CD||--||0.0||--||0||--||-1||--||0";
        // Entry 68. Its URL template has no category parameter, unlike the other entries in this
        // family. In the four-record last group, publisher is read through a ~~~ pair: a quoted
        // name inside a publisher object. The single sample's code starts with a zero, which the
        // template keeps as text.
        String fish_au_game = "[|-X-|]68[|-Y-|]https://www.fishpond.com.au/advanced_search_result.php?keywords={code}[|-Y-|]#TYPE=5##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "11")
                + "#COL={col}#".replace("{col}", "13") + ShelfSearchSources.regionAuAs
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||1||--||name||--||0||--||[|-A-|]5||--||1||--||image||--||0||--||[|-A-|]17||--||1||--||description||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[\"]{text}[\"][:][\"]([^\"]*)[\"]~~~[\"][\\@]Context[\"](.*?)[\"]deliveryleadtime[\"]||--||0||--||[|-A-|]4[|-A-|]4||--||1||--||datepublished||--||0||--||#Y-M-D#[|-A-|]16||--||0||--||[\"]name[\"][:][\"]([^\"]*)[\"]~~~[\"]publisher[\"][:][\\{](.*?)[\\}]||--||0||--||#REP##MULTI#[|-A-|]11||--||1||--||gtin13||--||0||--||[|-A-|]13||--||1||--||fileformat||--||0||--||[|-A-|][|-Y-|]||--||fishpond.game.html||--||0||--||0||--||0||--||0||--||5||--||0045496400453||--||||--||game||--||0.0||--||0||--||-1||--||0";
        // Entry 86. The first-group name and image records have 3 in their second field. They are
        // read through the third second-group pattern, a meta itemprop tag whose content is
        // captured. The counts are 3 and 8. Two 15-led records read voice and starring, and run
        // time is read with #H,M#.
        String oldies_dvd = "[|-X-|]86[|-Y-|]https://www.oldies.com/search/results.cfm?results=Movies-TV&q={code}[|-Y-|]#TYPE=2##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "11")
                + "#COL={col}#".replace("{col}", "15") + "#COL={col}#".replace("{col}", "26")
                + "#COL={col}#".replace("{col}", "14") + "#COL={col}#".replace("{col}", "29")
                + "[|-Y-|]-1||--||0||--||[<]div\\s*class[=][\"]search.results.*?[<]a\\s*href[=][\"](/product.view[^\"]*)[\"]||--||0||--||#S-OPT#[|-A-|]2||--||3||--||name||--||0||--||[|-A-|]5||--||3||--||image||--||0||--||[|-A-|]17||--||0||--||[<]h3[^>]*[>]\\s*product\\s*Description\\s*[:]?\\s*(.*?)[<]h3||--||0||--||[|-A-|]3[|-A-|]-1||--||0||--||[<]li[^>]*[>]\\s*[<]small[>]\\s*[<]b[^>]*[>]\\s*{field}[:]?\\s*(.*?)[<][/]li||--||0||--||[|-A-|]-1||--||0||--||[<]b[^>]*[>]\\s*{field}[:]?\\s*(.*?)[<][/]tr||--||0||--||[|-A-|]-1||--||0||--||[<]meta\\s*itemprop[=][\"]{field}[\"]\\s*content[=][\"](.*?)[\"]||--||0||--||[|-A-|]8[|-A-|]4||--||1||--||Released||--||0||--||#MD,Y#[|-A-|]16||--||1||--||Label||--||0||--||[|-A-|]11||--||1||--||UPC||--||0||--||[|-A-|]15||--||2||--||voice||--||0||--||#ANC##MULTI#[|-A-|]26||--||2||--||Director||--||0||--||#ANC##MULTI#[|-A-|]14||--||1||--||Rated||--||0||--||[|-A-|]29||--||1||--||Run\\s*Time||--||0||--||#H,M#[|-A-|]15||--||2||--||starring||--||0||--||#ANC##MULTI#[|-A-|][|-Y-|]||--||oldies.dvd.html||--||0||--||0||--||0||--||0||--||2||--||883929635535||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 7. Its query string carries many fixed parameters after {code}. The first record
        // captures a self.location.href target, and the fourth first-group record leads with -1
        // and is empty. Labels such as release[:]? match through the single second-group pattern,
        // which reads the cell after a label cell in a productlisting row. The release date uses
        // #M/D/Y#.
        String kazart = "[|-X-|]7[|-Y-|]https://dvdlist.kazart.com/queryDVDList2.php3?search={code}&select=UPC&Submit=Search&since=All&genre=All&date=All&status=All&sort1=title&sort1by=ASC&sort2=year&sort2by=ASC&sort3=genre&sort3by=ASC[|-Y-|]#TYPE=2##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "16")
                + "#COL={col}#".replace("{col}", "6") + "#COL={col}#".replace("{col}", "12")
                + "#COL={col}#".replace("{col}", "11")
                + "[|-Y-|]-1||--||0||--||self.location.href[=]['\"](.*?)['\"]||--||0||--||#S-OPT#[|-A-|]2||--||1||--||title[:]?||--||0||--||#!()#[|-A-|]5||--||0||--||[<]img\\s*src[=][\"]?get.cover.php.cover[=](.*?)[\"\\s]||--||0||--||[|-A-|]-1||--||0||--||||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]tr\\s*class[=]['\"]productlisting.*?[<]td[^>]*[>]\\s*{field}\\s*[<][/]td\\s*[>](.*?)[<][/]td||--||0||--||[|-A-|]5[|-A-|]4||--||1||--||release[:]?||--||0||--||#M/D/Y#[|-A-|]16||--||1||--||studio[:]?||--||0||--||[|-A-|]6||--||1||--||rating[:]?||--||0||--||[|-A-|]12||--||1||--||genre[:]?||--||0||--||[|-A-|]11||--||1||--||upc[:]?||--||0||--||[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||2||--||794043635526||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 38. The title pattern stops at an opening parenthesis or a closing h1 and has -1
        // in its fourth field. The description record adds #QUOT#. Its eight last-group records
        // include two identical Release date labels with different date flags, #D-M-Y# and
        // #D/M/Y#.
        String icollectmedia_dvd = "[|-X-|]38[|-Y-|]https://www.icollectmedia.com/details.php?barcode={code}&type=movie[|-Y-|]#TYPE=2##UTF8##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "14")
                + "#COL={col}#".replace("{col}", "13") + "#COL={col}#".replace("{col}", "26")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||[<]h1(.*?)[>](.*?)(\\(|[<][/]h1)||--||-1||--||[|-A-|]5||--||0||--||[<]img\\s*class[=][\"']?product[\\-]shot\\s*shadow[\"']?\\s*src[=][\"']?(.*?)[\"']||--||0||--||[|-A-|]17||--||0||--||[<][/]h1\\s*[>]\\s*[<]p\\s*[>](.*?)[<][/]p||--||0||--||#QUOT#[|-A-|]1[|-A-|]-1||--||0||--||[<]dt[>]\\s*{field}\\s*[<][/]dt\\s*[>]\\s*[<]dd\\s*[>](.*?)[<][/]dd||--||0||--||[|-A-|]8[|-A-|]15||--||1||--||Actor[s]?\\s*[:]||--||0||--||#ANC##MULTI#[|-A-|]4||--||1||--||Release\\s*date\\s*[:]||--||0||--||#D-M-Y#[|-A-|]4||--||1||--||Release\\s*date\\s*[:]||--||0||--||#D/M/Y#[|-A-|]14||--||1||--||Rating\\s*[:]||--||0||--||[|-A-|]13||--||1||--||Format[s]?\\s*[:]||--||0||--||[|-A-|]4||--||1||--||Released\\s*[:]||--||0||--||#D-M-Y#[|-A-|]4||--||1||--||Studio\\s*[:]||--||0||--||[|-A-|]26||--||1||--||Directors?\\s*[:]||--||0||--||#ANC##MULTI#[|-A-|][|-Y-|]||--||icollectmedia.dvd.html||--||0||--||0||--||0||--||1||--||2||--||5051892008228||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 65. The second group's count is 2, but its second record has an empty pattern, so
        // labels can point only at slot 1 to reach a real pattern; all six here do. The release
        // date uses #D./M./Y#. Genres are split with #CSV##MULTI#.
        String icollectmedia_game = "[|-X-|]65[|-Y-|]https://www.icollectmedia.com/details.php?barcode={code}&type=game[|-Y-|]#TYPE=5##GENERIC##UTF8#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "14")
                + "#COL={col}#".replace("{col}", "13") + "#COL={col}#".replace("{col}", "12")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||[<]h1(.*?)[>](.*?)(\\(|[<][/]h1)||--||-1||--||[|-A-|]5||--||0||--||[<]img\\s*class[=][\"']?product[\\-]shot\\s*shadow[\"']?\\s*src[=][\"']?(.*?)[\"']||--||0||--||[|-A-|]17||--||0||--||[<][/]h1\\s*[>]\\s*[<]p\\s*[>](.*?)[<][/]p||--||0||--||#QUOT#[|-A-|]2[|-A-|]-1||--||0||--||[<]dt[>]\\s*{field}\\s*[<][/]dt\\s*[>]\\s*[<]dd\\s*[>](.*?)[<][/]dd||--||0||--||[|-A-|]-1||--||0||--||||--||0||--||[|-A-|]6[|-A-|]15||--||1||--||Platform\\s*[:]||--||0||--||[|-A-|]4||--||1||--||Release\\s*date\\s*[:]||--||0||--||#D./M./Y#[|-A-|]14||--||1||--||Rating\\s*[:]||--||0||--||[|-A-|]13||--||1||--||Media\\s*[:]||--||0||--||[|-A-|]4||--||1||--||Publisher\\s*[:]||--||0||--||[|-A-|]12||--||1||--||Genres\\s*[:]||--||0||--||#CSV##MULTI#[|-A-|][|-Y-|]||--||icollectmedia.game.html||--||0||--||0||--||0||--||1||--||5||--||045496900014||--||||--||game||--||0.0||--||0||--||-1||--||0";
        // Entry 50. Its URL template carries limit=1. It declares only three columns: 2, 15 and
        // 25. Braces in its patterns, such as [0-9]{1,}, are regex quantifiers meaning one or more
        // digits, not placeholders; the same holds for {4} and {6,6} elsewhere in this method. The
        // two second-group patterns capture track numbers with titles, and durations. Both are
        // flagged #REP##MULTI#.
        String musicbrains = "[|-X-|]50[|-Y-|]https://musicbrainz.org/search?query=barcode%3A{code}&type=release&limit=1&method=advanced[|-Y-|]#TYPE=3##GENERIC#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "25")
                + "[|-Y-|]-1||--||0||--||[<]a\\s*href[=][\"']?([A-Za-z0-9:.\\-_&;%/\\\\?=+\\s#]*/release.*?)[\"']||--||0||--||[|-A-|]2||--||0||--||[<]h1[^>]*[>](log\\s*in)?(.*?)[<][/]h1||--||0||--||[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]2[|-A-|]-1||--||0||--||[<]span\\s*property[=][\"']mo.track.number[\"'][^>]*[>](.*?)[<][/]span[>](.*?)[<][/]a||--||0||--||#REP##MULTI#[|-A-|]-1||--||0||--||[<]span\\s*property[=][\"']mo.duration[\"'][^>]*[>](.*?)[<][/]td||--||0||--||#REP##MULTI#[|-A-|]3[|-A-|]15||--||0||--||Release\\sby\\s(.*?)[<]span||--||0||--||#ANC##MULTI#[|-A-|]25||--||1||--||[<]a\\s*rel[=][\"']mo.record[\"'][^>]*[>]\\s*CD\\s*([0-9]{1,})||--||0||--||#REP##MULTI##COMBINE#[|-A-|]25||--||2||--||[<]a\\s*rel[=][\"']mo.record[\"'][^>]*[>]\\s*CD\\s*([0-9]{1,})||--||0||--||#REP#MULTI##COMBINE##NUM#[|-A-|][|-Y-|]||--||musicbrainz.html||--||0||--||0||--||0||--||0||--||3||--||720616236029||--||||--||cd||--||0.0||--||0||--||-1||--||0";
        // Entry 31. It sets #NOTEST# and appends every region string. Its groups count 0 and 4.
        // Titles come from a Main Title cell and stop at a slash or the next th, with #SERIES:#.
        // The 15-led pattern skips past the slash and allows an optional bracketed block
        // (?:[\[](.*?)[\]])? before the name text. Publisher and date share one published/Created
        // cell, split at its colon and comma.
        String loc = "[|-X-|]31[|-Y-|]https://catalog.loc.gov/cgi-bin/Pwebrecon.cgi?Search_Arg={code}&Search_Code=STNO&CNT=100&v3=1[|-Y-|]#TYPE=1##GENERIC##NOTEST#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "12") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "16") + regionUk + regionNa + regionAu + regionCe + regionSa + regionAs + regionAf
                + regionRu
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||[<]th[^>]*[>]Main\\s*Title[:]\\s*[<][/]th[>]\\s*[<]td[^>]*[>]\\s*(.*?)(?:[/]|[<]th)||--||0||--||#SERIES:#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||[<]th[^>]*[>]Summary[:]\\s*[<][/]th[>]\\s*[<]td[^>]*[>](.*?)[<]th||--||0||--||[|-A-|]0[|-A-|]4[|-A-|]12||--||0||--||[<]th[^>]*[>]Form[/]Genre[:]\\s*[<][/]th[>]\\s*[<]td[^>]*[>](.*?)[<]th||--||0||--||#ANC##MULTI##.#[|-A-|]15||--||0||--||[<]th[^>]*[>]Main\\s*Title[:]\\s*[<][/]th[>]\\s*[<]td[^>]*[>][^/]*[/]\\s*(?:[\\[](.*?)[\\]])?(.*?)[<]th||--||0||--||#CASE##.##CSV#MULTI#[|-A-|]4||--||0||--||[<]th[^>]*[>]published\\s*[/]\\s*Created[:]\\s*[<][/]th[>]\\s*[<]td[^>]*[>]([a-z0-9\\s\\-,]*)(:)[^,]*[,](.*?)[<]th||--||0||--||#.#[|-A-|]16||--||0||--||[<]th[^>]*[>]published\\s*[/]\\s*Created[:]\\s*[<][/]th[>]\\s*[<]td[^>]*[>]([a-z0-9\\s\\-,]*):\\s*(.*?)(?:[,]|[<]th)||--||0||--||[|-A-|][|-Y-|]||--||congress.html||--||0||--||0||--||0||--||0||--||1||--||9780062011848||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 36. It sets #NOTEST# and appends only regionNa. Its description record stops at a
        // closing div or a heading tag and has -1 in the fourth field with #NODQ#. The single
        // second-group pattern reads list items whose bold or strong label equals {field}. The
        // 13-led record captures the text inside parentheses following the h1 title.
        String cineplex = "[|-X-|]36[|-Y-|]https://www.{gg}.com/search?gbv=1&q=%22{code}%22%20site%3acineplex.com[|-Y-|]#TYPE=2##GENERIC##NOTEST#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "12")
                + "#COL={col}#".replace("{col}", "6") + "#COL={col}#".replace("{col}", "13") + regionNa
                + "[|-Y-|]-1||--||0||--||[<]a\\s*href[=][\"']?([/]url[?]q[=]https[:][/][/]www.cineplex.com.*?)[\"']||--||0||--||#HTTPQ#[|-A-|]2||--||0||--||[<]h1(.*?)[>](.*?)(\\(|[<][/]h1)||--||-1||--||[|-A-|]5||--||0||--||[<]div\\s*id[=]['\"]?pdMovieImage['\"][>](.*?)[<]img(.*?)src[=]['\"]?(.*?)['\"]||--||0||--||[|-A-|]17||--||0||--||[<]h3[>]\\s*Synopsis\\s*[<][/]h3[>](.*?)[<]([/]div|h)||--||-1||--||#NODQ#[|-A-|]1[|-A-|]-1||--||0||--||[<]li\\s*[>]\\s*[<](strong|b)\\s*[>]\\s*{field}\\s*[<][/](?:strong|b)\\s*[>]\\s*(.*?)[<][/]li||--||0||--||[|-A-|]5[|-A-|]15||--||1||--||Starring\\s*[:]||--||0||--||#ANC##MULTI#[|-A-|]4||--||1||--||Released\\s*[:]||--||0||--||#MD,Y#[|-A-|]12||--||1||--||Genre\\s*[:]||--||0||--||#CSV##MULTI#[|-A-|]6||--||1||--||Rated\\s*[:]||--||0||--||[|-A-|]13||--||0||--||[<]h1(.*?)[>](.*?)[\\(](.*?)[\\)]||--||0||--||[|-A-|][|-Y-|]||--||cineplex.ca.dvd.html||--||0||--||0||--||0||--||0||--||2||--||883929136285||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 47. The second group holds four patterns: itemprop text, whole list items, span
        // itemprop and td itemprop. Last-group labels reach them through slots 3, 3, 2 and 4, and
        // the first-group description record uses slot 1. The 25-led record pairs an ol capture
        // with a tracks div bound through ~~~ and flags #COMBINE##MULTI##NOPREFIX#.
        String indie = "[|-X-|]47[|-Y-|]https://en.imusic.dk/page/search/?chooseLanguage=en&kind=combined&query={code}[|-Y-|]#TYPE=3##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "16")
                + "#COL={col}#".replace("{col}", "25") + "#COL={col}#".replace("{col}", "11") + regionCe
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||[<]h2[^>]*[>](.*?)[<][/]h2||--||0||--||[|-A-|]5||--||0||--||[<]img\\s*class[=][\"]item.cover[\"].*?src[=][\"'](.*?)[\"']||--||0||--||[|-A-|]17||--||1||--||description||--||0||--||[|-A-|]4[|-A-|]-1||--||0||--||\\s*itemprop[=][\"]{field}[\"]\\s*[>]\\s*(.*?)[<]t||--||0||--||[|-A-|]-1||--||0||--||[<]li[^>]*[>](.*?)[<][/]li||--||0||--||#REP##MULTI#[|-A-|]-1||--||0||--||[<]span\\s*itemprop[=][\"]{field}[\"]\\s*[>]\\s*(.*?)[<][/]span||--||0||--||[|-A-|]-1||--||0||--||[<]td\\s*itemprop[=][\"]{field}[\"]\\s*[>]\\s*(.*?)[<][/]td||--||0||--||[|-A-|]5[|-A-|]15||--||0||--||mere\\s*med\\s*(.*?)[<][/]||--||0||--||[|-A-|]4||--||3||--||releasedate||--||0||--||#D/M-Y#[|-A-|]16||--||3||--||manufacturer||--||0||--||[|-A-|]25||--||2||--||[<]ol[>](.*?)[<][/]ol~~~[<]div\\s*id[=][\"]tracks[\"](.*?)[<][/]div||--||0||--||#COMBINE##MULTI##NOPREFIX#[|-A-|]11||--||4||--||gtin13||--||0||--||[|-A-|][|-Y-|]||--||imusik.cd.html||--||0||--||0||--||0||--||0||--||3||--||7444754878844||--||||--||cd||--||0.0||--||0||--||-1||--||0";
        // Entry 58. The date record requires at least four characters from digits, hyphens, spaces
        // and commas through {4,}, so a bare 99 is rejected and 2010 is accepted. That record and
        // the publisher record both use ~~~ to bound their search to the Publisher row's cell.
        // Authors use #ANC##MULTI##.#. The counts are 1 and 4.
        String worldcat = "[|-X-|]58[|-Y-|]https://www.worldcat.org/search?q={code}&qt=results_page[|-Y-|]#TYPE=1##UTF8##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "12") + regionUk + regionNa + regionAu + regionCe + regionSa + regionAs + regionAf + regionRu
                + "[|-Y-|]-1||--||0||--||[<]a\\s*id[=][\"']result\\-1[\"']\\s*href[=][\"'](.*?)[\"']||--||0||--||[|-A-|]2||--||0||--||[<]h1\\s*class[=][\\\"']title[\\\"'][^>]*[>](.*?)(:?\\s*[:]?.*?)[<][/]h1||--||0||--||#CASE#[|-A-|]5||--||0||--||[<]img\\s*class[=][\\\"']?cover[\\\"']?\\s*[a-zA-z\\=\"'0-9\\-\\s]*?src[=][\\\"'](.*?)[\\\"']||--||0||--||[|-A-|]17||--||0||--||[<]div\\s*id[=][\"']summary[\"'][>]\\s*[\"']?(.*?)[\"']?\\s*(?:--|[<][/]span|[<][/]div)||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]th[^>]*[>]\\s*{text}\\s*[<][/]th[>]\\s*[<]td[^>]*[>]\\s*(.*?)\\s*[<][/]td||--||0||--||[|-A-|]4[|-A-|]4||--||0||--||[<]td.*?[:].*?,\\s*[\\[]?([0-9\\-\\s\\,]{4,})~~~[<]th[^>]*[>]\\s*Publisher[:].*?[<][/]td||--||0||--||#DMY#[|-A-|]16||--||0||--||[<]td.*?[:]([^,<;]*)[,<;]~~~[<]th[^>]*[>]\\s*Publisher[:].*?[<][/]td||--||0||--||[|-A-|]15||--||1||--||Author[s]?[:]||--||0||--||#ANC##MULTI##.#[|-A-|]12||--||1||--||genre[/]form[:]||--||0||--||#BR##MULTI#[|-A-|][|-Y-|]||--||worldcat.book.html||--||0||--||0||--||0||--||0||--||1||--||9780373621392||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 59. It reuses entry 58's title, image, summary and publisher patterns for #TYPE=2#
        // without region strings. It adds a Cast label with #CSV##MULTI##.#. The MPAA rating
        // capture runs up to a period or tag. The itemType capture keeps letters, digits and
        // hyphens. The counts are 1 and 6.
        String worldcat_dvd = "[|-X-|]59[|-Y-|]https://www.worldcat.org/search?q={code}&qt=results_page[|-Y-|]#TYPE=2##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "12") + "#COL={col}#".replace("{col}", "14")
                + "#COL={col}#".replace("{col}", "13")
                + "[|-Y-|]-1||--||0||--||[<]a\\s*id[=][\"']result\\-1[\"']\\s*href[=][\"'](.*?)[\"']||--||0||--||[|-A-|]2||--||0||--||[<]h1\\s*class[=][\\\"']title[\\\"'][^>]*[>](.*?)(:?\\s*[:]?.*?)[<][/]h1||--||0||--||#CASE#[|-A-|]5||--||0||--||[<]img\\s*class[=][\\\"']?cover[\\\"']?\\s*[a-zA-z\\=\"'0-9\\-\\s]*?src[=][\\\"'](.*?)[\\\"']||--||0||--||[|-A-|]17||--||0||--||[<]div\\s*id[=][\"']summary[\"'][>]\\s*[\"']?(.*?)[\"']?\\s*(?:--|[<][/]span|[<][/]div)||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]th[^>]*[>]\\s*{text}\\s*[<][/]th[>]\\s*[<]td[^>]*[>]\\s*(.*?)\\s*[<][/]td||--||0||--||[|-A-|]6[|-A-|]4||--||0||--||[<]td.*?[:].*?,\\s*[\\[]?([0-9\\-\\s\\,]{4,})~~~[<]th[^>]*[>]\\s*Publisher[:].*?[<][/]td||--||0||--||#DMY#[|-A-|]16||--||0||--||[<]td.*?[:]([^,<;]*)[,<;]~~~[<]th[^>]*[>]\\s*Publisher[:].*?[<][/]td||--||0||--||[|-A-|]15||--||1||--||Cast\\(?s?\\)?[:]||--||0||--||#CSV##MULTI##.#[|-A-|]12||--||1||--||genre[/]form[:]||--||0||--||#BR##MULTI#[|-A-|]14||--||0||--||MPAA\\s*rating:\\s*([^.<]*)||--||0||--||[|-A-|]13||--||0||--||[<]span\\s*class[=][\"']itemType[\"'][>]\\s*([a-zA-Z0-9\\-]*)||--||0||--||[|-A-|][|-Y-|]||--||worldcat.dvd.html||--||0||--||0||--||0||--||0||--||2||--||0790732661||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 60. Its second-group pattern holds no {field} slot; it captures each run of text
        // before a tag, flagged #REP##MULTI#. The 25-led record binds its search to the Contents
        // row through ~~~ and flags #COMBINE##MULTI##NOPREFIX##(DUR)#. The 24-led record captures
        // the digits before sound discs in the Description cell.
        String worldcat_cd = "[|-X-|]60[|-Y-|]https://www.worldcat.org/search?q={code}&qt=results_page[|-Y-|]#TYPE=3##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "13") + "#COL={col}#".replace("{col}", "25")
                + "#COL={col}#".replace("{col}", "24")
                + "[|-Y-|]-1||--||0||--||[<]a\\s*id[=][\"']result\\-1[\"']\\s*href[=][\"'](.*?)[\"']||--||0||--||[|-A-|]2||--||0||--||[<]h1\\s*class[=][\\\"']title[\\\"'][^>]*[>](.*?)(:?\\s*[:]?.*?)[<][/]h1||--||0||--||#CASE#[|-A-|]5||--||0||--||[<]img\\s*class[=][\\\"']?cover[\\\"']?\\s*[a-zA-z\\=\"'0-9\\-\\s]*?src[=][\\\"'](.*?)[\\\"']||--||0||--||[|-A-|]17||--||0||--||[<]div\\s*id[=][\"']summary[\"'][>]\\s*[\"']?(.*?)[\"']?\\s*(?:--|[<][/]span|[<][/]div)||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||(.*?)\\s*[\\-]*\\s*[<][^>]*[>]||--||0||--||#REP##MULTI#[|-A-|]6[|-A-|]4||--||0||--||[<]td.*?[:].*?,\\s*[\\[]?([0-9\\-\\s\\,]{4,})~~~[<]th[^>]*[>]\\s*Publisher[:].*?[<][/]td||--||0||--||#DMY#[|-A-|]16||--||0||--||[<]td.*?[:]([^,<;]*)[,<;]~~~[<]th[^>]*[>]\\s*Publisher[:].*?[<][/]td||--||0||--||[|-A-|]15||--||0||--||[<]th[^>]*[>]\\s*All\\s*Authors\\s*[/]\\s*Contributors[:]\\s*[<][/]th[>]\\s*[<]td[^>]*[>]\\s*(.*?)\\s*[<][/]td||--||0||--||#ANC##MULTI##.#[|-A-|]13||--||0||--||[<]span\\s*class[=][\"']itemType[\"'][>]\\s*(Music)?\\s*((?:CD)|(?:Cassette)|(?:Tape))||--||0||--||[|-A-|]25||--||1||--||[<]td[^>]*[>].*?([<][/]td[>])~~~[<]th[^>]*[>]\\s*Contents:.*?[<][/]tr[>]||--||0||--||#COMBINE##MULTI##NOPREFIX##(DUR)#[|-A-|]24||--||0||--||[<]th[>]\\s*Description[:][<][/]th[>]\\s*[<]td[>]\\s*([0-9]*)\\s*sound\\s*discs||--||0||--||[|-A-|][|-Y-|]||--||worldcat.cd.html||--||0||--||0||--||0||--||0||--||3||--||796224222||--||||--||cd||--||0.0||--||0||--||-1||--||0";
        // Entry 39. It sets #NOTEST# and declares only columns 2, 4, 15 and 26. Its 2-led record
        // has the label \s* in slot 1. The 4-led and 26-led labels repeat a br-terminated chunk
        // exactly six and two times through {6,6} and {2,2}, so the captured group is the last
        // repetition. The second -1 pattern follows a sending-you-to link with #SEARCH#.
        String movieorganiser = "[|-X-|]39[|-Y-|]https://www.{gg}.com/search?gbv=1&q=%22{code}%22%20site%3Amoodb.com[|-Y-|]#TYPE=2##GENERIC##NOTEST#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "15") + "#COL={col}#".replace("{col}", "26")
                + "[|-Y-|]-1||--||0||--||href[=][\"']?([A-Za-z0-9:.\\-_&;%/\\\\?=+\\s#]*[/]movieinfo.*?)[\"']||--||0||--||#HTPPQ#[|-A-|]2||--||1||--||\\s*||--||0||--||[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||-1||--||[|-A-|]2[|-A-|]-1||--||0||--||Movie\\s*information(.*?)[<]td[^>]*[>](.*?)[<]td[^>]*[>]\\s*[<]font[^>]*[>]\\s*{field}(.*?)[<]br\\s*[/]?[>]||--||0||--||[|-A-|]-1||--||0||--||sending\\s*you\\s*to\\s*[<]a\\s*href[=][\"'](.*?)[\"']||--||0||--||#SEARCH##HTTPQ##S-OPT#[|-A-|]3[|-A-|]4||--||1||--||((.*?)[<]br[^>]*[>]){6,6}||--||0||--||[|-A-|]15||--||0||--||[<]a\\s*href[=][\"']actorinfo[^>]*[>](.*?)[<][/]a||--||0||--||#REP##MULTI#[|-A-|]26||--||1||--||((.*?)[<]br[^>]*[>]){2,2}||--||0||--||#CSV##MULTI#[|-A-|][|-Y-|]||--||movieorganiser.html||--||0||--||0||--||0||--||0||--||2||--||716777002537||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 85. Its title comes from h1 rather than a meta tag; only the image record uses
        // slot 3, a meta itemprop tag. The seven last-group records include three led by 15:
        // artist, voice, and a by-prefixed name ending at a hyphen, comma, period or parenthesis.
        // The track list uses a ~~~ bound on a Tracks.Group div.
        String oldies_cd = "[|-X-|]85[|-Y-|]https://www.oldies.com/search/results.cfm?results=Music&q={code}[|-Y-|]#TYPE=3##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "16") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "25") + "#COL={col}#".replace("{col}", "11")
                + "[|-Y-|]-1||--||0||--||[<]div\\s*class[=][\"]search.results.*?[<]a\\s*href[=][\"](/product.view[^\"]*)[\"]||--||0||--||#S-OPT#[|-A-|]2||--||0||--||[<]h1[^>]*[>](.*?)[<][/]h1||--||0||--||[|-A-|]5||--||3||--||image||--||0||--||[|-A-|]17||--||0||--||[<]h3[^>]*[>]\\s*product\\s*Description\\s*[:]?\\s*(.*?)[<]h3||--||0||--||[|-A-|]3[|-A-|]-1||--||0||--||[<]li[^>]*[>](.*?)[<][/]li||--||0||--||#REP##MULTI#[|-A-|]-1||--||0||--||[<]b[^>]*[>]\\s*{field}[:]?\\s*(.*?)[<][/]li||--||0||--||[|-A-|]-1||--||0||--||[<]meta\\s*itemprop[=][\"]{field}[\"]\\s*content[=][\"](.*?)[\"]||--||0||--||#ANC##MULTI#[|-A-|]7[|-A-|]4||--||2||--||Released||--||0||--||#MD,Y#[|-A-|]16||--||2||--||Label||--||0||--||[|-A-|]15||--||2||--||artist||--||0||--||[|-A-|]25||--||1||--||[<]ul[^>]*[>](.*?)[<][/]div~~~[<]div\\s*id[=][\"']Tracks.Group[\"'].*?[<][/]h3[>](.*?)[<][/]div[>]\\s*[<][/]div||--||0||--||#COMBINE##MULTI##NOPREFIX#[|-A-|]11||--||2||--||UPC||--||0||--||[|-A-|]15||--||2||--||voice||--||0||--||[|-A-|]15||--||0||--||\\s*by\\s*(.*?)(?:[-,.\\(])||--||0||--||[|-A-|][|-Y-|]||--||oldies.cd.html||--||0||--||0||--||0||--||0||--||3||--||602527724171||--||||--||cd||--||0.0||--||0||--||-1||--||0";
        // Entry 1. Its URL template carries {u:control}, {testpoint}, {app}, {date} and {code}
        // twice; none is filled here. It declares all five types plus #UPLOADED#. The 2-led
        // pattern [$][@]R[$] matches the literal text $@R$, and both counted groups are empty
        // through the two 0 counts. Its six samples carry types 1, 1, 4, 5, 3 and 2, one with text
        // instead of a code. Entry 90's #SOURCE-1# matches this token.
        String shelfcloud = "[|-X-|]1[|-Y-|]{u:control}shelfcloudcall{testpoint}.php?e=tsv&a={app}&x=YOUR_APP_KEY&c=YOUR_APP_CODE&date={date}&z=tsv&action=regss&id={code}&sh={code}[|-Y-|]#TYPE=4##TYPE=1##TYPE=2##TYPE=3##TYPE=5##GENERIC##UPLOADED#"
                + "#COL={col}#".replace("{col}", "2")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||[$][@]R[$]||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]0[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||1||--||9780007448036||--||||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||1||--||1||--||||--||game of thrones||--||text||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||1||--||4||--||9781402737862||--||||--||comic||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||1||--||5||--||047875802056||--||||--||game||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||1||--||3||--||036244835825||--||||--||cd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||2||--||794043635526||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 6. It sets #INDEPTH# and appends every region string. The 2-led and 11-led records
        // put the labels full title and ISBN13 into the single second-group pattern, which reads
        // the td after a th whose text equals {field}. The counts are 1 and 1.
        String isbndb = "[|-X-|]6[|-Y-|]https://isbndb.com/search/books/{code}[|-Y-|]#TYPE=1##INDEPTH##GENERIC#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "11") + regionUk + regionNa + regionAu + regionCe + regionSa + regionAs + regionAf + regionRu
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||1||--||full title||--||0||--||[|-A-|]5||--||0||--||[<]object.*?data[=][\"'](.*?)[\"']||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]th[>]{field}[<][/]th[>]\\s*[<]td[>](.*?)[<][/]td||--||0||--||[|-A-|]1[|-A-|]11||--||1||--||ISBN13||--||0||--||[|-A-|][|-Y-|]||--||isbndb.book.xml||--||0||--||0||--||0||--||0||--||1||--||9781407109084||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 87. The first record carries #UIL##QRYAMP#. The single second-group pattern has a
        // ~~~ half that embeds the {code} placeholder inside a pattern, tying the search to the
        // block whose ISBN matches the query. Labels pair English and Dutch words, such as
        // (Publisher|uitgever). The counts are 1 and 4.
        String bibliotheek = "[|-X-|]87[|-Y-|]https://bibliotheek.nl/catalogus.catalogus.html?lang=en&q={code}&add_ref=220[|-Y-|]#TYPE=1##GENERIC#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "15") + "#COL={col}#".replace("{col}", "16")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "11") + regionCe
                + "[|-Y-|]-1||--||0||--||[<]h3.*?[<]a\\s*href[=][\"'](/catalogus/titel.*?)[\"']||--||0||--||#UIL##QRYAMP#[|-A-|]2||--||0||--||[<]span\\s*class[=]\\s*[\"']title\\s*[\"'][^>]*[>](.*?)[<][/]span||--||0||--||[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||[<]div\\s*class[=]\\s*[\"']intro\\s*[\"'][^>]*[>](.*?)[<][/]div||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]div\\s*class[=][\"']content[^>]*[>].*?[<]dt[>]{field}[<][/]dt[>]\\s*[<]dd[>](.*?)[<][/]dd~~~([<]div\\s*class[=][\"']content.*?ISBN[<][/]dt[>]\\s*[<]dd[>]{code}.*?[<][/]div[>])||--||0||--||[|-A-|]4[|-A-|]15||--||0||--||[<]span\\s*class[=]\\s*[\"']creator\\s*[\"'][^>]*[>](.*?)[<][/]span||--||0||--||#ANC#[|-A-|]16||--||1||--||(Publisher|uitgever)||--||0||--||[|-A-|]4||--||1||--||(?:released|verschenen)||--||0||--||[|-A-|]11||--||1||--||ISBN||--||0||--||[|-A-|][|-Y-|]||--||bibliotheek.book.html||--||0||--||0||--||0||--||0||--||1||--||9781407109084||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 89. Its flags contain both #PC-ADD# and #PC-NO#, plus #SLEEP# and #IFNOTHING#. The
        // first record has an empty pattern but still carries #S-OPT#. The 15 and 26 records read
        // a cast table through ~~~: the 15 pattern keys on jobtitle cells of director or novel,
        // and the 26 pattern keeps only director rows. The counts are 1 and 7.
        String shoutfactory = "[|-X-|]89[|-Y-|]https://www.shoutfactory.com/search?q={code}[|-Y-|]#GENERIC##TYPE=2##PC-ADD##IFNOTHING##WEBVIEW##SLEEP##PC-NO#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "29")
                + "#COL={col}#".replace("{col}", "24") + "#COL={col}#".replace("{col}", "6")
                + "#COL={col}#".replace("{col}", "15") + "#COL={col}#".replace("{col}", "26")
                + "[|-Y-|]-1||--||0||--||||--||0||--||#S-OPT#[|-A-|]2||--||1||--||name||--||0||--||[|-A-|]5||--||0||--||gallery[\"]\\s*href[=][\"]([^\"]*)[\"]||--||0||--||[|-A-|]17||--||0||--||[<]h2[>]Synopsis[<][/]h2[>](.*?)[<][/]div||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||\\s+itemprop[=][\"']{field}[\"'][^>]*[>](.*?)[<][/]||--||0||--||[|-A-|]7[|-A-|]4||--||1||--||releasedate||--||0||--||#MD,Y#[|-A-|]11||--||1||--||sku||--||0||--||[|-A-|]29||--||0||--||[<]span[^>]*[>]\\s*run.time(.*?)[<][/]div||--||0||--||[|-A-|]24||--||0||--||[<]span[^>]*[>]\\s*Discs(.*?)[<][/]div||--||0||--||[|-A-|]6||--||0||--||[<]span[^>]*[>]\\s*Rating(.*?)[<][/]div||--||0||--||[|-A-|]15||--||0||--||itemprop[=][\"']name[\"'][^>]*[>]([^<]*)[<][/]~~~id[=][\"']cast[\"'].*?[<]tbody[^>]*[>](.*?)itemprop[=][\"']name[\"'][^>]*[>][^<]*[<][/]td[>]\\s*[<]td\\s*itemprop[=][\"']jobtitle[\"'][^>]*[>](?:(?:director)|(?:novel))[<]||--||0||--||#MULTI##REP#[|-A-|]26||--||0||--||\\s+itemprop[=][\"']name[\"'][^>]*[>]([^<]*)[<][/]td[>]\\s*[<]td\\s*itemprop[=][\"']jobtitle[\"'][^>]*[>]director[<][/]~~~id[=][\"']cast[\"'].*?[<]tbody[^>]*[>](.*?)[<][/]tbody||--||0||--||#MULTI##REP#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||2||--||826663208436||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 52. It sets #NOTEST# and appends only regionSa. Its labels are Portuguese words
        // such as Autor, Ano and Editora, read through a th/td pattern. Two records lead with 15.
        // One reads the Autor label with #MULTI##CSV#; the other captures an itemprop author span
        // with #ANC#. The description pattern has an optional strong-terminated prefix group, so
        // the text lands in group 3.
        String americanas = "[|-X-|]52[|-Y-|]http://busca.submarino.com.br/busca.php?q={code}[|-Y-|]#TYPE=1##GENERIC##NOTEST#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "17") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "4") + "#COL={col}#".replace("{col}", "16")
                + "#COL={col}#".replace("{col}", "13") + regionSa
                + "[|-Y-|]-1||--||0||--||[<]div\\s*class[=][\\\"']neemu.product.content[\\\"']\\s*[>].*?[<]a\\s*href[=][\\\"'](.*?)[\\\"']||--||0||--||[|-A-|]2||--||0||--||[<]h1\\s*class[=][\"']title.product[\"'][^>]*[>]\\s*(.*?)[<][/]h1||--||0||--||[|-A-|]5||--||0||--||[<]figure\\s*class[=][\"']main.product.photo[\"'][^>]*[>]\\s*[<]a\\s*href[=][\"'](.*?)[\"']||--||0||--||[|-A-|]17||--||0||--||[<]div\\s*class[=][\"']content[\"'][>]\\s*[<]p\\s*[>]((.*?)[<][/]strong[>])?(.*?)[<]div||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]th[^>]*[>]\\s*{field}\\s*[<][/]th\\s*[>]\\s*[<]td[^>]*[>](.*?)[<][/]td||--||0||--||[|-A-|]5[|-A-|]15||--||1||--||Autor||--||0||--||#MULTI##CSV#[|-A-|]4||--||1||--||Ano||--||0||--||[|-A-|]16||--||1||--||Editora||--||0||--||[|-A-|]13||--||1||--||Tipo\\sde\\scapa||--||0||--||[|-A-|]15||--||0||--||[<]span\\s*itemprop[=][\\\"']author[\\\"'](.*?)[<][/]span||--||0||--||#ANC#[|-A-|][|-Y-|]||--||submarino.br.book.html||--||0||--||0||--||0||--||0||--||1||--||9780439023528||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 71. "#SOURCE-?#".replace("?", "54") yields #SOURCE-54#, matching entry 54's token,
        // and the URL host placeholder and search alias match that entry too. Its template uses
        // {codeA}{codeB}{codeC} and {page}, and it adds list flags and #COL=99#. The second-group
        // ~~~ pair bounds repeated data.asin blocks. All five last-group records have 1 in the
        // second field, start with .*? and carry #MULTI##REP##BLANKS##UNKNOWN#.
        String abe = "[|-X-|]71[|-Y-|]https://www.{aa}.com/s?url=search-alias%3Dbooks&force-full-site=1&field-keywords={codeA}{codeB}{codeC}&page={page}[|-Y-|]#TYPE=1##LISTS##LIST-T##LIST-S##LIST-C##P2#"
                + "#SOURCE-?#".replace("?", "54") + "#UTF8##GENERIC##WEBVIEW##!CONFIRMED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "28") + "#COL={col}#".replace("{col}", "5")
                + "#COL={col}#".replace("{col}", "99")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||data.asin||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||.||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]span\\s*data.component.type[=][\"']s.product.image[^>]*[>]{field}.*?[<]div\\s*data.asin[^>]*[>]~~~data.asin(.*?)(?:(related\\s*search)|(.hnliche\\s*Suchbegriffe)|(s.pagination))||--||0||--||[|-A-|]5[|-A-|]11||--||1||--||.*?[/]dp[/]([0-9a-zA-Z]*)[/]||--||0||--||#MULTI##REP##NO;##BLANKS##UNKNOWN#[|-A-|]15||--||1||--||.*?[>]\\s*(von|by|starring)(.*?)[<]div||--||0||--||#MULTI##REP##NO;##![]##!()##NODQ##CASE##BLANKS##UNKNOWN#[|-A-|]28||--||1||--||.*?[<]a(.*?)href[=][\\\"]([^\\\"]*)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|]2||--||1||--||.*?[<]h2[^>]*[>](.*?)[<][/]h2||--||0||--||#![]##!()##NODQ##CASE##MULTI##REP##BLANKS##UNKNOWN#[|-A-|]5||--||1||--||.*?[<]img\\s*src[=]\\s*[\\\"](.*?)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|][|-Y-|]||--||yoopsie.us.book.search.html||--||0||--||0||--||0||--||0||--||1||--||9780312989385||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 70. It produces #SOURCE-53#, matching entry 53, and appends
        // ShelfSearchSources.regionUkCe. Apart from the URL template and sample file name, its
        // records match entry 71's character for character.
        String abe_uk = "[|-X-|]70[|-Y-|]https://www.{aa}.co.uk/s?url=search-alias%3Dbooks&force-full-site=1&field-keywords={codeA}{codeB}{codeC}&page={page}[|-Y-|]#TYPE=1##LISTS##LIST-T##LIST-S##LIST-C##P2#"
                + "#SOURCE-?#".replace("?", "53") + "#UTF8##GENERIC##WEBVIEW##!CONFIRMED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "28") + "#COL={col}#".replace("{col}", "5")
                + "#COL={col}#".replace("{col}", "99") + ShelfSearchSources.regionUkCe
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||data.asin||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||.||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]span\\s*data.component.type[=][\"']s.product.image[^>]*[>]{field}.*?[<]div\\s*data.asin[^>]*[>]~~~data.asin(.*?)(?:(related\\s*search)|(.hnliche\\s*Suchbegriffe)|(s.pagination))||--||0||--||[|-A-|]5[|-A-|]11||--||1||--||.*?[/]dp[/]([0-9a-zA-Z]*)[/]||--||0||--||#MULTI##REP##NO;##BLANKS##UNKNOWN#[|-A-|]15||--||1||--||.*?[>]\\s*(von|by|starring)(.*?)[<]div||--||0||--||#MULTI##REP##NO;##![]##!()##NODQ##CASE##BLANKS##UNKNOWN#[|-A-|]28||--||1||--||.*?[<]a(.*?)href[=][\\\"]([^\\\"]*)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|]2||--||1||--||.*?[<]h2[^>]*[>](.*?)[<][/]h2||--||0||--||#![]##!()##NODQ##CASE##MULTI##REP##BLANKS##UNKNOWN#[|-A-|]5||--||1||--||.*?[<]img\\s*src[=]\\s*[\\\"](.*?)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|][|-Y-|]||--||yoopsie.uk.book.search.html||--||0||--||0||--||0||--||0||--||1||--||9780312989385||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 74. It produces #SOURCE-21#, matching entry 21, and both declare #TYPE=2#. It
        // appends no region string and its single sample has an empty file name. Its records match
        // entry 71's.
        String abe_dvd = "[|-X-|]74[|-Y-|]https://www.{aa}.com/s?url=search-alias%3Ddvd&force-full-site=1&field-keywords={codeA}{codeB}{codeC}&page={page}[|-Y-|]#TYPE=2##LISTS##LIST-T##LIST-S##LIST-C##P2#"
                + "#SOURCE-?#".replace("?", "21") + "#UTF8##GENERIC##WEBVIEW##!CONFIRMED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "28") + "#COL={col}#".replace("{col}", "5")
                + "#COL={col}#".replace("{col}", "99")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||data.asin||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||.||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]span\\s*data.component.type[=][\"']s.product.image[^>]*[>]{field}.*?[<]div\\s*data.asin[^>]*[>]~~~data.asin(.*?)(?:(related\\s*search)|(.hnliche\\s*Suchbegriffe)|(s.pagination))||--||0||--||[|-A-|]5[|-A-|]11||--||1||--||.*?[/]dp[/]([0-9a-zA-Z]*)[/]||--||0||--||#MULTI##REP##NO;##BLANKS##UNKNOWN#[|-A-|]15||--||1||--||.*?[>]\\s*(von|by|starring)(.*?)[<]div||--||0||--||#MULTI##REP##NO;##![]##!()##NODQ##CASE##BLANKS##UNKNOWN#[|-A-|]28||--||1||--||.*?[<]a(.*?)href[=][\\\"]([^\\\"]*)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|]2||--||1||--||.*?[<]h2[^>]*[>](.*?)[<][/]h2||--||0||--||#![]##!()##NODQ##CASE##MULTI##REP##BLANKS##UNKNOWN#[|-A-|]5||--||1||--||.*?[<]img\\s*src[=]\\s*[\\\"](.*?)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||0||--||2||--||794043635526||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 73. It produces #SOURCE-22#, matching entry 22. Its first 2-led pattern is .
        // rather than data.asin. The second group splits the ~~~ pair into two records, so its
        // count is 2, and the second record begins with ~~~ and an empty first half. Its h2 title
        // pattern trims surrounding whitespace with \s* on both sides.
        String abe_uk_dvd = "[|-X-|]73[|-Y-|]https://www.{aa}.co.uk/s?url=search-alias%3Ddvd&force-full-site=1&field-keywords={codeA}{codeB}{codeC}&page={page}[|-Y-|]#TYPE=2##LISTS##LIST-T##LIST-S##LIST-C##P2#"
                + "#SOURCE-?#".replace("?", "22") + "#UTF8##GENERIC##WEBVIEW##!CONFIRMED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "28") + "#COL={col}#".replace("{col}", "5")
                + "#COL={col}#".replace("{col}", "99") + ShelfSearchSources.regionUkCe
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||.||--||0||--||[|-A-|]2[|-A-|]-1||--||0||--||[<]span\\s*data.component.type[=][\"']s.product.image[^>]*[>]{field}.*?[<]div\\s*data.asin[^>]*[>]||--||0||--||[|-A-|]-1||--||0||--||~~~data.asin(.*?)(?:(related\\s*search)|(.hnliche\\s*Suchbegriffe)|(s.pagination))||--||0||--||[|-A-|]5[|-A-|]11||--||1||--||.*?[/]dp[/]([0-9a-zA-Z]*)[/]||--||0||--||#MULTI##REP##NO;##BLANKS##UNKNOWN#[|-A-|]15||--||1||--||.*?[>]\\s*(von|by|starring)(.*?)[<]div||--||0||--||#MULTI##REP##NO;##![]##!()##NODQ##CASE##BLANKS##UNKNOWN#[|-A-|]28||--||1||--||.*?[<]a(.*?)href[=][\\\"]([^\\\"]*)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|]2||--||1||--||.*?[<]h2[^>]*[>]\\s*(.*?)\\s*[<][/]h2||--||0||--||#![]##!()##NODQ##CASE##MULTI##REP##BLANKS##UNKNOWN#[|-A-|]5||--||1||--||.*?[<]img\\s*src[=]\\s*[\\\"](.*?)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||0||--||2||--||794043635526||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 75. It produces #SOURCE-40#, matching entry 40, and appends regionCe. Its 15-led
        // pattern adds a German alternative to von, by and starring. \S* lets it absorb a trailing
        // inflection on that phrase before the captured names.
        String abe_de_dvd = "[|-X-|]75[|-Y-|]https://www.{aa}.de/s?url=search-alias%3Ddvd&force-full-site=1&field-keywords={codeA}{codeB}{codeC}&page={page}[|-Y-|]#TYPE=2##LISTS##LIST-T##LIST-S##LIST-C##P2#"
                + "#SOURCE-?#".replace("?", "40") + "#UTF8##GENERIC##WEBVIEW##!CONFIRMED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "28") + "#COL={col}#".replace("{col}", "5")
                + "#COL={col}#".replace("{col}", "99") + regionCe
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||data.asin||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||.||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]span\\s*data.component.type[=][\"']s.product.image[^>]*[>]{field}.*?[<]div\\s*data.asin[^>]*[>]~~~data.asin(.*?)(?:(related\\s*search)|(.hnliche\\s*Suchbegriffe)|(s.pagination))||--||0||--||[|-A-|]5[|-A-|]11||--||1||--||.*?[/]dp[/]([0-9a-zA-Z]*)[/]||--||0||--||#MULTI##REP##NO;##BLANKS##UNKNOWN#[|-A-|]15||--||1||--||.*?[>]\\s*(von|by|starring|in\\s*der\\s*hauptrolle\\S*\\s*)(.*?)[<]div||--||0||--||#MULTI##REP##NO;##![]##!()##NODQ##CASE##BLANKS##UNKNOWN#[|-A-|]28||--||1||--||.*?[<]a(.*?)href[=][\\\"]([^\\\"]*)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|]2||--||1||--||.*?[<]h2[^>]*[>](.*?)[<][/]h2||--||0||--||#![]##!()##NODQ##CASE##MULTI##REP##BLANKS##UNKNOWN#[|-A-|]5||--||1||--||.*?[<]img\\s*src[=]\\s*[\\\"](.*?)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||0||--||2||--||794043635526||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 80. It produces #SOURCE-61#, matching entry 61, and both declare #TYPE=5#. Its
        // records match entry 71's. Its sample names its own file and uses the same code as entry
        // 61's sample.
        String abe_us_game = "[|-X-|]80[|-Y-|]https://www.{aa}.com/s?url=search-alias%3Dvideogames&force-full-site=1&field-keywords={codeA}{codeB}{codeC}&page={page}[|-Y-|]#TYPE=5##LISTS##LIST-T##LIST-S##LIST-C##P2#"
                + "#SOURCE-?#".replace("?", "61") + "#UTF8##GENERIC##WEBVIEW##!CONFIRMED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "28") + "#COL={col}#".replace("{col}", "5")
                + "#COL={col}#".replace("{col}", "99")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||data.asin||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||.||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]span\\s*data.component.type[=][\"']s.product.image[^>]*[>]{field}.*?[<]div\\s*data.asin[^>]*[>]~~~data.asin(.*?)(?:(related\\s*search)|(.hnliche\\s*Suchbegriffe)|(s.pagination))||--||0||--||[|-A-|]5[|-A-|]11||--||1||--||.*?[/]dp[/]([0-9a-zA-Z]*)[/]||--||0||--||#MULTI##REP##NO;##BLANKS##UNKNOWN#[|-A-|]15||--||1||--||.*?[>]\\s*(von|by|starring)(.*?)[<]div||--||0||--||#MULTI##REP##NO;##![]##!()##NODQ##CASE##BLANKS##UNKNOWN#[|-A-|]28||--||1||--||.*?[<]a(.*?)href[=][\\\"]([^\\\"]*)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|]2||--||1||--||.*?[<]h2[^>]*[>](.*?)[<][/]h2||--||0||--||#![]##!()##NODQ##CASE##MULTI##REP##BLANKS##UNKNOWN#[|-A-|]5||--||1||--||.*?[<]img\\s*src[=]\\s*[\\\"](.*?)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|][|-Y-|]||--||yoopsie.us.game.search.html||--||0||--||0||--||0||--||0||--||5||--||045496900014||--||||--||game||--||0.0||--||0||--||-1||--||0";
        // Entry 79. It produces #SOURCE-62#, matching entry 62. It declares no #COL=15# tag and
        // has no 15-led record, so its last group count is 4, not 5. If a 15 record is added, the
        // count and the tag must change together.
        String abe_uk_game = "[|-X-|]79[|-Y-|]https://www.{aa}.co.uk/s?url=search-alias%3Dvideogames&force-full-site=1&field-keywords={codeA}{codeB}{codeC}&page={page}[|-Y-|]#TYPE=5##LISTS##LIST-T##LIST-S##LIST-C##P2#"
                + "#SOURCE-?#".replace("?", "62") + "#UTF8##GENERIC##WEBVIEW##!CONFIRMED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "28")
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "99") + ShelfSearchSources.regionUkCe
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||data.asin||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||.||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]span\\s*data.component.type[=][\"']s.product.image[^>]*[>]{field}.*?[<]div\\s*data.asin[^>]*[>]~~~data.asin(.*?)(?:(related\\s*search)|(.hnliche\\s*Suchbegriffe)|(s.pagination))||--||0||--||[|-A-|]4[|-A-|]11||--||1||--||.*?[/]dp[/]([0-9a-zA-Z]*)[/]||--||0||--||#MULTI##REP##NO;##BLANKS##UNKNOWN#[|-A-|]28||--||1||--||.*?[<]a(.*?)href[=][\\\"]([^\\\"]*)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|]2||--||1||--||.*?[<]h2[^>]*[>](.*?)[<][/]h2||--||0||--||#![]##!()##NODQ##CASE##MULTI##REP##BLANKS##UNKNOWN#[|-A-|]5||--||1||--||.*?[<]img\\s*src[=]\\s*[\\\"](.*?)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|][|-Y-|]||--||yoopsie.uk.game.search.html||--||0||--||0||--||0||--||0||--||5||--||045496900014||--||||--||game||--||0.0||--||0||--||-1||--||0";
        // Entry 81. It produces #SOURCE-63#, matching entry 63, but its URL template uses the
        // search alias aps where entry 63 uses a videogames alias. Its records match entry 71's
        // and it appends regionCe.
        String abe_de_game = "[|-X-|]81[|-Y-|]https://www.{aa}.de/s?url=search-alias%3Daps&force-full-site=1&field-keywords={codeA}{codeB}{codeC}&page={page}[|-Y-|]#TYPE=5##LISTS##LIST-T##LIST-S##LIST-C##P2#"
                + "#SOURCE-?#".replace("?", "63") + "#UTF8##GENERIC##WEBVIEW##!CONFIRMED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "28") + "#COL={col}#".replace("{col}", "5")
                + "#COL={col}#".replace("{col}", "99") + regionCe
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||data.asin||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||.||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]span\\s*data.component.type[=][\"']s.product.image[^>]*[>]{field}.*?[<]div\\s*data.asin[^>]*[>]~~~data.asin(.*?)(?:(related\\s*search)|(.hnliche\\s*Suchbegriffe)|(s.pagination))||--||0||--||[|-A-|]5[|-A-|]11||--||1||--||.*?[/]dp[/]([0-9a-zA-Z]*)[/]||--||0||--||#MULTI##REP##NO;##BLANKS##UNKNOWN#[|-A-|]15||--||1||--||.*?[>]\\s*(von|by|starring)(.*?)[<]div||--||0||--||#MULTI##REP##NO;##![]##!()##NODQ##CASE##BLANKS##UNKNOWN#[|-A-|]28||--||1||--||.*?[<]a(.*?)href[=][\\\"]([^\\\"]*)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|]2||--||1||--||.*?[<]h2[^>]*[>](.*?)[<][/]h2||--||0||--||#![]##!()##NODQ##CASE##MULTI##REP##BLANKS##UNKNOWN#[|-A-|]5||--||1||--||.*?[<]img\\s*src[=]\\s*[\\\"](.*?)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|][|-Y-|]||--||yoopsie.de.game.search.html||--||0||--||0||--||0||--||0||--||5||--||045496900014||--||||--||game||--||0.0||--||0||--||-1||--||0";
        // Entry 77. It produces #SOURCE-46#, matching entry 46. Its 28-led record starts with
        // [^>]*[>] before the anchor and has 2 in its fourth field, where the sibling list entries
        // have 0.
        String abe_us_cd = "[|-X-|]77[|-Y-|]https://www.{aa}.com/s?url=search-alias%3Dmusic&force-full-site=1&field-keywords={codeA}{codeB}{codeC}&page={page}[|-Y-|]#TYPE=3##LISTS##LIST-T##LIST-S##LIST-C##P2#"
                + "#SOURCE-?#".replace("?", "46") + "#UTF8##GENERIC##WEBVIEW##!CONFIRMED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "28") + "#COL={col}#".replace("{col}", "5")
                + "#COL={col}#".replace("{col}", "99")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||data.asin||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||.||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]span\\s*data.component.type[=][\"']s.product.image[^>]*[>]{field}.*?[<]div\\s*data.asin[^>]*[>]~~~data.asin(.*?)(?:(related\\s*search)|(.hnliche\\s*Suchbegriffe)|(s.pagination))||--||0||--||[|-A-|]5[|-A-|]11||--||1||--||.*?[/]dp[/]([0-9a-zA-Z]*)[/]||--||0||--||#MULTI##REP##NO;##BLANKS##UNKNOWN#[|-A-|]15||--||1||--||.*?[>]\\s*(von|by|starring)(.*?)[<]div||--||0||--||#MULTI##REP##NO;##![]##!()##NODQ##CASE##BLANKS##UNKNOWN#[|-A-|]28||--||1||--||[^>]*[>].*?[<]a(.*?)href[=][\\\"]([^\\\"]*)[\\\"]||--||2||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|]2||--||1||--||.*?[<]h2[^>]*[>](.*?)[<][/]h2||--||0||--||#![]##!()##NODQ##CASE##MULTI##REP##BLANKS##UNKNOWN#[|-A-|]5||--||1||--||.*?[<]img\\s*src[=]\\s*[\\\"](.*?)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||0||--||3||--||854206001213||--||||--||cd||--||0.0||--||0||--||-1||--||0";
        // Entry 76. It produces #SOURCE-45#, matching entry 45, and appends regionUkCe. Its
        // records match entry 71's, and its single sample has an empty file name.
        String abe_uk_cd = "[|-X-|]76[|-Y-|]https://www.{aa}.co.uk/s?url=search-alias%3Dmusic&force-full-site=1&field-keywords={codeA}{codeB}{codeC}&page={page}[|-Y-|]#TYPE=3##LISTS##LIST-T##LIST-S##LIST-C##P2#"
                + "#SOURCE-?#".replace("?", "45") + "#UTF8##GENERIC##WEBVIEW##!CONFIRMED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "28") + "#COL={col}#".replace("{col}", "5")
                + "#COL={col}#".replace("{col}", "99") + ShelfSearchSources.regionUkCe
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||data.asin||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||.||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]span\\s*data.component.type[=][\"']s.product.image[^>]*[>]{field}.*?[<]div\\s*data.asin[^>]*[>]~~~data.asin(.*?)(?:(related\\s*search)|(.hnliche\\s*Suchbegriffe)|(s.pagination))||--||0||--||[|-A-|]5[|-A-|]11||--||1||--||.*?[/]dp[/]([0-9a-zA-Z]*)[/]||--||0||--||#MULTI##REP##NO;##BLANKS##UNKNOWN#[|-A-|]15||--||1||--||.*?[>]\\s*(von|by|starring)(.*?)[<]div||--||0||--||#MULTI##REP##NO;##![]##!()##NODQ##CASE##BLANKS##UNKNOWN#[|-A-|]28||--||1||--||.*?[<]a(.*?)href[=][\\\"]([^\\\"]*)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|]2||--||1||--||.*?[<]h2[^>]*[>](.*?)[<][/]h2||--||0||--||#![]##!()##NODQ##CASE##MULTI##REP##BLANKS##UNKNOWN#[|-A-|]5||--||1||--||.*?[<]img\\s*src[=]\\s*[\\\"](.*?)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||0||--||3||--||854206001213||--||||--||cd||--||0.0||--||0||--||-1||--||0";
        // Entry 78. It produces #SOURCE-44#, matching entry 44, and uses the same search alias,
        // popular, as that entry. It appends regionCe and its records match entry 71's.
        String abe_de_cd = "[|-X-|]78[|-Y-|]https://www.{aa}.de/s?url=search-alias%3Dpopular&force-full-site=1&field-keywords={codeA}{codeB}{codeC}&page={page}[|-Y-|]#TYPE=3##LISTS##LIST-T##LIST-S##LIST-C##P2#"
                + "#SOURCE-?#".replace("?", "44") + "#UTF8##GENERIC##WEBVIEW##!CONFIRMED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "17")
                + "#COL={col}#".replace("{col}", "11") + "#COL={col}#".replace("{col}", "15")
                + "#COL={col}#".replace("{col}", "28") + "#COL={col}#".replace("{col}", "5")
                + "#COL={col}#".replace("{col}", "99") + regionCe
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||data.asin||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||.||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]span\\s*data.component.type[=][\"']s.product.image[^>]*[>]{field}.*?[<]div\\s*data.asin[^>]*[>]~~~data.asin(.*?)(?:(related\\s*search)|(.hnliche\\s*Suchbegriffe)|(s.pagination))||--||0||--||[|-A-|]5[|-A-|]11||--||1||--||.*?[/]dp[/]([0-9a-zA-Z]*)[/]||--||0||--||#MULTI##REP##NO;##BLANKS##UNKNOWN#[|-A-|]15||--||1||--||.*?[>]\\s*(von|by|starring)(.*?)[<]div||--||0||--||#MULTI##REP##NO;##![]##!()##NODQ##CASE##BLANKS##UNKNOWN#[|-A-|]28||--||1||--||.*?[<]a(.*?)href[=][\\\"]([^\\\"]*)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|]2||--||1||--||.*?[<]h2[^>]*[>](.*?)[<][/]h2||--||0||--||#![]##!()##NODQ##CASE##MULTI##REP##BLANKS##UNKNOWN#[|-A-|]5||--||1||--||.*?[<]img\\s*src[=]\\s*[\\\"](.*?)[\\\"]||--||0||--||#MULTI##REP##BLANKS##UNKNOWN#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||0||--||3||--||854206001213||--||||--||cd||--||0.0||--||0||--||-1||--||0";
        // Entry 90. #SOURCE-1# matches entry 1, whose URL template it shares except for the action
        // query value. It lists all five types with #ISO# and the list flags, and appends #PC-ADD#
        // straight after #COL=99#. Every sample carries text in the ninth field and an empty code
        // field, one per type 1, 4, 3, 2 and 5.
        String abe_any = "[|-X-|]90[|-Y-|]{u:control}shelfcloudcall{testpoint}.php?e=tsv&a={app}&x=YOUR_APP_KEY&c=YOUR_APP_CODE&date={date}&z=tsv&action=regsf&id={code}&sh={code}[|-Y-|]"
                + "#SOURCE-?#".replace("?", "1")
                + "#TYPE=4##TYPE=1##TYPE=2##TYPE=3##TYPE=5##ISO##GENERIC##LISTS##LIST-T##LIST-S##LIST-C##UPLOADED#"
                + "#COL={col}#".replace("{col}", "2") + "#COL={col}#".replace("{col}", "99")
                + "#PC-ADD#[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||[$][@]R[$]||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]0[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||1||--||||--||game of thrones||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||1||--||4||--||||--||spiderman||--||comic||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||1||--||3||--||||--||queen||--||cd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||2||--||||--||star wars||--||dvd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||5||--||||--||a||--||game||--||0.0||--||0||--||-1||--||0";
        // Entry 69. #SOURCE-32# matches entry 32, and the flags add #LONGERTIMEOUT# and #INDEPTH#.
        // The second-group pattern escapes ! and - so it matches an ITEM HTML comment before
        // {field}. The six last-group records use slot 1 and #MULTI##REP##BLANKS#. The date record
        // adds #M-Y# and reads the text after a br inside data-content.
        String fictiondb_search = "[|-X-|]69[|-Y-|]https://www.fictiondb.com/search/searchresults.php?styp=5&ltyp=1&srchtxt={code}[|-Y-|]#TYPE=1##LISTS##GENERIC##LONGERTIMEOUT#"
                + "#SOURCE-?#".replace("?", "32") + "#INDEPTH#" + "#COL={col}#".replace("{col}", "2")
                + "#COL={col}#".replace("{col}", "15") + "#COL={col}#".replace("{col}", "4")
                + "#COL={col}#".replace("{col}", "28") + "#COL={col}#".replace("{col}", "11")
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "99")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||search\\s*results||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]1[|-A-|]-1||--||0||--||[<]\\!\\-\\-\\s*ITEM\\s*\\-\\-[>].*?{field}||--||0||--||[|-A-|]6[|-A-|]15||--||1||--||data.original.title[=][\"](.*?)[\"]||--||0||--||#MULTI##REP##BLANKS#[|-A-|]2||--||1||--||data.content[=][\"](.*?)[<]br||--||0||--||#MULTI##REP##BLANKS#[|-A-|]4||--||1||--||data.content[=][\"].*?[<]br\\s*[/][>](.*?)[\"]||--||0||--||#MULTI##REP##BLANKS##M-Y#[|-A-|]28||--||1||--||[<]a\\s*href[=][\"](.*?)[\"]||--||0||--||#MULTI##REP##BLANKS#[|-A-|]11||--||1||--||isbn[=]([0-9]+)||--||0||--||#MULTI##REP##BLANKS#[|-A-|]5||--||1||--||data.original[=][\"](.*?)[\"]||--||0||--||#MULTI##REP##BLANKS#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||1||--||||--||Terry pratchett||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 88_aa_uk. It is an image-only source with #IMAGEONLY##MULIMAGES#. Both counted
        // groups follow the pattern 0 then 2: two 5-led records capture image URLs. The first,
        // from rg.meta blocks, is capped with #MAX5#; the second takes quoted http or https image
        // jpg links, capped with #MAX10#. In that pattern, [?]?[^"']* lets a query string follow
        // the jpg.
        String ggbx = "[|-X-|]88_aa_uk[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20site%3a{aa}.co.uk[|-Y-|]#GENERIC##TYPE=1##TYPE=4##TYPE=3##TYPE=2##IMAGEONLY##MULIMAGES##TITLE##PC-NO##PC-ADD##TEST1#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX5#[|-A-|]5||--||0||--||[\"'](http[s]?[:]..image\\S*?jpg[?]?[^\"']*)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||1||--||9781407109084||--||||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||1||--||2||--||back to the future||--||||--||dvd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||4||--||9781407109084||--||||--||comic||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||3||--||queen greatest hits||--||||--||cd||--||0.0||--||0||--||-1||--||0";
        // Entry 88_aa_us. It matches entry 88_aa_uk except for its URL host, an added #WEBVIEW#
        // flag, regionNaSa and regionAf, and a different sample order.
        String ggbx_na = "[|-X-|]88_aa_us[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20site%3a{aa}.com[|-Y-|]#GENERIC##TYPE=1##TYPE=4##TYPE=3##TYPE=2##IMAGEONLY##MULIMAGES##TITLE##WEBVIEW##PC-NO##PC-ADD##TEST1#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2") + regionNaSa + regionAf
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX5#[|-A-|]5||--||0||--||[\"'](http[s]?[:]..image\\S*?jpg[?]?[^\"']*)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||1||--||9781407109084||--||||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||2||--||back to the future||--||||--||dvd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||3||--||queen greatest hits||--||||--||cd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||4||--||9781407109084||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        // Entry 88_alibris_uk. It adds #NOTEST# and regionUk and caps both image records with
        // #MAX10#. It declares no #TYPE=4#, and its three samples carry types 1, 3 and 2 to match.
        String ggbx_uk = "[|-X-|]88_alibris_uk[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20site%3aalibris.co.uk[|-Y-|]#GENERIC##TITLE##TYPE=1##TYPE=3##TYPE=2##IMAGEONLY##MULIMAGES##PC-NO##NOTEST##PC-ADD##TEST1#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2") + regionUk
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX10#[|-A-|]5||--||0||--||[\"'](http[s]?[:]..image\\S*?jpg[?]?[^\"']*)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||1||--||9781407109084||--||||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||3||--||queen greatest hits||--||||--||cd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||2||--||back to the future||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 88_alibris_us. It matches entry 88_alibris_uk without #NOTEST# or a region string.
        // Its cd sample puts text in the ninth field, and its dvd sample carries a code.
        String ggbx_us = "[|-X-|]88_alibris_us[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20site%3aalibris.com[|-Y-|]#GENERIC##TITLE##TYPE=1##TYPE=3##TYPE=2##IMAGEONLY##MULIMAGES##PC-NO##PC-ADD##TEST1#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX10#[|-A-|]5||--||0||--||[\"'](http[s]?[:]..image\\S*?jpg[?]?[^\"']*)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||1||--||9781407109084||--||||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||3||--||||--||queen greatest hits||--||cd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||2||--||5039036018807||--||||--||dvd||--||0.0||--||0||--||-1||--||0";
        // Entry 88_marvel. It handles only #TYPE=4# and appends #PC-ADD# after the #COL= tags,
        // just before the record section. Its second image pattern, [\"'](http\S*jpg)[\"'], takes
        // the longest run of non-space characters between quotes that ends in jpg. Its sample puts
        // comic in the code field.
        String ggbx_marvel = "[|-X-|]88_marvel[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20site%3amarvel.com[|-Y-|]#GENERIC##TYPE=4##IMAGEONLY##MULIMAGES##TITLE##WEBVIEW##PC-NO#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#PC-ADD#[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX10#[|-A-|]5||--||0||--||[\"'](http\\S*jpg)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||4||--||comic||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        // Entry 88_dc. It has the same structure and patterns as entry 88_marvel, but puts
        // #PC-ADD# in the main flag run and omits #WEBVIEW#.
        String ggbx_dc = "[|-X-|]88_dc[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20site%3adccomics.com[|-Y-|]#GENERIC##TYPE=4##IMAGEONLY##MULIMAGES##TITLE##PC-NO##PC-ADD#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX10#[|-A-|]5||--||0||--||[\"'](http\\S*jpg)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||4||--||comic||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        // Entry 88_titan. It declares #TYPE=1# and #TYPE=4#, uses the https image pattern with an
        // optional query suffix, and has two samples of types 4 and 1.
        String ggbx_titan = "[|-X-|]88_titan[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20site%3atitanmagazines.com[|-Y-|]#GENERIC##TYPE=1##TYPE=4##IMAGEONLY##MULIMAGES##TITLE##PC-NO##PC-ADD#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX10#[|-A-|]5||--||0||--||[\"'](http[s]?[:]..image\\S*?jpg[?]?[^\"']*)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||4||--||comic||--||||--||comic||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||1||--||superman||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 88_comic_realm. It handles only #TYPE=4# and puts #PC-ADD# after the #COL= tags.
        // Its simpler jpg pattern is the same as entry 88_marvel's.
        String ggbx_comic_realm = "[|-X-|]88_comic_realm[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20site%3acomicbookrealm.com[|-Y-|]#GENERIC##TYPE=4##IMAGEONLY##MULIMAGES##TITLE##PC-NO#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#PC-ADD#[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX10#[|-A-|]5||--||0||--||[\"'](http\\S*jpg)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||4||--||comic||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        // Entry 88_comicbookshop. Its query adds a minus-prefixed term after the quoted {code}.
        // Its flags list #MULIMAGES# before #IMAGEONLY#, and its samples carry types 4 and 1.
        String ggbx_comicbookshop = "[|-X-|]88_comicbookshop[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20-preview%20site%3athecomicbookshop.co.uk[|-Y-|]#GENERIC##TYPE=1##TYPE=4##MULIMAGES##IMAGEONLY##TITLE##PC-NO##PC-ADD#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX10#[|-A-|]5||--||0||--||[\"'](http[s]?[:]..image\\S*?jpg[?]?[^\"']*)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||4||--||comic||--||||--||comic||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||1||--||harry potter||--||||--||book||--||0.0||--||0||--||-1||--||0";
        // Entry 88_comixology. Its flag placement and patterns match entry 88_comic_realm's; only
        // the URL host and token differ.
        String ggbx_comixology = "[|-X-|]88_comixology[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20site%3acomixology.com[|-Y-|]#GENERIC##TYPE=4##IMAGEONLY##MULIMAGES##TITLE##PC-NO#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#PC-ADD#[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX10#[|-A-|]5||--||0||--||[\"'](http\\S*jpg)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||4||--||comic||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        // Entry 88_comics_org. Its second image pattern, http\S*jpg[?]?[^"']*, keeps an optional
        // query string after the jpg. Its sample labels the record image comic.
        String ggbx_comics_org = "[|-X-|]88_comics_org[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20site%3acomics.org[|-Y-|]#GENERIC##TYPE=4##IMAGEONLY##MULIMAGES##TITLE##PC-NO##PC-ADD#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX10#[|-A-|]5||--||0||--||[\"'](http\\S*jpg[?]?[^\"']*)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||4||--||comic||--||||--||image comic||--||0.0||--||0||--||-1||--||0";
        // Entry 88_stash_comics. It has the same structure as entries 88_comixology and
        // 88_comic_realm, with #PC-ADD# after the #COL= tags.
        String ggbx_stash = "[|-X-|]88_stash_comics[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code}%22%20site%3astashmycomics.com[|-Y-|]#GENERIC##TYPE=4##IMAGEONLY##MULIMAGES##TITLE##PC-NO#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "#PC-ADD#[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]2[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||#REP##MULTI##MAX10#[|-A-|]5||--||0||--||[\"'](http\\S*jpg)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||4||--||comic||--||||--||comic||--||0.0||--||0||--||-1||--||0";
        String ggbx_any = "[|-X-|]88_any[|-Y-|]https://www.{gg}.com/search?gbv=2&tbm=isch&prmd=imnv&q=%22{code1}%22[|-Y-|]#GENERIC##TYPE=1##TYPE=4##TYPE=3##TYPE=5##TYPE=2##IMAGEONLY##MULIMAGES##TITLE##INDEPTH##PC-NO##PC-ADD#"
                + "#COL={col}#".replace("{col}", "5") + "#COL={col}#".replace("{col}", "2")
                + "[|-Y-|]-1||--||0||--||||--||0||--||[|-A-|]2||--||0||--||.||--||0||--||#NOSAVE#[|-A-|]5||--||0||--||||--||0||--||[|-A-|]17||--||0||--||||--||0||--||[|-A-|]0[|-A-|]4[|-A-|]5||--||0||--||[<]div\\s*class[=]['\"]?rg.meta[^>]*[>].*?ou[\"']?[:][\"']?(.*?)[\"',]||--||0||--||[|-A-|]5||--||0||--||[\"'](http\\S*jpg)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|]5||--||0||--||\\[\\\"(http[s]?[:]\\/\\/www[^\"]*)[\"]||--||0||--||#REP##MULTI##MAX10##DECODE##DECODEUTF#[|-A-|]5||--||0||--||[\"'](http[s]?[:]..image\\S*?jpg[?]?[^\"']*)[\"']||--||0||--||#REP##MULTI##MAX10#[|-A-|][|-Y-|]||--||||--||0||--||0||--||0||--||1||--||2||--||5039036018807||--||||--||dvd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||1||--||4||--||76194130647600221||--||||--||comic||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||3||--||854206001213||--||||--||cd||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||1||--||9780312989385||--||||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||0||--||5||--||045496900014||--||||--||game||--||0.0||--||0||--||-1||--||0";
        // Concatenates every local entry exactly once, inserting two literal entries with tokens 4
        // and 11 that have empty record sections. The #PC-DEL# tail follows, with empty URL and
        // flag slots. None of its tokens belongs to a full entry, and each 88_ suffix above
        // reappears there with a 14_ prefix. Keep tokens unique when adding entries. The final
        // [|-X-|] closes the list, so the text starts and ends with that marker.
        return sc + bc + darkhorse + comicsorg + midtowncomics + aba_uk + aa + aa_uk + aa_us + aa_uk_dvd + aa_de_dvd + aa_fr_dvd + aa_us_cd + aa_uk_cd + aa_de_cd + aa_us_game + aa_uk_game + aa_de_game + russia_on_line
                + gg + darkhorse1
                + "[|-X-|]4[|-Y-|]https://www.{gg}.com/books/feeds/volumes/?q=isbn%3a{code}[|-Y-|]#TYPE=1##TYPE=4#[|-Y-|][|-Y-|]||--||ggbooks.xml||--||0||--||0||--||0||--||1||--||1||--||9780312989385||--||||--||book||--||0.0||--||0||--||-1||--||0[|-Z-|]||--||||--||0||--||0||--||0||--||1||--||4||--||9780312989385||--||||--||comic||--||0.0||--||0||--||-1||--||0"
                + fictiondb + powells
                + "[|-X-|]11[|-Y-|]https://api.bookdepository.com/search/lookup?version=1&currencies=USD&clientId=YOUR_CLIENT_ID&authenticationKey=YOUR_AUTHENTICATION_KEY&IP=127.0.0.1&countryCode=US&isbn13={code}[|-Y-|]#TYPE=1##INDEPTH#[|-Y-|][|-Y-|]||--||bookdeposit.book.xml||--||0||--||0||--||0||--||1||--||1||--||9781407109084||--||||--||book||--||0.0||--||0||--||-1||--||0"
                + goodreads + alibrisdvd + fish_uk + fish_au + fish_uk_cd + fish_au_cd + fish_au_game + oldies_dvd + kazart + icollectmedia_dvd + icollectmedia_game + musicbrains + loc + cineplex + indie + worldcat + worldcat_dvd
                + worldcat_cd + movieorganiser + oldies_cd + shelfcloud + isbndb + bibliotheek + shoutfactory + americanas + abe + abe_uk + abe_dvd + abe_uk_dvd + abe_de_dvd + abe_us_game + abe_uk_game + abe_de_game + abe_us_cd
                + abe_uk_cd + abe_de_cd + abe_any + fictiondb_search + ggbx + ggbx_na + ggbx_uk + ggbx_us + ggbx_marvel + ggbx_dc + ggbx_titan + ggbx_comic_realm + ggbx_comicbookshop + ggbx_comixology + ggbx_comics_org + ggbx_stash + ggbx_any
                + "[|-X-|]41[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_marvel[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_azuk[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_azus[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_titan[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_comicbookshop[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_alibris_uk[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_alibris_us[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_dc[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_comic_realm[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_comics_org[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_comixology[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_stash_comics[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_heavyink[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_aa_uk[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_aa_us[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_collectorz[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]14_any[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]41_cdmarket[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]9[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]8[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]2[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]16[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]17[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]64[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]20[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]13[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]26[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]27[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]10[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]29[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]5[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]15[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]18[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]19[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]24[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]28[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]35[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]42[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]51[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]56[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]66[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]67[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]72[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]82[|-Y-|][|-Y-|]#PC-DEL#"
                + "[|-X-|]";
    }
}
