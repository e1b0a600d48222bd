/*
 * Shows one alert as a scrolling list of label/value rows, with a colored status banner and,
 * outside history mode, a bar of call, chat and share actions. newInstance stores the alert, its
 * application and the history flag as arguments, and onCreate reads them back. onActivityCreated
 * then builds the rows with buildDetails or takes them from saved state, and hands them to the
 * nested adapter, which picks one of three row layouts from each item's id. onResume adds scroll
 * and touch listeners that slide the actions bar in or hide it, and shareAlertDetails turns the
 * same rows into an HTML mail.
 */
package com.mellano.sds.imoc.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellano.sds.imoc.DateFormatter;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.activity.ImocTicketDetailsActivity;
import com.mellano.sds.imoc.dto.AlertedApplication;
import com.mellano.sds.imoc.dto.Bridge;
import com.mellano.sds.imoc.dto.HistoryNote;
import com.mellano.sds.imoc.dto.PerfAlert;
import com.mellano.sds.imoc.view.row.BaseItem;
import com.mellano.sds.imoc.view.row.StringPairItem;
import com.mellano.sds.imoc.view.row.TextPairHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Alert details view
 */
public class AlertDetailsFragment extends ListFragment {
    private AlertedApplication mApp;
    private PerfAlert mAlert;
    
    /**
     * When true the alert is shown as a past record: no status banner, no actions bar, no footer
     * filler and no bridge row, rows use history colors, and sharing comes from the options menu
     * instead of the bar.
     */
    private boolean mHistoryMode;
    
    /**
     * Rows shown by the list and reused by shareAlertDetails; they come from buildDetails or from
     * saved state, and every entry is read as a StringPairItem whose id selects the row layout.
     */
    private ArrayList<BaseItem> mDetails;
    
    /**
     * Custom layout that takes the stock list's place in onCreateView; it holds the list, the
     * status text and the actions bar.
     */
    private View mListContainer;
    private ListView mListView;
    private View mActionsBar;
    
    /**
     * Stores the arguments under the keys onCreate reads; both objects go into the Bundle as
     * Serializable values.
     */
    public static AlertDetailsFragment newInstance(AlertedApplication appName, PerfAlert alert, boolean historyMode) {
        AlertDetailsFragment f = new AlertDetailsFragment();

        Bundle args = new Bundle();
        args.putSerializable("alert_argument", alert);
        args.putSerializable("app_name_argument", appName);
        args.putBoolean("history_mode_argument", historyMode);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        
        mAlert = (PerfAlert) getArguments().getSerializable("alert_argument");
        mApp = (AlertedApplication) getArguments().getSerializable("app_name_argument");
        mHistoryMode = getArguments().getBoolean("history_mode_argument", false);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets ListFragment build its default view, then puts the custom layout in its list's
        // place, at the same child index and with the same layout params. The new layout has its
        // own list with android.R.id.list, which mListView points to.
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        ListView list = (ListView) ret.findViewById(android.R.id.list);
        ViewGroup rootView = (ViewGroup) list.getParent();   
        int index = rootView.indexOfChild(list);
        rootView.removeViewAt(index);
        mListContainer = inflater.inflate(R.layout.alert_details_list, container, false);
        mListView = (ListView) mListContainer.findViewById(android.R.id.list);
        rootView.addView(mListContainer, index, list.getLayoutParams());
        
        return ret;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After a recreation, the fields and the built rows come from onSaveInstanceState, so
        // buildDetails runs only on a first creation.
        if (savedInstanceState != null) {
            mApp = (AlertedApplication)savedInstanceState.getSerializable("mApp");
            mAlert = (PerfAlert) savedInstanceState.getSerializable("mAlert");
            mDetails = (ArrayList<BaseItem>) savedInstanceState.getSerializable("mAlertDetails");
            mHistoryMode = savedInstanceState.getBoolean("mHistoryMode");
        } else {
            buildDetails();
        }

        //Add blank filler view for footer actions bar
        if (!mHistoryMode) {
            // A blank 60dp footer that cannot be selected keeps the last row from sitting under
            // the actions bar; applyDimension turns 60dp into pixels, e.g. 120px at a density of
            // 2.
            View footerRoot = new View(getActivity());
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getActivity().getResources().getDisplayMetrics());
            footerRoot.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) height));
            mListView.addFooterView(footerRoot, null, false);
        }

        TextView statusTextView = (TextView) mListContainer.findViewById(R.id.alert_details_list_statusTextView);
        statusTextView.setText(mAlert.status.toUpperCase());
        if (!mHistoryMode) {
            // The banner color follows outageType: G gives green, O orange, R red, and any other
            // value keeps the light grey default.
            int colorVal = R.color.light_grey_text;
            if (mAlert.outageType.equals("G")) {
                colorVal = R.color.green;
            } else if (mAlert.outageType.equals("O")) {
                colorVal = R.color.orange;
            } else if (mAlert.outageType.equals("R")) {
                colorVal = R.color.red;
            }

            statusTextView.setBackgroundColor(getResources().getColor(colorVal));
        } else {
        	statusTextView.setVisibility(View.GONE);
        }
        setListAdapter(new AlertDetailsAdapter(mDetails));

        mActionsBar = mListContainer.findViewById(R.id.alert_details_list_actionsBar);
        if (!mHistoryMode) {
            //Call action
            ImageButton callAction = (ImageButton) mActionsBar.findViewById(R.id.alert_details_list_actionsBar_call_action);
            final Bridge bridge = mAlert.bridge;
            // The call button is disabled when there is no bridge or its number is empty;
            // otherwise a click dials the URI built by the bridge.
            if (bridge == null || TextUtils.isEmpty(bridge.phoneNumber)) {
                callAction.setEnabled(false);
            } else {
                callAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        String uriStr = "";
                        // When the bridge needs a user id, the name of the first account of the
                        // app's own account type is passed to getURI; with no such account a toast
                        // is shown and no call is made.
                        if (bridge.uidRequired) {
                            AccountManager am = AccountManager.get(getActivity());
                            Account[] accArr = am.getAccountsByType("com.mellano.sds.imoc.ACCOUNT");
                            if (accArr.length != 0) {
                                Account acc = accArr[0];
                                uriStr = bridge.getURI(acc.name);
                            } else {
                                Toast.makeText(getActivity(), "Unable to identify the user name!!!",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            uriStr = bridge.getURI();
                        }
                        intent.setData(Uri.parse(uriStr));
                        startActivity(intent);
                    }
                });
            }

            //Chat action
            ImageButton chatAction = (ImageButton) mActionsBar
                    .findViewById(R.id.alert_details_list_actionsBar_chat_action);
            // Chat needs both a link and the chat app on the device; the link is then opened with
            // ACTION_VIEW.
            if (TextUtils.isEmpty(mAlert.qchatLink) || !isQchatInstalled()) {
                chatAction.setEnabled(false);
            } else {
                chatAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(mAlert.qchatLink));
                        startActivity(i);
                    }
                });
            }

            //Mail action
            ImageButton mailAction = (ImageButton) mActionsBar.findViewById(R.id.alert_details_list_actionsBar_share_action);
            // Sharing has no precondition, so this button is always wired outside history mode.
            mailAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareAlertDetails();
                }
            });
        } else {
            mActionsBar.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        //Show actions menu on list bottom
        if (!mHistoryMode) {
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // The list adapter's count includes the footer filler, so count is the
                    // filler's position; e.g. 12 rows plus the filler give count 12. The bar
                    // slides in when a scroll state change finds that position visible.
                    int count = mListView.getAdapter().getCount() - 1;
                    int position = mListView.getLastVisiblePosition();

                    if (position == count) {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
                        mActionsBar.startAnimation(anim);
                        mActionsBar.setVisibility(View.VISIBLE);
                    }
                    
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    
                }
            });

            //Hide actions on scroll up
            mListView.setOnTouchListener(new View.OnTouchListener() {
                // Y of the last ACTION_DOWN; each move is measured from it, not from the previous
                // move.
                private float lastY;

                public boolean onTouch(View v, MotionEvent event) {
                    // The event goes to the list first so it still scrolls; returning true then
                    // consumes it.
                    v.onTouchEvent(event);
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN :
                            this.lastY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE :
                            float curY = event.getY();

                            float deltaY = curY - this.lastY;
                            // A finger moving down (positive delta) restarts the slide-in
                            // animation on every such move, while a finger moving up hides the bar
                            // at once with no animation.
                            if (deltaY > 0) {
                                //Scroll down
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
                                mActionsBar.startAnimation(anim);
                                mActionsBar.setVisibility(View.VISIBLE);
                            } else if (deltaY < 0) {
                                //Scroll up
                                mActionsBar.setVisibility(View.GONE);
                            }
                            break;
                    }
                    return true;
                }
            });
        }
    }
    
    /**
     * Check if Qchat application is installed on the device
     * @return true if Qchat is installed otherwise false
     */
    private boolean isQchatInstalled() {
        // Walks every installed application and compares its package name with one fixed name,
        // returning true on the first match.
        PackageManager pm = getActivity().getPackageManager();
        List<ApplicationInfo> alInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo ai : alInfo) {
            if (ai.packageName.equals("com.att.q.activity")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Share alert details
     */
    private void shareAlertDetails() {
        // Rows are written in mDetails order, each label as an h3 heading and its value as a
        // paragraph.
        StringBuilder html = new StringBuilder();
        html.append("<html><body>");

        for (BaseItem base : mDetails) {
            StringPairItem item = (StringPairItem) base;
            html.append(String.format("<p><h3>%s</h3></p><p>%s</p>", item.first, item.second));
        }

        // The chat link is added under the heading Q only outside history mode.
        if (!mHistoryMode && !TextUtils.isEmpty(mAlert.qchatLink)) {
            html.append(String.format("<p><h3>Q</h3></p><p>%s</p>",
                    mAlert.qchatLink));
        }
        html.append("</body></html>");

        // A mailto URI with an empty address offers only apps that handle mailto and leaves the
        // recipient to the user. The HTML goes in EXTRA_HTML_TEXT, and a styled copy made by
        // Html.fromHtml goes in EXTRA_TEXT.
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mAlert.subject);
        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, html.toString());
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html.toString()));
        getActivity().startActivity(Intent.createChooser(
                sendIntent, 
                getResources().getString(R.string.alertDetailsShareDialogTitle)));
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only in history mode and only when the share item is not already
        // present, so repeated calls do not add it twice. Each item's title is then wrapped in a
        // span with the small text appearance.
        if (mHistoryMode && menu.findItem(R.id.action_share) == null) {
            inflater.inflate(R.menu.alerts_details_history_menu, menu);

            for (int location = 0; location < menu.size(); location++) {
                MenuItem mi = menu.getItem(location);

                String title = mi.getTitle().toString();
                Spannable newTitle = new SpannableString(title);
                newTitle.setSpan(new TextAppearanceSpan(getActivity(), R.style.ImocTextAppearance_Small),
                        0,
                        newTitle.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mi.setTitle(newTitle);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home pops the top back-stack entry at once, share builds the mail, and any other id goes
        // to the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home :
                getFragmentManager().popBackStackImmediate();
                ret = true;
                break;
            case R.id.action_share:
                shareAlertDetails();
                break;
            default :
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same keys onActivityCreated reads back, including the built rows, so they are
        // not built again.
        outState.putSerializable("mApp", mApp);
        outState.putSerializable("mAlert", mAlert);
        outState.putBoolean("mHistoryMode", mHistoryMode);
        outState.putSerializable("mAlertDetails", mDetails);
    }

    /**
     * The three view types match the ids that buildDetails sets: 0 for a plain row, 1 for priority
     * and 2 for the ticket row. Because getItemViewType returns the id, a recycled convertView
     * always has the layout of its own type.
     */
    class AlertDetailsAdapter extends ArrayAdapter<BaseItem> {
        public AlertDetailsAdapter(ArrayList<BaseItem> details) {
            super(getActivity(), 0, details);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            TextPairHolder holder;

            // A new row view is inflated for its type, and type 2 rows also get a click that opens
            // the ticket screen with the alert's ticket number and the history flag. All layouts
            // use the same two TextView ids, and the holder kept in the tag saves looking them up
            // again.
            if (convertView == null) {
                holder = new TextPairHolder();
                switch (type) {
                    case 0 :
                        convertView = getActivity().getLayoutInflater()
                                .inflate(R.layout.alert_details_list_item, null);
                        break;
                    case 1 :
                        convertView = getActivity().getLayoutInflater()
                                .inflate(R.layout.alert_details_list_item_priority, null);
                        break;
                    case 2 :
                        convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.alert_details_list_item_aots_ticket, null);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ImocTicketDetailsActivity.class);
                                intent.putExtra(ImocTicketDetailsActivity.EXTRA_TICKET_NUMBER,
                                        mAlert.aotsTicketNumber);
                                intent.putExtra(ImocTicketDetailsActivity.EXTRA_HISTORY_MODE,
                                        mHistoryMode);
                                startActivity(intent);
                            }
                        });
                        break;

                    default :
                        break;
                }

                holder.label = (TextView) convertView.findViewById(R.id.alert_details_list_item_keyTextView);
                holder.value = (TextView) convertView.findViewById(R.id.alert_details_list_item_valueTextView);

                // History colors are set only when a view is inflated; mHistoryMode does not
                // change for a shown fragment, so recycled views keep the right colors.
                if (mHistoryMode) {
                    holder.label.setTextColor(getResources().getColor(
                            R.color.alert_details_history_mode_key));
                    holder.value.setTextColor(getResources().getColor(
                            R.color.alert_details_history_mode_value));
                }

                convertView.setTag(holder);
            } else {
                holder = (TextPairHolder) convertView.getTag();
            }

            StringPairItem item = (StringPairItem) getItem(position);
            holder.label.setText(item.first);
            holder.value.setText(item.second);

            return convertView;
        }
    }

    /**
     * Create alert details
     */
    void buildDetails() {
        // Builds rows in display order: priority first (type 1), then the fixed fields with dates
        // formatted by DateFormatter, one row per history note labeled with its date, an optional
        // bridge row, and the ticket row (type 2) last.
        mDetails = new ArrayList<BaseItem>();
        mDetails.add(new StringPairItem(1, "Priority", mAlert.priority));
        mDetails.add(new StringPairItem(0, "Issue", mAlert.issue));
        mDetails.add(new StringPairItem(0, "Business Impact", mAlert.businessImpact));
        mDetails.add(new StringPairItem(0, "Root Cause", mAlert.rootCause));
        mDetails.add(new StringPairItem(0, "Impacted Applications", TextUtils.join(", ", mAlert.impactedApplications)));
        mDetails.add(new StringPairItem(0, "Start Date", DateFormatter.getInstance().formatDateTime(mAlert.startDate)));
        mDetails.add(new StringPairItem(0, "End Date", DateFormatter.getInstance().formatDateTime(mAlert.endDate)));
        mDetails.add(new StringPairItem(0, "Resolution", mAlert.resolution));
        mDetails.add(new StringPairItem(0, "Mitigation", mAlert.mitigation));
        mDetails.add(new StringPairItem(0, "RM", mAlert.rm));
        mDetails.add(new StringPairItem(0, "Degradation", mAlert.degradation));
        mDetails.add(new StringPairItem(0, "Update Note", mAlert.updateNote));
        
        if (mAlert.historyNotes != null) {
            for (HistoryNote historyNote : mAlert.historyNotes) {
            	StringPairItem item = new StringPairItem(0,
            			DateFormatter.getInstance().formatDateTime(historyNote.date),
            			historyNote.note);
            	mDetails.add(item);
            }
        }

        // The bridge row is added only outside history mode and only when there is a bridge
        // number.
        if(mAlert.bridge != null && !TextUtils.isEmpty(mAlert.bridge.phoneNumber) && !mHistoryMode){
            if (mAlert.bridge.uidRequired) {
                // The first 10 characters are taken as the phone number, and the text after the
                // last comma, minus its final character, as the PIN; e.g. "0123456789,,4321#"
                // gives phone "0123456789" and PIN "4321".
                String phoneNumber = mAlert.bridge.phoneNumber.substring(0, 10);
                String pinCode = mAlert.bridge.phoneNumber;
                pinCode = pinCode.substring(pinCode.lastIndexOf(",") + 1, pinCode.length() - 1);
                mDetails.add(new StringPairItem(0, "Bridge", "Phone: " + phoneNumber
                        + "\nPIN Code: " + pinCode));
            } else {
                mDetails.add(new StringPairItem(0, "Bridge", "Phone: " + mAlert.bridge.phoneNumber));
            }
        }
        mDetails.add(new StringPairItem(2, "AOTS", mAlert.aotsTicketNumber));
        
        //Remove empty items
        Iterator<BaseItem> ii = mDetails.iterator();
        // Removing through the iterator avoids a ConcurrentModificationException. A null or ""
        // value drops its row, e.g. an alert with no rootCause has no Root Cause row.
        while (ii.hasNext()) {
            BaseItem item = ii.next();
            if (TextUtils.isEmpty(((StringPairItem) item).second)) {
                ii.remove();
            }
        }
    }
}
