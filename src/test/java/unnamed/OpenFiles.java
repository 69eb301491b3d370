package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * The files this JVM holds open, read from /proc/self/fd (Linux).
 */
public final class OpenFiles {

    public static boolean contains(String path) throws IOException {
        String file = new File(path).getCanonicalPath();
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            if (descriptor.getCanonicalPath().equals(file)) {
                return true;
            }
        }
        return false;
    }
}
