package com.pririrel.statussaver.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.VideoListAdapter;
import app.model.ResultEntry;

import cn.jzvd.JZVideoPlayer;

import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;
import com.pririrel.statussaver.model.DownloadInfo;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Plays a list of videos one page at a time, paged vertically. It opens on "video_position" of
 * "media_info"; "extra_from" names the page that opened it (wa, download, trends, history or
 * favorite) and is read by the adapter through getSource.
 */
public class VideoPlayerActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public PagerSnapHelper snapHelper;
    public VideoListAdapter adapter;

    public ArrayList<DownloadInfo> mediaInfos;
    public int position;
    public int type;
    public String from;

    public String getSource() {
        return from;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        parseIntentData();
        initViews();
        EventBus.getDefault().register(this);
    }

    @SuppressWarnings("unchecked")
    public final void parseIntentData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mediaInfos = (ArrayList<DownloadInfo>) extras.getSerializable("media_info");
            position = extras.getInt("video_position", 0);
            type = extras.getInt("extra_type", 0);
            from = extras.getString("extra_from");
        }
    }

    public final void initViews() {
        recyclerView = findViewById(R.id.video_list);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        adapter = new VideoListAdapter(this, mediaInfos);
        // getCurrentItem clamps the position into the list, so -1 (an item left out of the list)
        // opens the first video.
        adapter.setPosition(position);
        adapter.getCurrentItem();
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(adapter.getPosition());

        // The page that settles after a swipe becomes the current one and starts playing; starting
        // it stops the one before.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
                View page = snapHelper.findSnapView(layoutManager);
                if (page == null) return;
                int current = layoutManager.getPosition(page);
                if (current != adapter.getPosition()) {
                    adapter.setPosition(current);
                    playCurrent();
                }
            }
        });
        recyclerView.post(this::playCurrent);
    }

    public final void playCurrent() {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapter.getPosition());
        if (holder instanceof VideoListAdapter.VideoViewHolder) {
            ((VideoListAdapter.VideoViewHolder) holder).player.startVideo();
        }
    }

    /**
     * The adapter posts position 88 when a video plays to its end; the next one follows, and the
     * last one stays.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void nextVideo(ResultEntry event) {
        if (event.getPosition() != 88) return;
        if (adapter.getPosition() + 1 < adapter.getItemCount()) {
            recyclerView.smoothScrollToPosition(adapter.getPosition() + 1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        if (JZVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        JZVideoPlayer.releaseAllVideos();
        adapter.detachActivity();
    }
}
