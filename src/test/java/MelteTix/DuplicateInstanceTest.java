/*
 * Starts the shared program here, then launches a second copy in a new JVM with its own home
 * folder. The test expects that copy to exit with status 1 within 30 seconds while the first copy
 * still holds its lock.
 */
package MelteTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DuplicateInstanceTest {

    @Test
    public void secondCopyExitsWithStatusOneWhileTheFirstRuns() throws Exception {
        Running.app();
        System.gc(); // the lock must outlive a collection
        Process copy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + new File("target/home2").getAbsolutePath(),
            "-cp", System.getProperty("java.class.path"), "MelteTix.MelteTix_2").inheritIO().start();
        try {
            // waitFor returns false if the copy is still running after 30 seconds.
            assertTrue(copy.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, copy.exitValue());
        } finally {
            copy.destroy();
        }
    }
}
