/*
 * Serializable user profile: a user id and the list of component ids attached to it.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;
import java.util.List;

public class UserProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public String userId;
    public List<String> componentIds;
}
