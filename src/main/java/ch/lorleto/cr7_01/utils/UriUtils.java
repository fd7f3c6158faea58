/*
 * Converts between string, Android Uri and java.net.URI forms, resolves a relative URI string
 * against a base Uri, and classifies URIs by scheme. isResolvableUri relies on fileFromUri for
 * file URIs, and isFileUriValid treats any exception from fileFromUri as an invalid string.
 */
package ch.lorleto.cr7_01.utils;

import android.net.Uri;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils 
{
	public static final Uri stringToAndroidUri( final String aString )
	{
	    return Uri.parse( aString );
	}

	public static final URI stringToJavaUri( final String aString ) throws URISyntaxException
	{
	    final Uri aUri = stringToAndroidUri( aString );

	    final String scheme = aUri.getScheme();
	    final String fragment = aUri.getFragment();

	    URI newUri = null;

	    if ( aUri.isOpaque() )
	    {
	        // Opaque URIs such as mailto:x have no authority or path, so the whole scheme-specific
	        // part is passed in one piece.
	        newUri = new URI( scheme, aUri.getSchemeSpecificPart(), fragment );
	    }
	    else
	    {
	        // Android Uri getters return decoded parts, and the multi-argument java.net.URI
	        // constructors quote characters that are illegal in a URI, so the result is encoded
	        // again.
	        newUri = new URI( scheme, aUri.getAuthority(), aUri.getPath(), aUri.getQuery(), fragment );
	    }

	    return newUri;
	}

	public static final Uri resolveUri( final Uri aBaseUri, final String anExtensionUriString )
	{
	    final Uri anExtensionUri = UriUtils.stringToAndroidUri( anExtensionUriString );

	    if ( ! anExtensionUri.isAbsolute() )
	    {
	        final Uri.Builder anUriBuilder = aBaseUri.buildUpon();
	        anUriBuilder.appendEncodedPath( anExtensionUri.getEncodedPath() );

	        final String anFragment = anExtensionUri.getEncodedFragment();
	        if ( anFragment != null )
	        {
	            anUriBuilder.encodedFragment( anFragment );
	        }

	        final String aQuery = anExtensionUri.getEncodedQuery();
	        if ( aQuery != null )
	        {
	            anUriBuilder.encodedQuery( aQuery );
	        }

	        return anUriBuilder.build();
	    }

	    return anExtensionUri;

	}

	public static File fileFromUri( final Uri aUri )
	{
	    if ( aUri == null )
	    {
	        throw new NullPointerException( "URI must not be null." );
	    }

	    // isRelative is checked first, so isFileUri is only reached for a URI that has a scheme.
	    if ( aUri.isRelative() || ! isFileUri( aUri ) )
	    {
	        throw new IllegalArgumentException( "The URI must be an absolute file URI." );
	    }

	    return new File( aUri.getPath() );
	}

	public static boolean isFileUri( final Uri aUri )
	{
	    return aUri.getScheme().equalsIgnoreCase( "file" );
	}

	public static boolean isHttpUri( final Uri aUri )
	{
	    return aUri.getScheme().equalsIgnoreCase( "http" ) || aUri.getScheme().equalsIgnoreCase( "https" );
	}

	public static boolean isResolvableUri( final Uri aUri, final NetworkUtils aNetworkUtils )
	{
	    // A file URI resolves only if the file exists. Any other non-HTTP scheme counts as
	    // resolvable, and http or https depends on aNetworkUtils.isOnline().
	    return ( isFileUri( aUri ) && fileFromUri( aUri ).exists() ) || ( ! isFileUri( aUri ) && ( ! isHttpUri( aUri ) || ( aNetworkUtils.isOnline() ) ) );
	}

	public static boolean isUriValid( final String anUriAsString )
	{
	    boolean isValid = false;

	    if ( ! Strings.isNullOrEmpty( anUriAsString ) )
	    {
	        final Uri aUri = stringToAndroidUri( anUriAsString );
	        if ( ( aUri != null ) && ( aUri.getScheme() != null ) )
	        {
	            isValid = true;
	        }
	    }

	    return isValid;
	}

	public static boolean isFileUriValid( final String anUriAsString )
	{
	    boolean isValid = false;

	    if ( ! Strings.isNullOrEmpty( anUriAsString ) )
	    {
	        try
	        {
	            // fileFromUri either returns a File or throws, so validity here comes down to
	            // whether it throws.
	            if ( fileFromUri( UriUtils.stringToAndroidUri( anUriAsString ) ) != null )
	            {
	                isValid = true;
	            }
	        }
	        catch ( final Exception anException )
	        {
	            // not a valid file URI
	        }
	    }

	    return isValid;
	}
}
