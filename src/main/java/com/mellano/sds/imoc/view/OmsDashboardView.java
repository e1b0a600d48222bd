/*
 * Shows a list of dashboard parameters with an issue panel for the selected one, and switches
 * between a progress view and the dashboard content. The hosting activity reports loading state
 * and triggers reloads through the listener interface, and it pushes new data in with
 * setDashboard, which rebuilds the views through updateViews and updateIssuePanel.
 * selectedParameterIndex is shared by the row click handler, the parameter adapter's highlighting
 * and enabled state, the issue panel and the graph launch. In landscape, while graphAutoOpen is
 * set and some parameter has a graph, the graph activity is started without user action. Choosing
 * the graph menu item or getting a non-OK result from that activity clears the flag, and only a
 * change to portrait sets it again.
 */
package com.mellano.sds.imoc.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellano.sds.imoc.DateFormatter;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.activity.ImocShowOmsGraphsActivity;
import com.mellano.sds.imoc.dto.OmsDashboard;
import com.mellano.sds.imoc.dto.OmsDashboardIssue;
import com.mellano.sds.imoc.dto.OmsDashboardIssueComment;
import com.mellano.sds.imoc.dto.OmsDashboardParameter;
import com.mellano.sds.imoc.view.row.ImageRowHolder;
import com.mellano.sds.imoc.view.row.TextImageHolder;

import java.util.ArrayList;
import java.util.List;

public class OmsDashboardView extends Fragment {
    /**
     * Passed to startActivityForResult in openGraph and matched in onActivityResult to pick out
     * the graph activity's result.
     */
    public final static int REQUEST_SHOW_OMS_GRAPHS = 1;

    /**
     * Contract the host activity must meet; onAttach casts the activity to it. isLoading decides
     * whether a reload is started, whether the refresh item is shown, whether graph data counts as
     * available and which container updateViews shows.
     */
    public interface OnFragmentInteractionListener {
        public boolean isLoading();
        public void reload();
    }

    public static OmsDashboardView newInstance() {
        return new OmsDashboardView();
    }

    View progressContainer;
    View dashboardContainer;
    TextView timeText;
    ListView parametersList;
    View issuesContainer;
    ListView issuesList;
    TextView nameText;
    
    /**
     * Tracks which container showDashboard last made visible, so a repeated call with the same
     * value does nothing.
     */
    boolean dashboardShown = false;
    /**
     * Allows the graph to open by itself in landscape; see onConfigurationChanged and
     * onActivityResult for how it is cleared and set again.
     */
    boolean graphAutoOpen = true;

    OnFragmentInteractionListener listener;
    
    /**
     * Position in dashboard.parameters of the highlighted row. It starts at 0 and is reset to 0
     * when a new list is too short for it.
     */
    int selectedParameterIndex;
    OmsDashboard dashboard;
    
    /**
     * Must run again whenever the layout is inflated (onCreateView and onConfigurationChanged),
     * because the fields would otherwise still point at views that were removed.
     */
    private void bindViews(View container) {
        progressContainer = container.findViewById(R.id.oms_dashboard_progress_container);
        dashboardContainer = container.findViewById(R.id.oms_dashboard_container);
        timeText = (TextView) container.findViewById(R.id.oms_dashboard_timeText);
        parametersList = (ListView) container.findViewById(R.id.oms_dashboard_parametersList);
        issuesContainer = container.findViewById(R.id.oms_dashboard_parameter_issues_container);
        issuesList = (ListView) container.findViewById(R.id.oms_dashboard_parameter_issuesList);
        nameText = (TextView) container.findViewById(R.id.oms_dashboard_parameter_nameText);

        // parameters_list_empty_view
        TextView emptyView = (TextView) container.findViewById(R.id.oms_dashboard_parameters_empty_view);
        // ListView shows this view whenever its adapter is null or empty, which covers both the
        // cleared state and a dashboard with no parameters.
        parametersList.setEmptyView(emptyView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the interface the host activity has to implement.
            throw new ClassCastException("Activity must implement OmsDashboardView.OnFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            // On a first start dashboardShown is still false, so this call returns at once and the
            // containers keep the visibility set in the layout.
            showDashboard(false);
        } else {
            dashboard = (OmsDashboard) savedInstanceState.getSerializable("mOmsDashboard");
            selectedParameterIndex = savedInstanceState.getInt("mSelectedParameterIndex");
            dashboardShown = savedInstanceState.getBoolean("mDashboardShown");
            // With animate false, updateViews always shows the content container. If no dashboard
            // was restored, onResume's loadIfMissing switches back to the progress view.
            updateViews(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones read in onActivityCreated. The dashboard object must therefore
        // be Serializable.
        outState.putSerializable("mOmsDashboard", dashboard);
        outState.putInt("mSelectedParameterIndex", selectedParameterIndex);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called, which add the
        // refresh and graph items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_oms_dashboard);
        // Runs before the landscape check. While a load is still running, hasGraphData returns
        // false, so the graph opens later from setDashboard instead.
        loadIfMissing();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (hasGraphData() && graphAutoOpen) {
                openGraph(false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is inflated again into the existing root view so that its resources are
        // resolved against the new configuration. bindViews then repoints every field at the new
        // views.
        LayoutInflater themedInflater = LayoutInflater.from(getActivity());
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViewsInLayout();
        View contentView = themedInflater.inflate(R.layout.oms_dashboard, container);
        bindViews(contentView);
        // The fresh layout no longer matches the old flag, so it is reset. This lets
        // updateViews(true) show the content again unless a load is in progress.
        dashboardShown = false;
        updateViews(true);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (graphAutoOpen && hasGraphData()) {
                openGraph(false);
            }
        }
        // Going back to portrait sets auto-open again after a manual or cancelled graph view, so
        // the next turn to landscape opens the graph once more.
        if (! graphAutoOpen && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            graphAutoOpen = true;
        }
    }

    /**
     * Acts only when no dashboard is held, and does not start a second reload while one is
     * running. It shows the progress view directly, without animation.
     */
    private void loadIfMissing() {
        if (null == dashboard) {
            if (! listener.isLoading()) {
                listener.reload();
            }
            progressContainer.setVisibility(View.VISIBLE);
            dashboardContainer.setVisibility(View.GONE);
            dashboardShown = false;
        }
    }
    
    /**
     * Passes only the parameters that have graphs, the name of the selected parameter (which may
     * not be one of them) and whether the menu started the call. Requires a non-null dashboard and
     * a selectedParameterIndex inside its parameters.
     */
    private void openGraph(boolean manualCall) {
        Intent intent = new Intent(getActivity(), ImocShowOmsGraphsActivity.class);
        intent.putExtra(ImocShowOmsGraphsActivity.ARG_OMS_PARAMETERS_LIST, collectGraphParameters());
        intent.putExtra(ImocShowOmsGraphsActivity.ARG_SELECTED_PARAMETER_NAME, dashboard.parameters.get(selectedParameterIndex).name);
        intent.putExtra(ImocShowOmsGraphsActivity.ARG_STARTED_FROM_MENU_PARAMETER, manualCall);
        startActivityForResult(intent, REQUEST_SHOW_OMS_GRAPHS);
    }

    /**
     * Returns false while loading, so data being replaced does not open the graph or show the
     * graph item. It returns true as soon as one parameter has a non-null graph.
     */
    private boolean hasGraphData() {
        if (listener.isLoading()) {
            return false;
        }

        if (null != dashboard && null != dashboard.parameters) {
            for (OmsDashboardParameter parameter : dashboard.parameters) {
                if (null != parameter.graph) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps list order. For example, parameters A (graph), B (none) and C (graph) give [A, C].
     */
    private ArrayList<OmsDashboardParameter> collectGraphParameters() {
        ArrayList<OmsDashboardParameter> result = new ArrayList<OmsDashboardParameter>();
        for (OmsDashboardParameter parameter : dashboard.parameters) {
            if (null != parameter.graph) {
                result.add(parameter);
            }
        }
        return result;
    }
    
    /**
     * selectedParameterIndex points at the same position in the new list after a reload, or at the
     * first parameter when the new list is shorter. A dashboard delivered while the fragment is not
     * attached is dropped; onResume loads it again.
     */
    public void setDashboard(OmsDashboard oms) {
        if (null == getActivity()) {
            return;
        }
        dashboard = oms;
        // Example: index 5 with a new list of 3 parameters becomes 0, while index 2 with 3
        // parameters stays 2. A null dashboard skips the check.
        if (null != oms && selectedParameterIndex >= oms.parameters.size()) {
            selectedParameterIndex = 0;
        }
        updateViews(true);
        // Makes onPrepareOptionsMenu run again, so the refresh and graph items follow the new data
        // and loading state.
        getActivity().invalidateOptionsMenu();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (hasGraphData() && graphAutoOpen) {
                openGraph(false);
            }
        }
    }

    void updateViews(boolean animate) {
        // Returns when no activity or view exists; the next onActivityCreated or
        // onConfigurationChanged call rebuilds the views from the stored dashboard.
        if (null == getActivity() || null == getView()) {
            return;
        }

        if (null == dashboard) {
            parametersList.setAdapter(null);
            timeText.setText("");
            issuesContainer.setVisibility(View.GONE);
        } else {
            parametersList.setAdapter(new ParameterListAdapter(dashboard.parameters));

            // Restyles the clicked row and the previous row in place instead of rebuilding the
            // adapter. The selected row is disabled through isEnabled, so clicking it again does
            // not reach this handler.
            parametersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    OmsDashboardParameter newParameter = (OmsDashboardParameter) adapterView.getAdapter().getItem(position);

                    ImageRowHolder holder = (ImageRowHolder) view.getTag();
                    // A row with no value keeps its status image, which matches what getView draws
                    // for the selected row.
                    if (newParameter.value != null) {
                        holder.subtitle.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.INVISIBLE);
                    }
                    view.setBackgroundColor(getResources().getColor(R.color.grey_bg));
                    holder.title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));

                    // The old row is restyled only if it is on screen; an off-screen row gets the
                    // unselected look from getView when it scrolls back.
                    if (selectedParameterIndex >= parametersList.getFirstVisiblePosition() && selectedParameterIndex <= parametersList.getLastVisiblePosition()) {
                        OmsDashboardParameter oldParameter = (OmsDashboardParameter) adapterView.getAdapter().getItem(selectedParameterIndex);

                        // getChildAt counts from the first visible row. For example, with first
                        // visible position 4 and selected index 6, the child is at 2.
                        View oldView = parametersList.getChildAt(selectedParameterIndex - parametersList.getFirstVisiblePosition());
                        ImageRowHolder oldViewHolder = (ImageRowHolder) oldView.getTag();
                        if (oldParameter.value != null) {
                            oldViewHolder.subtitle.setVisibility(View.INVISIBLE);
                            oldViewHolder.image.setVisibility(View.VISIBLE);
                        }
                        oldView.setBackgroundResource(R.drawable.list_item_bg_selector);
                        oldViewHolder.title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                    }

                    selectedParameterIndex = position;
                    updateIssuePanel();
                }
            });
            
            // DateFormatter formats the dashboard time and the result is prefixed with "Time: ".
            timeText.setText("Time: " + DateFormatter.getInstance().formatTime(dashboard.time));
            updateIssuePanel();
        }

        // animate true shows the content only when no load is running; false always shows it. Both
        // cases refresh the options menu.
        if (animate) {
            showDashboard(! listener.isLoading());
            getActivity().invalidateOptionsMenu();
        } else {
            showDashboard(true);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Requires a non-null dashboard and, unless it has no parameters, a selectedParameterIndex
     * inside them. No parameters or a null issue list hides the panel; an empty list shows the
     * panel with no rows.
     */
    void updateIssuePanel() {
        OmsDashboardParameter parameter = dashboard.parameters.isEmpty() ? null : dashboard.parameters.get(selectedParameterIndex);

        if (null == parameter || null == parameter.issues) {
            // Visibility is changed only when it differs, so repeated updates do not flicker the
            // panel.
            if (issuesContainer.getVisibility() == View.VISIBLE) {
                issuesContainer.setVisibility(View.GONE);
            }
        } else {
            nameText.setText(parameter.name);
            issuesList.setAdapter(new IssueListAdapter(parameter.issues));
            if (issuesContainer.getVisibility() == View.GONE) {
                issuesContainer.setVisibility(View.VISIBLE);
            }
        }

        // The menu is refreshed after every selection change as well as after data changes.
        getActivity().invalidateOptionsMenu();
    }

    void showDashboard(boolean animate) {
        if (dashboardShown == animate) {// no bug here - since dashboardShown is being set in this function, the code will either run for (true, false) or for (false, true).
            return;
        } else {
            dashboardShown = animate;
        }

        // true fades the progress view out and the content in, false does the reverse; visibility
        // is set right after the animations start.
        if (animate) {
            progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            dashboardContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            progressContainer.setVisibility(View.GONE);
            dashboardContainer.setVisibility(View.VISIBLE);
        } else {
            progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            dashboardContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            progressContainer.setVisibility(View.VISIBLE);
            dashboardContainer.setVisibility(View.GONE);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View contentView = inflater.inflate(R.layout.oms_dashboard, container, false);
        bindViews(contentView);

        return contentView;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.oms_dashboard_menu, menu);

        // Each title is wrapped in a span covering its whole length that applies the small text
        // appearance style.
        for (int i=0; i<menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            CharSequence title = item.getTitle();
            Spannable text = new SpannableString(title.toString());
            text.setSpan(new TextAppearanceSpan(getActivity(), R.style.ImocTextAppearance_Small), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(text);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh_oms_dashboard:
                // Starts a reload, shows the progress view and refreshes the menu; the refresh
                // item stays hidden while isLoading is true.
                listener.reload();
                showDashboard(false);
                getActivity().invalidateOptionsMenu();
                return true;

            case R.id.action_graph:
                // Opening the graph by hand turns off auto-open until the device returns to
                // portrait.
                graphAutoOpen = false;
                openGraph(true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenuItem = menu.findItem(R.id.action_refresh_oms_dashboard);
        if (null != refreshMenuItem) {
            refreshMenuItem.setVisible(! listener.isLoading());
        }

        MenuItem graphMenuItem = menu.findItem(R.id.action_graph);
        if (null != graphMenuItem) {
            graphMenuItem.setVisible(hasGraphData());
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHOW_OMS_GRAPHS) {
            // Because of &=, a non-OK result clears the flag and an OK result leaves it as it was;
            // this line never sets it to true.
            graphAutoOpen &= (resultCode == Activity.RESULT_OK);
        }
    }

    /**
     * Draws parameter rows with a severity level, a value bubble and highlighting for
     * selectedParameterIndex, reading that index at draw time.
     */
    class ParameterListAdapter extends ArrayAdapter<OmsDashboardParameter> {
        public ParameterListAdapter(List<OmsDashboardParameter> parameters) {
            super(getActivity(), 0, parameters);
        }

        // disable view change on selection and make return the parameter list as unclickable since already selected
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        public boolean isEnabled(int position)
        {
            return position != selectedParameterIndex;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            OmsDashboardParameter item = getItem(position);
            ImageRowHolder holder;
            if (null == convertView) {
                holder = new ImageRowHolder();
                // Inflated with a null parent, so the row layout's own root settings are used as
                // they stand.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.oms_dashboard_parameters_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.oms_dashboard_parameters_list_item_name);
                holder.subtitle = (TextView) convertView.findViewById(R.id.oms_dashboard_parameters_list_item_value);
                holder.image = (ImageView) convertView.findViewById(R.id.oms_dashboard_parameters_list_item_statusCircleImageView);

                convertView.setTag(holder);
            } else {
                holder = (ImageRowHolder) convertView.getTag();
            }

            // Maps severity to a drawable level: exact "Green" gives 1, any text starting with
            // "Yellow" or "Red" gives 2 or 3, and anything else gives 0. For example, "Red high"
            // gives 3, while "green" gives 0.
            int level = 0;
            if (item.severity.equals("Green")) {
                level = 1;
            } else if (item.severity.startsWith("Yellow")) {
                level = 2;
            } else if (item.severity.startsWith("Red")) {
                level = 3;
            }

            holder.title.setText(item.name);
            holder.subtitle.setText(item.value);
            // The same level drives the value bubble's background and the status circle.
            holder.subtitle.getBackground().setLevel(level);
            holder.image.getDrawable().setLevel(level);
            
            // mark current parameter
            if (position == selectedParameterIndex) {
                if (item.value != null) {
                    holder.image.setVisibility(View.INVISIBLE);
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.subtitle.setVisibility(View.INVISIBLE);
                }
                convertView.setBackgroundColor(getResources().getColor(R.color.grey_bg));
                holder.title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            } else {
                // Every branch sets visibility, background and typeface, because a recycled
                // convertView may still carry the selected styling.
                holder.image.setVisibility(View.VISIBLE);
                holder.subtitle.setVisibility(View.INVISIBLE);
                convertView.setBackgroundResource(R.drawable.list_item_bg_selector);
                holder.title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            }

            return convertView;
        }
    }

    /**
     * Draws issue rows for the selected parameter: formatted time, a severity icon level and all
     * comment descriptions.
     */
    class IssueListAdapter extends ArrayAdapter<OmsDashboardIssue> {
        public IssueListAdapter(List<OmsDashboardIssue> issues) {
            super(getActivity(), 0, issues);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            OmsDashboardIssue item = getItem(position);
            TextImageHolder holder;
            if (null == convertView) {
                holder = new TextImageHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.oms_dashboard_parameter_issues_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.oms_dashboard_parameter_issues_list_item_timeText);
                holder.icon = (ImageView) convertView.findViewById(R.id.oms_dashboard_parameter_issues_list_item_severityImage);
                holder.subtitle = (TextView) convertView.findViewById(R.id.oms_dashboard_parameter_issues_list_item_commentsText);
                convertView.setTag(holder);
            } else {
                holder = (TextImageHolder) convertView.getTag();
            }

            // Same severity-to-level mapping as in ParameterListAdapter.
            int level = 0;
            if (item.severity.equals("Green")) {
                level = 1;
            } else if (item.severity.startsWith("Yellow")) {
                level = 2;
            } else if (item.severity.startsWith("Red")) {
                level = 3;
            }

            holder.title.setText(DateFormatter.getInstance().formatDateTime(item.time));
            holder.icon.setImageLevel(level);

            // Descriptions are joined with newlines in list order; an issue with no comments gets
            // empty text.
            ArrayList<String> allComments = new ArrayList<String>();
            for (OmsDashboardIssueComment comment : item.comments) {
                allComments.add(comment.description);
            }
            holder.subtitle.setText(TextUtils.join("\n", allComments));

            return convertView;
        }
    }
}
