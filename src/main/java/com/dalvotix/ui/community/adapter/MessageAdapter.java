/*
 * Backs a chat ListView with the messages of one IM conversation, fetched from the Tencent IM SDK
 * a page at a time and kept in one list sorted by timestamp. The constructor requests the first
 * page; its callback adds the parsed rows and registers a listener that appends the peer's new
 * messages, while loadMore fetches further pages from a stored cursor. Each raw message becomes at
 * most one Message of a MessageType, and getView picks a holder and bind method by that type on a
 * shared chat shell layout. Nothing reaches the screen until enableRefresh is called, because
 * every refresh is gated by that flag, and release should be called on close to drop the listener
 * and stop view building.
 */
package com.dalvotix.ui.community.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.karaoke.singplus.R;
import com.dalvotix.bean.Work;
import com.dalvotix.bean.im.CustomMsg;
import com.dalvotix.bean.im.CustomMsgError;
import com.dalvotix.bean.im.CustomMsgType;
import com.dalvotix.bean.im.Message;
import com.dalvotix.bean.im.MessageType;
import com.dalvotix.bean.im.Notification;
import com.dalvotix.bean.im.SendChecker;
import com.dalvotix.common.EventLogger;
import com.dalvotix.common.LinkRouter;
import com.dalvotix.common.Navigator;
import com.dalvotix.constants.LogEventConst;
import com.dalvotix.core.ResultCallback;
import com.dalvotix.core.UserManager;
import com.dalvotix.im.ImAdapter;
import com.dalvotix.ormlite.model.User;
import com.dalvotix.songengine.widget.ConfirmDialog;
import com.dalvotix.songengine.widget.PopupWindowHelper;
import com.dalvotix.ui.community.workdetail.WorkDetailActivity;
import com.dalvotix.ui.presenter.UrlChecker;
import com.dalvotix.ui.song.CollabLauncher;
import com.dalvotix.ui.user.WebPageActivity;
import com.dalvotix.utils.DensityUtils;
import com.dalvotix.utils.NetworkUtils;
import com.dalvotix.utils.ScreenUtils;
import com.dalvotix.utils.TimeUtils;
import com.dalvotix.view.player.PoorNetworkHelper;
import com.dalvotix.view.ToastUtils;
import com.singplus.songengine.utils.CheckUtils;
import com.singplus.songengine.utils.LogUtils;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMMessageExt;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {

    private static final String TAG = MessageAdapter.class.getSimpleName();

    /**
     * Gates refresh: while false, refresh neither sorts the list nor notifies the ListView, so
     * rows loaded before enableRefresh appear only once it is called.
     */
    private boolean refreshEnabled = false;

    /**
     * Paging cursor: null before the first fetch, then the last message of the most recent
     * non-empty page, passed to getMessage so the next request continues after it.
     */
    private TIMMessage lastMessage;

    private TIMConversation conversation;

    private FragmentActivity activity;

    private User currentUser;

    private ListView listView;

    /**
     * Number of messages requested per page, both for the first load and for loadMore.
     */
    private int pageSize = 10;

    /**
     * The single backing list for every row; the first page, later pages, live messages, added
     * messages and deletes all change it, and refresh re-sorts it by timestamp before the ListView
     * is told.
     */
    private List<Message> messages = new ArrayList<>();

    /**
     * Created in the first-page callback and removed from the IM manager in release.
     */
    private TIMMessageListener messageListener;

    /**
     * Avatar URL loaded into the left avatar of every incoming row; replaced through
     * setPeerAvatar.
     */
    private String peerAvatar;

    /**
     * True while a page request is in flight; loadMore returns early while it is set, and both the
     * success and error paths clear it.
     */
    private boolean loading = false;

    /**
     * Optional; when null, resend goes ahead without any check.
     */
    private SendChecker sendChecker;

    /**
     * Captures the current user for own-message avatars and starts the first page request at once;
     * the rows become visible only after enableRefresh.
     */
    public MessageAdapter(FragmentActivity activity, TIMConversation conversation, ListView listView, String peerAvatar) {
        this.currentUser = UserManager.getInstance().getCurrentUser();
        this.activity = activity;
        this.conversation = conversation;
        this.listView = listView;
        this.peerAvatar = peerAvatar;
        loadMessages();
    }

    private void loadMessages() {
        loading = true;
        TIMConversationExt ext = new TIMConversationExt(conversation);
        // With lastMessage still null this asks for the first pageSize messages; the callback runs
        // later, so the code after this call does not wait for it.
        ext.getMessage(pageSize, lastMessage, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onSuccess(List<TIMMessage> timMessages) {
                handleMessages(timMessages);
            }

            @Override
            public void onError(int i, String s) {
                LogUtils.e(TAG, s);
                loading = false;
            }

            public void handleMessages(final List<TIMMessage> timMessages) {
                loading = false;
                // Released before the page arrived: the chat is closed, so nothing is added or
                // listened for.
                if (activity == null) {
                    return;
                }
                if (CheckUtils.isNotEmpty(timMessages)) {
                    // The page's last element becomes the cursor even if parseMessage drops it, so
                    // skipped messages still advance paging.
                    lastMessage = timMessages.get(timMessages.size() - 1);
                    List<Message> tmp = new ArrayList<>();
                    for (TIMMessage msg : timMessages) {
                        parseMessage(tmp, msg);
                    }

                    // Parsed into a temporary list and appended in one step; their order is fixed
                    // later by the sort in refresh.
                    messages.addAll(tmp);
                }

                // Every first page fetched successfully registers this listener, an empty one
                // too, so a new conversation still receives live messages.
                messageListener = new TIMMessageListener() {
                    @Override
                    public boolean onNewMessages(List<TIMMessage> list) {
                        // Only messages whose sender is the conversation peer are added and marked
                        // read; the rest of the batch is ignored here.
                        if (CheckUtils.isNotEmpty(list)) {
                            TIMConversationExt ext = new TIMConversationExt(conversation);
                            for (TIMMessage msg : list) {
                                if (msg.getSender().equals(conversation.getPeer())) {
                                    parseMessage(messages, msg);
                                    ext.setReadMessage(msg, null);
                                }
                            }
                            // Scrolls to the last row, which after sorting is the newest message;
                            // this runs even if no message in the batch matched.
                            refresh(getCount() - 1);
                        }
                        // Returning false leaves the batch unconsumed, so other registered message
                        // listeners still receive it.
                        return false;
                    }
                };

                TIMManager.getInstance().addMessageListener(messageListener);

                // Shows the first page and jumps to its newest row, provided refresh is already
                // enabled.
                refresh(getCount() - 1);
            }
        });

        // Marks the conversation read as soon as the request is sent, without waiting for the page
        // to arrive.
        ext.setReadMessage(null, null);
    }

    /**
     * Turns one SDK message into at most one Message and appends it to msgs, returning true if it
     * did. Elements are scanned in order and the first usable one decides the type: plain text
     * becomes a text row, and a custom element's UTF-8 JSON becomes a notification, text, collab
     * invite or unknown row. Elements of other kinds, invalid notifications, custom text without a
     * description, empty JSON and parse failures move the scan to the next element; if none
     * qualify, nothing is added and false is returned.
     */
    private boolean parseMessage(List<Message> msgs, TIMMessage timMessage) {
        //解析Message
        Message msg = new Message(timMessage);
        for (int i = 0; i < timMessage.getElementCount(); ++i) {
            TIMElem elem = timMessage.getElement(i);
            switch (elem.getType()) {
                case Text:
                    msg.setType(MessageType.text);
                    msg.setMsgText(((TIMTextElem) elem).getText());
                    msgs.add(msg);
                    return true;
                case Custom:
                    TIMCustomElem customElem = (TIMCustomElem) elem;
                    try {
                        String json = new String(customElem.getData(), "utf-8");
                        if (CheckUtils.isNotEmpty(json)) {
                            CustomMsg customMsg = new CustomMsg(json);
                            if (CustomMsgType.notification.name().equals(customMsg.getType())) {
                                if (!isValidNotification(customMsg)) {
                                    continue;
                                }

                                // A notification carrying a logo URL uses the image layout; one
                                // without it uses the plain text layout.
                                if (CheckUtils.isNotEmpty(customMsg.getNotification().getLogo())) {
                                    msg.setType(MessageType.notificationImage);
                                } else {
                                    msg.setType(MessageType.notificationText);
                                }
                                msg.setCustomMsg(customMsg);
                                msgs.add(msg);
                                return true;
                            } else if (CustomMsgType.text.name().equals(customMsg.getType())) {
                                Notification notification = customMsg.getNotification();
                                if (notification != null && CheckUtils.isNotEmpty(notification.getDesc())) {
                                    msg.setType(MessageType.text);
                                    msg.setMsgText(notification.getDesc());
                                    msgs.add(msg);
                                    return true;
                                }
                            } else if (CustomMsgType.collab_invite.name().equals(customMsg.getType())) {
                                msg.setType(MessageType.collab_invite);
                                msg.setCustomMsg(customMsg);
                                msgs.add(msg);
                                return true;
                            } else {
                                // Any other custom type is still kept, as unknown, so it gets a
                                // row showing the unknown-message notice from bindCommon.
                                msg.setType(MessageType.unknown);
                                msg.setCustomMsg(customMsg);
                                msgs.add(msg);
                                return true;
                            }

                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * 检查消息是否有效
     */
    private boolean isValidNotification(CustomMsg customMsg) {
        // parseMessage skips a notification that fails any of these checks, so no row is built for
        // it.
        if (customMsg == null) {
            return false;
        }

        Notification notification = customMsg.getNotification();

        if (notification == null) {
            return false;
        }

        if (!CheckUtils.isNotEmpty(notification.getDesc())) {
            return false;
        }

        // The target URL must pass UrlChecker.isValidTarget, the same URL that openLink later
        // routes on tap.
        if (!UrlChecker.isValidTarget(notification.getTargetUrl())) {
            return false;
        }

        return true;
    }

    /**
     * Turns refresh on and redraws at once, sorting whatever has been loaded so far, without
     * moving the scroll position.
     */
    public void enableRefresh() {
        refreshEnabled = true;
        refresh(-1);
    }

    public void disableRefresh() {
        // Later refresh calls do nothing until enableRefresh runs again, even though the list
        // keeps changing underneath.
        refreshEnabled = false;
    }

    /**
     * Sorts messages, notifies the ListView and, for a position of 0 or more, selects that row; -1
     * means redraw only. Does nothing at all while refresh is disabled.
     */
    public void refresh(int position) {
        if (refreshEnabled) {
            sortMessages(messages);
            notifyDataSetChanged();
            if (position >= 0) {
                listView.setSelection(position);
            }
        }
    }


    /**
     * Removes the live-message listener and clears activity; after this getView returns null and a
     * first page arriving later is dropped by handleMessages.
     */
    public void release() {
        TIMManager.getInstance().removeMessageListener(messageListener);
        activity = null;
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    /**
     * 按时间戳从小到大排序
     */
    private void sortMessages(List<Message> messages) {
        // Ties on timestamp are broken by the SDK's unique message id, giving messages from the
        // same second a fixed order; e.g. two at timestamp 100 with ids 7 and 3 sort with id 3
        // first.
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message left, Message right) {
                long lhs = left.getTimeStamp();
                long rhs = right.getTimeStamp();
                if (lhs > rhs) {
                    return 1;
                } else if (lhs < rhs) {
                    return -1;
                } else {
                    lhs = left.getTimMessage().getMsgUniqueId();
                    rhs = right.getTimMessage().getMsgUniqueId();
                    if (lhs > rhs) {
                        return 1;
                    } else if (lhs < rhs) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * No bounds check; position must lie between 0 and getCount() - 1.
     */
    public Message getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // One view type per MessageType value, so every ordinal returned by getItemViewType stays
        // below this count, as ListView requires.
        return MessageType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Recycling is keyed by message type, so ListView only hands back a convertView built by
        // the same case in getView, and its tag holds that case's holder class.
        return getMessage(position).getType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // After release there is no activity to inflate layouts or load images with, so no view is
        // built.
        if (activity == null) {
            return null;
        }

        final Message msg = getMessage(position);
        switch (msg.getType()) {
            case text: {
                TextHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.view_chat, parent, false);
                    holder = new TextHolder(convertView);
                    LayoutInflater.from(activity).inflate(R.layout.view_chat_text, holder.msgBox, true);
                    holder.bindViews();
                    convertView.setTag(holder);
                } else {
                    holder = (TextHolder) convertView.getTag();
                }

                bindCommon(msg, holder);
                bindText(msg, holder);
                break;
            }
            case notificationImage: {
                NotificationImageHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.view_chat, parent, false);
                    holder = new NotificationImageHolder(convertView);
                    LayoutInflater.from(activity).inflate(R.layout.view_chat_notification_image, holder.msgBox, true);
                    holder.bindViews();
                    convertView.setTag(holder);
                } else {
                    holder = (NotificationImageHolder) convertView.getTag();
                }

                bindCommon(msg, holder);
                bindNotificationImage(msg, holder);
                break;
            }
            case notificationText: {
                NotificationTextHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.view_chat, parent, false);
                    holder = new NotificationTextHolder(convertView);
                    LayoutInflater.from(activity).inflate(R.layout.view_chat_notification_text, holder.msgBox, true);
                    holder.bindViews();
                    convertView.setTag(holder);
                } else {
                    holder = (NotificationTextHolder) convertView.getTag();
                }

                bindCommon(msg, holder);
                bindNotificationText(msg, holder);
                break;
            }
            case collab_invite: {
                CollabInviteHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.view_chat, parent, false);
                    holder = new CollabInviteHolder(convertView);
                    LayoutInflater.from(activity).inflate(R.layout.view_chat_collab, holder.msgBox, true);
                    holder.bindViews();
                    convertView.setTag(holder);
                } else {
                    holder = (CollabInviteHolder) convertView.getTag();
                }

                bindCommon(msg, holder);
                bindCollabInvite(msg, holder);
                break;
            }
            case unknown: {
                UnknownHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.view_chat, parent, false);
                    holder = new UnknownHolder(convertView);
                    LayoutInflater.from(activity).inflate(R.layout.view_chat_unknown, holder.msgBox, true);
                    holder.bindViews();
                    convertView.setTag(holder);
                } else {
                    holder = (UnknownHolder) convertView.getTag();
                }

                bindCommon(msg, holder);
                bindUnknown(msg, holder);
                break;
            }
            // A type without a case gets convertView back unchanged.
            default:
                break;
        }
        return convertView;
    }

    private void bindUnknown(Message msg, UnknownHolder holder) {
        // Fills the body with the message text or the blank fallback; the unknown-message notice
        // itself comes from bindCommon.
        setTextOrBlank(holder.textView, msg.getMsgText());
    }

    /**
     * 设置文字，如果是空文字，则设置为10个空格
     */
    private void setTextOrBlank(TextView textView, String text) {
        textView.setText(CheckUtils.isNotEmpty(text) ? text : "          ");
    }

    /**
     * Shows the work's cover, name and counts; tapping the bubble opens the work's detail page and
     * tapping join starts the collab flow for that work and logs two events.
     */
    private void bindCollabInvite(Message msg, CollabInviteHolder holder) {
        final Work work = msg.getCustomMsg().getWork();
        Glide.with(activity).load(work.getCover()).placeholder(R.drawable.bitmap_square).into(holder.logoView);
        holder.nameView.setText(work.getMusicName());
        // Concatenation passes the count as text, since setText given an int looks up a string
        // resource id instead.
        holder.playCountView.setText(work.getListenNum() + "");
        holder.likeCountView.setText(work.getFavouriteNum() + "");
        holder.msgBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("workId", work.getWorkId());
                Navigator.startActivity(activity, WorkDetailActivity.class, bundle);
            }
        });
        // Overrides the side-dependent background that bindCommon set, so invite rows use the same
        // bubble on either side.
        holder.msgBox.setBackgroundResource(R.drawable.bg_im_msg_object);

        holder.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CollabLauncher.join(activity, work.getMusicId(), work.getMusicName(), work.getArtists(), work.getWorkId(), work.getAuthor().getId());
                EventLogger.log("join_touch", LogEventConst.JoinLocation.location, LogEventConst.JoinLocation.Tag.privateLetter.tagName);
                EventLogger.log("sing_total_touch");
            }
        });
    }

    /**
     * Shows the description followed by " >>" and opens the notification's target on tap, passing
     * the title for web pages.
     */
    private void bindNotificationText(Message msg, NotificationTextHolder holder) {
        final Notification notification = msg.getCustomMsg().getNotification();
        setTextOrBlank(holder.textView, notification.getDesc() + " >>");
        holder.msgBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(notification.getTitle(), notification.getTargetUrl());
            }
        });
    }

    private void bindNotificationImage(Message msg, NotificationImageHolder holder) {
        final Notification notification = msg.getCustomMsg().getNotification();
        // Image height is half of the screen width minus 160dp; e.g. a 1080 px wide screen at
        // density 3 gives (1080 - 480) / 2 = 300 px.
        holder.logoView.getLayoutParams().height = (ScreenUtils.getScreenWidth(activity) - DensityUtils.dp2px(activity, 160.0F)) / 2;
        Glide.with(activity).load(notification.getLogo()).placeholder(R.drawable.bitmap_activity_detail).into(holder.logoView);
        holder.descView.setText(notification.getDesc());
        holder.msgBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(notification.getTitle(), notification.getTargetUrl());
            }
        });
    }


    /**
     * Status icons apply only to text rows: sending shows an animated indicator, failure shows a
     * tappable icon that offers a resend, and any other status hides both. Each branch sets both
     * icons because the holder may be recycled from another row.
     */
    private void bindText(final Message msg, TextHolder holder) {
        setTextOrBlank(holder.textView, msg.getMsgText());
        boolean showSending = msg.getStatus() == TIMMessageStatus.Sending;
        boolean showFail = msg.getStatus() == TIMMessageStatus.SendFail;

        // a message still "sending" after one minute is shown as failed
        if (showSending && System.currentTimeMillis() - msg.getTimeStamp() * 1000L > 60000L) {
            showSending = false;
            showFail = true;
        }

        if (showSending) {
            holder.sendingIcon.setVisibility(View.VISIBLE);
            holder.failIcon.setVisibility(View.GONE);
            Glide.with(activity).load(R.drawable.status_sending).into(holder.sendingIcon);
        } else if (showFail) {
            holder.sendingIcon.setVisibility(View.GONE);
            holder.failIcon.setVisibility(View.VISIBLE);
            holder.failIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a network the resend dialog is not offered; a poor-network dialog is
                    // shown instead.
                    if (!NetworkUtils.isAvailable(activity)) {
                        PoorNetworkHelper.showPoorNetworkDialog(activity);
                    } else {
                        ConfirmDialog.newInstance(activity.getString(R.string.sp_resend_msg), activity.getString(R.string.sp_retry), activity.getString(R.string.sp_cancel), new ResultCallback<Object>() {
                            @Override
                            public void onResult(Object obj) {
                                // Runs only when the user confirms the dialog; cancel does
                                // nothing.
                                resend(msg);
                            }
                        }, null).show(activity.getSupportFragmentManager(), null);
                    }
                }
            });
        } else {
            holder.sendingIcon.setVisibility(View.GONE);
            holder.failIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the shell shared by every type: the time, which side and avatar to show, the bubble
     * background, the delete menu on long press and the error line.
     */
    private void bindCommon(final Message msg, final BaseHolder holder) {
        holder.timeView.setText(TimeUtils.formatTime(msg.getTimeStamp()));
        // Own messages sit at the end with the current user's avatar and the status box; the
        // peer's sit at the start with peerAvatar, which opens the peer's user page when tapped.
        if (msg.getTimMessage().isSelf()) {
            holder.leftAvatar.setVisibility(View.GONE);
            holder.rightAvatar.setVisibility(View.VISIBLE);
            holder.statusBox.setVisibility(View.VISIBLE);
            Glide.with(activity).load(currentUser.getAvatar()).bitmapTransform(new CropCircleTransformation(activity))
                    .placeholder(R.drawable.default_avatar_round).into(holder.rightAvatar);

            holder.msgBorder.setGravity(Gravity.END);
            holder.msgBox.setBackgroundResource(R.drawable.bg_im_msg_me);
        } else {
            holder.leftAvatar.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE, so the right avatar still takes up its space on incoming
            // rows.
            holder.rightAvatar.setVisibility(View.INVISIBLE);
            holder.statusBox.setVisibility(View.GONE);
            holder.leftAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", conversation.getPeer());
                    Navigator.openUserPage(activity, bundle);
                }
            });
            Glide.with(activity).load(peerAvatar).bitmapTransform(new CropCircleTransformation(activity))
                    .placeholder(R.drawable.default_avatar_round).into(holder.leftAvatar);
            holder.msgBorder.setGravity(Gravity.START);
            holder.msgBox.setBackgroundResource(R.drawable.bg_im_msg_object);
        }

        holder.msgBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only own messages get the delete menu; the listener returns false, so the long
                // press is reported as not consumed.
                if (msg.getTimMessage().isSelf()) {
                    showDeleteMenu(msg, holder.itemView);
                }
                return false;
            }
        });
        // Reset first because a recycled row may still show an earlier row's error.
        holder.errorView.setVisibility(View.GONE);
        if (msg.getType() == MessageType.unknown) {
            holder.errorView.setVisibility(View.VISIBLE);
            holder.errorView.setText(R.string.sp_unknown_chat_msg);
        }

        // The message's custom string may carry a JSON error: invalidUser shows a fixed text and
        // invalidMsg shows its errMsg when present, both replacing the unknown-type notice set
        // above; unparsable JSON leaves the line as it was.
        TIMMessageExt msgExt = msg.getTimMessageExt();
        if (CheckUtils.isNotEmpty(msgExt.getCustomStr())) {
            try {
                JSONObject obj = new JSONObject(msgExt.getCustomStr());
                String errCode = obj.optString("errCode");
                if (CheckUtils.isNotEmpty(errCode)) {
                    if (CustomMsgError.invalidUser.name().equals(errCode)) {
                        holder.errorView.setVisibility(View.VISIBLE);
                        holder.errorView.setText(R.string.sp_chat_invalid_user);
                    } else if (CustomMsgError.invalidMsg.name().equals(errCode)) {
                        String errMsg = obj.optString("errMsg");
                        if (CheckUtils.isNotEmpty(errMsg)) {
                            holder.errorView.setVisibility(View.VISIBLE);
                            holder.errorView.setText(errMsg);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showDeleteMenu(final Message msg, View view) {
        // Opens the popup on the row; when it reports a result, the message is removed through the
        // SDK and from the list, and the list is redrawn without scrolling.
        PopupWindowHelper.INS.show(activity, view, new ResultCallback<Object>() {
            @Override
            public void onResult(Object obj) {
                TIMMessageExt ext = new TIMMessageExt(msg.getTimMessage());
                ext.remove();

                messages.remove(msg);
                refresh(-1);
            }
        });
    }

    private void openLink(String title, String link) {
        // Web URLs open in WebPageActivity with the title; scheme URLs go to LinkRouter; any other
        // link is ignored.
        if (UrlChecker.isWebUrl(link)) {
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("url", link);
            Navigator.startActivity(activity, WebPageActivity.class, bundle);
        } else if (UrlChecker.isSchemeUrl(link)) {
            LinkRouter.open(link, activity);
        }
    }

    private void resend(final Message msg) {
        // A SendChecker that reports not sendable blocks the resend, showing its message if it has
        // one. Otherwise the list is redrawn, the text is resent through ImAdapter with the
        // original message, and it is redrawn again when the callback reports, whether or not the
        // send succeeded.
        if (sendChecker != null && !sendChecker.isSendAble()) {
            if (CheckUtils.isNotEmpty(sendChecker.getMessage())) {
                ToastUtils.show(activity, sendChecker.getMessage());
            }
        } else {
            refresh(-1);
            ImAdapter.INS.resendText(conversation, msg.getTimMessage(), msg.getMsgText(), new ImAdapter.SendCallback() {
                @Override
                public void onSent(String msgId, boolean success) {
                    refresh(-1);
                }
            });
        }
    }

    /**
     * Fetches the next page after lastMessage. The loading flag stops a second request from
     * starting while one is pending, so two requests never use the same cursor. An empty page
     * changes nothing and leaves the cursor where it was.
     */
    public void loadMore() {
        if (loading) {
            return;
        }

        loading = true;
        TIMConversationExt ext = new TIMConversationExt(conversation);
        ext.getMessage(pageSize, lastMessage, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onSuccess(List<TIMMessage> timMessages) {
                handleMessages(timMessages);
            }

            @Override
            public void onError(int i, String s) {
                LogUtils.e(TAG, s);
                loading = false;
            }

            public void handleMessages(final List<TIMMessage> timMessages) {
                loading = false;
                if (CheckUtils.isNotEmpty(timMessages)) {
                    lastMessage = timMessages.get(timMessages.size() - 1);
                    List<Message> tmp = new ArrayList<>();
                    for (TIMMessage msg : timMessages) {
                        parseMessage(tmp, msg);
                    }

                    messages.addAll(tmp);

                    // As the fetched messages are older they sort first, taking rows 0 to
                    // tmp.size() - 1, so selecting tmp.size() keeps the row that was at the top in
                    // view; e.g. 10 older rows loaded moves the old first row to position 10.
                    refresh(tmp.size());
                }
            }
        });
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    /**
     * Views shared by every row, looked up in the view_chat shell as soon as it is inflated,
     * before any type-specific layout is added to msgBox.
     */
    abstract class BaseHolder {

        View itemView;

        TextView timeView;

        ImageView leftAvatar;

        ImageView rightAvatar;

        LinearLayout msgBorder;

        RelativeLayout msgBox;

        private View statusBox;

        TextView errorView;

        BaseHolder(View itemView) {
            this.itemView = itemView;
            timeView = (TextView) itemView.findViewById(R.id.time);
            leftAvatar = (ImageView) itemView.findViewById(R.id.left_avatar);
            rightAvatar = (ImageView) itemView.findViewById(R.id.right_avatar);
            msgBorder = (LinearLayout) itemView.findViewById(R.id.msg_border);
            msgBox = (RelativeLayout) itemView.findViewById(R.id.msg_box);
            statusBox = itemView.findViewById(R.id.status_box);
            errorView = (TextView) itemView.findViewById(R.id.err_msg);
        }
    }

    /**
     * Adds the text body and the two status icons; bindViews must run after view_chat_text is
     * inflated into msgBox.
     */
    class TextHolder extends BaseHolder {

        private TextView textView;

        private ImageView sendingIcon;

        private View failIcon;

        TextHolder(View itemView) {
            super(itemView);
        }

        void bindViews() {
            textView = (TextView) itemView.findViewById(R.id.msg_text);
            sendingIcon = (ImageView) itemView.findViewById(R.id.status_sending);
            failIcon = itemView.findViewById(R.id.status_fail);
        }
    }

    /**
     * Adds the notification logo and description, found after view_chat_notification_image is
     * inflated into msgBox.
     */
    class NotificationImageHolder extends BaseHolder {

        private ImageView logoView;

        private TextView descView;

        private LinearLayout box;

        NotificationImageHolder(View itemView) {
            super(itemView);
        }

        void bindViews() {
            box = (LinearLayout) itemView.findViewById(R.id.notification_box);
            logoView = (ImageView) itemView.findViewById(R.id.notification_logo);
            descView = (TextView) itemView.findViewById(R.id.notification_desc);
        }
    }

    /**
     * Adds the single text view of the plain notification layout.
     */
    class NotificationTextHolder extends BaseHolder {

        private TextView textView;

        NotificationTextHolder(View itemView) {
            super(itemView);
        }

        void bindViews() {
            textView = (TextView) itemView.findViewById(R.id.msg_text);
        }
    }

    /**
     * Adds the cover, name, play and like counts and join button of the collab invite layout.
     */
    class CollabInviteHolder extends BaseHolder {

        private ImageView logoView;

        private TextView nameView;

        private TextView playCountView;

        private TextView likeCountView;

        private View joinButton;

        CollabInviteHolder(View itemView) {
            super(itemView);
        }

        void bindViews() {
            logoView = (ImageView) itemView.findViewById(R.id.collab_logo);
            nameView = (TextView) itemView.findViewById(R.id.collab_name);
            playCountView = (TextView) itemView.findViewById(R.id.play_count);
            likeCountView = (TextView) itemView.findViewById(R.id.like_count);
            joinButton = itemView.findViewById(R.id.collab_join);
        }
    }

    /**
     * Adds the text view of the unknown-message layout.
     */
    class UnknownHolder extends BaseHolder {

        private TextView textView;

        UnknownHolder(View itemView) {
            super(itemView);
        }

        void bindViews() {
            textView = (TextView) itemView.findViewById(R.id.msg_text);
        }
    }

    /**
     * Parses msg into the list, where it is dropped if parseMessage finds no usable element, then
     * sorts and scrolls to the last row.
     */
    public void addMessage(TIMMessage msg) {
        parseMessage(messages, msg);
        refresh(getCount() - 1);
    }

    /**
     * Redraws without scrolling so incoming rows reload with the new avatar.
     */
    public void setPeerAvatar(String peerAvatar) {
        this.peerAvatar = peerAvatar;
        refresh(-1);
    }

    /**
     * Passing null lets resend go ahead without a check.
     */
    public void setSendChecker(SendChecker sendChecker) {
        this.sendChecker = sendChecker;
    }
}
