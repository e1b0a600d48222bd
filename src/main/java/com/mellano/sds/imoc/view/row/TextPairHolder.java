/*
 * Holds a list row's label and value text views in public fields.
 */
package com.mellano.sds.imoc.view.row;

import android.widget.TextView;

public class TextPairHolder {
    public TextView label;
    public TextView value;
}
