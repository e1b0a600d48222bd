/*
 * Shows the performance alerts of one application as a list, one row per alert. The application
 * comes in as a serializable argument from newInstance, is stored again in onSaveInstanceState and
 * is read back in onActivityCreated, where the list's adapter and click handler are set up.
 * Tapping a row opens ImocAlertsPagerActivity with the whole application and the tapped position.
 * The inner adapter fills each row from a PerfAlert, turning its outage type into an image level
 * for the status icon.
 */
package com.mellano.sds.imoc.view;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellano.sds.imoc.DateFormatter;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.activity.ImocAlertsPagerActivity;
import com.mellano.sds.imoc.dto.AlertedApplication;
import com.mellano.sds.imoc.dto.PerfAlert;

import java.util.List;

public class AlertsListFragment extends Fragment {

    private AlertedApplication application;

    private ListView listView;

    /**
     * The application is stored under "app_argument", which onActivityCreated reads only when
     * there is no saved state to restore from.
     */
    public static AlertsListFragment newInstance(AlertedApplication application) {
        AlertsListFragment fragment = new AlertsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("app_argument", application);
        fragment.setArguments(args);
        return fragment;
    }

    public AlertsListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView runs before onActivityCreated, so listView is already set when the adapter
        // is attached below; a saved "mApp" takes precedence over the original argument after
        // recreation.
        if (savedInstanceState != null) {
            application = (AlertedApplication) savedInstanceState.getSerializable("mApp");
        } else {
            application = (AlertedApplication) getArguments().getSerializable("app_argument");
        }

        listView.setAdapter(new AlertsAdapter(application.palerts));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent i = new Intent(getActivity(), ImocAlertsPagerActivity.class);
                i.putExtra(ImocAlertsPagerActivity.EXTRA_APP, application);
                // The position is an index into application.palerts, because the adapter is built
                // from that same list in the same order.
                i.putExtra(ImocAlertsPagerActivity.EXTRA_SELECTED_ALERT_INDEX, position);
                startActivity(i);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alerts_list, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The Up/home item pops the fragment back stack at once, and true marks the item
                // as handled.
                getFragmentManager().popBackStackImmediate();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mApp", application);
    }

    class AlertsAdapter extends ArrayAdapter<PerfAlert> {

        public AlertsAdapter(List<PerfAlert> alerts) {
            super(getActivity(), 0, alerts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as is; the layout is inflated only when the list has no
            // view to hand back.
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.alerts_list_item, null);
            }

            PerfAlert alert = getItem(position);

            TextView idTxt = (TextView) v.findViewById(R.id.alerts_list_item_idTextView);
            idTxt.setText("ID " + alert.getTruncatedId());

            // The outage type maps to the icon level: "G" gives 1, "O" gives 2, "R" gives 3, and
            // any other value gives 0. For example, an alert with type "R" sets level 3 on the
            // status image.
            int level = alert.outageType.equals("G") ? 1 : alert.outageType.equals("O") ? 2 : alert.outageType.equals("R") ? 3 : 0;
            ImageView statusImage = (ImageView) v.findViewById(R.id.alerts_list_item_statusImageView);
            statusImage.setImageLevel(level);

            TextView statusTxt = (TextView) v.findViewById(R.id.alerts_list_item_statusTextView);
            statusTxt.setText(alert.status.toUpperCase());

            TextView issueTxt = (TextView) v.findViewById(R.id.alerts_list_item_issueTextView);
            issueTxt.setText(alert.issue);

            TextView tv = (TextView) v.findViewById(R.id.alerts_list_item_startDateTextView);
            // The start date is formatted through the shared DateFormatter instance.
            tv.setText(DateFormatter.getInstance().formatDateTime(alert.startDate));

            tv = (TextView) v.findViewById(R.id.alerts_list_item_priorityTextView);
            tv.setText(alert.priority);

            return v;
        }
    }
}
