// Stand-in for SlidingDotSplash (com.chabbal.slidingdotsplash), not the real library.
// A ViewPager with one page per image of the array given by the layout attribute "imageResources"
// (e.g. app:imageResources="@array/img_id_arr"), with page dots drawn along the bottom.
package com.chabbal.slidingdotsplash;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SlidingSplashView extends ViewPager {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] images = new int[0];

    public SlidingSplashView(Context context) {
        this(context, null);
    }

    public SlidingSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        int arrayId = 0;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("imageResources".equals(attrs.getAttributeName(i))) arrayId = attrs.getAttributeResourceValue(i, 0);
        }
        if (arrayId != 0) {
            TypedArray array = getResources().obtainTypedArray(arrayId);
            images = new int[array.length()];
            for (int i = 0; i < images.length; i++) images[i] = array.getResourceId(i, 0);
            array.recycle();
        }
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (images[position] != 0) image.setImageResource(images[position]);
                container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = images.length;
        if (count < 2) return;
        float density = getResources().getDisplayMetrics().density;
        float radius = 4 * density, gap = 14 * density;
        float x = getScrollX() + (getWidth() - gap * (count - 1)) / 2f;
        float y = getHeight() - 16 * density;
        for (int i = 0; i < count; i++) {
            dotPaint.setColor(i == getCurrentItem() ? Color.WHITE : Color.argb(128, 255, 255, 255));
            canvas.drawCircle(x + i * gap, y, radius, dotPaint);
        }
    }
}
