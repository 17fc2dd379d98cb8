/*
 * Builds the fixed-size downloader window, refuses to enable input when another copy holds the
 * lock port, and holds the state and helpers that DownloadWorker uses to turn a DLI book into a
 * PDF. A Get click or Enter in the barcode field starts a new worker, which calls fetchBookInfo
 * for the count, name and image base, probePageUrls to confirm the scans exist, and addTiffPage
 * for each page. Many controls are static or package-visible so the worker can update them, and
 * resetUi returns them to the idle state and empties the temp folder.
 */
package MelteTix;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.codec.TiffImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;

import lombok.SneakyThrows;

public class MelteTix_2 implements ActionListener {

    // GUI elements
    private JFrame frame;
    private JPanel panel;
    /**
     * Static so AppStarter and DownloadWorker can reach it without an instance; the constructor
     * assigns it.
     */
    static JTextField barcodeField;
    private JLabel barcodeLabel, statusLabel, statusIconLabel;
    JLabel ofLabel, pagesLabel;
    /**
     * Static like barcodeField; the worker writes page counts into the first two, and messageField
     * shows colored status text.
     */
    static JTextField currentPageField, totalPagesField, messageField;
    static JButton getButton;
    private Font font;
    // menu
    private JMenuBar menuBar = new JMenuBar();
    private JMenu fileMenu = new JMenu("File");
    private JMenuItem quitItem = new JMenuItem("Quit");
    private JMenu helpMenu = new JMenu("Help");
    private JMenuItem aboutItem = new JMenuItem("About DLID Toy");
    /**
     * Enabled only while a download runs: process enables it when the lock signal arrives, and
     * resetUi disables it again.
     */
    JMenuItem stopItem = new JMenuItem("Stop DL"); // package access
    private JMenuItem faqItem = new JMenuItem("FAQ");

    // DLID Data
    String bookName = "", bookBaseUrl = "";
    /**
     * Created by the worker for each download, opened by the first addTiffPage call, and closed by
     * the worker or by the shutdown hook.
     */
    Document pdfDocument = null;
    private PdfWriter pdfWriter = null;
    private PdfContentByte pdfContent = null;
    String pdfPath = "", tempDir = "",  booksDir = "";
    /**
     * pageNameFormat pads to eight digits (12 gives 00000012) for remote image names; countFormat
     * pads to four (12 gives 0012) for the on-screen counters.
     */
    DecimalFormat pageNameFormat = new DecimalFormat("00000000"), countFormat = new DecimalFormat("0000");
    String imageBaseUrl = "";
    /**
     * False until addTiffPage has opened the PDF for the current book.
     */
    boolean pdfStarted = false;
    SwingWorker worker; // package access
    /**
     * Kept in a static field so the bound socket stays referenced for the whole run.
     */
    private static ServerSocket instanceLock; // single-instance lock, held while the program runs

    public MelteTix_2() {
        // the main frame
        frame = new JFrame("DLI Downloader Toy Version (Java)");
        // quit on close
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // window is of fixed size
        frame.setResizable(false);
        // main panel
        panel = new JPanel();
        // With no layout manager, every control is placed only by the setBounds calls below.
        panel.setLayout(null);
        // menu bar
        frame.setJMenuBar(menuBar);
        // add and enable menu items
        fileMenu.add(stopItem); stopItem.setEnabled(false);
        fileMenu.add(quitItem);
        helpMenu.add(faqItem); helpMenu.add(aboutItem);
        faqItem.addActionListener(this); aboutItem.addActionListener(this); stopItem.addActionListener(this);
        quitItem.addActionListener(this);
        // menu bar setup
        menuBar.add(fileMenu); menuBar.add(helpMenu);
        menuBar.setBorder(new BevelBorder(BevelBorder.RAISED));
        // load logo icon
        ImageIcon dlslogo = loadIcon("meltetix.png", "DLID Logo");
        // create and add gui elements to frame
        barcodeField = new JTextField();
        // set fonts
        font = new Font("Georgia", Font.BOLD, 16);
        // set GUI text here
        barcodeField.setText("Enter Barcode"); // default text
        barcodeLabel = new JLabel("Barcode:", JLabel.RIGHT);
        barcodeLabel.setFont(font); barcodeLabel.setForeground(Color.BLUE);
        getButton = new JButton("Get?"); // package access
        statusLabel = new JLabel("Status:", JLabel.RIGHT);
        statusIconLabel = new JLabel(" ");
        // dlslogo is null when loadIcon could not read the image, and the label then shows no
        // icon.
        statusIconLabel.setIcon(dlslogo);
        // add padding to GUI
        statusIconLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        barcodeLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // many more GUI elements
        currentPageField = new JTextField("0000");
        totalPagesField = new JTextField("0000");
        ofLabel = new JLabel(" of ");
        messageField = new JTextField("OK");
        pagesLabel = new JLabel(" pages");
        pagesLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        currentPageField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        totalPagesField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        ofLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        messageField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // listener - clicks on button
        getButton.addActionListener(this);
        // listener - Enter key on barcodeField
        barcodeField.addActionListener (this);
        // add GUI to main panel
        panel.add(statusIconLabel);
        panel.add(barcodeLabel);
        panel.add(barcodeField);
        panel.add(statusLabel);
        panel.add(getButton);
        panel.add(currentPageField);
        panel.add(totalPagesField);
        panel.add(ofLabel);
        panel.add(pagesLabel);
        panel.add(messageField);
        // layout set here
        Insets insets = panel.getInsets();
        Dimension size;
        // status icon
        size = statusIconLabel.getPreferredSize();
        statusIconLabel.setBounds(1 + insets.left, 40 + insets.top, size.width, size.height);
        // barcode label
        size = barcodeLabel.getPreferredSize();
        barcodeLabel.setBounds(1 + insets.left, 3+insets.top, size.width, size.height);
        // barcode field
        size = barcodeField.getPreferredSize();
        barcodeField.setBounds(5 + barcodeLabel.getSize().width + insets.left, 3 + insets.top,
                               size.width + 50, size.height + 10);
        // status label
        statusLabel.setFont(font);
        statusLabel.setForeground(Color.BLUE);
        size = statusLabel.getPreferredSize();
        // Lines this label's bottom up with the icon's bottom: 40 + top inset + icon height −
        // label height.
        statusLabel.setBounds(1 + insets.left + statusIconLabel.getWidth() + 5,
                              40 + insets.top - size.height + statusIconLabel.getPreferredSize().height,
                              size.width, size.height);
        // getButton
        getButton.setMinimumSize(new Dimension(25, 20));
        getButton.setMaximumSize(new Dimension(25, 20));
        getButton.setFont(font);
        getButton.setForeground(Color.BLUE);
        size = getButton.getPreferredSize();
        getButton.setBounds(5 + barcodeLabel.getSize().width + insets.left + barcodeField.getWidth()+10,
                            3 + insets.top,
                            size.width + 27, barcodeField.getBounds().height );
        // barcode field
        barcodeField.setFont(new Font("Georgia", Font.PLAIN, 12));
        // currentPageField
        currentPageField.setFont(font);
        currentPageField.setForeground (new Color(49,79,79)); // dark slate gray
        currentPageField.setMinimumSize(new Dimension(20, 20));
        currentPageField.setMaximumSize(new Dimension(20, 20));
        size = currentPageField.getPreferredSize();
        // Same bottom alignment as statusLabel but 30 pixels higher, which puts the page counter
        // row above the status row.
        currentPageField.setBounds(1 + insets.left + statusIconLabel.getWidth() + 5,
                                   10 + insets.top - size.height + statusIconLabel.getPreferredSize().height,
                                   size.width, size.height);
        currentPageField.setEnabled(false);
        currentPageField.setBackground (new Color(238,238,238));
        // ofLabel
        ofLabel.setFont(font);
        ofLabel.setForeground(new Color(49,79,79));
        ofLabel.setMinimumSize(new Dimension(10, 20));
        ofLabel.setMaximumSize(new Dimension(10, 20));
        size = ofLabel.getPreferredSize();
        // Fixed offsets past the icon step the of label, the total field and the pages label
        // across the row after the current page field.
        ofLabel.setBounds(1 + insets.left + statusIconLabel.getWidth() + 5 + 42 + 6,
                          10 + insets.top - size.height + statusIconLabel.getPreferredSize().height,
                          size.width, size.height);
        ofLabel.setEnabled(false);
        // totalPagesField
        totalPagesField.setFont(font);
        totalPagesField.setForeground(new Color(49,79,79)); // dark slate gray
        totalPagesField.setMinimumSize(new Dimension(20, 20));
        totalPagesField.setMaximumSize(new Dimension(20, 20));
        size = totalPagesField.getPreferredSize();
        totalPagesField.setBounds(1 + insets.left + statusIconLabel.getWidth() + 5 + 68 + 11,
                                  10 + insets.top - size.height + statusIconLabel.getPreferredSize().height,
                                  size.width, size.height);
        totalPagesField.setEnabled(false);
        totalPagesField.setBackground(new Color(238,238,238));
        // pagesLabel
        pagesLabel.setFont(font);
        pagesLabel.setForeground(new Color(49,79,79));
        pagesLabel.setMinimumSize(new Dimension(20, 20));
        pagesLabel.setMaximumSize(new Dimension(20, 20));
        size = pagesLabel.getPreferredSize();
        pagesLabel.setBounds(1 + insets.left + statusIconLabel.getWidth() + 5 + 109 + 19,
                            10 + insets.top - size.height + statusIconLabel.getPreferredSize().height,
                            size.width, size.height);
        pagesLabel.setEnabled(false);
        // messageField
        messageField.setFont(font);
        messageField.setForeground(new Color(0,128,0)); // Green
        messageField.setBackground (new Color(238,238,238));
        messageField.setMinimumSize(new Dimension(200, 29));
        messageField.setMaximumSize(new Dimension(200, 29));
        size = messageField.getMaximumSize();
        messageField.setBounds(1 + insets.left + statusIconLabel.getWidth() + 5 + statusLabel.getWidth(),
                               40 + insets.top - size.height + statusIconLabel.getPreferredSize().height,
                               size.width, size.height);
        // enabled only once the instance check below passes
        getButton.setEnabled(false);
        barcodeField.setEnabled(false);
        // fixed text
        messageField.setEditable(false);
        messageField.setFocusable(false);
        currentPageField.setEditable(false);
        currentPageField.setFocusable(false);
        totalPagesField.setFocusable(false);
        totalPagesField.setEditable(false);
        // key binding for default (enter-return) control
        frame.getRootPane().setDefaultButton(getButton);
        // frame set up here
        Insets f = frame.getInsets ();
        // Adds the frame's decoration insets to a 370 × 160 base, and the minimum and maximum
        // sizes are then pinned to the result.
        frame.setSize (370 + f.left + f.right, 160 + f.top + f.bottom);
        // cannot be resized
        Dimension size2 = frame.getSize();
        frame.setMinimumSize(size2);
        frame.setMaximumSize(size2);
        // add GUI
        frame.getContentPane().add(panel ,BorderLayout.CENTER);
        
        frame.pack();
        frame.setVisible(true);

        // create temp dir. is done once per session
        try {
            // Books go into a DLID Books folder under the file chooser's default directory, with a
            // temp subfolder for page images; an IOException leaves both paths as they were.
            booksDir = new JFileChooser().getFileSystemView().getDefaultDirectory().getCanonicalPath() + System.getProperty("file.separator") + "DLID Books";
            tempDir = booksDir + System.getProperty("file.separator") + "temp"+System.getProperty("file.separator");
            new File(tempDir).mkdirs();
            // deleteOnExit asks the JVM to remove the temp folder at exit, while resetUi and the
            // shutdown hook empty it of page files.
            new File(tempDir).deleteOnExit();
        }catch (IOException ex) {
            // ignored
        }
        // check if another instance is running...
        try {
            // The port acts as a single-instance lock. The socket is never closed, so it stays
            // bound until the process exits.
            instanceLock = new ServerSocket(18123,10,InetAddress.getLoopbackAddress());
            // enable GUI elements
            getButton.setEnabled(true);
            barcodeField.setEnabled(true);        }
        catch (UnknownHostException u) {// ignored
        }
        catch (IOException i) {  // bind failed
            // Binding fails when another process already holds the port, which is taken to mean a
            // second copy is running, so Get and the barcode field stay disabled.
            messageField.setForeground(Color.RED);
            messageField.setText("Duplicate instance!");
            // exit after a countdown
            Timer timer = new Timer(1000, new ExitCountdownListener());
            // The countdown listener ends the process after 13 one-second ticks, about 13 seconds
            // from now.
            timer.start();
        }
        // call a shutdown thread when quitting
        Runtime.getRuntime().addShutdownHook(new ShutdownCleanupThread(this));
    }
    // ActionListener. Detects a click on Get Button or keypress
    public void actionPerformed (ActionEvent ae) {
        // Commands are matched against menu item texts; any other command, including those from
        // Get and from Enter in the barcode field, falls through to start a download.
        if(ae.getActionCommand().equals("FAQ")) {
            JOptionPane.showMessageDialog(frame,"FAQ: www.dlid-faq.example\n Support: support@dlid-faq.example \n \u00a9Jane Doe, Acme Works 2011-","FAQs for DLID Toy", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if(ae.getActionCommand().equals("About DLID Toy")) {
            JOptionPane.showMessageDialog(frame,"This Java version of DLID with basic features is\n intended for OS X, *nix, etc. Same ToU as\n DLID 0.23. Don't abuse the DLI. \n \u00a9Jane Doe, Acme Works 2011-","About DLID Toy", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // resets the GUI and cancels the worker
        if(ae.getActionCommand().equals("Stop DL")) {
            // The UI is reset before cancel(true) interrupts the worker; the interruption normally
            // surfaces as an exception in the worker's download loop.
            resetUi();
            worker.cancel(true);
            return;
        }
        if(ae.getActionCommand().equals("Quit")) {
            System.exit(0);
            return;
        }
        // start the worker- called when you press Enter in barcodeField or click getButton
        worker = new DownloadWorker(this);
        // A new worker is made for each request because a SwingWorker runs only once; the field
        // keeps it so Stop can cancel it.
        worker.execute();
    }
    void clearTempFiles() {
        File dir = new File(tempDir);
        // Removes every file in the temp folder but keeps the folder itself; resetUi and the
        // shutdown hook call it.
        for (File file : dir.listFiles())  file.delete();
    }
    // probes the given pages; returns true on the first page found, or false if none is reachable.
    // switches the base url to the new1 mirror when only that one has the page
    boolean probePageUrls (int[] randPages) {
        String inPageUrl, newBookUrl, pageNum;
        // Probes in array order and stops at the first page that opens, so a single reachable page
        // is enough.
        for (int i=0; i<randPages.length; i++) {
            pageNum = pageNameFormat.format(randPages[i]);
            inPageUrl = imageBaseUrl + pageNum + ".tif";
            try {
                // Opening and at once closing the stream is the existence test; any IOException,
                // such as a missing page, counts as not found.
                new URL(inPageUrl).openStream().close();
                return true;
            } catch  (IOException ex) {
                // try the new1 mirror for ernet urls
                if (imageBaseUrl.contains ("ernet")) {
                    // Only the host part changes, so the book path and page name stay the same on
                    // the mirror.
                    newBookUrl = imageBaseUrl.replace("http://www.new.dli.ernet.in/", "http://www.new1.dli.ernet.in/");
                    // replace page num to probe
                    inPageUrl = newBookUrl + pageNum + ".tif";
                    try {
                        new URL(inPageUrl).openConnection().getInputStream().close();
                        // set baseurl as the new-new
                        imageBaseUrl = newBookUrl;
                        return true;
                    } catch (IOException ex2) {
                        // ignore exception, try the next page
                    }
                }
            }
        } // loop ends
        return false; // gonna be here only if probes fail
    }
    void resetUi() {
        getButton.setEnabled(true);
        barcodeField.setEnabled(true);
        stopItem.setEnabled(false);
        barcodeField.setText("Enter Barcode");
        barcodeField.setSelectionColor(Color.LIGHT_GRAY);
        // Selects all 13 characters of Enter Barcode so the first keystroke replaces the hint.
        barcodeField.select (0, 13);
        currentPageField.setText("0000");
        currentPageField.setEnabled(false);
        ofLabel.setEnabled(false);
        pagesLabel.setEnabled(false);
        totalPagesField.setText("0000");
        totalPagesField.setEnabled(false);
        // Runs last so each reset also discards the downloaded page files.
        clearTempFiles();
    }
    /**
     * A name counts as valid when the file system can produce a canonical path for it; no file is
     * created.
     */
    private static boolean isValidPath (String name) {
        File f = new File(name);
        try {
            f.getCanonicalPath();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
    // reads the book's metadata; returns the page count, or a "Bad Record" message
    public final String fetchBookInfo (String barCode, boolean isOld24Hr) {
        int ch;
        int startIndex, endIndex;
        String totalPages;
        StringBuffer metaInfo = new StringBuffer();
        // isOld24Hr picks which of two metadata hosts to query, and the same flag later picks the
        // host prefix for bookBaseUrl.
        String dliUrl = isOld24Hr ? "http://www.new.dli.gov.in/cgi-bin/DBscripts/allmetainfo.cgi?barcode=" : "http://www.dli.ernet.in/cgi-bin/DBscripts/allmetainfo.cgi?barcode=";
        // Reads the reply one byte at a time, taking each byte as one char; a failure here returns
        // a Bad Record message, as every failure below does.
        try (InputStream in = new URL (dliUrl + barCode).openStream()) {
            while ((ch= in.read()) != -1) metaInfo.append((char) ch);
        } catch (Exception ex) { return "Bad Record- Server Down"; }

        try {
            // Skips 16 characters past the TotalPages label, finds the next </font>, and takes the
            // text after the last > before it, e.g. ...>250</font> gives 250.
            endIndex = metaInfo.indexOf("</font>", metaInfo.indexOf ("TotalPages")+16);
            totalPages = metaInfo.substring(metaInfo.lastIndexOf(">", endIndex)+1, endIndex);
            endIndex = metaInfo.indexOf("</font>",metaInfo.indexOf("Title")+16);
            // The title is read the same way, relative to the Title label.
            String nameOfBook = metaInfo.substring(metaInfo.lastIndexOf(">",endIndex)+1,endIndex).trim();

            nameOfBook = nameOfBook.replace("NULL","");

            if (nameOfBook.compareTo("Unknown")==0) nameOfBook=nameOfBook.replace("Unknown","");
            if (nameOfBook.compareTo("unknown")==0) nameOfBook=nameOfBook.replace("unknown","");
            // final sanity check
            nameOfBook = nameOfBook.trim();
            // Only titles made of word characters, apostrophes, spaces and hyphens are kept; an
            // empty title or any other character falls back to the barcode.
            if (nameOfBook.compareTo("")!=0 && nameOfBook.matches("[\\w' \\-]+")) {
                // Titles are capped at 42 characters; if a PDF of that name already exists, the
                // barcode is prefixed, e.g. B1 and Gita give B1---Gita, with the title first cut
                // to 36 characters when it is longer.
                if (nameOfBook.length()>42) nameOfBook=nameOfBook.substring(0,42);
                // fall back to the barcode if the name is not a valid path
                if (!isValidPath(nameOfBook)) {
                    nameOfBook = barCode;
                // prefix the barcode if a book of that name already exists
                } else if (new File(booksDir+System.getProperty("file.separator")+nameOfBook+".pdf").exists())
                    nameOfBook = nameOfBook.length()>36 ? barCode+"---"+nameOfBook.substring(0,36) : barCode+"---"+nameOfBook;
            } else nameOfBook =  barCode;
            this.bookName = nameOfBook;

            // +6 skips the path1= marker; the base path runs up to &first and is prefixed with the
            // host chosen by isOld24Hr.
            startIndex = metaInfo.indexOf("path1=")+6;
            endIndex= metaInfo.indexOf("&first",startIndex);
            this.bookBaseUrl = isOld24Hr ? "http://www.new.dli.gov.in"+metaInfo.substring(startIndex,endIndex).trim() : "http://www.new.dli.ernet.in/"+metaInfo.substring(startIndex,endIndex).trim();
        } catch (Exception ex) { return "Bad Record- Unknown or Empty Fields"; }
        
        try {
            // A positive count is returned as the original text; zero, negative or non-numeric
            // counts give messages that, like every failure here, start with Bad.
            return Integer.parseInt(totalPages)>0 ? totalPages : "Bad Record-Unknown or Zero Pages";
        } catch(NumberFormatException ex) { return "Bad Record-Unknown Pages"; }
        
    }
    private static ImageIcon loadIcon (String imagePath, String imageDesc) {
        try {
            // getResource resolves the name relative to this class's package.
            BufferedImage image = ImageIO.read(MelteTix_2.class.getResource(imagePath));
            return new ImageIcon(image, imageDesc);
        } catch (IOException ex) {
            return null;
        }
    }
    public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
        // Sets the platform look and feel before any component exists, then builds the window on
        // the event thread through AppStarter.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        SwingUtilities.invokeLater(new AppStarter());
    }
    /**
     * SneakyThrows lets I/O and iText errors pass up unchecked, so the worker's catch of Exception
     * ends the download on a bad page.
     */
    @SneakyThrows
    public final synchronized void addTiffPage (String tiffLocation) {
        Image page;
        // Reads the temp TIFF written by the worker; only its first image is used, and the file is
        // closed in finally.
        RandomAccessFileOrArray ras = new RandomAccessFileOrArray(new File (tiffLocation).getAbsolutePath());

        try {
            // if PDF not already started, then get book properties from 1st tiff and start the pdf
            if (!pdfStarted) {
                // On the first page of a book, the document is sized to that image and then
                // opened, because the writer and the opening page size must be set before open().
                Image tempTiff = TiffImage.getTiffImage(ras ,1); // temporary to get image properties
                // scale by the image's DPI when it is known
                if (tempTiff.getDpiX()>0 && tempTiff.getDpiY()>0)
                    tempTiff.scalePercent(7200.0F/tempTiff.getDpiX(), 7200.0F/tempTiff.getDpiY());

                // initial page size follows the first image
                pdfDocument.setPageSize(new Rectangle(tempTiff.getScaledWidth(), tempTiff.getScaledHeight()));

                // The writer streams into pdfPath, so the worker must have set that path before
                // the first call.
                pdfWriter = PdfWriter.getInstance(pdfDocument, new FileOutputStream(pdfPath));
                pdfDocument.open();
                pdfDocument.addAuthor("DLID Toy");
                pdfDocument.addCreationDate();
                pdfDocument.addCreator("DLID Toy, (c) Acme Works");
                String separator = System.getProperty("file.separator");
                // Takes the file name without its extension, e.g. a path ending in Gita.pdf gives
                // Gita.
                String pdfTitle = pdfPath.substring(pdfPath.lastIndexOf(separator) + 1, pdfPath.lastIndexOf("pdf") - 1);
                pdfDocument.addTitle(pdfTitle);
                pdfDocument.addSubject("DLI Books");
                // The direct content is kept so each later page image can be placed at absolute
                // coordinates.
                pdfContent = pdfWriter.getDirectContent();
                // Later calls for the same book skip this setup block.
                pdfStarted=true;
            }
            // get its size and set page size
            page = TiffImage.getTiffImage(ras,1);
            if (page!=null) {
                // scalePercent(7200/dpi) maps pixels to 72 points per inch: at 300 dpi the factor
                // is 24 %, so a 2400-pixel-wide scan becomes 576 points, 8 inches; without a DPI
                // value, one pixel stays one point.
                if (page.getDpiX()>0 && page.getDpiY()>0)
                    page.scalePercent(7200.0F/page.getDpiX(), 7200.0F/page.getDpiY());
                // Each page takes its own image's size before newPage, so a book with pages of
                // mixed sizes keeps them.
                pdfDocument.setPageSize(new Rectangle(page.getScaledWidth(), page.getScaledHeight()));
                pdfDocument.newPage();
                // The image fills the page from the bottom-left corner because the page size
                // equals its scaled size.
                page.setAbsolutePosition(0.0F,0.0F);    // x,y coords on pdf paper
                pdfContent.addImage(page);
            }
        } finally {
            // Closing in finally releases the temp file even when parsing fails.
            ras.close();
        }
    }
}
