/*
 * Moves AutoML models from an older directory layout into a per-model layout. For each model
 * folder with a usable version, model.tflite, labels.txt and manifest.json from its version folder
 * go through b.f into a folder named 0 under the path c_3.d gives for the model name. After c_3.g
 * succeeds, a hash of the new model file is registered with the n_2 component for a remote model
 * of that name.
 */
package com.google.mlkit.vision.label.automl.internal;

import android.content.Context;

import com.google.android.gms.common.internal.GmsLogger;

import f.c.f.a.c.p.b;
import f.c.f.b.c.e.c;

import java.io.File;

/**
 * This class migrates automl models in the pre-unified ml sdk layout to the latest layout.
 */
public class AutoMLMigrator extends b {

  private static final GmsLogger logger = new GmsLogger("AutoMLMigrator", "");

  public AutoMLMigrator(
      Context context,
      f.c.f.a.c.p.d_2 fileLock) {
    super(context, fileLock);
  }

  @Override
  protected String b() {
    return "com.google.firebase.ml.automl.models";
  }

  @Override
  protected void e(File oldDirectory) {
    if (!oldDirectory.isDirectory()) {
      return;
    }
    // Directories that fail b.d and are not named temp skip both branches and only reach b.a.
    if (b.d(oldDirectory.getName())) {
      // Traverse the models in the old directory.
      for (File model : oldDirectory.listFiles()) {
        int version = c_3.c(model);
        // A version of -1 skips that model and leaves its folder untouched.
        if (version == -1) {
          continue;
        }
        String path =
            new StringBuilder()
                .append(model.getAbsolutePath())
                .append("/")
                .append(version)
                .toString();
        File oldVersionDir = new File(path);
        if (!oldVersionDir.isDirectory()) {
          continue;
        }
        String modelName = model.getName();
        // Create the new base directory and 0 directory.
        File newModelDir = null;
        try {
          newModelDir = new File(c_3.d(modelName, f.c.f.a.c.m_2.AUTOML), "0");
        } catch (f.c.f.a.a e) {
          logger.e("AutoMLMigrator", "Error creating model directory for " + modelName, e);
          continue;
        }
        // An existing folder is reused, and mkdir runs only when the folder is missing.
        if (!newModelDir.exists() && !newModelDir.mkdir()) {
          logger.e("AutoMLMigrator", "Error creating model directory for " + modelName);
          continue;
        }
        // Migrate the model files.
        File newModelFile = new File(newModelDir, "model.tflite");
        b.f(new File(oldVersionDir, "model.tflite"), newModelFile);
        b.f(new File(oldVersionDir, "labels.txt"), new File(newModelDir, "labels.txt"));
        b.f(
            new File(oldVersionDir, "manifest.json"), new File(newModelDir, "manifest.json"));
        // Remove the model directory in the old location.
        c_3.a(model);
        // The new directory is removed unless this check succeeds.
        try {
          if (!c_3.g(
              modelName, f.c.f.a.c.m_2.AUTOML)) {
            c_3.a(newModelDir);
            continue;
          }
        } catch (f.c.f.a.a e) {
          logger.e("AutoMLMigrator", "Error migrating model files for " + modelName);
          c_3.a(newModelDir);
          continue;
        }
        // A null hash skips registration, but the migrated files stay.
        String objectHash = com.google.mlkit.common.internal.a.a.a(newModelFile);
        if (objectHash != null) {
          logger.d("AutoMLMigrator", "Calculated hash value is: " + objectHash);
          c remoteModel = new c.a(modelName).a();
          f.c.f.a.c.j_2.c()
              .a(f.c.f.a.c.n_2.class)
              .j(remoteModel, objectHash);
        }
      }
    } else if (oldDirectory.getName().equals("temp")) {
      c_3.a(oldDirectory);
    }
    // This runs for every directory argument, whichever branch was taken.
    b.a(oldDirectory);
  }
}
