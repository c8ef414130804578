/*
 * Runs HTTPClient against a LoopbackServer that answers with a fixed raw response. The cases cover
 * Content-Length bodies, chunked bodies with extensions and trailers, a body that ends at
 * connection close, lower-case header names, and cookies kept per host. The server records each
 * request in requests, and the tests read those to check the request line and the Cookie header
 * the client sent. HTTPCookie.parse, QueryParser.parse and the multipart file check are called
 * directly, without a server. The network tests carry a 5000 ms timeout so that a client still
 * waiting for body bytes fails instead of hanging.
 */
package com.sollevik.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.junit.Test;

import testsupport.LoopbackServer;

public class HTTPClientTest {

    private static LoopbackServer reply(final String response) throws IOException {
        // The connection stays open, as a keep-alive server leaves it: the client must stop
        // at the end of the body by itself.
        return new LoopbackServer(new LoopbackServer.Handler() {
            public boolean respond(String head, OutputStream out) throws IOException {
                // ISO-8859-1 maps each char to one byte, so the response goes out byte for byte as
                // written.
                out.write(response.getBytes("ISO-8859-1"));
                return false;
            }
        });
    }

    @Test(timeout = 5000)
    public void readsContentLengthBodyAndKeepsCookies() throws Exception {
        try (LoopbackServer server = reply("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nSet-Cookie: sid=abc; Path=/\r\n\r\nhello")) {
            HTTPClient client = new HTTPClient();
            HTTPRequest req = new HTTPRequest(server.url("/app/detail.do"));
            // The space in the value must reach the query string as a plus, as the request line
            // check below shows.
            req.addParameter("packageName", "a b");
            HTTPResponse res = client.send(req);
            assertEquals(200, res.getCode());
            assertEquals("hello", res.getContentString("UTF-8"));
            assertTrue(server.requests.get(0).startsWith("GET /app/detail.do?packageName=a+b HTTP/1.1\r\n"));

            // The second request to the same host must carry the sid cookie set by the first
            // reply.
            client.send(new HTTPRequest(server.url("/next")));
            assertTrue(server.requests.get(1).contains("\r\nCookie: sid=abc\r\n"));
        }
    }

    @Test(timeout = 5000)
    public void sendsCookiesOnlyToTheHostThatSetThem() throws Exception {
        try (LoopbackServer server = reply("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nSet-Cookie: sid=abc; Path=/\r\n\r\nok")) {
            HTTPClient client = new HTTPClient();
            client.send(new HTTPRequest(server.url("/login")));
            client.send(new HTTPRequest(server.url("/other").replace("127.0.0.1", "localhost")));
            assertFalse(server.requests.get(1).contains("sid=abc"));
        }
    }

    @Test(timeout = 5000)
    public void readsLowerCaseHeaderNames() throws Exception {
        try (LoopbackServer server = reply("HTTP/1.1 200 OK\r\ncontent-length: 5\r\nset-cookie: sid=abc\r\n\r\nhello");
                LoopbackServer chunked = reply("HTTP/1.1 200 OK\r\ntransfer-encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n")) {
            HTTPClient client = new HTTPClient();
            HTTPResponse res = client.send(new HTTPRequest(server.url("/a")));
            assertEquals("hello", res.getContentString("UTF-8"));
            // getHeader must find the header under its usual capitalisation even though the server
            // sent it in lower case.
            assertEquals("5", res.getHeader("Content-Length"));
            assertEquals("abc", client.getCookie("sid").getValue());
            // The lower-case transfer-encoding header must still switch the client to chunk
            // decoding.
            assertEquals("hello", client.send(new HTTPRequest(chunked.url("/b"))).getContentString("UTF-8"));
        }
    }

    @Test(timeout = 5000)
    public void readsBodyUpToTheConnectionClose() throws Exception {
        try (LoopbackServer server = new LoopbackServer(new LoopbackServer.Handler() {
            public boolean respond(String head, OutputStream out) throws IOException {
                out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nhello".getBytes("ISO-8859-1"));
                // Returning true, unlike the other handlers, ends the connection after the reply;
                // with neither a length nor chunking, the HTTP/1.0 body runs up to that close.
                return true;
            }
        })) {
            assertEquals("hello", new HTTPClient().send(new HTTPRequest(server.url("/plain"))).getContentString("UTF-8"));
        }
    }

    @Test(expected = RuntimeException.class)
    public void refusesAnUploadFileThatCannotBeRead() {
        // The file does not exist, so addMultipart must throw a RuntimeException at once, before
        // any request is sent.
        new HTTPRequest("http://127.0.0.1/upload").addMultipart("file", new File("target/no-such-upload.bin"));
    }

    @Test
    public void parsesEveryCookieAttribute() {
        HTTPCookie cookie = HTTPCookie.parse("sid=abc; Path=/; Domain=store.example; Expires=Sun, 09-Jun-2030 12:00:00 GMT; Secure; HttpOnly");
        // The Expires value is read as GMT and converted to epoch milliseconds, and the valueless
        // Secure attribute must still be recognised.
        assertEquals(1907236800000L, cookie.getExpires().getTime());
        assertTrue(cookie.isSecure());
    }

    @Test
    public void keepsAQueryNameWithoutValueApartFromTheNextPair() {
        // flag has no equals sign, so it maps to an empty string and b=1 stays a separate pair;
        // the expected string also fixes the order of the pairs.
        assertEquals("{flag=, b=1}", QueryParser.parse("flag&b=1", Charset.forName("UTF-8")).toString());
    }

    @Test(timeout = 5000)
    public void decodesChunkedBodyUpToTheLastChunk() throws Exception {
        // Chunks of 5 and 7 bytes join to "hello, world": the ;ext=1 extension is skipped, the 0
        // chunk ends the body and the trailer after it is not part of the content.
        try (LoopbackServer server = reply("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5;ext=1\r\nhello\r\n7\r\n, world\r\n0\r\nX-Trailer: t\r\n\r\n")) {
            HTTPResponse res = new HTTPClient().send(new HTTPRequest(server.url("/chunked")));
            assertEquals("hello, world", res.getContentString("UTF-8"));
        }
    }
}
