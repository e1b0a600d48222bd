/*
 * Bundles the label and icon views of one list row.
 */
package com.mellano.sds.imoc.view.row;

import android.widget.ImageView;
import android.widget.TextView;

public class IconTextHolder {
    public TextView label;
    public ImageView icon;
}
