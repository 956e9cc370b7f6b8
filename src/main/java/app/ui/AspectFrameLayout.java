/*
 * Measures a frame layout so that a wrap_content height becomes exactly 9/16 of the given width,
 * while any other height spec passes through unchanged.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import util.ParamGuard;

/**
 * FrameLayout whose height, when set to wrap_content, is fixed at 9/16 of its width.
 */
public class AspectFrameLayout extends FrameLayout {

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        this(requireContext(context), attrs, 0);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(requireContext(context), attrs, defStyleAttr);
    }

    // Runs the parameter check before the constructor delegates.
    private static Context requireContext(Context context) {
        ParamGuard.checkNotNull(context, "context");
        return context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Starts from the parent's spec so fixed or match_parent heights keep their own
        // constraint.
        int height = heightMeasureSpec;
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // A width of 1600 px gives an EXACTLY height of 900 px, and integer division rounds
            // down, so 100 px gives 56 px.
            height = MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, height);
    }
}
