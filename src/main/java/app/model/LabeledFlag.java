/*
 * Pairs a text label with a boolean, both set in the constructor and readable through getters or
 * the public fields.
 */
package app.model;

public class LabeledFlag
{
  public String label;
  public boolean flag;

  public LabeledFlag(String label, boolean flag)
  {
    this.label = label;
    this.flag = flag;
  }

  public String getLabel()
  {
    return label;
  }

  public boolean isFlagged()
  {
    return flag;
  }
}
