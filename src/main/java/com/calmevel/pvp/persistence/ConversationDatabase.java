/*
 * Each static call opens its own helper on conversation.db, runs one statement and closes the
 * helper and any cursor through try-with-resources, so no connection stays open between calls. The
 * channel is the primary key, so each channel has at most one stored unread count.
 */
package com.calmevel.pvp.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calmevel.pvp.MainApplication;
import com.calmevel.pvp.network.response.model.Conversation;

/**
 * The message list's conversations and their unread counts, kept in SQLite.
 */
public class ConversationDatabase extends SQLiteOpenHelper {
    /**
     * Private, so instances exist only inside the static methods below, which close them.
     */
    private ConversationDatabase() {
        super(MainApplication.getApp(), "conversation.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE conversation (channel TEXT PRIMARY KEY, unread_count INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static Conversation getOneConversation(String channel) {
        try (ConversationDatabase helper = new ConversationDatabase();
             Cursor cursor = helper.getWritableDatabase().rawQuery("SELECT channel, unread_count FROM conversation WHERE channel = ?", new String[]{channel})) {
            // An unknown channel gives null, not a conversation with a count of zero.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Conversation conversation = new Conversation();
            conversation.channel = cursor.getString(0);
            conversation.unread_count = cursor.getInt(1);
            return conversation;
        }
    }

    /**
     * Takes the conversation's unread messages off its stored count.
     */
    public static void subtractUnReadCount(Conversation conversation) {
        try (ConversationDatabase helper = new ConversationDatabase()) {
            // MAX clamps at zero: a stored 3 minus 5 leaves 0, not -2. An unknown channel matches
            // no row, and nothing changes.
            helper.getWritableDatabase().execSQL("UPDATE conversation SET unread_count = MAX(unread_count - ?, 0) WHERE channel = ?",
                    new Object[]{conversation.unread_count, conversation.channel});
        }
    }
}
