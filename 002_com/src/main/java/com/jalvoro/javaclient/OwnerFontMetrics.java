/*
 * Plain FontMetrics for one font that also keeps its owning panel.
 */
package com.jalvoro.javaclient;

import java.awt.Font;
import java.awt.FontMetrics;

class OwnerFontMetrics extends FontMetrics
{
	final DockPanel panel;
	OwnerFontMetrics(DockPanel p, Font f)
	{
		super(f);
		this.panel=p;
	}
}
