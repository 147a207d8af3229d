// Stand-in for the maker's io library: only the members this project calls.
package org.zalmerel.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds what is written until {@link #release()}, then passes it and all later writes on.
 */
public class DeferredOutputStream extends OutputStream {

	private final OutputStream _outputStream;
	private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
	private boolean _isReleased;

	public DeferredOutputStream( OutputStream aOutputStream ) {
		_outputStream = aOutputStream;
	}

	@Override
	public void write( int aByte ) throws IOException {
		write( new byte[] { (byte) aByte }, 0, 1 );
	}

	@Override
	public void write( byte[] aBytes, int aOffset, int aLength ) throws IOException {
		if ( _isReleased ) {
			_outputStream.write( aBytes, aOffset, aLength );
		}
		else {
			_buffer.write( aBytes, aOffset, aLength );
		}
	}

	/**
	 * Before the release, flushing keeps the held bytes back.
	 */
	@Override
	public void flush() throws IOException {
		if ( _isReleased ) {
			_outputStream.flush();
		}
	}

	public void release() throws IOException {
		_isReleased = true;
		_buffer.writeTo( _outputStream );
		_buffer.reset();
		_outputStream.flush();
	}

	public boolean hasBufferedData() {
		return _buffer.size() > 0;
	}

	public boolean isReleased() {
		return _isReleased;
	}
}
