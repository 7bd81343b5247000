/*
 * Maps a shelf name to a numeric shelf type by testing substrings in a fixed order, ignoring case.
 * The first test that matches decides the result.
 */
package com.evvinia.lib.centraldata;

public class ShelfTypeResolver {

    public static int resolveShelfType(String shelfName)
    {
        // Uppercasing makes matching ignore case, and order matters. "GameStatus" gives 11 because
        // it is tested before "GAME". "Comic Book" gives 1 because "BOOK" is tested before
        // "COMIC". A null name throws.
        String nameTest = shelfName.toUpperCase();
        if(nameTest.contains("GAMESTATUS")) return 11;
        else if(nameTest.contains("TICKETS")) return 6;
        else if(nameTest.contains("BOOK")) return 1;
        else if(nameTest.contains("COMIC")) return 4;
        else if(nameTest.contains("GAME")) return 5;
        else if(nameTest.contains("")) return 2;
        else if(nameTest.contains("")) return 3;
        else if(nameTest.contains("DRAGONRUN")) return 7;
        else if(nameTest.contains("DRAGONFLY")) return 7;
        else if(nameTest.contains("SCANNERLINK")) return 8;
        else if(nameTest.contains("CALCULATOR")) return 9;
        else if(nameTest.contains("CASTLESIEGE")) return 10;
        else if(nameTest.contains("FUELGAUGE")) return 12;
        else if(nameTest.contains("PETROLGAUGE")) return 12;
        else return 0;
    }

}
