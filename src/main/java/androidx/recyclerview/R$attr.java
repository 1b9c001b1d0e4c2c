/*
 * Holds one integer resource identifier for a style attribute, read by name.
 */
package androidx.recyclerview;

public final class R$attr {
    public static final int recyclerViewStyle = 2130969222;
}
