/*
 * Response wrapping a user profile plus the shared envelope fields.
 */
package com.mellano.sds.imoc.connector.response;

import com.mellano.sds.imoc.dto.UserProfile;

public class UserProfileResponse extends AbstractResponse {

    public UserProfile userProfile;
}
