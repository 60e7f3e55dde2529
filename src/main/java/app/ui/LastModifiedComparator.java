/*
 * Orders Files newest first by modification time; for times 200 and 100 it returns -1, so the file
 * stamped 200 sorts ahead.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        final File p1 = (File) o1;
        final File p2 = (File) o2;
        if (p1.lastModified() > p2.lastModified()) {
            return -1;
        } else if (p1.lastModified() == p2.lastModified()) {
            return 0;
        } else {
            return 1;
        }
    }
}
