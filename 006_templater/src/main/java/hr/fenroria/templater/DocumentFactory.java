/*
 * Opens template documents from a path or from a stream paired with an output stream and a
 * cancellation token. The token is polled through isCanceled or throwIfCancellationRequested so
 * that long processing can stop early. The stream overload without a token binds cancellation to
 * the calling thread's interrupt flag. NONE serves callers that never cancel but still need a
 * token.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

/**
 * Object instance used to open {@link TemplateDocument}s
 * from both disk and streams.
 */
public interface DocumentFactory {

    /**
     * Opens the specified document
     * @param path path to a document to open
     * @return an instance of an opened {@link TemplateDocument}
     * @throws IOException thrown if an I/O error occurs
     */
    TemplateDocument open(String path) throws IOException;

    /**
     * Opens the specified document provided via an {@link InputStream}
     * @param stream an input stream of a document
     * @param type type of a document
     * @param target target stream for the processed document
     * @param ct an implementation of a {@link CancellationToken} which supports early cancellation of long-running processing
     * @return an instance of an opened {@link TemplateDocument}
     * @throws IOException thrown if an I/O error occurs
     */
    TemplateDocument open(InputStream stream, String type, OutputStream target, CancellationToken ct) throws IOException;

    /**
     * Opens the specified document provided via an {@link InputStream}.
     * Processing is canceled when the current thread is interrupted.
     * @param stream an input stream of a document
     * @param type type of a document
     * @param target target stream for the processed document
     * @return an instance of an opened {@link TemplateDocument}
     * @throws IOException thrown if an I/O error occurs
     */
    default TemplateDocument open(InputStream stream, String type, OutputStream target) throws IOException {
        // The token is created for the thread that calls open, so interrupting that thread cancels
        // processing, even when the check runs somewhere else.
        return open(stream, type, target, CancellationToken.forThread(Thread.currentThread()));
    }

    /**
     * Cancellation token is used for early cancellations of time-consuming operations.
     */
    public interface CancellationToken {
        
        /**
         * Default instance of {@link CancellationToken} which is never canceled.
         * Can be used in cases where cancellation is not needed but instance is required. 
         */
        CancellationToken NONE = () -> false;

        /**
         * Creates a {@link CancellationToken} instance 
         * @param thread thread to monitor
         * @return an instance of the {@link CancellationToken} which is canceled once the specified thread is interrupted.
         */
        static CancellationToken forThread(Thread thread) {
            // isInterrupted only reads the flag and does not clear it, so the token stays canceled
            // once the thread is interrupted. It watches the thread passed in, not whichever
            // thread performs the check.
            return () -> thread.isInterrupted();
        }

        /**
         * Checks if the cancellation is requested or not.
         * @return {@code true} if cancellation is requested;
         * or {@code false} if not cancelled
         */
        boolean isCanceled();

        /**
         * Throws {@link CancellationException} if the cancellation is requested.
         */
        default void throwIfCancellationRequested() { // NOSONAR
            // CancellationException is unchecked, so it passes through callers that declare only
            // IOException.
            if (isCanceled())
                throw new CancellationException("Processing has been canceled");
        }
    }
}
