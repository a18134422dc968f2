/*
 * Labels a Bitmap with an AutoML TFLite model that comes from either a remote model or a local
 * manifest, as chosen by the options. The constructor picks the model source and builds the b0
 * model manager. It gives that manager a callback that turns the final load error codes into one
 * load event for the logger. labelImage loads the interpreter lazily through loadInterpreter,
 * which asks the manager for the model buffer and the labels. It then packs the scaled image into
 * bytes, runs the model and keeps labels that meet the threshold, sorted high to low. close drops
 * the interpreter, so the next labelImage loads it again.
 */
package com.google.mlkit.vision.label.automl.internal;

import android.graphics.Bitmap;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import f.c.a.b.h.r.c3;
import f.c.a.b.h.r.f2;
import f.c.a.b.h.r.f3;
import f.c.a.b.h.r.f5;
import f.c.a.b.h.r.q0;
import f.c.a.b.h.r.u1;
import f.c.a.b.h.r.w4;
import f.c.f.a.c.p.k_2;
import f.c.f.b.c.e.c;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.tensorflow.lite.TensorFlowLite;

/** An AutoML Image Labeler run by a TFLite model. */
final class AutoMLImageLabelerImpl {

  /** The current TFLite interpreter. */
  private f_2 interpreter = null;

  private final w4 logger;

  /** The loaded labels. */
  private List<String> labels = null;

  /** The version string of the Tensorflow Lite library. */
  private static final String tfliteVersion = TensorFlowLite.runtimeVersion();

  /** The latency in millisecond of the interpreter loading phase. */
  private final AtomicLong latencyMs = new AtomicLong(0);

  private final f.c.f.b.c.e.b options;

  private final b0 modelManager;

  private c remoteModel;

  private f.c.f.b.c.e.a localModel;

  private final AutoMLLocalLoader localLoader;

  /** Creates an AutoML Image Labeler instance. */
  AutoMLImageLabelerImpl(
      f.c.f.a.c.j_2 componentContainer, f.c.f.b.c.e.b options)
      throws f.c.f.a.a {
    this.options = options;
    // Both models start null, and at most one is set below, so the load callback can tell which
    // path was taken.
    remoteModel = null;
    localModel = null;

    k_2 modelSource = null;
    AutoMLModelLoader remoteLoader = null;
    // Remote settings win: when options.c() is non-null, the local settings in options.b() are
    // never read.
    if (options.c() != null) {
      // localLoader is final, so every branch must assign it; the remote path has no local loader.
      localLoader = null;
      remoteModel =
          new c.a(options.c().b())
              .a();
      if (remoteModel == null) {
        throw new f.c.f.a.a(
            "Please make sure that the remoteModel has been downloaded before using it",
            3);
      }

      // One AutoMLModelLoader is shared per remoteModel.e() value, so labelers for the same remote
      // model reuse it.
      remoteLoader =
          AutoMLModelLoader.getInstance(componentContainer.b(), remoteModel.e());

      modelSource =
          k_2.a(
              componentContainer,
              remoteModel,
              new z(),
              remoteLoader,
              new a(componentContainer, remoteModel.e()));
    } else if (options.b().b() != null || options.b().a() != null) {
      f.c.f.b.c.e.a.a_2 builder;
      // options.b().b() is preferred; options.b().a() is used only when the first is null.
      if (options.b().b() != null) {
        builder = new f.c.f.b.c.e.a.a_2();
        builder.c(options.b().b());
      } else {
        builder = new f.c.f.b.c.e.a.a_2();
        builder.b(options.b().a());
      }
      localModel = builder.a();
      localLoader =
          new AutoMLLocalLoader(componentContainer.b(), localModel);
    } else {
      // With neither a remote nor a local source, construction fails with code 3, the same code as
      // an unusable remote model.
      throw new f.c.f.a.a(
          "Please make sure that there is a remoteModel or localModel to be used",
          3);
    }

    // On the local path modelSource and remoteLoader are still null, so only localLoader is passed
    // on.
    modelManager =
        new b0(
            modelSource,
            remoteLoader,
            localLoader,
            (finalErrorCodes) -> {
              // An empty list means the load succeeded, so it is reported as code 0, NO_ERROR.
              if (finalErrorCodes.isEmpty()) {
                finalErrorCodes.add(0);
              }
              f2.a loadDetails = f2.w();
              // latencyMs is still 0 unless loadInterpreter stored a value before this callback
              // runs.
              loadDetails.p(latencyMs.get());
              for (Object code : finalErrorCodes) {
                c3 errorCode;
                // Each element must be an Integer or the cast throws. Codes 0 to 25 map one to one
                // onto c3 values, and anything else, such as 26 or -1, becomes UNKNOWN_ERROR. Each
                // code adds its own entry, so [4, 9] records MISSING_OP and then
                // MODEL_NOT_DOWNLOADED.
                switch ((Integer) code) {
                  case 0:
                    errorCode = c3.NO_ERROR;
                    break;
                  case 1:
                    errorCode = c3.INCOMPATIBLE_INPUT;
                    break;
                  case 2:
                    errorCode = c3.INCOMPATIBLE_OUTPUT;
                    break;
                  case 3:
                    errorCode = c3.INCOMPATIBLE_TFLITE_VERSION;
                    break;
                  case 4:
                    errorCode = c3.MISSING_OP;
                    break;
                  case 5:
                    errorCode = c3.DATA_TYPE_ERROR;
                    break;
                  case 6:
                    errorCode = c3.TFLITE_INTERNAL_ERROR;
                    break;
                  case 7:
                    errorCode = c3.TFLITE_UNKNOWN_ERROR;
                    break;
                  case 8:
                    errorCode = c3.TIME_OUT_FETCHING_MODEL_METADATA;
                    break;
                  case 9:
                    errorCode = c3.MODEL_NOT_DOWNLOADED;
                    break;
                  case 10:
                    errorCode = c3.URI_EXPIRED;
                    break;
                  case 11:
                    errorCode = c3.NO_NETWORK_CONNECTION;
                    break;
                  case 12:
                    errorCode = c3.METERED_NETWORK;
                    break;
                  case 13:
                    errorCode = c3.DOWNLOAD_FAILED;
                    break;
                  case 14:
                    errorCode = c3.MODEL_INFO_DOWNLOAD_UNSUCCESSFUL_HTTP_STATUS;
                    break;
                  case 15:
                    errorCode = c3.MODEL_INFO_DOWNLOAD_NO_HASH;
                    break;
                  case 16:
                    errorCode = c3.MODEL_INFO_DOWNLOAD_CONNECTION_FAILED;
                    break;
                  case 17:
                    errorCode = c3.NO_VALID_MODEL;
                    break;
                  case 18:
                    errorCode = c3.LOCAL_MODEL_INVALID;
                    break;
                  case 19:
                    errorCode = c3.REMOTE_MODEL_INVALID;
                    break;
                  case 20:
                    errorCode = c3.REMOTE_MODEL_LOADER_ERROR;
                    break;
                  case 21:
                    errorCode = c3.REMOTE_MODEL_LOADER_LOADS_NO_MODEL;
                    break;
                  case 22:
                    errorCode = c3.SMART_REPLY_LANG_ID_DETECTAION_FAILURE;
                    break;
                  case 23:
                    errorCode = c3.MODEL_NOT_REGISTERED;
                    break;
                  case 24:
                    errorCode = c3.MODEL_TYPE_MISUSE;
                    break;
                  case 25:
                    errorCode = c3.MODEL_HASH_MISMATCH;
                    break;
                  default:
                    errorCode = c3.UNKNOWN_ERROR;
                    break;
                }
                loadDetails.s(errorCode);
              }
              if (remoteModel != null) {
                loadDetails.q(
                    f5.c(
                        f.c.f.a.c.m_2.AUTOML, remoteModel));
              }
              if (localModel != null) {
                loadDetails.t(
                    f5.b(
                        f.c.f.a.c.m_2.AUTOML,
                        AutoMLLocalLoader.buildLoaderOptions(localModel)));
              }

              q0.a eventBuilder = q0.N();
              u1.a commonBuilder = u1.E();
              commonBuilder.z(tfliteVersion);
              eventBuilder.s(commonBuilder);
              eventBuilder.y(loadDetails);
              // logger is read when the callback runs, not when the lambda is built, so the
              // assignment below it is only seen if the callback runs after the constructor ends.
              AutoMLImageLabelerImpl.this.logger.d(
                  eventBuilder,
                  f3.AUTOML_IMAGE_LABELING_LOAD);
            });

    logger = componentContainer.a(w4.class);
  }

  /**
   * Runs the TFLite interpreter to label the provided {@link Bitmap} image and returns a list of
   * {@link f.c.f.b.c.a}.
   */
  public final List<f.c.f.b.c.a> labelImage(
      Bitmap image, com.google.mlkit.vision.common.internal.f_2 inputImage)
      throws RemoteException {
    if (interpreter == null) {
      loadInterpreter();
    }
    // Input tensor 0 is read as [batch, width, height, channels], and the bitmap is scaled to
    // dims[1] by dims[2] with filtering.
    int[] inputDims = interpreter.a(0).shape();
    image = Bitmap.createScaledBitmap(image, inputDims[1], inputDims[2], true);
    int batchSize = inputDims[0];
    int width = inputDims[1];
    int height = inputDims[2];
    int numChannel = inputDims[3];
    // The buffer holds one byte per element, so a 1×224×224×3 input gives 150528 bytes.
    ByteBuffer imgData = ByteBuffer.allocateDirect(batchSize * width * height * numChannel);
    imgData.order(ByteOrder.nativeOrder());
    imgData.rewind();

    int[] intValues = new int[width * height];
    image.getPixels(intValues, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    // filling input byteBuffer with values from bitmap
    int pixel = 0;
    // Each packed ARGB int from getPixels becomes three bytes, red (bits 16–23), green (bits 8–15)
    // and blue (bits 0–7), and alpha is dropped; 0xFF102030 gives 0x10, 0x20, 0x30.
    for (int i = 0; i < width; ++i) {
      for (int j = 0; j < height; ++j) {
        final int val = intValues[pixel++];
        imgData.put((byte) (val >> 16));
        imgData.put((byte) (val >> 8));
        imgData.put((byte) val);
      }
    }

    if (imgData == null) {
      Log.w("AutoMLImageLabelerImpl", "Input byte buffer is null");
      return new ArrayList<>();
    }
    // Output tensor 0 is read as [rows, classes] bytes, and only row 0 is turned into labels.
    int[] outputDims = interpreter.d(0).shape();
    byte[][] result = new byte[outputDims[0]][outputDims[1]];
    interpreter.b(imgData, result);
    List<f.c.f.b.c.a> imageLabels = new ArrayList<>();

    for (int i = 0; i < outputDims[1]; ++i) {
      // convert uint8 to float
      float confidence = ((int) result[0][i] & 0xff) / 255.0f;
      // A score equal to options.a() is kept. The index i selects the label text and is also
      // stored as the label's index, so labels needs at least outputDims[1] entries.
      if (Float.compare(confidence, options.a()) >= 0) {
        imageLabels.add(new f.c.f.b.c.a(labels.get(i), confidence, i));
      }
    }

    // Sort imagelabels in
    // descending confidence order.
    Collections.sort(imageLabels, (c1, c2) -> Float.compare(c2.a(), c1.a()));
    return imageLabels;
  }

  /** Loads the TFLite interpreter. */
  public final void loadInterpreter() throws RemoteException {
    // If an interpreter already exists, nothing reloads and latencyMs keeps its first value.
    if (interpreter != null) {
      return;
    }
    long startMs = SystemClock.elapsedRealtime();

    try {
      // The callback builds the interpreter from the buffer with default options, and the latency
      // spans from startMs until that interpreter exists.
      modelManager.b(
          (modelBuffer) -> {
            interpreter =
                new f_2(
                    new org.tensorflow.lite.Interpreter(modelBuffer, new org.tensorflow.lite.Interpreter.Options()));
            latencyMs.set(SystemClock.elapsedRealtime() - startMs);
          });
      labels = modelManager.f();
    } catch (Exception e) {
      RemoteException exception = new RemoteException();
      exception.initCause(e);
      throw exception;
    }
  }

  /** Closes the TFlite interpreter, and resets. */
  public final void close() {
    // Clearing the field lets a later labelImage load a fresh interpreter; labels are kept.
    if (interpreter != null) {
      interpreter.close();
      interpreter = null;
    }
  }

  /** Returns the readiness state reported by the model manager. */
  public final boolean isReady() {
    return modelManager.a();
  }
}
