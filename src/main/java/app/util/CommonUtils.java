/*
 * Static helpers for building strings and for a linear range mapping. None of them keep state.
 */
package app.util;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

public class CommonUtils {

    /**
     * Scales the offset from oldRangeStart, then shifts it: x=5, oldRangeStart=0, multiplier=2,
     * newRangeStart=10 gives 20.
     */
    public static float mapRange(float x, float oldRangeStart, float multiplier, float newRangeStart) {
        return (x - oldRangeStart) * multiplier + newRangeStart;
    }

    /**
     * Appends to the caller's builder, so the result includes whatever the builder already held.
     */
    public static String appendTwo(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    /**
     * Adds the parser's position text before the message, in the caller's builder.
     */
    public static String appendWithPosition(XmlPullParser parser, StringBuilder sb, String message) {
        sb.append(parser.getPositionDescription());
        sb.append(message);
        return sb.toString();
    }

    public static java.lang.StringBuilder newBuilderFrom(java.lang.String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder concatFive(String s1, String s2, String s3, String s4, String s5) {
        return new StringBuilder().append(s1).append(s2).append(s3).append(s4).append(s5);
    }

    public static String concatInt(String prefix, int number) {
        return prefix + number;
    }

    /**
     * The Fragment is joined through its toString(), and a null Fragment appears as "null".
     */
    public static String concatWithLabel(String prefix, Fragment label, String suffix) {
        return prefix + label + suffix;
    }

    public static String concatTwo(String first, String second) {
        return first + second;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }
}
