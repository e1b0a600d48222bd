/*
 * Fetches alert history for a profile on a background thread and reports it to the attached
 * activity through HistoryListener. It follows AlertsFragment step for step, except that both
 * server calls pass true as the second argument where that class passes false. Being retained, the
 * fragment keeps its task and profile while activities come and go. onAttach rebinds the listener
 * and onDetach unbinds it, so a finished load reaches only an activity attached at that moment.
 * The listener gets null when no account exists or the re-login or retry fails.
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
import com.mellano.sds.imoc.dto.AlertedApplication;

import java.util.List;

public class AlertsHistoryFragment extends Fragment {

    public interface HistoryListener {
        void onHistoryLoaded(List<AlertedApplication> result);
    }

    private static final String TAG = "imoc.AlertsHistoryTask";

    private HistoryLoadTask task;
    private HistoryListener listener;
    // Kept from onAttach, so a load goes on while the fragment is detached.
    private Context context;
    private String profile;

    public static AlertsHistoryFragment newInstance() {
        AlertsHistoryFragment fragment = new AlertsHistoryFragment();
        // The bundle is set even when empty, so the getArguments call in onCreate never sees null;
        // profile becomes null.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static AlertsHistoryFragment newInstanceWithProfile(String profile) {
        AlertsHistoryFragment fragment = new AlertsHistoryFragment();
        Bundle args = new Bundle();
        args.putString("profile", profile);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isLoading() {
        // Treats a cancelled task as idle straight away, although its thread may still be inside a
        // server call.
        return task != null && !task.isCancelled();
    }

    public void cancelLoading() {
        if (task != null) {
            // Only requests a stop. onPostExecute is then skipped in favour of onCancelled, so no
            // history is delivered for this run.
            task.cancel(false);
        }
    }

    public void startLoading() {
        task = new HistoryLoadTask();
        // Replaces any earlier task in the field; a new AsyncTask is needed because each one
        // executes a single time.
        task.execute(profile);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (HistoryListener) activity;
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation, so onCreate and the profile trimming
        // below run only when the fragment is first created.
        setRetainInstance(true);

        if (savedInstanceState == null) {
            profile = getArguments().getString("profile");
        } else {
            profile = savedInstanceState.getString("profile");
        }
        // Keep only the part of the profile after the first underscore
        if (profile != null && profile.indexOf("_") != -1) {
            // Example: "ab_cd" is sent to the server as "cd", while "abcd" is sent unchanged.
            profile = profile.substring(profile.indexOf("_") + 1);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("profile", profile);
    }

    public class HistoryLoadTask extends AsyncTask <String, Void, List<AlertedApplication>> {

        protected List<AlertedApplication> fetchAlerts(String... params) {

            List<AlertedApplication> alerts;

            EdsConnector connector = EdsConnector.getInstance(context);

            if (isCancelled())
                return null;

            try {
                alerts = connector.getAlertedApplications(params[0], true);
            } catch (Exception e) {
                alerts = null;
                Log.d(TAG, "Initial getAlertedApps call failed:" + e.getMessage() + ". Will try to re-authenticate the user using previous token");
            }

            // Fallback path: the first account of the app's type supplies its name and stored
            // password for loginWithToken, then the history call is tried once more.
            if (alerts == null) {

                AccountManager accountManager = AccountManager.get(context);
                Account[] accounts = accountManager.getAccountsByType("com.mellano.sds.imoc.ACCOUNT");
                if (accounts.length == 0) {
                    Log.d(TAG, "Can't find account!!!!");
                    return null;
                }

                Account account = accounts[0];
                String password = accountManager.getPassword(account);

                // Cancellation is checked between each blocking step, so a cancel stops the work
                // before the next server round trip.
                if (isCancelled())
                    return null;

                try {
                    connector.loginWithToken(account.name, password);
                } catch (Exception e) {
                    Log.d(TAG, "Re-authentication call failed:" + e.getMessage() + ". User will have to perform a full login");
                    return null;
                }

                if (isCancelled())
                    return null;

                try {
                    alerts = connector.getAlertedApplications(params[0], true);
                } catch (Exception e) {
                    Log.d(TAG, "getAlertedApps call failed after re-authentication:" + e.getMessage() + ". User will have to perform a full login");
                    return null;
                }
            }

            // Even a successful last call yields null if the task was cancelled while it ran.
            return (isCancelled() ? null : alerts);
        }

        protected void deliverAlerts(List<AlertedApplication> alerts) {
            // Clearing the field first lets onHistoryLoaded see isLoading as false.
            task = null;
            if (listener != null) {
                listener.onHistoryLoaded(alerts);
            }
        }

        @Override
        protected List<AlertedApplication> doInBackground(String... params) {
            return fetchAlerts(params);
        }

        @Override
        protected void onCancelled() {
            // A load started after this one was cancelled stays the running one.
            if (task == this) {
                task = null;
            }
        }

        @Override
        protected void onPostExecute(List<AlertedApplication> result) {
            deliverAlerts(result);
        }
    }
}
