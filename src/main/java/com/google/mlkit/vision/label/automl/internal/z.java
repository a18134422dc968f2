package com.google.mlkit.vision.label.automl.internal;

import f.c.f.a.c.p.k_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Checks that a model file is a TensorFlow Lite model: its FlatBuffer identifier is "TFL3". */
final class z implements k_2.Validator {

  @Override
  public boolean a(File modelFile) {
    byte[] head = new byte[8];
    try (FileInputStream in = new FileInputStream(modelFile)) {
      return in.read(head) == head.length
          && new String(head, 4, 4, StandardCharsets.US_ASCII).equals("TFL3");
    } catch (IOException e) {
      return false;
    }
  }
}
