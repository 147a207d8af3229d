// Stand-in for the maker's codec library: only the members this project calls.
package org.zalmerel.codec;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import org.zalmerel.data.MorseSymbol;
import org.zalmerel.io.AbstractDatagramsReceiver;

/**
 * Decodes International Morse symbols to upper-case characters. A character ends at a character
 * gap, a word gap or the end of the stream; a word gap also gives one space.
 */
public class MorseDecoder implements Decoder<Character> {

	private static final Map<String, Character> CHARACTERS_BY_CODE = new HashMap<>();

	static {
		for ( int i = 0; i < MorseEncoder.CODES.length; i++ ) {
			CHARACTERS_BY_CODE.put( MorseEncoder.CODES[i], MorseEncoder.CHARACTERS.charAt( i ) );
		}
	}

	private final AbstractDatagramsReceiver<MorseSymbol> _receiver;
	private final StringBuilder _code = new StringBuilder();
	private final Queue<Character> _characters = new ArrayDeque<>();

	public MorseDecoder( AbstractDatagramsReceiver<MorseSymbol> aReceiver ) {
		_receiver = Objects.requireNonNull( aReceiver, "The symbol receiver must not be null." );
	}

	/**
	 * Decodes the symbols queued now without waiting; once the receiver is no longer open, the
	 * last character is complete too.
	 *
	 * @throws IOException Thrown for a code no International Morse character has.
	 */
	@Override
	public int available() throws IOException {
		// Read before draining, so no symbol pushed before the close is left behind.
		final boolean isEnded = !_receiver.isOpened();
		while ( _receiver.available() > 0 ) {
			accept( _receiver.receive() );
		}
		if ( isEnded ) {
			endCharacter();
		}
		return _characters.size();
	}

	/**
	 * Waits for the next character while the receiver is open.
	 */
	@Override
	public Character receive() throws IOException {
		while ( _characters.isEmpty() ) {
			try {
				accept( _receiver.receive() );
			}
			catch ( EOFException e ) {
				endCharacter();
				if ( _characters.isEmpty() ) {
					throw e;
				}
			}
		}
		return _characters.remove();
	}

	/**
	 * The characters available now.
	 */
	public String receiveText() throws IOException {
		final StringBuilder theText = new StringBuilder();
		while ( available() > 0 ) {
			theText.append( _characters.remove() );
		}
		return theText.toString();
	}

	@Override
	public void close() throws IOException {
		_receiver.close();
	}

	private void accept( MorseSymbol aSymbol ) throws IOException {
		switch ( aSymbol ) {
		case DIT -> _code.append( '.' );
		case DAH -> _code.append( '-' );
		case ELEMENT_GAP -> {}
		case CHARACTER_GAP -> endCharacter();
		case WORD_GAP -> {
			endCharacter();
			_characters.add( ' ' );
		}
		}
	}

	private void endCharacter() throws IOException {
		if ( _code.isEmpty() ) {
			return;
		}
		final String theCode = _code.toString();
		_code.setLength( 0 );
		final Character theCharacter = CHARACTERS_BY_CODE.get( theCode );
		if ( theCharacter == null ) {
			throw new IOException( "No International Morse character has the code <" + theCode + ">." );
		}
		_characters.add( theCharacter );
	}
}
