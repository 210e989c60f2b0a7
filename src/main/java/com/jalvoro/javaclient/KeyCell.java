/*
 * Describes one on-screen key, with its bounds, code, character, span, index and Swing label, and
 * provides helpers that shift or widen the bounds.
 */
package com.jalvoro.javaclient;

import java.awt.Rectangle;

import javax.swing.JLabel;

public class KeyCell
{
  public int code;
  char ch;
  int span;
  int index;
  JLabel label = new JLabel();
  Rectangle bounds;

  /**
   * Applies the stored bounds to the label on each call, so bounds changed by setBounds, moveX or
   * growWidth reach the label only when this is called.
   */
  public JLabel getLabel()
  {
    if ((this.label != null) && (this.bounds != null)) {
      this.label.setBounds(this.bounds);
    }
    return this.label;
  }

  public void setBounds(int x, int y, int width, int height)
  {
    this.bounds = new Rectangle(x, y, width, height);
  }

  public void setCode(int code)
  {
    this.code = code;
  }

  public void setAll(int x, int y, int width, int height, int code, char ch, int index, int span, JLabel label)
  {
    this.bounds = new Rectangle(x, y, width, height);
    this.code = code;
    this.ch = ch;
    this.span = span;
    this.index = index;
    this.label = label;
  }

  public void copyFrom(KeyCell other)
  {
    // The bounds are copied into a new Rectangle, but the label is shared with other, so both
    // cells then refer to one JLabel.
    this.bounds = new Rectangle(other.bounds);
    this.code = other.code;
    this.ch = other.ch;
    this.span = other.span;
    this.index = other.index;
    this.label = other.label;
  }

  /**
   * moveX, growWidth and the getters need bounds set first through setBounds, setAll or copyFrom.
   */
  public void moveX(int dx) {
    this.bounds.translate(dx, 0);
  }
  public void growWidth(int dw) {
    this.bounds.setSize(getWidth() + dw, getHeight());
  }

  public int getX() { return (int)this.bounds.getX(); } 
  public int getWidth() { return (int)this.bounds.getWidth(); } 
  public int getHeight() { return (int)this.bounds.getHeight(); }


}
