/*
 * Lets the user choose which systems and priorities to filter by, and reports the choice to the
 * hosting activity. The full lists and the current selections arrive as arguments, or from saved
 * state after recreation, and are handed to FilterAdapter. The adapter builds one list with a
 * priorities section and a systems section, each under a header whose checkbox selects or clears
 * its group. The selection lives in the adapter's FlaggedItem flags, so the OK button, and saved
 * state, read it from the adapter rather than from the fields here. The host activity must
 * implement SelectFiltersListener and receives either onApply with the chosen lists or onCancel.
 */
package com.mellano.sds.imoc.view;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.view.row.BaseItem;
import com.mellano.sds.imoc.view.row.CheckableRowHolder;
import com.mellano.sds.imoc.view.row.FlaggedItem;
import com.mellano.sds.imoc.view.row.IconTextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SelectFiltersFragment extends ListFragment {

    /**
     * These are the full option lists. FilterAdapter sorts these same list objects in place, so
     * after onActivityCreated they are in natural string order.
     */
    ArrayList<String> systems;
    ArrayList<String> priorities;
    /**
     * These hold only the selection the fragment started with; toggles made by the user are not
     * written back here.
     */
    ArrayList<String> selectedSystems;
    ArrayList<String> selectedPriorities;

    private SelectFiltersListener listener;

    private FilterAdapter adapter;

    private Button okButton;

    private Button cancelButton;

    public interface SelectFiltersListener {
        void onApply(ArrayList<String> selectedSystems, ArrayList<String> selectedPriorities);

        void onCancel();
    }

    public SelectFiltersFragment() {
    }

    /**
     * The four lists are stored under separate keys, and onActivityCreated reads them back only
     * when there is no saved instance state.
     */
    public static SelectFiltersFragment newInstance(ArrayList<String> systems, ArrayList<String> selectedSystems,
            ArrayList<String> priorities, ArrayList<String> selectedPriorities) {
        SelectFiltersFragment fragment = new SelectFiltersFragment();
        Bundle args = new Bundle();
        args.putSerializable("arg_systems", systems);
        args.putSerializable("arg_priorities", priorities);
        args.putSerializable("arg_selected_systems", selectedSystems);
        args.putSerializable("arg_selected_priorities", selectedPriorities);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The saved selected lists were taken from the adapter's flags, so toggles made before
        // recreation are restored.
        if (savedInstanceState != null) {
            systems = savedInstanceState.getStringArrayList("mSystems");
            priorities = savedInstanceState.getStringArrayList("mPriorities");
            selectedSystems = savedInstanceState.getStringArrayList("mSelectedSystems");
            selectedPriorities = savedInstanceState.getStringArrayList("mSelectedPriorities");
        } else {
            systems = (ArrayList<String>) getArguments().getSerializable("arg_systems");
            priorities = (ArrayList<String>) getArguments().getSerializable("arg_priorities");
            selectedSystems = (ArrayList<String>) getArguments().getSerializable("arg_selected_systems");
            selectedPriorities = (ArrayList<String>) getArguments().getSerializable("arg_selected_priorities");
        }

        // The adapter needs all four lists at once, so it is created only after they are loaded
        // from one source or the other.
        adapter = new FilterAdapter(systems, selectedSystems, priorities, selectedPriorities);
        setListAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            listener = (SelectFiltersListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_filters_list, container, false);
        okButton = (Button) v.findViewById(R.id.select_filters_list_okButton);
        cancelButton = (Button) v.findViewById(R.id.select_filters_list_cancelButton);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity reference is dropped on detach so the fragment does not keep a detached
        // activity.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("mSystems", systems);
        outState.putStringArrayList("mPriorities", priorities);
        // The adapter's flags hold every toggle the user made.
        outState.putStringArrayList("mSelectedSystems", adapter.getSelectedSystems());
        outState.putStringArrayList("mSelectedPriorities", adapter.getSelectedPriorities());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The buttons were looked up in onCreateView, so their handlers are attached here once the
        // view exists.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both lists are rebuilt from the adapter's flags on each click, so they reflect
                // every toggle and come out in sorted order.
                listener.onApply(adapter.getSelectedSystems(), adapter.getSelectedPriorities());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        });
    }

    /**
     * List adapter showing the priorities and the systems, each group under a
     * header whose checkbox selects or clears the whole group.
     */
    private class FilterAdapter extends ArrayAdapter<BaseItem> {

        /**
         * The layout is as follows: index 0 is the priority header, then the sorted priorities,
         * then the system header, then the sorted systems. With priorities [High, Low] and systems
         * [A, B, C], the indices are 0 header, 1 High, 2 Low, 3 system header, 4 A, 5 B, 6 C.
         */
        ArrayList<BaseItem> items;
        /**
         * This maps the list position of each filter row to the holder of the view last built for
         * it, so a header toggle can update visible icons directly.
         */
        HashMap<Integer, IconTextHolder> itemViewsByPosition;

        /**
         * The priority header is always first, and systemHeaderIndex is set in the constructor.
         */
        int priorityHeaderIndex = 0, systemHeaderIndex;
        /**
         * These are captured when the header rows are built in getView, and are used by filter-row
         * clicks to update the header checkbox.
         */
        CheckableRowHolder priorityHeader, systemHeader;


        /**
         * Construct a new list adapter holding the priority header, the sorted priorities,
         * the system header and the sorted systems.
         */
        public FilterAdapter(ArrayList<String> systems, ArrayList<String> selectedSystems, ArrayList<String> priorities,
                             ArrayList<String> selectedPriorities) {
            // The resource id is 0 because getView inflates its own layouts.
            super(getActivity(), 0);

            // view types: 0 = filter item, 1 = systems header, 2 = priorities header.
            // A header is checked when all items of its group are selected.
            items = new ArrayList<BaseItem>();
            // Past the priority header and its P priorities, the system header falls at P + 1; for
            // example, with 2 priorities it falls at 3.
            systemHeaderIndex = (priorities.size() + 1);
            // The header starts checked when the counts match; for example, 2 selected of 2
            // priorities.
            items.add(new FlaggedItem(2, getString(R.string.all_priorities),
                    priorities.size() == selectedPriorities.size()));
            // Sorting before adding keeps each group in natural string order; it also reorders the
            // caller's list, which is the fragment's own field.
            Collections.sort(priorities);
            for (String p : priorities) {
                items.add(new FlaggedItem(0, p, selectedPriorities.contains(p)));
            }
            items.add(new FlaggedItem(1, getString(R.string.all_systems),
                    systems.size() == selectedSystems.size()));
            Collections.sort(systems);
            for (String s : systems) {
                items.add(new FlaggedItem(0, s, selectedSystems.contains(s)));
            }
            // The adapter's copy and items refer to the same FlaggedItem objects, so flag changes
            // made through items are seen by getItem.
            addAll(items);

            itemViewsByPosition = new HashMap<Integer, IconTextHolder>();
        }

        /**
         * This walks the indices strictly between the two headers; in the example layout these are
         * 1 and 2, and it returns each flagged text.
         */
        public ArrayList<String> getSelectedPriorities() {
            ArrayList<String> ret = new ArrayList<String>();
            for (int i = priorityHeaderIndex + 1; i < systemHeaderIndex; i++) {
                if (((FlaggedItem) items.get(i)).flag) ret.add(((FlaggedItem) items.get(i)).text);
            }
            return ret;
        }

        public ArrayList<String> getSelectedSystems() {
            ArrayList<String> ret = new ArrayList<String>();
            // The systems run from just after their header to the end of items, which is 4 through
            // 6 in the example layout.
            for (int i = systemHeaderIndex + 1; i < items.size(); i++) {
                if (((FlaggedItem) items.get(i)).flag) ret.add(((FlaggedItem) items.get(i)).text);
            }
            return ret;
        }

        @Override
        public int getItemViewType(int position) {
            // The item's id doubles as the view type (0 for a filter row, 1 for the systems
            // header, 2 for the priorities header), which stays within the 3 types reported by
            // getViewTypeCount.
            return getItem(position).id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Every branch below inflates a fresh layout, so convertView is not reused.
            final int itemViewType = getItemViewType(position);
            switch(itemViewType) {
                case 1:
                case 2:
                    // header
                    v = getActivity().getLayoutInflater().inflate(R.layout.select_filters_list_item_header, null);

                    final CheckableRowHolder headerHolder = new CheckableRowHolder();
                    headerHolder.label = (TextView) v.findViewById(R.id.select_filters_list_headerTextView);
                    headerHolder.checkBox = (CompoundButton) v.findViewById(R.id.select_filters_list_selectionButton);

                    v.setTag(headerHolder);

                    final FlaggedItem item = (FlaggedItem) getItem(position);

                    headerHolder.label.setText(item.text);
                    headerHolder.checkBox.setChecked(item.flag);

                    // The holder is remembered so that filter-row clicks in this group can set the
                    // header's checkbox.
                    if (itemViewType == 2) {
                        priorityHeader = headerHolder;
                    } else {
                        systemHeader = headerHolder;
                    }

                    // A header click flips the header's flag, copies it to every item in its
                    // group, and updates the icons of rows whose holders are registered.
                    headerHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FlaggedItem headerItem;
                            int startIndex, endIndex;

                            // The range runs from just after the header to the next header, or to
                            // the end of items for the systems group.
                            if (itemViewType == 2) {
                                headerItem = (FlaggedItem) items.get(priorityHeaderIndex);
                                startIndex = priorityHeaderIndex + 1;
                                endIndex = systemHeaderIndex;

                            } else {
                                headerItem = (FlaggedItem) items.get(systemHeaderIndex);
                                startIndex = systemHeaderIndex + 1;
                                endIndex = items.size();
                            }
                            // toggle the state
                            headerItem.flag = !headerItem.flag;
                            // now update all of the items
                            for (int i = startIndex; i < endIndex; i++) {
                                ((FlaggedItem) items.get(i)).flag = headerItem.flag;
                                // is the view for this item in-use?
                                if (itemViewsByPosition.containsKey(i)) {
                                    // Only rows with a registered holder are updated here; any
                                    // other row shows the new flag when getView next builds it.
                                    itemViewsByPosition.get(i).icon.setVisibility(headerItem.flag ? View.VISIBLE : View.INVISIBLE);
                                }
                            }
                        }
                    });

                    break;

                case 0:
                    v = getActivity().getLayoutInflater().inflate(R.layout.select_filters_list_item, null);

                    // store the views for this item in the "holder".  So, fetch the text view and image view
                    // from the newly inflated item layout, then place them within an instance of IconTextHolder,
                    // add that as the view's tag.
                    final IconTextHolder holder = new IconTextHolder();
                    holder.label = (TextView) v.findViewById(R.id.select_filters_list_itemTextView);
                    holder.icon = (ImageView) v.findViewById(R.id.select_filters_list_selectedImageView);

                    v.setTag(holder);

                    // A rebuilt row replaces the holder stored for its position, so the header
                    // toggle always updates the latest view.
                    itemViewsByPosition.put(position, holder);

                    // now get the filter item
                    final FlaggedItem filterItem = (FlaggedItem) getItem(position);

                    // now set the item's text and icon based on data from the filter item
                    holder.label.setText(filterItem.text);
                    holder.icon.setVisibility(filterItem.flag ? View.VISIBLE : View.INVISIBLE);

                    // A row click flips only this item, then recomputes whether its whole group is
                    // selected so the header stays in step.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // toggle the state of this item...
                            filterItem.flag = !filterItem.flag;
                            // update the icon in lieu of a complete getView() call...
                            holder.icon.setVisibility(filterItem.flag ? View.VISIBLE : View.INVISIBLE);

                            // now check to see if all items of this group are checked too.
                            boolean allFlagsSet = true;
                            int i, end;
                            int headerIndex;
                            CheckableRowHolder groupHeader;
                            // Positions before the system header belong to the priority group; in
                            // the example layout, position 2 is a priority and position 5 is a
                            // system.
                            if (position < systemHeaderIndex) {
                                i = priorityHeaderIndex + 1;
                                end = systemHeaderIndex;
                                groupHeader = priorityHeader;
                                headerIndex = priorityHeaderIndex;
                            } else {
                                i = systemHeaderIndex + 1;
                                end = items.size();
                                groupHeader = systemHeader;
                                headerIndex = systemHeaderIndex;
                            }
                            // The scan stops at the first unflagged item; one unselected entry is
                            // enough to leave the header unchecked.
                            for (; i < end; i++) {
                                if (!((FlaggedItem) items.get(i)).flag) {
                                    allFlagsSet = false;
                                    break;
                                }
                            }

                            // set the flag on the header item base on our state
                            ((FlaggedItem) items.get(headerIndex)).flag = allFlagsSet;
                            // and reflect it in the group header's checkbox
                            groupHeader.checkBox.setChecked(allFlagsSet);
                        }
                    });

                    break;
            }
            return v;
        }

        @Override
        public int getViewTypeCount() {
            // There are three layouts: a filter row, a systems header and a priorities header.
            return 3;
        }
    }
}
