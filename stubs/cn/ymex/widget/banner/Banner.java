// Stand-in for the cn.ymex banner widget (cn.ymex.widget.banner.Banner): a FrameLayout hosting a
// ViewPager with one page per data item, made by the create callback and filled by the bind
// callback. No looping and no auto-play: pager index i is data item i.
package cn.ymex.widget.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.ymex.widget.banner.callback.BindViewCallBack;
import cn.ymex.widget.banner.callback.CreateViewCallBack;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final Pager pager;
    private final List<Object> data = new ArrayList<>();
    private CreateViewCallBack createViewCallBack;
    private BindViewCallBack<View, Object> bindViewCallBack;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new Pager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return createViewCallBack == null ? 0 : data.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = createViewCallBack.createView(getContext(), container, 0);
                if (bindViewCallBack != null)
                    bindViewCallBack.bindView(view, data.get(position), position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        });
    }

    public Banner setOrientation(int orientation) {
        pager.vertical = orientation == VERTICAL;
        pager.setPageTransformer(false, pager.vertical ? pager : null);
        return this;
    }

    public Banner setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
        return this;
    }

    public Banner createView(CreateViewCallBack callBack) {
        createViewCallBack = callBack;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <V extends View, T> Banner bindView(BindViewCallBack<V, T> callBack) {
        bindViewCallBack = (BindViewCallBack<View, Object>) (BindViewCallBack<?, ?>) callBack;
        return this;
    }

    /** Shows the list's items, one per page; a later call replaces them. */
    public Banner execute(List<?> items) {
        data.clear();
        data.addAll(items);
        pager.getAdapter().notifyDataSetChanged();
        return this;
    }

    public void setCurrentItem(int item) {
        pager.setCurrentItem(item);
    }

    /** ViewPager that, when vertical, lays pages out top to bottom and swaps the swipe axes. */
    private static class Pager extends ViewPager implements ViewPager.PageTransformer {
        boolean vertical;

        Pager(Context context) {
            super(context);
        }

        @Override
        public void transformPage(View page, float position) {
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        }

        private MotionEvent swapXY(MotionEvent event) {
            float x = event.getX() / getWidth() * getHeight();
            float y = event.getY() / getHeight() * getWidth();
            event.setLocation(y, x);
            return event;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (!vertical)
                return super.onInterceptTouchEvent(event);
            boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
            swapXY(event);
            return intercepted;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(vertical ? swapXY(event) : event);
        }
    }
}
