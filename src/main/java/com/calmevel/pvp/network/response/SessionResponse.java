/*
 * The signed-in user's id, name, token and avatar, which PreferencesStore saves as JSON.
 */
package com.calmevel.pvp.network.response;

import com.calmevel.pvp.network.response.model.User;

public class SessionResponse extends BaseResponse {
    public String id;
    public String username;
    public String token;
    public User.Avatar avatar;
}
