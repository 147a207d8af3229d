// Stand-in for the maker's application archetype: runs the program's command line, its help, init and text session.
package org.zalmerel.archetype;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zalmerel.cli.Example;
import org.zalmerel.cli.Term;
import org.zalmerel.logger.RuntimeLogger;
import org.zalmerel.properties.ext.application.ApplicationProperties;
import org.zalmerel.textual.Font;

/**
 * Parses the arguments against the syntax, then shows the help, the version or the system, writes
 * the configuration file, opens a text session or runs the body, and ends the process with its
 * status: 1 after an error, else 0.
 */
public final class TuiHelper {

	private static final int BANNER_FONT_SIZE = 14;
	private static final Pattern ARGUMENT = Pattern.compile( "\"([^\"]*)\"|(\\S+)" );

	/**
	 * The application's work for one command line.
	 */
	@FunctionalInterface
	public interface Body {
		void run( CliHelper aCliHelper ) throws Exception;
	}

	private TuiHelper() {}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private String[] _args = {};
		private Term _argsSyntax;
		private Example[] _examples = {};
		private String _filePath;
		private Class<?> _resourceClass;
		private ResourceBundle _messages;
		private String _name;
		private String _title;
		private String _description;
		private String _license;
		private String _copyright;
		private char[] _bannerFontPalette;
		private Font _bannerFont;
		private PrintStream _standardOut = System.out;
		private PrintStream _errorOut = System.err;

		private Builder() {}

		public Builder withArgs( String[] aArgs ) {
			_args = aArgs;
			return this;
		}

		public Builder withArgsSyntax( Term aArgsSyntax ) {
			_argsSyntax = aArgsSyntax;
			return this;
		}

		public Builder withExamples( Example[] aExamples ) {
			_examples = aExamples;
			return this;
		}

		/**
		 * @param aFilePath The configuration file, read from the working directory when it exists.
		 */
		public Builder withFilePath( String aFilePath ) {
			_filePath = aFilePath;
			return this;
		}

		/**
		 * @param aResourceClass The class beside which the configuration template lies, and whose
		 *        jar's manifest carries the version.
		 */
		public Builder withResourceClass( Class<?> aResourceClass ) {
			_resourceClass = aResourceClass;
			return this;
		}

		public Builder withMessageBundle( Class<?> aClass ) {
			try {
				_messages = ResourceBundle.getBundle( aClass.getName() );
			}
			catch ( MissingResourceException e ) {
				// Without a bundle the given default texts are used.
				_messages = null;
			}
			return this;
		}

		public Builder withName( String aName ) {
			_name = aName;
			return this;
		}

		public Builder withTitle( String aTitle ) {
			_title = aTitle;
			return this;
		}

		public Builder withDescription( String aDescription ) {
			_description = aDescription;
			return this;
		}

		public Builder withLicense( String aLicense ) {
			_license = aLicense;
			return this;
		}

		public Builder withCopyright( String aCopyright ) {
			_copyright = aCopyright;
			return this;
		}

		public Builder withBannerFontPalette( char[] aPalette ) {
			_bannerFontPalette = aPalette;
			return this;
		}

		public Builder withBannerFont( Font aFont ) {
			_bannerFont = aFont;
			return this;
		}

		public Builder withStandardOut( PrintStream aStandardOut ) {
			_standardOut = aStandardOut;
			return this;
		}

		public Builder withErrorOut( PrintStream aErrorOut ) {
			_errorOut = aErrorOut;
			return this;
		}

		/**
		 * The stand-in reports through its CliReporter, so the logger is not kept.
		 */
		public Builder withLogger( RuntimeLogger aLogger ) {
			return this;
		}

		/**
		 * Runs the command line and ends the process with its status.
		 */
		public void run( Body aBody ) {
			final int theStatus = execute( _args, aBody, false );
			_standardOut.flush();
			_errorOut.flush();
			System.exit( theStatus );
		}

		private int execute( String[] aArgs, Body aBody, boolean isTui ) {
			boolean isDebug = false;
			try {
				final Properties theArgs = _argsSyntax.parse( aArgs );
				if ( is( theArgs, "help" ) ) {
					printHelp();
				}
				else if ( is( theArgs, "version" ) ) {
					final String theVersion = _resourceClass.getPackage().getImplementationVersion();
					_standardOut.println( _name + " " + Objects.requireNonNullElse( theVersion, "(no version: not run from its jar)" ) );
				}
				else if ( is( theArgs, "sysInfo" ) ) {
					_standardOut.println( "Java = " + System.getProperty( "java.version" ) + " (" + System.getProperty( "java.vendor" ) + ")" );
					_standardOut.println( "OS = " + System.getProperty( "os.name" ) + " (" + System.getProperty( "os.arch" ) + ")" );
					_standardOut.println( "Processors = " + Runtime.getRuntime().availableProcessors() );
					_standardOut.println( "Maximum memory = " + Runtime.getRuntime().maxMemory() / ( 1024 * 1024 ) + " MiB" );
				}
				else if ( is( theArgs, "tui" ) ) {
					if ( isTui ) {
						throw new IllegalStateException( "The text session is already open." );
					}
					runTui( aBody );
				}
				else if ( is( theArgs, "init" ) ) {
					writeConfiguration( new File( theArgs.getProperty( "config", _filePath ) ) );
				}
				else {
					final Properties theProperties = new Properties( readConfiguration( theArgs.getProperty( "config" ) ) );
					theProperties.putAll( theArgs );
					isDebug = is( theProperties, "debug" );
					final boolean isQuiet = is( theProperties, "quiet" );
					if ( !isQuiet ) {
						_standardOut.println( _title );
					}
					final CliReporter theReporter = new CliReporter( _standardOut, is( theProperties, "verbose" ), isQuiet, isDebug );
					aBody.run( new CliHelper( new ApplicationProperties( theProperties ), theReporter, _messages, isDebug, _standardOut, !isTui ) );
				}
				return 0;
			}
			catch ( Exception e ) {
				_standardOut.flush();
				_errorOut.println( "ERROR: " + ( e.getMessage() != null ? e.getMessage() : e ) );
				if ( isDebug ) {
					e.printStackTrace( _errorOut );
				}
				_errorOut.flush();
				return 1;
			}
		}

		/**
		 * Runs each typed line as a command line; an error is reported and the session goes on.
		 */
		private void runTui( Body aBody ) throws IOException {
			_standardOut.println( toBanner() );
			final BufferedReader theReader = new BufferedReader( new InputStreamReader( System.in ) );
			while ( true ) {
				_standardOut.print( _name + "> " );
				_standardOut.flush();
				final String theLine = theReader.readLine();
				if ( theLine == null ) {
					_standardOut.println();
					return;
				}
				final List<String> theArgs = new ArrayList<>();
				final Matcher theMatcher = ARGUMENT.matcher( theLine );
				while ( theMatcher.find() ) {
					theArgs.add( theMatcher.group( 1 ) != null ? theMatcher.group( 1 ) : theMatcher.group( 2 ) );
				}
				if ( theArgs.size() == 1 && ( theArgs.contains( "exit" ) || theArgs.contains( "quit" ) ) ) {
					return;
				}
				if ( !theArgs.isEmpty() ) {
					execute( theArgs.toArray( String[]::new ), aBody, true );
				}
			}
		}

		/**
		 * @param aPath The file named on the command line, which must exist, or null for the
		 *        default file, read when it exists.
		 */
		private Properties readConfiguration( String aPath ) throws IOException {
			final File theFile = new File( aPath != null ? aPath : _filePath );
			final Properties theProperties = new Properties();
			if ( aPath != null && !theFile.isFile() ) {
				throw new FileNotFoundException( "No configuration file <" + theFile.getAbsolutePath() + "> found." );
			}
			if ( theFile.isFile() ) {
				try ( Reader theReader = Files.newBufferedReader( theFile.toPath() ) ) {
					theProperties.load( theReader );
				}
			}
			return theProperties;
		}

		private void writeConfiguration( File aFile ) throws IOException {
			if ( aFile.exists() ) {
				throw new IOException( "The configuration file <" + aFile.getAbsolutePath() + "> already exists." );
			}
			final String theTemplate = new File( _filePath ).getName();
			try ( InputStream theInputStream = _resourceClass.getResourceAsStream( theTemplate ) ) {
				if ( theInputStream == null ) {
					throw new FileNotFoundException( "No configuration template <" + theTemplate + "> found beside <" + _resourceClass.getName() + ">." );
				}
				Files.copy( theInputStream, aFile.toPath() );
			}
			_standardOut.println( "Configuration file = " + aFile.getAbsolutePath() );
		}

		private void printHelp() {
			_standardOut.println( toBanner() );
			_standardOut.println( _description );
			_standardOut.println();
			_standardOut.println( "Usage:" );
			_standardOut.print( _argsSyntax.toUsage( _name ) );
			_standardOut.println();
			_standardOut.println( "Options:" );
			_standardOut.print( _argsSyntax.toOptions() );
			_standardOut.println();
			_standardOut.println( "Examples:" );
			for ( Example eExample : _examples ) {
				final String eText = _messages != null && _messages.containsKey( eExample.messageKey() ) ? _messages.getString( eExample.messageKey() ) : eExample.description();
				_standardOut.println( "  " + eText + ":" );
				_standardOut.println( "    " + eExample.toCommandLine( _name ) );
			}
			_standardOut.println();
			_standardOut.println( _license );
			_standardOut.println( _copyright );
		}

		/**
		 * Draws the title in the banner font and maps each cell of one pixel column and two pixel
		 * rows (a character is about twice as high as wide) to the palette, brightest first.
		 */
		private String toBanner() {
			if ( _bannerFont == null || _bannerFontPalette == null ) {
				return _title;
			}
			final java.awt.Font theFont = _bannerFont.toAwtFont( BANNER_FONT_SIZE );
			final FontMetrics theMetrics = new BufferedImage( 1, 1, BufferedImage.TYPE_BYTE_GRAY ).createGraphics().getFontMetrics( theFont );
			final int theWidth = theMetrics.stringWidth( _title );
			final int theHeight = theMetrics.getAscent() + theMetrics.getDescent();
			final BufferedImage theImage = new BufferedImage( theWidth, theHeight, BufferedImage.TYPE_BYTE_GRAY );
			final Graphics2D theGraphics = theImage.createGraphics();
			theGraphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
			theGraphics.setFont( theFont );
			theGraphics.setColor( Color.WHITE );
			theGraphics.drawString( _title, 0, theMetrics.getAscent() );
			theGraphics.dispose();
			final Raster theRaster = theImage.getRaster();
			final StringBuilder theBanner = new StringBuilder();
			for ( int y = 0; y + 1 < theHeight; y += 2 ) {
				final StringBuilder eLine = new StringBuilder();
				for ( int x = 0; x < theWidth; x++ ) {
					final int eLevel = ( theRaster.getSample( x, y, 0 ) + theRaster.getSample( x, y + 1, 0 ) ) / 2;
					eLine.append( _bannerFontPalette[( 255 - eLevel ) * ( _bannerFontPalette.length - 1 ) / 255] );
				}
				if ( !eLine.toString().isBlank() ) {
					theBanner.append( eLine.toString().stripTrailing() ).append( System.lineSeparator() );
				}
			}
			return theBanner.toString();
		}

		private static boolean is( Properties aProperties, String aProperty ) {
			return Boolean.parseBoolean( aProperties.getProperty( aProperty ) );
		}
	}
}
