/*
 * Mutable holder for one note string, which is null until set.
 */
package app.model;

public class NoteHolder
{
  public String note;

  public String getNote()
  {
    return note;
  }

  public void setNote(String note)
  {
    this.note = note;
  }

  public NoteHolder()
  {

  }
}
