/*
 * Specializes metadata retrieval failure for the manifest, reusing the parent's codes, empty
 * message and generic unknown-error text; the no-argument form uses UNKNOWN_ERROR (42).
 */
package ch.lorleto.cr7_01.library.operation.exceptions;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException
{
    private static final long serialVersionUID = 1L;

    public ManifestRetrievalFailedException(int errorCode)
    {
        super(errorCode);
    }

    public ManifestRetrievalFailedException()
    {
        this(MetadataRetrievalFailedException.UNKNOWN_ERROR);
    }
}
