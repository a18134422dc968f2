package com.google.mlkit.vision.label.automl.internal;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

/** The labeler's TensorFlow Lite interpreter: its first input and output tensors, one run, close. */
final class f_2 {

  private final Interpreter interpreter;

  f_2(Interpreter interpreter) {
    this.interpreter = interpreter;
  }

  Tensor a(int index) {
    return interpreter.getInputTensor(index);
  }

  Tensor d(int index) {
    return interpreter.getOutputTensor(index);
  }

  void b(Object input, Object output) {
    interpreter.run(input, output);
  }

  void close() {
    interpreter.close();
  }
}
