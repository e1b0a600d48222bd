/*
 * Holds a list row's title, icon and subtitle views in public fields.
 */
package com.mellano.sds.imoc.view.row;

import android.widget.ImageView;
import android.widget.TextView;

public class TextImageHolder {
    public TextView title;
    public ImageView icon;
    public TextView subtitle;
}
