/*
 * Counts timer ticks down from 12 and ends the process with status 1 on the thirteenth tick.
 */
package MelteTix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitCountdownListener implements ActionListener {
    private int i = 12;
    public final void actionPerformed  (ActionEvent aE) {
        if (i == 0) System.exit(1);
        i--;
    }
}
