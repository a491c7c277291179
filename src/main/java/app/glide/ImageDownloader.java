/*
 * Loads remote images into ImageViews through GlideApp and saves single images to the app folder.
 * downloadImage builds the target path from the result's id and skips files that already exist. It
 * fetches the thumbnail URL as a File, copies it through ThreadHelper's deferred manager and saves
 * a DownloadInfo record. It reports through EventBus and through MApp's downloading id. The view
 * loaders differ in cache strategy, placeholders, cropping and rounding, and all of them request
 * through the application context. loadImageWithListener retries a failed URL once, via a Handler
 * post, after clearing Glide's memory cache.
 */
package app.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.model.ImageResult;
import app.model.LabeledFlag;
import app.util.FileUtils;
import app.util.ThreadHelper;

import com.bumptech.glide.load.engine.GlideException;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.model.DownloadInfo;

import flags.FlagStore;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide singleton. The retried, filePath and downloadInfo fields are shared by every load
 * and download it runs.
 */
public class ImageDownloader {
    /**
     * The instance is built when this holder class is first initialized, which is on the first
     * getInstance call. The JVM runs that initialization once, even under concurrent calls.
     */
    private static class InstanceHolder {
        private static ImageDownloader instance = new ImageDownloader();

        private static ImageDownloader getInstance() {
            return instance;
        }
    }

    public static ImageDownloader getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * One listener is made per loadImageWithListener call. It holds what is needed to repeat that
     * exact request.
     */
    private static class ImageLoadListener implements com.bumptech.glide.request.RequestListener<Drawable> {

        /**
         * Posted through the downloader's Handler rather than run inside onLoadFailed, so the new
         * request starts after Glide's failure callback has returned.
         */
        private class RetryLoadRunnable implements Runnable {
            private final ImageLoadListener listener;

            RetryLoadRunnable(ImageLoadListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                // Calls clearMemory() on the Glide instance, then requests the same URL into the same view
                // again.
                GlideApp.getGlide(listener.context).clearMemory();
                listener.downloader.loadImageWithListener(listener.view, listener.url);
            }
        }

        private final ImageDownloader downloader;
        private final String url;
        private final Context context;
        private final ImageView view;

        ImageLoadListener(ImageDownloader downloader, String url, Context context, ImageView view) {
            this.downloader = downloader;
            this.context = context;
            this.url = url;
            this.view = view;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
            // A failed load is retried once per URL. The same URL failing again after its retry is
            // not retried, whatever other URLs fail in between.
            if (downloader.retried.add(url)) {
                downloader.handler.post(new RetryLoadRunnable(this));
            }
            // Returning false leaves Glide to finish the failure as usual, such as showing an
            // error drawable if one was set.
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    }

    /**
     * Overwritten by each downloadImage call. The pending target copies both values when it is
     * created.
     */
    private String filePath;
    private DownloadInfo downloadInfo;

    private ImageDownloader() {

    }

    /**
     * Only add is used on this set and nothing removes entries, so once a URL's retry is used up
     * it stays used up for the life of the process.
     */
    private final Set<String> retried = new HashSet<>();//防止加载图片错误进入死循环
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that first
     * calls getInstance. That thread must have a Looper, or construction throws.
     */
    private final Handler handler = new Handler();

    private void postMessage(String message, boolean success) {
        LabeledFlag event = new LabeledFlag(message, success);
        EventBus.getDefault().post(event);
    }

    /**
     * With app folder /a/b and data id 42, the target is /a/b/42.jpg. The same id always maps to
     * the same file, which is how repeat downloads are caught.
     */
    public void downloadImage(final Context context, final ImageResult imageResult) {
        filePath = FileUtils.getInstance().getAppFolder()
                + File.separator
                + imageResult.getDataId()
                + ".jpg";

        File file = new File(filePath);
        // An existing file ends the call before any network request, and no new DownloadInfo is
        // created.
        if (file.exists()) {
            postMessage(context.getString(R.string.file_exist), true);
            return;
        } else if (downloadInfo != null) downloadInfo = null;
        downloadInfo = new DownloadInfo();
        downloadInfo.setStartTime(System.currentTimeMillis());
        // Unlike the view loaders, this uses the caller's context as given. It fetches the
        // thumbnail URL as a File in Glide's cache, and that file is then copied.
        GlideApp.with(context).asFile().load(imageResult.getThumbUrl()).into(new com.bumptech.glide.request.target.CustomTarget<File>() {
            // This download's own path and record: the copy below runs later, on another thread,
            // and must not pick up those of a download started meanwhile.
            private final String filePath = ImageDownloader.this.filePath;
            private final DownloadInfo downloadInfo = ImageDownloader.this.downloadInfo;

            @Override
            public void onLoadCleared(Drawable placeholder) {
                // Each end path resets the downloadingId to empty: cleared, failed, and done after the
                // copy.
                MApp.getInstance().setDownloadingId("");
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // A failed fetch reports down_fail with false and clears the downloading id. No
                // DownloadInfo is saved.
                super.onLoadFailed(errorDrawable);
                postMessage(context.getString(R.string.down_fail), false);
                MApp.getInstance().setDownloadingId("");
            }

            @Override
            public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> transition) {
                // The copy runs in the block given to when(), and done() receives the boolean that
                // block returns.
                ThreadHelper
                        .getDeferredManager()
                        .when(() -> {
                            File file = new File(filePath);
                            // Missing folders are created first. The result of mkdirs is ignored;
                            // only copyFile's result decides success.
                            File parent = new File(file.getParent());
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }
                            boolean copied = FileUtils.getInstance().copyFile(resource, file);
                            if (copied) {
                                // The record is filled and saved only when the copy succeeds, so a
                                // failed copy stores nothing.
                                downloadInfo.setDir(file.getParent());
                                downloadInfo.setFileName(file.getName());
                                downloadInfo.setTotal(resource.length());
                                downloadInfo.setSource("Google");
                                downloadInfo.setThumb(file.getAbsolutePath());
                                downloadInfo.setAbsolutePath(file.getAbsolutePath());
                                downloadInfo.setDownloadStatus("over");
                                downloadInfo.setCompleteTime(System.currentTimeMillis());
                                downloadInfo.setThumb(file.getAbsolutePath());
                                downloadInfo.setFileType(888);
                                downloadInfo.setType(2);
                                downloadInfo.save();
                            }
                            // Returning false here routes done() to the down_fail message.
                            return copied;
                        })
                        .done(result -> {
                            // The downloading id is cleared before either message, whatever the
                            // result.
                            MApp.getInstance().setDownloadingId("");
                            if (result) {
                                postMessage(context.getString(R.string.save_success), true);
                                // The saved record itself is posted as an event after the success
                                // message.
                                EventBus.getDefault().post(downloadInfo);
                                // The flag is set on the first successful download only; later
                                // downloads find it already set.
                                if (!FlagStore.isSet("first_download_success"))
                                    FlagStore.setFlag("first_download_success");
                            } else {
                                postMessage(context.getString(R.string.down_fail), false);
                            }
                        });
            }
        });
    }

    /**
     * Sets no options of its own beyond RESOURCE caching, which stores only the decoded,
     * transformed result on disk. It shares the application-scoped manager, so defaults merged
     * earlier by applyOptions still apply.
     */
    public void loadImage(Context context, String url, ImageView imageView) {
        GlideApp.with(context.getApplicationContext()).load(url).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView);
    }


    /**
     * The radius is in dp. With NONE, neither the downloaded data nor the rounded result is kept
     * on disk.
     */
    public void loadRoundedImage(Context context, String url, ImageView imageView, int radius) {
        // A plain RequestOptions is passed to applyOptions, which hands it to the base as is without
        // wrapping.
        GlideApp.with(context.getApplicationContext()).applyOptions(new com.bumptech.glide.request.RequestOptions().format(DecodeFormat.PREFER_RGB_565).disallowHardwareConfig())
                .load(url).diskCacheStrategy(DiskCacheStrategy.NONE).transform(new RoundedCornersTransformation(radius))
                .into(imageView);
    }

    /**
     * asGif comes after applyOptions, so the defaults land on the manager before the GIF builder
     * is made.
     */
    public void loadGifImage(String url, ImageView imageView, int placeholder) {
        // The same placeholder resource is given to both placeholder(int) and error(int).
        GlideApp.with(imageView.getContext().getApplicationContext()).applyOptions(new com.bumptech.glide.request.RequestOptions().format(DecodeFormat.PREFER_RGB_565).disallowHardwareConfig()).asGif().load(url)
                .placeholder(placeholder).error(placeholder).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imageView);
    }

    /**
     * file is passed to load(String). No loading placeholder is set, only the error image, and
     * dontAnimate shows the result without a transition.
     */
    public void loadPlaceholderImage(ImageView imageView, String file, int placeholder) {
        GlideApp.with(imageView.getContext().getApplicationContext()).applyOptions(new com.bumptech.glide.request.RequestOptions().format(DecodeFormat.PREFER_RGB_565).disallowHardwareConfig()).load(file)
                .dontAnimate()
                .error(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
    }

    /**
     * NONE plus skipMemoryCache(true) keep this load out of both caches, so each call, including a
     * retry, fetches the URL again.
     */
    public void loadImageWithListener(ImageView imageView, String url) {
        Context applicationContext = imageView.getContext().getApplicationContext();
        GlideApp.with(applicationContext).applyOptions(new com.bumptech.glide.request.RequestOptions().format(DecodeFormat.PREFER_RGB_565).disallowHardwareConfig()).load(url)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(new ImageLoadListener(this, url, applicationContext, imageView))
                .into(imageView);
    }

    /**
     * RESOURCE keeps the center-cropped result on disk for the next load of the same URL and size.
     */
    public void loadImageWithPlaceholder(Context context, String url, ImageView imageView, int placeholder) {
        // centerCrop comes after the URL and before the placeholders.
        GlideApp.with(context.getApplicationContext()).applyOptions(new com.bumptech.glide.request.RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .disallowHardwareConfig()).load(url).centerCrop()
                .placeholder(placeholder)
                .error(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imageView);
    }

    /**
     * ALL caches both the original data and the transformed result on disk.
     */
    public void loadImagePlaceholder(Context context, String url, ImageView imageView, int placeHolder) {
        // Here the placeholders are set before centerCrop, and only
        // DiskCacheStrategy.ALL is added afterwards.
        GlideApp.with(context.getApplicationContext()).load(url)
                .placeholder(placeHolder)
                .error(placeHolder)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    public void loadImageCenterCrop(Context context, String url, ImageView imageView) {
        GlideApp.with(context.getApplicationContext()).load(url).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
    }

    /**
     * The rounded transformation center-crops to the target size before rounding, so this load is
     * also cropped. The same resource serves as both placeholder and error image.
     */
    public void loadRoundedImageWithPlaceholder(Context context, String url, ImageView ivAvatar, int radius, int placeholder) {
        GlideApp.with(context.getApplicationContext()).load(url).placeholder(placeholder).error(placeholder).diskCacheStrategy(DiskCacheStrategy.RESOURCE).transform(new RoundedCornersTransformation(radius)).into(ivAvatar);
    }
}
