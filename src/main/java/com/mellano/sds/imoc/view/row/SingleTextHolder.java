/*
 * Holds the single text view of one list row.
 */
package com.mellano.sds.imoc.view.row;

import android.widget.TextView;

public class SingleTextHolder {
    public TextView textView;
}
