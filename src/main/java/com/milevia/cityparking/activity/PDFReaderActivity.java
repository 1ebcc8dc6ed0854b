/*
 * Downloads a PDF from the intent's http url and displays it. downloadPdf streams the response
 * body to a file in the app's external files directory on an OkHttp worker thread and posts
 * messages to a main-thread handler. Message 0 updates the progress ring, 1 hides the loading
 * overlay and opens the file, and -1 shows the failure text. Tapping the overlay after a failure
 * starts the same download again.
 */
package com.milevia.cityparking.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.milevia.cityparking.newxy.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFReaderActivity extends BaseActivity {

    private PDFView pdfView;
    private DonutProgress progressBar;
    private FrameLayout loadingLayout;
    private TextView loadFailedView;
    /**
     * Holds the intent url, kept for retries and for naming the saved file.
     */
    private String url;
    /**
     * Written by the download thread and read by the handler when message 1 arrives.
     */
    private File pdfFile;
    /**
     * Created while the activity is constructed on the main thread, so messages posted from the
     * download callback are handled on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 0:
                        // Progress arrives as a boxed Float percentage between 0 and 100.
                        float progress = (float) msg.obj;
                        progressBar.setProgress(progress);
                        break;
                    case 1:
                        // The file is opened only if it really exists on disk; otherwise the
                        // overlay stays up.
                        if (pdfFile != null && pdfFile.exists()) {
                            loadingLayout.setVisibility(View.GONE);
                            pdfView.fromFile(pdfFile).load();
                        }
                        break;
                    // The overlay stays visible, but the ring is swapped for the failure text, and
                    // that visible text is what lets a tap start a retry.
                    case -1:
                        Toast.makeText(PDFReaderActivity.this, "PDF文件加载失败，请点击重试", Toast.LENGTH_SHORT).show();
                        loadingLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loadFailedView.setVisibility(View.VISIBLE);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_pdfreader;
    }

    @Override
    public void initViews() {
        pdfView = findViewById(R.id.pdfview);
        progressBar = findViewById(R.id.progress);
        loadingLayout = findViewById(R.id.fl_loading);
        loadFailedView = findViewById(R.id.tv_load_failed);
    }

    @Override
    public void initListeners() {
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //下载中不重复下载，只在加载失败后重试
                if (loadFailedView.getVisibility() != View.VISIBLE) return;
                // Restores the loading state before downloading the same url again.
                loadingLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                loadFailedView.setVisibility(View.GONE);
                downloadPdf(url);
            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
            // An empty url or one not starting with http closes the activity without any request.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                finish();
                return;
            }
            downloadPdf(url);
        } else {
            finish();
        }
    }

    private void downloadPdf(String url) {
        Request.Builder builder = new Request.Builder();
        // Asking for identity encoding keeps the body uncompressed, so contentLength matches the
        // bytes read and the percentage ends at 100.
        builder.addHeader("Accept-Encoding", "identity");
        builder.url(url);
        builder.get();
        Request request = builder.build();
        // A new client is built for each download, and the callback runs on an OkHttp background
        // thread, never the UI thread.
        Call call = new OkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure becomes message -1.
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    //服务器返回错误状态时不保存，按加载失败处理
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    long total = response.body().contentLength();
                    // The file is named after the last path segment of the url, so
                    // …/docs/guide.pdf becomes guide.pdf, and an existing file with that name is
                    // replaced.
                    pdfFile = new File(getExternalFilesDir(null), url.substring(url.lastIndexOf("/") + 1));
                    if (pdfFile.exists()) {
                        pdfFile.delete();
                    }
                    fos = new FileOutputStream(pdfFile);
                    long sum = 0;
                    // Each chunk of up to 2048 bytes posts a progress message. With a total of
                    // 10240 bytes, after 4096 bytes the value is 4096/10240*100 = 40.0.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // 下载中
                        Message msg = handler.obtainMessage(0);
                        msg.obj = (float) (sum * 1.0 / total * 100);
                        msg.sendToTarget();
                    }
                    // Message 1 is sent only after every chunk is written and flushed, so the
                    // viewer is not handed a partly written file.
                    fos.flush();
                    // 下载完成
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any error, including the non-success status thrown above, ends with message
                    // -1.
                    handler.sendEmptyMessage(-1);
                } finally {
                    // The two streams are closed in separate try blocks, so a failure closing one
                    // still lets the other close.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued progress or result messages so none of them touch views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }
}
