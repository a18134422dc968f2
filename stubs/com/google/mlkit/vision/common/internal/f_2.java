package com.google.mlkit.vision.common.internal;

/** Stand-in for ML Kit vision's internal image holder (ML Kit bundles it under this internal name, which no served package has); the labeler takes it and reads nothing from it. */
public class f_2 {
}
