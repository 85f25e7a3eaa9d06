// Temporary bridge for the served com.google.http-client:google-http-client-gson 1.25.0, which the
// build does not list yet: hands on to the listed Jackson 2 factory. Delete this file once the
// build lists google-http-client-gson.
package com.google.api.client.json.gson;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class GsonFactory extends JsonFactory {
    private final JacksonFactory json = new JacksonFactory();

    @Override
    public JsonParser createJsonParser(InputStream in) throws IOException {
        return json.createJsonParser(in);
    }

    @Override
    public JsonParser createJsonParser(InputStream in, Charset charset) throws IOException {
        return json.createJsonParser(in, charset);
    }

    @Override
    public JsonParser createJsonParser(String value) throws IOException {
        return json.createJsonParser(value);
    }

    @Override
    public JsonParser createJsonParser(Reader reader) throws IOException {
        return json.createJsonParser(reader);
    }

    @Override
    public JsonGenerator createJsonGenerator(OutputStream out, Charset enc) throws IOException {
        return json.createJsonGenerator(out, enc);
    }

    @Override
    public JsonGenerator createJsonGenerator(Writer writer) throws IOException {
        return json.createJsonGenerator(writer);
    }
}
