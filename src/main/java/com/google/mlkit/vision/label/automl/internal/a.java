package com.google.mlkit.vision.label.automl.internal;

import f.c.f.a.c.p.k_2;

import java.io.File;

/**
 * Moves a finished download of a remote model (its "temp" directory) into the model's next version
 * directory and names the newest version's directory.
 */
final class a implements k_2.FileMover {

  private final String modelName;

  /** The model directory comes from the shared context, which c_3 reads. */
  a(f.c.f.a.c.j_2 context, String modelName) {
    this.modelName = modelName;
  }

  @Override
  public File a() throws f.c.f.a.a {
    File base = c_3.d(modelName, f.c.f.a.c.m_2.AUTOML);
    File download = new File(base, "temp");
    if (download.isDirectory()
        && !download.renameTo(new File(base, String.valueOf(c_3.c(base) + 1)))) {
      throw new f.c.f.a.a("Failed to move the downloaded model " + modelName, 13);
    }
    int version = c_3.c(base);
    return version == -1 ? null : new File(base, String.valueOf(version));
  }
}
