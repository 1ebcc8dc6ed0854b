/*
 * Drives PDFReaderActivity under Robolectric against a MockWebServer. It checks that the activity
 * downloads the file named by the "url" extra, shows progress and shows a retry view on failure.
 * It also checks that the activity closes itself when that extra is missing or is not http. The
 * server hands out its queued responses in order, so the first load and each later click on the
 * loading layer use the next one: a dropped connection, then a 404, then the real bytes. open
 * builds the activity through setup, so the whole create-start-resume sequence has run before any
 * view is read.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.milevia.cityparking.activity.PDFReaderActivity;
import com.milevia.cityparking.newxy.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

public class PdfReaderTest extends AppTestBase {

    /**
     * The extra is left out when url is null, and the closing test relies on that case.
     */
    private static PDFReaderActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFReaderActivity.class);
        if (url != null) intent.putExtra("url", url);
        return Robolectric.buildActivity(PDFReaderActivity.class, intent).setup().get();
    }

    @Test
    public void downloadsShowsProgressAndTheDocumentAndRetriesAfterAFailure() throws Exception {
        // Filling each byte with (byte) i repeats 0..127, -128..-1 across the 10 000 bytes, so the
        // byte-for-byte comparison below catches truncation or reordering.
        byte[] pdf = new byte[10_000];
        for (int i = 0; i < pdf.length; i++) pdf[i] = (byte) i;
        MockWebServer server = new MockWebServer();
        // The queue order is the request order: the first load gets a dropped connection, the
        // first retry gets the 404 and the second retry gets the PDF.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(pdf)));
        server.start();
        try {
            PDFReaderActivity reader = open(server.url("/docs/guide.pdf").toString());
            View failed = reader.findViewById(R.id.tv_load_failed);
            waitFor(() -> failed.getVisibility() == View.VISIBLE);
            assertEquals("PDF文件加载失败，请点击重试", ShadowToast.getTextOfLatestToast());

            PDFView pdfView = reader.findViewById(R.id.pdfview);
            // an error status is a failure too, not a document
            reader.findViewById(R.id.fl_loading).performClick();
            // The click hides the failure view at once, before the next response has been
            // received.
            assertEquals(View.GONE, failed.getVisibility());
            waitFor(() -> failed.getVisibility() == View.VISIBLE);
            assertEquals(null, pdfView.getFile());

            reader.findViewById(R.id.fl_loading).performClick();
            waitFor(() -> pdfView.getFile() != null);
            assertEquals("guide.pdf", pdfView.getFile().getName());
            assertArrayEquals(pdf, Files.readAllBytes(pdfView.getFile().toPath()));
            // The donut ends at exactly 100 once the whole body has been written to the file.
            assertEquals(100f, ((DonutProgress) reader.findViewById(R.id.progress)).getProgress(), 0.01f);
            assertEquals(View.GONE, reader.findViewById(R.id.fl_loading).getVisibility());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void noUrlOrOneThatIsNotHttpCloses() {
        // A null url and a non-http scheme are both refused, and the activity finishes during
        // setup.
        assertTrue(open(null).isFinishing());
        assertTrue(open("ftp://parking.example/a.pdf").isFinishing());
    }
}
