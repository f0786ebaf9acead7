/*
 * Backs a private-message conversation list in which new messages are placed at the head and older
 * pages are appended at the tail, with one extra footer row after all cards. The list holds three
 * kinds of card: the user's own messages, messages from the other party, and spacer cards that set
 * a row height and color. Binding decides per card whether to show text, an image, a video
 * thumbnail or an audio row. Media is looked up in the message cache directory first and then at
 * the attachment's local path; if neither is found, it is fetched through STSUtils, whose
 * completion callback rebinds the card that asked for it. A single status value drives both the
 * footer's loading animation and the send progress on position 1, and an adapter-wide isSuccess
 * flag marks whether new and resent outgoing cards have failed.
 */
package com.calmevel.pvp.model.message;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.pvp.R;
import com.calmevel.pvp.model.viewholder.BaseViewHolder;
import com.calmevel.pvp.model.viewholder.FooterViewHolder;
import com.calmevel.pvp.model.viewholder.PrivateLetterMeViewHolder;
import com.calmevel.pvp.model.viewholder.PrivateLetterReceiverViewHolder;
import com.calmevel.pvp.model.viewholder.SliderViewHolder;
import com.calmevel.pvp.model.viewholder.cards.BaseCard;
import com.calmevel.pvp.model.viewholder.cards.MyMessageCard;
import com.calmevel.pvp.model.viewholder.cards.ReceiverMessageCard;
import com.calmevel.pvp.model.viewholder.cards.SliderCard;
import com.calmevel.pvp.network.response.PrivateMessageResponse;
import com.calmevel.pvp.network.response.SessionResponse;
import com.calmevel.pvp.network.response.model.Attachment;
import com.calmevel.pvp.network.response.model.ConversationMessage;
import com.calmevel.pvp.network.response.model.User;
import com.calmevel.pvp.utils.AvatarClickUtils;
import com.calmevel.pvp.utils.DisplayMetricsTools;
import com.calmevel.pvp.utils.PreferencesStore;
import com.calmevel.pvp.utils.SDCardUtil;
import com.calmevel.pvp.utils.STSUtils;
import com.calmevel.pvp.utils.StringUtils;
import com.calmevel.pvp.utils.SystemUtils;
import com.calmevel.pvp.utils.ToastUtil;
import com.calmevel.pvp.utils.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The list runs newest first. Once it is non-empty, index 0 is a spacer and index 1 is the newest
 * message, and each message card is directly followed by a spacer card. The footer is not a list
 * entry: it is the extra position equal to messages.size().
 */
public class PrivateLetterAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    //用来装私信页的对象
    private List<BaseCard> messages;
    //设置所发消息的状态
    private int status = SENDING;

    /**
     * One status field drives both the footer animation and the send progress on position 1.
     */
    public static final int LOAD_MORE = 0;
    /**
     * SENDING is the initial status, so position 1 shows its progress until updateSendStatus sets
     * SENDSUCCESS.
     */
    public static final int SENDING = 1;
    public static final int SENDSUCCESS = 2;
    /**
     * LOAD_END stops the footer animation. SENDING and SENDSUCCESS leave the footer untouched.
     */
    public static final int LOAD_END = 3;

    /**
     * Paging cursor that holds the ts of the oldest message loaded so far; it is set from the last
     * element of each loaded batch.
     */
    public String beforeTs;
    /**
     * Set to "true" by addMessage, to "offLine" when a history response lacks meta or a Date
     * header, and otherwise to the server's meta.more.
     */
    public String hasMore;

    private Context context;

    /**
     * Downloads media by key and later hands back the card passed with the request, through
     * listener.
     */
    private STSUtils stsUtils;

    /**
     * audioClick comes from outside and is attached to every audio row; bind stores the audio
     * attachment, path and duration as tags on that same view.
     */
    public PrivateLetterAdapter(Context context, View.OnClickListener audioClick) {
        this.context = context;
        this.audioClick = audioClick;
        messages = new ArrayList<>();
        // listener is a field initializer, so it is already assigned when the constructor body
        // runs.
        stsUtils = new STSUtils(listener);
    }

    //获取消息列表
    public void addMessage(List<ConversationMessage> messagesDataList) {
        // An empty batch changes nothing, including the cursors and sendTime.
        if (!messagesDataList.isEmpty()) {
            // The first element is the newest message, so sendTime becomes the reference for head
            // insertions made by addMeMessage and addReplyMessage.
            sendTime = Double.valueOf(messagesDataList.get(0).ts);
            // The last element is the oldest, which the next history request continues from.
            beforeTs = messagesDataList.get(messagesDataList.size() - 1).ts;
            hasMore = "true";
            // Messages are split into own and received cards by comparing each sender id with the
            // stored user's id.
            SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
            for (ConversationMessage message : messagesDataList) {
                // Only true on the first iteration against an empty list, so the head spacer is
                // added exactly once.
                if (messages.isEmpty()) {
                    messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                    notifyItemInserted(messages.size() - 1);
                }
                // The same time-header rule applies to both branches: walking toward older
                // messages, a card shows its time when it is more than 300 older than the last
                // card that showed one.
                if (message.sender.id.equals(userInfo.id)) {
                    //计算发送时间间隔，隐藏或显示
                    if (lastTime - Double.valueOf(message.ts) > 300) {
                        lastTime = Double.valueOf(message.ts);
                        messages.add(new MyMessageCard(message, true));
                    } else {
                        messages.add(new MyMessageCard(message, false));
                    }
                    notifyItemInserted(messages.size() - 1);
                    // Every message card is followed by a spacer, which is what reSend relies on
                    // when it removes the pair.
                    messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                    notifyItemInserted(messages.size() - 1);
                } else {
                    // This is the same header rule as above, applied to the other party's
                    // messages.
                    if (lastTime - Double.valueOf(message.ts) > 300) {
                        lastTime = Double.valueOf(message.ts);
                        messages.add(new ReceiverMessageCard(message, true));
                    } else {
                        messages.add(new ReceiverMessageCard(message, false));
                    }
                    notifyItemInserted(messages.size() - 1);
                    messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                    notifyItemInserted(messages.size() - 1);
                }
            }
        }
    }

    /**
     * It starts at MAX_VALUE so the first message loaded always shows its time. It is never reset,
     * so header spacing carries on from addMessage into every addMoreMessage page.
     */
    double lastTime=Double.MAX_VALUE;
    //加载历史消息
    public void addMoreMessage(PrivateMessageResponse privateMessageResponse) {
        // The batch runs newest to oldest and is appended after everything already loaded.
        List<ConversationMessage> messagesDataList = privateMessageResponse.messages;
        // A response without meta or without a Date header is treated as offline data, and its
        // last ts is taken without checking the batch size.
        if (privateMessageResponse.meta == null || privateMessageResponse.headers.get("Date") == null) {
            // The batch must be non-empty here, or get(size - 1) throws.
            beforeTs = messagesDataList.get(messagesDataList.size() - 1).ts;
            hasMore = "offLine";
        } else {
            // With server data, hasMore is taken as the server sends it.
            hasMore = privateMessageResponse.meta.more;
            int limit = messagesDataList.size();
            // The page size comes back from the request's params as a string and must parse as an
            // integer.
            String size = (String) privateMessageResponse.baseRequest.getParams().get("size");
            // The cursor advances only on a full page. Example: size "20" with 20 messages moves
            // beforeTs; with 13 messages beforeTs keeps its previous value.
            if (limit == Integer.valueOf(size)) {
                beforeTs = messagesDataList.get(messagesDataList.size() - 1).ts;
            }
        }

        SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
        for (ConversationMessage message : messagesDataList) {
            // A spacer is appended before the first message of each batch, in addition to the
            // spacer that already ends the list.
            if (messagesDataList.indexOf(message) == 0) {
                messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                notifyItemInserted(messages.size() - 1);
            }
            if (message.sender.id.equals(userInfo.id)) {
                //计算发送时间间隔，隐藏或显示
                if (lastTime - Double.valueOf(message.ts) > 300) {
                    lastTime = Double.valueOf(message.ts);
                    messages.add(new MyMessageCard(message, true));
                } else {
                    messages.add(new MyMessageCard(message, false));
                }
                notifyItemInserted(messages.size() - 1);
                messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                notifyItemInserted(messages.size() - 1);
            } else {
                if (lastTime - Double.valueOf(message.ts) > 300) {
                    lastTime = Double.valueOf(message.ts);
                    messages.add(new ReceiverMessageCard(message, true));
                } else {
                    messages.add(new ReceiverMessageCard(message, false));
                }
                notifyItemInserted(messages.size() - 1);
                messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                notifyItemInserted(messages.size() - 1);
            }
        }
    }

    /**
     * Builds a local message for the current user and puts it at position 1, using the stored user
     * info for the avatar and id.
     */
    void addMeMessage(String content, Attachment attachment) {
        ConversationMessage message = new ConversationMessage();
        message.sender = new User();
        message.text = content;
        message.sender.avatar_url = PreferencesStore.getInstance().getUserInfo().avatar.url;
        message.sender.id = PreferencesStore.getInstance().getUserInfo().id;
        // reSend later finds this card by unique_id, which is the text concatenated with the
        // current time.
        message.unique_id = content + SystemUtils.getCurrentTime();
        // The current time divided by 1000.0, stored as a string, like the ts values that come
        // from the server.
        message.ts = String.valueOf(SystemUtils.getCurrentTime() / 1000.0);
        message.attachment = attachment;
        if (attachment == null) {
            message.media_type = "text";
        } else {
            // With an attachment, the media type follows attachment.type, which selects the case
            // in onBindViewHolder.
            message.media_type = attachment.type;
        }
        // Example: with sendTime 1000, a ts of 1200 differs by 200, so no header is shown; a ts of
        // 1400 shows its time and moves sendTime to 1400.
        if (Double.valueOf(message.ts) - sendTime > 300) {
            sendTime = Double.valueOf(message.ts);
            MyMessageCard myMessageCard = new MyMessageCard(message, true);
            // A new card takes the adapter-wide isSuccess, so it may start out marked as failed.
            myMessageCard.isSuccess = isSuccess;
            messages.add(0, myMessageCard);
        } else {
            MyMessageCard myMessageCard = new MyMessageCard(message, false);
            myMessageCard.isSuccess = isSuccess;
            messages.add(0, myMessageCard);
        }
        // Putting the spacer at 0 keeps the new card at index 1, which is where updateSendStatus
        // and isSuccess(boolean) look.
        messages.add(0, new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
        // Rebinding every row also rebinds the card that used to be at position 1, which has now
        // moved to 3, so its progress is hidden by the position rule in bind.
        notifyDataSetChanged();
    }

    /**
     * Moves the failed copy of message to the head and marks it successful, but only while
     * isSuccess is true.
     */
    void reSend(ConversationMessage message) {
        if (isSuccess) {
            for (BaseCard baseCard :
                    messages) {
                // The index is looked up by identity for each card visited, before any removal
                // takes place.
                int resendI = messages.indexOf(baseCard);
                if (baseCard instanceof MyMessageCard) {
                    // Only cards owned by the user are compared, and they are matched by
                    // unique_id.
                    if (((MyMessageCard) baseCard).message.unique_id.equals(message.unique_id)) {
                        messages.remove(resendI);
                        notifyItemRemoved(resendI);
                        //删掉错误消息的提示占位
                        if (resendI < messages.size() && messages.get(resendI) instanceof SliderCard) {
                            messages.remove(resendI);
                            notifyItemRemoved(resendI);
                        }
                        ((MyMessageCard) baseCard).isSuccess = true;
                        // It is reinserted with a spacer at 0, which keeps the head layout:
                        // spacer, then the card at 1.
                        messages.add(0, baseCard);
                        notifyItemInserted(0);
                        messages.add(0, new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                        notifyItemInserted(0);
                        // Returning right away is required, because the list was changed inside
                        // the for-each and any further step would throw
                        // ConcurrentModificationException.
                        return;
                    }
                }
            }
        } else {
            // When isSuccess is false, only a toast is shown and the list is left as it is.
            ToastUtil.show(R.string.send_fail);
        }
    }

    //添加一条消息
    public void addReplyMessage(ConversationMessage message) {
        // An incoming message goes at the head and compares its ts with sendTime, using the same
        // 300 rule as addMeMessage.
        if (Double.valueOf(message.ts) - sendTime > 300) {
            sendTime = Double.valueOf(message.ts);
            messages.add(0, new ReceiverMessageCard(message, true));
            notifyItemInserted(0);
        } else {
            messages.add(0, new ReceiverMessageCard(message, false));
            notifyItemInserted(0);
        }
        // The spacer goes above the new card so that the newest message stays at index 1.
        messages.add(0, new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
        notifyItemInserted(0);
    }

    /**
     * The ts of the newest message. It defaults to 0 until addMessage sets it, so any first head
     * insertion shows its time.
     */
    double sendTime;

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type that matches no case returns null.
        BaseViewHolder baseViewHolder = null;
        switch (viewType) {
            // 7 is the other party's message layout.
            case 7:
                PrivateLetterReceiverViewHolder privateLetterReceiverViewHolder = new PrivateLetterReceiverViewHolder(LayoutInflater.from(context).inflate(R.layout.private_letter_item, parent, false));
                // The time label starts hidden and is shown in bind only for cards with showTime.
                privateLetterReceiverViewHolder.send_time.setVisibility(View.GONE);
                baseViewHolder = privateLetterReceiverViewHolder;
                //添加监听
                privateLetterReceiverViewHolder.iv_w_image.setOnClickListener(imgClick);
                privateLetterReceiverViewHolder.video_view.setOnClickListener(videoClick);
                privateLetterReceiverViewHolder.layout_audio.setOnClickListener(audioClick);
                break;
            // -1 is returned by getItemViewType only for the footer position.
            case -1:
                baseViewHolder = new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer,parent,false));
                break;
            // 100 is the spacer card type.
            case 100:
                baseViewHolder = new SliderViewHolder(LayoutInflater.from(context).inflate(R.layout.slider_viewholder, parent, false));
                break;
            // 8 is the user's own message layout, which also has a failure marker and a send
            // progress.
            case 8:
                PrivateLetterMeViewHolder meViewHolder = new PrivateLetterMeViewHolder(LayoutInflater.from(context).inflate(R.layout.private_letter_me_item, parent, false));
                meViewHolder.send_time.setVisibility(View.GONE);
                baseViewHolder = meViewHolder;

                //添加监听
                meViewHolder.iv_w_image.setOnClickListener(imgClick);
                meViewHolder.video_view.setOnClickListener(videoClick);
                meViewHolder.layout_audio.setOnClickListener(audioClick);
                break;
        }
        return baseViewHolder;
    }

    private View.OnClickListener audioClick;
    /**
     * It receives the card passed to getMediaFromOss, so the finished download rebinds that card's
     * row.
     */
    private STSUtils.LoadMediaListener listener = new STSUtils.LoadMediaListener() {
        @Override
        public void doBeforeStart() {

        }

        @Override
        public void doWhenFinish(Object card) {
            // card is the one whose binding asked for the download. Its index is looked up now,
            // since newer messages may have been inserted above it meanwhile. Rebinding it lets the
            // bind find the file now in the cache.
            notifyItemChanged(messages.indexOf(card));
        }
    };

    /**
     * Opens the full image, using the path and size tags set in bind.
     */
    private View.OnClickListener imgClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a download is pending and the local path is null, the path tag is null and the
            // click does nothing.
            if (v.getTag(R.id.icc_tag_image_path) == null) return;
            String imgPath = (String) v.getTag(R.id.icc_tag_image_path);
            // The width and height tags are set in bind before the path tag for the same card.
            int width = (int) v.getTag(R.id.icc_tag_image_width);
            int height = (int) v.getTag(R.id.icc_tag_image_height);
            Intent intent = new Intent();
            intent.setClass(context, PrivateLetterImageActivity.class);
            intent.putExtra("intent_img_path", imgPath);
            intent.putExtra("intent_img_width", width);
            intent.putExtra("intent_img_height", height);


            // The tapped view is shared with the next screen under the transition name "picture".
            // The context is cast to Activity outside the try.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    (Activity) context,
                    v,    // The view which starts the transition
                    "picture"     // The transitionName of the view we’re transitioning to
            );
            // If starting with the transition bundle throws, the activity is started again without
            // the animation.
            try {
                ActivityCompat.startActivity(context, intent, options.toBundle());
            } catch (Exception e) {
                e.printStackTrace();
                context.startActivity(intent);
            }
        }
    };

    /**
     * Opens the video screen with the attachment and path tags set in bind.
     */
    private View.OnClickListener videoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without an attachment tag there is nothing to play, so the click is ignored.
            if (v.getTag(R.id.icc_tag_video) == null) return;
            Attachment attachment = (Attachment) v.getTag(R.id.icc_tag_video);
            // In bind this tag is set to the path of the .jpg thumbnail, not to an .mp4 file.
            String videoPath = (String) v.getTag(R.id.icc_tag_video_path);
            Intent intent = new Intent();
            intent.setClass(context, PrivateLetterVideoActivity.class);
            intent.putExtra("intent_video_attachment", attachment);
            intent.putExtra("intent_video_path", videoPath);
            context.startActivity(intent);
        }
    };

    /**
     * Dispatches on the holder class, which follows from the view type. Each holder field is reset
     * on every bind because holders are recycled.
     */
    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        //赋值
        if (holder instanceof PrivateLetterReceiverViewHolder) {
            //对方发送的卡片
            final ReceiverMessageCard card = (ReceiverMessageCard) messages.get(position);
            ((PrivateLetterReceiverViewHolder) holder).user_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the avatar opens the profile for the sender id of this card.
                    AvatarClickUtils.clickToMyProfile(context, card.message.sender.id);
                }
            });
            ((PrivateLetterReceiverViewHolder) holder).user_icon.setImageURI(card.message.sender.avatar.url);
            // A media_type that matches no case leaves every view as the recycled holder had it.
            switch (card.message.media_type) {
                case "text":
                    ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                    ((PrivateLetterReceiverViewHolder) holder).video_view.setVisibility(View.GONE);
                    ((PrivateLetterReceiverViewHolder) holder).layout_audio.setVisibility(View.GONE);
                    ((PrivateLetterReceiverViewHolder) holder).text.setVisibility(View.VISIBLE);
                    ((PrivateLetterReceiverViewHolder) holder).text.setText(card.message.text);
                    break;
                case "image":
                    // With no attachment, none of the views are changed for this media case.
                    if (card.message.attachment != null) {
                        ((PrivateLetterReceiverViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).video_view.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).layout_audio.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setVisibility(View.VISIBLE);
                        // Returns null when the key resolves outside the message cache directory.
                        File file = messageCacheFile(card.message.attachment.key);
                        // On null the image view stays visible with whatever it last held, and no
                        // tags are set.
                        if (file == null) break;
                        ((PrivateLetterReceiverViewHolder) holder).setImgSize(card.message.attachment.metadata);
                        //填充宽高
                        int width = Integer.valueOf(card.message.attachment.metadata.width);
                        // Metadata sizes are strings; a non-numeric value makes Integer.valueOf
                        // throw.
                        int height = Integer.valueOf(card.message.attachment.metadata.height);
                        ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_height, height);
                        ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_width, width);
                        //判断是否真实存在这个文件
                        if (file.exists()) {
                            Uri imgUri = Uri.parse("file://" + file.getPath());
                            ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setImageURI(imgUri);

                            //填充path
                            ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_path, file.getPath());

                        } else {
                            //从oss下载下来，并填充占位符
                            stsUtils.getMediaFromOss(card.message.attachment.key, card);

                            //填充path
                            ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_path, card.message.attachment.path);
                        }
                    }
                    break;
                case "video":
                    if (card.message.attachment != null) {
                        ((PrivateLetterReceiverViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).layout_audio.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).video_view.setVisibility(View.VISIBLE);

                        // The thumbnail is cached under the key with ".mp4" replaced by ".jpg",
                        // for example "v/a.mp4" becomes "v/a.jpg".
                        File file = messageCacheFile(card.message.attachment.key.replace(".mp4", ".jpg"));
                        // A key that resolves outside the cache stops here, after the video view
                        // has already been made visible.
                        if (file == null) break;

                        ((PrivateLetterReceiverViewHolder) holder).setVideoSize(card.message.attachment.metadata);

                        // A cached thumbnail is shown and tagged so that videoClick can open it.
                        if (file.exists()) {
                            ((PrivateLetterReceiverViewHolder) holder).video_view.setThumb(file.getPath());
                            ((PrivateLetterReceiverViewHolder) holder).video_view.setTag(R.id.icc_tag_video, card.message.attachment);
                            ((PrivateLetterReceiverViewHolder) holder).video_view.setTag(R.id.icc_tag_video_path, file.getPath());

                        } else {
                            // attachment.path is used as a local file path, and its .jpg sibling
                            // is tried before any download.
                            if (card.message.attachment.path != null) {
                                String thumbPath = card.message.attachment.path.replace(".mp4", ".jpg");
                                File thumbFile = new File(thumbPath);
                                // If that local thumbnail is missing, nothing is shown or tagged,
                                // and no download starts.
                                if (thumbFile.exists()) {
                                    ((PrivateLetterReceiverViewHolder) holder).video_view.setThumb(thumbFile.getPath());
                                    ((PrivateLetterReceiverViewHolder) holder).video_view.setTag(R.id.icc_tag_video, card.message.attachment);
                                    ((PrivateLetterReceiverViewHolder) holder).video_view.setTag(R.id.icc_tag_video_path, thumbFile.getPath());

                                }
                            } else {
                                ((PrivateLetterReceiverViewHolder) holder).video_view.setVisibility(View.VISIBLE);
                                //从oss下载下来，并填充占位符
                                stsUtils.getMediaFromOss(card.message.attachment.key.replace(".mp4", ".jpg"), card);

                            }

                        }
                    }
                    // The thumbnail is requested only when there is no local path, and the rebind
                    // after the download finds it in the cache.
                    break;
                case "audio":
                    if (card.message.attachment != null) {
                        ((PrivateLetterReceiverViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).video_view.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).layout_audio.setVisibility(View.VISIBLE);
                        // Audio is cached under its own key, with no extension change.
                        File file = messageCacheFile(card.message.attachment.key);
                        if (file == null) break;
                        // setAudioDuration returns the duration taken from metadata, which is
                        // stored as a tag for the audio click.
                        int duration = ((PrivateLetterReceiverViewHolder) holder).setAudioDuration(card.message.attachment.metadata);
                        ((PrivateLetterReceiverViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_duration, duration);

                        // Both the attachment and the path tag are set only when a file is found.
                        if (file.exists()) {
                            ((PrivateLetterReceiverViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio, card.message.attachment);
                            ((PrivateLetterReceiverViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_path, file.getPath());
                        } else {
                            // The local path is checked before downloading. A missing local file
                            // leaves the tags as they were.
                            if (card.message.attachment.path != null) {
                                File audioFile = new File(card.message.attachment.path);
                                if (audioFile.exists()) {
                                    ((PrivateLetterReceiverViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio, card.message.attachment);
                                    ((PrivateLetterReceiverViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_path, audioFile.getPath());
                                }
                            } else {
                                //从oss下载下来，并填充占位符
                                stsUtils.getMediaFromOss(card.message.attachment.key, card);

                            }
                        }
                    }
                    break;
            }
            //控制时间戳的显示
            if (card.showTime) {
                ((PrivateLetterReceiverViewHolder) holder).send_time.setVisibility(View.VISIBLE);
                //将时间戳转为文字
                String timeForm = StringUtils.sendTime(SystemUtils.getTime(Double.valueOf(card.message.ts)));
                ((PrivateLetterReceiverViewHolder) holder).send_time.setText(timeForm);
            } else {
                ((PrivateLetterReceiverViewHolder) holder).send_time.setVisibility(View.GONE);
            }
        } else if (holder instanceof SliderViewHolder) {
            //获取对应的LayoutParams对象
            ViewGroup.LayoutParams lp = ((SliderViewHolder) holder).sliderView.getLayoutParams();
            //设置高度
            lp.height = messages.get(position).dividerHeight;
            //设置颜色
            ((SliderViewHolder) holder).sliderView.setBackgroundColor(messages.get(position).dividerColor);
            //设置LayoutParams
            ((SliderViewHolder) holder).sliderView.setLayoutParams(lp);
        } else if (holder instanceof PrivateLetterMeViewHolder) {
            // Own cards always use the stored user's avatar rather than the one on the message.
            final MyMessageCard card = (MyMessageCard) messages.get(position);
            ((PrivateLetterMeViewHolder) holder).user_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarClickUtils.clickToMyProfile(context, card.message.sender.id);
                }
            });
            //填充内容
            ((PrivateLetterMeViewHolder) holder).text.setText(card.message.text);
            ((PrivateLetterMeViewHolder) holder).user_icon.setImageURI(PreferencesStore.getInstance().getUserInfo().avatar.url);

            // Own cards follow the same media cases, but a missing local file clears the view and
            // its tags.
            switch (card.message.media_type) {
                case "text":
                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                    ((PrivateLetterMeViewHolder) holder).video_view.setVisibility(View.GONE);
                    ((PrivateLetterMeViewHolder) holder).layout_audio.setVisibility(View.GONE);
                    ((PrivateLetterMeViewHolder) holder).text.setVisibility(View.VISIBLE);
                    ((PrivateLetterMeViewHolder) holder).text.setText(card.message.text);
                    break;
                case "image":
                    if (card.message.attachment != null) {
                        ((PrivateLetterMeViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).video_view.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).layout_audio.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).iv_w_image.setVisibility(View.VISIBLE);
                        //根据key验证文件是否存在
                        File file = messageCacheFile(card.message.attachment.key);
                        // A key outside the cache stops here, leaving earlier views and tags as
                        // they were.
                        if (file == null) break;
                        //设置图片的宽高
                        ((PrivateLetterMeViewHolder) holder).setImgSize(card.message.attachment.metadata);

                        //设置宽高
                        int width = Integer.valueOf(card.message.attachment.metadata.width);
                        int height = Integer.valueOf(card.message.attachment.metadata.height);
                        ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_height, height);
                        ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_width, width);

                        // Lookup order: the cache under key, then attachment.path, then a
                        // download.
                        if (file.exists()) {
                            //加载图片
                            Uri imgUri = Uri.parse("file://" + file.getPath());
                            ((PrivateLetterMeViewHolder) holder).iv_w_image.setImageURI(imgUri);
                            //设置图片的路径
                            ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_path, file.getPath());
                        } else {
                            // A local path means the file is looked for on the device before
                            // anything is fetched.
                            if (card.message.attachment.path != null) {
                                File file1 = new File(card.message.attachment.path);
                                // If the file exists it is loaded and its path tagged; otherwise
                                // the image and path tag are cleared, so imgClick ignores the
                                // view.
                                if (file1.exists()) {
                                    //设置图片的可见性
                                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setVisibility(View.VISIBLE);
                                    //加载图片
                                    Uri imgUri = Uri.parse("file://" + file1.getPath());
                                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setImageURI(imgUri);
                                    //设置图片的路径
                                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_path, file1.getPath());
                                } else {
                                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setImageURI((Uri) null);
                                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_path, null);
                                }
                            } else {
                                //本地并没有该图片
                                stsUtils.getMediaFromOss(card.message.attachment.key, card);

                                ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_path, card.message.attachment.path);
                            }
                        }
                    }
                    break;
                case "video":
                    if (card.message.attachment != null) {
                        ((PrivateLetterMeViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).layout_audio.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).video_view.setVisibility(View.VISIBLE);

                        //验证该key是否存在，存在的话直接展示缩略图
                        File file = messageCacheFile(card.message.attachment.key.replace(".mp4", ".jpg"));
                        // The thumbnail key uses the same ".mp4" to ".jpg" change as for received
                        // videos.
                        if (file == null) break;

                        //设置宽高
                        ((PrivateLetterMeViewHolder) holder).setVideoSize(card.message.attachment.metadata);

                        // A cached thumbnail supplies both the picture and the path tag read by
                        // videoClick.
                        if (file.exists()) {
                            ((PrivateLetterMeViewHolder) holder).video_view.setThumb(file.getPath());
                            //填充视频观看页需要的视频文件
                            ((PrivateLetterMeViewHolder) holder).video_view.setTag(R.id.icc_tag_video, card.message.attachment);
                            //设置视频的路径
                            ((PrivateLetterMeViewHolder) holder).video_view.setTag(R.id.icc_tag_video_path, file.getPath());

                        } else {
                            // The .jpg next to the local video path is tried as the thumbnail.
                            if (card.message.attachment.path != null) {
                                String thumbPath = card.message.attachment.path.replace(".mp4", ".jpg");
                                File thumbFile = new File(thumbPath);
                                // If that thumbnail is missing, the drawable and attachment tag
                                // are cleared, so videoClick ignores the view.
                                if (thumbFile.exists()) {
                                    //设置视频的缩略图
                                    ((PrivateLetterMeViewHolder) holder).video_view.setThumb(thumbFile.getPath());
                                    //填充视频点击事件需要的视频文件
                                    ((PrivateLetterMeViewHolder) holder).video_view.setTag(R.id.icc_tag_video, card.message.attachment);
                                    //设置视频的路径
                                    ((PrivateLetterMeViewHolder) holder).video_view.setTag(R.id.icc_tag_video_path, thumbFile.getPath());
                                } else {
                                    ((PrivateLetterMeViewHolder) holder).video_view.setImageDrawable(null);
                                    ((PrivateLetterMeViewHolder) holder).video_view.setTag(R.id.icc_tag_video, null);
                                }
                            } else {
                                //本地并没有该视频缩略图
                                stsUtils.getMediaFromOss(card.message.attachment.key.replace(".mp4", ".jpg"), card);
                            }
                        }
                    }
                    // With no local path, the thumbnail is downloaded and the card is rebound when
                    // it arrives.
                    break;
                case "audio":
                    if (card.message.attachment != null) {
                        ((PrivateLetterMeViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).video_view.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).layout_audio.setVisibility(View.VISIBLE);

                        //判断是否存在
                        File file = messageCacheFile(card.message.attachment.key);
                        // Cache lookup rules are the same as for received audio.
                        if (file == null) break;
                        int duration = ((PrivateLetterMeViewHolder) holder).setAudioDuration(card.message.attachment.metadata);
                        ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_duration, duration);
                        // Found files get both tags; a missing local file clears only the path
                        // tag.
                        if (file.exists()) {
                            ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio, card.message.attachment);
                            ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_path, file.getPath());
                        } else {
                            if (card.message.attachment.path != null) {
                                File audioFile = new File(card.message.attachment.path);
                                // The attachment tag is left alone here, and only the path tag
                                // reflects whether the file exists.
                                if (audioFile.exists()) {
                                    ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio, card.message.attachment);
                                    ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_path, audioFile.getPath());
                                } else {
                                    ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_path, null);
                                }
                            } else {
                                //从oss下载下来，并填充占位符
                                stsUtils.getMediaFromOss(card.message.attachment.key, card);
                            }
                        }
                    }
                    break;
            }
            //控制时间戳的显示
            if (card.showTime) {
                ((PrivateLetterMeViewHolder) holder).send_time.setVisibility(View.VISIBLE);
                //将时间戳转为文字
                String timeForm = StringUtils.sendTime(SystemUtils.getTime(Double.valueOf(card.message.ts)));
                ((PrivateLetterMeViewHolder) holder).send_time.setText(timeForm);
            } else {
                ((PrivateLetterMeViewHolder) holder).send_time.setVisibility(View.GONE);
            }

            //控制message的发送结果
            if (((MyMessageCard) messages.get(position)).isSuccess) {
                ((PrivateLetterMeViewHolder) holder).send_failure.setVisibility(View.GONE);
            } else {
                ((PrivateLetterMeViewHolder) holder).send_failure.setVisibility(View.VISIBLE);
            }
            ((PrivateLetterMeViewHolder) holder).send_failure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmReSend(card.message);
                }
            });

            //控制发送中的状态
            if (position == 1) {
                // Only position 1, the newest message under the spacer at 0, takes the progress
                // state from status; every other position hides it. LOAD_MORE and LOAD_END leave
                // the progress as the recycled holder had it.
                switch (status) {
                    // LOAD_MORE and LOAD_END match no progress change at this position.
                    case LOAD_MORE:
                        //加载历史消息

                        break;
                    // SENDING shows the spinner on the newest own card.
                    case SENDING:
                        ((PrivateLetterMeViewHolder) holder).progress.setVisibility(View.VISIBLE);
                        break;
                    // SENDSUCCESS hides it; updateSendStatus sets this value and rebinds position
                    // 1.
                    case SENDSUCCESS:
                        ((PrivateLetterMeViewHolder) holder).progress.setVisibility(View.GONE);
                        break;
                }
            } else {
                ((PrivateLetterMeViewHolder) holder).progress.setVisibility(View.GONE);
            }
        } else if (holder instanceof FooterViewHolder) {
            // The footer reacts only to the load states, reading the same status field used for
            // sending.
            final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            switch (status) {
                // LOAD_MORE starts the footer animation while older messages are being fetched.
                case LOAD_MORE:
                    //加载历史消息
                    footerViewHolder.startAnim();
                    break;
                case SENDING:
                    break;
                case SENDSUCCESS:
                    break;
                // LOAD_END stops the animation. SENDING and SENDSUCCESS leave it running or
                // stopped as it was.
                case LOAD_END:
                    footerViewHolder.stopAnim();
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, at position messages.size().
        return messages.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        //最后一项为footer
        if(position+1 == getItemCount()){
            // The last position is always the footer, so messages.get is never called with
            // messages.size().
            return -1;
        }
        // For every other position the card's own type selects the layout in onCreateViewHolder.
        return messages.get(position).type;
    }

    /**
     * Sets the shared status and rebinds only the footer, at messages.size().
     */
    public void updateLoadStatus(int status) {
        this.status = status;
        notifyItemChanged(messages.size());
    }

    /**
     * Sets the shared status and rebinds only position 1, the newest message.
     */
    public void updateSendStatus(int status) {
        this.status = status;
        notifyItemChanged(1);
    }

    /**
     * Meant for right after addMeMessage. Index 1 must hold a MyMessageCard; a received card there
     * throws ClassCastException.
     */
    public void isSuccess(boolean isSuccess) {
        MyMessageCard myMessageCard = (MyMessageCard) messages.get(1);
        myMessageCard.isSuccess = isSuccess;
        notifyItemChanged(1);
    }

    /**
     * Read by addMeMessage as the starting state of each new card, and by reSend to decide between
     * moving the card and showing a toast.
     */
    public boolean isSuccess = true;

    //返回缓存目录下key对应的文件，key指向缓存目录之外时返回null
    private static File messageCacheFile(String key) {
        // The key is resolved against the message cache directory, so a key that contains ".."
        // segments may point elsewhere.
        File cacheFile = new File(SDCardUtil.getMessageCache(), key);
        try {
            // The canonical form of the directory itself is the base that the target must fall
            // under.
            String base = new File(SDCardUtil.getMessageCache(), ".").getCanonicalPath();
            String target = cacheFile.getCanonicalPath();
            // The separator is appended so that a sibling such as "cache2" does not match "cache".
            // A base that already ends in a separator is used as is.
            if (target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                return cacheFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //重新发送
    private void confirmReSend(final ConversationMessage message) {
        // Asks for confirmation before resending. The positive button posts the message and the
        // negative button only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.re_send)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    // Resending is not done here: a ReSendMessageEvent carrying the original
                    // message is posted, including its unique_id, which reSend matches on.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //去通知重新发送
                        EventBus.getDefault().post(new ReSendMessageEvent(message));
                    }
                })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }
}
