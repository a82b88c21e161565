package app.util;

import android.os.Parcel;
import android.os.RemoteException;

import androidx.recyclerview.widget.RecyclerView;

import b.m.b.m;

import c.d.b.a.f.a_2;

import c.d.b.a.h.a.ba0;
import c.d.b.a.h.a.id0;
import c.d.b.a.h.a.zg;

import org.xmlpull.v1.XmlPullParser;

public class CommonUtils {

    /**
     * Linear remap: x=5, oldRangeStart=0, multiplier=2 and newRangeStart=10 give 20.
     */
    public static float mapRange(float x, float oldRangeStart, float multiplier, float newRangeStart) {
        return (x - oldRangeStart) * multiplier + newRangeStart;
    }

    /**
     * The returned RemoteException carries no message. msg and t reach only ba0.e.
     */
    public static RemoteException toRemoteException(String msg, Throwable t) {
        ba0.e(msg, t);
        return new RemoteException();
    }

    /**
     * Returns everything in sb, not just the two appended strings.
     */
    public static String appendTwo(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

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

    /**
     * Recycles the parcel after reading, so callers must not touch it afterwards.
     */
    public static a_2 readBinderAndRecycle(Parcel parcel) {
        a_2 service = a_2.a_3.g0(parcel.readStrongBinder());
        parcel.recycle();
        return service;
    }

    /**
     * Neither parcel is recycled here.
     */
    public static a_2 readBinderChecked(Parcel parcel, Parcel data) {
        a_2 service = a_2.a_3.g0(parcel.readStrongBinder());
        zg.b(data);
        return service;
    }

    public static id0 toErrorWrapper(String prefix, long errorId, String suffix, Throwable t) {
         return id0.a(prefix + errorId + suffix, t);
    }

    public static String appendViewInfo(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(recyclerView.A());
        return sb.toString();
    }

    public static String concatInt(String prefix, int number) {
        return prefix + number;
    }

    /**
     * A null label is concatenated as "null".
     */
    public static String concatWithLabel(String prefix, m label, String suffix) {
        return prefix + label + suffix;
    }

    public static String concatTwo(String first, String second) {
        return first + second;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }
}
