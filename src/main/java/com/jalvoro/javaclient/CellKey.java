/*
 * Serializable record of six int fields that can be copied whole and compared with another record
 * as a possible duplicate.
 */
package com.jalvoro.javaclient;

import java.io.Serializable;

class CellKey
  implements Serializable
{
  int code;
  public int row;
  int column;
  public int flags;
  int extra;
  int count;

  public CellKey()
  {
  }

  public CellKey(CellKey other)
  {
    this.code = other.code;
    this.row = other.row;
    this.column = other.column;
    this.flags = other.flags;
    this.extra = other.extra;
    this.count = other.count;
  }

  /**
   * True only when both flags carry bit 0x8000 and row, column and flags all match. The code,
   * extra and count fields are ignored, and null gives false.
   */
  boolean isDuplicateOf(CellKey other)
  {
    if (other == null)
    {
      return false;
    }
    if (((other.flags & 0x8000) == 0) || ((this.flags & 0x8000) == 0)) {
      return false;
    }
    if (other.row != this.row)
      return false;
    if (other.column != this.column)
      return false;
    if (other.flags != this.flags) {
      return false;
    }

    return true;
  }
}
