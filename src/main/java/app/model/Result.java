/*
 * Describes one media result: url, thumbnail, name, source, tag, size, status and type. It is
 * serializable and cloneable, and equality is based on the url. Some accessors normalise values:
 * getSize falls back to "0M", getTag falls back to the source, setSize upper-cases its input and
 * setTag renames one tag.
 */
package app.model;

import android.text.TextUtils;

import java.io.Serializable;

public class Result implements Cloneable, Serializable
{
  public String thumb;
  public boolean isFavorite;
  public String videoName;
  public boolean isAnimation;
  public String tag;
  public String url;
  public String source;
  public String size;
  public String status;
  public int type;

  public Result()
  {

  }

  public String getSize()
  {
    // TextUtils.isEmpty treats null and "" alike, so an unset size reads as "0M".
    if (TextUtils.isEmpty(size)) {
      return "0M";
    }
    return size;
  }

  public void setFavorite(boolean isFavorite)
  {
    this.isFavorite = isFavorite;
  }

  public String getStatus()
  {
    return status;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Object.clone makes a shallow field copy; Result's own fields are strings, booleans or an
    // int.
    return super.clone();
  }

  public String getTag()
  {
    // An empty tag falls back to source, which may itself be null.
    if (TextUtils.isEmpty(tag)) {
      return source;
    }
    return tag;
  }

  public String getThumb()
  {
    return thumb;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == null) {
      return false;
    }
    if (o instanceof Result) {
      if (o == this) return true;
      Result other = (Result) o;

      // The identity check above runs first, so a result with an empty url still equals itself but
      // no other result.
      if (TextUtils.isEmpty(other.getUrl())) {
        return false;
      }

      // The call goes through other's url because that url is known to be non-empty here; this
      // result's url may be null.
      return other.getUrl().equals(getUrl());
    }

    return false;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public void setVideoName(String name)
  {
    videoName = name;
  }

  public String getVideoName()
  {
    return videoName;
  }

  @Override
  public int hashCode()
  {
    return url.hashCode();
  }

  public boolean isAnimation()
  {
    return isAnimation;
  }

  @Override
  public String toString()
  {
    return "Result{" +
        "thumb='" + thumb + '\'' +
        ", videoName='" + videoName + '\'' +
        ", url='" + url + '\'' +
        ", source='" + source + '\'' +
        ", status='" + status + '\'' +
        ", size='" + size + '\'' +
        ", type=" + type +
        '}';
  }

  public String getSource()
  {
    return source;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public void setThumb(String thumb)
  {
    this.thumb = thumb;
  }

  public int getType()
  {
    return type;
  }

  public String getUrl()
  {
    return url;
  }

  public void setSize(String size)
  {
    // Null or empty input keeps the previous size; otherwise the size is stored upper-cased, so
    // "12.5mb" becomes "12.5MB".
    if (!TextUtils.isEmpty(size)) {
      this.size = size.toUpperCase();
    }
  }

  public void setSource(String source)
  {
    this.source = source;
  }

  public void setTag(String tag)
  {
    // "comedy" is stored as "Funny"; every other value, null included, is stored unchanged.
    this.tag = "comedy".equals(tag) ? "Funny" : tag;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public void setAnimation(boolean isAnimation)
  {
    this.isAnimation = isAnimation;
  }
}
