/*
 * A row model carrying one text string alongside the id from BaseItem.
 */
package com.mellano.sds.imoc.view.row;

public class StringItem extends BaseItem {

    private static final long serialVersionUID = 1L;

    public String text;

    public StringItem(int id, String text) {
        super(id);
        this.text = text;
    }
}
