package com.google.mlkit.vision.label.automl.internal;

import java.io.File;
import java.util.Locale;

/** Where models live on the device: files/com.google.mlkit.<type>.models/<model name>/<version>/. */
final class c_3 {

  /** The newest version under a model directory (its highest numbered subdirectory), or -1. */
  static int c(File modelDir) {
    int newest = -1;
    File[] versions = modelDir.listFiles();
    if (versions != null) {
      for (File version : versions) {
        if (version.isDirectory() && version.getName().matches("\\d+")) {
          newest = Math.max(newest, Integer.parseInt(version.getName()));
        }
      }
    }
    return newest;
  }

  /** The model's base directory, made if it is missing. */
  static File d(String modelName, f.c.f.a.c.m_2 type) throws f.c.f.a.a {
    String models = "com.google.mlkit." + type.name().toLowerCase(Locale.ROOT) + ".models";
    File dir = new File(new File(f.c.f.a.c.j_2.c().b().getFilesDir(), models), modelName);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new f.c.f.a.a("Failed to create the model directory " + dir, 13);
    }
    return dir;
  }

  /** Deletes a file, or a directory with everything in it. */
  static boolean a(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        a(child);
      }
    }
    return file.delete();
  }

  /** Whether the model's newest version holds a valid TensorFlow Lite model. */
  static boolean g(String modelName, f.c.f.a.c.m_2 type) throws f.c.f.a.a {
    File base = d(modelName, type);
    int version = c(base);
    return version != -1 && new z().a(new File(new File(base, String.valueOf(version)), "model.tflite"));
  }
}
