/*
 * On JVM shutdown, closes a still-open PDF so its file is finished, then deletes the temp page
 * files.
 */
package MelteTix;

final class ShutdownCleanupThread extends Thread {
    private MelteTix_2 app;
    ShutdownCleanupThread(MelteTix_2 app){
        super();
        this.app = app;
    }
    public final void run() {
        if (app.pdfDocument != null && app.pdfDocument.isOpen()) app.pdfDocument.close();
        app.clearTempFiles();
    }
}
