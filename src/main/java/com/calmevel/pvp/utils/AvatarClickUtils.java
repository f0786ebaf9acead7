package com.calmevel.pvp.utils;

import android.content.Context;
import android.content.Intent;

import com.calmevel.pvp.model.my.MyProfileActivity;

public class AvatarClickUtils {
    /**
     * Opens the profile of the user with this id.
     */
    public static void clickToMyProfile(Context context, String userId) {
        Intent intent = new Intent(context, MyProfileActivity.class);
        intent.putExtra("intent_user_id", userId);
        context.startActivity(intent);
    }
}
