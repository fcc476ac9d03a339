/*
 * Converts Sentry events, sessions and envelopes to and from text; events and sessions are read
 * from a Reader, envelopes from an InputStream, and a plain map serializes straight to a String.
 */
package io.sentry;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

public interface ISerializer {

  SentryEvent deserializeEvent(Reader eventReader);

  Session deserializeSession(Reader sessionReader);

  SentryEnvelope deserializeEnvelope(InputStream inputStream);

  void serialize(SentryEvent event, Writer writer) throws IOException;

  void serialize(Session session, Writer writer) throws IOException;

  void serialize(SentryEnvelope sentryEnvelope, Writer writer) throws Exception;

  String serialize(Map<String, Object> data) throws Exception;
}
