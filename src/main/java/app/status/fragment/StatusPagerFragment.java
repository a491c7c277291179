/*
 * Hosts one status-list child fragment at a time in R.id.fragment_container and picks it from the
 * position of an installed WhatsApp variant. loadData opens position 0, switchAccount builds the
 * child, and switchFragment hides the old child, adds or shows the new one, records it in
 * currentFragment and calls refreshCurrent. selectedType is the shared state passed to the child's
 * setupViews whenever the pager is shown, refreshed or returns from request 102, and only while
 * the child is added and visible.
 */
package app.status.fragment;

import androidx.fragment.app.FragmentTransaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.fragment.LazyLoadFragment;
import app.fragment.StatusListFragment;

import app.ads.AnalyticsLogger;
import app.ads.StatusRepository;
import flags.FlagStore;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;

public class StatusPagerFragment extends LazyLoadFragment {

    public static boolean promoClicked;

    public StatusListFragment<RecyclerView.Adapter> currentFragment;
    /**
     * Starts at 777 and changes only through setupViews, and only while a visible child exists.
     */
    public int selectedType = 777;

    public static StatusPagerFragment newInstance() {
        return new StatusPagerFragment();
    }

    public final void switchFragment(StatusListFragment<RecyclerView.Adapter> to) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // When this fragment is detached, the transaction that was begun is dropped without a
        // commit and currentFragment is left unchanged.
        if (!isAdded()){
            return;
        }

        if (currentFragment != null && currentFragment.isAdded()) {
            transaction.hide(currentFragment);
        }

        // A new child is added and committed allowing state loss; an already added child is shown
        // with a normal commit; a null target only hides the current child and leaves
        // currentFragment null.
        if (to != null && !to.isAdded()) {
            transaction.add(R.id.fragment_container, to);
            transaction.commitAllowingStateLoss();
        } else if (to != null){
            transaction.show(to);
            transaction.commit();
        } else {
            transaction.commit();
        }

        currentFragment = to;

        refreshCurrent();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_status_pager;
    }

    @Override
    public void setupViews(int type) {
        // If no child is added and visible, the call returns without changing selectedType, so the
        // type requested here is lost.
        if (!(currentFragment != null && currentFragment.isVisible() && currentFragment.isAdded())) {
            return;
        }
        selectedType = type;
        currentFragment.setupViews(selectedType);
    }

    /**
     * The position indexes the installed apps in getInstalledAppIds order; WhatsApp, Business and
     * GB map to "status", "wbStatus" and "gbStatus", and a position past the installed apps shows
     * "status". Each one first copies currentScreenId into previousScreenId. A new StatusFragment is
     * created on every switch.
     */
    public void switchAccount(int position) {
        if (!isAdded()) {
            return;
        }
        StatusFragment to = null;
        // The ids are string resources, and switching on them maps each installed app to its
        // status source.
        int[] appIds = StatusRepository.getInstance().getInstalledAppIds(MApp.getAppContext());
        // For example, if only WhatsApp is installed, position 0 gives R.string.whatsapp, and
        // position 1 falls back to R.string.whatsapp as well.
        switch (position < appIds.length ? appIds[position] : R.string.whatsapp) {
            case R.string.whatsapp:
                MApp.previousScreenId = MApp.currentScreenId;
                MApp.currentScreenId = 0;
                to = StatusFragment.newInstance("status");
                break;
            case R.string.whatsapp_business:
                MApp.previousScreenId = MApp.currentScreenId;
                MApp.currentScreenId = 1;
                to = StatusFragment.newInstance("wbStatus");
                if (!FlagStore.isSet("main_change_wa_business")) {
                    AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("切换到Business Status_1", "新状态页");
                    FlagStore.setFlag("main_change_wa_business");
                }
                break;
            case R.string.gb_whatsapp:
                MApp.previousScreenId = MApp.currentScreenId;
                MApp.currentScreenId = 2;
                to = StatusFragment.newInstance("gbStatus");
                if (!FlagStore.isSet("main_change_gb_wa")) {
                    AnalyticsLogger.getInstance(MApp.getAppContext()).logAction("切换到GB Status_1", "新状态页");
                    FlagStore.setFlag("main_change_gb_wa");
                }
                break;
        }
        switchFragment(to);
    }

    @Override
    public void loadData() {
        // Every load shows the first installed app's statuses.
        switchAccount(0);
    }

    @Override
    public void onShown() {
        super.onShown();
        // Each time the pager is shown, the current selectedType is pushed to the visible child
        // again.
        setupViews(selectedType);
    }

    public StatusListFragment<RecyclerView.Adapter> getCurrentFragment() {
        return currentFragment;
    }

    public void refreshCurrent() {
        if (!(currentFragment != null && currentFragment.isVisible() && currentFragment.isAdded())) {
            return;
        }
        currentFragment.setupViews(selectedType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // An OK result for request 102 refreshes the visible child with the current type.
            if (requestCode == 102) {
                setupViews(selectedType);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
