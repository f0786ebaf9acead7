/*
 * Holds the invitation code text view and the confirm text view of an invitation list item.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;

import com.calmevel.pvp.R;
import com.calmevel.pvp.views.MyTextView;

public class MyInvitationViewHolder extends BaseViewHolder {

    public MyTextView code;
    public MyTextView sure;

    public MyInvitationViewHolder(View itemView) {
        super(itemView);
        this.code = (MyTextView) itemView.findViewById(R.id.tv_invitation_code);
        this.sure = (MyTextView) itemView.findViewById(R.id.btn_sure);
    }
}
