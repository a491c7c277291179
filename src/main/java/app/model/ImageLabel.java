package app.model;

import java.io.Serializable;

/**
 * POJO class (plain old java object), holding an image label and its link.
 */

public class ImageLabel implements Serializable {

    /**
     * Stores the name of the label
     */
    public String mLabel;

    /**
     * Stores the link of the label
     */
    public String mLabelHref;

    /**
     * Constructs the {@link ImageLabel}
     *
     */
    public ImageLabel() {
    }

    /**
     * Returns the {@link #mLabel}
     *
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Returns the  {@link #mLabelHref}
     *
     */
    public String getLabelHref() {
        return mLabelHref;
    }

    /**
     * Returns the label in a string format
     *
     */
    @Override
    public String toString() {
        // Unset fields print as the text null, for example ImageLabel{mLabel='null',
        // mLabelHref='null'}.
        return "ImageLabel{" +
                "mLabel='" + mLabel + '\'' +
                ", mLabelHref='" + mLabelHref + '\'' +
                '}';
    }

    /**
     * No checks are made, so null and empty labels are stored as given.
     */
    public void setLabel(String label) {
        this.mLabel = label;
    }

    public void setLabelHref(String labelHref) {
        this.mLabelHref = labelHref;
    }
}
