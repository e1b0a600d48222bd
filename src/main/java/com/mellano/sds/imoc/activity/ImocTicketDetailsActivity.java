/*
 * Shows the details of one ticket. It reads the ticket number and a history flag from the
 * launching intent, creates a details fragment for them, and attaches a headless task fragment
 * that does the fetching. The details fragment calls back through requestDetails and isLoading,
 * which the activity forwards to the task fragment. The task fragment delivers results through
 * onTicketDetails, which the activity hands to the details fragment. The task fragment is found by
 * tag so that a recreated activity reuses the existing one instead of adding a second one.
 */
package com.mellano.sds.imoc.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.dto.KeyValuePair;
import com.mellano.sds.imoc.task.GetTicketDetailsTaskFragment;
import com.mellano.sds.imoc.view.TicketDetailsFragment;

import java.util.List;

public class ImocTicketDetailsActivity extends Activity implements GetTicketDetailsTaskFragment.TicketDetailsListener, TicketDetailsFragment.OnFragmentInteractionListener {
    /**
     * The extra keys are built from the class's canonical name plus a suffix, so callers must use
     * these constants rather than the bare suffixes.
     */
    public static final String EXTRA_TICKET_NUMBER = ImocTicketDetailsActivity.class.getCanonicalName() + "ticket_number";
    public static final String EXTRA_HISTORY_MODE = ImocTicketDetailsActivity.class.getCanonicalName() + "history_mode";

    String ticketNumber;
    boolean historyMode;
    GetTicketDetailsTaskFragment taskFragment;
    TicketDetailsFragment ticketDetailsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);

        ticketNumber = getIntent().getStringExtra(EXTRA_TICKET_NUMBER);
        // Defaults to false when the extra is absent.
        historyMode = getIntent().getBooleanExtra(EXTRA_HISTORY_MODE, false);

        // A fresh details fragment is built on every onCreate, and the replace below swaps it into
        // the container.
        ticketDetailsFragment = TicketDetailsFragment.newInstance(ticketNumber, historyMode);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The tag lookup finds a task fragment that survived recreation, so a fetch already in
        // progress keeps its state.
        taskFragment = (GetTicketDetailsTaskFragment) fm.findFragmentByTag("GET_TICKET_DETAILS_TASK_FRAGMENT");
        if (taskFragment == null) {
            taskFragment = GetTicketDetailsTaskFragment.newInstance();
            // Added with no container view, so the fragment has no UI and only holds the fetch
            // work.
            ft.add(taskFragment, "GET_TICKET_DETAILS_TASK_FRAGMENT");
        }
        ft.replace(R.id.fragment_container, ticketDetailsFragment);
        ft.commit();

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setCustomView(R.layout.ticket_details_action_bar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayHomeAsUpEnabled(true);

        View customView = actionBar.getCustomView();
        TextView ticketNumberTextView = (TextView) customView.findViewById(R.id.ticket_details_action_bar_ticketNumberTextView);
        // For ticket "123" the action bar reads "- #123". A missing extra would show "- #null".
        ticketNumberTextView.setText("- #" + ticketNumber);
    }

    @Override
    public void requestDetails(String ticketNumber) {
        // Relies on taskFragment having been set in onCreate before the details fragment asks for
        // data.
        taskFragment.fetchTicketDetails(ticketNumber);
    }

    @Override
    public void onTicketDetails(List<KeyValuePair> ticketDetails) {
        ticketDetailsFragment.setDetails(ticketDetails);
    }

    @Override
    public boolean isLoading() {
        return taskFragment.isFetching();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home: // up arrow
                // Up behaves exactly like back and returns to whatever screen is below in the
                // task.
                onBackPressed();
                break;
            default:
                // Any other item gets the framework's default handling and result.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mTicketNumber", ticketNumber);
        outState.putBoolean("mHistoryMode", historyMode);
        // Stores a reference to the details fragment so the fragment manager can hand the same
        // instance back on restore.
        getFragmentManager().putFragment(outState, "mTicketDetailsFragment", ticketDetailsFragment);
    }
}
