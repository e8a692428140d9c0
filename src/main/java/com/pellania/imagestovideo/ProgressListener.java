package com.pellania.imagestovideo;

/**
 * Reports a long job's progress, failure code or completion to its caller.
 */
public interface ProgressListener {

  void onProgress(int percent);

  void onError(int errorCode);

  void onComplete();
}
