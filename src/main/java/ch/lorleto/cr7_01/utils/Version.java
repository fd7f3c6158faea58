/*
 * Holds a major.minor.revision version number that can be parsed from dotted text, printed in full
 * or compact form, ordered field by field, and serialized with its own stream layout. Parsing,
 * equality, hashing and ordering all work on the same three int fields.
 */
package ch.lorleto.cr7_01.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Comparable<Version>, Serializable 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Split pattern, compiled on the first call to fromString and reused after that.
	 */
	private static Pattern _versionParsePattern = null;

	private int _major;
	private int _minor;
	private int _revision;

	public Version() 
	{
		this( 0, 0, 0 );
	}

	public Version(int major, int minor) 
	{
		this( major, minor, 0 );
	}

	public Version(int major, int minor, int revision) 
	{
		_major = major;
		_minor = minor;
		_revision = revision;
	}

	public int getMajor() 
	{
		return _major;
	}

	public int getMinor() 
	{
		return _minor;
	}

	public int getRevision() 
	{
		return _revision;
	}

	@Override
	public boolean equals(Object obj) 
	{
		boolean result = true;

		if ( obj instanceof Version ) 
		{
			Version other = (Version) obj;
			// Short circuit if this is the same object.
			if ( other != this ) 
			{
				// Reached only for a different instance; when obj is this, result stays true.
				result = _major == other._major && _minor == other._minor && _revision == other._revision;
			}
		} 
		else 
		{
			result = false;
		}

		return result;
	}

	@Override
	public int hashCode() 
	{
		// We simply mix up the integers... in the order of priority
		int result = _major;
		// For example, 1.2.3 hashes to (1*37+2)*37+3 = 1446.
		result = (result * 37) + _minor;
		result = (result * 37) + _revision;
		return result;
	}

	@SuppressLint( "DefaultLocale" )
	@Override
	public String toString() 
	{
		return String.format( "%d.%d.%d", _major, _minor, _revision );
	}

	public String toCompactString() 
	{
		String result = String.valueOf( _major );

		// Trailing zero parts are dropped: 1.0.0 gives "1", 1.2.0 gives "1.2", and 1.0.3 keeps
		// "1.0.3".
		if ( _minor != 0 || _revision != 0 ) 
		{
			result += "." + _minor;

			if ( _revision != 0 ) 
			{
				result += "." + _revision;
			}
		}

		return result;
	}

	public static Version fromString(String str) 
	{
		if ( Version._versionParsePattern == null ) 
		{
			Version._versionParsePattern = Pattern.compile( "\\." );
		}

		Version result = new Version();
		// Segments past the third are ignored. An empty string splits into one empty segment whose
		// parse fails, giving 0.0.0. "2.x.5" gives 2.0.0 because parsing stops at the first bad
		// segment.
		String[] versionSegments = _versionParsePattern.split( str );

		try 
		{
			if ( versionSegments.length > 0 ) 
			{
				result._major = Integer.parseInt( versionSegments[ 0 ] );
				if ( versionSegments.length > 1 ) 
				{
					result._minor = Integer.parseInt( versionSegments[ 1 ] );
					if ( versionSegments.length > 2 ) {
						result._revision = Integer.parseInt( versionSegments[ 2 ] );
					}
				}
			}
		} 
		catch ( NumberFormatException e ) 
		{
			// Nothing to do, if the version string was wrong, we return the segments parsed so far and zero for the rest.
		}

		return result;
	}

	@Override
	public int compareTo(Version rhs) 
	{
		int result;
		// Major decides first, then minor, then revision, and the sign of the difference gives the
		// order.
		if ( _major != rhs._major ) 
		{
			result = _major - rhs._major;
		} 
		else if ( _minor != rhs._minor ) 
		{
			result = _minor - rhs._minor;
		} 
		else 
		{
			result = _revision - rhs._revision;
		}

		return result;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException 
	{
		// The stream layout is one long followed by the three ints, and readObject must read them
		// in this same order.
		stream.writeLong( serialVersionUID );
		stream.writeInt( _major );
		stream.writeInt( _minor );
		stream.writeInt( _revision );
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
	{
		stream.readLong(); // Don't care.
		_major = stream.readInt();
		_minor = stream.readInt();
		_revision = stream.readInt();
	}
}
