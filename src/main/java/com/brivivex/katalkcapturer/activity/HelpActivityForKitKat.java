/*
 * Walks the user through the help pages in a ViewPager, with indicator squares and previous/next
 * buttons. The adapter makes one TextView per entry in PAGES. The page-change listener repaints
 * the squares and the previous button, and next on the last page finishes. The finish override
 * clears the first-run flag on every path that goes through finish().
 */
package com.brivivex.katalkcapturer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.settings.activity.FAQactivity;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import butterknife.ButterKnife;

/**
 * The help pages shown on the first run; leaving them ends the first run.
 */
public class HelpActivityForKitKat extends AppCompatActivity {
    /**
     * Sets the order and number of pages; showPage paints exactly three squares, so a fourth page
     * would light none of them.
     */
    private static final int[] PAGES = {R.string.help_page_1, R.string.help_page_2, R.string.help_page_3};

    /**
     * These view fields are read straight after ButterKnife.bind, so they must be filled by that
     * call.
     */
    ViewPager mViewPager;
    Button mFAQButton;
    ImageButton mNextButton;
    ImageButton mPrevButton;
    View mFirstSqure;
    View mSecondSqure;
    View mThirdSqure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ButterKnife.bind(this);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page view itself as its key, so a view matches only
                // its own key.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                TextView page = new TextView(HelpActivityForKitKat.this);
                page.setText(PAGES[position]);
                // Every page added here is removed again in destroyItem when the pager drops it.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Fires only when the page changes, which is why onCreate paints the first page
                // itself.
                showPage(position);
            }
        });
        // On page 0 the button is hidden; even so, setCurrentItem(-1) would just stay on the first
        // page.
        mPrevButton.setOnClickListener(v -> mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1));
        mNextButton.setOnClickListener(v -> {
            // With three pages, pressing next on index 2 finishes the screen instead of moving
            // forward.
            if (mViewPager.getCurrentItem() == PAGES.length - 1) {
                finish();
            } else {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });
        mFAQButton.setOnClickListener(v -> startActivity(new Intent(this, FAQactivity.class)));
        // The listener does not fire for the starting page, so the indicator is painted here once.
        showPage(0);
    }

    private void showPage(int position) {
        View[] squares = {mFirstSqure, mSecondSqure, mThirdSqure};
        for (int i = 0; i < squares.length; i++) {
            squares[i].setBackgroundResource(i == position ? R.color.page_current : R.color.page_other);
        }
        // INVISIBLE rather than GONE keeps the button's space, so the other controls do not shift
        // when it appears.
        mPrevButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void finish() {
        // The flag is cleared before super.finish, so leaving by any route through finish ends the
        // first run.
        KatalkMoleSettings.setEnable(this, "Is fisrt running", false);
        super.finish();
    }
}
