/*
 * Runs on the thread of the JNI instance's handler and turns a job's result into one callback:
 * onCancelled if a stop was requested, otherwise onSuccess unless the result is -100. Nothing
 * happens when no callback is set.
 */
package com.pellania.imagestovideo;

final class ResultDispatcher implements Runnable {

    final JNI jni;
    final String result;

    ResultDispatcher(JNI jni, String result) {
        this.jni = jni;
        this.result = result;
    }

    @Override
    public void run() {
        if (jni.callback != null) {
            if (JNI.stopRequested) {
                jni.callback.onCancelled();
            } else {
                int n_result = 0;
                // A non-numeric or empty result stays 0 and so counts as success.
                if (result.matches("[-+]?\\d*\\.?\\d+")) n_result = Integer.parseInt(result);

                if (n_result != -100) jni.callback.onSuccess();
            }
        }
    }
}
