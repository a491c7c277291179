/*
 * Gathers status-video results from source classes chosen by device language and remote on/off
 * switches, and posts them to the EventBus as ResultPage events tagged with a page name. Source
 * selection fills the static sources and featuredSource, which all instances share. Each load
 * calls every source in turn, posts one page for each non-empty deduplicated batch with hasMore
 * false, then posts an empty closing page with hasMore true. The loading flag turns away
 * overlapping loads, fresh limits Details and Hottest to one real fetch until a restart, and page
 * counts search pages.
 */
package app.util;

import android.text.TextUtils;

import app.ads.VideoTagConfig;
import app.imageparser.BalochSongsSearchSource;
import app.imageparser.BestStatusParser;
import app.imageparser.CrackInfoWayParser;
import app.imageparser.DuaParser;
import app.imageparser.FunnyJunkParser;
import app.imageparser.HdVidStatusParser;
import app.imageparser.IslamicVideoSource;
import app.imageparser.KidsApiParser;
import app.imageparser.KingVideoSource;
import app.imageparser.MeuZapZapSource;
import app.imageparser.MirchiStatusSource;
import app.imageparser.ClipGallerySource;
import app.imageparser.SikluknesiaVideoSource;
import app.imageparser.StatusVideoHubSource;
import app.imageparser.StatuskuApiSource;
import app.imageparser.SwagVideoStatusSource;
import app.imageparser.VideoSongStatusSource;
import app.factory.InstanceFactory;
import app.imageparser.VideoStatusSongsSource;
import app.imageparser.VideosDoPovoSource;
import app.imageparser.WhatsTubeSource;
import app.imageparser.WhatsappStatusVideoComSource;
import app.imageparser.WhatsappStatusVideoSource;
import app.imageparser.WsDuniyaSource;
import app.model.Result;
import app.model.ResultPage;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.constants.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class StatusLoader {


    /**
     * Captured once when the class loads, from the app's locale; the default branch of
     * selectSourcesForLanguage overwrites it with "default" for any language it does not list.
     */
    public static String language = MApp.getInstance().getResources().getConfiguration().locale.getLanguage();
    /**
     * Next search page to request; starts at 1 and is post-incremented by loadNextPage and
     * startSearch.
     */
    public int page;
    /**
     * Set while a load is running; any load called in the meantime posts an empty page with
     * hasMore true instead of fetching.
     */
    public boolean loading;
    /**
     * Static, so the chosen sources are shared by every instance; stays null until selection finds
     * a switch map for the language.
     */
    public static Class[] sources;
    public static Class featuredSource;
    /**
     * True until a Details or Hottest round completes; once it is false, those loads post only a
     * disabled empty page until restartDetails or restartHottest sets it back.
     */
    public boolean fresh = true;
    /**
     * Static; picked at random by the first constructor call and kept for later instances.
     */
    public static String userAgent = null;

    public StatusLoader() {
        page = 1;
        if (userAgent == null) {
            Random random = new Random();
            // Constants.UserAgents.values must not be empty, since Random.nextInt(0) throws.
            int idx = random.nextInt(Constants.UserAgents.values.length);
            userAgent = Constants.UserAgents.values[idx];
        }
        // Runs on every construction, but returns early once sources is non-empty and
        // featuredSource is set.
        selectSourcesForLanguage();
    }

    /**
     * Builds sources from the switch map for the current language, adding each class whose switch
     * is true in a fixed order, and sets featuredSource from one separate switch. Each key read
     * must be present in the map, because a missing key unboxes null and throws
     * NullPointerException.
     */
    public void selectSourcesForLanguage() {
        switch (language) {
            case "pt": {
                // Skips rebuilding only when a non-empty list and a featured source both exist; if
                // the featured switch is off, featuredSource stays null and selection reruns on
                // each construction.
                if (sources != null && sources.length > 0 && featuredSource != null)
                    break;

                HashMap<String, Boolean> switches = VideoTagConfig.getInstance().getSourceSwitches().get(language);
                // With no switch map for this language, sources and featuredSource are left as
                // they were.
                if (switches == null) break;

                ArrayList<Class> srcs = new ArrayList<>();
                // sources for Portuguese
                if (switches.get("whatstube"))
                    srcs.add(WhatsTubeSource.class);
                if (switches.get("videosdopovo"))
                    srcs.add(VideosDoPovoSource.class);

                // The featured source is held separately and never added to sources, so the load
                // methods here never call it.
                sources = srcs.toArray(new Class[srcs.size()]);

                if (switches.get("meuzapzap"))
                    featuredSource = MeuZapZapSource.class;

            }
            break;

            case "in": {
                if (sources != null && sources.length > 0 && featuredSource != null)
                    break;

                HashMap<String, Boolean> switches = VideoTagConfig.getInstance().getSourceSwitches().get(language);
                if (switches == null) break;

                ArrayList<Class> srcs = new ArrayList<>();
                // sources for Indonesian
                if (switches.get("Dua_Video_Status"))
                    srcs.add(DuaParser.class);
                if (switches.get("Islamic_Video_Status_2019"))
                    srcs.add(BalochSongsSearchSource.class);

                if (switches.get("Islamic_Video"))
                    srcs.add(IslamicVideoSource.class);

                if (switches.get("Video_Status_WA_Indonesia"))
                    srcs.add(SikluknesiaVideoSource.class);

                if (switches.get("Video_Status_Songs"))
                    srcs.add(VideoStatusSongsSource.class);
                if (switches.get("videosongstatus"))
                    srcs.add(VideoSongStatusSource.class);
                if (switches.get("wsduniya"))
                    srcs.add(WsDuniyaSource.class);
                if (switches.get("crackinfoway"))
                    srcs.add(CrackInfoWayParser.class);
                sources = srcs.toArray(new Class[srcs.size()]);

                if (switches.get("Status_Video_Wa_Indonesia_Statusku"))
                    featuredSource = StatuskuApiSource.class;

            }
            break;
            case "en": {
                if (sources != null && sources.length > 0 && featuredSource != null)
                    break;

                HashMap<String, Boolean> switches = VideoTagConfig.getInstance().getSourceSwitches().get(language);
                if (switches == null) break;

                ArrayList<Class> srcs = new ArrayList<>();
                // sources for English
                if (switches.get("swagvideostatus"))
                    srcs.add(SwagVideoStatusSource.class);

                if (switches.get("whatsappstatusvideo"))
                    srcs.add(WhatsappStatusVideoSource.class);

                if (switches.get("statusvideohub"))
                    srcs.add(StatusVideoHubSource.class);

                sources = srcs.toArray(new Class[srcs.size()]);

                if (switches.get("funnyjunk"))
                    featuredSource = FunnyJunkParser.class;
            }
            break;

            case "hi": {
                if (sources != null && sources.length > 0 && featuredSource != null)
                    break;

                HashMap<String, Boolean> switches = VideoTagConfig.getInstance().getSourceSwitches().get(language);
                if (switches == null) break;

                ArrayList<Class> srcs = new ArrayList<>();
                // sources for Hindi
                if (switches.get("ALL_Status"))
                    srcs.add(KidsApiParser.class);
                if (switches.get("mirchistatus"))
                    srcs.add(MirchiStatusSource.class);
                if (switches.get("beststatusvideo"))
                    srcs.add(BestStatusParser.class);
                if (switches.get("sandeepvideos"))
                    srcs.add(ClipGallerySource.class);
                if (switches.get("kingvideostatus"))
                    srcs.add(KingVideoSource.class);
                if (switches.get("whatsapp-status-video"))
                    srcs.add(WhatsappStatusVideoComSource.class);
                sources = srcs.toArray(new Class[srcs.size()]);

                if (switches.get("hdvidstatus"))
                    featuredSource = HdVidStatusParser.class;
            }
            break;

            default: {
                // Any language not matched above is rewritten to "default" before the lookup, so
                // the switch map needs a "default" entry; the static field keeps this value.
                language = "default";
                if (sources != null && sources.length > 0 && featuredSource != null)
                    break;

                HashMap<String, Boolean> switches = VideoTagConfig.getInstance().getSourceSwitches().get(language);
                if (switches == null) break;

                // The default list covers every source class named in the language branches,
                // including StatuskuApiSource, FunnyJunkParser and HdVidStatusParser, which are
                // featured elsewhere; only MeuZapZapSource stays featured.
                ArrayList<Class> srcs = new ArrayList<>();
                if (switches.get("Dua_Video_Status"))
                    srcs.add(DuaParser.class);
                if (switches.get("Islamic_Video_Status_2019"))
                    srcs.add(BalochSongsSearchSource.class);

                if (switches.get("Islamic_Video"))
                    srcs.add(IslamicVideoSource.class);

                if (switches.get("Video_Status_WA_Indonesia"))
                    srcs.add(SikluknesiaVideoSource.class);

                if (switches.get("Video_Status_Songs"))
                    srcs.add(VideoStatusSongsSource.class);
                if (switches.get("Status_Video_Wa_Indonesia_Statusku"))
                    srcs.add(StatuskuApiSource.class);

                if (switches.get("kingvideostatus"))
                    srcs.add(KingVideoSource.class);
                if (switches.get("mirchistatus"))
                    srcs.add(MirchiStatusSource.class);

                if (switches.get("swagvideostatus"))
                    srcs.add(SwagVideoStatusSource.class);
                if (switches.get("funnyjunk"))
                    srcs.add(FunnyJunkParser.class);
                if (switches.get("wsduniya"))
                    srcs.add(WsDuniyaSource.class);

                if (switches.get("whatsappstatusvideo"))
                    srcs.add(WhatsappStatusVideoSource.class);
                if (switches.get("whatsapp-status-video"))
                    srcs.add(WhatsappStatusVideoComSource.class);
                if (switches.get("beststatusvideo"))
                    srcs.add(BestStatusParser.class);

                if (switches.get("videosongstatus"))
                    srcs.add(VideoSongStatusSource.class);

                if (switches.get("whatstube"))
                    srcs.add(WhatsTubeSource.class);

                if (switches.get("statusvideohub"))
                    srcs.add(StatusVideoHubSource.class);

                if (switches.get("videosdopovo"))
                    srcs.add(VideosDoPovoSource.class);

                if (switches.get("hdvidstatus"))
                    srcs.add(HdVidStatusParser.class);

                if (switches.get("crackinfoway"))
                    srcs.add(CrackInfoWayParser.class);

                if (switches.get("sandeepvideos"))
                    srcs.add(ClipGallerySource.class);

                if (switches.get("ALL_Status"))
                    srcs.add(KidsApiParser.class);

                sources = srcs.toArray(new Class[srcs.size()]);

                if (switches.get("meuzapzap"))
                    featuredSource = MeuZapZapSource.class;
            }
        }
    }

    /**
     * Keeps the first occurrence of each item by Result.equals and preserves order, in quadratic
     * time: [a, b, a, c] becomes [a, b, c]. A null list or one with fewer than two items is
     * returned as is, cast to ArrayList, so such a list must be an ArrayList or the cast throws.
     */
    public final ArrayList<Result> removeDuplicates(List<Result> items) {
        if (items == null || items.size() < 2) return (ArrayList<Result>) items;
        ArrayList<Result> distinct = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (!distinct.contains(items.get(i)))
                distinct.add(items.get(i));
        return distinct;
    }

    /**
     * Posts pages named "Details" but fetches through each source's loadHottest, the same call
     * loadHottest makes; the two methods differ only in the page name.
     */
    public void loadDetails() {
        // With no sources, or with a load already running, posts an empty page with hasMore true
        // and returns without touching loading or fresh.
        if (sources == null || sources.length == 0 || loading) {
            ResultPage result = new ResultPage();
            result.setHasMore(true);
            result.setItems(new ArrayList<>());
            result.setNextPage("Details");
            EventBus.getDefault().post(result);
            return;
        }
        // After one completed round, posts an empty page with hasMore true and enabled false
        // instead of fetching again.
        if (!fresh) {
            ResultPage result = new ResultPage();
            result.setItems(new ArrayList<>());
            result.setHasMore(true);
            result.setEnabled(false);
            result.setNextPage("Details");
            EventBus.getDefault().post(result);
            loading = false;
            return;
        }

        // Set before the loop so a call arriving while sources are being fetched takes the early
        // exit above. Nothing catches a source's exception, so one thrown here leaves loading true
        // until a resume or restart method clears it.
        loading = true;
        for (int i = 0; i < sources.length; i++) {
            List<Result> results = InstanceFactory.getInstance(sources[i]).loadHottest();
            results = removeDuplicates(results);
            // A source returning null or nothing posts no page; each non-empty batch becomes its
            // own page.
            if (results != null && results.size() > 0) {
                ResultPage result = new ResultPage();
                result.setItems(results);
                result.setHasMore(false);
                result.setNextPage("Details");
                EventBus.getDefault().post(result);
            }
        }

        // The closing empty page ends this round: with three sources returning results, listeners
        // receive four Details pages, the last one empty and disabled.
        fresh = false;
        ResultPage result = new ResultPage();
        result.setItems(new ArrayList<>());
        result.setHasMore(true);
        result.setEnabled(false);
        result.setNextPage("Details");
        EventBus.getDefault().post(result);
        loading = false;
    }

    /**
     * Same flow as loadDetails, with pages named "Hottest". Both share the fresh and loading
     * flags, so once a Details round completes, the next Hottest call posts only a disabled page
     * too.
     */
    public void loadHottest() {
        if (sources == null || sources.length == 0 || loading) {
            ResultPage result = new ResultPage();
            result.setHasMore(true);
            result.setItems(new ArrayList<>());
            result.setNextPage("Hottest");
            EventBus.getDefault().post(result);
            return;
        }
        if (!fresh) {
            ResultPage result = new ResultPage();
            result.setItems(new ArrayList<>());
            result.setHasMore(true);
            result.setEnabled(false);
            result.setNextPage("Hottest");
            EventBus.getDefault().post(result);
            loading = false;
            return;
        }

        loading = true;
        for (int i = 0; i < sources.length; i++) {
            List<Result> results = InstanceFactory.getInstance(sources[i]).loadHottest();
            results = removeDuplicates(results);
            if (results != null && results.size() > 0) {
                ResultPage result = new ResultPage();
                result.setItems(results);
                result.setHasMore(false);
                result.setNextPage("Hottest");
                EventBus.getDefault().post(result);
            }
        }

        fresh = false;
        ResultPage result = new ResultPage();
        result.setItems(new ArrayList<>());
        result.setHasMore(true);
        result.setEnabled(false);
        result.setNextPage("Hottest");
        EventBus.getDefault().post(result);
        loading = false;
    }

    /**
     * While a load runs, posts an empty placeholder without using up a page number; otherwise it
     * searches the current page and then advances the counter, so after construction the first
     * call asks for page 1 and the next for page 2.
     */
    public void loadNextPage(String queryName) {

        if (loading) {
            ResultPage rp = new ResultPage();
            rp.setNextPage(queryName);
            rp.setItems(new ArrayList<>());
            rp.setHasMore(true);
            EventBus.getDefault().post(rp);
        } else {
            searchPage(queryName, page++);
        }

    }

    /**
     * Unlike the Details and Hottest loads, ignores fresh, so every call that gets past the
     * loading check fetches again. Each source receives the same query name and page number, and
     * the closing page never calls setEnabled.
     */
    public void searchPage(String queryName, int page) {

        if (sources == null || sources.length == 0 || loading) {
            ResultPage result = new ResultPage();
            result.setNextPage(queryName);
            result.setItems(new ArrayList<>());
            result.setHasMore(true);
            EventBus.getDefault().post(result);
            return;
        }
        loading = true;

        for (int i = 0; i < sources.length; i++) {
            List<Result> results = InstanceFactory.getInstance(sources[i]).loadPage(queryName, page);
            results = removeDuplicates(results);
            if (results != null && results.size() > 0) {
                ResultPage result = new ResultPage();
                result.setNextPage(queryName);
                result.setItems(results);
                result.setHasMore(false);
                EventBus.getDefault().post(result);
            }
        }

        ResultPage result = new ResultPage();
        result.setNextPage(queryName);
        result.setHasMore(true);
        result.setItems(new ArrayList<>());
        EventBus.getDefault().post(result);
        loading = false;
    }

    /**
     * Calls clearFlag with the name on every selected source; does nothing for a null or empty
     * name or when no sources are selected.
     */
    public void setQuery(String name) {
        if (sources == null || sources.length == 0 || TextUtils.isEmpty(name)) return;
        for (Class source : sources)
            InstanceFactory.getInstance(source).clearFlag(name);
    }

    /**
     * Resets paging and the busy flag, so a new query starts at page 1 even if an earlier load
     * left loading set. Like loadNextPage, the counter then moves on to page 2.
     */
    public void startSearch(String queryName) {
        fresh = true;
        loading = false;
        page = 1;
        searchPage(queryName, page++);
    }

    /**
     * Clears a stuck loading flag but keeps fresh, so after a completed round this only reposts
     * the disabled empty page.
     */
    public void resumeDetails() {
        loading = false;
        loadDetails();
    }

    /**
     * Resets both flags, which forces a new fetch from every source.
     */
    public void restartDetails() {
        fresh = true;
        loading = false;
        loadDetails();
    }

    /**
     * Same as resumeDetails, for Hottest pages.
     */
    public void resumeHottest() {
        loading = false;
        loadHottest();
    }

    /**
     * Same as restartDetails, for Hottest pages.
     */
    public void restartHottest() {
        fresh = true;
        loading = false;
        loadHottest();
    }
}
