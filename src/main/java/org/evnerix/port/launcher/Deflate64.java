package org.evnerix.port.launcher;

import java.io.FilterInputStream;
import java.io.InputStream;
import org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream;
import org.apache.commons.io.input.CloseShieldInputStream;

/** The unpacking stream of Enhanced DEFLATE (Deflate64) over the part of the archive. */
final class Deflate64 extends FilterInputStream {

  /**
   * With {@code keepOpen}, closing releases only the decoder and leaves {@code in} open, as
   * {@code Inflating} does with the range stream; the channel closes with the archive.
   */
  Deflate64(InputStream in, boolean keepOpen) {
    super(new Deflate64CompressorInputStream(keepOpen ? CloseShieldInputStream.wrap(in) : in));
  }
}
