/*
 * Shows a list of option labels in a panel that opens and closes with a circular reveal from its
 * top-left corner. A one-shot pre-draw listener starts the opening reveal once the container has a
 * size, and the list is filled from string resource ids given by the repository. The close button,
 * a back press or picking an option runs the shrinking reveal and then removes the fragment
 * through the host activity's fragment manager. The animating flag blocks close-button clicks
 * while a reveal runs.
 */
package app.status.fragment;

import androidx.fragment.app.FragmentTransaction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.OptionsAdapter;
import app.fragment.BaseFragment;
import app.ads.StatusRepository;
import app.util.ViewPreDrawListener;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.ui.activity.MainActivity;

import java.util.ArrayList;

public class RevealOptionsFragment
        extends BaseFragment
        implements View.OnClickListener, OptionsAdapter.OptionListener {
    public OptionsAdapter adapter;
    public View closeButton;
    public MainActivity activity;
    public View revealView;
    /**
     * Set true when a reveal starts and false when it ends or is skipped; only onClick reads it.
     */
    public boolean animating;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_options;
    }

    @Override
    public void setupViews(int type) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if another activity hosts this fragment; the
        // reference is cleared in onDestroy, so the removal code checks it for null.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the listeners stops the adapter and button from calling back into this
        // fragment after it is destroyed.
        adapter.setOptionListener(null);
        closeButton.setOnClickListener(null);
        activity = null;
        adapter = null;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        closeButton = root.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        revealView = root.findViewById(R.id.container_view);

        revealView.getViewTreeObserver().addOnPreDrawListener(
                new ViewPreDrawListener(revealView) {
                    @Override
                    public void onPreDraw(View view) {
                        // Removing the listener first makes the reveal run once, on the first
                        // frame where the width and height are known, not on every redraw.
                        revealView.getViewTreeObserver().removeOnPreDrawListener(this);
                        animateReveal(false);
                    }
                });

        // Each int is a string resource id turned into its text in the same order; an empty array
        // gives an empty list.
        int[] optionStrResIds = StatusRepository.getInstance().getInstalledAppIds(MApp.getInstance());
        ArrayList<String> optionStrings = new ArrayList<>();
        for (int strResId : optionStrResIds) {
            optionStrings.add(getString(strResId));
        }

        adapter = new OptionsAdapter(getActivity(), optionStrings, this);
        RecyclerView recycler = root.findViewById(R.id.recycler);
        recycler.setLayoutManager(
                new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recycler.setAdapter(adapter);
    }

    @Override
    public void onClick(View clickedView) {
        if (animating) {
            return;
        }

        int viewId = clickedView.getId();

        if (viewId == R.id.close_button) {
            dismissWithReveal();

        } else {
            // Only close_button has this listener, so any other id means the views were wired
            // wrongly.
            throw new IllegalStateException("Unhandled view in onClick()");
        }
    }

    public boolean handleBackPress() {
        dismissWithReveal();
        return true;
    }

    @Override
    public void onOptionSelected(int optionId) {
        dismissWithReveal();
        // The title changes as soon as the closing reveal starts, before the fragment is removed.
        activity.setCurrentTitle(optionId);
    }

    @Override
    public void onOptionSecondaryAction(int optionId) {
        // nothing to do
    }

    public final Animator dismissWithReveal() {
        final Animator circularReveal = animateReveal(true);
        // Null means no animation ran, so the fragment is removed at once.
        if (circularReveal == null) {
            if (activity != null) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.remove(this);
                ft.commit();
            }
        } else {
            circularReveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Any exception from committing at animation end, which may come after the
                    // activity has saved its state, is swallowed.
                    try {
                        if (activity != null) {
                            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                            ft.remove(RevealOptionsFragment.this);
                            ft.commit();
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            });
        }

        return circularReveal;
    }

    public final Animator animateReveal(final boolean closing) {
        animating = true;
        // The diagonal is the farthest point from the origin (0, 0), so the circle covers the
        // whole view; a 300 by 400 view gives a radius of 500.
        float finalRadius = (float) Math.sqrt(
                Math.pow(revealView.getWidth(), 2) + Math.pow(revealView.getHeight(), 2));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View revealView = this.revealView;
            float startRadius = 0;
            float endRadius = finalRadius;

            // a closing reveal shrinks from the full radius to zero
            if (closing) {
                startRadius = finalRadius;
                endRadius = 0;
            }

            Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                    revealView, 0, 0, startRadius, endRadius);
            circularReveal.setDuration(200);
            circularReveal.setInterpolator(new AccelerateInterpolator());
            circularReveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    animating = false;
                    // A closing reveal hides the view with GONE once the circle has shrunk to
                    // zero; an opening reveal leaves it visible.
                    revealView.setVisibility(closing ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // The view must be visible when the animation starts, or the circle would not
                    // be drawn.
                    revealView.setVisibility(View.VISIBLE);
                }
            });
            circularReveal.start();

            return circularReveal;
        } else {
            // Without an animation, the end state is set right away, and the null return tells
            // dismissWithReveal to remove the fragment at once.
            animating = false;
            revealView.setVisibility(closing ? View.GONE : View.VISIBLE);
            return null;
        }
    }
}
