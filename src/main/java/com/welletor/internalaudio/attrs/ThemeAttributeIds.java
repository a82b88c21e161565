/*
 * Holds one public static array of six fixed integer ids.
 */
package com.welletor.internalaudio.attrs;

public final class ThemeAttributeIds {

    public static final int[] ids = new int[] {
            2130903095,
            2130903109,
            2130903124,
            2130903626,
            2130903659,
            2130903835};

}
