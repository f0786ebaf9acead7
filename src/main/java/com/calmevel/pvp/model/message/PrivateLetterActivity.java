/*
 * Runs the chat screen for one private conversation channel, which sends text, photos, recorded
 * video and held-to-record voice clips. A message with media first has its file uploaded to object
 * storage with temporary STS credentials. It then goes to the server as a request whose result
 * updates the send state of the adapter in PrivateLetterFragment. A layout listener measures the
 * soft keyboard and sizes a bottom attachment panel to match, so the panel and keyboard can swap
 * in the same space. Event-bus subscriptions let other components ask for a resend or for the
 * keyboard and panel to close.
 */
package com.calmevel.pvp.model.message;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calmevel.pvp.MainApplication;
import com.calmevel.pvp.R;
import com.calmevel.pvp.controller.BaseActivity;
import com.calmevel.pvp.controller.CameraAlbumHelper;
import com.calmevel.pvp.network.handler.RequestLogic;
import com.calmevel.pvp.network.koalahttp.ExecuteHelper;
import com.calmevel.pvp.network.koalahttp.KoalaTaskListener;
import com.calmevel.pvp.network.request.SendPrivateLetterRequest;
import com.calmevel.pvp.network.response.PrivateMessageResponse;
import com.calmevel.pvp.network.response.STSResponse;
import com.calmevel.pvp.network.response.model.Attachment;
import com.calmevel.pvp.network.response.model.Conversation;
import com.calmevel.pvp.network.response.model.ConversationMessage;
import com.calmevel.pvp.network.response.model.MetaData;
import com.calmevel.pvp.persistence.ConversationDatabase;
import com.calmevel.pvp.utils.ImageUtil;
import com.calmevel.pvp.utils.PreferencesStore;
import com.calmevel.pvp.utils.SDCardUtil;
import com.calmevel.pvp.utils.STSUtils;
import com.calmevel.pvp.utils.ShowError;
import com.calmevel.pvp.utils.StringUtils;
import com.calmevel.pvp.utils.SystemUtils;
import com.calmevel.pvp.utils.ToastUtil;
import com.calmevel.pvp.utils.eventbus.EventBus;
import com.calmevel.pvp.utils.eventbus.Subscription;
import com.calmevel.pvp.utils.media.MediaUtils;
import com.calmevel.pvp.views.MyButton;
import com.calmevel.pvp.views.MyTextView;
import com.calmevel.pvp.views.MyToolbar;

import java.io.File;
import java.util.UUID;

/**
 * Hosts PrivateLetterFragment, which shows the messages, and drives the input bar, the attachment
 * panel and the voice recorder below it.
 */
public class PrivateLetterActivity extends BaseActivity {
    /**
     * Added in initView; its adapter receives every send result and its list is scrolled after
     * each response.
     */
    private PrivateLetterFragment fragment;

    /**
     * Layout
     */
    private RelativeLayout mic_info;
    /**
     * The overlay that shows the recording hint text and icon while the voice button is held.
     */
    private MyTextView mic_info_text;
    private ImageView mic_info_icon;
    /**
     * The hold-to-record voice button, shown only in voice mode; initRecord attaches the touch
     * listener to it.
     */
    private MyButton btnSend;
    /**
     * The send/add icon, which turns into the send icon only while the text field has content.
     */
    private ImageView icon;
    /**
     * Times the current recording; its text feeds getDuration, and its tick listener enforces the
     * one-minute limit.
     */
    private Chronometer chronometer;
    private ImageView mic;
    private ImageView keyBoard;
    private EditText edit;
    /**
     * True while the bar is in voice mode, with the record button and keyboard icon shown and the
     * text field hidden.
     */
    private boolean isKeyBoard = false;
    /**
     * 判断是否输入框有没有value
     */
    private boolean isSend = false;
    /**
     * BottomLayout
     */
    private boolean isShow = false;
    /**
     * The bottom attachment panel; its height is kept equal to the last measured keyboard height.
     */
    private View view_pop;
    /**
     * Last nonzero keyboard height seen, seeded from preferences in initView.
     */
    private int keyBoardHeight;
    /**
     * Param
     */
    private String userName;
    /**
     * Text of the latest text message sent, taken from the field or from a resent message.
     */
    private String text;
    /**
     * Voice clip length in seconds as a string, set by getDuration or forced to "60" by the tick
     * listener before sendRecord reads it.
     */
    private String duration;
    InputMethodManager imm;
    /**
     * Conversation id from the intent; it is used for the request, task ids, unique ids and the
     * database lookup on back.
     */
    private String channel;
    /**
     * Keyboard height measured on the latest layout pass; zero when the visible frame reaches the
     * bottom of the root view.
     */
    private int layoutHeight;
    /**
     * List position from the intent, -1 when absent, echoed in MessageReadEvent on back.
     */
    private int position;
    /**
     * Record
     */
    private MediaUtils mediaUtils;
    private CameraAlbumHelper albumHelper;
    /**
     * Set while a held record gesture has been dragged up, so ACTION_UP discards the clip.
     */
    private boolean isCancel;
    /**
     * Guards startView so repeated calls during a drag do not reset the chronometer base.
     */
    private boolean isStart;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both subscriptions registered here are removed in onDestroy.
        EventBus.getDefault().register(closeKeyboardEventSubscription);
        setContentView(R.layout.activity_private_letter);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        channel = getIntent().getStringExtra("intent_pl_channel");
        userName = getIntent().getStringExtra("intent_pl_username");
        position = getIntent().getIntExtra("intent_pl_position", -1);
        EventBus.getDefault().register(reSendMessageEventSubscription);
        albumHelper = new CameraAlbumHelper(this);
        initView();
        // The listener below runs on every layout pass of the content view, which catches keyboard
        // open and close.
        final View mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = mRootView.getRootView().getHeight();
                // 键盘高度 = 根视图高度 - 可见区域底部
                int heightDifference = screenHeight - r.bottom;
                layoutHeight = heightDifference;
                // Only a new nonzero height resizes the panel and is saved, so a closed keyboard
                // keeps the last height.
                if (heightDifference != keyBoardHeight && heightDifference != 0) {
                    keyBoardHeight = heightDifference;
                    ViewGroup.LayoutParams p = view_pop.getLayoutParams();
                    p.height = keyBoardHeight;
                    view_pop.setLayoutParams(p);
                    PreferencesStore.getInstance().saveKeyboardHeight(heightDifference);
                }
            }
        });
    }


    /**
     * Wires the views and listeners and attaches the fragment, then sets up the recorder; it needs
     * view_pop and the send button to exist before the later steps touch them.
     */
    private void initView() {
        view_pop = findViewById(R.id.view_pop);
        int saveHeight = PreferencesStore.getInstance().getKeyboardHeight();
        // -1 means no height has been stored yet; otherwise the panel takes the keyboard size
        // before the keyboard is first opened.
        if (saveHeight != -1) {
            ViewGroup.LayoutParams p = view_pop.getLayoutParams();
            p.height = saveHeight;
            keyBoardHeight = saveHeight;
            view_pop.setLayoutParams(p);
        }

        icon = (ImageView) findViewById(R.id.private_letter_reply_send_icon);
        icon.setColorFilter(getResources().getColor(R.color.gray));
        mic = (ImageView) findViewById(R.id.private_letter_mic_icon);
        keyBoard = (ImageView) findViewById(R.id.private_letter_keyboard_icon);
        findViewById(R.id.layout_pick_photo).setOnClickListener(actionClickListener);
        findViewById(R.id.layout_take_photo).setOnClickListener(actionClickListener);
        findViewById(R.id.layout_insert_video).setOnClickListener(actionClickListener);
        findViewById(R.id.layout_send_location).setOnClickListener(actionClickListener);


        btnSend = (MyButton) findViewById(R.id.tv_send_mic);
        mic_info = (RelativeLayout) findViewById(R.id.mic_info);
        mic_info_text = (MyTextView) findViewById(R.id.mic_info_text);
        mic_info_icon = (ImageView) findViewById(R.id.mic_info_icon);
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        chronometer.setOnChronometerTickListener(tickListener);
        mic.setColorFilter(getResources().getColor(R.color.gray));
        keyBoard.setColorFilter(getResources().getColor(R.color.gray));
        mic.setVisibility(View.VISIBLE);
        edit = (EditText) findViewById(R.id.private_letter_reply_edit);
        edit.addTextChangedListener(textWatcher);
        edit.setOnClickListener(editClick);
        edit.setOnFocusChangeListener(focusChangeListener);

        findViewById(R.id.layout_send).setOnClickListener(sendOnClickListener);
        findViewById(R.id.private_letter_mic).setOnClickListener(micOnClickListener);

        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });

        if (!StringUtils.isEmpty(userName)) {
            toolbar.setTitle(userName);
        }
        // commitAllowingStateLoss adds the fragment even if state has already been saved.
        fragment = (PrivateLetterFragment) Fragment.instantiate(MainApplication.getApp(), PrivateLetterFragment.class.getName());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_content, fragment, PrivateLetterFragment.class.getName())
                .show(fragment).commitAllowingStateLoss();
        initRecord();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(closeKeyboardEventSubscription);
        EventBus.getDefault().unregister(reSendMessageEventSubscription);
    }

    /**
     * Before leaving, it marks the channel's conversation as read when the database has it, and
     * tells listeners which list position changed.
     */
    @Override
    public void onBackPressed() {
        Conversation conversation = ConversationDatabase.getOneConversation(channel);
        if (conversation != null) {
            ConversationDatabase.subtractUnReadCount(conversation);
            EventBus.getDefault().post(new MessageReadEvent(position));
            fragment.rePostMessageRead(channel);
        }
        super.onBackPressed();
    }


    /**
     * Builds and sends one message request for the channel. With an attachment it sends the
     * uploaded storage key and the metadata for that type: height and width for image or video,
     * duration for audio. With no attachment it sends text, either from the field with a local
     * echo via MeSendEvent, or from a message being resent. A resent message that has an
     * attachment recurses with that attachment alone.
     */
    private void sendPrivateLetter(final ConversationMessage message, final Attachment attachment) {
        SendPrivateLetterRequest request = new SendPrivateLetterRequest(channel);
        if (attachment != null) {
            request.addParams("media_type", attachment.type);
            // Types other than video, image and audio send only media_type besides the unique id.
            switch (attachment.type) {
                case "video":
                case "image":
                    request.addParams("attachment[key]", attachment.key);
                    request.addParams("attachment[metadata][height]", attachment.metadata.height);
                    request.addParams("attachment[metadata][width]", attachment.metadata.width);
                    break;
                case "audio":
                    request.addParams("attachment[key]", attachment.key);
                    request.addParams("attachment[metadata][duration]", attachment.metadata.duration);
                    break;
            }
        } else {
            if (message == null) {
                text = edit.getText().toString();
                EventBus.getDefault().post(new MeSendEvent(text, null));
            } else {
                if (message.attachment != null) {
                    sendPrivateLetter(null, message.attachment);
                    return;
                }
                text = message.text;
            }

            request.addParams("media_type", "text");
            request.addParams("text", text);
            // The unique id is the channel joined to the current time, for example channel "abc"
            // at time 1500 gives "abc1500".
            request.addParams("unique_id", channel + String.valueOf(SystemUtils.getCurrentTime()));
        }
        request.addParams("unique_id", channel + String.valueOf(SystemUtils.getCurrentTime()));
        new RequestLogic.Builder()
                .setTaskId("PrivateLetter" + channel + String.valueOf(SystemUtils.getCurrentTime()))
                .setRequest(request)
                .setListener(new KoalaTaskListener<PrivateMessageResponse>() {

                    @Override
                    protected void onResponse(PrivateMessageResponse result) {
                        // respCode 0 means success: the adapter is marked sent and any resent card
                        // is moved via reSend. Otherwise the adapter is marked failed and the
                        // server error code is shown as a toast.
                        if (result.respCode == 0) {
                            fragment.adapter.isSuccess = true;
                            fragment.adapter.updateSendStatus(PrivateLetterAdapter.SENDSUCCESS);
                            if (message != null) {
                                fragment.adapter.reSend(message);
                            }
                            if (attachment != null && attachment.isResend) {
                                fragment.adapter.reSend(attachment.message);
                            }
                        } else {
                            fragment.adapter.isSuccess(false);
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                        // In every case the list scrolls to the newest item at position 0 and the
                        // text field is cleared.
                        fragment.rv.smoothScrollToPosition(0);
                        edit.setText("");
                    }
                })
                .build()
                .execute();
    }

    /**
     * Turns picker results into attachments. Request code 4113 reads the helper's temp file, 4114
     * the returned content Uri, and 4116 the video screen's extras. A cancel or null data ends it
     * early, and without a network only an empty MeSendEvent is posted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED || data == null) {
            return;
        }
        if (requestCode == 4113) {
            // The image copy runs on a new thread so that file work stays off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (albumHelper.getTempFile() != null) {
                        File file = new File(SDCardUtil.getUploadTopicImageCache(), SDCardUtil.getFileName());
                        // The copy is written to a fresh cache file with the limits 800, 800 and
                        // 307200 (300 * 1024); the returned metadata goes with the upload.
                        MetaData metaData = SDCardUtil.copyImageFile(albumHelper.getTempFile(), file, 800, 800, 300 * 1024);
                        Attachment attachment = new Attachment();
                        attachment.path = file.getPath();
                        // A random UUID with ".jpg" becomes the storage key, so uploads do not
                        // collide.
                        attachment.key = UUID.randomUUID().toString() + ".jpg";
                        attachment.metadata = metaData;
                        attachment.type = "image";
                        if (SystemUtils.isNetworkAvailable(MainApplication.getApp())) {
                            publishPosts(attachment);
                        } else {
                            EventBus.getDefault().post(new MeSendEvent(null, null));
                        }
                    }
                }
            }).start();

        } else if (requestCode == 4114) {
            if (data != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = data.getData();
                        File file = new File(SDCardUtil.getUploadTopicImageCache(), SDCardUtil.getFileName());
                        MetaData metaData = SDCardUtil.copyImageFile(new File(ImageUtil.getImageAbsolutePath(uri)), file, 800, 800, 300 * 1024);
                        Attachment attachment = new Attachment();
                        attachment.path = file.getPath();
                        attachment.key = UUID.randomUUID().toString() + ".jpg";
                        attachment.metadata = metaData;
                        attachment.type = "image";
                        if (SystemUtils.isNetworkAvailable(MainApplication.getApp())) {
                            publishPosts(attachment);
                        } else {
                            EventBus.getDefault().post(new MeSendEvent(null, null));
                        }
                    }
                }).start();
            }
        } else if (requestCode == 4116) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                String path = bundle.getString("take_video_path");
                String key = bundle.getString("take_video_key");
                MetaData metaData = (MetaData) bundle.getSerializable("take_video_meta");
                Log.d("video", path + "/" + key);
                // The video screen returns an ".mp4" key; its thumbnail shares the base name, for
                // example "v1.mp4" becomes "v1.jpg" in the same directory.
                key = key.replace(".mp4", ".jpg");
                Attachment attachment = new Attachment();
                attachment.path = path + "/" + key;
                attachment.key = key;
                attachment.metadata = metaData;
                // The "thumb" type makes publishPosts upload the thumbnail first and then the
                // video.
                attachment.type = "thumb";
                if (SystemUtils.isNetworkAvailable(MainApplication.getApp())) {
                    publishPosts(attachment);
                } else {
                    EventBus.getDefault().post(new MeSendEvent(null, null));
                }
            }
        }
    }

    /**
     * Uploads an attachment's file to the storage bucket under the STS directory plus key, then
     * hands it to sendPrivateLetter. A "thumb" upload is instead followed by publishPosts for the
     * matching video. Credentials are fetched again when none are stored or they have expired, and
     * the store is re-read after requestOss.
     */
    private void publishPosts(final Attachment attachment) {
        STSResponse stsResponse = PreferencesStore.getInstance().getSTSResponse();
        if (stsResponse == null) {
            STSUtils.requestOss();
            stsResponse = PreferencesStore.getInstance().getSTSResponse();
        } else {
            if (StringUtils.isExpired(stsResponse.expiration)) {
                STSUtils.requestOss();
                stsResponse = PreferencesStore.getInstance().getSTSResponse();
            }
        }
        final STSResponse finalStsResponse = stsResponse;
        final OSSClient ossClient = STSUtils.initClient(finalStsResponse);
        // The thumbnail gets no local echo. The video upload that follows posts it, so the message
        // appears once. A resend keeps its existing card, which reSend moves to the top.
        if (!attachment.type.equals("thumb") && !attachment.isResend) {
            EventBus.getDefault().post(new MeSendEvent(null, attachment));
        }
        // The upload and everything after it run on a background thread, including the recursive
        // video upload and the call to sendPrivateLetter.
        ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
            @Override
            public void run() {
                // An empty path uploads nothing and sends nothing.
                if (!StringUtils.isEmpty(attachment.path)) {
                    PutObjectRequest put = new PutObjectRequest(finalStsResponse.oss_bucket_name, finalStsResponse.oss_dir_name + File.separator + attachment.key, attachment.path);
                    try {
                        PutObjectResult putObjectResult = ossClient.putObject(put);
                        // Any status other than 200, a ClientException or a ServiceException marks
                        // the send failed, on the main thread.
                        if (putObjectResult.getStatusCode() != 200) {
                            ExecuteHelper.getLogicHelper().executeOnMain(sendFailed);
                        } else {
                            if (!attachment.type.equals("thumb")) {
                                sendPrivateLetter(null, attachment);
                            } else {
                                // 缩略图上传成功后再上传视频本身
                                Attachment newAttachment = new Attachment();
                                // Example: thumbnail path "/d/v1.jpg" and key "v1.jpg" become
                                // "/d/v1.mp4" and "v1.mp4" for the video upload.
                                newAttachment.path = attachment.path.replace(".jpg", ".mp4");
                                newAttachment.key = attachment.key.replace(".jpg", ".mp4");
                                newAttachment.metadata = attachment.metadata;
                                newAttachment.type = "video";
                                publishPosts(newAttachment);
                            }
                        }
                    } catch (ClientException e) {
                        e.printStackTrace();
                        ExecuteHelper.getLogicHelper().executeOnMain(sendFailed);
                    } catch (ServiceException e) {
                        e.printStackTrace();
                        ExecuteHelper.getLogicHelper().executeOnMain(sendFailed);
                    }
                }
            }
        });
    }

    /**
     * Shared failure callback, posted to the main thread because it touches the adapter.
     */
    private final Runnable sendFailed = new Runnable() {
        @Override
        public void run() {
            fragment.adapter.isSuccess(false);
        }
    };

    /**
     * Toggles between the attachment panel and the keyboard, with isShow tracking which one is
     * active.
     */
    private void showPopupWindow() {
        if (!isShow) {
            // When the keyboard takes space, it is hidden first and the panel appears 130 ms
            // later, so the two are not shown together.
            if (layoutHeight != 0) {
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view_pop.setVisibility(View.VISIBLE);
                    }
                }, 130);
            } else {
                view_pop.setVisibility(View.VISIBLE);
            }
            isShow = true;
        } else {
            imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
            // When the measured height equals the keyboard height, the panel goes INVISIBLE and
            // keeps its space while the keyboard opens; otherwise it goes GONE.
            if (layoutHeight == keyBoardHeight) {
                view_pop.setVisibility(View.INVISIBLE);
            } else {
                view_pop.setVisibility(View.GONE);
            }
            isShow = false;
        }


    }

    /**
     * Sets the recorder to audio, saving ".m4a" files in the audio directory, and binds the
     * hold-to-record touch handling to the voice button.
     */
    private void initRecord() {
        mediaUtils = new MediaUtils(this);
        mediaUtils.setRecorderType(MediaUtils.MEDIA_AUDIO);
        mediaUtils.setTargetDir(SDCardUtil.getAudioSaveDir());
        mediaUtils.setTargetName(UUID.randomUUID() + ".m4a");
        btnSend.setOnTouchListener(touchListener);
    }

    /**
     * Packs the last saved recording as an audio attachment, using the recorder's file path, its
     * file name as the key, and the duration field. With no network it posts only an empty
     * MeSendEvent.
     */
    private void sendRecord() {
        Attachment attachment = new Attachment();
        attachment.path = mediaUtils.getTargetFilePath();
        attachment.key = mediaUtils.getTargetName();
        attachment.metadata = new MetaData();
        attachment.metadata.duration = duration;
        attachment.type = "audio";
        if (SystemUtils.isNetworkAvailable(MainApplication.getApp())) {
            publishPosts(attachment);
        } else {
            EventBus.getDefault().post(new MeSendEvent(null, null));
        }
    }

    /**
     * Shows the "slide to cancel" state of the overlay; the chronometer starts only on the first
     * call of a gesture.
     */
    private void startView() {
        btnSend.setBackground(getResources().getDrawable(R.drawable.private_letter_mic_pressed_bg));
        mic_info.setVisibility(View.VISIBLE);
        mic_info_text.setText(getString(R.string.slide_cancel));
        mic_info_icon.setBackground(null);
        mic_info_icon.setBackground(getResources().getDrawable(R.mipmap.ic_mic_white_24dp));
        if (!isStart) {
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.setFormat("%S");
            chronometer.start();
            isStart = true;
        }
    }


    /**
     * Switches the overlay hint to the drag-up-to-cancel state.
     */
    private void moveView() {
        mic_info_text.setText(getString(R.string.slide_up_cancel));
        mic_info_icon.setBackground(null);
        mic_info_icon.setBackground(getResources().getDrawable(R.mipmap.ic_undo_white_24dp));
    }

    /**
     * Restores the button background, hides the overlay and stops timing; clearing isStart lets
     * the next press restart the chronometer.
     */
    private void stopView() {
        btnSend.setBackground(getResources().getDrawable(R.drawable.private_letter_mic_bg));
        mic_info.setVisibility(View.GONE);
        chronometer.stop();
        isStart = false;
    }


    /**
     * Resends a message chosen elsewhere: a text-only message goes straight to sendPrivateLetter,
     * while one with media is uploaded again.
     */
    Subscription<ReSendMessageEvent> reSendMessageEventSubscription = new Subscription<ReSendMessageEvent>() {
        @Override
        public void handleMessage(ReSendMessageEvent event) {
            if (event.message.attachment == null) {
                sendPrivateLetter(event.message, null);
            } else {
                // onResponse checks this flag to call adapter.reSend with the card's message.
                event.message.attachment.isResend = true;
                event.message.attachment.message = event.message;
                publishPosts(event.message.attachment);
            }
        }
    };

    /**
     * Hides both the keyboard and the panel when another component asks.
     */
    Subscription<CloseKeyboardEvent> closeKeyboardEventSubscription = new Subscription<CloseKeyboardEvent>() {
        @Override
        public void handleMessage(CloseKeyboardEvent event) {
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            view_pop.setVisibility(View.GONE);
            isShow = false;
        }
    };


    /**
     * Picking or taking a photo goes through the album helper with size 800; inserting a video
     * opens TakeVideoActivity with request code 4116.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_pick_photo:
                    albumHelper.getCameraAlbumImage(800, "action_pick_photo");
                    break;
                case R.id.layout_take_photo:
                    albumHelper.getCameraAlbumImage(800, "action_take_photo");
                    break;
                case R.id.layout_insert_video:
                    Intent intent = new Intent();
                    intent.setClass(PrivateLetterActivity.this, TakeVideoActivity.class);
                    startActivityForResult(intent, 4116);
                    break;
            }
        }
    };

    /**
     * Focus on the field means the keyboard is about to open, so the panel is hidden.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                view_pop.setVisibility(View.GONE);
                isShow = false;
            }
        }
    };

    View.OnClickListener editClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            view_pop.setVisibility(View.GONE);
            isShow = false;
            // A tap hides the panel, resets the icon to "add" and posts SmoothPrivateLetterEvent.
            icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_add_circle_outline_black_24dp));
            EventBus.getDefault().post(new SmoothPrivateLetterEvent());
        }
    };

    /**
     * The send icon doubles as the panel toggle: with no text it opens or closes the panel, and
     * with text it sends if a network is available or shows a toast.
     */
    View.OnClickListener sendOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (edit.getText().toString().equals("") || !isSend) {
                if (!isSend) {
                    showPopupWindow();
                }
            } else {
                if (SystemUtils.isNetworkAvailable(MainApplication.getApp())) {
                    sendPrivateLetter(null, null);
                } else {
                    ToastUtil.show(R.string.no_network);
                }
            }
        }
    };

    /**
     * Swaps the input bar between voice mode and text mode; the keyboard is hidden in voice mode
     * and shown again on the way back.
     */
    View.OnClickListener micOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isKeyBoard) {
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                mic.setVisibility(View.GONE);
                keyBoard.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.VISIBLE);
                edit.setVisibility(View.GONE);
                isKeyBoard = true;
                edit.clearFocus();
            } else {
                keyBoard.setVisibility(View.GONE);
                view_pop.setVisibility(View.GONE);
                mic.setVisibility(View.VISIBLE);
                edit.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.GONE);
                isKeyBoard = false;
                edit.requestFocus();
                imm.showSoftInput(edit, 0);
            }
        }
    };

    /**
     * Drives hold-to-record on the voice button: press starts, drag up marks a cancel, release
     * discards or sends the clip.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        private float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (v.getId()) {
                case R.id.tv_send_mic:
                    switch (action) {
                        // Returning true on ACTION_DOWN claims the gesture, so the MOVE and UP
                        // events reach this listener.
                        case MotionEvent.ACTION_DOWN:
                            startView();
                            // Each recording gets its own file and storage key.
                            mediaUtils.setTargetName(UUID.randomUUID() + ".m4a");
                            mediaUtils.record();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float eventY = event.getY();
                            // A drag of more than 10 pixels upward from downY marks a cancel;
                            // moving back clears it.
                            if ((downY - eventY) > 10) {
                                moveView();
                                isCancel = true;
                            } else {
                                isCancel = false;
                                startView();

                            }
                            return false;
                        case MotionEvent.ACTION_UP:
                            stopView();
                            if (isCancel) {
                                isCancel = false;
                                mediaUtils.stopRecordUnSave();
                                ToastUtil.show(R.string.cancel);
                            } else {
                                // getDuration returns -2 under one second, which is discarded, and
                                // -1 at a minute or more, which is left to the tick listener. Any
                                // other value is the length in seconds, and that clip is saved and
                                // sent.
                                int times = getDuration(chronometer.getText().toString());
                                switch (times) {
                                    case -1:
                                        break;
                                    case -2:
                                        mediaUtils.stopRecordUnSave();
                                        ToastUtil.show(R.string.time_to_short);
                                        break;
                                    default:
                                        mediaUtils.stopRecordSave();
                                        sendRecord();
                                        break;
                                }
                            }
                            break;
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Keeps isSend in step with the field: any text shows the highlighted send icon, and empty
     * text restores the gray add icon.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!StringUtils.isEmpty(s.toString())) {
                icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_send));
                icon.setColorFilter(getResources().getColor(R.color.focus));
                isSend = true;
            } else {
                icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_add_circle_outline_black_24dp));
                icon.setColorFilter(getResources().getColor(R.color.gray));
                isSend = false;
            }
        }
    };

    /**
     * Caps recordings: once more than 60000 ms have passed since the base, it stops, saves and
     * sends the clip with duration "60".
     */
    Chronometer.OnChronometerTickListener tickListener = new Chronometer.OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chronometer) {
           if (SystemClock.elapsedRealtime() - chronometer.getBase() > 60000) {
               stopView();
               mediaUtils.stopRecordSave();
               ToastUtil.show(R.string.mic_time_out);
               duration = "60";
               sendRecord();
           }
        }
    };

    /**
     * Reads the chronometer text as "MM:SS" and sets duration as a side effect. "00:00" gives -2,
     * and any nonzero minute gives -1 with duration "60". "00:05" gives 5 with duration "5", while
     * "00:01" and "00:42" give 1 and 42 with durations "01" and "42".
     */
    private int getDuration(String time) {
        String minuteTens = time.substring(0, 1);
        String minuteOnes = time.substring(1, 2);
        String secondTens = time.substring(3, 4);
        String secondOnes = time.substring(4);
        int result;
        if (minuteTens.equals("0") && minuteOnes.equals("0")) {
            if (secondTens.equals("0") && Integer.valueOf(secondOnes) < 1) {
                result = -2;
            } else {
                if (secondTens.equals("0") && Integer.valueOf(secondOnes) > 1) {
                    duration = secondOnes;
                    result = Integer.valueOf(secondOnes);
                } else {
                    duration = secondTens + secondOnes;
                    result = Integer.valueOf(secondTens + secondOnes);
                }
            }
        } else {
            duration = "60";
            result = -1;
        }
        return result;
    }
}
