/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry here serves: a Canvas that
 * fills the whole screen. BaseCanvas uses nothing else of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here, unlike Nokia's FullCanvas, whose addCommand throws.
 */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
