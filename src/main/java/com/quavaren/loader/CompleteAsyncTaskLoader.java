package com.quavaren.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its last result, delivers it again when the loader restarts, and
 * loads again when its content changes.
 */
public abstract class CompleteAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

  public D _data;

  public CompleteAsyncTaskLoader(Context context) {
    super(context);
  }

  @Override
  public void deliverResult(D data) {
    if (isReset()) {
      return;
    }
    _data = data;
    if (isStarted()) {
      super.deliverResult(data);
    }
  }

  @Override
  protected void onStartLoading() {
    if (_data != null) {
      deliverResult(_data);
    }
    if (takeContentChanged() || _data == null) {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();
    _data = null;
  }
}
