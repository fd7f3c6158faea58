/*
 * Builds a two-page PDF with PDFBox, opens it through PdfLibrary and checks what an attached sink
 * receives: one answer per request with status, page, bitmap and thread, nothing after a cancel,
 * and failure for a missing file. Each test waits for the first answer, then drains the worker so
 * that any further answer is already recorded.
 */
package com.adobe.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.pdf.PdfPageBitmapRequest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The PDF engine's contract as PdfAssetRenderer relies on it, driven through PdfLibrary/PdfDocument. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdfDocumentTest {

    /** Records each answer with a copy of its bitmap, as the renderer's sink does. */
    static class Sink implements IPdfDocumentAdviseSink {
        final List<Object[]> answers = new ArrayList<Object[]>();
        /**
         * Counts down on the first answer only; later answers still land in answers, which is why
         * the tests drain before checking its size.
         */
        final CountDownLatch answered = new CountDownLatch(1);

        @Override
        public synchronized void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            // The copy matters because ARBitmapPool hands the same bitmap out again for the next
            // render of that size, which would overwrite the pixels kept here.
            answers.add(new Object[] { status, pageNum, bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false), Thread.currentThread() });
            answered.countDown();
        }
    }

    private PdfLibrary _library;
    private String _pdfPath;

    @Before
    public void setUp() throws Exception {
        _library = new PdfLibrary(RuntimeEnvironment.getApplication());
        // Two pages of 200x100 points; page 2 has its left half black.
        File file = File.createTempFile("page", ".pdf");
        file.deleteOnExit();
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage(new PDRectangle(200, 100)));
            PDPage page = new PDPage(new PDRectangle(200, 100));
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                // The rectangle spans x 0 to 100 over the full height 100 and is filled in the PDF
                // default fill colour, black.
                content.addRect(0, 0, 100, 100);
                content.fill();
            }
            pdf.save(file);
        }
        _pdfPath = file.getPath();
    }

    /**
     * With scalingBehavior left null, PageView sizes the page frame as declaredSize times
     * zoomLevel, here 200x100 times 0.5 = 100x50 pixels, and srcRect is taken in that frame.
     */
    private static PdfPageBitmapRequest request(String path, int pageNum, Rect srcRect) {
        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = path;
        request.pageNum = pageNum;
        request.zoomLevel = 0.5;
        request.declaredSize = new Dimension(200, 100);
        request.srcRect = srcRect;
        return request;
    }

    /**
     * Posts a marker task and waits for it; the ARViewer worker is a single-thread executor, so
     * when the marker runs every task posted before it has finished.
     */
    private static void drain(PdfDocument doc) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        doc.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void rendersTheRequestedPartOfThePageOnceOnTheWorker() throws Exception {
        PdfDocument doc = _library.newPdfDocument(_pdfPath);
        Sink sink = new Sink();
        doc.attachSink(sink);
        // At zoom 0.5 the page is 100x50 px; the request covers x 25..75 (the black half ends at 50).
        doc.getPageBitmap(request(_pdfPath, 1, new Rect(25, 0, 75, 50)));
        assertTrue(sink.answered.await(20, TimeUnit.SECONDS));
        drain(doc);

        assertEquals(1, sink.answers.size());
        Object[] answer = sink.answers.get(0);
        assertEquals(0, answer[0]);
        assertEquals(1, answer[1]);
        assertNotEquals(Thread.currentThread(), answer[3]);
        Bitmap bitmap = (Bitmap) answer[2];
        assertEquals(50, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
        // Bitmap x 10 is frame x 35, inside the black half (0 to 50); x 40 is frame x 65, white
        // from the cleared background.
        assertEquals(Color.BLACK, bitmap.getPixel(10, 25));
        assertEquals(Color.WHITE, bitmap.getPixel(40, 25));
        assertTrue(doc.isOpened());
    }

    @Test
    public void answersNothingAfterACancelAndTheNextRequestNormally() throws Exception {
        PdfDocument doc = _library.newPdfDocument(_pdfPath);
        Sink cancelled = new Sink();
        doc.attachSink(cancelled);
        // Hold the worker so the request is still queued when it is cancelled.
        final CountDownLatch hold = new CountDownLatch(1);
        doc.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        doc.getPageBitmap(request(_pdfPath, 0, new Rect(0, 0, 100, 50)));
        // Cancel bumps PageView's generation, so the queued request, which captured the old value,
        // returns without answering; releasing hold only afterwards keeps it from running first.
        doc.cancelGetPageBitmap();
        hold.countDown();
        drain(doc);
        assertEquals(0, cancelled.answers.size());
        doc.detachSink(cancelled);

        Sink next = new Sink();
        doc.attachSink(next);
        // Posted after the cancel, this request captures the current generation and is answered
        // normally.
        doc.getPageBitmap(request(_pdfPath, 0, new Rect(0, 0, 100, 50)));
        assertTrue(next.answered.await(20, TimeUnit.SECONDS));
        drain(doc);
        assertEquals(1, next.answers.size());
        assertEquals(0, next.answers.get(0)[0]);
        assertEquals(0, cancelled.answers.size());
    }

    @Test
    public void answersFailureOnceForAFileThatCannotBeOpened() throws Exception {
        String missing = _pdfPath + ".missing";
        PdfDocument doc = _library.newPdfDocument(missing);
        Sink sink = new Sink();
        doc.attachSink(sink);
        // PageView answers status 1 with no bitmap whenever no page could be rendered, as for a
        // file that cannot be loaded.
        doc.getPageBitmap(request(missing, 0, new Rect(0, 0, 100, 50)));
        assertTrue(sink.answered.await(20, TimeUnit.SECONDS));
        drain(doc);
        assertEquals(1, sink.answers.size());
        assertEquals(1, sink.answers.get(0)[0]);
        assertEquals(0, sink.answers.get(0)[1]);
    }
}
