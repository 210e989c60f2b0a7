/*
 * Rewrites a KeyEvent's key code and character in place for the given locale and returns a value
 * taken from the replacement row of a locale table, or 0. Keypad keys are renumbered first, so the
 * locale step sees the new codes. Japanese uses jaKeyMap after one special case, and British
 * English uses gbKeyMap. Korean renumbers one case without a table, and any other locale gets no
 * table step.
 */
package com.jalvoro.javaclient;

import java.awt.event.KeyEvent;
import java.util.Locale;

public class KeyRemapper
{
  static long startTime = System.currentTimeMillis();
  static int[][] jaKeyMap = { { 243, 32, 32, 32, 1, 1 }, { 192, 96, 126, 63, 1, 1 }, { 244, 32, 32, 32, 1, 1 }, { 192, 96, 126, 63, 1, 1 }, { 91, 32, 32, 32, 1, 0 }, { 93, 32, 32, 32, 1, 0 }, { 93, 32, 32, 32, 1, 0 }, { 92, 32, 32, 32, 1, 0 }, { 92, 32, 32, 32, 1, 0 }, { 18182, 32, 32, 32, 1, 0 } };

  static int[][] gbKeyMap = { { 520, 35, 126, 32, 1, 0 }, { 92, 92, 124, 63, 1, 0 }, { 92, 92, 124, 32, 1, 0 }, { 18184, 63, 63, 32, 1, 0 } };

  // Entries come in pairs: a match row followed by its replacement row.
  private static int remapWithMap(KeyEvent event, int[][] keyMap)
  {
    int keyCode = event.getKeyCode();
    char keyChar = event.getKeyChar();
    // Makes one pass in pair order, and the first matching pair wins. For example, Japanese code
    // 91 becomes 93 and is not then remapped again by the pair for 93, and code 243 becomes 192
    // with char 96 and returns 1.
    for (int j = 0; j < keyMap.length; j += 2) {
      if (keyCode != 0) {
        if (keyCode == keyMap[j][0]) {
          event.setKeyCode(keyMap[(j + 1)][0]);
          event.setKeyChar((char)keyMap[(j + 1)][1]);
          return keyMap[(j + 1)][5];
        }
      }
      else if (0 == keyMap[j][0]) {
        if ((keyChar == keyMap[j][1]) || (keyChar == keyMap[j][2]) || (keyChar == keyMap[j][3])) {
          event.setKeyCode(keyMap[(j + 1)][0]);
          event.setKeyChar((char)keyMap[(j + 1)][1]);
          return keyMap[(j + 1)][5];
        }
      }
    }
    return 0;
  }

  public static int remapKey(KeyEvent event, Locale locale)
  {
    String language = locale.getLanguage();
    String country = locale.getCountry();
    int[][] keyMap = (int[][])null;
    int keyCode = event.getKeyCode();

    // Keys on the numeric keypad are mapped to their keypad codes.
    if (event.getKeyLocation() == 4) {
      switch (keyCode) {
      case 37:
        event.setKeyCode(100);
        break;
      case 36:
        event.setKeyCode(103);
        break;
      case 38:
        event.setKeyCode(104);
        break;
      case 33:
        event.setKeyCode(105);
        break;
      case 39:
        event.setKeyCode(102);
        break;
      case 35:
        event.setKeyCode(97);
        break;
      case 40:
        event.setKeyCode(98);
        break;
      case 34:
        event.setKeyCode(99);
        break;
      case 155:
        event.setKeyCode(96);
        break;
      case 127:
        event.setKeyCode(110);
        break;
      case 12:
      case 65368:
        event.setKeyCode(101);
        break;
      case 61:
        event.setKeyCode(18196);
        break;
      }
    }

    if (language.equals("ja")) {
      keyMap = jaKeyMap;
      // This Japanese case gets a code of its own and clears keyMap, so the table's pair for code
      // 92 is skipped.
      if ((event.getKeyCode() == 92) && (
        (event.getKeyChar() == '_') || (event.getKeyChar() == '\uff9b')))
      {
        event.setKeyCode(18193);
        keyMap = (int[][])null;
      }
    }
    else if ((country.equals("GB")) && (language.equals("en"))) {
      keyMap = gbKeyMap;
    }
    else if (language.equals("ko")) {
      // An event with no code and an undefined character gets a code of its own.
      if ((event.getKeyCode() == 0) && (event.getKeyChar() == '\uffff')) {
        event.setKeyCode(18194);
      }
      keyMap = (int[][])null;
    }

    int result = 0;
    if (keyMap != null) {
      result = remapWithMap(event, keyMap);
    }
    return result;
  }

  static void logKey(String message, KeyEvent event)
  {
  }
}
