/*
 * A row model that adds display text and a boolean flag to the id from BaseItem.
 */
package com.mellano.sds.imoc.view.row;

public class FlaggedItem extends BaseItem {

    private static final long serialVersionUID = 1L;

    public String text;
    public boolean flag;

    public FlaggedItem(int id, String text, boolean flag) {
        super(id);
        this.text = text;
        this.flag = flag;
    }
}
