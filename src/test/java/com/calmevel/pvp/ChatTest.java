/*
 * Robolectric tests of the private chat screen run against the local test server. Each test signs
 * Alice in, opens PrivateLetterActivity on one channel, and drives it through clicks, touches and
 * activity results. It then checks what the server stored by fetching the channel's newest
 * message. Helpers lay the list out by hand so view holders exist, and write real JPEGs or byte
 * files where the camera or microphone would. Failures come from swapping in an expired session
 * token or revoked storage credentials; Alice's session is then restored to prove the retry path.
 */
package com.calmevel.pvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.calmevel.pvp.controller.CameraAlbumHelper;
import com.calmevel.pvp.model.message.CloseKeyboardEvent;
import com.calmevel.pvp.model.message.MeSendEvent;
import com.calmevel.pvp.model.message.MessageReadEvent;
import com.calmevel.pvp.model.message.PrivateLetterActivity;
import com.calmevel.pvp.model.message.PrivateLetterFragment;
import com.calmevel.pvp.model.message.PrivateLetterImageActivity;
import com.calmevel.pvp.model.message.PrivateLetterVideoActivity;
import com.calmevel.pvp.model.message.TakeVideoActivity;
import com.calmevel.pvp.model.my.MyProfileActivity;
import com.calmevel.pvp.model.viewholder.PrivateLetterMeViewHolder;
import com.calmevel.pvp.model.viewholder.PrivateLetterReceiverViewHolder;
import com.calmevel.pvp.network.handler.RequestLogic;
import com.calmevel.pvp.network.request.PrivateLetterRequest;
import com.calmevel.pvp.network.request.SendPrivateLetterRequest;
import com.calmevel.pvp.network.response.PrivateMessageResponse;
import com.calmevel.pvp.network.response.STSResponse;
import com.calmevel.pvp.network.response.SessionResponse;
import com.calmevel.pvp.network.response.model.ConversationMessage;
import com.calmevel.pvp.persistence.ConversationDatabase;
import com.calmevel.pvp.utils.PreferencesStore;
import com.calmevel.pvp.utils.SDCardUtil;
import com.calmevel.pvp.utils.STSUtils;
import com.calmevel.pvp.utils.eventbus.EventBus;
import com.calmevel.pvp.utils.eventbus.Subscription;
import com.calmevel.pvp.utils.media.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

public class ChatTest extends AppTestCase {
    /**
     * The screen's intent and every direct request use this one channel, so newest() sees the
     * conversation the screen shows.
     */
    private static final String CHANNEL = "c-alice-bob";
    private SessionResponse alice;
    /**
     * Kept so a test can finish the activity's lifecycle itself after pressing back.
     */
    private ActivityController<PrivateLetterActivity> chat;

    @Before
    public void signInAlice() {
        // Kept so tests that save an expired token can put the valid session back.
        alice = signIn("13800000001", "alice123");
    }

    private PrivateLetterActivity start() {
        // intent_pl_position 3 is the value that comes back as MessageReadEvent.position when the
        // chat is left.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateLetterActivity.class)
                .putExtra("intent_pl_channel", CHANNEL).putExtra("intent_pl_username", "bob").putExtra("intent_pl_position", 3);
        // setup() drives create, start and resume, so the fragment is attached by the time the
        // activity is returned.
        chat = Robolectric.buildActivity(PrivateLetterActivity.class, intent).setup();
        return chat.get();
    }

    private PrivateLetterActivity open() {
        PrivateLetterActivity activity = start();
        // The first page: a spacer, 20 cards each with its spacer, and the footer.
        waitFor(() -> fragment(activity).adapter.getItemCount() == 42);
        return activity;
    }

    private static PrivateLetterFragment fragment(PrivateLetterActivity activity) {
        return (PrivateLetterFragment) activity.getSupportFragmentManager().findFragmentByTag(PrivateLetterFragment.class.getName());
    }

    private static RecyclerView.ViewHolder holder(PrivateLetterActivity activity, int position) {
        RecyclerView rv = fragment(activity).rv;
        // Measured at 480 by 4000 px and laid out before every lookup, so the top positions are
        // bound after adapter changes; findViewHolderForAdapterPosition returns null for positions
        // not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(position);
    }

    /**
     * The channel's newest message, as the server has it.
     */
    private static ConversationMessage newest() {
        PrivateLetterRequest request = new PrivateLetterRequest(CHANNEL);
        // Size 1 asks the server for one message; get(0) throws on an empty channel, and inside
        // waitFor that ends the test instead of retrying.
        request.addParams("size", "1");
        return RequestLogic.<PrivateMessageResponse>fetch("test", request, PrivateMessageResponse.class).messages.get(0);
    }

    private static void waitForNewest(String mediaType) {
        // The expected value is the receiver, so a newest message with a null media_type keeps the
        // wait going rather than throwing.
        waitFor(() -> mediaType.equals(newest().media_type));
    }

    private static void writeImage(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap of the given size is compressed as JPEG at quality 90, so the app
            // reads real dimensions from a real file.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Picks a photo of the given size from the gallery.
     */
    private static void pickPhoto(PrivateLetterActivity activity, int width, int height) throws IOException {
        // The click starts a pick for result; that same intent is fetched so the result below
        // answers the matching request.
        activity.findViewById(R.id.layout_pick_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writeImage(picked, width, height);
        // Answering with a file URI of the written JPEG makes the app load it as the chosen
        // picture.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /**
     * What the microphone would have recorded; Robolectric's recorder writes nothing.
     */
    private static void record(MediaUtils media) throws IOException {
        try (FileOutputStream out = new FileOutputStream(media.getTargetFilePath())) {
            // Writes five bytes at the recorder's target path, so the upload has a non-empty file.
            out.write("voice".getBytes());
        }
    }

    private static void touch(View view, int action, float y) {
        // Times are 0 and x is fixed at 10; only the action and y change, and y is what separates
        // a send (5) from a cancel (-50, above the button).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void chatOpensWithTheFirstPageThenOlderPagesOnScrolling() {
        PrivateLetterActivity activity = open();
        // Position 0 is the leading spacer and each card has its own spacer, so the newest card is
        // at 1 and older ones follow at 3, 5 and so on.
        PrivateLetterMeViewHolder own = (PrivateLetterMeViewHolder) holder(activity, 1);
        assertEquals("Let's go", own.text.getText().toString());
        assertEquals(View.VISIBLE, own.send_time.getVisibility());
        // These two neighbouring cards differ in send_time visibility, which pins how the first
        // page's times are shown.
        PrivateLetterReceiverViewHolder received = (PrivateLetterReceiverViewHolder) holder(activity, 3);
        assertEquals("Me too", received.text.getText().toString());
        assertEquals(View.GONE, received.send_time.getVisibility());
        PrivateLetterFragment fragment = fragment(activity);
        fragment.rv.scrollToPosition(41);
        // Scrolling to the footer at 41 loads the next page; 53 items is the count once it is in,
        // and hasMore is then the string "false".
        waitFor(() -> fragment.adapter.getItemCount() == 53);
        assertEquals("false", fragment.adapter.hasMore);
    }

    @Test
    public void textIsEchoedSentAndResentAfterAFailure() {
        PrivateLetterActivity activity = open();
        // All history loaded first: the footer and the send progress share one status.
        fragment(activity).rv.scrollToPosition(41);
        waitFor(() -> fragment(activity).adapter.getItemCount() == 53);
        EditText edit = activity.findViewById(R.id.private_letter_reply_edit);
        edit.setText("hello");
        activity.findViewById(R.id.layout_send).performClick();
        // The card appears at position 1 with its progress showing before any reply, so the echo
        // is local.
        assertEquals("hello", ((PrivateLetterMeViewHolder) holder(activity, 1)).text.getText().toString());
        assertEquals(View.VISIBLE, ((PrivateLetterMeViewHolder) holder(activity, 1)).progress.getVisibility());
        // Polls the server until the text is stored, then waits for the progress indicator, which
        // clears only after the reply.
        waitFor(() -> "hello".equals(newest().text));
        waitFor(() -> ((PrivateLetterMeViewHolder) holder(activity, 1)).progress.getVisibility() == View.GONE);

        // An expired session: the server refuses, and the card shows its failure badge.
        SessionResponse expired = PreferencesStore.getInstance().getUserInfo();
        // Saving the session with the token "expired" makes the next send carry a token the server
        // refuses.
        expired.token = "expired";
        PreferencesStore.getInstance().saveSession(expired);
        edit.setText("again");
        activity.findViewById(R.id.layout_send).performClick();
        waitFor(() -> ((PrivateLetterMeViewHolder) holder(activity, 1)).send_failure.getVisibility() == View.VISIBLE);
        // The refusal surfaces as the app's unauthorized message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_unauthorized), ShadowToast.getTextOfLatestToast());

        // Putting Alice's session back lets the next send and the retry succeed.
        PreferencesStore.getInstance().saveSession(alice);
        edit.setText("later");
        activity.findViewById(R.id.layout_send).performClick();
        // Once "later" is stored it takes position 1, pushing the failed "again" card down to 3,
        // where its badge is tapped.
        waitFor(() -> "later".equals(newest().text));
        ((PrivateLetterMeViewHolder) holder(activity, 3)).send_failure.performClick();
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        // android.R.id.button1 is the dialog's positive button; confirming resends "again", which
        // becomes the newest on the server.
        waitFor(() -> "again".equals(newest().text));
        // The resent card moves back to position 1, above "later", with its failure badge hidden.
        waitFor(() -> "again".equals(((PrivateLetterMeViewHolder) holder(activity, 1)).text.getText().toString()));
        assertEquals(View.GONE, ((PrivateLetterMeViewHolder) holder(activity, 1)).send_failure.getVisibility());
    }

    @Test
    public void resendInAnOtherwiseEmptyChat() {
        // With an expired session the first page is refused and the list holds no message.
        SessionResponse expired = PreferencesStore.getInstance().getUserInfo();
        expired.token = "expired";
        PreferencesStore.getInstance().saveSession(expired);
        // start() is used rather than open(), because a refused first page never reaches 42 items.
        PrivateLetterActivity activity = start();
        // The single toast is the refused page load; waiting for it lets that load settle before
        // sending.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        ((EditText) activity.findViewById(R.id.private_letter_reply_edit)).setText("alone");
        activity.findViewById(R.id.layout_send).performClick();
        // With no history, the sent card still lands at position 1, after the spacer.
        waitFor(() -> ((PrivateLetterMeViewHolder) holder(activity, 1)).send_failure.getVisibility() == View.VISIBLE);
        PreferencesStore.getInstance().saveSession(alice);
        ((PrivateLetterMeViewHolder) holder(activity, 1)).send_failure.performClick();
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        // The retry with the valid session stores "alone" and clears the badge on the only card.
        waitFor(() -> "alone".equals(newest().text));
        waitFor(() -> ((PrivateLetterMeViewHolder) holder(activity, 1)).send_failure.getVisibility() == View.GONE);
    }

    @Test
    public void refusedPhotoIsUploadedAgainAndItsCardMovesUp() throws Exception {
        PrivateLetterActivity activity = open();
        fragment(activity).rv.scrollToPosition(41);
        waitFor(() -> fragment(activity).adapter.getItemCount() == 53);
        // Storage credentials are fetched while the session is still valid, so the upload can
        // succeed after the token is swapped.
        STSUtils.requestOss();
        // The session expires after the credentials came: the upload works, the post is refused.
        SessionResponse expired = PreferencesStore.getInstance().getUserInfo();
        expired.token = "expired";
        PreferencesStore.getInstance().saveSession(expired);
        pickPhoto(activity, 60, 40);
        waitFor(() -> ((PrivateLetterMeViewHolder) holder(activity, 1)).send_failure.getVisibility() == View.VISIBLE);
        // The count after the failure, used below to show the retry moves the card rather than
        // adding another.
        int items = fragment(activity).adapter.getItemCount();

        PreferencesStore.getInstance().saveSession(alice);
        ((PrivateLetterMeViewHolder) holder(activity, 1)).send_failure.performClick();
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        waitForNewest("image");
        // The stored object sits under messages/ plus the key the message refers to, proving the
        // image reached storage.
        assertNotNull(server.object("messages/" + newest().attachment.key));
        waitFor(() -> ((PrivateLetterMeViewHolder) holder(activity, 1)).send_failure.getVisibility() == View.GONE);
        assertEquals(items, fragment(activity).adapter.getItemCount());

        // Storage refuses the upload itself: the new card shows its failure badge too.
        STSResponse revoked = PreferencesStore.getInstance().getSTSResponse();
        revoked.security_token = "revoked";
        // A bad security token makes storage itself refuse, before any message is posted.
        PreferencesStore.getInstance().saveSTSResponse(revoked);
        pickPhoto(activity, 60, 40);
        // The second photo adds one card and its spacer, two items, even though its upload fails.
        waitFor(() -> fragment(activity).adapter.getItemCount() == items + 2);
        waitFor(() -> ((PrivateLetterMeViewHolder) holder(activity, 1)).send_failure.getVisibility() == View.VISIBLE);
    }

    @Test
    public void photosAreScaledUploadedAndSent() throws Exception {
        PrivateLetterActivity activity = open();
        activity.findViewById(R.id.layout_take_photo).performClick();
        // Taking a photo launches ACTION_IMAGE_CAPTURE for result, and the test then writes the
        // capture in the camera's place.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // albumHelper is read by reflection to learn which temp file the camera was told to fill.
        CameraAlbumHelper helper = ReflectionHelpers.getField(activity, "albumHelper");
        writeImage(helper.getTempFile(), 600, 400);
        // The result carries no data; the app reads the temp file, as the 600 width below shows.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        waitForNewest("image");
        assertEquals("600", newest().attachment.metadata.width);
        assertNotNull(server.object("messages/" + newest().attachment.key));

        // Credentials past their expiry are requested anew before the next upload.
        STSResponse stale = PreferencesStore.getInstance().getSTSResponse();
        // An expiry in the past forces a new credentials request before uploading, so success with
        // the revoked token saved shows fresh credentials were fetched.
        stale.expiration = "2000-01-01T00:00:00Z";
        stale.security_token = "revoked";
        PreferencesStore.getInstance().saveSTSResponse(stale);
        pickPhoto(activity, 1600, 1200);
        // The 1600 by 1200 photo arrives as 800 by 600, 4:3 kept, and the stored file is at most
        // 300 KiB.
        waitFor(() -> "800".equals(newest().attachment.metadata.width));
        assertEquals("600", newest().attachment.metadata.height);
        assertTrue(server.object("messages/" + newest().attachment.key).length <= 300 * 1024);
    }

    @Test
    public void recordedVideoSendsThumbnailThenVideo() throws Exception {
        PrivateLetterActivity activity = open();
        activity.findViewById(R.id.layout_insert_video).performClick();
        Intent take = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The recorder screen is built by hand from the launched intent, because Robolectric
        // starts no activity on its own.
        TakeVideoActivity recorder = Robolectric.buildActivity(TakeVideoActivity.class, take).setup().get();
        View button = ((ViewGroup) ((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Two clicks on the content root's second button yield a result naming the video's folder
        // and file name.
        button.performClick();
        button.performClick();
        Intent result = shadowOf(recorder).getResultIntent();
        String path = result.getStringExtra("take_video_path");
        String key = result.getStringExtra("take_video_key");
        // The camera writes the video and its thumbnail; Robolectric's recorder writes nothing.
        try (FileOutputStream out = new FileOutputStream(new File(path, key))) {
            out.write("video".getBytes());
        }
        // The thumbnail sits beside the video under the same name, with .jpg for .mp4, which is
        // where the app looks for it.
        writeImage(new File(path, key.replace(".mp4", ".jpg")), 640, 480);
        shadowOf(activity).receiveResult(take, Activity.RESULT_OK, result);
        waitForNewest("video");
        // The message refers to the video key, while its 640 width comes from the thumbnail, which
        // is stored too.
        assertEquals(key, newest().attachment.key);
        assertEquals("640", newest().attachment.metadata.width);
        assertNotNull(server.object("messages/" + key.replace(".mp4", ".jpg")));
    }

    @Test
    public void voiceMessagesSendCancelAndTimeOut() throws Exception {
        PrivateLetterActivity activity = open();
        activity.findViewById(R.id.private_letter_mic).performClick();
        View mic = activity.findViewById(R.id.tv_send_mic);
        // mediaUtils is read by reflection to learn where the recorder writes.
        MediaUtils media = ReflectionHelpers.getField(activity, "mediaUtils");

        touch(mic, MotionEvent.ACTION_DOWN, 5);
        // Holding 3.5 s on the looper clock yields a duration of "3" below, whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        record(media);
        touch(mic, MotionEvent.ACTION_UP, 5);
        waitForNewest("audio");
        assertEquals("3", newest().attachment.metadata.duration);
        String firstKey = newest().attachment.key;

        touch(mic, MotionEvent.ACTION_DOWN, 5);
        // Down then up with no time passing is refused as too short, and nothing is sent.
        touch(mic, MotionEvent.ACTION_UP, 5);
        assertEquals(activity.getString(R.string.time_to_short), ShadowToast.getTextOfLatestToast());

        touch(mic, MotionEvent.ACTION_DOWN, 5);
        // Moving to y -50 and releasing there cancels instead of sending.
        touch(mic, MotionEvent.ACTION_MOVE, -50);
        touch(mic, MotionEvent.ACTION_UP, -50);
        assertEquals(activity.getString(R.string.cancel), ShadowToast.getTextOfLatestToast());

        touch(mic, MotionEvent.ACTION_DOWN, 5);
        record(media);
        // Holding past 60 s makes the recording stop and send by itself at "60", under a new key
        // and with the time-out toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> "60".equals(newest().attachment.metadata.duration));
        assertNotEquals(firstKey, newest().attachment.key);
        assertEquals(activity.getString(R.string.mic_time_out), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Posts a message directly, as another user's app would, with metadata in bracketed parameter
     * names; null values are passed as they are.
     */
    private void send(String mediaType, String key, String width, String height, String duration) {
        SendPrivateLetterRequest request = new SendPrivateLetterRequest(CHANNEL);
        request.addParams("media_type", mediaType);
        request.addParams("attachment[key]", key);
        request.addParams("attachment[metadata][width]", width);
        request.addParams("attachment[metadata][height]", height);
        request.addParams("attachment[metadata][duration]", duration);
        assertEquals(0, RequestLogic.fetch("test", request, PrivateMessageResponse.class).respCode);
    }

    @Test
    public void receivedMediaIsDownloadedAndOpens() throws Exception {
        // Bob uploads and sends an image, a video and a voice message, as his app would.
        signIn("13800000002", "bob123");
        // Bob's session fetches his own storage credentials for the uploads.
        STSUtils.requestOss();
        STSResponse sts = PreferencesStore.getInstance().getSTSResponse();
        File upload = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.jpg");
        writeImage(upload, 400, 300);
        // The same JPEG goes up under all four keys; the checks below need only that each object
        // exists.
        for (String key : new String[]{"pic.jpg", "clip.jpg", "clip.mp4", "voice.m4a"}) {
            STSUtils.initClient(sts).putObject(new PutObjectRequest(sts.oss_bucket_name, "messages/" + key, upload.getPath()));
        }
        // Sent in this order, so on Alice's screen the audio is at 1, the video at 3 and the image
        // at 5.
        send("image", "pic.jpg", "400", "300", null);
        send("video", "clip.mp4", "400", "300", null);
        send("audio", "voice.m4a", null, null, "4");
        // Switching back to Alice makes the screen show the three messages as received.
        PreferencesStore.getInstance().saveSession(alice);

        PrivateLetterActivity activity = open();
        File cache = SDCardUtil.getMessageCache();
        // Each received card sets a tag holding its local path once its download is done, so these
        // waits cover all three downloads.
        waitFor(() -> holder(activity, 5) != null && ((PrivateLetterReceiverViewHolder) holder(activity, 5)).iv_w_image.getTag(R.id.icc_tag_image_path) != null);
        waitFor(() -> ((PrivateLetterReceiverViewHolder) holder(activity, 3)).video_view.getTag(R.id.icc_tag_video) != null);
        waitFor(() -> ((PrivateLetterReceiverViewHolder) holder(activity, 1)).layout_audio.getTag(R.id.icc_tag_audio_path) != null);
        assertTrue(new File(cache, "pic.jpg").exists());

        PrivateLetterReceiverViewHolder image = (PrivateLetterReceiverViewHolder) holder(activity, 5);
        image.iv_w_image.performClick();
        Intent viewer = started(PrivateLetterImageActivity.class);
        // The viewer is given the cached file's path, not a remote address.
        assertEquals(new File(cache, "pic.jpg").getPath(), viewer.getStringExtra("intent_img_path"));
        Robolectric.buildActivity(PrivateLetterImageActivity.class, viewer).setup();

        ((PrivateLetterReceiverViewHolder) holder(activity, 3)).video_view.performClick();
        PrivateLetterVideoActivity player = Robolectric.buildActivity(PrivateLetterVideoActivity.class, started(PrivateLetterVideoActivity.class)).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The player ends up with the cached clip.mp4 as its video path.
        waitFor(() -> new File(cache, "clip.mp4").getPath().equals(shadowOf(video).getVideoPath()));

        PrivateLetterReceiverViewHolder voice = (PrivateLetterReceiverViewHolder) holder(activity, 1);
        String audio = (String) voice.layout_audio.getTag(R.id.icc_tag_audio_path);
        // Robolectric's MediaPlayer needs media info for a data source before it can prepare; 4000
        // ms matches the "4" sent.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(4000, 0));
        voice.layout_audio.performClick();
        // The fragment's player is read by reflection to confirm that tapping started playback.
        android.media.MediaPlayer playing = ReflectionHelpers.getField(fragment(activity), "player");
        assertTrue(playing.isPlaying());

        voice.user_icon.performClick();
        // Tapping the sender's icon opens his profile with user id "2".
        assertEquals("2", started(MyProfileActivity.class).getStringExtra("intent_user_id"));
    }

    @Test
    public void leavingTheChatMarksItRead() {
        // Called first so conversation.db exists before it is opened directly.
        ConversationDatabase.getOneConversation(CHANNEL);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("conversation.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Seeds 4 unread messages for the channel, which leaving the chat must clear.
            db.execSQL("INSERT INTO conversation (channel, unread_count) VALUES (?, ?)", new Object[]{CHANNEL, 4});
        }
        final MessageReadEvent[] read = new MessageReadEvent[1];
        // Registered before the screen opens, so the event posted on back press is caught.
        EventBus.getDefault().register(new Subscription<MessageReadEvent>() {
            @Override
            public void handleMessage(MessageReadEvent event) {
                read[0] = event;
            }
        });
        PrivateLetterActivity activity = open();
        activity.onBackPressed();
        assertEquals(0, ConversationDatabase.getOneConversation(CHANNEL).unread_count);
        // 3 is the intent_pl_position the screen was started with.
        assertEquals(3, read[0].position);
        // The server's read marker for the channel and user "1" is set asynchronously, hence the
        // wait.
        waitFor(() -> "1765962000.000".equals(server.readTs(CHANNEL, "1")));

        // The closed screen and its list no longer answer events.
        PrivateLetterFragment fragment = fragment(activity);
        View panel = activity.findViewById(R.id.view_pop);
        int items = fragment.adapter.getItemCount();
        // Runs the rest of the lifecycle so the screen and fragment drop their subscriptions.
        chat.pause().stop().destroy();
        // Forced visible so a CloseKeyboardEvent that still reached it would show as GONE.
        panel.setVisibility(View.VISIBLE);
        EventBus.getDefault().post(new CloseKeyboardEvent());
        // A MeSendEvent that still reached the list would add a card and change the count.
        EventBus.getDefault().post(new MeSendEvent("late", null));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(items, fragment.adapter.getItemCount());
    }

    @Test
    public void panelTakesTheKeyboardHeightAndToggles() {
        // Saved before opening, so the panel takes this height when the screen is created.
        PreferencesStore.getInstance().saveKeyboardHeight(640);
        PrivateLetterActivity activity = open();
        View panel = activity.findViewById(R.id.view_pop);
        assertEquals(640, panel.getLayoutParams().height);
        // With nothing typed, clicking the send control leaves the panel showing.
        activity.findViewById(R.id.layout_send).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        EventBus.getDefault().post(new CloseKeyboardEvent());
        assertEquals(View.GONE, panel.getVisibility());
        // The mic control swaps the text field for the hold-to-talk button, and a second click
        // swaps back.
        activity.findViewById(R.id.private_letter_mic).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_send_mic).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.private_letter_reply_edit).getVisibility());
        activity.findViewById(R.id.private_letter_mic).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.private_letter_reply_edit).getVisibility());
    }
}
