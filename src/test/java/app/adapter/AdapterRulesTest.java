/*
 * Robolectric tests of how the list adapters bind rows. Each test builds an adapter on a themed
 * context and creates holders against a bare FrameLayout parent. It then calls bindViewHolder
 * directly instead of laying out a RecyclerView, so one holder can be rebound to a different row
 * and the test can check what the second bind leaves behind. setUp grants storage first, since one
 * test writes a file into the app folder.
 */
package app.adapter;

import static host.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import app.model.ImageResult;
import app.model.PagedResult;
import app.model.Result;
import app.status.fragment.StatusPagerFragment;
import app.util.FileUtils;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;
import com.pririrel.statussaver.ui.activity.VideoPlayerActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** How the list adapters bind their rows: recycled holders, late lookups, short lists. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {
    ContextThemeWrapper context;
    FrameLayout parent;

    @Before
    public void setUp() {
        Host.grantStorage();
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        parent = new FrameLayout(context);
    }

    /**
     * A minimal status row: type 2 from source wa, told apart only by its file name; no path is
     * set unless the test adds one.
     */
    static DownloadInfo status(String name) {
        DownloadInfo info = new DownloadInfo();
        info.setType(2);
        info.setFileName(name);
        info.setSource("wa");
        return info;
    }

    @Test
    public void aPromotedRowJoinsAListOfOneOrTwoStatusesAtItsEnd() {
        // promoClicked is static, so it is cleared before the adapter is built to keep an earlier
        // test from changing the outcome.
        StatusPagerFragment.promoClicked = false;
        PagedResult.PagedItem promo = new PagedResult.PagedItem();
        promo.setTitle("promo.png");
        promo.setSubtitle("Promo");
        promo.setThumb("https://example.com/promo");
        StatusAdapter2 adapter = new StatusAdapter2(context);
        // Both passes reuse one adapter, so setItems has to replace everything the previous pass
        // left, the promo row included, or the second count would be off.
        for (int statuses = 1; statuses <= 2; statuses++) {
            ArrayList<DownloadInfo> list = new ArrayList<>();
            for (int i = 0; i < statuses; i++) list.add(status("s" + i + ".jpg"));
            adapter.setItems(list);

            adapter.addDownloadedItem(promo);

            // With n statuses the adapter holds n+2 items: index 0 is a type 60 item and the promo
            // sits last at index n+1 with type 1; for n=1 that is 3 items with the promo at index
            // 2.
            assertEquals(statuses + 2, adapter.getItemCount());
            assertEquals(60, adapter.items.get(0).getType());
            assertEquals(1, adapter.items.get(statuses + 1).getType());
        }
    }

    @Test
    public void aRecycledImageTileOnlySpinsWhileItsOwnItemDownloads() {
        ImageResult downloading = new ImageResult();
        downloading.setDataId("img-downloading");
        ImageResult other = new ImageResult();
        other.setDataId("img-other");
        // The app-wide downloading id matches only the first item, so binding index 0 must start
        // the spin animation and rebinding the same holder to index 1 must clear it.
        MApp.getInstance().setDownloadingId("img-downloading");
        StatusAdapter3 adapter = new StatusAdapter3(context);
        adapter.replaceItems(Arrays.asList(downloading, other));
        StatusAdapter3.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);

        adapter.bindViewHolder(holder, 0);
        assertNotNull(holder.downloadButton.getAnimation());

        adapter.bindViewHolder(holder, 1);
        assertNull(holder.downloadButton.getAnimation());
    }

    @Test
    public void aLateSavedStateLookupLeavesAHolderReboundToAnotherRow() throws IOException {
        Result saved = new Result();
        saved.setUrl("https://example.com/saved.mp4");
        saved.setVideoName("late-saved");
        saved.setSource("first");
        Result next = new Result();
        next.setUrl("https://example.com/next.mp4");
        next.setVideoName("late-next");
        next.setSource("second");
        // The first row's video is in the app folder, so its row waits for its database record.
        new File(FileUtils.getInstance().getAppFolder(), "late-saved.mp4").createNewFile();
        // Only the adapter's binding is used here, so no listener is passed.
        TrendsAdapter adapter = new TrendsAdapter(context, null);
        adapter.addItems(Arrays.asList(saved, next));
        TrendsAdapter.TrendsViewHolder holder = (TrendsAdapter.TrendsViewHolder) adapter.onCreateViewHolder(parent, 0);

        // Fast scrolling rebinds the holder before the lookup answers.
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        // quiesce and idle let the slow lookup for the first row finish and deliver on the main
        // thread; the holder must still show the second row afterwards, not the late answer for
        // the first.
        Host.quiesce();
        idle();

        // The tag text is the row's source prefixed with '#'.
        assertEquals("#second", holder.tagsText.getText().toString());
        assertEquals("late-next", holder.videoPlayer.titleTextView.getText().toString());
    }

    @Test
    public void aVideoPageReusedAfterAFailedPlayShowsItsPlayer() {
        // Both paths point at files that do not exist, so neither video can actually play.
        DownloadInfo broken = status("broken.mp4");
        broken.setAbsolutePath("/missing/broken.mp4");
        DownloadInfo fine = status("fine.mp4");
        fine.setAbsolutePath("/missing/fine.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("media_info", new ArrayList<>(Arrays.asList(broken, fine)))
                .putExtra("extra_from", "download");
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).create();
        VideoPlayerActivity player = controller.get();
        // The holder is made and bound by hand against the activity's own adapter, so the test
        // controls which row it shows.
        VideoListAdapter.VideoViewHolder holder = player.adapter.onCreateViewHolder(player.recyclerView, 0);

        player.adapter.bindViewHolder(holder, 0);
        // Calling onStateError directly stands in for a failed play; the cover is then shown over
        // the page.
        holder.player.onStateError();
        assertEquals(View.VISIBLE, holder.cover.getVisibility());

        // Rebinding the same holder to the second item must undo that error state: cover hidden,
        // player visible.
        player.adapter.bindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.cover.getVisibility());
        assertEquals(View.VISIBLE, holder.player.getVisibility());
        // Destroying the activity unregisters it from EventBus and releases the players, so
        // nothing outlives the test.
        controller.destroy();
    }
}
