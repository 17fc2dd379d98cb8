/*
 * Runs whole downloads in the shared program against a proxy process that serves books from a
 * folder, with a fresh proxy for each test. Each test first calls standIn, which starts the proxy
 * on a free port, waits until it accepts connections and points the JVM's HTTP proxy properties at
 * it. Then start types a barcode and clicks Get on the event thread, and finish waits for the
 * worker and reads the last status. The checks cover the PDF's pages and sizes, the emptied temp
 * folder, failure messages, host fallback, and stopping or quitting mid-download, and stopStandIn
 * kills the proxy after every test.
 */
package MelteTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Downloads through the program against the DLI stand-in in stubs/, started for each test. */
public class DownloadTest {
    /**
     * Barcode of the sample book folder under stubs/books, which the tests expect to give three
     * pages.
     */
    private static final String SAMPLE = "1990010000001";
    private static final File SAMPLE_BOOKS = new File("stubs/books");
    /**
     * The program's temp folder, which must be empty after a finished download or a quit.
     */
    private static final File TEMP = new File(Running.BOOKS_DIR, "temp");
    private Process standIn;
    private MelteTix_2 app;

    private void standIn(File books, long delay, String... downHosts) throws Exception {
        app = Running.app();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-Ddelay=" + delay, "stubs/DliStandIn.java", "" + port, books.getPath()));
        command.addAll(Arrays.asList(downHosts));
        standIn = new ProcessBuilder(command).redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT).start();
        Running.await(() -> {
            try (Socket up = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception ex) {
                return false;
            }
        });
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    @After
    public void stopStandIn() {
        // JUnit makes a new instance per test, so this is null if the test failed before the
        // process started.
        if (standIn != null) standIn.destroy();
    }

    /** Types the barcode and clicks Get?. */
    private void start(String barcode) throws Exception {
        Running.onEdt(() -> {
            MelteTix_2.barcodeField.setText(barcode);
            MelteTix_2.getButton.doClick();
            return null;
        });
    }

    /** Waits for the download to end and returns its last status. */
    private String finish() throws Exception {
        Running.await(() -> app.worker.isDone());
        Thread.sleep(200); // SwingWorker hands statuses to process behind a 33 ms timer
        return Running.onEdt(() -> MelteTix_2.messageField.getText());
    }

    private void awaitPage(String page) throws Exception {
        Running.await(() -> MelteTix_2.currentPageField.getText().equals(page));
    }

    private static int pages(String pdf) throws Exception {
        // Closing in finally releases the file even if reading the page count throws.
        PdfReader reader = new PdfReader(pdf);
        try {
            return reader.getNumberOfPages();
        } finally {
            reader.close();
        }
    }

    @Test
    public void enterDownloadsTheBookIntoAPdfOfItsPagesSizedByTheirResolution() throws Exception {
        standIn(SAMPLE_BOOKS, 0);
        Running.onEdt(() -> {
            MelteTix_2.barcodeField.setText(SAMPLE);
            MelteTix_2.barcodeField.postActionEvent(); // Enter
            return null;
        });
        assertEquals("Book created!", finish());
        assertTrue(app.pdfPath.endsWith("Sample Book.pdf"));
        PdfReader reader = new PdfReader(app.pdfPath);
        assertEquals(3, reader.getNumberOfPages());
        // 200 x 280 px at 100 dpi
        for (int page = 1; page <= 3; page++) {
            // Points are pixels / dpi × 72, so 200 / 100 × 72 = 144 wide and 280 / 100 × 72 =
            // 201.6 high.
            assertEquals(144f, reader.getPageSize(page).getWidth(), 0.01f);
            assertEquals(201.6f, reader.getPageSize(page).getHeight(), 0.01f);
        }
        reader.close();
        // File.list gives null when the folder is missing, so this also fails unless temp exists.
        assertArrayEquals(new String[0], TEMP.list());
        assertTrue(Running.onEdt(() -> MelteTix_2.getButton.isEnabled()));
    }

    @Test
    public void unknownBarcodeIsNotAtDli() throws Exception {
        standIn(SAMPLE_BOOKS, 0);
        start("0000000000000");
        assertEquals("Book not at DLI.", finish());
    }

    @Test
    public void downHostsFallBackToTheErnetCatalogueAndTheNew1Mirror() throws Exception {
        // With both catalogue hosts answering 503, the book is found only if the program tries
        // other hosts.
        standIn(SAMPLE_BOOKS, 0, "www.new.dli.gov.in", "www.new.dli.ernet.in");
        start(SAMPLE);
        assertEquals("Book created!", finish());
        assertTrue(app.imageBaseUrl.startsWith("http://www.new1.dli.ernet.in/"));
        assertEquals(3, pages(app.pdfPath));
    }

    @Test
    public void pageMissingMidBookFails() throws Exception {
        // four pages listed, the fourth missing
        File books = new File("target/gap-books"), book = new File(books, "GAP");
        book.mkdirs();
        File sample = new File(SAMPLE_BOOKS, SAMPLE);
        Files.write(new File(book, "title").toPath(), "Gap Book".getBytes());
        for (String page : new String[] {"00000001", "00000002", "00000003", "00000005"})
            Files.copy(new File(sample, "00000001.tif").toPath(), new File(book, page + ".tif").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
        standIn(books, 0);
        start("GAP");
        assertEquals("Failed. Retry.", finish());
    }

    @Test
    public void stopDlCancelsAndKeepsThePagesThatCame() throws Exception {
        // Each page is held back 1.5 s, which leaves time to act while page 0002 is pending.
        standIn(SAMPLE_BOOKS, 1500);
        start(SAMPLE);
        awaitPage("0002");
        Running.click("Stop DL");
        Running.await(() -> MelteTix_2.messageField.getText().equals("Cancelled!"));
        assertTrue(Running.onEdt(() -> MelteTix_2.getButton.isEnabled() && MelteTix_2.barcodeField.isEnabled()));
        // Stop came while page 0002 was still held back, so the kept PDF has only the first page.
        assertEquals(1, pages(app.pdfPath));
    }

    @Test
    public void quitCleanupClosesTheHalfBuiltPdfAndEmptiesTemp() throws Exception {
        standIn(SAMPLE_BOOKS, 1500);
        start(SAMPLE);
        awaitPage("0002");
        // what Quit's System.exit runs
        new ShutdownCleanupThread(app).run();
        assertEquals(1, pages(app.pdfPath));
        assertArrayEquals(new String[0], TEMP.list());
        // Lets the worker end before the next test reuses the shared program.
        finish();
    }
}
