/*
 * Holds one list row's text view in a public field.
 */
package com.mellano.sds.imoc.view.row;

import android.widget.TextView;

public class TextHolder {
    public TextView text;
}
