/*
 * Loads AutoML models from a directory through AutoMLLocalLoader and keeps their labels.
 * getInstance keeps one loader per model path in a shared static map. a(modelDir) reads
 * modelDir/manifest.json.
 */
package com.google.mlkit.vision.label.automl.internal;

import android.content.Context;

import f.c.f.a.c.p.l_2;

import java.io.File;
import java.nio.MappedByteBuffer;
import java.util.HashMap;
import java.util.Map;

/** AutoML model loader. */
public final class AutoMLModelLoader implements l_2 {

  private static final Map<String, AutoMLModelLoader> instances = new HashMap<>();

  private final Context context;

  private f.c.a.b.h.r.m_2<String> labels = null;

  private AutoMLModelLoader(Context context) {
    this.context = context;
  }

  public static synchronized AutoMLModelLoader getInstance(
      Context context, String modelPath) {
    // Because this is synchronized, callers with the same path get one loader, and the context
    // from the first call is kept.
    if (!instances.containsKey(modelPath)) {
      AutoMLModelLoader loader = new AutoMLModelLoader(context);
      instances.put(modelPath, loader);
    }

    return instances.get(modelPath);
  }

  @Override
  public final MappedByteBuffer a(String modelDir) throws f.c.f.a.a {
    File manifestFile = new File(modelDir, "manifest.json");
    f.c.f.b.c.e.a.a_2 builder = new f.c.f.b.c.e.a.a_2();
    builder.b(manifestFile.getAbsolutePath());
    f.c.f.b.c.e.a modelOptions = builder.a();
    AutoMLLocalLoader localLoader = new AutoMLLocalLoader(context, modelOptions);
    try {
      // labels is set only after b() succeeds; a failure is rethrown with code 14 and the earlier
      // labels remain.
      MappedByteBuffer model = localLoader.b();
      labels = localLoader.getLabelList();
      return model;
    } catch (f.c.f.a.a e) {
      throw new f.c.f.a.a(
          "Failed to load AutoML models on device.",
          14,
          e);
    }
  }

  public final f.c.a.b.h.r.m_2<String> getLabels() {
    // Until a load succeeds, this returns m_2.x() instead of null.
    return labels == null ? f.c.a.b.h.r.m_2.x() : labels;
  }
}
