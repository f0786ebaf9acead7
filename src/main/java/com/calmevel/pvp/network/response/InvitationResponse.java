/*
 * Server answer with a URL and whether invitation codes are enabled.
 */
package com.calmevel.pvp.network.response;

public class InvitationResponse extends BaseResponse {
    public String myapp_url;
    public boolean enable_invitation_code;
}
