/*
 * Drives the OMS dashboard screen of ImocMainActivity under Robolectric against the gateway from
 * GatewayTestBase. Tests edit the gateway's parsed data before a load or refresh, so the next
 * request returns the changed dashboard. Each test builds the activity through dashboard(), which
 * adds an account with the given token and provisions only the dashboard component. It then waits
 * in loaded() until isLoading turns false before reading any views. Small helpers read text,
 * visibility, list rows and options-menu state from the view tree, and rotate() pushes a new
 * orientation into a controller.
 */
package com.mellano.sds.imoc.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mellano.sds.imoc.GatewayTestBase;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.activity.ImocMainActivity;
import com.mellano.sds.imoc.activity.ImocShowOmsGraphsActivity;
import com.mellano.sds.imoc.task.OmsDashboardFragment;
import com.mellano.sds.imoc.view.row.ImageRowHolder;
import com.mellano.sds.imoc.view.row.TextImageHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.a.b_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class OmsDashboardTest extends GatewayTestBase {

    /**
     * Returns an unstarted controller, so each test picks its own lifecycle steps. The account is
     * added before the activity is built, so it already exists when create runs. The extra names
     * the dashboard as the only provisioned component.
     */
    private ActivityController<ImocMainActivity> dashboard(String token) {
        addAccount("jsmith01", token);
        Intent intent = new Intent(app, ImocMainActivity.class)
                .putExtra(ImocMainActivity.PROVISIONED_COMPONENTS_EXTRA, new String[] {"iMOC_OMSDashboard"});
        return Robolectric.buildActivity(ImocMainActivity.class, intent);
    }

    /**
     * Takes the activity from the controller and returns it only once waitFor sees isLoading
     * false. Callers pass a controller that has already been set up or made visible.
     */
    private ImocMainActivity loaded(ActivityController<ImocMainActivity> controller) throws Exception {
        final ImocMainActivity main = controller.get();
        waitFor(() -> !main.isLoading());
        return main;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The cast means an id that is not a TextView fails with ClassCastException, and an id missing
     * from the tree fails with NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The holder comes from the tag of the list child at that index, so position counts the rows
     * currently laid out, not adapter positions; in a scrolled list the two differ.
     */
    private static ImageRowHolder row(ImocMainActivity main, int position) {
        return (ImageRowHolder) parameters(main).getChildAt(position).getTag();
    }

    private static ListView parameters(ImocMainActivity main) {
        return (ListView) main.findViewById(R.id.oms_dashboard_parametersList);
    }

    /**
     * performItemClick passes the same number as both position and row id, so the click listener
     * sees one value for each.
     */
    private static void tap(ImocMainActivity main, int position) {
        ListView list = parameters(main);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static boolean shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both give false.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The menu is re-prepared through onPreparePanel before reading, so the item's visibility
     * reflects the activity's current state rather than its state when the menu was first built.
     * An id absent from the menu makes findItem return null and the call throw.
     */
    private static boolean menuShows(Activity activity, int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id).isVisible();
    }

    /**
     * Qualifiers are set first so the resources' configuration already carries the new orientation
     * when it reaches configurationChange. In the other order, the activity would receive the old
     * configuration.
     */
    private static void rotate(ActivityController<?> controller, String qualifier) {
        RuntimeEnvironment.setQualifiers(qualifier);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    @Test
    public void dashboardShowsProgressThenTimeSeveritiesAndFirstParameterIssues() throws Exception {
        // The lifecycle is stepped by hand and stops short of visible(), so the progress state can
        // be checked before the load is awaited.
        ActivityController<ImocMainActivity> controller = dashboard("tok-jsmith01").create().start().postCreate(null).resume();
        ImocMainActivity main = controller.get();
        assertTrue(shown(main, R.id.oms_dashboard_progress_container));
        assertFalse(shown(main, R.id.oms_dashboard_container));
        // visible() attaches the window; only then does loaded() wait for the load to end.
        main = loaded(controller.visible());

        assertTrue(shown(main, R.id.oms_dashboard_container));
        assertFalse(shown(main, R.id.oms_dashboard_progress_container));
        assertEquals("Time: 10:00AM, CST", text(main, R.id.oms_dashboard_timeText));
        // The four drawable levels are read in list order and compared as one array, so rows in a
        // different order fail even if every level is present.
        int[] levels = new int[4];
        for (int i = 0; i < 4; i++) {
            levels[i] = row(main, i).image.getDrawable().getLevel();
        }
        assertArrayEquals(new int[] {2, 1, 3, 0}, levels);
        assertEquals("Order fallout rate", row(main, 0).title.getText().toString());
        assertEquals("4.2%", row(main, 0).subtitle.getText().toString());

        assertTrue(shown(main, R.id.oms_dashboard_parameter_issues_container));
        assertEquals("Order fallout rate", text(main, R.id.oms_dashboard_parameter_nameText));
        ListView issues = (ListView) main.findViewById(R.id.oms_dashboard_parameter_issuesList);
        // The issues list for the first row has two entries. Their views are built straight from
        // the adapter with a null convertView, so the checks do not depend on what the ListView
        // has laid out.
        assertEquals(2, issues.getAdapter().getCount());
        TextImageHolder first = (TextImageHolder) issues.getAdapter().getView(0, null, issues).getTag();
        assertEquals("15 DEC @ 8:40AM, CST", first.title.getText().toString());
        assertEquals(2, first.icon.getDrawable().getLevel());
        // The subtitle joins two lines with a newline and is asserted as a single string.
        assertEquals("Fallout above 4% since 08:30\nProvisioning team investigating", first.subtitle.getText().toString());
        TextImageHolder second = (TextImageHolder) issues.getAdapter().getView(1, null, issues).getTag();
        assertEquals(1, second.icon.getDrawable().getLevel());
    }

    @Test
    public void tappedParameterIsSelectedAndShowsItsIssuesOrNoPanel() throws Exception {
        // setup() runs create, start, postCreate, resume and visible in one call.
        ImocMainActivity main = loaded(dashboard("tok-jsmith01").setup());
        // The first row starts selected, with its subtitle visible.
        assertEquals(View.VISIBLE, row(main, 0).subtitle.getVisibility());

        // After row 1 is tapped, it shows its subtitle and hides its image with INVISIBLE, which
        // keeps its space, while row 0 swaps back. Row 1 has no issues, so the panel still shows,
        // with an empty list.
        tap(main, 1);
        assertEquals(View.VISIBLE, row(main, 1).subtitle.getVisibility());
        assertEquals(View.INVISIBLE, row(main, 1).image.getVisibility());
        assertEquals(View.INVISIBLE, row(main, 0).subtitle.getVisibility());
        assertEquals(View.VISIBLE, row(main, 0).image.getVisibility());
        assertTrue(shown(main, R.id.oms_dashboard_parameter_issues_container));
        assertEquals("Orders per hour", text(main, R.id.oms_dashboard_parameter_nameText));
        assertEquals(0, ((ListView) main.findViewById(R.id.oms_dashboard_parameter_issuesList)).getAdapter().getCount());

        // Tapping row 2 hides the whole issues panel instead of showing an empty list as row 1
        // did.
        tap(main, 2);
        assertFalse(shown(main, R.id.oms_dashboard_parameter_issues_container));
    }

    @Test
    public void refreshHidesMenuWhileLoadingAndSignsInAgainAfterExpiredSession() throws Exception {
        ImocMainActivity main = loaded(dashboard("tok-jsmith01").setup());
        assertTrue(menuShows(main, R.id.action_graph));
        assertTrue(menuShows(main, R.id.action_refresh_oms_dashboard));

        // The data is edited before the refresh so the reload sees a new time and no graph on any
        // parameter.
        gateway.data.getAsJsonObject("dashboard").addProperty("time", "2026-12-15T11:30:00 -0600");
        for (JsonElement parameter : gateway.data.getAsJsonObject("dashboard").getAsJsonArray("parameters")) {
            parameter.getAsJsonObject().remove("graph");
        }
        // Clearing sessions makes every session-checked request answer 401, so the refresh must
        // sign in again before the new time can appear.
        gateway.expireSessions();
        shadowOf(main).clickMenuItem(R.id.action_refresh_oms_dashboard);
        // These checks run right after the click, with no waiting: the load is in flight, progress
        // shows, and both the refresh and graph items are hidden.
        assertTrue(main.isLoading());
        assertTrue(shown(main, R.id.oms_dashboard_progress_container));
        assertFalse(menuShows(main, R.id.action_refresh_oms_dashboard));
        assertFalse(menuShows(main, R.id.action_graph));

        waitFor(() -> !main.isLoading());
        assertEquals("Time: 11:30AM, CST", text(main, R.id.oms_dashboard_timeText));
        assertTrue(shown(main, R.id.oms_dashboard_container));
        assertTrue(menuShows(main, R.id.action_refresh_oms_dashboard));
        // The graph item stays hidden after the reload because no parameter has a graph any more.
        assertFalse(menuShows(main, R.id.action_graph));
    }

    @Test
    public void loadStartedBeforeTheScreenIsLeftSignsInAgainAndEnds() throws Exception {
        // Background runnables are collected instead of run, so the load's work is held until the
        // activity has been destroyed.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<ImocMainActivity> controller = dashboard("tok-jsmith01").setup();
        // The fragment is looked up before the activity goes away, so its state can still be read
        // afterwards.
        OmsDashboardFragment worker = (OmsDashboardFragment) controller.get().getFragmentManager()
                .findFragmentByTag("GET_OMS_DASHBOARD_TASK_FRAGMENT");
        controller.pause().stop().destroy();
        // The first queued task runs only after destroy, and the main looper is then idled so its
        // completion callbacks are delivered. The worker must end up not loading even with no
        // activity attached.
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(worker.isLoading());
    }

    @Test
    public void reloadWithFewerOrNoParametersShowsFirstOrEmptyView() throws Exception {
        final ImocMainActivity main = loaded(dashboard("tok-jsmith01").setup());
        // Row 3 is selected before the data shrinks, so the reload has to drop a selection that no
        // longer exists.
        tap(main, 3);
        JsonArray parameters = gateway.data.getAsJsonObject("dashboard").getAsJsonArray("parameters");
        // Only the first parameter is kept, so after the refresh the issues panel names that one.
        while (parameters.size() > 1) {
            parameters.remove(1);
        }
        shadowOf(main).clickMenuItem(R.id.action_refresh_oms_dashboard);
        waitFor(() -> !main.isLoading());
        assertEquals("Order fallout rate", text(main, R.id.oms_dashboard_parameter_nameText));

        // Removing the last parameter leaves an empty array, which brings up the empty view and
        // hides the issues panel.
        parameters.remove(0);
        shadowOf(main).clickMenuItem(R.id.action_refresh_oms_dashboard);
        waitFor(() -> !main.isLoading());
        assertTrue(shown(main, R.id.oms_dashboard_parameters_empty_view));
        assertFalse(shown(main, R.id.oms_dashboard_parameter_issues_container));
    }

    @Test
    public void failedLoadShowsEmptyView() throws Exception {
        // With this token, the load still ends with the container shown, but the empty view
        // replaces the list and the graph item stays hidden.
        ImocMainActivity main = loaded(dashboard("stale-token").setup());

        assertTrue(shown(main, R.id.oms_dashboard_container));
        assertTrue(shown(main, R.id.oms_dashboard_parameters_empty_view));
        assertFalse(shown(main, R.id.oms_dashboard_parametersList));
        assertFalse(menuShows(main, R.id.action_graph));
    }

    @Test
    public void graphMenuOpensLandscapePagesAtSelectedParameterAndPortraitClosesThem() throws Exception {
        // Before the activity loads, parameter 2 gets a copy of parameter 1's graph, relabelled
        // and with the line at index 3 removed. deepCopy leaves parameter 1's own graph unchanged.
        JsonArray parameters = gateway.data.getAsJsonObject("dashboard").getAsJsonArray("parameters");
        JsonObject lowOnly = parameters.get(1).getAsJsonObject().getAsJsonObject("graph").deepCopy();
        lowOnly.addProperty("label", "Low only");
        lowOnly.getAsJsonArray("lines").remove(3);
        parameters.get(2).getAsJsonObject().add("graph", lowOnly);
        ImocMainActivity main = loaded(dashboard("tok-jsmith01").setup());
        // Row 1 is selected before the graph item is chosen, so the pager is expected to open at
        // page 1.
        tap(main, 1);
        shadowOf(main).clickMenuItem(R.id.action_graph);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImocShowOmsGraphsActivity.class.getName(), started.intent.getComponent().getClassName());

        // The graphs activity is built here from the captured intent, because Robolectric only
        // records started activities and does not launch them.
        ActivityController<ImocShowOmsGraphsActivity> graphs = Robolectric.buildActivity(ImocShowOmsGraphsActivity.class, started.intent).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, graphs.get().getRequestedOrientation());
        ViewPager pager = (ViewPager) graphs.get().findViewById(R.id.oms_graphs_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        Map<String, String> labels = new HashMap<>();
        // Only pages the pager has created as children are visited. Each value is built as
        // today/last week, with the variance text appended only when both the variance icon and
        // its text are visible.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            assertTrue(((ViewGroup) page.findViewById(R.id.oms_graph_container)).getChildAt(0) instanceof b_2);
            boolean variance = shown(page, R.id.oms_graph_variance_label_icon) && shown(page, R.id.oms_graph_variance_label_text);
            labels.put(text(page, R.id.oms_graph_name), text(page, R.id.oms_graph_today_label) + "/"
                    + text(page, R.id.oms_graph_last_week_label) + (variance ? "/" + text(page, R.id.oms_graph_variance_label_text) : ""));
        }
        assertEquals("Today/Last week", labels.get("Fallout rate (%)"));
        assertEquals("Today/Last week/Variance", labels.get("Orders per hour"));
        assertEquals("Today/Last week", labels.get("Low only"));

        // Rotating to portrait must finish the graphs activity and set RESULT_OK.
        rotate(graphs, "+port");
        assertTrue(graphs.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(graphs.get()).getResultCode());
    }

    /**
     * NATIVE graphics mode makes drawing produce real pixels, which the bitmap count below relies
     * on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void todayLineIsDrawnInItsLabelsColour() throws Exception {
        // Every line of the first parameter's graph except the one with id "today" gets an empty
        // points array, so only that line has anything to draw.
        for (JsonElement line : gateway.data.getAsJsonObject("dashboard").getAsJsonArray("parameters").get(0)
                .getAsJsonObject().getAsJsonObject("graph").getAsJsonArray("lines")) {
            if (!line.getAsJsonObject().get("id").getAsString().equals("today")) {
                line.getAsJsonObject().add("points", new JsonArray());
            }
        }
        ImocMainActivity main = loaded(dashboard("tok-jsmith01").setup());
        shadowOf(main).clickMenuItem(R.id.action_graph);
        ImocShowOmsGraphsActivity graphs = Robolectric.buildActivity(ImocShowOmsGraphsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ViewPager pager = (ViewPager) graphs.findViewById(R.id.oms_graphs_pager);
        // page stays null if no child carries that name, and the lookup below would then throw
        // NullPointerException.
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.oms_graph_name).equals("Fallout rate (%)")) {
                page = pager.getChildAt(i);
            }
        }
        View chart = ((ViewGroup) page.findViewById(R.id.oms_graph_container)).getChildAt(0);
        // The chart must already be laid out with a nonzero size, since createBitmap throws
        // IllegalArgumentException for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int today = ((TextView) page.findViewById(R.id.oms_graph_today_label)).getCurrentTextColor();
        int lastWeek = ((TextView) page.findViewById(R.id.oms_graph_last_week_label)).getCurrentTextColor();
        // Pixels are counted by exact ARGB equality, so blended edge pixels do not count. The test
        // needs at least one exact match in the today colour and none in the last-week colour.
        int todayPixels = 0, lastWeekPixels = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                todayPixels += bitmap.getPixel(x, y) == today ? 1 : 0;
                lastWeekPixels += bitmap.getPixel(x, y) == lastWeek ? 1 : 0;
            }
        }
        assertTrue(todayPixels > 0);
        assertEquals(0, lastWeekPixels);
    }

    @Test
    public void landscapeOpensGraphsByItselfUnlessLeftWithBack() throws Exception {
        // The qualifier is set before the controller is built, so the activity is created in
        // landscape and starts the graphs activity on its own.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<ImocMainActivity> controller = dashboard("tok-jsmith01");
        ImocMainActivity main = loaded(controller.setup());
        ShadowActivity shadow = shadowOf(main);
        IntentForResult started = shadow.getNextStartedActivityForResult();
        // The lookup defaults to true, so assertFalse passes only when the intent carries an
        // explicit false.
        assertFalse(started.intent.getBooleanExtra(ImocShowOmsGraphsActivity.ARG_STARTED_FROM_MENU_PARAMETER, true));

        // A RESULT_CANCELED result is how the test models leaving graphs with back. The following
        // pause and resume must not start graphs again.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertNull(shadow.getNextStartedActivityForResult());

        // Rotating to portrait starts nothing, but rotating back to landscape starts the graphs
        // activity again.
        rotate(controller, "+port");
        assertNull(shadow.getNextStartedActivityForResult());
        rotate(controller, "+land");
        assertEquals(ImocShowOmsGraphsActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
