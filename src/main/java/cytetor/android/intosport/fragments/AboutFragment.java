package cytetor.android.intosport.fragments;

/**
 * The about pages: one tab per child page of the about node, each served by the web API.
 */
public class AboutFragment extends TabbedFragment {
}
