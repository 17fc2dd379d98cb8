/*
 * Runs one book download off the event thread: it asks MelteTix_2 for the book's page count and
 * name, probes a few random pages, then fetches every page image into the temp folder and hands
 * each file to addTiffPage, which appends it to the PDF. Progress returns through publish as
 * ColoredLabel items, and process applies them to the window. Black items carry page numbers or a
 * lock signal, and items of any other color become the status message. State is shared through
 * fields on the app object, so fetchBookInfo must run before pdfPath and imageBaseUrl are built.
 */
package MelteTix;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.swing.SwingWorker;

final class DownloadWorker extends SwingWorker {
    /**
     * Owner whose fields and helpers this worker drives; the owner also keeps this worker in its
     * worker field so the Stop item can cancel it.
     */
    private MelteTix_2 app;                                      // associate the main app
    DownloadWorker (MelteTix_2 app) {
        super();
        this.app = app;
    } // constructor
    @Override
    protected final Object doInBackground() {
        String bookBarcode, pageNum, inPageUrl, outPageUrl, totalPages;

        // set up the status display
        publish(new ColoredLabel(app, Color.MAGENTA, "Looking up..."));
        // A black text that is not a number makes process fall into its NumberFormatException
        // branch, which disables Get and the barcode field and enables Stop.
        publish(new ColoredLabel(app, Color.BLACK, "start"));
        bookBarcode = MelteTix_2.barcodeField.getText().trim();
        // try the gov.in site first, then the ernet site
        totalPages = app.fetchBookInfo(bookBarcode, true);
        // Every failure value from fetchBookInfo begins with Bad, so the second host is tried only
        // when the first gave no page count.
        if (totalPages.contains("Bad")) totalPages = app.fetchBookInfo(bookBarcode, false);
        if (totalPages.startsWith("Bad")) {
            publish(new ColoredLabel(app, Color.RED ,"Book not at DLI."));
            app.resetUi();
            return "Failed";
        } else if (totalPages.startsWith("Look")) {
            publish(new ColoredLabel(app, Color.RED, "Cannot reach DLI."));
            app.resetUi();
            return "Failed";
        }
        // Built only after fetchBookInfo has set bookName, e.g. a book named Gita gives the file
        // Gita.pdf inside booksDir.
        app.pdfPath = app.booksDir+System.getProperty("file.separator")+app.bookName+".pdf";
        app.imageBaseUrl = app.bookBaseUrl+"/PTIFF/";

        // Eleven probe slots: index 0 stays 0, and slots 1 to 10 get round(total × random), so for
        // 250 pages each value lies between 0 and 250.
        int[] randPageNums = new int[11];
        // random pages to probe; the first entry stays 0
        for (int i=1; i<=randPageNums.length-1; i++) randPageNums[i] = (int) Math.round(Integer.parseInt(totalPages)*Math.random());
        // probePageUrls may switch imageBaseUrl to the mirror host, and the download loop below
        // then uses the switched base.
        if (!app.probePageUrls(randPageNums)) {
            publish(new ColoredLabel(app, Color.RED, "Scan not at DLI."));
            app.resetUi();
            return "Failed";
        }

        int ch; // reusable int buffer for I/O
        int counter;
        try {
            // now download all pages and add to pdf doc
            // msg to user
            publish(new ColoredLabel(app, Color.MAGENTA, "Downloading..."));
            // a negative number carries the total page count
            publish(new ColoredLabel(app, Color.BLACK, Integer.toString(-Integer.parseInt(totalPages))));
            app.pdfDocument = new Document(PageSize.A4); // base size doesn't matter, it'll be changed/ set later
            // addTiffPage opens the document on its first call only while this flag is false, so
            // the flag must be cleared for each new book.
            app.pdfStarted = false;
            // initial stuff set up, loop through all pages
            for (counter = 1; counter <= Integer.parseInt(totalPages); counter++) {
                // current page number, shown to user, starts from 1 too
                publish(new ColoredLabel(app, Color.BLACK, "" + counter));
                // Remote names are padded to eight digits (page 7 gives 00000007.tif), while the
                // local temp copy is simply 7.tif.
                pageNum = app.pageNameFormat.format(counter);
                outPageUrl = app.tempDir + counter + ".tif";
                inPageUrl = app.imageBaseUrl+pageNum+".tif";
                HttpURLConnection connection = (HttpURLConnection) new URL(inPageUrl).openConnection();
                // The read timeout makes a stalled page fail after 30 seconds, and that exception
                // ends the whole book, not just the one page.
                connection.setRequestMethod("GET");
                // 30 sec read timeout for a file request
                connection.setReadTimeout(30000);
                // connect & get input stream
                connection.connect();
                // Both streams are closed before addTiffPage reads the file, so the temp TIFF is
                // complete on disk when it is parsed.
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new BufferedOutputStream(new FileOutputStream (outPageUrl))) {
                    while ((ch=in.read())!= -1) out.write(ch);
                }
                app.addTiffPage(outPageUrl);
            }
            // Closing the document is what finishes writing the PDF file that addTiffPage opened.
            app.pdfDocument.close();
            publish(new ColoredLabel(app, new Color(0,128,0), "Book created!"));
        } catch (Exception ex) {
            // maybe because killed it mid-way
            if (app.pdfDocument.isOpen()) app.pdfDocument.close();
            // The Stop item calls cancel(true), which interrupts this thread, so the loop usually
            // ends through an exception; isCancelled tells that case apart from a real failure.
            if (app.worker.isCancelled()) publish(new ColoredLabel(app, Color.RED, "Cancelled!"));
            else publish(new ColoredLabel(app, Color.RED, "Failed. Retry."));
        }
        app.resetUi();
        return "OK";
    }
    @Override
    protected final void process (List labels) {
        int pageNum;
        try {
            // Labels arrive in publish order. A negative black value such as -250 enables the
            // counter fields and shows 0250 as the total, and a positive one shows the current
            // page, e.g. 7 as 0007.
            for (Object label : labels) {
                ColoredLabel cL = (ColoredLabel) label;
                // Colors are compared by reference, which matches because the worker publishes the
                // shared Color.BLACK constant.
                if (cL.color == Color.BLACK) {
                    try {
                        if ((pageNum = Integer.parseInt(cL.text)) < 0) {
                            MelteTix_2.currentPageField.setEnabled(true);
                            app.ofLabel.setEnabled(true);
                            MelteTix_2.totalPagesField.setEnabled(true);
                            app.pagesLabel.setEnabled(true);
                            MelteTix_2.totalPagesField.setText(app.countFormat.format(-pageNum));
                        } else {
                            MelteTix_2.currentPageField.setText(app.countFormat.format(pageNum));
                        }
                    } catch (NumberFormatException ex) {
                        // lock the inputs while downloading
                        MelteTix_2.getButton.setEnabled(false);
                        MelteTix_2.barcodeField.setEnabled(false);
                        app.stopItem.setEnabled(true);
                    }
                } else {
                    MelteTix_2.messageField.setForeground(cL.color);
                    MelteTix_2.messageField.setText(cL.text);
                }
            }
        } catch (Exception ex) {}
    }
    @Override
    protected final void done() {
        // Runs on the event thread after doInBackground returns or is cancelled, resetting the
        // controls and clearing the temp files once more.
        app.resetUi();
    }

}
