package com.calmevel.pvp.network.request;

/**
 * Whether sign-up needs an invitation code.
 */
public class InvitationRequest extends BaseRequest {
    public InvitationRequest() {
        super("GET", "invitation");
    }
}
