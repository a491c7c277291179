/*
 * Closes any number of streams in turn and skips nulls. A failure to close one is printed, and the
 * remaining streams are still closed.
 */
package app.download;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    public static void closeStreams(Closeable... streams) {
        for (Closeable stream : streams) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
