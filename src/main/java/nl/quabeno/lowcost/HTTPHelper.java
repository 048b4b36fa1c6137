package nl.quabeno.lowcost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Helper methods for HTTP GET requests.
 */
public final class HTTPHelper
{
    /**
     * Helper function converting an InputStream (usually a
     * HttpURLConnectionInputStream) to a String using a StringWriter.
     * 
     * @param inputStream InputStream to be converted
     * @param encoding The encoding of the stream
     * @return The string representation of the input stream
     * @throws IOException
     */
    public static String streamToString(final InputStream inputStream, String encoding) throws IOException
    {
        // If the inputstream is not empty
        if (inputStream != null)
        {
            // Create a new writer
            Writer writer = new StringWriter();

            // Construct a new char array of size 1024
            char[] buffer = new char[1024];
            try
            {
                // Construct a new reader out of the inputstream
                Reader reader = null;

                // Try reading with given charset
                try
                {
                    // If the charset name is null or unsupported, the constructor throws and the
                    // catch falls back to ISO-8859-1.
                    reader = new BufferedReader(new InputStreamReader(inputStream, encoding), 1024);
                }

                // In case of failure, read in ISO Encoding
                catch (Exception e)
                {
                    encoding = "ISO-8859-1";
                    reader = new BufferedReader(new InputStreamReader(inputStream, encoding), 1024);
                }

                // Read out of the reader into the input buffer
                int readChars = 0;
                while ((readChars = reader.read(buffer)) != -1)
                {
                    // Add the chars to the writer, till everything is read
                    writer.write(buffer, 0, readChars);
                }
            }

            // Finally close anyway
            finally
            {
                // The stream is closed even if reading fails. The exception still reaches the
                // caller.
                inputStream.close();
            }

            // Give back the string
            return writer.toString();
        }

        // If inputstream = null, bye
        return "";
    }

    /**
     * Returns the response body stream, gunzipped if the server compressed it, or null on 404 or
     * any error. The caller must close it.
     */
    public static InputStream HttpGetStream(String url)
    {
        try
        {
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // Compression is only requested. The stream is wrapped only when the response header
            // confirms gzip.
            c.addRequestProperty("Accept-encoding", "gzip");

            // Check result
            int rspCode = c.getResponseCode();

            switch (rspCode)
            {
                case HttpURLConnection.HTTP_OK:
                    // Get input stream
                    InputStream i = c.getInputStream();

                    // Unpack gzip-encoded content
                    String contentEncoding = c.getHeaderField("Content-encoding");
                    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
                        i = new GZIPInputStream(i);

                    return i;

                case HttpURLConnection.HTTP_NOT_FOUND:
                    break;

                default:
                    // Any status other than 200 or 404 is routed to the catch below, so callers
                    // see null for it too.
                    throw new Exception();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the body as a string, or null on 404 or any error.
     */
    public static String HTTPGet(String url)
    {
        try
        {
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.addRequestProperty("Accept-encoding", "gzip");

            // Check result
            int rspCode = c.getResponseCode();

            switch (rspCode)
            {
                case HttpURLConnection.HTTP_OK:
                    // Get input stream
                    InputStream i = c.getInputStream();

                    // Unpack gzip-encoded content
                    String contentEncoding = c.getHeaderField("Content-encoding");
                    // A null stream gives "" from streamToString, while request failures give
                    // null.
                    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
                        i = new GZIPInputStream(i);

                    // Return string with the returned query, read as UTF-8 text
                    return streamToString(i, "UTF-8");

                case HttpURLConnection.HTTP_NOT_FOUND:
                    break;

                default:
                    throw new Exception();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
