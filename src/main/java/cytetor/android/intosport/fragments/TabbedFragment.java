/*
 * Shows the children of a navigation node as swipeable pages under a bar of tabs. onCreateView
 * inflates one tab per child, with the child's index as its tag, and hands the children to
 * SectionsPagerAdapter, which asks LinkManager for each page's fragment. Tapping a tab and swiping
 * a page both lead to setSelectedTab, which moves a highlight view under the tab's label by
 * changing its layout margins. onPause saves the selected index, and a one-shot layout listener
 * restores it, because tab positions are only known after layout.
 */
package cytetor.android.intosport.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.NavigationNode;

import java.util.ArrayList;

public class TabbedFragment extends IntosportFragment implements View.OnClickListener {

    private static final String TAG = "TabbedFragment";

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    ViewGroup tab_bar;
    ArrayList<View> tabs;
    String link;
    View tab_highlight;
    /**
     * Index of the tab to select once the bar is laid out; set in onPause and kept on the fragment
     * across view recreation.
     */
    int savedTabIndex = 0;
    /**
     * Null means the highlight has not been placed yet, so the next setSelectedTab jumps to the
     * tab without animating.
     */
    View selected_tab = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tabbed, container, false);

        LinkManager linkManager = new LinkManager(container.getContext());

        // Requires an arguments bundle; getArguments() returning null would throw here.
        link = getArguments().getString("link");
        NavigationNode node = getEntryNode();

        tab_bar = (ViewGroup)v.findViewById(R.id.tab_bar);
        tab_highlight = v.findViewById(R.id.tab_highlight);
        // The size passed to the list is only its initial capacity; the list starts empty and the
        // loop fills it.
        tabs = new ArrayList<View>(node.getChildCount());
        // A tab of an earlier view is no start for the highlight of this one.
        selected_tab = null;
        ArrayList<NavigationNode> tab_links = new ArrayList<NavigationNode>(node.getChildCount());

        // Clears the bar so it holds exactly one tab per child of the node.
        tab_bar.removeAllViews();
        for (int i = 0; i < node.getChildCount(); i++) {
            NavigationNode item = node.getChild(i);
            String tab_title = item.getLinkTitle();

            View tab = inflater.inflate(R.layout.common_tab, tab_bar, false);
            tab.setOnClickListener(this);
            tabs.add(tab);

            TextView tab_label = (TextView)tab.findViewById(R.id.tab_label);
            tab_label.setText(tab_title);

            // The position is stored as the tag and read back in onClick to choose the pager page.
            tab.setTag(i);
            tab_links.add(item);

            tab_bar.addView(tab);
        }

        // Stays hidden until the first layout pass, when real tab positions exist and the margins
        // can be computed.
        tab_highlight.setVisibility(View.INVISIBLE);
        tab_bar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before layout every view reports zero bounds, so the saved tab can only be
                // highlighted here.
                setSelectedTab(tabs.get(savedTabIndex));
                tab_highlight.setVisibility(View.VISIBLE);
                // The listener removes itself so this runs once; removeOnGlobalLayoutListener
                // exists from API 16, and older releases only have removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    removeLayoutListener_API16(tab_bar);
                }
                else {
                    removeLayoutListener_preAPI16(tab_bar);
                }
            }
            void removeLayoutListener_preAPI16(View view) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            void removeLayoutListener_API16(View view) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mSectionsPagerAdapter = new SectionsPagerAdapter(this.getChildFragmentManager(), linkManager, tab_links.toArray(new NavigationNode[tab_links.size()]));

        mViewPager = (ViewPager) v.findViewById(R.id.pager);

        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps the tab bar in step when the user swipes between pages.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelectedTab(tabs.get(position));
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tabs != null) {
            // Saves the first selected tab; if none is selected, savedTabIndex keeps its earlier
            // value.
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).isSelected()) {
                    savedTabIndex = i;
                    return;
                }
            }
        }
    }

    void setSelectedTab(View v) {
        ViewGroup vg = (ViewGroup)v;
        View label = vg.getChildAt(0);
        // re-calc margins of tab highlight
        final int new_left = v.getLeft() + label.getLeft();
        // Right margin is the space right of the tab plus the gap after the label; with a bar 600
        // wide, a tab from 200 to 400 and a label ending at 160, it is 200 + 40 = 240, so the
        // highlight spans x 240 to 360.
        final int new_right = tab_bar.getWidth() - v.getRight() + (v.getWidth() - label.getRight());

        // On the first call there is nothing to animate from, so the margins are applied directly.
        if (selected_tab == null) {
            // set initial highlight margins
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)tab_highlight.getLayoutParams();
            p.leftMargin = new_left;
            p.rightMargin = new_right;
            tab_highlight.setLayoutParams(p);
        }
        else {
            selected_tab.setSelected(false);
            // animate movement of highlight by changing layout margins over time
            final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)tab_highlight.getLayoutParams();
            final int start_left = p.leftMargin;
            final int start_right = p.rightMargin;
            // Offsets are the distances each margin must travel; moving left from 40 to 240 gives
            // 200.
            final int offset_left = new_left - start_left;
            final int offset_right = new_right - start_right;
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float ratio, Transformation t) {
                    // The ratio runs from 0 to 1, shaped by the DecelerateInterpolator; with a
                    // straight ratio of 0.5 the example left margin would be 40 + 100 = 140.
                    p.leftMargin = start_left + (int)(offset_left * ratio);
                    p.rightMargin = start_right + (int)(offset_right *ratio);
                    tab_highlight.setLayoutParams(p);
                }
            };
            anim.setDuration(200);
            anim.setInterpolator(new DecelerateInterpolator());
            // The animation runs on tab_bar, and its applyTransformation callbacks are what move
            // the highlight's margins over 200 ms.
            tab_bar.startAnimation(anim);
        }

        // set current tab
        v.setSelected(true);
        // Kept so the next call can deselect this tab and animate from its current margins.
        selected_tab = v;
    }

    @Override
    public void onClick(View v) {
        setSelectedTab(v);
        // The tag is the Integer index set in onCreateView.
        int i = (int)v.getTag();
        // When the page changes, ViewPager also reports it to the onPageSelected listener, which
        // calls setSelectedTab for this tab again.
        mViewPager.setCurrentItem(i);
    }

    @Override
    public void initActionBar(ActionBar actionBar, MenuInflater menuInflater, Menu menu) {
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_menu);
        // Inflates an empty menu, so this screen adds no action items.
        menuInflater.inflate(R.menu.empty, menu);
    }

    @Override
    public boolean isTopLevel() {
        return true;
    }

    /**
     * Maps each pager position to the fragment that LinkManager gives for the node at that index.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        NavigationNode[] links;
        LinkManager link_manager;

        public SectionsPagerAdapter(FragmentManager fm, LinkManager link_manager, NavigationNode[] links) {
            super(fm);
            this.link_manager = link_manager;
            this.links = links;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside the array give null instead of throwing.
            if (position >=0 && position < links.length) {
                // getItem is called to instantiate the fragment for the given page.
                // Return the fragment for the tab at this position
                return link_manager.getFragment(links[position]);
            }
            else {
                return null;
            }
        }

        @Override
        public int getCount() {
            // one page per tab
            return links.length;
        }
    }

}
