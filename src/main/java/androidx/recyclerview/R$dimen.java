/*
 * Holds integer resource identifiers for three fast-scroll dimensions: default thickness, margin
 * and minimum range.
 */
package androidx.recyclerview;

public final class R$dimen {
    public static final int fastscroll_default_thickness = 2131166097;
    public static final int fastscroll_margin = 2131166098;
    public static final int fastscroll_minimum_range = 2131166099;
}
