/*
 * Tests for fHTTPHeader feed it raw request headers in two ways: through readHeader on a stream,
 * or by filling its buffer directly and then calling setEndOfBuffer and processBufferFull. They
 * check the parsed connection type and version, the cookie and its long form, the comet flags, the
 * query and origin index ranges and the forwarded client. They also check how the body is handled:
 * readHeader must stop at the blank line, a stream that ends inside the header must fail, and a
 * declared body over the limit must be refused.
 */
package com.zalvavio.foundation.drivers.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The HTTP server drivers route each request by what fHTTPHeader parses: the connection type, the
 * session cookie (its long form keys the session table), the body length and the query string
 * that comet and long poll pass on as data.
 */
public class fHTTPHeaderTest
{
  /**
   * Decodes the half-open range [start, end) of the header buffer as ISO-8859-1, one char per
   * byte, so that the index pairs the getters return can be compared as strings.
   */
  private static String text(fHTTPHeader header, int start, int end)
  {
    return new String(header.getBuffer(), start, end - start, StandardCharsets.ISO_8859_1);
  }

  @Test
  public void nativeRequestLeavesTheBodyInTheStream() throws IOException
  {
    ByteArrayInputStream in = new ByteArrayInputStream(
        "POST /um HTTP/1.0\r\nConnection-Type: REQUEST:nirvana_12=abc\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.US_ASCII));
    fHTTPHeader request = new fHTTPHeader();
    request.readHeader(in);
    assertEquals(HttpHeaderDefinitions.ConnectionType.request, request.getConnectionType());
    assertEquals(HttpHeaderDefinitions.HttpVersion.version_1_0, request.getVersion());
    assertTrue(request.isNativeNirvana());
    assertFalse(request.isJavascript());
    assertEquals(5, request.ContentLength());
    // Five bytes left in the stream are exactly "hello", so readHeader consumed the header through
    // the blank line and no further.
    assertEquals(5, in.available());

    // the connect that issued the cookie keys the session with the same long value
    fHTTPHeader connect = new fHTTPHeader();
    connect.readHeader(new ByteArrayInputStream("GET /um HTTP/1.0\r\nConnection-Type: CONNECT\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
    assertFalse(connect.hasCookie());
    // With no cookie the long form is 0, so the check at the end also shows that a parsed cookie
    // does not collapse to that empty value.
    assertEquals(0L, connect.getLongCookie());
    // These are the bytes the request carried after "REQUEST:" in its Connection-Type line, so
    // equal long values prove that form is read as the cookie.
    connect.setCookie("nirvana_12=abc".getBytes(StandardCharsets.US_ASCII));
    assertEquals(connect.getLongCookie(), request.getLongCookie());
    assertNotEquals(0L, request.getLongCookie());
  }

  @Test
  public void headerArrivingInPiecesIsParsedOnceComplete() throws IOException
  {
    byte[] bytes = ("GET /s?seq=4&d=x HTTP/1.1\r\nconnection-type: JR\r\nCookie: a=1; nirvana_7=js; b=2\r\n"
        + "UM-Comet: longpoll, flush\r\nUM-Request: 9\r\nOrigin: http://app.example\r\nX-Forwarded-For: client.example, proxy\r\n\r\n")
        .getBytes(StandardCharsets.US_ASCII);
    fHTTPHeader header = new fHTTPHeader();
    // The split falls inside the header, so the first processBufferFull finds no blank line and
    // returns false. The second call, after the end mark moves to the full length, returns true.
    int half = bytes.length / 2;
    System.arraycopy(bytes, 0, header.getBuffer(), 0, half);
    header.setEndOfBuffer(half);
    assertFalse(header.processBufferFull());
    System.arraycopy(bytes, half, header.getBuffer(), half, bytes.length - half);
    header.setEndOfBuffer(bytes.length);
    assertTrue(header.processBufferFull());

    // The header ends at the final "\r\n\r\n", which is the last byte here because no body
    // follows.
    assertEquals(bytes.length, header.getEndoOfHeaderLocation());
    assertEquals(HttpHeaderDefinitions.ConnectionType.requestJS, header.getConnectionType());
    assertTrue(header.isGet());
    // Only the nirvana_ entry is taken from the Cookie line, while a=1 and b=2 are passed over.
    assertArrayEquals("nirvana_7=js".getBytes(StandardCharsets.US_ASCII), header.getCookie());
    assertTrue(header.isLongPoll() && header.isLongPollFlush());
    assertFalse(header.isCometChunking());
    assertEquals(9, header.cometRequestNumber());
    assertEquals("seq=4&d=x", text(header, header.getParametersStartIndex(), header.getParametersEndIndex()));
    assertEquals("http://app.example", text(header, header.getOriginStartIndex(), header.getOriginEndIndex()));
    assertTrue(header.isCORSSupport());
    assertEquals("client.example", header.ClientHostName());
    assertTrue(header.isForwarded());
  }

  @Test(expected = IOException.class)
  public void connectionClosedInsideTheHeaderFails() throws IOException
  {
    // The stream ends before any blank line, so readHeader must throw rather than return a partial
    // header.
    new fHTTPHeader().readHeader(new ByteArrayInputStream("GET / HTTP/1.1\r\nHost: x\r\n".getBytes(StandardCharsets.US_ASCII)));
  }

  @Test
  public void bodyOverTheLimitIsRefusedBeforeItIsRead() throws IOException
  {
    fHTTPHeader header = new fHTTPHeader();
    header.readHeader(new ByteArrayInputStream(
        "POST /s?seq=1 HTTP/1.1\r\nConnection-Type: JR\r\nContent-Length: 50000000\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
    // Any read from this stream fails the test, so loadRemaining must refuse the 50000000-byte
    // Content-Length from the header alone.
    InputStream body = new InputStream()
    {
      public int read()
      {
        throw new AssertionError("body read although it is over the limit");
      }
    };
    try
    {
      header.loadRemaining(body);
      fail("body over the limit was accepted");
    }
    catch (IOException expected)
    {
      // The buffer was not grown to the declared body length before the refusal.
      assertTrue(header.getBuffer().length < 50000000);
    }
  }
}
