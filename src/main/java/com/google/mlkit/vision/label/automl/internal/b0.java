package com.google.mlkit.vision.label.automl.internal;

import f.c.f.a.c.p.k_2;

import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the labeler's model from the one source it was given, a downloaded remote model or a local
 * one, and reports each load's error codes (numbered as the logged c3 codes) to the load logger.
 */
final class b0 {

  interface ModelReceiver {
    void a(MappedByteBuffer model);
  }

  interface LoadLogger {
    void a(List<Integer> errorCodes);
  }

  private final k_2 remoteSource;
  private final AutoMLModelLoader remoteLoader;
  private final AutoMLLocalLoader localLoader;
  private final LoadLogger loadLogger;
  private boolean ready;

  b0(k_2 remoteSource, AutoMLModelLoader remoteLoader, AutoMLLocalLoader localLoader,
      LoadLogger loadLogger) {
    this.remoteSource = remoteSource;
    this.remoteLoader = remoteLoader;
    this.localLoader = localLoader;
    this.loadLogger = loadLogger;
  }

  /** Loads the model and hands it to the receiver; the logger gets the codes either way. */
  void b(ModelReceiver receiver) throws f.c.f.a.a {
    List<Integer> errorCodes = new ArrayList<>();
    try {
      MappedByteBuffer model = remoteSource != null ? remoteSource.b() : localLoader.b();
      if (model == null) {
        errorCodes.add(9); // MODEL_NOT_DOWNLOADED
        throw new f.c.f.a.a("The remote model has not been downloaded", 14);
      }
      receiver.a(model);
      ready = true;
    } catch (f.c.f.a.a e) {
      if (errorCodes.isEmpty()) {
        errorCodes.add(remoteSource != null ? 19 : 18); // REMOTE_ / LOCAL_MODEL_INVALID
      }
      throw e;
    } catch (RuntimeException e) {
      errorCodes.add(6); // TFLITE_INTERNAL_ERROR: the interpreter refused the model
      throw e;
    } finally {
      loadLogger.a(errorCodes);
    }
  }

  /** The labels of the loaded model, in the order of the model's output. */
  List<String> f() throws f.c.f.a.a {
    return remoteLoader != null ? remoteLoader.getLabels() : localLoader.getLabelList();
  }

  /** Whether a model has been loaded. */
  boolean a() {
    return ready;
  }
}
