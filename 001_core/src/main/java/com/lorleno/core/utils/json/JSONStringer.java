package com.lorleno.core.utils.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * JSONStringer or JSONWriter to make JSON text.
 *
 * Use a JSONWriter to build a JSON text
 *
 */
public class JSONStringer extends JSONWriter {
    public JSONStringer()  {
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONStringer instance. It will return null if there was a problem in the
     * construction of the JSON text (such as the calls to array were not
     * properly balanced with calls to endArray).
     * @return The JSON text.
     */
    public String toString() {
        return this.mode == 'd' ? this.writer.toString() : null;
    }


}
