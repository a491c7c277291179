/*
 * Plain holder of a file's name, extension and type strings, each null until its public field is
 * assigned.
 */
package app.model;

public class FileMeta
{
  public String name;
  public String extension;
  public String type;

  public FileMeta()
  {

  }

  public String getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }

  public String getExtension()
  {
    return extension;
  }
}
