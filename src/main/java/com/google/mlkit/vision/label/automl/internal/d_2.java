package com.google.mlkit.vision.label.automl.internal;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads a model's files from the app's assets (asset true) or from the file system. */
final class d_2 {

  /** The model file, mapped read-only. */
  static MappedByteBuffer a(Context context, String path, boolean asset) throws IOException {
    if (asset) {
      try (AssetFileDescriptor fd = context.getAssets().openFd(path);
          FileInputStream in = fd.createInputStream()) {
        return in.getChannel()
            .map(FileChannel.MapMode.READ_ONLY, fd.getStartOffset(), fd.getDeclaredLength());
      }
    }
    try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
      return file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
    }
  }

  static byte[] b(Context context, String path, boolean asset) throws IOException {
    try (InputStream in = open(context, path, asset)) {
      return in.readAllBytes();
    }
  }

  /** The labels file's lines, one label each. */
  static List<String> c(Context context, String path, boolean asset) throws IOException {
    List<String> lines = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(open(context, path, asset), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null; ) {
        lines.add(line);
      }
    }
    return lines;
  }

  static boolean d(Context context, String path, boolean asset) {
    if (!asset) {
      return new File(path).isFile();
    }
    try (InputStream in = context.getAssets().open(path)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static InputStream open(Context context, String path, boolean asset) throws IOException {
    return asset ? context.getAssets().open(path) : new FileInputStream(path);
  }
}
