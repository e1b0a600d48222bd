/*
 * Shows one ticket's details as key/value rows, switching among a progress view, an unavailable
 * message and the list. The ticket number and history mode come from the fragment arguments.
 * onResume asks the host activity to load the details, and the host hands them back through
 * setDetails, which stores them and calls updateViews. History mode only changes the text colors
 * of the rows.
 */
package com.mellano.sds.imoc.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.dto.KeyValuePair;
import com.mellano.sds.imoc.view.row.TextPairHolder;

import java.util.List;

/**
 * Ticket details view: asks the host for the ticket's details and shows them as key/value rows.
 */
public class TicketDetailsFragment extends Fragment {

    /**
     * The host activity loads the details and hands them back through setDetails.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called from onResume with the number read from the arguments, which is null if that
         * argument was never set.
         */
        void requestDetails(String ticketNumber);

        boolean isLoading();
    }

    private String ticketNumber;
    private boolean historyMode;

    private List<KeyValuePair> details;
    /**
     * Set when setDetails receives null. It selects the empty view and stops onResume from asking
     * again; a later non-null setDetails clears it.
     */
    private boolean unavailable;

    private OnFragmentInteractionListener listener;

    private View progress;
    private TextView emptyView;
    private ListView listView;

    /**
     * Arguments outlive fragment re-creation, so onCreate rereads both values from the bundle;
     * these key strings must match the ones read there.
     */
    public static TicketDetailsFragment newInstance(String ticketNumber, boolean historyMode) {
        TicketDetailsFragment fragment = new TicketDetailsFragment();
        Bundle args = new Bundle();
        args.putString("ticket_number_argument", ticketNumber);
        args.putBoolean("history_mode_argument", historyMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that lacks the interface makes this cast throw ClassCastException.
        listener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ticketNumber = getArguments().getString("ticket_number_argument");
        // If the flag is missing, the fragment falls back to normal colors.
        historyMode = getArguments().getBoolean("history_mode_argument", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ticket_details, container, false);
        progress = v.findViewById(R.id.ticket_details_progress);
        emptyView = (TextView) v.findViewById(R.id.ticket_details_empty);
        listView = (ListView) v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Details are requested only when none arrived yet and no load is running.
        if (details == null && !unavailable && !listener.isLoading()) {
            listener.requestDetails(ticketNumber);
        }
        // Runs even right after a request, so the progress view is showing while details are still
        // null.
        updateViews();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not held; onResume, the only user, runs only while
        // attached.
        listener = null;
    }

    /**
     * @param ticketDetails the ticket's rows, or null when they could not be loaded
     */
    public void setDetails(List<KeyValuePair> ticketDetails) {
        details = ticketDetails;
        // For example, null shows the empty view and hides the progress view, while an empty list
        // shows the list with no rows and hides the empty view.
        unavailable = ticketDetails == null;
        updateViews();
    }

    private void updateViews() {
        // setDetails can arrive before the view exists or after it is gone; the stored state is
        // then applied by the next onResume.
        if (getView() == null) {
            return;
        }
        // There are three states: waiting (details null, not unavailable) shows progress,
        // unavailable shows the message, and loaded shows the list.
        progress.setVisibility(details == null && !unavailable ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(unavailable ? View.VISIBLE : View.GONE);
        listView.setVisibility(details != null ? View.VISIBLE : View.GONE);
        if (details != null) {
            listView.setAdapter(new DetailsAdapter(details));
        }
    }

    class DetailsAdapter extends ArrayAdapter<KeyValuePair> {
        public DetailsAdapter(List<KeyValuePair> details) {
            super(getActivity(), 0, details);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextPairHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.alert_details_list_item, null);
                holder = new TextPairHolder();
                holder.label = (TextView) convertView.findViewById(R.id.alert_details_list_item_keyTextView);
                holder.value = (TextView) convertView.findViewById(R.id.alert_details_list_item_valueTextView);
                // The colors are set only when a row is inflated. Recycled rows keep them, which
                // is consistent because historyMode never changes after onCreate.
                if (historyMode) {
                    holder.label.setTextColor(getResources().getColor(R.color.alert_details_history_mode_key));
                    holder.value.setTextColor(getResources().getColor(R.color.alert_details_history_mode_value));
                }
                convertView.setTag(holder);
            } else {
                holder = (TextPairHolder) convertView.getTag();
            }

            KeyValuePair item = getItem(position);
            holder.label.setText(item.key);
            holder.value.setText(item.value);
            return convertView;
        }
    }
}
