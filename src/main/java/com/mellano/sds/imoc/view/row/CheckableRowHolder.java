/*
 * Bundles the label and checkbox views of one checkable list row.
 */
package com.mellano.sds.imoc.view.row;

import android.widget.CompoundButton;
import android.widget.TextView;

public class CheckableRowHolder {
    public TextView label;
    public CompoundButton checkBox;
}
