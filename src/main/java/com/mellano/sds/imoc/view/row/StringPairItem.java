/*
 * Row item holding two public, mutable strings; the id is handed unchanged to the BaseItem
 * constructor.
 */
package com.mellano.sds.imoc.view.row;

public class StringPairItem extends BaseItem {

    private static final long serialVersionUID = 1L;

    public String first;
    public String second;

    public StringPairItem(int id, String first, String second) {
        super(id);
        this.first = first;
        this.second = second;
    }
}
