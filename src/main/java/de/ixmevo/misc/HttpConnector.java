package de.ixmevo.misc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import de.dranorex.event.EventListener;

/**
 * One request per connect/readResult pair. readResult closes the connection when it finishes.
 */
public class HttpConnector {   
  public String contentType = "application/x-www-form-urlencoded";  
  protected HttpConnection connection;  
  private String url = null;  
  private boolean usePost = false;  
  public String referrer = null;  
  private boolean closed = false;  
  public boolean sendCookies = false;  
  
  public boolean followRedirects = false;  
  public boolean encrypt = true;  
  public boolean keepAlive = false;  
  public int chunkSize = 100;  
  
   public int responseCode = -1;  
		  private int errorCode = -1;  
		  private EventListener eventListener = null;  
		  private InputStreamReader reader = null;  
		  private InputStream inputStream = null;  
		  private DataInputStream dataStream = null;  
		  private OutputStream outputStream = null;  
		  private boolean finished = false;  
		  private boolean aborted = false;  
		  private int bytesRead = 0;  
		  private int contentLength = 0;  
		  public static long lastResponseTime = 0;  
		  private int attempts = 0;  
		  private Timer timer;  
		  private ConnectionTimeoutTask timeoutTask;  
		  public boolean timedOut = false;  
		  
		  public HttpConnector(String url, boolean usePost) {  
		      this.usePost = usePost;  
		      this.url = url;  
		  }  
		  
		  /**
		   * Splits url at the first '?'. With encrypt set, the query is encrypted, passed through
		   * encode and sent as the single "ep" parameter: in the URL for GET, in the body for
		   * POST. Every failure leaves as a ServiceException: -102 timeout, -106 no connection
		   * or other, -100 security, -103 illegal argument, -101 I/O, -105 non-200 status.
		   */
		  public void connect() throws Throwable {  
		      try {  
		          closed = false;  
		          timedOut = false;  
		          errorCode = -1;  
		          attempts = 0;  
		          Client.lastTime = (new Date()).getTime();   
		          System.out.println("[HTTPConnector] Accessing Url: " + url);  
		
		          // Cancels the timer and task of an earlier connect so only one timeout is
		          // pending per connector.
		          if (timer != null) {  
		              timer.cancel();  
		              timer = null;  
		          }  
		          timer = new Timer();  
		          if (timeoutTask != null) {  
		              timeoutTask.cancel();  
		              timeoutTask = null;  
		          }  
		          timeoutTask = new ConnectionTimeoutTask(this);  
		          // 120000 ms is two minutes. close cancels it on every normal exit.
		          timer.schedule(timeoutTask, 120000);  
		          String targetUrl = null;  
		          String params = null;  
		          int idx = url.indexOf('?');  
		          if (idx < 0) {  
		              targetUrl = url;  
		              params = null;  
		          } else {  
		              targetUrl = url.substring(0, idx);  
		              params = url.substring(idx + 1);  
		          }  
		
		          String newTargetUrl = targetUrl;  
		          if (encrypt && params != null) {  
		              System.out.println("[HTTPConnector] Base64 Encoded Params: " + ParamEncryptor.base64Encode(params.getBytes()));  
		              params = ParamEncryptor.encrypt(params);  
		              System.out.println("[HTTPConnector] Encryption via Bouncy Castle Used new Target Url: " + newTargetUrl + "?" + params);  
		          }  
		          if (encrypt) {  
		              // This runs after encryption, so Base64 characters and CRLF pass through
		              // encode. It also runs when params is null.
		              params = encode(params);  
		          }  
		          if (!usePost && params != null && encrypt) {  
		              newTargetUrl += "?ep=" + params;  
		          } else if (!usePost && params != null) {  
		              newTargetUrl += "?" + params;  
		          }  
		          System.out.println("[HTTPConnector] Full processed URL for sending to the backend: " + newTargetUrl);  
		          // The third argument asks Connector.open for timeout exceptions. A POST needs
		          // READ_WRITE to open the output stream.
		          connection = (HttpConnection) Connector.open(newTargetUrl, usePost ? Connector.READ_WRITE : Connector.READ, true);  
		          if (usePost && params != null) {  
		              if (encrypt) {  
		                  params = "ep=" + params;  
		              }  
		              System.out.println("------------------->" + params);  
		              byte[] body = params.getBytes(); // the data to submit  
		              // Method and headers must be set while the connection is still in setup
		              // state, before any data is sent.
		              connection.setRequestMethod("POST"); // we are making a POST  
		              //set proper content type  
		              connection.setRequestProperty("Content-Type", contentType);  
		              connection.setRequestProperty("Content-Length", String.valueOf(body.length));  
		              System.out.println("[HTTPConnector] ContentLength: " + body.length);  
		              System.out.println("[HTTPConnector] ContentType: " + contentType);  
		              outputStream = connection.openOutputStream();  
		              outputStream.write(body); //outputStream write the Data 
		              outputStream.close();  
		          } else { //if we are not using POST, we use GET instead  
		              connection.setRequestMethod("GET"); // we are making a GET  
		          }  
		          // Sends the request and waits for the status line.
		          responseCode = connection.getResponseCode(); //the responseCode  
		          System.out.println("[HTTPConnector] HttpResponseCode: " + responseCode);  
		          lastResponseTime = System.currentTimeMillis();  
		          // Any status other than 200, including redirects, is an error here.
		          if (responseCode != HttpConnection.HTTP_OK) {  
		              // Releases the connection and timer before throwing. The closed flag makes
		              // later close calls return at once.
		              close();  
		              System.out.println("[HTTPConnector] Error in Backend HTTP Response Code: " + responseCode);  
		              throw new ServiceException(ServiceException.SERVER);  //if connection status do not equal with HTTP_ok, then generate an exception  
		          }  
		          inputStream = connection.openInputStream(); //inputStream open the connection  
		
		          try {  
		              // UTF-8 is preferred; devices without it fall back to the default encoding.
		              reader = new InputStreamReader(inputStream, "UTF-8");  //inputstreamReader reads the web response  
		          } catch (UnsupportedEncodingException uee) {  
		              System.out.println("[HTTPConnector] UnsupportedEncodingException: " + uee.toString());  
		              reader = new InputStreamReader(inputStream);  
		          }  
		          String contentLengthHeader = connection.getHeaderField("Content-Length");  
		          if (contentLengthHeader != null) {  
		              contentLength = Integer.parseInt(contentLengthHeader);  // length announced in the response header  
		          }  
		
		      } catch (Throwable t) {  
		
		          // The timeout check runs first, so any failure while timedOut is set is reported
		          // as -102. A ServiceException thrown inside the try, such as -105, keeps its
		          // code. NumberFormatException from the Content-Length header is an
		          // IllegalArgumentException and becomes -103.
		          close();  
		          if (timedOut) {  
		              System.out.println("[HTTPConnector] ConnectionTimeOut: " + t.toString());  
		              throw new ServiceException(ServiceException.CANCELED);  
		          }  
		          if (t instanceof ServiceException) {  
		              throw t;  
		          } else if (t instanceof ConnectionNotFoundException) {  
		              System.out.println("[HTTPConnector] ConnectionNotFoundException: " + t.toString());  
		              throw new ServiceException(ServiceException.NETWORK);  
		          } else if (t instanceof SecurityException) {  
		              System.out.println("[HTTPConnector] SecurityException: " + t.toString());  
		              throw new ServiceException(ServiceException.SECURITY);  
		          } else if (t instanceof IllegalArgumentException) {  
		              System.out.println("[HTTPConnector] IllegalArgumentExeception: " + t.toString());  
		              throw new ServiceException(ServiceException.FORMAT);  
		          } else if (t instanceof IOException) {  
		              System.out.println("[HTTPConnector] IOException: " + t.toString());  
		              throw new ServiceException(ServiceException.IO);  
		          } else {  
		              System.out.println("[HTTPConnector] Exception at the Encryption process: " + t.toString() + t.getMessage());  
		              throw new ServiceException(ServiceException.NETWORK);  
		          }  
		      } finally {  
		
		          // Throwing from finally replaces both a normal return and any exception from the
		          // catch above. A set timedOut therefore always ends in -102.
		          if (timedOut) {  
		              System.out.println("[HTTPConnector] ConnectionTimeOut:");  
		              throw new ServiceException(ServiceException.CANCELED);   
		          }  
		      }  
		
		  }  
		  
		  /**
		   * Reads up to the first ']' and splits the rest on '^'. Record 0 is "code|message".
		   * Every failure here is swallowed, then decided as follows: no parsed result throws
		   * -100, and a nonzero code returns null with the code left in getErrorCode(). Before
		   * connect succeeds, reader is null and this ends in -100.
		   */
		  public String[] readResult() throws Throwable {  
		      String[] result = null;  
		      StringBuffer sb = new StringBuffer();  
		      String response = "";  
		      char[] chars;  
		      int ch = 0;  
		      // failures while reading are swallowed; the outcome is decided from the parsed result below  
		      try {  
		          try {  
		              while ((ch = reader.read()) != -1) {  //read characters up to the end marker  
		                  sb.append((char) ch);  
		                  // Reading stops at the first ']'. Any later bytes stay unread and are
		                  // dropped when close runs.
		                  if (ch == ']') {  
		                      break;  
		                  }  
		              }  
		              response = sb.toString();  
		              System.out.println("[HTTPConnector] Result from Backend: " + response);  
		              if (response.length() <= 0) {  
		                  System.out.println("[HTTPConnector] No Results from Backend!");  
		              }  
		              int endIndex = response.lastIndexOf(']');  
		              if (endIndex < 0) {  
		                  System.out.println("[HTTPConnector] Can't find EOF Indicator, try to reload the complete stream..." + response);  
		                  throw new ServiceException(ServiceException.IO);  
		              }  
		             response = response.substring(0, response.lastIndexOf(']'));  
		              chars = new char[response.length()];  
		              response.getChars(0, response.length(), chars, 0);   
		              // The char[] split drops empty records, so "0|ok^^a" yields {"0|ok","a"}.
		              result = split(chars, '^');  
		
		              try {  
		                  // For example, "0|ok" gives {"0","ok"}, while "0" alone gives {"0"} and
		                  // an empty message.
		                  String statusFields[] = split(result[0], '|');  //the first record holds the error code and an optional message  
		                  errorCode = Integer.parseInt(statusFields[0]);  
		                  if (errorCode != 0) { //a non-zero code is an error reported by the backend  
		                      throw new ServiceException(errorCode);  
		                  } else {  
		                      System.out.println("[HTTPConnector] Errorcode from Backend: " + errorCode + " with Message:" + (statusFields.length > 1 ? statusFields[1] : ""));  
		                  }  
		              } catch (Throwable e) {  
		
		                  // The code is not a number, so errorCode keeps the -1 set by connect.
		                  // This exception is also swallowed by the outer catch.
		                  if (e instanceof NumberFormatException) { //the error code is not a number  
		                      System.out.println("[HTTPConnector] Error while checking the Errorcode: ");  
		                      throw new ServiceException(-127);  
		                  } else {  
		                      throw e;  
		                  }  
		              }  
		          } catch (Exception e) {  
		              e.printStackTrace();  
		              throw e;  
		          }  
		      } catch (Throwable t) {  
		      }  
		      close(); //close the connection  
		
		      //without errors, return the records after the status record  
		      if ((result != null) && (result.length > 1) && (errorCode == 0)) {  
		          // For example, "0|ok^a^b]" returns {"a","b"}. Both "0|ok]" and "5|x^a]" return
		          // null; the latter leaves getErrorCode() at 5.
		          String[] records = new String[result.length - 1];  
		          System.arraycopy(result, 1, records, 0, records.length);  
		          return records;  
		      } else if (result == null) {  
		          //nothing could be parsed  
		          throw new ServiceException(-100);  
		      } else {  
		          return null;  
		      }  
		  }  
		  
		  /**
		   * Runs only once per connect, since connect resets closed to false. Streams are closed
		   * before the connection, and close errors are ignored.
		   */
		  public void close() {  
		
		      // Prevent multiple entries  
		      if (closed) {  
		          return;  
		      }  
		      finished = true;  
		      aborted = true;  
		      if (connection != null) {  
		          if (outputStream != null) {  
		              try {  
		                  outputStream.close();  
		              } catch (IOException io) {  
		              }  
		              outputStream = null;  
		          }  
		
		          if (reader != null) {  
		              try {  
		                  reader.close();  
		              } catch (Exception e) {  
		              }  
		          }  
		          if (inputStream != null) {  
		              try {  
		                  inputStream.close();  
		              } catch (Throwable t) {  
		              }  
		          }  
		          if (dataStream != null) {  
		              try {  
		                  dataStream.close();  
		              } catch (Throwable t) {  
		              }  
		          }  
		          try {  
		              connection.close();  
		          } catch (Exception e) {  
		          }  
		          inputStream = null;  
		          connection = null;  
		
		          dataStream = null;  
		          reader = null;  
		      }  
		      if (timer != null) {  
		          timer.cancel();  
		          timer = null;  
		      }  
		      if (timeoutTask != null) {  
		          timeoutTask.cancel();  
		          timeoutTask = null;  
		      }  
		      closed = true;  
		  }  
		
		  public void setReferrer(String referrer) {  
		      this.referrer = referrer;  
		  }  
		
		  /**
		   * Empty fields become " ", and exactly two adjacent separators count as one. For
		   * example, "a||b" gives {"a","b"}, "a|||b" gives {"a"," ","b"}, "|a" gives {" ","a"} and
		   * "a|" gives {"a"}.
		   */
		  public static String[] split(String str, char c) {  
		
		      String array[] = null;  
		      Vector vec = new Vector(0, 1);  
		      str.trim();  
		      int next = 0;  
		      int cur = 0;  
		      String sub = "";  
		
		      while ((next = str.indexOf(c, cur)) != -1) {  
		          sub = str.substring(cur, next);  
		
		          if (sub.length() == 0) {  
		              sub = " ";  
		          }  
		          vec.addElement(sub);  
		
		          // a doubled separator is skipped as one  
		          if (next + 1 >= str.length() || str.charAt(next + 1) != c) {  
		              cur = next + 1;  
		          } else {  
		              cur = next + 2;  
		          }  
		      }  
		      if (cur < str.length()) {  
		          sub = str.substring(cur);  
		          if (sub.length() == 0)  
		              sub = " ";  
		          vec.addElement(sub);  
		      }  
		
		      if (!vec.isEmpty()) {  
		          array = new String[vec.size()];  
		          vec.copyInto(array);  
		      }  
		
		      for (int i = 0; i < array.length; i++) {  
		          System.out.println(i + "-------------------------------------->" + array[i]);  
		
		      }  
		      return array;  
		  }  
		
		  
		  
		  /**
		   * Each call wraps the same stream in a new DataInputStream and replaces the one close
		   * will close. Returns null before a successful connect or after close.
		   */
		  public DataInputStream getDataInputStream() {  
		      if (inputStream == null)   
		          return null;  
		      dataStream = new DataInputStream(inputStream);  
		      return dataStream;  
		  }  
		
		  /**
		   * Leading, trailing and repeated separators produce no entries. Input with no
		   * non-separator text, such as "^^", returns null.
		   */
		  public static String[] split(char[] chars, char c) {  
		      String array[] = null;  
		      StringBuffer piece = null;  
		      Vector vec = new Vector(0, 1);  
		      piece = new StringBuffer();  
		      for (int i = 0; i < chars.length; i++) {  
		
		          if (chars[i] != c) {  
		              piece.append(chars[i]);  
		          } else {  
		              if (piece.length() > 0) {  
		                  vec.addElement(piece.toString());  
		                  piece = new StringBuffer();  
		              }  
		          }  
		      }  
		
		      if (piece.length() != 0) {  
		          vec.addElement(piece.toString());  
		      }  
		
		      if (!vec.isEmpty()) {  
		          array = new String[vec.size()];  
		          vec.copyInto(array);  
		      }  
		      return array;  
		  }  
		
		  
		  
		  public static String encode(String text) {  
		      return Codec.encode(text);  
		  }  
		
		  public void setEventListener(EventListener eventHandler) {  
		      this.eventListener = eventHandler;  
		  }  
		
		  public int getErrorCode() {  
		      return errorCode;  
		  }  
	}
