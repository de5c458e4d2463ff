/*
 * Runs a comet connection over HTTP long polling: outgoing messages collect in a
 * LockedOutputStream buffer and go out as the body of a held client poll request. A poll (flush)
 * request reaching pushData goes to scheduleTask, which wraps it in an fLongPollTask and puts it
 * on one of two shared fLongPollDriverFlusher threads: the active queue with the short completion
 * wait when data is pending, or the idle queue with the long idle wait. When a task's deadline
 * passes, or a write pulls it forward, flushIO calls sendBuffer, which closes the JSON array or
 * JSONP call, may gzip it, and writes headers and body to that request. Requests that are not
 * polls get an immediate empty response.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fServerHTTPDriver;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fByteArrayOutputStream;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fAsciiEncoder;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class fLongPollDriver extends fBaseCometDriver
{
  private static final byte[] startPackingLP = "LPReadyStateCB([".getBytes();
  /**
   * The Date value is built once, when the class loads, so every response using these header bytes
   * carries that same date.
   */
  private static final byte[] sHTTP11HeaderClose = ("HTTP/1.1 200 OK\r\nDate: " + new Date() + "\r\n" + fBaseHTTPDriver.sMyServerString + "Cache-Control: no-store,no-cache\r\nConnection: close\r\n").getBytes();
  private static final byte[] sHTTP10Header = ("HTTP/1.0 200 OK\r\nDate: " + new Date() + "\r\n" + fBaseHTTPDriver.sMyServerString + "Cache-Control: no-store,no-cache\r\n").getBytes();
  private static final byte[] sGZipped = "Content-Encoding: gzip\r\n".getBytes();
  private static final byte[] sContentLength = "Content-Length: ".getBytes();
  private static final byte[] sContentType = "Content-Type: application/javascript\r\n".getBytes();
  private static final byte[] sEnd = "\r\n".getBytes();
  private static final byte[] sJSOrigin = "Access-Control-Allow-Origin: ".getBytes();
  private static final byte[] sJSOriginCredentials = "Access-Control-Allow-Credentials: true\r\n".getBytes();

  /**
   * Milliseconds a poll request is held with no data before it gets an empty reply; also doubled
   * to set the lower driver's socket timeout.
   */
  private long myIdleWait = 60 * 1000;
  /**
   * Milliseconds a poll is held after data arrives, so several writes close together share one
   * response.
   */
  private long myCompletionWait = 50;

  private final fConnectionDetails ret;
  private final boolean isJsonPStream;
  private boolean isFirstFlush;
  private long myLastFlushPacket;
  private final LockedOutputStream lockedOutputStream;
  /**
   * Starts true, but the LockedOutputStream constructor (run in this class's constructor) sets it
   * to false; generateHeader sets it back to true once a closing response header has been written.
   */
  private boolean isClosing = true;

  /**
   * Both queues are static, so every long-poll connection in the process shares these two flusher
   * threads.
   */
  private static final fLongPollDriverFlusher myIdleQueue = new fLongPollDriverFlusher();
  private static final fLongPollDriverFlusher myActiveQueue = new fLongPollDriverFlusher();

  public fLongPollDriver(fHTTPDriver clientDriver, fLoginContext ctx, fSubject subject, fHTTPHeader clientPipeHeader, fServerHTTPDriver base)
  {
    super(clientDriver, ctx, subject, clientPipeHeader, base);
    ret = clientDriver.getLowerDriver().getConnectionDetails();
    // The cast happens before the multiply, so with the default 60000 ms the socket timeout is
    // 120000 ms, twice the idle wait.
    clientDriver.getLowerDriver().setTimeout((int) myIdleWait * 2);
    isJsonPStream = clientPipeHeader.isLongPollJsonP();
    isFirstFlush = true;
    if (clientDriver.isSecure())
    {
      this.setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.lps);
    }
    else
    {
      this.setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.lp);
    }
    myLastFlushPacket = 0;
    lockedOutputStream = new LockedOutputStream();
    setOutputStream(lockedOutputStream);
  }

  @Override
  public void close() throws IOException
  {
    if (isClosed() == false)
    {
      this.getOutputStream().close();
      super.close();
    }
  }

  public boolean supportAsyncReading()
  {
    return true;
  }

  public boolean supportAsyncWriting()
  {
    return false;
  }

  public com.zalvavio.foundation.drivers.fConnectionDetails getConnectionDetails()
  {
    return new com.zalvavio.foundation.drivers.fConnectionDetails(fConnectionDetails.PROTOCOL_IDENTIFIER.lp, ret.getHost(), ret.getPort(), ret.getFile());
  }

  public int getTimeout()
  {
    return 10;
  }

  @Override
  public void registerListener(fAsyncReadListener listener) throws Exception
  {
    // If data was buffered before any listener existed, the listener is told at once so that data
    // is not missed.
    super.registerListener(listener);
    if (getInputStream().available() != 0)
    {
      myListener.dataReady();
    }
  }

  @Override
  public boolean pushData(InputStream inr, fHTTPDriver reqDriver, fHTTPHeader reqHeader) throws IOException
  {
    boolean isFlush = reqHeader.isLongPollFlush();

    if (!isFlush)
    {
      // Send requests must arrive in rising comet request numbers; one numbered below the expected
      // value fails the connection, except before any number has been recorded (expected value 0).
      if (reqHeader.cometRequestNumber() < myNextRequestNumber && myNextRequestNumber != 0)
      {
        throw new IOException("Received old javascript request, closing connection.");
      }
      myNextRequestNumber = reqHeader.cometRequestNumber() + 1;
    }

    // Non-GET requests carry a body, which must be read fully before its offset and length are
    // passed on.
    if (reqHeader.isGet() == false)
    {
      reqHeader.loadRemaining(inr);
    }

    if (reqHeader.ContentLength() > 0)
    {
      pushData(reqHeader.getBuffer(),
          reqHeader.getParametersStartIndex(),
          reqHeader.getParametersEndIndex() - reqHeader.getParametersStartIndex(),
          reqHeader.getEndoOfHeaderLocation(),
          reqHeader.ContentLength());
    }
    else
    {
      // With no body, the body offset is -1 and the length 0.
      pushData(reqHeader.getBuffer(),
          reqHeader.getParametersStartIndex(),
          reqHeader.getParametersEndIndex() - reqHeader.getParametersStartIndex(),
          -1, 0);
    }

    // A poll request is not answered here; it is held until its task runs. Other requests are
    // answered now, with a zero-length JSONP header or plain OK headers, and release the request
    // driver.
    if (isFlush)
    {
      lockedOutputStream.scheduleTask(reqDriver, reqHeader);
    }
    else
    {
      if (isJsonPStream)
      {
        OutputStream os = reqDriver.getOutputStream();
        generateHeader(os, 0, false, reqHeader, false);
        os.flush();
      }
      else
      {
        reqHeader.setCorsSupport(this.corsSupport);
        reqDriver.sendOKHeaders(reqHeader, reqHeader.isCometCloseRequest());
        reqDriver.deallocate();
      }
    }

    // Always returns false.
    return false;
  }

  /**
   * Does nothing, so LockedOutputStream.flush cannot refresh the last-write time; only a response
   * actually sent through flushIO does, which is what the 90000-tick check in flush measures
   * against.
   */
  @Override
  public void setLastWrite()
  {
  }

  public void setIdleWait(long idleWait)
  {
    myIdleWait = idleWait;
  }

  public void setCompletionWait(long completionWait)
  {
    myCompletionWait = completionWait;
  }

  void flushIO(fHTTPDriver reqDriver, fHTTPHeader reqHeader) throws IOException
  {
    try
    {
      reqDriver.getLowerDriver().setTimeout((int) myIdleWait * 2);
      // The test reduces to: no response has gone out yet and the buffer is empty. In that case
      // the poll is put back (the first-flush flag is already spent, so onto the idle queue)
      // instead of sending an empty packet. myTask is cleared first so scheduleTask does not run
      // this same task again and re-enter flushIO.
      if (lockedOutputStream.isFirstFlushInt && (lockedOutputStream.myOs.size() > 0 && lockedOutputStream.isFirstFlushInt) == false)
      {
        lockedOutputStream.myTask = null;
        lockedOutputStream.scheduleTask(reqDriver, reqHeader);
        return;
      }
      lockedOutputStream.sendBuffer(reqDriver, reqHeader);
      // Records the time of the real send; the flush check in LockedOutputStream compares against
      // it.
      super.setLastWrite();
    }
    catch (Exception e)
    {
      // Any failure while sending ends the connection; close is guarded against re-entry in
      // LockedOutputStream.close.
      try
      {
        close();
      }
      catch (IOException e1)
      {
      }
    }
  }

  /**
   * Buffers all outgoing bytes and moves the pending poll task between the idle and active queues
   * as data shows up. Each public method locks on this stream, so writers, flushers and close see
   * a consistent task and buffer.
   */
  public class LockedOutputStream extends fStreamWrapperInterface
  {
    /**
     * True while the task, if any, is in the idle queue or there is no task yet.
     */
    private boolean isIdle;
    /**
     * Set by flushImmediately so the next flush with data sends at once instead of after the
     * completion wait.
     */
    private boolean responseQueued;
    private fLongPollTask myTask;
    private final fByteArrayOutputStream myOs;
    private boolean isFirstFlushInt = true;;
    private boolean isCloseStarted = false;

    LockedOutputStream()
    {
      super(new fByteArrayOutputStream(sPipedBufferSize));
      myOs = (fByteArrayOutputStream) myOutputStream;
      isIdle = true;
      isClosing = false;
      myTask = null;
      this.responseQueued = false;
    }

    public synchronized void write(byte[] b) throws IOException
    {
      if (isClosed)
      {
        throw new IOException("Connection closed");
      }
      myOutputStream.write(b);
      bytesSent += b.length;

    }

    public synchronized void write(int b) throws IOException
    {
      if (isClosed)
      {
        throw new IOException("Connection closed");
      }

      myOutputStream.write(b);
      bytesSent += 1;
    }

    public synchronized void write(byte[] buffer, int offset, int length) throws IOException
    {
      if (isClosed)
      {
        throw new IOException("Connection closed");
      }
      myOutputStream.write(buffer, offset, length);
      bytesSent += length;
    }

    public synchronized void flush() throws IOException
    {
      if (isClosed)
      {
        throw new IOException("Connection closed");
      }
      myOutputStream.flush();
      // Only a non-empty buffer moves the task. An idle task leaves the idle queue and enters the
      // active queue with a deadline of now if an immediate flush was asked for, else now plus the
      // completion wait (50 ms by default); a task already active only moves to now on an
      // immediate request.
      if (myOs.size() != 0)
      {
        if (myTask != null)
        {
          if (isIdle)
          {
            isIdle = false;
            myIdleQueue.del(myTask);
            if (myActiveQueue.contains(myTask) == false)
            {
              if (responseQueued)
              {
                myTask.setTimeout(System.currentTimeMillis());
                responseQueued = false;
              }
              else
              {
                myTask.setTimeout(System.currentTimeMillis() + myCompletionWait);
              }
              myActiveQueue.add(myTask);
            }
            else
            {
              myTask.setTimeout(System.currentTimeMillis());
              responseQueued = false;
            }
          }
          else
          {
            if (responseQueued)
            {
              myTask.setTimeout(System.currentTimeMillis());
              responseQueued = false;
            }
          }
        }
        notifyAll();
      }
      // Fails the write when more than 90000 ticks have passed since the last response was
      // actually sent, that is, when no poll request has collected data in that time.
      if (fLongPollDriver.this.getLastWrite() + 90000 < fTimer.getTicks())
      {
        throw new IOException("Connection timed out");
      }
      fLongPollDriver.this.setLastWrite();
    }

    public synchronized void markStartOfMessage() throws IOException
    {
      if (isClosed)
      {
        throw new IOException("Stream Closed, Unable to write");
      }
      // The packet opener is written only for the first message of each response; later messages
      // only add a separator.
      if (isQueued)
      {
        writeArraySeparator();
      }
      else
      {
        isQueued = true;
        markStartPacket();
        writeArraySeparator();
      }
    }

    private void markStartPacket() throws IOException
    {
      if (isClosed)
      {
        throw new IOException("Stream Closed, Unable to write");
      }
      if (isJsonPStream())
      {
        myOutputStream.write(startPackingLP);
        bytesSent += startPackingLP.length;
      }
      else
      {
        writeArrayStart();
      }
      // Writes a leading object into the array holding the packet counter, which goes up by one
      // for each packet started.
      myOutputStream.write(fStringByteConverter.convert("{\"d\":[" + 7 + "," + (myLastFlushPacket++) + "]}"));
    }

    public synchronized void flushImmediately()
    {
      responseQueued = true;
    }

    public synchronized void close() throws IOException
    {
      // Guards against re-entry: running the task below can fail in flushIO, which calls close
      // again.
      if (isCloseStarted)
      {
        return;
      }
      isCloseStarted = true;
      isIdle = true;
      isClosing = true;
      // The held poll request is taken off both queues and answered at once with whatever is
      // buffered; a failure there is only logged at debug level.
      if (myTask != null)
      {
        myIdleQueue.del(myTask);
        myActiveQueue.del(myTask);
        try
        {
          myTask.run();
        }
        catch (Throwable t)
        {
          fConstants.logger.debug(t);
        }
      }
      super.close();
      notifyAll();
    }

    synchronized void scheduleTask(fHTTPDriver reqDriver, fHTTPHeader reqHeader)
    {
      // A newer poll replaces an older one: the older task is taken off the queues and run now, so
      // that request is answered before the new one is held.
      if (myTask != null)
      {
        myActiveQueue.del(myTask);
        myIdleQueue.del(myTask);
        myTask.run();
      }
      myTask = new fLongPollTask(fLongPollDriver.this, reqDriver, reqHeader);
      // The first poll of the connection, or any poll with data waiting, uses the short completion
      // wait; otherwise the request is held for the idle wait and then answered even if empty.
      if ((isFirstFlush | (myOs.size() != 0)))
      {
        isFirstFlush = false;
        myTask.setTimeout(System.currentTimeMillis() + myCompletionWait);
        myActiveQueue.add(myTask);
      }
      else
      {
        myTask.setTimeout(System.currentTimeMillis() + myIdleWait);
        myIdleQueue.add(myTask);
      }
      // Keeps the request driver in use while the task is queued; fLongPollTask.run deallocates it
      // after sending.
      reqDriver.allocate();
    }

    synchronized void sendBuffer(fHTTPDriver reqDriver, fHTTPHeader reqHeader) throws IOException
    {
      myTask = null;
      isIdle = true;
      // If nothing was written since the last send, the opener is still written, so every response
      // is a complete packet.
      if (isQueued == false)
      {
        markStartPacket();
      }
      isQueued = false;
      if (isJsonPStream)
      {
        myOutputStream.write("]);".getBytes());
        bytesSent += 3;
      }
      else
      {
        myOutputStream.write("]".getBytes());
        bytesSent += 1;
      }

      byte[] data = myOs.toByteArray();
      boolean gzip = false;
      if (((fHTTPConfig) myBase.getConfig()).getEnableGZIP())
      {
        // Compresses only when gzip is enabled and the body is larger than the configured minimum;
        // the uncompressed array is released to the memory manager before being replaced.
        if (data.length > ((fHTTPConfig) myBase.getConfig()).getMinimumBytesBeforeGZIP())
        {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          GZIPOutputStream zip = new GZIPOutputStream(bos);
          zip.write(data);
          zip.flush();
          zip.finish();
          fMemoryManager.getInstance().release(data);
          data = bos.toByteArray();
          gzip = true;
        }
      }
      if (isFirstFlushInt)
      {
        isFirstFlushInt = false;
      }

      OutputStream os = reqDriver.getOutputStream();
      // The Content-Length is the final size, compressed or not, because the headers are written
      // after compression.
      generateHeader(os, data.length, gzip, reqHeader, true);
      os.write(data);
      os.flush();
      // Resetting after the send starts the next packet from an empty buffer.
      myOs.reset();
      fMemoryManager.getInstance().release(data);
    }
  }

  private void generateHeader(OutputStream os, int contentLength, boolean isGzip, fHTTPHeader reqHeader, boolean isContentTypePer) throws IOException
  {
    // An HTTP/1.1 response uses the fHTTP11Driver OK headers only while the connection is not
    // closing and the request reports a comet close request; otherwise it uses the Connection:
    // close header, and the connection stays closing from then on.
    if (reqHeader.getVersion() == HttpHeaderDefinitions.HttpVersion.version_1_1)
    {
      if (isClosing == false && reqHeader.isCometCloseRequest())
      {
        os.write(fHTTP11Driver.sOKHeaders);
      }
      else
      {
        isClosing = true;
        os.write(sHTTP11HeaderClose);
      }
    }
    else
    {
      os.write(sHTTP10Header);
    }

    // HTTP/1.1 always gets a Content-Length, which is 0 for the empty JSONP reply; HTTP/1.0 gets
    // one only for a non-empty body.
    if ((contentLength > 0) || (reqHeader.getVersion() == HttpHeaderDefinitions.HttpVersion.version_1_1))
    {
      os.write(sContentLength);
      os.write(fAsciiEncoder.encodeInt(contentLength));
      os.write(sEnd);
      if (isJsonPStream && isContentTypePer)
      {
        os.write(sContentType);
      }
    }
    if (corsSupport)
    {
      writeOrigin(os, reqHeader);
    }
    if (isGzip)
    {
      os.write(sGZipped);
    }
    // Extra headers from the header factory, chosen by the request's user agent, are added when
    // the factory holds any.
    if (myBase.getHeaderFactory().getSize() > 0)
    {
      String headers = myBase.getHeaderFactory().getHeaders(reqHeader.UserAgent());
      if (headers != null)
      {
        os.write(headers.getBytes());
      }
    }
    os.write(sEnd);
  }

  private void writeOrigin(OutputStream os, fHTTPHeader reqHeader) throws IOException
  {
    // The Origin value is read straight from the request buffer by its start and end indexes; -1
    // means the request had no Origin header.
    int originStart = reqHeader.getOriginStartIndex();
    if (originStart > -1)
    {
      String originOnRequest = fStringByteConverter.convert(reqHeader.getBuffer(), originStart, reqHeader.getOriginEndIndex() - originStart);
      if (hasMatchingOrigin(originOnRequest, os))
      {
        // The credentials header is added only after an allow-origin header was written for a
        // matching origin.
        if (((fHTTPConfig) myBase.getConfig()).isAllowCrossOriginCredentials())
        {
          os.write(sJSOriginCredentials);
        }
      }
      else
      {
        if (fConnectionDetails.sEnableConnectionDebug)
        {
          log("[CORS] CORS Connection " + originOnRequest + " reject as did not match " + ((fHTTPConfig) myBase.getConfig()).getAllowedOrigins());
        }
      }
    }
    else
    {
      if (fConnectionDetails.sEnableConnectionDebug)
      {
        log("[CORS] CORS Connection reject as did not match as there is no Origin present on header. ");
      }
    }
  }

  private boolean hasMatchingOrigin(String nameString, OutputStream os) throws IOException
  {
    String[] allowedOrigins = ((fHTTPConfig) myBase.getConfig()).getAllowedOriginsAsArray();
    
    // Allowing all origins answers with "*" whatever the request sent; with no allowed list and no
    // allow-all, nothing matches.
    if(((fHTTPConfig) myBase.getConfig()).isAllowedAllOrigins())
    {
      if (os != null)
      {
        os.write(sJSOrigin);
        os.write("*".getBytes());
        os.write(sEnd);
      }
      return true;
    }
    else if (allowedOrigins == null)
    {
      return false;
    }
    else
    {
      return matchOrigin(allowedOrigins ,nameString , os);
    }
  }

  /**
   * The request origin is split on spaces and each part is checked against each allowed origin;
   * the first exact match is echoed back in the allow-origin header. A null output stream checks
   * without writing.
   */
  private boolean matchOrigin(String[] allowedOrigins , String nameString , OutputStream os) throws IOException
  {
    for(String allowedOrigin : allowedOrigins)
    {
      for(String allowedOriginOnRequests : nameString.split(" "))
      {
        if (allowedOrigin.equals(allowedOriginOnRequests))
        {
          if (os != null)
          {
            os.write(sJSOrigin);
            os.write(allowedOriginOnRequests.getBytes());
            os.write(sEnd);
          }
          return true;
        }
      }
    }
  
    return false;
  }

  public boolean isJsonPStream()
  {
    return isJsonPStream;
  }

}
