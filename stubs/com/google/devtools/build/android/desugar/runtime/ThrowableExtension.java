// Stand-in for the desugar runtime (ThrowableExtension), which is not served: the app's desugared
// code calls it to print stack traces.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}
