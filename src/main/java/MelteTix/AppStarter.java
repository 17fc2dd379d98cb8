package MelteTix;

import java.awt.Color;

import javax.swing.JFrame;

final class AppStarter implements Runnable {
   public final void run() {
        // Must run before the frame is created to affect it.
        JFrame.setDefaultLookAndFeelDecorated(true); // let the look and feel decorate frames
        new MelteTix_2(); // build the GUI
        // Highlights the default text so that typing replaces it.
        MelteTix_2.barcodeField.setSelectionColor(Color.LIGHT_GRAY);
        MelteTix_2.barcodeField.select (0, 13);
    }
  
}
