/*
 * Tests the alert list, paged alert details, historical details and ticket details screens against
 * the gateway data. Before each test, after the base class starts the gateway, loadApplications
 * signs the connector in and keeps the first P0 application, which tests hand to screens as an
 * intent extra. Helpers read views inside the action bar's custom view, pick a pager page's
 * details fragment by its tag, and flatten rows into key=value text. Screens started by a click
 * are read from Robolectric's record of started intents and then built explicitly, since nothing
 * runs them.
 */
package com.mellano.sds.imoc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellano.sds.imoc.GatewayTestBase;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.connector.EdsConnector;
import com.mellano.sds.imoc.dto.AlertedApplication;
import com.mellano.sds.imoc.view.AlertDetailsFragment;
import com.mellano.sds.imoc.view.row.StringPairItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AlertScreensTest extends GatewayTestBase {

    private AlertedApplication billing;

    @Before
    public void loadApplications() {
        addAccount("jsmith01", "tok-jsmith01");
        // EdsConnector is obtained per app through getInstance and signed in with the token just
        // stored in the account.
        EdsConnector connector = EdsConnector.getInstance(app);
        connector.loginWithToken("jsmith01", "tok-jsmith01");
        // Index 0 must exist, or every test fails here; the name check pins which application the
        // data lists first.
        billing = connector.getAlertedApplications("P0", false).get(0);
        assertEquals("Billing Gateway", billing.name);
    }

    private static String text(Activity activity, int id) {
        // Works only on screens with a custom action-bar view; an unknown id gives a
        // NullPointerException.
        return ((TextView) activity.getActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    private static AlertDetailsFragment details(Activity activity, int index) {
        // The pager keeps neighbouring pages, so several details fragments can exist at once;
        // pages without a view, such as detached ones, are skipped.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Tags come from TabFragmentAdapter as page:<container id>:<position>, so the suffix
            // :1 matches position 1 but not 11.
            if (fragment instanceof AlertDetailsFragment && fragment.getView() != null
                    && ((View) fragment.getView().getParent()).getId() == R.id.alerts_pager
                    && fragment.getTag().endsWith(":" + index)) {
                return (AlertDetailsFragment) fragment;
            }
        }
        throw new AssertionError("no details page " + index);
    }

    private static List<String> rows(AlertDetailsFragment fragment) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Any item that is not a StringPairItem throws ClassCastException; rowsOf below skips
            // such items instead.
            StringPairItem item = (StringPairItem) adapter.getItem(i);
            // For example, first Priority and second P0 give Priority=P0.
            rows.add(item.first + "=" + item.second);
        }
        return rows;
    }

    private ImocAlertsPagerActivity openPager(int index) {
        Intent intent = new Intent(app, ImocAlertsPagerActivity.class)
                .putExtra(ImocAlertsPagerActivity.EXTRA_APP, billing)
                .putExtra(ImocAlertsPagerActivity.EXTRA_SELECTED_ALERT_INDEX, index);
        ImocAlertsPagerActivity pager = Robolectric.buildActivity(ImocAlertsPagerActivity.class, intent).setup().get();
        // Idling runs work posted to the main looper during setup, so pages and the action bar are
        // filled before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return pager;
    }

    @Test
    public void alertsListShowsAlertsAndOpensPagerAtRow() {
        Intent intent = new Intent(app, ImocAlertsListActivity.class).putExtra(ImocAlertsListActivity.EXTRA_APP, billing);
        ImocAlertsListActivity activity = Robolectric.buildActivity(ImocAlertsListActivity.class, intent).setup().get();
        assertEquals("- 2 Alerts", text(activity, R.id.alerts_list_action_bar_alertsCountTextView));
        assertEquals("Billing Gateway", activity.getActionBar().getTitle());

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The second row is built straight from the adapter, without laying out the list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("ID 21407", ((TextView) row.findViewById(R.id.alerts_list_item_idTextView)).getText().toString());
        assertEquals("DEGRADED", ((TextView) row.findViewById(R.id.alerts_list_item_statusTextView)).getText().toString());
        assertEquals("PDF renderer pool exhausted", ((TextView) row.findViewById(R.id.alerts_list_item_issueTextView)).getText().toString());
        assertEquals("14 DEC @ 4:05PM, CST", ((TextView) row.findViewById(R.id.alerts_list_item_startDateTextView)).getText().toString());
        assertEquals("P1", ((TextView) row.findViewById(R.id.alerts_list_item_priorityTextView)).getText().toString());
        // A DEGRADED alert is expected to select level 2 of the status icon drawable.
        assertEquals(2, ((android.widget.ImageView) row.findViewById(R.id.alerts_list_item_statusImageView)).getDrawable().getLevel());

        // The clicked position is expected to reach the pager intent as the selected alert index.
        list.performItemClick(row, 1, 1);
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImocAlertsPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra(ImocAlertsPagerActivity.EXTRA_SELECTED_ALERT_INDEX, -1));
    }

    @Test
    public void pagerShowsDetailsAndFollowsPaging() {
        ImocAlertsPagerActivity activity = openPager(0);
        assertEquals("- ID 21501", text(activity, R.id.alert_details_action_bar_alertIdTextView));

        List<String> rows = rows(details(activity, 0));
        assertEquals("Priority=P0", rows.get(0));
        // The displayed bridge keeps its placeholder PIN text; only dialling replaces it.
        assertTrue(rows.contains("Bridge=Phone: 8005550100\nPIN Code: _PHONE_UID_"));
        assertEquals("AOTS=AOTS000123", rows.get(rows.size() - 1));
        // An empty second string would leave a row ending in =; no row may.
        for (String row : rows) {
            assertFalse(row, row.endsWith("="));
        }
        assertEquals("GROUP/DOWN", ((TextView) details(activity, 0).getView()
                .findViewById(R.id.alert_details_list_statusTextView)).getText().toString());

        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.alerts_pager)).setCurrentItem(1);
        assertEquals("- ID 21407", text(activity, R.id.alert_details_action_bar_alertIdTextView));
        // The second alert's bridge has only a phone number, with no PIN line.
        assertTrue(rows(details(activity, 1)).contains("Bridge=Phone: 8005550199"));
    }

    @Test
    public void callDialsBridgeWithConvertedUserId() {
        ImocAlertsPagerActivity activity = openPager(0);
        details(activity, 0).getView().findViewById(R.id.alert_details_list_actionsBar_call_action).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dial string is the bridge number, two encoded commas (%2C, dial pauses), a digit
        // string where the placeholder PIN stood, and an encoded # (%23).
        assertEquals("tel:8005550100%2C%2C10191309200801%23", call.getDataString());

        // Page 1 exists without paging because the pager also builds the neighbour of the current
        // page.
        details(activity, 1).getView().findViewById(R.id.alert_details_list_actionsBar_call_action).performClick();
        // Without a PIN, only the number is dialled.
        assertEquals("tel:8005550199", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void chatNeedsLinkAndInstalledChatApp() {
        View chat = details(openPager(0), 0).getView().findViewById(R.id.alert_details_list_actionsBar_chat_action);
        // The first alert has a chat link, shown in the shared mail, yet chat stays disabled while
        // the chat app's package is not installed.
        assertFalse(chat.isEnabled());

        PackageInfo chatApp = new PackageInfo();
        chatApp.packageName = "com.att.q.activity";
        // Installing the package through the shadow package manager lets the app find it.
        shadowOf(app.getPackageManager()).installPackage(chatApp);
        // A fresh pager is opened so the check runs with the package present.
        ImocAlertsPagerActivity activity = openPager(0);
        chat = details(activity, 0).getView().findViewById(R.id.alert_details_list_actionsBar_chat_action);
        assertTrue(chat.isEnabled());
        chat.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://chat.example/room/42", open.getDataString());

        // The second alert has no chat link, so its chat action stays disabled even with the app
        // installed.
        assertFalse(details(activity, 1).getView().findViewById(R.id.alert_details_list_actionsBar_chat_action).isEnabled());
    }

    @Test
    public void shareOpensMailChooserWithDetails() {
        ImocAlertsPagerActivity activity = openPager(0);
        details(activity, 0).getView().findViewById(R.id.alert_details_list_actionsBar_share_action).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share wraps a SENDTO intent with a bare mailto: address in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(billing.palerts.get(0).subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String html = mail.getStringExtra(Intent.EXTRA_HTML_TEXT);
        // Each pair is an h3 heading paragraph followed by a value paragraph, starting with
        // Priority and ending with the Q pair that holds the chat link.
        assertTrue(html, html.startsWith("<html><body><p><h3>Priority</h3></p><p>P0</p>"));
        assertTrue(html, html.endsWith("<p><h3>Q</h3></p><p>https://chat.example/room/42</p></body></html>"));
    }

    @Test
    public void historicalDetailsHideStatusAndActionsAndShareFromMenu() {
        Intent intent = new Intent(app, ImocHistoricalAlertDetailsActivity.class)
                .putExtra(ImocHistoricalAlertDetailsActivity.EXTRA_APP, billing)
                .putExtra(ImocHistoricalAlertDetailsActivity.EXTRA_ALERT, billing.palerts.get(0));
        // The controller is kept so the screen can be recreated at the end.
        ActivityController<ImocHistoricalAlertDetailsActivity> controller =
                Robolectric.buildActivity(ImocHistoricalAlertDetailsActivity.class, intent).setup();
        ImocHistoricalAlertDetailsActivity activity = controller.get();
        assertEquals("- ID 21501", text(activity, R.id.alert_details_action_bar_alertIdTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.alert_details_list_statusTextView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.alert_details_list_actionsBar).getVisibility());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // rowsOf joins keys with semicolons, so a Bridge key anywhere would be found.
        assertFalse(rowsOf(list).contains("Bridge"));
        TextView label = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.alert_details_list_item_keyTextView);
        // Keys use the history-mode colour resource on this screen.
        assertEquals(activity.getResources().getColor(R.color.alert_details_history_mode_key), label.getCurrentTextColor());

        Menu menu = new RoboMenu(activity);
        // The options menu must be created before clickMenuItem can find the share item.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The historical share leaves out the Q section that the pager's share ends with.
        assertFalse(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("<h3>Q</h3>"));

        controller.recreate();
        // One child after recreation shows the details fragment was not added a second time on
        // restore.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    /**
     * For example, keys Priority and AOTS give Priority;AOTS; while items of other types are left
     * out.
     */
    private static String rowsOf(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof StringPairItem) {
                text.append(((StringPairItem) item).first).append(';');
            }
        }
        return text.toString();
    }

    private ImocTicketDetailsActivity openTicket(AlertDetailsFragment fragment, Activity host) {
        ListView list = fragment.getListView();
        // Clicks the view built for the second-to-last adapter position, which the ticket tests
        // expect to start ticket details; this needs a listener on the row view itself, since
        // ListView item clicks are bypassed.
        list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Nothing starts the recorded intent, so it is built here.
        return Robolectric.buildActivity(ImocTicketDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void ticketRowOpensTicketDetailsAfterSigningInAgain() throws Exception {
        ImocAlertsPagerActivity pager = openPager(0);
        // Expiring gateway sessions first means the ticket loads only if the app signs in again.
        gateway.expireSessions();
        final ImocTicketDetailsActivity activity = openTicket(details(pager, 0), pager);
        // The header shows the ticket number from the alert before the details load.
        assertEquals("- #AOTS000123", text(activity, R.id.ticket_details_action_bar_ticketNumberTextView));
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The list is shown only once the asynchronous load has finished.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Status", ((TextView) row.findViewById(R.id.alert_details_list_item_keyTextView)).getText().toString());
        assertEquals("Working", ((TextView) row.findViewById(R.id.alert_details_list_item_valueTextView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ticket_details_progress).getVisibility());
    }

    @Test
    public void unknownTicketShowsUnavailable() throws Exception {
        // The second alert's ticket is one the gateway data does not know.
        ImocAlertsPagerActivity pager = openPager(1);
        final ImocTicketDetailsActivity activity = openTicket(details(pager, 1), pager);
        assertEquals("- #AOTS999999", text(activity, R.id.ticket_details_action_bar_ticketNumberTextView));
        // An unknown ticket shows the empty view and keeps the list hidden.
        waitFor(() -> activity.findViewById(R.id.ticket_details_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }
}
