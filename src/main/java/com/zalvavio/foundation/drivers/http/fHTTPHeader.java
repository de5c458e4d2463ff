package com.zalvavio.foundation.drivers.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * One HTTP request header as the HTTP server drivers receive it. The bytes are kept in a buffer
 * (which may also hold the start of the body after the header, between getEndoOfHeaderLocation
 * and getEndOfBuffer), and the parts the drivers need are parsed out:
 * <ul>
 * <li>the request line: method, HTTP version, and the query string of the URI (the
 * "parameters", which the comet and long poll drivers pass on as data);</li>
 * <li>Connection-Type: CONNECT or REQUEST for native clients, JC or JR for javascript clients;
 * the session cookie follows a ':' ("REQUEST:nirvana_12=xyz"), or comes in a Cookie header
 * ("nirvana_..." token);</li>
 * <li>Content-Length, User-Agent, Transfer-Encoding: chunked, X-Forwarded-For, Origin, and the
 * WebSocket upgrade headers (Upgrade, Sec-WebSocket-Version, Sec-WebSocket-Key);</li>
 * <li>for javascript clients the header UM-Comet, a comma separated list of chunked, sse,
 * longpoll, flush (a long poll that waits for data), jsonp and close, and UM-Request, the number
 * of the request in the session.</li>
 * </ul>
 */
public class fHTTPHeader
{
  public static final String HEADER_COMET = "UM-Comet";
  public static final String HEADER_REQUEST_NUMBER = "UM-Request";

  private static final int sInitialSize = 2048;
  private static final int sMaxHeaderSize = 64 * 1024;
  private static final int sMaxBodySize = 20 * 1024 * 1024;

  private byte[] myBuffer = new byte[sInitialSize];
  private int myEndOfBuffer = 0;
  private int myEndOfHeader = -1;

  private HttpHeaderDefinitions.RequestMethods myMethod = HttpHeaderDefinitions.RequestMethods.unknown;
  private HttpHeaderDefinitions.HttpVersion myVersion = HttpHeaderDefinitions.HttpVersion.unknown;
  private HttpHeaderDefinitions.ConnectionType myConnectionType = HttpHeaderDefinitions.ConnectionType.unknown;
  private final Hashtable<String, String> myHeaders = new Hashtable<String, String>();
  private byte[] myCookie;
  private int myContentLength;
  private String myUserAgent;
  private String myClientHost;
  private boolean isChunkedInput;
  private boolean isWebSocket;
  private boolean isCometChunking;
  private boolean isCometSSE;
  private boolean isLongPoll;
  private boolean isLongPollFlush;
  private boolean isLongPollJsonP;
  private boolean isCometClose;
  private boolean isCorsSupport;
  private int myRequestNumber;
  private int myWSVersion = -1;
  private int myWSKeyStart = -1;
  private int myWSKeyEnd = -1;
  private int myOriginStart = -1;
  private int myOriginEnd = -1;
  private int myParametersStart = -1;
  private int myParametersEnd = -1;

  /**
   * Reads the header from the stream, one byte at a time so that nothing of the body is taken,
   * and parses it.
   */
  public void readHeader(InputStream in) throws IOException
  {
    while (!processBufferFull())
    {
      if (myEndOfBuffer == myBuffer.length)
        growBuffer();
      int read = in.read(myBuffer, myEndOfBuffer, 1);
      if (read < 0)
        throw new EOFException("Connection closed before the end of the HTTP header");
      myEndOfBuffer += read;
    }
  }

  /**
   * Looks for the end of the header in the bytes held; if it is there the header is parsed and
   * true returned.
   */
  public boolean processBufferFull()
  {
    if (myEndOfHeader != -1)
      return true;
    for (int i = 3; i < myEndOfBuffer; i++)
    {
      if (myBuffer[i] == '\n' && myBuffer[i - 1] == '\r' && myBuffer[i - 2] == '\n' && myBuffer[i - 3] == '\r')
      {
        parse(i + 1);
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the rest of the body (Content-Length bytes after the header) into the buffer. A body
   * larger than sMaxBodySize is refused before anything of it is read.
   */
  public void loadRemaining(InputStream in) throws IOException
  {
    if (myContentLength > sMaxBodySize)
      throw new IOException("HTTP body larger than " + sMaxBodySize + " bytes");
    int needed = myEndOfHeader + myContentLength;
    while (myBuffer.length < needed)
      growBuffer();
    while (myEndOfBuffer < needed)
    {
      int read = in.read(myBuffer, myEndOfBuffer, needed - myEndOfBuffer);
      if (read < 0)
        throw new EOFException("Connection closed before the end of the HTTP body");
      myEndOfBuffer += read;
    }
  }

  public void growBuffer() throws IOException
  {
    if (myBuffer.length >= sMaxHeaderSize && myEndOfHeader == -1)
      throw new IOException("HTTP header larger than " + sMaxHeaderSize + " bytes");
    byte[] bigger = new byte[myBuffer.length * 2];
    System.arraycopy(myBuffer, 0, bigger, 0, myEndOfBuffer);
    myBuffer = bigger;
  }

  private void parse(int end)
  {
    myEndOfHeader = end;
    String text = new String(myBuffer, 0, end, StandardCharsets.ISO_8859_1);
    int lineEnd = text.indexOf("\r\n");
    parseRequestLine(text.substring(0, lineEnd));
    int pos = lineEnd + 2;
    while (pos < end - 2)
    {
      lineEnd = text.indexOf("\r\n", pos);
      int colon = text.indexOf(':', pos);
      if (colon > 0 && colon < lineEnd)
      {
        int valueStart = colon + 1;
        while (valueStart < lineEnd && text.charAt(valueStart) == ' ')
          valueStart++;
        int valueEnd = lineEnd;
        while (valueEnd > valueStart && text.charAt(valueEnd - 1) == ' ')
          valueEnd--;
        parseField(text.substring(pos, colon).trim(), text.substring(valueStart, valueEnd), valueStart, valueEnd);
      }
      pos = lineEnd + 2;
    }
  }

  private void parseRequestLine(String line)
  {
    int first = line.indexOf(' ');
    int last = line.lastIndexOf(' ');
    if (first < 0)
      return;
    String method = line.substring(0, first);
    for (HttpHeaderDefinitions.RequestMethods m : HttpHeaderDefinitions.RequestMethods.values())
    {
      if (m.toString().equalsIgnoreCase(method))
        myMethod = m;
    }
    if (last > first)
    {
      String version = line.substring(last + 1);
      if (version.equals(HttpHeaderDefinitions.HTTP_VERSION_BASE + HttpHeaderDefinitions.HttpVersion.version_1_1))
        myVersion = HttpHeaderDefinitions.HttpVersion.version_1_1;
      else if (version.equals(HttpHeaderDefinitions.HTTP_VERSION_BASE + HttpHeaderDefinitions.HttpVersion.version_1_0))
        myVersion = HttpHeaderDefinitions.HttpVersion.version_1_0;
      int query = line.indexOf('?', first);
      if (query > 0 && query < last)
      {
        myParametersStart = query + 1;
        myParametersEnd = last;
      }
      myHeaders.put("URI", line.substring(first + 1, last));
    }
  }

  private void parseField(String name, String value, int valueStart, int valueEnd)
  {
    myHeaders.put(name, value);
    if (name.equalsIgnoreCase(HttpHeaderDefinitions.HEADER_UM_CONNECTION_TYPE))
    {
      int colon = value.indexOf(':');
      String type = colon < 0 ? value : value.substring(0, colon);
      for (HttpHeaderDefinitions.ConnectionType t : HttpHeaderDefinitions.ConnectionType.values())
      {
        if (t.toString().equalsIgnoreCase(type.trim()))
          myConnectionType = t;
      }
      if (colon >= 0 && colon + 1 < value.length())
        myCookie = value.substring(colon + 1).trim().getBytes(StandardCharsets.ISO_8859_1);
    }
    else if (name.equalsIgnoreCase("Cookie"))
    {
      for (String cookie : value.split(";"))
      {
        cookie = cookie.trim();
        if (myCookie == null && cookie.startsWith(HttpHeaderDefinitions.HEADER_UM_COOKIE))
          myCookie = cookie.getBytes(StandardCharsets.ISO_8859_1);
      }
    }
    else if (name.equalsIgnoreCase(HttpHeaderDefinitions.HEADER_CONTENT_LENGTH))
    {
      myContentLength = Integer.parseInt(value.trim());
    }
    else if (name.equalsIgnoreCase(HttpHeaderDefinitions.HEADER_USER_AGENT))
    {
      myUserAgent = value;
    }
    else if (name.equalsIgnoreCase(HttpHeaderDefinitions.HEADER_TRANSFER_ENCODING))
    {
      isChunkedInput = value.toLowerCase().contains("chunked");
    }
    else if (name.equalsIgnoreCase(HttpHeaderDefinitions.HEADER_X_FORWARDED_FOR))
    {
      myClientHost = value.split(",")[0].trim();
    }
    else if (name.equalsIgnoreCase(HttpHeaderDefinitions.HEADER_UPGRADE))
    {
      isWebSocket = value.equalsIgnoreCase("websocket");
    }
    else if (name.equalsIgnoreCase(HttpHeaderDefinitions.HEADER_WEBSOCKET_VERSION))
    {
      myWSVersion = Integer.parseInt(value.trim());
    }
    else if (name.equalsIgnoreCase(HttpHeaderDefinitions.HEADER_WEBSOCKET_KEY))
    {
      myWSKeyStart = valueStart;
      myWSKeyEnd = valueEnd;
    }
    else if (name.equalsIgnoreCase(HttpHeaderDefinitions.HEADER_ORIGIN))
    {
      myOriginStart = valueStart;
      myOriginEnd = valueEnd;
      isCorsSupport = true;
    }
    else if (name.equalsIgnoreCase(HEADER_COMET))
    {
      for (String flag : value.split(","))
      {
        flag = flag.trim();
        isCometChunking |= flag.equalsIgnoreCase("chunked");
        isCometSSE |= flag.equalsIgnoreCase("sse");
        isLongPoll |= flag.equalsIgnoreCase("longpoll");
        isLongPollFlush |= flag.equalsIgnoreCase("flush");
        isLongPollJsonP |= flag.equalsIgnoreCase("jsonp");
        isCometClose |= flag.equalsIgnoreCase("close");
      }
    }
    else if (name.equalsIgnoreCase(HEADER_REQUEST_NUMBER))
    {
      myRequestNumber = Integer.parseInt(value.trim());
    }
  }

  public byte[] getBuffer()
  {
    return myBuffer;
  }

  public int getEndOfBuffer()
  {
    return myEndOfBuffer;
  }

  public void setEndOfBuffer(int end)
  {
    myEndOfBuffer = end;
  }

  /**
   * Index of the first byte after the header, or -1 while the header is incomplete.
   */
  public int getEndoOfHeaderLocation()
  {
    return myEndOfHeader;
  }

  public HttpHeaderDefinitions.HttpVersion getVersion()
  {
    return myVersion;
  }

  public void setVersion(HttpHeaderDefinitions.HttpVersion version)
  {
    myVersion = version;
  }

  public HttpHeaderDefinitions.ConnectionType getConnectionType()
  {
    return myConnectionType;
  }

  public boolean isGet()
  {
    return myMethod == HttpHeaderDefinitions.RequestMethods.get;
  }

  public boolean isNativeNirvana()
  {
    return myConnectionType == HttpHeaderDefinitions.ConnectionType.connect || myConnectionType == HttpHeaderDefinitions.ConnectionType.request;
  }

  public boolean isJavascript()
  {
    return myConnectionType == HttpHeaderDefinitions.ConnectionType.connectJS || myConnectionType == HttpHeaderDefinitions.ConnectionType.requestJS;
  }

  /**
   * A javascript client in a page that reads the script stream (not chunked, SSE or long poll):
   * it gets its cookie and padding in the body.
   */
  public boolean isWebBasedClient()
  {
    return isJavascript() && !isCometChunking && !isCometSSE && !isLongPoll;
  }

  public boolean isFirefox()
  {
    return myUserAgent != null && myUserAgent.contains("Firefox");
  }

  public boolean hasCookie()
  {
    return myCookie != null;
  }

  public byte[] getCookie()
  {
    return myCookie;
  }

  public void setCookie(byte[] cookie)
  {
    myCookie = cookie;
  }

  /**
   * The key of the session the cookie names: a hash of the cookie bytes, or 0 without a cookie.
   */
  public long getLongCookie()
  {
    if (myCookie == null)
      return 0L;
    long hash = 1125899906842597L;
    for (byte b : myCookie)
      hash = 31 * hash + b;
    return hash == 0L ? 1L : hash;
  }

  public int ContentLength()
  {
    return myContentLength;
  }

  public String UserAgent()
  {
    return myUserAgent;
  }

  /**
   * The client named by X-Forwarded-For, or null when the request was not forwarded.
   */
  public String ClientHostName()
  {
    return myClientHost;
  }

  public boolean isForwarded()
  {
    return myClientHost != null;
  }

  public boolean isChunkedInput()
  {
    return isChunkedInput;
  }

  public boolean isWebSocket()
  {
    return isWebSocket;
  }

  public int getWSVersion()
  {
    return myWSVersion;
  }

  public int getWSSecKeyStart()
  {
    return myWSKeyStart;
  }

  public int getWsSecKeyEnd()
  {
    return myWSKeyEnd;
  }

  public int getOriginStartIndex()
  {
    return myOriginStart;
  }

  public int getOriginEndIndex()
  {
    return myOriginEnd;
  }

  public int getParametersStartIndex()
  {
    return myParametersStart;
  }

  public int getParametersEndIndex()
  {
    return myParametersEnd;
  }

  public boolean isCometChunking()
  {
    return isCometChunking;
  }

  public void setCometChunking(boolean chunking)
  {
    isCometChunking = chunking;
  }

  public boolean isCometSSE()
  {
    return isCometSSE;
  }

  public boolean isCometCloseRequest()
  {
    return isCometClose;
  }

  public boolean isLongPoll()
  {
    return isLongPoll;
  }

  public boolean isLongPollFlush()
  {
    return isLongPollFlush;
  }

  public boolean isLongPollJsonP()
  {
    return isLongPollJsonP;
  }

  public int cometRequestNumber()
  {
    return myRequestNumber;
  }

  public boolean isCORSSupport()
  {
    return isCorsSupport;
  }

  public void setCorsSupport(boolean cors)
  {
    isCorsSupport = cors;
  }

  /**
   * The header fields by name, with the request URI under "URI".
   */
  public Hashtable<String, String> getHeaderMapWithBuffer()
  {
    return myHeaders;
  }

  public String toString()
  {
    return new String(myBuffer, 0, myEndOfHeader == -1 ? myEndOfBuffer : myEndOfHeader, StandardCharsets.ISO_8859_1);
  }
}
