/*
 * ITemplater that forwards all tag queries, replacements, resizes and clones to a DocxTemplater
 * and decides where that templater writes its output. When options.isValid() is true, the caller's
 * output factory goes straight to the delegate. Otherwise output goes to a lazily created
 * in-memory ByteArrayOutputStream, reachable through getBuffer. The buffer is created under a lock
 * and published through a volatile flag, so concurrent first calls share one instance.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import scala.Function0;
import scala.Function1;
import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.util.matching.Regex;

final class BufferedTemplater implements ITemplater {
   /**
    * Null until the first getBuffer call; after that the same stream is returned every time.
    */
   private ByteArrayOutputStream buffer;
   private final Function0<OutputStream> bufferFactory;
   /**
    * Set only inside the lock and after buffer is assigned, so a reader that sees true also sees
    * the buffer.
    */
   private volatile boolean bufferCreated;
   final Function0<OutputStream> outputFactory;
   final SignatureVerifier options;
   final DocxTemplater delegate;

   // Lazily creates the in-memory buffer once
   private ByteArrayOutputStream createBuffer() {
      // Checking the flag again inside the lock keeps two racing callers from each creating a
      // buffer.
      synchronized(this) {
         if (!this.bufferCreated) {
            this.buffer = new ByteArrayOutputStream();
            this.bufferCreated = true;
         }
      }

      return this.buffer;
   }

   public final ByteArrayOutputStream getBuffer() {
      // This fast path skips the lock once the buffer exists.
      return !this.bufferCreated ? this.createBuffer() : this.buffer;
   }

   @Override
   public final String[] tags() {
      return this.delegate.tags();
   }

   @Override
   public final String[] getMetadata(final String tag, final boolean all) {
      return this.delegate.getMetadata(tag, all);
   }

   @Override
   public final String[] getMetadata(final String tag, final int index) {
      return this.delegate.getMetadata(tag, index);
   }

   @Override
   public final boolean replace(final String tag, final Object value) {
      return this.delegate.replace(tag, value);
   }

   @Override
   public final int replace(final String tag, final int index, final Object value) {
      return this.delegate.replace(tag, index, value);
   }

   @Override
   public final boolean resize(final String[] tags, final int rows) {
      return this.delegate.resize(tags, rows);
   }

   @Override
   public final ITemplater[] clone(final int count) {
      // Returns the delegate's clones as they are, not wrapped in BufferedTemplater.
      return this.delegate.clone(count);
   }

   public BufferedTemplater(final InputStream is, final Function0<OutputStream> outputFactory, final SignatureVerifier options, final Function1<Object, Object>[] filters, final Regex pattern, final int zipBufferSize) {
      this.outputFactory = outputFactory;
      this.options = options;
      // Decided before the delegate is built, because DocxTemplater receives the factory in its
      // constructor.
      this.bufferFactory = (Function0)(options.isValid() ? outputFactory : new BufferStreamSupplier());
      this.delegate = new DocxTemplater(is, this.bufferFactory, filters, pattern, zipBufferSize);
   }

   public final class BufferStreamSupplier extends AbstractFunction0<ByteArrayOutputStream> implements Serializable {
      @Override
      public final ByteArrayOutputStream apply() {
         // Every call returns the same buffer, so all output the delegate requests collects in one
         // stream.
         return BufferedTemplater.this.getBuffer();
      }
   }
}
