package app.model;

/**
 * Plain holder of a file's path, label, name and thumbnail, all null until assigned.
 */
public class FileInfo
{
  public String path;
  public String label;
  public String name;
  public String thumb;

  public FileInfo()
  {
  }

  public String getName()
  {
    return name;
  }

  public String getLabel()
  {
    return label;
  }

  public String getPath()
  {
    return path;
  }

  public String getThumb()
  {
    return thumb;
  }
}
