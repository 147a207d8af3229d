// Stand-in for the maker's codec library: only the members this project calls.
package org.zalmerel.codec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.zalmerel.data.MorseSymbol;
import org.zalmerel.io.AbstractDatagramsTransmitter;

/**
 * Encodes characters as International Morse symbols. The gap after a character is held back
 * until the next one: a character gap, or one word gap when any whitespace came in between. So
 * no two gaps follow each other, and leading or trailing whitespace sends nothing.
 */
public class MorseEncoder {

	/**
	 * The ITU characters and, at the same index, their codes ('.' a dit, '-' a dah); MorseDecoder
	 * reads the same table back.
	 */
	static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:?'-/()\"=+@É";
	static final String[] CODES = { ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--", "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..", "-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----.", ".-.-.-", "--..--", "---...", "..--..", ".----.", "-....-", "-..-.", "-.--.", "-.--.-", ".-..-.", "-...-", ".-.-.", ".--.-.", "..-.." };

	private final AbstractDatagramsTransmitter<MorseSymbol> _transmitter;
	private MorseSymbol _pendingGap;

	public MorseEncoder( AbstractDatagramsTransmitter<MorseSymbol> aTransmitter ) {
		_transmitter = Objects.requireNonNull( aTransmitter, "The symbol transmitter must not be null." );
	}

	/**
	 * @throws IOException Thrown, before anything is sent, for a character International Morse
	 *         has no code for, or when the transmitter fails.
	 */
	public void transmit( Character aCharacter ) throws IOException {
		final char theCharacter = aCharacter;
		if ( Character.isWhitespace( theCharacter ) ) {
			if ( _pendingGap != null ) {
				_pendingGap = MorseSymbol.WORD_GAP;
			}
			return;
		}
		final int theIndex = CHARACTERS.indexOf( Character.toUpperCase( theCharacter ) );
		if ( theIndex == -1 ) {
			throw new IOException( "International Morse has no code for the character <" + theCharacter + ">." );
		}
		final List<MorseSymbol> theSymbols = new ArrayList<>();
		if ( _pendingGap != null ) {
			theSymbols.add( _pendingGap );
		}
		final String theCode = CODES[theIndex];
		for ( int i = 0; i < theCode.length(); i++ ) {
			if ( i > 0 ) {
				theSymbols.add( MorseSymbol.ELEMENT_GAP );
			}
			theSymbols.add( theCode.charAt( i ) == '.' ? MorseSymbol.DIT : MorseSymbol.DAH );
		}
		_transmitter.transmit( theSymbols.toArray( MorseSymbol[]::new ), 0, theSymbols.size() );
		_pendingGap = MorseSymbol.CHARACTER_GAP;
	}

	public void transmit( Character[] aCharacters, int aOffset, int aLength ) throws IOException {
		Objects.checkFromIndexSize( aOffset, aLength, aCharacters.length );
		for ( int i = aOffset; i < aOffset + aLength; i++ ) {
			transmit( aCharacters[i] );
		}
	}

	public void transmitText( CharSequence aText ) throws IOException {
		for ( int i = 0; i < aText.length(); i++ ) {
			transmit( aText.charAt( i ) );
		}
	}

	public void flush() throws IOException {
		_transmitter.flush();
	}

	/**
	 * Closes the transmitter; a gap still held back is dropped, the transmitter ends the stream.
	 */
	public void close() throws IOException {
		_transmitter.close();
	}
}
