/*
 * Bundles the title and subtitle views of one two-line row.
 */
package com.mellano.sds.imoc.view.row;

import android.widget.TextView;

public class DualTextHolder {
    public TextView title;
    public TextView subtitle;
}
