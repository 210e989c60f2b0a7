/*
 * Holds one translatable text found by ComponentTranslator, together with its target and
 * translation settings.
 */
package com.jalvoro.javaclient;

class TranslationEntry {
    Object  component;
    String  text;
    String  tooltip;
    int     tabIndex;
    int     width;
    boolean forceDefault;
    Object  titledComponent;

    final ComponentTranslator owner;

    TranslationEntry(ComponentTranslator owner) {
         this.owner = owner;
    }
}
