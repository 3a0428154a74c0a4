package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppLog;

/**
 * A list that asks its {@link ItemClickListener} for more rows when scrolled to its end, once
 * until {@link #setLoaded()}, and can show a loading mark below the last row meanwhile.
 */
public class LazyListView extends RecyclerView {
    private ItemClickListener listener;
    private int fragmentType;
    private boolean loading;
    private boolean footerVisible;

    public LazyListView(Context context) {
        this(context, null);
    }

    public LazyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                if (dy > 0 && !loading && listener != null && !canScrollVertically(1)) {
                    loading = true;
                    AppLog.debug("LazyListView", "End of list type " + fragmentType + " reached, loading more");
                    listener.loadMore();
                }
            }
        });
        addItemDecoration(new LoadingFooter());
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /** Which list this is (0 call history, 1 voicemail, 2 contacts), for the log. */
    public void setFragmentType(int type) {
        fragmentType = type;
    }

    public void showLoadingFooter() {
        setFooterVisible(true);
    }

    /** Hides the loading mark; the rows have arrived, so the end of the list may ask again. */
    public void hideLoadingFooter() {
        setFooterVisible(false);
        loading = false;
    }

    public void showLoadingMore() {
        showLoadingFooter();
    }

    public void hideLoadingMore() {
        hideLoadingFooter();
    }

    /** The rows asked for have arrived: the end of the list may ask again. */
    public void setLoaded() {
        loading = false;
    }

    public void resetLoadingMore() {
        setLoaded();
    }

    /** Redraws the rows after their data changed. */
    public void refreshList() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    private void setFooterVisible(boolean visible) {
        if (footerVisible != visible) {
            footerVisible = visible;
            invalidateItemDecorations();
        }
    }

    /** Told when the list reaches its end. */
    public interface ItemClickListener {
        void loadMore();
    }

    /** Room under the last row, with a progress arc drawn in it while loading. */
    private class LoadingFooter extends ItemDecoration {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LoadingFooter() {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
            paint.setColor(0xFF808080);
        }

        private int height() {
            return (int) (48 * getResources().getDisplayMetrics().density);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
            boolean last = getAdapter() != null && parent.getChildAdapterPosition(view) == getAdapter().getItemCount() - 1;
            outRect.set(0, 0, 0, footerVisible && last ? height() : 0);
        }

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull State state) {
            View lastChild = getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
            if (!footerVisible || lastChild == null) {
                return;
            }
            float radius = height() / 4f;
            float centerX = getWidth() / 2f;
            float centerY = lastChild.getBottom() + height() / 2f;
            canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), 0, 270, false, paint);
        }
    }
}
