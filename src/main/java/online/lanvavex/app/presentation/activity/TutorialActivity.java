/*
 * Shows a three-page tutorial in a ViewPager with one inflated page layout per position. The Next
 * button moves forward one page and finishes the activity from the last page.
 */
package online.lanvavex.app.presentation.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import online.lanvavex.app.Activities.BaseLanvavexActivity;
import online.lanvavex.app.R;

public class TutorialActivity extends BaseLanvavexActivity {
    private ViewPager mViewPager;

    private static class TutorialPagerAdapter extends PagerAdapter {
        Context mContext;
        LayoutInflater mLayoutInflater;
        /**
         * Page count returned by getCount; positions 0 to 2 each get their own message in
         * instantiateItem.
         */
        int pages = 3;

        TutorialPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return pages;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so comparing by identity is
            // enough.
            return view == object;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated without attaching; the page is added to the container below and removed in
            // destroyItem, as PagerAdapter expects.
            View itemView = mLayoutInflater.inflate(R.layout.tutorial_page_layout, container, false);

            ImageView imageView = itemView.findViewById(R.id.tutorial_illustration);
            TextView tutorialMesage = itemView.findViewById(R.id.tutorial_message);

            // Any position outside 0 to 2 keeps the message text from the layout.
            switch (position) {
                case 0:
                    tutorialMesage.setText("Tutorial message 1");
                    break;
                case 1:
                    tutorialMesage.setText("Tutorial message 2");
                    break;
                case 2:
                    tutorialMesage.setText("Tutorial message 3");
                    break;
            }

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldAbort()) {
            return;
        }

        setContentView(R.layout.activity_tutorial);

        mViewPager = findViewById(R.id.view_pager);
        final TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(this);
        mViewPager.setAdapter(pagerAdapter);

        Button nextPage = findViewById(R.id.next_button);
        nextPage.setOnClickListener(v -> {
            // With 3 pages, pages 0 and 1 advance one page; on page 2 the check 2 < 2 fails, so
            // the activity finishes.
            if (this.mViewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
                this.mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            } else {
                finish();
            }
        });

    }
}
