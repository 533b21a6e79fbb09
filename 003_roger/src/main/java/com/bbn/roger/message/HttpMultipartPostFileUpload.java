package com.bbn.roger.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Represents a part in a multipart HTTP POST request corresponding to an
 * uploaded file.
 *
 */
public class HttpMultipartPostFileUpload extends HttpMultipartPostEntry {
    /**
     * This field specifies the typical "Content-Transfer-Encoding" header entry
     * for the file.
     */
    private String contentTransferEncoding;

    /**
     * This field specifies the typical "Content-Type" header entry for the
     * file.
     */
    private String contentType;

    /**
     * This field specifies the typical file name and extension of the file
     * being uploaded.
     */
    private String filename;

    /**
     * This private byte array contains the file upload's file contents.
     */
    private byte[] data;

    /**
     * This constructor builds a file upload entry with a particular Content-Transfer-Encoding
     * value, a particular Content-Type value, a particular filename, and a particular
     * body.
     *
     * @param name The name of the file upload.
     * @param contentTransferEncoding This entry specifies the typical "Content-Transfer-Encoding"
     *                               header entry for the file. This parameter is given a string
     *                               to signify its encoding scheme.
     * @param contentType This parameter is used in the header of the file. This field specifies
     *                    the typical "Content-Type" field.
     * @param filename This parameter specifies the typical file name and extension of the file
     *                 being uploaded.
     * @param data This parameter represents the file body of the file to be uploaded.
     */
    public HttpMultipartPostFileUpload(final String name, final String contentTransferEncoding, final String contentType,
                                       final String filename, final byte[] data) {
        super(name);

        this.contentTransferEncoding = contentTransferEncoding;
        this.contentType = contentType;
        this.filename = filename;
        // Copies the array so later writes to the caller's array do not change this upload. Null
        // data throws NullPointerException here, so the field is never null after construction.
        this.data = Arrays.copyOf(data, data.length);
    }

    /**
     * This method returns the Content-Transfer-Encoding of the file upload.
     *
     * @return This method returns the Content-Transfer-Encoding header entry
     *         in a string.
     */
    public String getContentTransferEncoding() {
        return contentTransferEncoding;
    }

    /**
     * This method returns the Content-Type of the file upload.
     *
     * @return This method returns the Content-Type header entry in a string.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * This method returns the filename of the file upload.
     *
     * @return This method returns the filename.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * This method sets the Content-Transfer-Encoding of the file upload to the
     * given encoding scheme.
     *
     * @param contentTransferEncoding This parameter describes the encoding scheme
     *                               for the file upload.
     */
    public void setContentTransferEncoding(final String contentTransferEncoding) {
        this.contentTransferEncoding = contentTransferEncoding;
    }

    /**
     * This method sets the Content-Type of the file upload to the given type.
     *
     * @param contentType The file type to set in the Content-Type entry.
     */
    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    /**
     * This method sets the filename of the file upload to the given filename
     * and extension.
     *
     * @param filename The new filename of the file upload.
     */
    public void setFilename(final String filename) {
        this.filename = filename;
    }

    /**
     * This method sets the file contents of the file upload to the given byte
     * array.
     *
     * @param data This byte array represents the new file contents.
     */
    public void setData(final byte[] data) {
        // Copies the array for the same reason as the constructor; a null argument throws
        // NullPointerException and leaves the old data in place.
        this.data = Arrays.copyOf(data, data.length);
    }

    /**
     * This method returns a copy of the file upload's file contents as a byte
     * array.
     *
     * @return This method returns a byte array representation of the file
     *         contents.
     */
    public byte[] getData() {
        // Returns a copy so callers cannot change the stored contents through the result.
        return Arrays.copyOf(data, data.length);
    }

    /**
     * This method returns a byte array representation of the file upload in the
     * typical multipart POST form. Includes file headers and file data.
     *
     * @return This method returns a byte array representation of the file
     *         upload.
     * @throws IOException Error occurred while creating byte array representation.
     */
    public byte[] getBytes() throws IOException {
        // Writes the headers that are set, in a fixed order (disposition, type, transfer
        // encoding), and then the raw data. For example, name "f", filename "a.txt", type
        // "text/plain" and data "hi" give "Content-Disposition: form-data; name=f;
        // filename=a.txt\nContent-Type: text/plain\nhi".
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // This line needs both name and filename; if either is null, no disposition line is
        // written.
        if ((filename != null) && (name != null)) {
            baos.write(("Content-Disposition: form-data; name=" + name + "; filename=" + filename
                    + "\n").getBytes(Charset.forName("UTF-8")));
        }

        // A null value leaves out its whole header line, so only headers that were set appear.
        if (contentType != null) {
            baos.write(("Content-Type: " + contentType + "\n").getBytes(Charset.forName("UTF-8")));
        }

        if (contentTransferEncoding != null) {
            baos.write(("Content-Transfer-Encoding: " + contentTransferEncoding + "\n")
                    .getBytes(Charset.forName("UTF-8")));
        }

        if (data != null) {
            baos.write(data);
        }

        return baos.toByteArray();
    }
}
