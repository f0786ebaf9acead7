/*
 * Robolectric unit tests pin down several app pieces without a network: error-code texts, the
 * private-letter adapter's time labels and paging cursor, a private method that parses recording
 * times, the media cache path check, and view holders that size media or bind views by id. The
 * adapter tests share one setup, adapter(). It stores a session for user "1", so messages from
 * sender "1" become MyMessageCard and others ReceiverMessageCard. It also attaches an observer
 * that checks each reported change against getItemCount(). Private members are read or called
 * through ReflectionHelpers, so renaming them breaks these tests at run time rather than at
 * compile time.
 */
package com.calmevel.pvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmevel.pvp.model.message.PrivateLetterActivity;
import com.calmevel.pvp.model.message.PrivateLetterAdapter;
import com.calmevel.pvp.model.viewholder.MyProfileHeadViewHolder;
import com.calmevel.pvp.model.viewholder.PrivateLetterMeViewHolder;
import com.calmevel.pvp.model.viewholder.PublishDetailFooterViewHolder;
import com.calmevel.pvp.model.viewholder.cards.BaseCard;
import com.calmevel.pvp.model.viewholder.cards.MyMessageCard;
import com.calmevel.pvp.model.viewholder.cards.ReceiverMessageCard;
import com.calmevel.pvp.network.request.PrivateLetterRequest;
import com.calmevel.pvp.network.response.PrivateMessageResponse;
import com.calmevel.pvp.network.response.SessionResponse;
import com.calmevel.pvp.network.response.model.ConversationMessage;
import com.calmevel.pvp.network.response.model.MetaData;
import com.calmevel.pvp.network.response.model.User;
import com.calmevel.pvp.utils.DisplayMetricsTools;
import com.calmevel.pvp.utils.PreferencesStore;
import com.calmevel.pvp.utils.ShowError;
import com.calmevel.pvp.views.MyButton;
import com.calmevel.pvp.views.MyTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a text message whose sender id decides which card type the adapter makes, and whose
     * ts string is the time the label and paging tests reason about.
     */
    private static ConversationMessage message(String senderId, String ts) {
        ConversationMessage message = new ConversationMessage();
        message.sender = new User();
        message.sender.id = senderId;
        message.ts = ts;
        message.media_type = "text";
        return message;
    }

    /**
     * The session is saved first so that sender "1" is the signed-in user; the casts to
     * MyMessageCard in the tests depend on it.
     */
    private static PrivateLetterAdapter adapter() {
        SessionResponse me = new SessionResponse();
        me.id = "1";
        PreferencesStore.getInstance().saveSession(me);
        final PrivateLetterAdapter adapter = new PrivateLetterAdapter(RuntimeEnvironment.getApplication(), null);
        // Each insert the adapter reports must match its list, as RecyclerView counts on: one
        // more item, and not at the footer.
        final int[] count = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int itemCount) {
                // count starts at the size before any data and grows by each reported insert, so
                // an insert made without a notice, or reported with the wrong size, fails this
                // equality; the one-element array lets the anonymous class change it.
                count[0] += itemCount;
                assertEquals(count[0], adapter.getItemCount());
                assertNotEquals(-1, adapter.getItemViewType(start));
            }

            @Override
            public void onItemRangeChanged(int start, int itemCount) {
                // A change notice must leave the size as it was, so rows that are added have to be
                // reported as inserts.
                assertEquals(count[0], adapter.getItemCount());
            }
        });
        return adapter;
    }

    /**
     * This is the adapter's own list object, read by reflection rather than copied. The label test
     * reuses it after addReplyMessage, so the adapter must add to this list and not replace it.
     */
    private static List<BaseCard> cards(PrivateLetterAdapter adapter) {
        return ReflectionHelpers.getField(adapter, "messages");
    }

    @Test
    public void errorCodesBecomeMessages() {
        // A known code maps to its string resource, while an unknown code and null both fall back
        // to error_retry.
        assertEquals(context.getString(R.string.error_wrong_password), ShowError.showError("wrong_password"));
        assertEquals(context.getString(R.string.error_retry), ShowError.showError("no_such_code"));
        assertEquals(context.getString(R.string.error_retry), ShowError.showError(null));
    }

    @Test
    public void timeLabelsShowAfterFiveMinuteGaps() {
        PrivateLetterAdapter adapter = adapter();
        // Three messages give seven cards, with the message cards at positions 1, 3 and 5. A time
        // shows when the gap is counted from the last shown time, not from the previous message:
        // 1000 shows; 800 is 200 after it and hides; 650 is 350 from 1000 and shows, though only
        // 150 from 800.
        adapter.addMessage(Arrays.asList(message("1", "1000"), message("2", "800"), message("1", "650")));
        List<BaseCard> cards = cards(adapter);
        assertEquals(7, cards.size());
        assertTrue(((MyMessageCard) cards.get(1)).showTime);
        assertFalse(((ReceiverMessageCard) cards.get(3)).showTime);
        assertTrue(((MyMessageCard) cards.get(5)).showTime);
        assertEquals(context.getResources().getColor(R.color.bg), cards.get(0).dividerColor);
        // A reply on top counts forward from the newest shown time.
        adapter.addReplyMessage(message("2", "1200"));
        // 1200 is 200 past the newest shown time, 1000, so it gets no label; the new card lands at
        // position 1.
        assertFalse(((ReceiverMessageCard) cards.get(1)).showTime);
        // 1301 is measured from 1000, not 1200, because 1200 showed no time, and the gap of 301
        // brings the label back.
        adapter.addReplyMessage(message("2", "1301"));
        assertTrue(((ReceiverMessageCard) cards.get(1)).showTime);
    }

    /**
     * size is the page size put on the request, so a page holding fewer messages than size counts
     * as short. withDate adds a Date header; the last step of the paging test shows a page without
     * it sets hasMore to "offLine".
     */
    private static PrivateMessageResponse page(String size, boolean withDate, String... ts) {
        PrivateMessageResponse response = new PrivateMessageResponse();
        response.messages = new ArrayList<>();
        for (String t : ts) {
            response.messages.add(message("2", t));
        }
        response.meta = new PrivateMessageResponse.Meta();
        response.meta.more = "true";
        response.headers = withDate ? Collections.singletonMap("Date", "now") : Collections.<String, String>emptyMap();
        response.baseRequest = new PrivateLetterRequest("c");
        response.baseRequest.addParams("size", size);
        return response;
    }

    @Test
    public void pagingCursorMovesOnFullPagesOnly() {
        PrivateLetterAdapter adapter = adapter();
        adapter.addMessage(Collections.singletonList(message("2", "900")));
        // Two messages on a page of size 2 fill it, so the cursor moves to the oldest, 700, and
        // hasMore copies meta.more.
        adapter.addMoreMessage(page("2", true, "800", "700"));
        assertEquals("700", adapter.beforeTs);
        assertEquals("true", adapter.hasMore);
        // One message on a size-2 page is short and leaves the cursor at 700.
        adapter.addMoreMessage(page("2", true, "600"));
        assertEquals("700", adapter.beforeTs);
        // Without the Date header this short page still moves the cursor to 500, and hasMore
        // becomes "offLine" instead of meta.more.
        adapter.addMoreMessage(page("2", false, "500"));
        assertEquals("500", adapter.beforeTs);
        assertEquals("offLine", adapter.hasMore);
    }

    @Test
    public void recordingTimeParsesIntoDuration() {
        // get() returns the activity before any lifecycle method has run, which is enough for
        // calling getDuration directly.
        PrivateLetterActivity activity = Robolectric.buildActivity(PrivateLetterActivity.class).get();
        // Zero gives -2. Times under a minute give their seconds and store them as the duration
        // string. A full minute gives -1 while storing "60".
        assertEquals(-2, duration(activity, "00:00"));
        assertEquals(7, duration(activity, "00:07"));
        assertEquals("7", ReflectionHelpers.getField(activity, "duration"));
        assertEquals(25, duration(activity, "00:25"));
        assertEquals(-1, duration(activity, "01:00"));
        assertEquals("60", ReflectionHelpers.getField(activity, "duration"));
    }

    private static int duration(PrivateLetterActivity activity, String time) {
        return ReflectionHelpers.callInstanceMethod(activity, "getDuration", ClassParameter.from(String.class, time));
    }

    @Test
    public void mediaKeysOutsideTheCacheAreRefused() {
        // "a.jpg" resolves inside the message folder. "../message2/a.jpg" gives null even though
        // its resolved path begins with the same text as that folder, so a plain string-prefix
        // test would not refuse it.
        File inside = ReflectionHelpers.callStaticMethod(PrivateLetterAdapter.class, "messageCacheFile", ClassParameter.from(String.class, "a.jpg"));
        assertTrue(inside.getPath().endsWith("message/a.jpg"));
        assertNull(ReflectionHelpers.callStaticMethod(PrivateLetterAdapter.class, "messageCacheFile", ClassParameter.from(String.class, "../message2/a.jpg")));
    }

    @Test
    public void messageCardsSizeTheirMedia() {
        PrivateLetterMeViewHolder holder = new PrivateLetterMeViewHolder(LayoutInflater.from(context).inflate(R.layout.private_letter_me_item, null));
        MetaData landscape = new MetaData();
        landscape.width = "400";
        landscape.height = "300";
        // A 400 by 300 image gets a width of 200 dp and a height of that width divided by the 4:3
        // ratio, that is three quarters of it.
        holder.setImgSize(landscape);
        assertEquals(DisplayMetricsTools.dp2px(200), holder.iv_w_image.getLayoutParams().width);
        assertEquals((int) (DisplayMetricsTools.dp2px(200) / (4 / 3f)), holder.iv_w_image.getLayoutParams().height);
        // Without metadata the image width falls back to a fixed 480 pixels, and the video for the
        // same 400 by 300 metadata gets 525 pixels.
        holder.setImgSize(null);
        assertEquals(480, holder.iv_w_image.getLayoutParams().width);
        holder.setVideoSize(landscape);
        assertEquals(525, holder.video_view.getLayoutParams().width);
        MetaData audio = new MetaData();
        audio.duration = "12.7";
        // "12.7" is cut to 12, not rounded to 13, and shown with two apostrophes; a 12-second clip
        // gets a 104 dp bubble.
        assertEquals(12, holder.setAudioDuration(audio));
        assertEquals("12''", holder.tv_audio_duration.getText().toString());
        assertEquals(DisplayMetricsTools.dp2px(104), holder.layout_audio.getLayoutParams().width);
    }

    /**
     * Gives the view the id a holder looks up, adds it to the row, and returns it with its own
     * type so the test can compare it with the holder's field.
     */
    private static <T extends View> T add(ViewGroup row, T view, int id) {
        view.setId(id);
        row.addView(view);
        return view;
    }

    @Test
    public void otherListRowsBindTheirViewsById() {
        FrameLayout row = new FrameLayout(context);
        LinearLayout container = add(row, new LinearLayout(context), R.id.post_detail_emoji_container);
        View panel = add(row, new View(context), R.id.post_detail_emoji_view);
        MyTextView comment = add(row, new MyTextView(context), R.id.post_detail_comment);
        add(row, new ImageView(context), R.id.post_detail_emoji_icon);
        // The footer holder finds its views by id in the row built above and hides the emoji panel
        // when constructed; the emoji icon is in the row but not checked.
        PublishDetailFooterViewHolder footer = new PublishDetailFooterViewHolder(row);
        assertEquals(container, footer.emjContainer);
        assertEquals(comment, footer.comment);
        assertEquals(View.GONE, panel.getVisibility());

        FrameLayout head = new FrameLayout(context);
        MyButton edit = add(head, new MyButton(new ContextThemeWrapper(context, R.style.AppTheme)), R.id.profile_edit_btn);
        assertEquals(edit, new MyProfileHeadViewHolder(head).edit);
    }
}
