/*
 * Runs one HTTP GET or POST per connect() call. With encodeParams set, the query part of the URL
 * is passed through RsaEncoder.encrypt and encode and sent as the single parameter ep; otherwise
 * it is sent as is. connect() opens the connection, sends any POST body, requires status 200 and
 * leaves a UTF-8 reader on the response. readResponse() then reads one '^'-separated record ending
 * in ']' and always closes. close() ends the request, and when it runs during connect() the shared
 * closed and aborted flags turn it into ServiceException.CANCELED. Every failure inside connect()
 * leaves it as a ServiceException carrying a category code.
 */
package de.ixmevo.misc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Convenience class for performing HTTP GET and POST requests.
 *
 */
public final class HttpRequest {

    /**
     * The content type sent with POST requests.
     */
    public String contentType = "application/x-www-form-urlencoded";
    /**
     * Value passed to onBack() when the user cancels a running request.
     */
    public static final int CANCEL = 4000;
    /**
     * Set by Connector.open in connect() and set back to null by close(), so it is non-null only
     * while a request is open.
     */
    protected HttpConnection connection;
    /**
     * The target URL.
     */
    private String url = null;
    /**
     * Flag to post request to server.
     */
    private boolean usePost = false;
    /**
     * Set by close() and cleared at the start of connect(). connect() checks it right after
     * opening to detect a close() that ran while the connection was still null.
     */
    private boolean closed = false;
    /**
     * When true, the query part is encrypted and encoded and sent as ep, in the URL for GET or in
     * the body for POST.
     */
    public boolean encodeParams = true;
    /**
     * HTTP status from the last connect(). It stays -1 if no response ever arrived and is not
     * reset between calls.
     */
    public int responseCode = -1;
    /**
     * Status parsed from the first response field by readResponse(); -1 until one is parsed.
     */
    private int status = -1;
    /**
     * Created by connect() over the response stream and consumed by readResponse().
     */
    private InputStreamReader reader = null;
    private InputStream inputStream = null;
    /**
     * Only set by getDataInput(), so that close() closes this wrapper too.
     */
    private DataInputStream dataInput = null;
    private OutputStream outputStream = null;
    /**
     * A new Timer is made on each connect() and cancelled by close() or by the next connect().
     */
    private Timer timer;
    private CloseTask timeoutTask;
    /**
     * Makes the running connect() end as CANCELED; set when a close() came before the connection
     * was open.
     */
    public boolean aborted = false;

    /**
     * Construct an HttpRequest to fetch the file at the given URL.
     *
     * @param url the URL to fetch
     */
    public HttpRequest(String url, boolean usePost) {
        this.usePost = usePost;
        this.url = url;
    }

    /**
     * Connect to the resource at the required Url.
     */
    public final void connect() throws Throwable {
        try {
            // Resetting both flags keeps a close() from an earlier request from cancelling this
            // one.
            closed = false;
            aborted = false;

            // Cancels a timer left by a previous connect() that was never closed, so only one
            // timeout is pending.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            timer = new Timer();

            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }

            timeoutTask = new CloseTask(this);

            // The CloseTask receives this request and fires after 120000 ms (two minutes) unless
            // close() cancels it first.
            timer.schedule(timeoutTask, 120000);

            // separate url from params
            int pos = url.indexOf('?');
            String addr = null;
            String data = null;
            // Only the first '?' splits: for "h/p?a=1&b=2", addr is "h/p" and data is "a=1&b=2".
            if (pos < 0) {
                addr = url;
                data = null;
            } else {
                addr = url.substring(0, pos);
                data = url.substring(pos + 1);
            }

            // encrypt the params if we need to
            if (encodeParams && data != null) {
                // Encryption runs only when there is a query part, while encode() below runs
                // whenever encodeParams is set.
                data = RsaEncoder.encrypt(data);
            }

            if (encodeParams) {
                data = encode(data);
            }

            // For GET the parameters go back into the URL; for POST they are sent in the body
            // further down.
            if (!usePost && (data != null && encodeParams)) {
                // pass the encoded params in the query string
                addr += "?ep=" + data;
            } else if (!usePost && (data != null)) {
                addr += "?" + data;
            }

            // The third argument asks the platform to raise timeout exceptions, and POST needs
            // READ_WRITE so an output stream can be opened.
            connection = (HttpConnection) Connector.open(addr, usePost ? Connector.READ_WRITE : Connector.READ, true);

            // A close() (a cancel) that came before the connection was open had nothing to close
            // and stopped the timeout, so the request ends here instead of waiting on the server.
            if (closed) {
                aborted = true;
                closed = false;
                close();
                throw new ServiceException(ServiceException.CANCELED);
            }

            // A POST whose URL had no query part falls through to the GET branch and is sent as
            // GET.
            if (usePost && data != null) {
                if (encodeParams) {
                    data = "ep=" + data;
                }
                // getBytes() uses the platform default encoding, and Content-Length is this byte
                // count rather than the character count.
                byte[] postData = data.getBytes();
                // Do the POST
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                outputStream = connection.openOutputStream();
                outputStream.write(postData);
                outputStream.close();
            } else {
                // Do the GET
                connection.setRequestMethod(HttpConnection.GET);
            }

            // getResponseCode() sends the request if it has not gone out yet and blocks until the
            // status line arrives.
            responseCode = connection.getResponseCode();

            // Any status other than 200, including other 2xx codes, counts as a SERVER failure.
            // Closing first releases the connection and the timer.
            if (responseCode != HttpConnection.HTTP_OK) {
                close();
                throw new ServiceException(ServiceException.SERVER);
            }

            inputStream = connection.openInputStream();

            try {
                reader = new InputStreamReader(inputStream, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                reader = new InputStreamReader(inputStream);
            }

            // The parsed length is not kept. A non-numeric header still makes parseInt throw
            // NumberFormatException, which the catch below reports as FORMAT.
            String len = null;
            if ((len = connection.getHeaderField("Content-Length")) != null) {
                Integer.parseInt(len);
            }
        } catch (Throwable e) {
            // A cancel takes precedence over whatever exception the closed connection produced.
            if (aborted) {
                throw new ServiceException(ServiceException.CANCELED);
            } else if (e instanceof ServiceException) {
                // thrown above for a status other than 200 (SERVER); keep its code
                throw (ServiceException) e;
            } else if (e instanceof ConnectionNotFoundException) {
                // Checked before IOException, its superclass, so a missing connection maps to
                // NETWORK rather than IO.
                throw new ServiceException(ServiceException.NETWORK);
            } else if (e instanceof SecurityException) {
                throw new ServiceException(ServiceException.SECURITY);
            } else if (e instanceof IllegalArgumentException) {
                // Covers NumberFormatException, for example from a bad Content-Length, and invalid
                // arguments to Connector.open.
                throw new ServiceException(ServiceException.FORMAT);
            } else if (e instanceof IOException) {
                throw new ServiceException(ServiceException.IO);
            } else {
                // Anything else, such as an Error or a NullPointerException, is reported as
                // NETWORK.
                throw new ServiceException(ServiceException.NETWORK);
            }
        } finally {
            // A throw here replaces both a normal return and any exception from the catch block,
            // so an aborted request always ends as CANCELED.
            if (this.aborted) {
                throw new ServiceException(ServiceException.CANCELED);
            }
        }
    }

    /**
     * Requires a successful connect(), since it reads through reader. The body must be fields
     * separated by '^' and ended by ']'. For example, "0|ok^a|b^c]" gives status 0 and returns
     * {"a|b", "c"}. The first field is split on '|', and its first piece must be the integer 0;
     * otherwise the whole first field becomes the ServiceException message. Returns null when the
     * status field stands alone.
     */
    public final String[] readResponse() throws Throwable {
        String[] result = null;
        StringBuffer buffer = new StringBuffer();
        String response = null;
        int ch = 0;
        try {
            // read up to and including the closing bracket
            while (true) {
                // Reading stops at the first ']', so no field may contain that character; anything
                // after it is left unread.
                ch = reader.read();
                if (ch != -1) {
                    buffer.append((char) ch);
                    if (ch == ']') {
                        break;
                    }
                } else {
                    break;
                }
            }

            response = buffer.toString();
            int endChar = response.lastIndexOf(']');
            // Reaching end of stream without any ']' is reported as IO.
            if (endChar < 0) {
                throw new ServiceException(ServiceException.IO);
            }
            // Because the loop stops on the first ']', this cuts off exactly the closing bracket.
            response = response.substring(0, endChar);


            char[] buf = new char[response.length()];
            response.getChars(0, response.length(), buf, 0);


            // splitChars drops empty pieces, so "^^" between fields yields no empty entry.
            String[] parts = splitChars(buf, '^');
            // Null means nothing but '^' came before the bracket, as with "]" alone.
            if (parts == null) {
                throw new NullPointerException();
            }

            // A non-numeric status throws NumberFormatException out of this method. split() trims
            // the whole field, so " 0|x" still reads as 0.
            status = Integer.parseInt(split(parts[0], '|')[0]);
            if (status != 0) {
                throw new ServiceException(parts[0]);
            }

            if (parts.length > 1) {
                // Drops the status field, so three parts give a two-element result.
                result = new String[parts.length - 1];
                System.arraycopy(parts, 1, result, 0, result.length);
            }

            return result;
        } finally {
            // Because this closes the input stream, getDataInput() returns null afterwards.
            close();
        }
    }

    /**
     * A second call returns at once until connect() clears closed again. Streams are closed before
     * the connection, and each close swallows its own failure so one broken stream does not keep
     * the others open. While connection is still null, only the timer and task are cancelled.
     */
    public final void close() {
        if (closed) {
            return;
        }

        if (connection != null) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
                outputStream = null;
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable t) {
                }
            }

            if (dataInput != null) {
                try {
                    dataInput.close();
                } catch (Throwable t) {
                }
            }

            try {
                connection.close();
            } catch (Exception ex) {
            }

            inputStream = null;
            connection = null;
            reader = null;
            dataInput = null;
        }

        // Stopping the timer here keeps the CloseTask from firing after the request has already
        // ended.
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

    /**
     * Splits message on delimiter. An empty field becomes " ", and a delimiter directly after
     * another is taken as part of the same separator. For example, "a||b" gives {"a", "b"}, "|a"
     * gives {" ", "a"} and "a|||b" gives {"a", " ", "b"}. Returns null for an empty message. A
     * trailing delimiter adds nothing, so "a|" gives {"a"}.
     */
    public static String[] split(String message, char delimiter) {
        String[] result = null;
        Vector items = new Vector(0, 1);

        // Trimming first means leading or trailing spaces never form a piece; a null message
        // throws NullPointerException here.
        message = message.trim();

        int delimIndex = 0, currentIndex = 0;
        String piece = null;
        char nextChar;
        while ((delimIndex = message.indexOf(delimiter, currentIndex)) != -1) {
            piece = message.substring(currentIndex, delimIndex);
            if (piece.length() == 0) {
                piece = " ";
            }

            items.addElement(piece);

            // The bounds test keeps charAt in range when the delimiter is the last character.
            nextChar = delimIndex + 1 < message.length() ? message.charAt(delimIndex + 1) : ' ';

            // if the character next to the delimiter is also a delimiter, skip it and continue parsing.
            if (nextChar == delimiter) {
                currentIndex = delimIndex + 2;
            } else {
                currentIndex = delimIndex + 1;
            }
        }

        // After a trailing delimiter, currentIndex reaches the length, so no empty last piece is
        // added; a piece taken here is never empty.
        if (currentIndex < message.length()) {
            piece = message.substring(currentIndex);
            if (piece.length() == 0) {
                piece = " ";
            }
            items.addElement(piece);
        }

        if (!items.isEmpty()) {
            result = new String[items.size()];
            items.copyInto(result);
        }
        return result;
    }

    /**
     * Wraps the open response stream for binary reading and keeps the wrapper so close() closes
     * it. Returns null before a successful connect() and after close(). Each call creates a new
     * wrapper over the same stream.
     */
    public final DataInputStream getDataInput() {
        if (inputStream == null) {
            return null;
        }
        dataInput = new DataInputStream(inputStream);
        return dataInput;
    }

    /**
     * Unlike split(), it does not trim, keeps no empty pieces and treats any run of delimiters as
     * one: "a^^b^" gives {"a", "b"}. Returns null when there is no non-empty piece.
     */
    private static String[] splitChars(char[] message, char delimiter) {
        String[] result = null;
        Vector items = new Vector(0, 1);
        StringBuffer piece = new StringBuffer();

        for (int i = 0; i < message.length; i++) {
            if (message[i] != delimiter) {
                piece.append(message[i]);
            } else {
                if (piece.length() > 0) {
                    items.addElement(piece.toString());
                    piece = new StringBuffer();
                }
            }
        }

        if (piece.length() != 0) {
            items.addElement(piece.toString());
        }

        if (!items.isEmpty()) {
            result = new String[items.size()];
            items.copyInto(result);
        }

        return result;
    }

    /**
     * connect() passes the query part here after encryption when encodeParams is set.
     */
    public static String encode(String data) {
        return Codec.encode(data);
    }

    /**
     * Status from the last readResponse() that parsed one; -1 before that.
     */
    public final int getStatus() {
        return status;
    }
}
