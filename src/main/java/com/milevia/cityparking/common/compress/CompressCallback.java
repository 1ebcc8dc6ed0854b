/*
 * Receives the progress of one CompressBuilder run: onStart comes first, then either onSuccess
 * with the written file or onError.
 */
package com.milevia.cityparking.common.compress;

import java.io.File;

/**
 * 压缩回调，均在主线程调用
 */
public interface CompressCallback {
    void onStart();

    void onSuccess(File file);

    //path为原图路径，可能为null
    void onError(Throwable e, String path);
}
