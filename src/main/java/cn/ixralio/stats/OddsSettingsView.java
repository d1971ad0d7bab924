package cn.ixralio.stats;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Holds the flow layout that the entry view uses for its tool and top bars. */
final class OddsSettingsView {
    private OddsSettingsView() {}

    /** Lays children left to right, wrapping into a new row when one does not fit. */
    static final class FlowLayout extends ViewGroup {
        FlowLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < getChildCount(); i++) measureChild(getChildAt(i), widthSpec, unspecified);
            int width = MeasureSpec.getSize(widthSpec);
            setMeasuredDimension(width, resolveSize(arrange(width, false), heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            arrange(right - left, true);
        }

        /** Returns the height of all rows; places the children when apply is set. */
        private int arrange(int width, boolean apply) {
            int x = 0, y = 0, rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
                if (x > 0 && x + childWidth > width) {
                    y += rowHeight;
                    x = 0;
                    rowHeight = 0;
                }
                if (apply) child.layout(x, y, x + childWidth, y + childHeight);
                x += childWidth;
                rowHeight = Math.max(rowHeight, childHeight);
            }
            return y + rowHeight;
        }
    }
}
