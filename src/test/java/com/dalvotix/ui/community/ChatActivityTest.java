/*
 * Drives ChatActivity under Robolectric against the IM conversation with PEER, filling its store
 * before or after the chat opens, and checks rows, dialogs, started intents and logs. setUp signs
 * in user "me" and remembers the connected network, so setNetwork can switch to offline, a null
 * active network, and back. start opens the chat and idles the main looper, so queued loading
 * finishes before the ListView and its MessageAdapter are read. Messages are built by text and
 * custom and delivered through fromPeer or own. Rows are rendered fresh with adapter.getView and
 * read by view id.
 */
package com.dalvotix.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvotix.bean.im.SendChecker;
import com.dalvotix.core.UserManager;
import com.dalvotix.ormlite.model.User;
import com.dalvotix.ui.community.adapter.MessageAdapter;
import com.dalvotix.ui.community.workdetail.WorkDetailActivity;
import com.dalvotix.ui.song.SingActivity;
import com.dalvotix.ui.user.UserPageActivity;
import com.dalvotix.ui.user.WebPageActivity;
import com.karaoke.singplus.R;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMMessageExt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * The user id of the chat's peer; every fromPeer message is received from it.
     */
    private static final String PEER = "peer";

    private TIMConversation conversation;
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;
    private ListView listView;
    private MessageAdapter adapter;
    private ConnectivityManager connectivity;
    /**
     * The network info active at setUp, put back by setNetwork(true) after a test goes offline.
     */
    private NetworkInfo connected;

    @Before
    public void setUp() {
        User me = new User();
        me.setId("me");
        UserManager.getInstance().setCurrentUser(me);
        conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, PEER);
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        connected = connectivity.getActiveNetworkInfo();
    }

    private void start() {
        // The avatar extra is empty. setup runs create, start and resume, and the idle after it
        // lets the queued load of the first page finish.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", PEER).putExtra("avatar", "");
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        activity = controller.get();
        // ChatActivity's content is the ListView alone, so it is the first child of the content
        // frame.
        listView = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        adapter = (MessageAdapter) listView.getAdapter();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TIMMessage text(String text, long timestamp) {
        TIMMessage msg = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        msg.addElement(elem);
        msg.setTimestamp(timestamp);
        return msg;
    }

    private static TIMMessage custom(String json) {
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        // The JSON travels as UTF-8 bytes in the element's data.
        elem.setData(json.getBytes(StandardCharsets.UTF_8));
        msg.addElement(elem);
        return msg;
    }

    private static TIMMessage fromPeer(TIMMessage msg) {
        // Delivered as received from PEER, so it lands in that conversation's store and reaches a
        // chat that is open.
        TIMManager.getInstance().receiveMessage(PEER, msg);
        return msg;
    }

    /** An own message as the server stored it, sent or failed by the network at that moment. */
    private TIMMessage own(String text, boolean network) {
        setNetwork(network);
        // Timestamped now, in seconds, the unit Message.getTimeStamp uses.
        TIMMessage msg = text(text, System.currentTimeMillis() / 1000L);
        conversation.sendMessage(msg, null);
        idle();
        // Back online afterwards, so later steps start with a network unless the test turns it
        // off.
        setNetwork(true);
        return msg;
    }

    private void setNetwork(boolean available) {
        // A null active network is what NetworkUtils.isAvailable reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(available ? connected : null);
    }

    private View row(int position) {
        // A fresh view each time, with no recycled one, so every read reflects the adapter's
        // current state.
        return adapter.getView(position, null, listView);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> rowTexts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(text(row(i), R.id.msg_text));
        }
        return texts;
    }

    private static AlertDialog latestDialog() {
        // Idles first, so a dialog fragment committed by a click has been shown.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstPageIsTheNewestSortedByTimeThenIdAndMarksTheConversationRead() {
        // Twelve messages, two per second: m0 and m1 at 1000, m2 and m3 at 1001, up to m10 and m11
        // at 1005.
        for (int i = 0; i < 12; i++) {
            fromPeer(text("m" + i, 1000 + i / 2));
        }
        assertEquals(12, new TIMConversationExt(conversation).getUnreadMessageNum());

        start();

        // The first page is the ten newest, m2 to m11, oldest first, with ties in message order;
        // opening the chat clears all 12 unread.
        assertEquals(Arrays.asList("m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11"), rowTexts());
        assertEquals(0, new TIMConversationExt(conversation).getUnreadMessageNum());
    }

    @Test
    public void liveMessagesFromThePeerAppearInANewConversationAndOthersAreIgnored() {
        start();

        fromPeer(text("hello", 2000));
        // A message from another user must not show in this chat.
        TIMManager.getInstance().receiveMessage("someone else", text("spam", 2001));

        assertEquals(Arrays.asList("hello"), rowTexts());
        // Delivered while the chat is open, so it counts as read at once.
        assertEquals(0, new TIMConversationExt(conversation).getUnreadMessageNum());
    }

    @Test
    public void scrollingToTheTopLoadsTheOlderPageAndKeepsTheOldTopRowInView() {
        // Fifteen messages one second apart, so the first page holds m5 to m14.
        for (int i = 0; i < 15; i++) {
            fromPeer(text("m" + i, 1000 + i));
        }
        start();
        listView.setSelection(0);
        idle();

        activity.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();

        assertEquals(15, adapter.getCount());
        assertEquals("m0", rowTexts().get(0));
        // The five older rows m0 to m4 go above, and the selection moves to position 5, the former
        // top row m5.
        assertEquals(5, listView.getSelectedItemPosition());
    }

    @Test
    public void customMessagesBecomeTheirRowTypeOrAreSkipped() {
        String notification = "{\"type\":\"notification\",\"notification\":{\"title\":\"T\",\"desc\":\"%s\",\"logo\":%s,\"targetUrl\":\"%s\"}}";
        // Logo and web target: the desc is shown in the notification layout.
        fromPeer(custom(String.format(notification, "with logo", "\"http://localhost:1/l.png\"", "https://example.com/a"))).setTimestamp(1);
        // No logo: the desc followed by " >>" as a plain text row.
        fromPeer(custom(String.format(notification, "no logo", "null", "singplus://work/1"))).setTimestamp(2);
        // "no target" has no scheme, so this notification is skipped.
        fromPeer(custom(String.format(notification, "bad target", "null", "no target"))).setTimestamp(3);
        // Empty desc: skipped.
        fromPeer(custom(String.format(notification, "", "null", "https://example.com/a"))).setTimestamp(4);
        fromPeer(custom("{\"type\":\"text\",\"notification\":{\"desc\":\"custom text\"}}")).setTimestamp(5);
        // Custom text with an empty desc: skipped.
        fromPeer(custom("{\"type\":\"text\",\"notification\":{\"desc\":\"\"}}")).setTimestamp(6);
        // A collab invite shows the work's name, listen count and favourite count.
        fromPeer(custom("{\"type\":\"collab_invite\",\"work\":{\"workId\":\"w1\",\"musicName\":\"Duet\",\"listenNum\":7,\"favouriteNum\":3}}")).setTimestamp(7);
        // Unknown type "gift": a row with the unknown-message label.
        fromPeer(custom("{\"type\":\"gift\"}")).setTimestamp(8);
        TIMMessage fallThrough = custom("{not json");
        // Unparsable JSON followed by a text element: the text element is shown, with no error
        // label.
        fallThrough.addElement(text("second element", 0).getElement(0));
        fromPeer(fallThrough).setTimestamp(9);

        start();

        // Nine messages minus the three skipped leave six rows.
        assertEquals(6, adapter.getCount());
        assertEquals("with logo", text(row(0), R.id.notification_desc));
        assertEquals("no logo >>", text(row(1), R.id.msg_text));
        assertEquals("custom text", text(row(2), R.id.msg_text));
        View collab = row(3);
        assertEquals(Arrays.asList("Duet", "7", "3"), Arrays.asList(text(collab, R.id.collab_name), text(collab, R.id.play_count), text(collab, R.id.like_count)));
        assertEquals(activity.getString(R.string.sp_unknown_chat_msg), text(row(4), R.id.err_msg));
        assertEquals("second element", text(row(5), R.id.msg_text));
        assertEquals(View.GONE, row(5).findViewById(R.id.err_msg).getVisibility());
    }

    @Test
    public void errorLabelsComeFromTheMessagesCustomString() {
        // The server's verdict is written into each own message's custom string after sending.
        String[] verdicts = {"{\"errCode\":\"invalidUser\"}", "{\"errCode\":\"invalidMsg\",\"errMsg\":\"Blocked words\"}", "{\"errCode\":\"invalidMsg\"}"};
        for (int i = 0; i < verdicts.length; i++) {
            new TIMMessageExt(own("m" + i, true)).setCustomStr(verdicts[i]);
        }
        start();

        assertEquals(activity.getString(R.string.sp_chat_invalid_user), text(row(0), R.id.err_msg));
        assertEquals("Blocked words", text(row(1), R.id.err_msg));
        // invalidUser shows the fixed string, an errMsg is shown as given, and invalidMsg without
        // errMsg shows no label.
        assertEquals(View.GONE, row(2).findViewById(R.id.err_msg).getVisibility());
    }

    @Test
    public void aSendingRowShowsSendingUntilItIsAMinuteOld() {
        start();
        TIMMessage fresh = text("fresh", System.currentTimeMillis() / 1000L);
        // 61 seconds old, just past the one-minute limit.
        TIMMessage stale = text("stale", System.currentTimeMillis() / 1000L - 61);
        conversation.sendMessage(stale, null);
        conversation.sendMessage(fresh, null);
        // Added stale first, so stale is row 0 and fresh is row 1.
        adapter.addMessage(stale);
        adapter.addMessage(fresh);

        assertEquals(TIMMessageStatus.Sending, fresh.status());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.status_sending).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.status_fail).getVisibility());
        // Still sending, but older than a minute, so row 0 shows the fail icon instead.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.status_fail).getVisibility());
    }

    @Test
    public void tappingAFailedRowWarnsWithoutNetworkElseConfirmsAndResends() {
        // Sent while offline, so it is stored as failed.
        TIMMessage failed = own("lost", false);
        start();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.status_fail).getVisibility());

        setNetwork(false);
        row(0).findViewById(R.id.status_fail).performClick();
        // Offline, the tap only warns about the network.
        assertEquals(activity.getString(R.string.sp_poor_network), shadowOf(latestDialog()).getMessage().toString());

        setNetwork(true);
        row(0).findViewById(R.id.status_fail).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals(activity.getString(R.string.sp_resend_msg), shadowOf(confirm).getMessage().toString());
        // Online, the confirm dialog's positive button resends the same message.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(TIMMessageStatus.SendSucc, failed.status());
        assertEquals(View.GONE, row(0).findViewById(R.id.status_fail).getVisibility());
        // The resend updates its own row: still one row, now without the fail icon.
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void aSendCheckerThatRefusesBlocksTheResendWithItsMessage() {
        TIMMessage failed = own("lost", false);
        start();
        // Set after start, so the refusal applies to the resend below.
        adapter.setSendChecker(new SendChecker() {
            @Override
            public boolean isSendAble() {
                return false;
            }

            @Override
            public String getMessage() {
                return "Too many messages";
            }
        });

        row(0).findViewById(R.id.status_fail).performClick();
        // The tap still asks for confirmation; confirming is when the checker is consulted.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Too many messages", ShadowToast.getTextOfLatestToast());
        // The refused message keeps its failed status.
        assertEquals(TIMMessageStatus.SendFail, failed.status());
    }

    @Test
    public void longPressOnAnOwnRowDeletesItFromTheStoreAndTheList() {
        fromPeer(text("theirs", 1));
        own("mine", true);
        start();

        // Row 0 is the peer's message, which offers no menu.
        row(0).findViewById(R.id.msg_box).performLongClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        row(1).findViewById(R.id.msg_box).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Clicking the popup's only item, delete, dismisses it and deletes the row.
        popup.getContentView().performClick();

        assertFalse(popup.isShowing());
        assertEquals(Arrays.asList("theirs"), rowTexts());
        // One stored message is left: the peer's.
        assertEquals(1, conversation.getStoredMessagesNewestFirst().size());
    }

    @Test
    public void tappingANotificationOpensTheWebPageOrTheLinksHandler() {
        String notification = "{\"type\":\"notification\",\"notification\":{\"title\":\"News\",\"desc\":\"d\",\"targetUrl\":\"%s\"}}";
        fromPeer(custom(String.format(notification, "https://example.com/a"))).setTimestamp(1);
        fromPeer(custom(String.format(notification, "singplus://work/1"))).setTimestamp(2);
        start();

        // A web target opens WebPageActivity with the url and the notification title.
        row(0).findViewById(R.id.msg_box).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        // A non-web scheme goes out as a plain ACTION_VIEW intent on that link.
        row(1).findViewById(R.id.msg_box).performClick();
        Intent scheme = shadowOf(activity).getNextStartedActivity();

        assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/a", web.getStringExtra("url"));
        assertEquals("News", web.getStringExtra("title"));
        assertEquals(Intent.ACTION_VIEW, scheme.getAction());
        assertEquals(Uri.parse("singplus://work/1"), scheme.getData());
    }

    @Test
    public void avatarAndCollabCardOpenTheirPagesAndJoinLaunchesTheCollabWithTwoEvents() {
        // The work's author id u9 becomes the join's authorId.
        fromPeer(custom("{\"type\":\"collab_invite\",\"work\":{\"workId\":\"w1\",\"musicId\":\"m1\",\"musicName\":\"Duet\",\"artists\":\"A\",\"author\":{\"id\":\"u9\"}}}"));
        start();
        View row = row(0);

        // Each click is followed by reading the intent it started, so the three are checked in
        // click order.
        row.findViewById(R.id.left_avatar).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        row.findViewById(R.id.msg_box).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        row.findViewById(R.id.collab_join).performClick();
        Intent sing = shadowOf(activity).getNextStartedActivity();

        assertEquals(UserPageActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(PEER, user.getStringExtra("userId"));
        assertEquals(WorkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("w1", detail.getStringExtra("workId"));
        assertEquals(SingActivity.class.getName(), sing.getComponent().getClassName());
        assertEquals(Arrays.asList("m1", "Duet", "A", "w1", "u9"), Arrays.asList(sing.getStringExtra("musicId"), sing.getStringExtra("musicName"),
                sing.getStringExtra("artists"), sing.getStringExtra("workId"), sing.getStringExtra("authorId")));
        List<String> logged = new ArrayList<>();
        // EventLogger logs under its class's simple name, so its lines are found by that tag.
        ShadowLog.getLogsForTag("EventLogger").forEach(log -> logged.add(log.msg));
        // Joining logs the keyed join event with location private_letter, then a plain sing event.
        assertEquals(Arrays.asList("join_touch location=private_letter", "sing_total_touch"), logged);
    }

    @Test
    public void publicCallsAddRedrawOnlyWhileRefreshIsEnabledAndReleaseStopsTheList() {
        start();
        final int[] redraws = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });

        // Each public call redraws once while refresh is on: two so far.
        adapter.addMessage(text("no sender check", 1));
        adapter.setPeerAvatar("http://localhost:1/new.png");
        assertEquals(2, redraws[0]);
        controller.pause();
        // While paused, the message is added but not drawn.
        fromPeer(text("while paused", 2));
        assertEquals(2, redraws[0]);
        controller.resume();
        // Resuming draws once, showing the message that came in while paused.
        assertEquals(3, redraws[0]);
        assertEquals(Arrays.asList("no sender check", "while paused"), rowTexts());

        // Destroying releases the adapter, so later peer messages are ignored.
        controller.pause().stop().destroy();
        fromPeer(text("after release", 3));
        assertEquals(2, adapter.getCount());
        // After release, getView gives null.
        assertNull(row(0));
    }

    @Test
    public void closingTheChatBeforeTheFirstPageArrivesLeavesNoLiveListener() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", PEER).putExtra("avatar", "");
        // create then destroy without idling, so the first page's load is still queued when the
        // chat closes.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).create().destroy();
        adapter = (MessageAdapter) ((ListView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getAdapter();
        // Runs the queued load after destroy; it must leave no listener that still adds messages.
        idle();

        fromPeer(text("after release", 1));
        // A message arriving afterwards adds nothing.
        assertEquals(0, adapter.getCount());
    }
}
