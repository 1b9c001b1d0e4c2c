/*
 * Maps each attribute name to its index in one styleable attribute array, so code reading a typed
 * attribute set can fetch each value by name.
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;

    /**
     * The index constants above select entries here; RecyclerView_spanCount is 10, so it reads the
     * eleventh entry, and reordering this array without changing the constants would read the
     * wrong attribute.
     */
    public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130969064, 2130969223, 2130969293, 2130969299};
}
