/*
 * Thin aliases: the list check forwards to EmptyUtils.hasItems and the text check to
 * EmptyUtils.isNotEmpty.
 */
package com.singplus.songengine.utils;

import java.util.List;

/**
 * The same checks as EmptyUtils under the names the chat code uses.
 */
public class CheckUtils {

    public static boolean isNotEmpty(List list) {
        return EmptyUtils.hasItems(list);
    }

    public static boolean isNotEmpty(String text) {
        return EmptyUtils.isNotEmpty(text);
    }
}
