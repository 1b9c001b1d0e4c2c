// Stand-in for the SegmentedButton library's group (co.ceryle.segmentedbutton), written from this app's calls.
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal row of segments. The position is the index of the selected child, which is highlighted.
 * A tap on a child selects it and reports its position to the listener; setPosition only selects.
 */
public class SegmentedButtonGroup extends LinearLayout {

    private static final int SELECTED_BACKGROUND = Color.rgb(0x1E, 0x88, 0xE5);
    private static final int SELECTED_TEXT = Color.WHITE;
    private static final int BACKGROUND = Color.rgb(0xE0, 0xE0, 0xE0);
    private static final int TEXT = Color.rgb(0x21, 0x21, 0x21);

    private int position;
    private OnClickedButtonListener onClickedButtonListener;

    public SegmentedButtonGroup(Context context) {
        this(context, null);
    }

    /**
     * The layout's sbg_ attributes, such as colours and starting position, are ignored here; the
     * library reads them.
     */
    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(v -> {
            int clicked = indexOfChild(v);
            setPosition(clicked);
            if (onClickedButtonListener != null) onClickedButtonListener.onClickedButton(clicked);
        });
        highlight();
    }

    public void setPosition(int position) {
        this.position = position;
        highlight();
    }

    public void setOnClickedButtonListener(OnClickedButtonListener onClickedButtonListener) {
        this.onClickedButtonListener = onClickedButtonListener;
    }

    private void highlight() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean selected = i == position;
            child.setSelected(selected);
            child.setBackgroundColor(selected ? SELECTED_BACKGROUND : BACKGROUND);
            if (child instanceof TextView) ((TextView) child).setTextColor(selected ? SELECTED_TEXT : TEXT);
        }
    }

    /** Told the position of a segment the user tapped. */
    public interface OnClickedButtonListener {
        void onClickedButton(int position);
    }
}
