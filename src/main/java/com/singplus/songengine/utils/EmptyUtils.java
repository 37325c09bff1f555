/*
 * Null-tolerant emptiness checks; a string of spaces counts as not empty, because only the length
 * is tested.
 */
package com.singplus.songengine.utils;

import java.util.List;

public class EmptyUtils {

    public static boolean hasItems(List list) {
        return list != null && !list.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
