package com.oracle.determinations.engine;

/**
 * The identifier is a random UUID drawn per instance, so two uploads of the same bytes and name
 * get different ids.
 */
public class UploadFile implements java.io.Serializable
{
    /**
     * The version UID for serialization.
     */
    private static final long serialVersionUID = 2840103324218643244L;

    /**
     * The data in the file.
     */
    private final byte[] data;

    /**
     * The name of the file.
     */
    private final String fileName;

    /**
     * The file extension.
     */
    private final String ext;

    /**
     * The identifier of the file.
     */
    private final String id = java.util.UUID.randomUUID().toString();

    public UploadFile(final byte[] data, final String fileName)
    {
        this.data = data;
        this.fileName = fileName;

        final int idx = fileName.lastIndexOf('.');
        // A dot at the very end gives no extension. Examples: "a.tar.PDF" gives "pdf", "archive."
        // gives "", "README" gives "", and ".bashrc" gives "bashrc".
        if ((idx != -1) && (idx != (fileName.length() - 1)))
        {
             // toLowerCase() without a locale uses the default locale.
             this.ext = fileName.substring(idx + 1).toLowerCase();
        }
        else
        {
           this.ext = "";
        }
    }

    /**
     * @return the fileId
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Get the content of the file.
     *
     * @return the file content, as a byte array.
     */
    public byte[] getData()
    {
        // Returns the internal array itself, so changes by the caller alter this file's content.
        return this.data;
    }

    /**
     * Get the content of the file, as a ByteBuffer.
     *
     * @return the file content, as a ByteBuffer.
     */
    public java.nio.ByteBuffer getDataAsBuffer()
    {
        // The buffer shares the internal array rather than copying it.
        return (data == null) ? null : java.nio.ByteBuffer.wrap(this.data);
    }

    /**
     * Get the name of the file.
     *
     * @return the file name.
     */
    public String getFileName()
    {
        return this.fileName;
    }

    /**
     * Get the extension of the file.
     *
     * @return the file extension, if present, or an empty string if none.
     */
    public String getFileExtension()
    {
        return ext;
    }

}
