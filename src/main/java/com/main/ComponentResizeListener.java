/*
 * Forwards the applet's resize events to the viewer window so it lays out its content again, and
 * ignores resizes that happen before a window exists.
 */
package com.main;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentResizeListener extends ComponentAdapter {
    final MyApplet applet;
    
    ComponentResizeListener( MyApplet inApplet )
    {
        applet = inApplet;
    }
    
    @Override
    public void componentResized(ComponentEvent ev)
    {
        if ( applet.mainWindow != null )
            applet.mainWindow.layoutContent( (ComponentEvent)null );
    }
}
