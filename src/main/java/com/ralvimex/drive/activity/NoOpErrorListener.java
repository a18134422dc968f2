package com.ralvimex.drive.activity;

import f.a.a.p;
import f.a.a.u;

/**
 * Error listener that does nothing, shared through a single instance.
 */
final class NoOpErrorListener implements p.a {

    public static final NoOpErrorListener INSTANCE = new NoOpErrorListener();

    @Override
    public final void a(u it) {
    }

}
