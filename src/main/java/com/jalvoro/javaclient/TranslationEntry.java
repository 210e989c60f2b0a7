/*
 * Record of one translatable UI item and its original texts.
 */
package com.jalvoro.javaclient;

class TranslationEntry {
	Object component;
	String text;
	String tooltip;
	int tabIndex;
	final Translator owner;
	TranslationEntry(Translator owner){
		this.owner = owner;
	}
}
