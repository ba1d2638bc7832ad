/*
 * Shows the user's friends, incoming friend requests and outgoing friend requests as three tabs of
 * a ViewPager. Each tab is titled with its heading, plus the fragment's item count in brackets
 * when that count is not zero. updateTitle makes the adapter report a change so the tab strip
 * rebuilds those titles from the current counts. A banner ad is loaded at creation and is paused,
 * resumed and destroyed along with the activity.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseFirebaseActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.fragments.FriendsListFragment;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.fragments.IncomeFriendsRequestsFragment;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.fragments.OutcomeFriendsRequestsFragment;

public class FriendsListActivity extends BaseFirebaseActivity {
    AppBarLayout mAppBarLayout;
    Toolbar toolbar;
    ViewPager mViewPager;
    FragmentPagerAdapter mPagerAdapter;
    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        mAppBarLayout = findViewById(R.id.materialup_appbar);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar here because setSupportActionBar was called just
        // before; these calls depend on that order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The navigation arrow acts like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle("Friends");

        mViewPager = findViewById(R.id.viewpager);

        // Fragments are created once and kept in the array, so getItem always returns the same
        // instance for a position. After a recreation the pager reuses the fragments it restored,
        // and instantiateItem puts those in the array in place of the new ones.
        mPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            private final Fragment[] mFragments = new Fragment[]{
                    new FriendsListFragment(),
                    new IncomeFriendsRequestsFragment(),
                    new OutcomeFriendsRequestsFragment()
            };
            // The titles are indexed in step with mFragments, so position n names fragment n.
            private final String[] mFragmentNames = new String[]{
                    getString(R.string.heading_succeeded_friends),
                    getString(R.string.heading_income_friend_requests),
                    getString(R.string.heading_outcome_friend_requests)
            };

            @Override
            public Fragment getItem(int position) {
                return mFragments[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return mFragments[position] = (Fragment) super.instantiateItem(container, position);
            }

            @Override
            public int getCount() {
                return mFragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Each case reads the count from the fragment currently in the array, which after
                // instantiateItem is the one the pager shows. For example, an incoming-requests
                // fragment reporting 3 gives its heading followed by " (3)".
                int size;
                switch (position) {
                    case 0:
                        // The casts depend on the array order above; reordering mFragments without
                        // matching these cases makes the casts fail.
                        size = ((FriendsListFragment) mPagerAdapter.getItem(0)).getSize();
                        if (size == 0) {
                            return mFragmentNames[0];
                        } else {
                            return mFragmentNames[0] + " (" + String.valueOf(size) + ")";
                        }

                    case 1:
                        size = ((IncomeFriendsRequestsFragment) mPagerAdapter.getItem(1)).getSize();
                        if (size == 0) {
                            return mFragmentNames[1];
                        } else {
                            return mFragmentNames[1] + " (" + String.valueOf(size) + ")";
                        }
                    case 2:
                        size = ((OutcomeFriendsRequestsFragment) mPagerAdapter.getItem(2)).getSize();
                        if (size == 0) {
                            return mFragmentNames[2];
                        } else {
                            return mFragmentNames[2] + " (" + String.valueOf(size) + ")";
                        }
                }

                // Reached only for a position outside 0 to 2, which getCount of three keeps out of
                // normal paging.
                return "";
            }
        };
        mViewPager.setAdapter(mPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // Called after setAdapter, so the tabs are filled from this adapter's titles right away.
        tabLayout.setupWithViewPager(mViewPager);
        initAds();
    }

    @Override
    public void updateTitle() {
        // The TabLayout linked by setupWithViewPager listens for this change, so its tabs are
        // rebuilt and getPageTitle runs again with fresh counts.
        mPagerAdapter.notifyDataSetChanged();
    }

    public void initAds() {
        mAdView = findViewById(R.id.adViewFriends);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        // The ad is destroyed before super.onDestroy, just as onPause pauses it before the
        // activity itself pauses.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad resumes only after super.onResume, the reverse of the order used in onPause.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }
}
