package com.google.mlkit.vision.label.automl.internal;

import f.c.a.b.h.r.w4;

// Placeholder component; its constructor takes the component container and logger and does nothing.
public class AutoMLPlaceholder {
  /**
   * The constructor keeps neither argument.
   */
  public AutoMLPlaceholder(
      f.c.f.a.c.j_2 componentContainer, w4 logger) {}
}
