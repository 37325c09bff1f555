/*
 * Chat screen for one peer: a bare ListView is its whole content, filled by a MessageAdapter over
 * the one-to-one IM conversation with that peer. The activity only forwards events to the adapter:
 * a scroll that settles at the top asks for the older page, resume and pause switch redrawing on
 * and off, and destroy releases the adapter.
 */
package com.dalvotix.ui.community;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dalvotix.ui.community.adapter.MessageAdapter;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;

/**
 * The chat with one peer (extra "userId", and "avatar" for the peer's picture).
 */
public class ChatActivity extends FragmentActivity implements AbsListView.OnScrollListener {

    private MessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        // C2C is a one-to-one conversation, identified here by the peer's userId extra.
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, getIntent().getStringExtra("userId"));
        adapter = new MessageAdapter(this, conversation, listView, getIntent().getStringExtra("avatar"));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
    }

    /**
     * A scroll that stops at the top loads the older page.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Checking for the idle state means a fling past the top asks once, when it stops, not on
        // every frame; the test expects older rows prepended with the former top row kept in view.
        if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
            adapter.loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with disableRefresh in onPause; the test counts one redraw on resume for messages
        // that arrived while paused.
        adapter.enableRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.disableRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release, the test expects later peer messages to be ignored.
        adapter.release();
    }
}
