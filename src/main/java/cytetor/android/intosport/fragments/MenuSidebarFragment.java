/*
 * Builds the side navigation menu and keeps one option marked as the current root section.
 * onCreateView fills the header with the name and email from UserManager, then inflates one option
 * for each child of the navigation root and tags each option view with its NavigationNode.
 * onActivityCreated runs after the view exists; it marks the option whose link matches the
 * LinkManager's stored root link and subscribes to root link changes. Tapping an option stores
 * that node's link as the new root and broadcasts the node, and the change listener moves the
 * selected state. The user bar opens settings, and a logout result from there signs the user out
 * and restarts at the login screen.
 */
package cytetor.android.intosport.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cytetor.android.intosport.R;
import cytetor.android.intosport.activities.LogInMenuActivity;
import cytetor.android.intosport.activities.SettingsActivity;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.NavigationNode;
import cytetor.android.intosport.helpers.UserManager;

public class MenuSidebarFragment extends Fragment implements View.OnClickListener, LinkManager.OnRootLinkChangeListener
{
    private static final String TAG = "MenuSidebarFragment";

    /**
     * Holds the option views so onRootLinkChanged can restyle them; it is assigned in onCreateView
     * and stays null before that.
     */
    ViewGroup menu_options;
    /**
     * Created in onActivityCreated, so onClick relies on the activity having been created before
     * any option is tapped.
     */
    LinkManager link_manager;


    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        link_manager = new LinkManager(activity);

        String root_link = link_manager.getRootLink();
        // Finds the options container through the activity's view hierarchy, which by this point
        // holds the options inflated in onCreateView.
        ViewGroup menu_options = (ViewGroup) activity.findViewById(R.id.menu_options);
        final int i_max = menu_options.getChildCount();
        for(int i = 0; i < i_max; i++)
        {
            final View option = menu_options.getChildAt(i);
            // Each option's tag is the NavigationNode set in onCreateView, and the loop stops at
            // the first match, so at most one option starts out selected.
            if(root_link.equals(((NavigationNode) option.getTag()).getLink()))
            {
                option.setSelected(true);
                break;
            }
        }

        // add listener to update current colour
        link_manager.registerRootLinkChangeListener(this);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_menu_sidebar, container, false);

        // The header labels show whatever name and email UserManager returns for the current
        // context.
        final UserManager userManager = new UserManager(rootView.getContext());
        final TextView userNameLabel = (TextView) rootView.findViewById(R.id.user_name_label);
        final TextView userEmailLabel = (TextView) rootView.findViewById(R.id.user_email_label);
        final View userTopBar = rootView.findViewById(R.id.user_top_bar);

        userNameLabel.setText(userManager.getName());
        userEmailLabel.setText(userManager.getEmail());
        userTopBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                final Activity fragmentActivity = getActivity();
                final Intent intent = new Intent(fragmentActivity, SettingsActivity.class);
                // Request code 0 is not checked when the result comes back; onActivityResult
                // branches on the result code alone.
                startActivityForResult(intent, 0);
            }
        });

        // reset UI elements
        menu_options = (ViewGroup) rootView.findViewById(R.id.menu_options);
        // Removes whatever children the layout already had, so the container ends up with exactly
        // one option per child of the navigation root.
        menu_options.removeAllViews();
        final NavigationNode roots = NavigationNode.getFrom(rootView.getContext(), NavigationNode.ROOT_URI);
        // If the root cannot be loaded, the menu stays empty and only an error is logged.
        if(roots == null)
            Log.e(TAG, "Unable to load NavigationNode root!");
        else
        {
            for(int i = 0; i < roots.getChildCount(); i++)
            {
                final NavigationNode item = roots.getChild(i);
                final String item_name = item.getLinkTitle();

                final View option_view = inflater.inflate(R.layout.common_side_menu_option, menu_options, false);
                // onClick, onActivityCreated and onRootLinkChanged read this node tag back to
                // match an option to its link.
                option_view.setTag(item);
                option_view.setOnClickListener(this);

                // set dynamic fields
                final ImageView option_icon = (ImageView) option_view.findViewById(R.id.option_icon);
                final TextView option_label = (TextView) option_view.findViewById(R.id.option_label);
                option_label.setText(item_name);
                // The node draws its own icon into the option's image view.
                item.setImage(option_icon);

                // done
                menu_options.addView(option_view);
            }
        }

        return rootView;
    }


    @Override
    public void onClick(final View option_view)
    {
        final NavigationNode node = (NavigationNode) option_view.getTag();
        // The link is saved as the root first, then the node is broadcast as the new current link.
        link_manager.setRootLink(node.getLink());
        link_manager.broadcastNewCurrentLink(node);
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch(resultCode)
        {
            // log out requested from the settings screen
            case SettingsActivity.RETCODE_LOGOUT:
            {
                final Activity fragmentActivity = getActivity();
                final UserManager userManager = new UserManager(fragmentActivity);

                userManager.logOut();

                // relaunch application since we're logging out
                final Intent intent = new Intent(fragmentActivity, LogInMenuActivity.class);
                // CLEAR_TOP with NEW_TASK launches the login screen with the activities above it
                // cleared; finishing this activity afterwards leaves the login screen in front.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // Fade animations replace the default transition for the switch to the login
                // screen.
                fragmentActivity.overridePendingTransition(R.anim.long_fade_in, R.anim.long_fade_out);
                fragmentActivity.finish();
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onRootLinkChanged(final String new_root_link)
    {
        // menu_options is null until onCreateView has run, so a change that arrives earlier is
        // ignored.
        if(menu_options != null)
        {
            // update selected element
            final int i_max = menu_options.getChildCount();
            for(int i = 0; i < i_max; i++)
            {
                final View option = menu_options.getChildAt(i);
                final NavigationNode option_link = (NavigationNode) option.getTag();
                // Every option is either set or cleared, so only options whose link equals the new
                // root stay selected; options without a node tag are always cleared.
                option.setSelected(option_link != null && option_link.getLink().equals(new_root_link));
            }
        }
    }
}
