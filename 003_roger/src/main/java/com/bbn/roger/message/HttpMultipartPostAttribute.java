package com.bbn.roger.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Represents a part in a multipart HTTP POST request corresponding to a plain form attribute
 * (a name and a text value).
 *
 */
public class HttpMultipartPostAttribute extends HttpMultipartPostEntry {
    /**
     * This field holds the attribute's value.
     */
    private final String value;

    /**
     * Builds an attribute entry.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute.
     */
    public HttpMultipartPostAttribute(final String name, final String value) {
        super(name);
        this.value = value;
    }

    /**
     * Returns the value of the attribute.
     *
     * @return The attribute's value.
     */
    public String getValue() {
        return value;
    }

    /**
     * This method returns a byte array representation of the attribute in the typical multipart
     * POST form, in the same layout as HttpMultipartPostFileUpload: the header line, then the value.
     *
     * @return This method returns a byte array representation of the attribute.
     * @throws IOException Error occurred while creating byte array representation.
     */
    public byte[] getBytes() throws IOException {
        // For example, name "user" and value "bob" give "Content-Disposition: form-data;
        // name=user\nbob".
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // A null name leaves out the disposition line.
        if (name != null) {
            baos.write(("Content-Disposition: form-data; name=" + name + "\n")
                    .getBytes(Charset.forName("UTF-8")));
        }

        if (value != null) {
            baos.write(value.getBytes(Charset.forName("UTF-8")));
        }

        return baos.toByteArray();
    }
}
