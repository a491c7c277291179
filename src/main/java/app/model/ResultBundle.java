/*
 * Groups the state of an image result view: the result list, the image label list, the selected
 * result, and loading and failed flags that both start false. Each field is set on its own, so
 * nothing ties selected to an entry in items.
 */
package app.model;

import java.util.List;

public class ResultBundle
{
  public ImageResult selected;
  public boolean loading=false;
  public List<ImageLabel> images;
  /**
   * failed has a getter but no setter; only a direct write to the field changes it.
   */
  public boolean failed=false;
  public List<ImageResult> items;

  public List<ImageResult> getItems()
  {
    return items;
  }

  public void setImages(List<ImageLabel> images)
  {
    this.images = images;
  }

  public List<ImageLabel> getImages()
  {
    return images;
  }

  public boolean isFailed()
  {
    return failed;
  }

  public boolean isLoading()
  {
    return loading;
  }

  public void setItems(List<ImageResult> items)
  {
    this.items = items;
  }

  public ImageResult getSelected()
  {
    return selected;
  }

  public void setSelected(ImageResult selected)
  {
    this.selected = selected;
  }

  public void setLoading(boolean loading)
  {
    this.loading = loading;
  }

  public ResultBundle()
  {

  }
}
