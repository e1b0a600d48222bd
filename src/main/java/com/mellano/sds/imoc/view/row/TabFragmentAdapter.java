/*
 * Each page is a fragment tagged with the pager's container id and its position, so a page that
 * leaves and comes back finds its own fragment again instead of building a new one. Every add,
 * attach and detach made during one pager update goes into a single transaction held in a field.
 * That transaction is begun lazily and then committed and cleared by finishUpdate; subclasses only
 * supply new fragments through getItem.
 */
package com.mellano.sds.imoc.view.row;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter whose pages are fragments. A page's fragment is added to the pager the first
 * time it is shown, detached when the pager drops it and attached again when it comes back.
 */
public abstract class TabFragmentAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Null outside a pager update; whichever of instantiateItem or destroyItem runs first begins
     * it.
     */
    private FragmentTransaction transaction;

    public TabFragmentAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // For container id 7 and position 2 the tag is page:7:2; detached fragments keep their
        // tag, so the lookup below finds them.
        String tag = "page:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
