// Stand-in for BannerViewPager (not served here): a FrameLayout holding a ViewPager2 of the adapter's pages, with
// side pages revealed, a page transformer, one page change callback (given real positions) and a slider indicator.
// setAdapter and create take raw types: a synthetic view property (kotlinx.android.synthetic) of this class is a
// BannerViewPager<*>, on which a T-typed parameter could take nothing.
package com.zhpan.bannerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.zhpan.bannerview.utils.BannerUtils;
import java.util.List;

public class BannerViewPager<T> extends FrameLayout {
    private final ViewPager2 viewPager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BaseBannerAdapter adapter;
    private ViewPager2.OnPageChangeCallback pageCallback;
    private int currentPage;
    private int sliderNormalWidth;
    private int sliderCheckedWidth;
    private int sliderGap;

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentPage = realPosition(position);
                invalidate();
                if (pageCallback != null) pageCallback.onPageSelected(currentPage);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageCallback != null) pageCallback.onPageScrolled(realPosition(position), positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageCallback != null) pageCallback.onPageScrollStateChanged(state);
            }
        });
    }

    public BannerViewPager<T> setAdapter(BaseBannerAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    @SuppressWarnings("unchecked")
    public void create(List list) {
        if (adapter == null) return;
        adapter.setData(list);
        viewPager.setAdapter(adapter);
        if (adapter.getItemCount() > list.size()) viewPager.setCurrentItem(list.size() * (BaseBannerAdapter.LOOP / 2), false);
        currentPage = 0;
        invalidate();
    }

    /** Shows revealWidth px of the previous and the next page at each side. */
    public void setRevealWidth(int revealWidth) {
        RecyclerView pages = (RecyclerView) viewPager.getChildAt(0);
        pages.setPadding(revealWidth, 0, revealWidth, 0);
        pages.setClipToPadding(false);
        viewPager.setOffscreenPageLimit(1);
    }

    public void setPageTransformer(ViewPager2.PageTransformer transformer) {
        viewPager.setPageTransformer(transformer);
    }

    /** Sets the one page change callback, replacing the one set before. */
    public void registerOnPageChangeCallback(ViewPager2.OnPageChangeCallback callback) {
        pageCallback = callback;
    }

    /** The indicator shows once a slider width is set: one bar per page, the current one checkedWidth wide. */
    public void setIndicatorSliderWidth(int normalWidth, int checkedWidth) {
        sliderNormalWidth = normalWidth;
        sliderCheckedWidth = checkedWidth;
        invalidate();
    }

    public void setIndicatorSliderGap(int gap) {
        sliderGap = gap;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = adapter == null ? 0 : adapter.getListSize();
        if (sliderNormalWidth <= 0 || count < 2) return;
        float barHeight = sliderNormalWidth / 2f;
        float x = (getWidth() - sliderCheckedWidth - (count - 1) * (sliderNormalWidth + sliderGap)) / 2f;
        float y = getHeight() - barHeight * 4;
        for (int i = 0; i < count; i++) {
            int w = i == currentPage ? sliderCheckedWidth : sliderNormalWidth;
            paint.setColor(i == currentPage ? Color.WHITE : 0x80FFFFFF);
            canvas.drawRoundRect(x, y, x + w, y + barHeight, barHeight / 2, barHeight / 2, paint);
            x += w + sliderGap;
        }
    }

    private int realPosition(int position) {
        return BannerUtils.INSTANCE.getRealPosition(position, adapter == null ? 0 : adapter.getListSize());
    }
}
