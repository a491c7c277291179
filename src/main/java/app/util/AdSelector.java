/*
 * Chooses one advertised app from a remote JSON config that loadAdConfig re-reads and re-parses on
 * every call, with no caching. Each getter first prefers an entry whose id equals its list's
 * configured type and whose package is not installed. If there is none, it falls back to
 * pickValidAd, which takes the first entry that is neither installed nor flagged.
 */
package app.util;

import android.text.TextUtils;

import app.model.PagedResult;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.manager.RemoteManager;

import flags.FlagStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdSelector {

    /**
     * Works on the main list and adListType. Returns null when there is no config, when no entry
     * qualifies or when any step throws. Example: with type 3, ids [1, 3, 3] and nothing
     * installed, the first id-3 entry is returned unless its thumb is flagged; in that case the
     * id-1 entry is returned if it is unflagged.
     */
    public static PagedResult.PagedItem getFirstValidAd() {
        PagedResult adConfig = loadAdConfig();
        if (adConfig == null)
            return null;

        try {
            List<PagedResult.PagedItem> adList = adConfig.getItems();
            int adListType = adConfig.getPageIndex();
            if (adListType > 0) {
                // prefer the first not installed ad whose id matches the configured type
                for (PagedResult.PagedItem cellItem : adList) {
                    if (cellItem.getId() == adConfig.getPageIndex() && !CommonUtils.isPackageInstalled(MApp.getAppContext(), cellItem.getUrl() )) {
                        if (!FlagStore.isFlagged(cellItem.getThumb()))
                            return cellItem;
                        // A flagged match ends the search, so later entries with the same id are
                        // never tried as the preferred pick.
                        break;
                    }
                }

                return pickValidAd(adList);
            }
            return pickValidAd(adList);
        }catch (Exception e){return null;}
    }


    /**
     * Splash-list counterpart, driven by splashAdListType. Unlike getFirstValidAd, a preferred
     * match is returned without a FlagStore check, so a flagged entry can be chosen here; only the
     * fallback filters out flagged entries.
     */
    public static PagedResult.PagedItem getFirstMatchedAd()
    {
        PagedResult adConfig = loadAdConfig();
        if (adConfig == null)
            return null;
        List<PagedResult. PagedItem > adList = adConfig.getPending();
        try
        {
            int splashAdListType = adConfig.getPageCount();
            if (splashAdListType > 0)
            {
                for (PagedResult. PagedItem cellItem : adList)
                {
                    if (cellItem.getId() == adConfig.getPageCount())
                    {
                        if (!CommonUtils.isPackageInstalled(MApp.getAppContext(), cellItem.getUrl()))
                            return cellItem;
                    }
                }

                return pickValidAd(adList);
            }
            return pickValidAd(adList);
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Each entry maps "app" to url, which is the package tested for installation, and "url" to
     * thumb, which is the key passed to FlagStore. Any missing key or bad value drops the whole
     * config: the stack trace is printed and null is returned.
     */
    public static PagedResult loadAdConfig()
    {
        String config = RemoteManager.get().getmXAdList();
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        PagedResult adConfig = new PagedResult();
        List<PagedResult. PagedItem> adList = new ArrayList<>();
        List<PagedResult. PagedItem> pendingList = new ArrayList<>();

        try {
            JSONObject root = new JSONObject(config);
            adConfig.setPageIndex(root.getInt("adListType"));
            adConfig.setPageCount(root.getInt("splashAdListType"));
            JSONArray adArray = root.getJSONArray("adList");
            JSONArray splashAdArray = root.getJSONArray("splashAdList");
            for (int i = 0; i < adArray.length(); i++) {
                PagedResult. PagedItem cellItem = new PagedResult. PagedItem();
                JSONObject adJson = adArray.getJSONObject(i);
                cellItem.setUrl(adJson.getString("app"));
                cellItem.setId(adJson.getInt("id"));
                cellItem.setTitle(adJson.getString("pic"));
                cellItem.setThumb(adJson.getString("url"));
                cellItem.setSubtitle(adJson.getString("text"));
                adList.add(cellItem);
            }
            for (int i = 0; i < splashAdArray.length(); i++) {
                PagedResult. PagedItem cellItem = new PagedResult. PagedItem();
                JSONObject adJson = splashAdArray.getJSONObject(i);
                cellItem.setUrl(adJson.getString("app"));
                cellItem.setId(adJson.getInt("id"));
                cellItem.setTitle(adJson.getString("pic"));
                cellItem.setThumb(adJson.getString("url"));
                cellItem.setSubtitle(adJson.getString("text"));
                pendingList.add(cellItem);
            }
            adConfig.setItems(adList);
            adConfig.setPending(pendingList);
            return adConfig;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans in list order; an empty list, or one where every entry is installed or flagged, gives
     * null.
     */
    public static PagedResult. PagedItem pickValidAd(List<PagedResult. PagedItem>  adList) {
        for (PagedResult. PagedItem cellItem : adList) {
            if (!CommonUtils.isPackageInstalled(MApp.getAppContext(), cellItem.getUrl() ) && !FlagStore.isFlagged(cellItem.getThumb())) {
                return cellItem;
            }
        }
        return null;
    }
}
