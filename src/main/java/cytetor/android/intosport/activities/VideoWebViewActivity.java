/*
 * Hosts one content screen on its own, in the home layout's content frame. onCreate sets the title
 * from the override extra, resolves the node from the navigation-uri extra, asks the link manager
 * for that node's fragment and adds it. The link this activity reports is the link extra.
 */
package cytetor.android.intosport.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.NavigationNode;
import cytetor.android.intosport.helpers.TitleString;

/**
 * Shows one video page outside the home screen, as a playlist row opens it: the page of the
 * navigation_uri extra, at the context_link extra, titled by EXTRA_OVERRIDE_TITLE.
 */
public class VideoWebViewActivity extends IntosportActivity {
    public static final String EXTRA_OVERRIDE_TITLE = "EXTRA_OVERRIDE_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_OVERRIDE_TITLE);
        if (title != null) TitleString.set(this, title);

        // Only on a fresh start: after recreation the fragment manager restores the added
        // fragment, so adding it again would put a second copy in the frame.
        if (savedInstanceState == null) {
            NavigationNode node = NavigationNode.getFrom(this,
                    Uri.parse(intent.getStringExtra(NavigationNode.FRAGMENT_ARG_URI)));
            Fragment fragment = linkManager.getFragment(node);
            // getLink reads the intent extra, so the fragment's link argument matches the link the
            // activity reports.
            fragment.getArguments().putString(LinkManager.FRAGMENT_ARG_LINK, getLink());
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    public String getLink() {
        return getIntent().getStringExtra(LinkManager.EXTRA_LINK);
    }
}
