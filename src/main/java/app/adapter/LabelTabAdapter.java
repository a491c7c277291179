package app.adapter;

import app.model.ImageLabel;

import com.pririrel.statussaver.view.tabs.SlidingLabelLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs titled by image labels. The list is copied; the layout rebuilds its tabs when the caller
 * calls populateTabStrip.
 */
public class LabelTabAdapter extends SlidingLabelLayout.TabAdapter {

    public final List<ImageLabel> labels = new ArrayList<>();

    public void setLabels(List<ImageLabel> labels) {
        this.labels.clear();
        this.labels.addAll(labels);
    }

    public void setItems(List<ImageLabel> labels) {
        setLabels(labels);
    }

    public ImageLabel getLabel(int position) {
        return labels.get(position);
    }

    public ImageLabel getItem(int position) {
        return getLabel(position);
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public String getPageTitle(int position) {
        return labels.get(position).getLabel();
    }
}
