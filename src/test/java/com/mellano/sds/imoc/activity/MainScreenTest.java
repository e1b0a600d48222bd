/*
 * Robolectric tests drive ImocMainActivity against the fake gateway and account helpers inherited
 * from GatewayTestBase. Each test signs in an account and launches the activity with provisioned
 * component names and an optional update. It then reads the navigation drawer, the
 * alerted-applications page, the history page and the options menu through view ids. Loads finish
 * asynchronously, so helpers poll with waitFor until a list or its empty text is visible, and only
 * then assert. Several tests change gateway.data or expire sessions partway through, then click
 * refresh to check that the reload picks up the change. Filter tests build
 * ImocSelectFiltersActivity from the intent the main screen started for result, then hand its
 * result back with receiveResult.
 */
package com.mellano.sds.imoc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellano.sds.imoc.GatewayTestBase;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.dto.ApplicationUpdate;
import com.mellano.sds.imoc.dto.PerfAlert;
import com.mellano.sds.imoc.view.AlertedAppsPagerFragment;
import com.mellano.sds.imoc.view.OmsDashboardView;
import com.mellano.sds.imoc.view.row.AlertEntry;
import com.mellano.sds.imoc.view.row.StringItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends GatewayTestBase {

    /**
     * With all four names the drawer lists every section, as the first test checks. Tests that
     * pass only "iMOC_PerfAlerts" get a drawer with just "Performance Alerts" and "Settings" under
     * their headers.
     */
    private static final String[] ALL_COMPONENTS = {"iMOC_PerfAlerts", "iMOC_P0", "iMOC_T1PS", "iMOC_OMSDashboard"};

    /**
     * The account is added before launch because the screen signs in to the gateway with it.
     * setup() takes the activity through create, start and resume, so its views exist when it is
     * returned.
     */
    private ImocMainActivity startMain(ApplicationUpdate update, String... components) {
        addAccount("jsmith01", "tok-jsmith01");
        Intent intent = new Intent(app, ImocMainActivity.class)
                .putExtra(ImocMainActivity.PROVISIONED_COMPONENTS_EXTRA, components)
                .putExtra(ImocMainActivity.APPLICATION_UPDATE_EXTRA, update);
        return Robolectric.buildActivity(ImocMainActivity.class, intent).setup().get();
    }

    private static ListView drawer(Activity main) {
        return (ListView) main.findViewById(R.id.navigation_drawer_list);
    }

    /**
     * Collects the label of every adapter item, including section headers such as "ALERTS" and
     * "OPTIONS". Each item must be a StringItem, or the cast throws.
     */
    private static List<String> drawerEntries(Activity main) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer(main).getAdapter().getCount(); i++) {
            entries.add(((StringItem) drawer(main).getAdapter().getItem(i)).text);
        }
        return entries;
    }

    private static void choose(Activity main, String entry) {
        // Clicks by position, so the label must be present; an unknown label gives index -1.
        drawer(main).performItemClick(null, drawerEntries(main).indexOf(entry), 0);
        // Idles the main looper so the fragment switch or activity start runs before the caller
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Fragment shown(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns once either the list or its empty text is visible, so it also returns after an empty
     * or failed load. In that case the returned list is GONE.
     */
    static ListView loadedAlerts(final Activity main) throws Exception {
        waitFor(() -> main.findViewById(R.id.alerted_apps_list).getVisibility() == View.VISIBLE
                || main.findViewById(R.id.alerted_apps_list_empty).getVisibility() == View.VISIBLE);
        return (ListView) main.findViewById(R.id.alerted_apps_list);
    }

    private static Menu menu(Activity main) {
        // A fresh RoboMenu is built and prepared on each call, so the item visibilities reflect
        // the activity's state at that moment.
        Menu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerShowsProvisionedSectionsAndOpensFirst() throws Exception {
        ApplicationUpdate update = new ApplicationUpdate();
        update.downloadUrl = "http://127.0.0.1/u.apk";
        ImocMainActivity main = startMain(update, ALL_COMPONENTS);

        // Section headers appear as entries too. "App Update" is listed because this update has a
        // downloadUrl.
        assertEquals(Arrays.asList("ALERTS", "P0 Alerts", "Performance Alerts", "T1PS", "T1ps", "DASHBOARDS",
                "OMS Dashboard", "OPTIONS", "Settings", "App Update"), drawerEntries(main));
        assertTrue(shown(main) instanceof AlertedAppsPagerFragment);
        assertEquals("P0 Performance Alerts", main.getTitle());
        // Position 1 is "P0 Alerts"; position 0 is the "ALERTS" header. The section that is open
        // on start is both checked and reported as disabled.
        assertEquals(1, drawer(main).getCheckedItemPosition());
        assertFalse(drawer(main).getAdapter().isEnabled(1));
    }

    @Test
    public void drawerSectionsOpenTheirScreens() throws Exception {
        ApplicationUpdate update = new ApplicationUpdate();
        update.downloadUrl = "http://127.0.0.1/u.apk";
        ImocMainActivity main = startMain(update, ALL_COMPONENTS);
        ShadowActivity shadow = shadowOf(main);

        choose(main, "T1ps");
        assertEquals("T1ps Alerts", main.getTitle());
        ListView list = loadedAlerts(main);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Order Tracker", text(row, R.id.systems_list_item_appName));
        assertEquals("D", text(row, R.id.systems_list_item_statusTextView));
        // Here a "D" status has image level 2, while Billing Gateway's "D" has level 3, so the
        // level does not follow from the letter alone.
        assertEquals(2, ((ImageView) row.findViewById(R.id.systems_list_item_statusImageView)).getDrawable().getLevel());
        row = list.getAdapter().getView(1, null, list);
        assertEquals("M", text(row, R.id.systems_list_item_statusTextView));
        // An "M" status is drawn in the light grey text colour, with image level 0.
        assertEquals(main.getResources().getColor(R.color.light_grey_text),
                ((TextView) row.findViewById(R.id.systems_list_item_statusTextView)).getCurrentTextColor());
        assertEquals(0, ((ImageView) row.findViewById(R.id.systems_list_item_statusImageView)).getDrawable().getLevel());

        choose(main, "OMS Dashboard");
        assertTrue(shown(main) instanceof OmsDashboardView);

        // Settings and App Update start other activities; they change neither the drawer's checked
        // row nor the shown fragment, as the last two asserts confirm.
        choose(main, "Settings");
        assertEquals(ImocSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        choose(main, "App Update");
        Intent updateScreen = shadow.getNextStartedActivity();
        assertEquals(ImocAppUpdateActivity.class.getName(), updateScreen.getComponent().getClassName());
        // The update travels as a serializable extra and is compared by its downloadUrl.
        assertEquals(update.downloadUrl, ((ApplicationUpdate) updateScreen.getSerializableExtra(
                ImocAppUpdateActivity.EXTRA_APPLICATION_UPDATE)).downloadUrl);
        assertEquals(drawerEntries(main).indexOf("OMS Dashboard"), drawer(main).getCheckedItemPosition());
        assertTrue(shown(main) instanceof OmsDashboardView);
    }

    @Test
    public void plainPerformanceAlertsShowEveryTeamWithoutUpdateEntry() throws Exception {
        // This update has no downloadUrl, so the drawer has no "App Update" entry. With only this
        // component the title drops the "P0" prefix, and all six alerted applications are listed.
        ImocMainActivity main = startMain(new ApplicationUpdate(), "iMOC_PerfAlerts");
        assertEquals(Arrays.asList("ALERTS", "Performance Alerts", "OPTIONS", "Settings"), drawerEntries(main));
        assertEquals("Performance Alerts", main.getTitle());
        assertEquals(6, loadedAlerts(main).getAdapter().getCount());
    }

    @Test
    public void alertedApplicationRowsOpenListOrDetails() throws Exception {
        // A null update is passed here; the assertions only concern the alerts page.
        ImocMainActivity main = startMain(null, ALL_COMPONENTS);
        ListView list = loadedAlerts(main);
        assertEquals(2, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Billing Gateway", text(row, R.id.systems_list_item_appName));
        // The alert count is pluralised: "2 alerts" here, "1 alert" for the next row.
        assertEquals("2 alerts", text(row, R.id.systems_list_item_alertsCount));
        assertEquals("D", text(row, R.id.systems_list_item_statusTextView));
        assertEquals(main.getResources().getColor(R.color.red),
                ((TextView) row.findViewById(R.id.systems_list_item_statusTextView)).getCurrentTextColor());
        assertEquals(3, ((ImageView) row.findViewById(R.id.systems_list_item_statusImageView)).getDrawable().getLevel());
        row.performClick();
        // A row with several alerts opens the alerts list activity, while the single-alert row
        // below opens the pager at index 0.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ImocAlertsListActivity.class.getName(), next.getComponent().getClassName());

        row = list.getAdapter().getView(1, null, list);
        assertEquals("Store Locator", text(row, R.id.systems_list_item_appName));
        assertEquals("1 alert", text(row, R.id.systems_list_item_alertsCount));
        assertEquals("U", text(row, R.id.systems_list_item_statusTextView));
        assertEquals(1, ((ImageView) row.findViewById(R.id.systems_list_item_statusImageView)).getDrawable().getLevel());
        row.performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(ImocAlertsPagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra(ImocAlertsPagerActivity.EXTRA_SELECTED_ALERT_INDEX, -1));
    }

    @Test
    public void refreshReloadsAfterExpiredSessionAndIsHiddenWhileLoading() throws Exception {
        ImocMainActivity main = startMain(null, ALL_COMPONENTS);
        loadedAlerts(main);
        assertTrue(menu(main).findItem(R.id.action_refresh).isVisible());
        // The filter action stays hidden while the alerts page, not history, is in front.
        assertFalse(menu(main).findItem(R.id.action_filter).isVisible());

        // Removing the first application and expiring sessions means the refresh must sign in
        // again and should then show one row instead of two.
        gateway.data.getAsJsonArray("alertedApplications").remove(0);
        gateway.expireSessions();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_refresh));
        // Checked straight after the click: refresh is hidden while the reload is still running.
        assertFalse(menu(main).findItem(R.id.action_refresh).isVisible());
        ListView list = loadedAlerts(main);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(menu(main).findItem(R.id.action_refresh).isVisible());
    }

    @Test
    public void emptyAndFailedLoadsShowTheirTexts() throws Exception {
        // An empty alertedApplications array makes the load succeed with nothing to show.
        gateway.data.add("alertedApplications", new JsonArray());
        ImocMainActivity main = startMain(null, ALL_COMPONENTS);
        loadedAlerts(main);
        TextView empty = (TextView) main.findViewById(R.id.alerted_apps_list_empty);
        assertEquals("No alerted applications", empty.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.alerted_apps_list).getVisibility());

        // Replacing the stored token with one the gateway rejects, and expiring sessions, makes
        // the reload's sign-in fail.
        android.accounts.AccountManager.get(app).setPassword(
                android.accounts.AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE)[0], "stale-token");
        gateway.expireSessions();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // The fragment is no longer hidden and refresh is visible again only once the failed load
        // has finished.
        waitFor(() -> !((AlertedAppsPagerFragment) shown(main)).isHidden() && menu(main).findItem(R.id.action_refresh).isVisible());
        assertEquals("Alerted applications are unavailable", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /**
     * Page 1 of the pager holds the history list, which is shown only after its own load
     * completes.
     */
    private StickyListHeadersListView openHistory(final ImocMainActivity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.alerted_apps_pager)).setCurrentItem(1);
        final StickyListHeadersListView history = (StickyListHeadersListView) main.findViewById(R.id.alerted_apps_history_list);
        waitFor(() -> history.getVisibility() == View.VISIBLE);
        return history;
    }

    /**
     * Builds "<day header> <application> <alert id>" per row, taking the header text from the
     * sticky date separator of that row.
     */
    private static List<String> historyRows(StickyListHeadersListView history) {
        StickyListHeadersAdapter adapter = history.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            AlertEntry entry = (AlertEntry) adapter.getItem(i);
            TextView header = (TextView) adapter.getHeaderView(i, null, history)
                    .findViewById(R.id.alerted_apps_history_list_item_separator_dateTextView);
            rows.add(header.getText() + " " + entry.application.name + " " + entry.perfAlert.id);
        }
        return rows;
    }

    private static void refreshHistory(ImocMainActivity main, final StickyListHeadersListView history) throws Exception {
        // A refresh installs a new adapter, so waiting for one different from "before" tells a
        // finished reload from the old list.
        final StickyListHeadersAdapter before = history.getAdapter();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_refresh));
        waitFor(() -> history.getAdapter() != null && history.getAdapter() != before);
    }

    @Test
    public void historyListsDaysOfTheShownZoneNewestFirstAndOpensHistoricalDetails() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // The default zone is process-wide, which is why the finally block restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            ImocMainActivity main = startMain(null, "iMOC_PerfAlerts");
            loadedAlerts(main);
            StickyListHeadersListView history = openHistory(main);
            assertEquals(Arrays.asList("8 DEC Billing Gateway PH2026120801", "8 DEC Billing Gateway PH2026120815",
                    "6 DEC Order Tracker PH2026120609", "3 DEC Field Dispatch PH2026120311"), historyRows(history));
            StickyListHeadersAdapter adapter = history.getAdapter();
            // Both 8 DEC rows share one header id, while the 6 DEC row gets another, so rows are
            // grouped by day under one sticky header.
            assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
            assertFalse(adapter.getHeaderId(1) == adapter.getHeaderId(2));

            View row = adapter.getView(2, null, history.getWrappedList());
            // The row shows a short form of the alert id: PH2026120609 appears as "ID 20609".
            assertEquals("ID 20609", text(row, R.id.alerted_apps_history_list_item_alertIdTextView));
            row.performClick();
            Intent details = shadowOf(main).getNextStartedActivity();
            assertEquals(ImocHistoricalAlertDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals("PH2026120609", ((PerfAlert) details.getSerializableExtra(ImocHistoricalAlertDetailsActivity.EXTRA_ALERT)).id);
            // The filter action appears once history has entries; the empty-history test checks
            // the opposite.
            assertTrue(menu(main).findItem(R.id.action_filter).isVisible());

            // With the time-zone preference on, the same alerts regroup. PH2026120815 moves to 9
            // DEC ahead of PH2026120801, which stays on 8 DEC, and the other two move one day
            // later.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean(app.getString(R.string.pref_time_zone_key), true).commit();
            refreshHistory(main, history);
            assertEquals(Arrays.asList("9 DEC Billing Gateway PH2026120815", "8 DEC Billing Gateway PH2026120801",
                    "7 DEC Order Tracker PH2026120609", "4 DEC Field Dispatch PH2026120311"), historyRows(history));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void emptyHistoryShowsItsTextAndNoFilter() throws Exception {
        // An empty history array leaves the history page with only its empty text.
        gateway.data.add("history", new JsonArray());
        ImocMainActivity main = startMain(null, ALL_COMPONENTS);
        loadedAlerts(main);
        ((ViewPager) main.findViewById(R.id.alerted_apps_pager)).setCurrentItem(1);
        final TextView empty = (TextView) main.findViewById(R.id.alerted_apps_history_list_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No alerts in history", empty.getText().toString());
        assertFalse(menu(main).findItem(R.id.action_filter).isVisible());
    }

    private ImocSelectFiltersActivity openFilters(ImocMainActivity main) {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_filter));
        // Peeks rather than takes the started-for-result intent. It stays queued, so the test
        // later reads it with getNextStartedActivityForResult for receiveResult.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        ImocSelectFiltersActivity filters = Robolectric.buildActivity(ImocSelectFiltersActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return filters;
    }

    private static View filterRow(Activity filters, int position) {
        ListView list = (ListView) filters.findViewById(android.R.id.list);
        // Each call builds a new row view from the adapter; clicks on it run the listeners the
        // adapter attaches.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void filterKeepsChosenSystemsAndPrioritiesAndCancelKeepsThem() throws Exception {
        ImocMainActivity main = startMain(null, "iMOC_PerfAlerts");
        loadedAlerts(main);
        StickyListHeadersListView history = openHistory(main);

        ImocSelectFiltersActivity filters = openFilters(main);
        List<String> labels = new ArrayList<>();
        // Rows 0 and 4 are group headers, whose label sits in a different text view than the item
        // rows.
        for (int i = 0; i < 8; i++) {
            View row = filterRow(filters, i);
            int id = i == 0 || i == 4 ? R.id.select_filters_list_headerTextView : R.id.select_filters_list_itemTextView;
            labels.add(text(row, id));
        }
        assertEquals(Arrays.asList("All priorities", "P0", "P1", "P2", "All systems", "Billing Gateway",
                "Field Dispatch", "Order Tracker"), labels);

        // Pressing the "All systems" button, then Order Tracker and P2, leaves only Order
        // Tracker's alert in history. Tapping P2 also unchecks the "All priorities" header.
        filterRow(filters, 4).findViewById(R.id.select_filters_list_selectionButton).performClick();
        View priorityHeader = filterRow(filters, 0);
        filterRow(filters, 7).performClick();
        filterRow(filters, 3).performClick();
        assertFalse(((android.widget.CompoundButton) priorityHeader.findViewById(R.id.select_filters_list_selectionButton)).isChecked());
        filters.findViewById(R.id.select_filters_list_okButton).performClick();
        ShadowActivity filtersShadow = shadowOf(filters);
        assertEquals(Activity.RESULT_OK, filtersShadow.getResultCode());
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric does not deliver the filter screen's result itself, so it is passed to the
        // main screen here.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, filtersShadow.getResultIntent());
        assertEquals(1, historyRows(history).size());
        assertTrue(historyRows(history).get(0).endsWith("Order Tracker PH2026120609"));

        filters = openFilters(main);
        filters.findViewById(R.id.select_filters_list_cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filters).getResultCode());
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled filter screen keeps the previous choice: history still has one row.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(1, historyRows(history).size());

        // Route Planner is new after a filter was chosen, so it stays filtered out after refresh;
        // the last test shows it appearing when no filter was chosen.
        gateway.data.getAsJsonArray("history").add(newHistoryApplication());
        refreshHistory(main, history);
        assertEquals(1, historyRows(history).size());
    }

    @Test
    public void filterChoicesSurviveRecreation() throws Exception {
        ImocMainActivity main = startMain(null, "iMOC_PerfAlerts");
        loadedAlerts(main);
        openHistory(main);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_filter));
        ActivityController<ImocSelectFiltersActivity> controller = Robolectric.buildActivity(
                ImocSelectFiltersActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        // All systems start selected, so tapping row 7 (Order Tracker) deselects it. After
        // recreation the result still lists only Billing Gateway and Field Dispatch.
        filterRow(controller.get(), 7).performClick();
        controller.recreate();
        ImocSelectFiltersActivity filters = controller.get();
        // Exactly one child in the container shows the fragment was not added twice on recreation.
        assertEquals(1, ((ViewGroup) filters.findViewById(R.id.fragment_container)).getChildCount());
        filters.findViewById(R.id.select_filters_list_okButton).performClick();
        assertEquals(Arrays.asList("Billing Gateway", "Field Dispatch"), shadowOf(filters).getResultIntent()
                .getStringArrayListExtra(ImocSelectFiltersActivity.SELECTED_SYSTEMS_EXTRA));
    }

    private static JsonObject newHistoryApplication() {
        // Gson's parseString accepts the unquoted names and single quotes. The -0600 startDate
        // makes this alert appear under 4 DEC in the last test.
        return JsonParser.parseString("{name: 'Route Planner', priority: 'P1', status: 'Resolved', palerts: "
                + "[{id: 'PH2026120410', subject: 'Routes late', priority: 'P1', startDate: '2026-12-04T10:00:00 -0600'}]}").getAsJsonObject();
    }

    @Test
    public void refreshShowsNewSystemsWhenNoFilterWasChosen() throws Exception {
        ImocMainActivity main = startMain(null, "iMOC_PerfAlerts");
        loadedAlerts(main);
        StickyListHeadersListView history = openHistory(main);
        gateway.data.getAsJsonArray("history").add(newHistoryApplication());
        refreshHistory(main, history);
        assertTrue(historyRows(history).contains("4 DEC Route Planner PH2026120410"));
    }
}
