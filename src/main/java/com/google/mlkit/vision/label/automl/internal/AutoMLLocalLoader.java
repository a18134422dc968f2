/*
 * Loads a local AutoML image labeling model that a JSON manifest describes. parseManifest runs
 * once per instance: it checks the model type and resolves the model and labels file paths against
 * the manifest's folder. loadModelBuffer and loadLabels each call it first and then read their
 * file through d_2. The overridden b() returns the model buffer after loading the labels too, and
 * getLabelList loads labels on demand.
 */
package com.google.mlkit.vision.label.automl.internal;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.internal.GmsLogger;

import f.c.a.b.h.r.e3;
import f.c.f.a.c.p.c;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Contains the procedure to load the local AutoML image labeling model. */
public final class AutoMLLocalLoader extends c {

  private final Context context;
  private String modelFilePath;
  private String labelsFilePath;
  private List<String> labels;
  private final f.c.f.b.c.e.a modelOptions;
  private boolean manifestParsed = false;
  private final boolean isRemote;

  /** Logger for this class. */
  private static final GmsLogger logger = new GmsLogger("AutoMLILLocalLoader", "");

  /** Constructs a loader for the given local model options. */
  public AutoMLLocalLoader(Context context, f.c.f.b.c.e.a modelOptions) {
    super(context, buildLoaderOptions(modelOptions));
    this.context = context;
    this.modelOptions = modelOptions;
    // isRemote is fixed here from modelOptions.b(); it selects the manifest path and is passed to
    // every d_2 call.
    this.isRemote = modelOptions.b() != null;
  }

  /**
   * This uses the same preference as the constructor, b() if non-null and otherwise a(). The
   * labeler also calls it to describe a local model in its load event.
   */
  static f.c.f.a.b.a buildLoaderOptions(f.c.f.b.c.e.a modelOptions2) {
    f.c.f.a.b.a.a_2 builder;
    if (modelOptions2.b() != null) {
      builder = new f.c.f.a.b.a.a_2();
      builder.c(modelOptions2.b());
    } else {
      builder = new f.c.f.a.b.a.a_2();
      builder.b(modelOptions2.a());
    }
    return builder.a();
  }

  @Override
  public final MappedByteBuffer b() throws f.c.f.a.a {
    // The model loads first and the labels second, so a labels failure still throws after the
    // buffer was mapped.
    MappedByteBuffer model = loadModelBuffer();
    loadLabels();
    return model;
  }

  public final f.c.a.b.h.r.m_2<String> getLabelList() throws f.c.f.a.a {
    // Labels that b() already loaded are reused and not read again.
    if (labels == null) {
      loadLabels();
    }
    return f.c.a.b.h.r.m_2.v(labels);
  }

  /**
   * This function will parse the manifest file to get the path of model file and the path of the
   * label file.
   */
  private final MappedByteBuffer loadModelBuffer() throws f.c.f.a.a {
    parseManifest();
    try {
      return d_2.a(context, modelFilePath, isRemote);
    } catch (IOException e) {
      throw new f.c.f.a.a("Loading AutoML model failed", 13, e);
    }
  }

  private final void loadLabels() throws f.c.f.a.a {
    parseManifest();
    labels = new ArrayList<>();
    try {
      labels = d_2.c(context, labelsFilePath, isRemote);
    } catch (IOException e) {
      throw new f.c.f.a.a("Failed to load the labels file.", 13, e);
    }
  }

  /**
   * Parses the passed manifest file for automl, and checks to see if a label file and model file
   * are available, and if so, assigns the label and model file paths to the respective local
   * variables.
   */
  private final void parseManifest() throws f.c.f.a.a {
    // The flag is set only after a full parse, so a failed parse is tried again on the next call.
    if (manifestParsed) {
      return;
    }

    String manifestPath;

    if (isRemote) {
      manifestPath = modelOptions.b();
    } else {
      manifestPath = modelOptions.a();
    }

    logger.d("AutoMLILLocalLoader", "Manifest file path: " + manifestPath);

    // A missing manifest fails with code 5, unlike read and parse errors, which use code 13.
    if (!d_2.d(context, manifestPath, isRemote)) {
      throw new f.c.f.a.a(
          "Manifest file does not exist.", 5);
    }

    try {
      byte[] manifestBytes = d_2.b(context, manifestPath, isRemote);
      String jsonStr = new String(manifestBytes, "UTF-8");
      logger.d("AutoMLILLocalLoader", "Json string from the manifest file: " + jsonStr);

      File manifestFile = new File(manifestPath);
      // File names are resolved against this folder: a manifest at /m/manifest.json with
      // "modelFile": "model.tflite" gives /m/model.tflite.
      String modelDirPath = manifestFile.getParent();

      org.json.JSONObject jsonObj = new org.json.JSONObject(jsonStr);
      String modelType = jsonObj.getString("modelType");
      // A wrong modelType throws IllegalStateException, which the catch below does not handle, so
      // it escapes unwrapped.
      if (!modelType.equals("IMAGE_LABELING")) {
        throw new IllegalStateException(e3.b("Model type should be: %s.", "IMAGE_LABELING"));
      }

      // getString throws JSONException when a key is missing, and that becomes error code 13
      // below.
      String modelFileName = jsonObj.getString("modelFile");
      File modelFileFullPath = new File(modelDirPath, modelFileName);
      modelFilePath = modelFileFullPath.toString();
      logger.d("AutoMLILLocalLoader", "TFLite model file path: " + modelFilePath);

      String labelsFileName = jsonObj.getString("labelsFile");
      File labelsFileFullPath = new File(modelDirPath, labelsFileName);

      labelsFilePath = labelsFileFullPath.toString();
      logger.d("AutoMLILLocalLoader", "Labels file path: " + labelsFilePath);
    } catch (org.json.JSONException | IOException e) {
      Log.e("AutoMLILLocalLoader", "Error parsing the manifest file.", e);
      throw new f.c.f.a.a(
          "Error parsing the manifest file.", 13, e);
    }
    manifestParsed = true;
  }
}
