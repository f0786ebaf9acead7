/*
 * Holds the avatar and name views of a user search result.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;

import com.calmevel.pvp.R;
import com.calmevel.pvp.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class SearchUserViewHolder extends BaseViewHolder {
    public SimpleDraweeView search_user_avatar;
    public MyTextView search_user_name;

    public SearchUserViewHolder(View itemView) {
        super(itemView);
        search_user_avatar = (SimpleDraweeView) itemView.findViewById(R.id.search_user_avatar);
        search_user_name = (MyTextView) itemView.findViewById(R.id.search_user_name);
    }
}
