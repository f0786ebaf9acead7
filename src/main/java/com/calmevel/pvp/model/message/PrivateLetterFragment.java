/*
 * Builds the chat list for one channel in code: a reversed RecyclerView fed by
 * PrivateLetterAdapter, so position 0 is the newest message. loadMessages fetches pages of 20
 * through RequestLogic. The scroll listener asks for the next older page with the adapter's
 * beforeTs while hasMore is "true" and no load is running. Own messages arrive as MeSendEvent on
 * the event bus and are added at once; both subscriptions are registered in onCreateView and
 * removed in onDestroy. Audio cards share one MediaPlayer, which is released on each new tap and
 * on destroy.
 */
package com.calmevel.pvp.model.message;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.pvp.R;
import com.calmevel.pvp.network.handler.RequestLogic;
import com.calmevel.pvp.network.koalahttp.KoalaTaskListener;
import com.calmevel.pvp.network.request.MessageReadRequest;
import com.calmevel.pvp.network.request.PrivateLetterRequest;
import com.calmevel.pvp.network.response.BaseResponse;
import com.calmevel.pvp.network.response.PrivateMessageResponse;
import com.calmevel.pvp.utils.ShowError;
import com.calmevel.pvp.utils.ToastUtil;
import com.calmevel.pvp.utils.eventbus.EventBus;
import com.calmevel.pvp.utils.eventbus.Subscription;

import java.io.IOException;

/**
 * The chat list of the channel in the activity's intent_pl_channel, newest at the bottom. It loads
 * the first page, then older pages as the list nears its oldest card, and plays tapped audio.
 */
public class PrivateLetterFragment extends Fragment {
    private static final String PAGE_SIZE = "20";
    public PrivateLetterAdapter adapter;
    public RecyclerView rv;
    private String channel;
    /**
     * This is true from the start of a request until its response arrives, so the scroll listener
     * does not send a second request for the same page.
     */
    private boolean loading;
    private MediaPlayer player;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        channel = getActivity().getIntent().getStringExtra("intent_pl_channel");
        adapter = new PrivateLetterAdapter(getActivity(), audioClick);
        rv = new RecyclerView(getActivity());
        // With reverseLayout true, item 0 sits at the bottom and older cards have higher
        // positions, so scrolling up raises findLastVisibleItemPosition.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A load starts when the last visible position is within two of the end, near the
                // oldest card. For example, with 40 items that is position 38 or more.
                if (!loading && "true".equals(adapter.hasMore)
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2) {
                    loadMessages(adapter.beforeTs);
                }
            }
        });
        rv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    EventBus.getDefault().post(new CloseKeyboardEvent());
                }
                // Returning false leaves the touch to the RecyclerView, so scrolling still works
                // after the keyboard is closed.
                return false;
            }
        });
        EventBus.getDefault().register(meSendEventSubscription);
        EventBus.getDefault().register(smoothSubscription);
        loadMessages(null);
        return rv;
    }

    /**
     * The first page without before, else the page older than before.
     */
    private void loadMessages(final String before) {
        loading = true;
        PrivateLetterRequest request = new PrivateLetterRequest(channel);
        request.addParams("size", PAGE_SIZE);
        if (before != null) {
            request.addParams("before", before);
            adapter.updateLoadStatus(PrivateLetterAdapter.LOAD_MORE);
        }
        // The task id includes the channel, so requests for different channels are tagged apart.
        new RequestLogic.Builder()
                .setTaskId("PrivateLetterList" + channel)
                .setRequest(request)
                .setListener(new KoalaTaskListener<PrivateMessageResponse>() {
                    @Override
                    protected void onResponse(PrivateMessageResponse result) {
                        loading = false;
                        // The loading flag is cleared before the branches, so after a failure a
                        // later scroll can try again. The load status is also ended so the list
                        // stops showing loading.
                        if (result.respCode != 0) {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                            adapter.updateLoadStatus(PrivateLetterAdapter.LOAD_END);
                        } else if (before == null) {
                            adapter.addMessage(result.messages);
                            // The list opens at the newest message, not where the footer went.
                            rv.scrollToPosition(0);
                        } else {
                            adapter.addMoreMessage(result);
                            // hasMore is read only after addMoreMessage has taken the page, and it
                            // chooses between showing more and showing the end.
                            adapter.updateLoadStatus("true".equals(adapter.hasMore) ? PrivateLetterAdapter.LOAD_MORE : PrivateLetterAdapter.LOAD_END);
                        }
                    }
                })
                .build().execute();
    }

    /**
     * Tells the server the channel has been read.
     */
    public void rePostMessageRead(String channel) {
        // The answer is ignored, because the empty onResponse does nothing on success or failure.
        new RequestLogic.Builder()
                .setTaskId("MessageRead" + channel)
                .setRequest(new MessageReadRequest(channel))
                .setListener(new KoalaTaskListener<BaseResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                    @Override
                    protected void onResponse(BaseResponse result) {
                    }
                })
                .build().execute();
    }

    private Subscription<MeSendEvent> meSendEventSubscription = new Subscription<MeSendEvent>() {
        @Override
        public void handleMessage(MeSendEvent event) {
            // The message is shown as sending, and the list jumps to position 0, the newest, so
            // the user sees it at once.
            adapter.addMeMessage(event.text, event.attachment);
            adapter.updateSendStatus(PrivateLetterAdapter.SENDING);
            rv.scrollToPosition(0);
        }
    };

    private Subscription<SmoothPrivateLetterEvent> smoothSubscription = new Subscription<SmoothPrivateLetterEvent>() {
        @Override
        public void handleMessage(SmoothPrivateLetterEvent event) {
            rv.smoothScrollToPosition(0);
        }
    };

    /**
     * Plays the tapped audio card's file; a card still downloading has no path yet.
     */
    private View.OnClickListener audioClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String path = (String) v.getTag(R.id.icc_tag_audio_path);
            if (path == null) return;
            // Only one clip plays at a time: the previous player is released before a new one is
            // made.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            try {
                player.setDataSource(path);
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This mirrors the registration in onCreateView, so bus events stop reaching this fragment
        // once it is destroyed.
        EventBus.getDefault().unregister(meSendEventSubscription);
        EventBus.getDefault().unregister(smoothSubscription);
        if (player != null) {
            player.release();
        }
    }
}
