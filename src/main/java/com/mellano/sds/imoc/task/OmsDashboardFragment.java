/*
 * Loads one OmsDashboard object in the background and delivers it to the host activity, which must
 * implement DashboardListener. Unlike the alert fragments it takes no arguments, and
 * getOmsDashboard is called with none. The load makes a first call. On an exception or null it
 * does a single re-login with the first stored account and one retry, checking isCancelled between
 * steps so a cancelled load stops early and delivers nothing. The retained fragment's task field
 * is the only load state; delivery or onCancelled clears it.
 */
package com.mellano.sds.imoc.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.mellano.sds.imoc.connector.EdsConnector;
import com.mellano.sds.imoc.dto.OmsDashboard;

public class OmsDashboardFragment extends Fragment {

    public interface DashboardListener {
        void onDashboardLoaded(OmsDashboard result);
    }

    private static final String TAG = "imoc.GetOmsDashboardTaskFragment";

    private DashboardLoadTask task;
    private DashboardListener listener;
    // Kept from onAttach, so a load goes on while the fragment is detached.
    private Context context;

    public static OmsDashboardFragment newInstance() {
        // No arguments bundle is set, since this fragment never reads one.
        return new OmsDashboardFragment();
    }

    public boolean isLoading() {
        // False once cancelLoading has run, even while the background call is still in progress.
        return task != null && !task.isCancelled();
    }

    public void cancelLoading() {
        if (task != null) {
            // Does not interrupt the thread. AsyncTask then routes the end of the run to
            // onCancelled, so the listener is not called.
            task.cancel(false);
        }
    }

    public void startLoading() {
        task = new DashboardLoadTask();
        // Each call creates and runs a fresh task; the previous one is no longer tracked by the
        // field.
        task.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (DashboardListener) activity;
        // The application context outlives the activity, so the task can still use it after
        // onDetach.
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps task and its outer reference alive while the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    class DashboardLoadTask extends AsyncTask<Void, Void, OmsDashboard> {

        protected OmsDashboard fetchDashboard(Void... params) {

            OmsDashboard dashboard;

            EdsConnector connector = EdsConnector.getInstance(context);

            if (isCancelled())
                return null;

            try {
                dashboard = connector.getOmsDashboard();
            } catch (Exception e) {
                dashboard = null;
                Log.d(TAG, "Initial getOmsDashboard call failed:" + e.getMessage() + ". Will try to re-authenticate the user using previous token");
            }

            // Covers both a thrown exception and a null return. The first account of the app's
            // type provides the name and stored password used as the login token.
            if (dashboard == null) {

                AccountManager accountManager = AccountManager.get(context);
                Account[] accounts = accountManager.getAccountsByType("com.mellano.sds.imoc.ACCOUNT");
                if (accounts.length == 0) {
                    Log.d(TAG, "Can't find account!!!!");
                    return null;
                }

                Account account = accounts[0];
                String password = accountManager.getPassword(account);

                if (isCancelled())
                    return null;

                try {
                    connector.loginWithToken(account.name, password);
                } catch (Exception e) {
                    Log.d(TAG, "Re-authentication call failed:" + e.getMessage() + ". User will have to perform a full login");
                    return null;
                }

                // Checked again after the re-login so a cancel issued meanwhile skips the retry.
                if (isCancelled())
                    return null;

                try {
                    dashboard = connector.getOmsDashboard();
                } catch (Exception e) {
                    Log.d(TAG, "getOmsDashboard call failed after re-authentication:" + e.getMessage() + ". User will have to perform a full login");
                    return null;
                }
            }

            // null here means either cancelled or the retry itself returned null.
            return (isCancelled() ? null : dashboard);
        }

        protected void deliverDashboard(OmsDashboard dashboard) {

            // Clearing the field before the callback lets the listener call startLoading or see
            // isLoading as false.
            task = null;

            if (listener != null) {
                listener.onDashboardLoaded(dashboard);
            }
        }

        @Override
        protected OmsDashboard doInBackground(Void... params) {
            return fetchDashboard(params);
        }

        @Override
        protected void onCancelled() {
            // A load started after this one was cancelled stays the running one.
            if (task == this) {
                task = null;
            }
        }

        @Override
        protected void onPostExecute(OmsDashboard result) {
            deliverDashboard(result);
        }
    }
}
