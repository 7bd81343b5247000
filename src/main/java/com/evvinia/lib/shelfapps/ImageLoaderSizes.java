package com.evvinia.lib.shelfapps;

/**
 * Grid cell sizes, one row per grid entry of the viewTypes array (small, medium, large):
 * {width dp, height dp, text size}.
 */
public class ImageLoaderSizes {
    public static int[][] sizes = {
            {75, 95, 12},
            {100, 130, 14},
            {130, 170, 16}
    };
}
