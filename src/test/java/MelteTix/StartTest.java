/*
 * Checks the shared program's state right after start and its two help menu items. The first test
 * expects the barcode field to preselect its prompt, both controls to be enabled and the temp
 * folder to exist. The other two click a menu item, close the dialog it opens and compare its
 * title and message.
 */
package MelteTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class StartTest {

    @Test
    public void startLeavesTheWindowReadyForABarcode() throws Exception {
        Running.app();
        assertEquals("Enter Barcode", Running.onEdt(() -> MelteTix_2.barcodeField.getSelectedText()));
        assertTrue(Running.onEdt(() -> MelteTix_2.barcodeField.isEnabled() && MelteTix_2.getButton.isEnabled()
                                     && MelteTix_2.barcodeField.isShowing()));
        assertTrue(new File(Running.BOOKS_DIR, "temp").isDirectory());
    }

    @Test
    public void faqOpensItsDialog() throws Exception {
        Running.app();
        Running.click("FAQ");
        assertEquals("FAQs for DLID Toy: FAQ: www.dlid-faq.example\n Support: support@dlid-faq.example \n"
                     + " \u00a9Jane Doe, Acme Works 2011-", Running.closeDialog());
    }

    @Test
    public void aboutOpensItsDialog() throws Exception {
        Running.app();
        Running.click("About DLID Toy");
        assertTrue(Running.closeDialog().startsWith("About DLID Toy: This Java version of DLID with basic features"));
    }
}
