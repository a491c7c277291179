/*
 * Base fragment that inflates the layout its subclass names in getLayoutId and, when destroyed,
 * hands itself to the leak watcher MApp gives for the hosting activity.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pririrel.statussaver.MApp;

public abstract class BaseFragment extends Fragment {

    public abstract int getLayoutId();

    public abstract void setupViews(final int type);

    public String getFragmentName() {
        return getClass().getSimpleName();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onDestroy() {
        watchForLeaks();
        super.onDestroy();
    }

    public final void watchForLeaks() {
        MApp.getInstance().getRefWatcher(getActivity()).watch(this);
    }
}
