// Stand-in for the maker's command-line library: the syntax tree, its parsing and its usage text.
package org.zalmerel.cli;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A part of the command-line syntax: an operation, an option or a group of terms.
 */
public abstract class Term {

	/**
	 * @return The given terms this term takes, or null when they do not satisfy it.
	 */
	abstract Set<Term> match( Set<Term> aPresent );

	abstract void collect( Collection<Option> aOptions );

	abstract String toSyntax();

	/**
	 * Reads the arguments against this syntax: operations are bare words, an option takes the
	 * next argument as its value, a flag takes none.
	 *
	 * @return The values of the given options and flags by property name.
	 * 
	 * @throws IllegalArgumentException when the arguments fit no alternative of this syntax.
	 */
	public Properties parse( String[] aArgs ) {
		final Set<Option> theOptions = new LinkedHashSet<>();
		collect( theOptions );
		final Set<Term> thePresent = new LinkedHashSet<>();
		final Properties theValues = new Properties();
		for ( int i = 0; i < aArgs.length; i++ ) {
			final String theArg = aArgs[i];
			final Option theOption = theOptions.stream().filter( e -> e.isNamed( theArg ) ).findFirst().orElseThrow( () -> new IllegalArgumentException( "Unknown argument <" + theArg + ">; see --help." ) );
			String theValue = Boolean.TRUE.toString();
			if ( theOption.hasValue() ) {
				if ( ++i == aArgs.length ) {
					throw new IllegalArgumentException( "The option <" + theArg + "> needs a value." );
				}
				theValue = aArgs[i];
				theOption.toValue( theValue );
			}
			thePresent.add( theOption );
			if ( theOption.getProperty() != null ) {
				theValues.setProperty( theOption.getProperty(), theValue );
			}
		}
		final Set<Term> theMatched = match( thePresent );
		if ( theMatched == null ) {
			throw new IllegalArgumentException( "The arguments " + Arrays.toString( aArgs ) + " fit no usage; see --help." );
		}
		for ( Term ePresent : thePresent ) {
			if ( !theMatched.contains( ePresent ) ) {
				throw new IllegalArgumentException( "The argument <" + ( (Option) ePresent ).toName() + "> is not allowed with the others; see --help." );
			}
		}
		for ( Option eOption : theOptions ) {
			if ( eOption instanceof Operation eOperation ) {
				eOperation.setEnabled( theMatched.contains( eOperation ) );
			}
		}
		return theValues;
	}

	/**
	 * @return One line per alternative of this syntax.
	 */
	public String toUsage( String aName ) {
		return toAlternatives().map( e -> "  " + aName + " " + e.toSyntax() + System.lineSeparator() ).collect( Collectors.joining() );
	}

	/**
	 * @return One line per option with its description.
	 */
	public String toOptions() {
		final Set<Option> theOptions = new LinkedHashSet<>();
		collect( theOptions );
		final int theWidth = theOptions.stream().mapToInt( e -> e.toNames().length() ).max().orElse( 0 ) + 3;
		return theOptions.stream().map( e -> "  " + String.format( "%-" + theWidth + "s", e.toNames() ) + e.toDescription() + System.lineSeparator() ).collect( Collectors.joining() );
	}

	Stream<Term> toAlternatives() {
		return Stream.of( this );
	}

	static final class Group extends Term {

		enum Kind {
			/** All terms. */
			AND,
			/** Any of the terms, or none. */
			OPTIONAL,
			/** Exactly one of the terms. */
			XOR
		}

		private final Kind _kind;
		private final List<Term> _terms;

		Group( Kind aKind, Term... aTerms ) {
			_kind = aKind;
			_terms = List.of( aTerms );
		}

		@Override
		Set<Term> match( Set<Term> aPresent ) {
			Set<Term> theMatched = _kind == Kind.XOR ? null : new HashSet<>();
			for ( Term eTerm : _terms ) {
				final Set<Term> eMatched = eTerm.match( aPresent );
				if ( _kind == Kind.AND && eMatched == null ) {
					return null;
				}
				// Of several satisfied alternatives the one taking the most wins; what it leaves
				// is then reported as not allowed.
				if ( _kind == Kind.XOR && eMatched != null && ( theMatched == null || eMatched.size() > theMatched.size() ) ) {
					theMatched = eMatched;
				}
				else if ( _kind != Kind.XOR && eMatched != null ) {
					theMatched.addAll( eMatched );
				}
			}
			return theMatched;
		}

		@Override
		void collect( Collection<Option> aOptions ) {
			_terms.forEach( e -> e.collect( aOptions ) );
		}

		@Override
		String toSyntax() {
			return switch ( _kind ) {
			case AND -> _terms.stream().map( Term::toSyntax ).collect( Collectors.joining( " " ) );
			case OPTIONAL -> _terms.stream().map( e -> "[" + e.toSyntax() + "]" ).collect( Collectors.joining( " " ) );
			case XOR -> _terms.stream().map( Term::toSyntax ).collect( Collectors.joining( " | ", "( ", " )" ) );
			};
		}

		@Override
		Stream<Term> toAlternatives() {
			return _kind == Kind.XOR ? _terms.stream().flatMap( Term::toAlternatives ) : Stream.of( this );
		}
	}

	/**
	 * An operation, option or flag: stores its value under its property name.
	 */
	public abstract static class Option extends Term {

		private final Character _shortOption;
		private final String _longOption;
		private final String _property;
		private final String _description;
		private Object[] _descriptionArguments = {};

		Option( Character aShortOption, String aLongOption, String aProperty, String aDescription ) {
			_shortOption = aShortOption;
			_longOption = aLongOption;
			_property = aProperty;
			_description = aDescription;
		}

		public String getProperty() {
			return _property;
		}

		/**
		 * @return The value the text stands for.
		 * 
		 * @throws IllegalArgumentException naming this option when the text stands for none.
		 */
		public Object toValue( String aText ) {
			return aText;
		}

		boolean hasValue() {
			return true;
		}

		boolean isNamed( String aArg ) {
			return aArg.equals( "--" + _longOption ) || ( _shortOption != null && aArg.equals( "-" + _shortOption ) );
		}

		String toName() {
			return _shortOption != null ? "-" + _shortOption : "--" + _longOption;
		}

		IllegalArgumentException toInvalidValue( String aText, String aExpectation ) {
			return new IllegalArgumentException( "The value <" + aText + "> of option <--" + _longOption + "> is " + aExpectation + "." );
		}

		String toNames() {
			return ( _shortOption != null ? "-" + _shortOption + ", " : "    " ) + "--" + _longOption + ( hasValue() ? " <" + _property + ">" : "" );
		}

		void setDescriptionArguments( Object[] aArguments ) {
			_descriptionArguments = aArguments;
		}

		String toDescription() {
			String theDescription = _description;
			for ( int i = 0; i < _descriptionArguments.length; i++ ) {
				final Object eArgument = _descriptionArguments[i];
				theDescription = theDescription.replace( "{" + i + "}", eArgument instanceof Object[] eArray ? Arrays.stream( eArray ).map( String::valueOf ).collect( Collectors.joining( ", " ) ) : String.valueOf( eArgument ) );
			}
			return theDescription;
		}

		@Override
		Set<Term> match( Set<Term> aPresent ) {
			return aPresent.contains( this ) ? Set.of( this ) : null;
		}

		@Override
		void collect( Collection<Option> aOptions ) {
			aOptions.add( this );
		}

		@Override
		String toSyntax() {
			return toName() + ( hasValue() ? " <" + _property + ">" : "" );
		}
	}
}
