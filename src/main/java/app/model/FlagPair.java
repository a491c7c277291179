/*
 * Type with no fields; its constructor takes two booleans and has an empty body.
 */
package app.model;

public class FlagPair
{
  public FlagPair(boolean notifyEnabled, boolean autoSaveEnabled)
  {

  }
}
