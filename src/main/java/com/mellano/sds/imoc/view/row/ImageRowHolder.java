/*
 * Bundles one row's title, subtitle and image; the OMS parameter adapter keeps it as the row tag.
 */
package com.mellano.sds.imoc.view.row;

import android.widget.ImageView;
import android.widget.TextView;

public class ImageRowHolder {
    public TextView title;
    public TextView subtitle;
    public ImageView image;
}
