/*
 * Splits one record string on "[|-A-|]" into four single rules and two counted rule lists, then
 * points the parser's alias fields at them. Parts 0 to 3 are single rules. Part 4 holds a count N
 * followed by N rule texts, and the next part holds a count M followed by M rule texts. Example:
 * "a[|-A-|]b[|-A-|]c[|-A-|]d[|-A-|]1[|-A-|]r[|-A-|]1[|-A-|]f" gives one entry in each list.
 */
package com.evvinia.lib.shelfapps;

import java.util.regex.Pattern;

public class ParsedRecord {
    /**
     * The four single rules are parsed in place by every parse call, so a part of one character or
     * less keeps the previous content.
     */
    public ShelfRule primaryValue = new ShelfRule();
    public ShelfRule secondaryValue = new ShelfRule();
    public ShelfRule tertiaryValue = new ShelfRule();
    public ShelfRule quaternaryValue = new ShelfRule();
    public ShelfRule[] listOne = new ShelfRule[0];
    public ShelfRule[] listTwo = new ShelfRule[0];
    // The page parser's names: search link, title (2), cover (5), text (17), combine and field rules.
    public ShelfRule baseRule = primaryValue;
    public ShelfRule primaryRule = secondaryValue;
    public ShelfRule uriRule = tertiaryValue;
    public ShelfRule textRule = quaternaryValue;
    public ShelfRule[] combineRules = listOne;
    public ShelfRule[] fieldRules = listTwo;

    public ParsedRecord() {
    }

    /**
     * Empty input leaves all fields unchanged. The limit of -1 keeps trailing empty parts, so
     * positions stay fixed.
     */
    public void parse(String recordImport) {
        if (recordImport.length() == 0)
            return;
        // The lists are replaced on each parse, which leaves the alias fields on the old arrays
        // until linkRules runs.
        listOne = new ShelfRule[0];
        listTwo = new ShelfRule[0];
        String[] parts = recordImport.split(Pattern.quote("[|-A-|]"), -1);
        int idx = 0;
        if (parts[0].length() > 1) {
            primaryValue.parse(parts[0]);
        }
        if (parts[1].length() > 1) {
            secondaryValue.parse(parts[1]);
        }
        if (parts[2].length() > 1) {
            tertiaryValue.parse(parts[2]);
        }
        if (parts[3].length() > 1) {
            quaternaryValue.parse(parts[3]);
        }
        idx = 5;
        if (parts[4].length() > 0) {
            int amount = readCount(parts, 4);
            listOne = new ShelfRule[amount];
            for (int i = 0; i < amount; i++) {
                ShelfRule rule = new ShelfRule();
                rule.parse(parts[idx]);
                listOne[i] = rule;
                idx++;
            }
        }
        // the second list's count follows the first list's entries
        idx++;
        // With an empty first count, idx goes from 5 to 6 and the second count is read from part
        // 5.
        if (parts[idx - 1].length() > 0) {
            int amount = readCount(parts, idx - 1);
            listTwo = new ShelfRule[amount];
            for (int i = 0; i < amount; i++) {
                ShelfRule rule = new ShelfRule();
                rule.parse(parts[idx]);
                listTwo[i] = rule;
                idx++;
            }
        }
        linkRules();
    }

    /**
     * Points the parser's names at the current rules; needed again after a rule or list was
     * replaced.
     */
    public void linkRules() {
        baseRule = primaryValue;
        primaryRule = secondaryValue;
        uriRule = tertiaryValue;
        textRule = quaternaryValue;
        combineRules = listOne;
        fieldRules = listTwo;
    }

    /**
     * Parses the count, throwing NumberFormatException for non-digits. It rejects counts that
     * exceed the parts left after the count; for example, 9 parts with the count at index 4 allow
     * at most 4.
     */
    private static int readCount(String[] parts, int countIndex) {
        int amount = Integer.parseInt(parts[countIndex]);
        if (amount < 0 || amount > parts.length - countIndex - 1)
            throw new IllegalArgumentException("invalid list size: " + amount);
        return amount;
    }
}
