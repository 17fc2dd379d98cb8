package MelteTix;

import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The one running copy of the program that all test classes share: one JVM holds only one (static
 * fields, the lock port). It is started as main starts it, with its books under target/home.
 */
final class Running {
    static final File BOOKS_DIR = new File("target/home/DLID Books").getAbsoluteFile();
    private static MelteTix_2 app;

    static synchronized MelteTix_2 app() throws Exception {
        if (app == null) {
            System.setProperty("user.home", new File("target/home").getAbsolutePath());
            MelteTix_2.main(new String[0]);
            // queued behind AppStarter, so the window is built by then
            app = onEdt(() -> (MelteTix_2) MelteTix_2.getButton.getActionListeners()[0]);
        }
        return app;
    }

    static <T> T onEdt(Callable<T> read) throws Exception {
        AtomicReference<T> value = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                value.set(read.call());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        return value.get();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !onEdt(condition); Thread.sleep(50))
            if (System.currentTimeMillis() > end) fail("timed out");
    }

    /** Clicks the menu item as a user does, without waiting for what it opens. */
    static void click(String item) throws Exception {
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(MelteTix_2.getButton);
        JMenuBar bar = frame.getJMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++) {
            JMenu menu = bar.getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem menuItem = menu.getItem(i);
                if (menuItem.getText().equals(item)) {
                    SwingUtilities.invokeLater(menuItem::doClick);
                    return;
                }
            }
        }
        fail("no menu item " + item);
    }

    /** Waits for the message dialog, closes it and returns its title and message. */
    static String closeDialog() throws Exception {
        await(() -> showingDialog() != null);
        return onEdt(() -> {
            JDialog dialog = showingDialog();
            JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
            dialog.dispose();
            return dialog.getTitle() + ": " + pane.getMessage();
        });
    }

    private static JDialog showingDialog() {
        for (Window window : Window.getWindows())
            if (window instanceof JDialog && window.isShowing()) return (JDialog) window;
        return null;
    }
}
