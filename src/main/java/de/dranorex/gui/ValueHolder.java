/*
 * Keeps a single int, starting at max; min and key are not used here.
 */
package de.dranorex.gui;

final class ValueHolder
{
  private int      value   = 0;

  public ValueHolder(int min, int max)
  {
    this.value = max;
  }

  public final int getValue()
  {
    return value;
  }

  public final void setValue(final int key, int value)
  {
    this.value = value;
  }
}
