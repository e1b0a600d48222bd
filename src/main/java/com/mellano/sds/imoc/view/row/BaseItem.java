package com.mellano.sds.imoc.view.row;

import java.io.Serializable;

/**
 * A list row model; the id doubles as the row's view type.
 */
public class BaseItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;

    public BaseItem(int id) {
        this.id = id;
    }
}
