/*
 * Sends one HTTP request per call over a new plain or TLS socket and parses the reply into an
 * HTTPResponse. send builds the whole header block as text: request line, Host, User-Agent, the
 * caller's headers, a Cookie line from stored cookies that match the host, Referer and
 * Content-Length. It writes that block and the body, then hands the socket to recv. recv reads
 * header lines with readLine, stores Set-Cookie values in the shared cookie map, and reads the
 * body by Content-Length, by chunked encoding or to end of stream. The cookie map and referer
 * carry over between calls, so each request reuses state left by earlier responses.
 */
package com.sollevik.http;

import com.sollevik.util.ChunkedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * http客户端
 */
public class HTTPClient implements HTTP{
	
	/**
	 * Milliseconds; passed to socket.connect, while the read timeout becomes the socket's
	 * SO_TIMEOUT.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 5 * 1000;	//默认连接超时
	public static final int DEFAULT_READ_TIMEOUT = 10 * 1000;	//默认读取超时
	public static final String USER_AGENT = "sollevik/1.0";
	public static final Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * Applied to every new socket; the setters return this so calls can be chained.
	 */
	private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
	private int readTimeout = DEFAULT_READ_TIMEOUT;

	/**
	 * Keyed by cookie name, so a later cookie with the same name replaces an earlier one even if
	 * its domain differs; insertion order sets the order in the Cookie header.
	 */
	private Map<String,HTTPCookie> cookies = new LinkedHashMap<String,HTTPCookie>();
	
	/**
	 * Sent as the Referer header of the next request and set to the URL after each send that does
	 * not throw.
	 */
	private String referer = null;
	
	/**
	 * Stays null until set or until the first https request, which caches the JVM default factory
	 * here.
	 */
	private SSLSocketFactory sslsf = null;
	
	/**
	 * Resets only session state; timeouts and the SSL factory are kept.
	 */
	public void clear(){
		cookies.clear();
		referer = null;
	}
	
	public void setSSLSocketFactory(SSLSocketFactory sslsf) {
		this.sslsf = sslsf;
	}

	/**
	 * 发送请求
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public HTTPResponse send(HTTPRequest req) throws Exception {
		// Non-dynamic, so the body is read fully and the socket is closed before returning.
		return send(req,false);
	}
	
	/**
	 * 发送请求
	 * @param req
	 * @param dynamic
	 * @return
	 * @throws Exception
	 */
	public HTTPResponse send(HTTPRequest req,boolean dynamic) throws Exception {
		URL url = req.url;
		String host = url.getHost();
		int port;
		if(url.getPort() == -1){
			port = url.getDefaultPort();
		}else{
			port = url.getPort();
		}
		
		byte[] content = req.getContent();
		
		// 构造协议头
		StringBuilder buf = new StringBuilder();
		buf.append(req.getMethod() + " " + req.getRequestURI() + " " + req.getVersion() + "\r\n");
		// A caller-supplied Host header overrides the URL host; the loop below skips Host entries
		// so only one Host line is sent.
		String hostHeader = req.getHeader("Host"); 
		if (hostHeader != null && !hostHeader.isEmpty()) {
			buf.append("Host: " + hostHeader + "\r\n");
		} else {
			buf.append("Host: " + host + "\r\n");
		}
		buf.append("User-Agent: " + USER_AGENT + "\r\n");
		if(req.getHeaderMap().size() > 0){
			Set<Map.Entry<String, List<String>>> entrySet = req.getHeaderMap().entrySet();
			for (Iterator<Entry<String, List<String>>> iterator = entrySet.iterator(); iterator.hasNext();) {
				Entry<String, List<String>> entry = iterator.next();
				String key = entry.getKey();
				if(key.equalsIgnoreCase("Host"))
					continue;
				List<String> values = entry.getValue();
				for (String value : values) {
					// One header line per value, so a name with two values appears on two lines.
					buf.append(key + ":" + " " + value);
					// 额外处理content-type
					if("Content-Type".equalsIgnoreCase(key) && value!=null
							&& value.startsWith("multipart/form-data")){
						buf.append("; boundary=" + req.boundary);
					}
					buf.append("\r\n");
				}
			}
		}
		// The Cookie line is always written, so it stays as "Cookie: " with nothing after it when
		// no stored cookie matches.
		buf.append("Cookie: ");
		boolean isFirstCookie = true;
		for (Iterator<HTTPCookie> iterator = cookies.values().iterator(); iterator.hasNext();) {
			HTTPCookie cookie = iterator.next();
			// Matched against the URL host, not against an overriding Host header.
			if(!cookie.matchesHost(host))
				continue;
			if(isFirstCookie){
				buf.append(cookie.getName() + "=" + cookie.getValue());
				isFirstCookie = false;
			}else{
				// Pairs are joined with ";" and no space, e.g. "a=1;b=2".
				buf.append(";" + cookie.getName() + "=" + cookie.getValue());
			}
			
		}
		buf.append("\r\n");
		if(referer != null){
			buf.append("Referer: " + referer + "\r\n");
		}
		// Content-Length is always sent, including "0" for requests without a body when
		// getContentLength returns 0.
		buf.append("Content-Length: " + req.getContentLength() + "\r\n");
		buf.append("\r\n");
		byte[] header = buf.toString().getBytes(CHARSET);
		
		HTTPResponse res = null;
		Socket socket = null;
		try{
			SocketAddress sa = new InetSocketAddress(host, port);
			
			// Endpoint identification "HTTPS" makes the TLS handshake check that the server
			// certificate matches the host name.
			if ("https".equalsIgnoreCase(url.getProtocol())) {// 判断是否为https
				if(sslsf == null){
					sslsf = (SSLSocketFactory) SSLSocketFactory.getDefault();
				}
				// Created unconnected so the same connect call and timeout below serve both plain
				// and TLS sockets.
				SSLSocket sslSocket = (SSLSocket) sslsf.createSocket();
				SSLParameters sslParams = sslSocket.getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(sslParams);
				socket = sslSocket;
			}else{
				socket = new Socket();
			}
			
			socket.setReuseAddress(true);
			socket.setTcpNoDelay(true);
			socket.setKeepAlive(false);
			// Each blocking read waits at most readTimeout ms before throwing
			// SocketTimeoutException.
			socket.setSoTimeout(readTimeout);
			
			try{
				socket.connect(sa, connectTimeout);
			}catch(SocketTimeoutException e0){
				throw new Exception("connect to ["+host+":"+port+"] failed!",e0);
			}

			OutputStream os = socket.getOutputStream();
			os.write(header);
			if(content != null){
				os.write(content);
			}
			os.flush();
			
			// When no response is needed the request is only written and null is returned.
			if(req.isNeedResponse()){
				InputStream is = socket.getInputStream();
				// HEAD replies may carry a Content-Length with no body, so reading one would block
				// until the read timeout.
				res = recv(socket,is,host,dynamic,req.isHeaderOnly()||"HEAD".equals(req.getMethod()));
			}
		}catch(Exception e){
			throw e;
		}finally{
			// non-dynamic end
			if(socket != null && !dynamic){
				socket.close();
			}
		}
		referer = url.toString();
		
		return res;
	}
	
	/**
	 * 接收数据
	 * @param socket
	 * @param is
	 * @param host
	 * @param dynamic
	 * @param headerOnly
	 * @return
	 * @throws Exception
	 */
	private HTTPResponse recv(Socket socket,InputStream is,String host,boolean dynamic,boolean headerOnly) throws Exception{
		// Reads header lines up to the first empty line, collecting status, headers and cookies,
		// then reads or hands over the body.
		HTTPResponse res = new HTTPResponse();
		// 读取头部
		String line;
		boolean firstLine = true;
		// -1 means no Content-Length header was seen.
		int clength = -1;
		boolean chunked = false;
		do{
			// readLine returns an empty string both at the blank line that ends the header and at
			// end of stream, so either one ends the loop.
			line = readLine(is,HEADER_CHARSET);
			if(!line.isEmpty()){
				if(firstLine){
					// At most three parts, so a reason phrase with spaces survives, e.g. "HTTP/1.1
					// 404 Not Found" gives "HTTP/1.1", "404", "Not Found".
					String[] parts = line.trim().split(" ", 3);
					res.version = parts[0]; 
					if(parts.length > 1){
						res.code = Integer.parseInt(parts[1].trim());
					}
					if(parts.length > 2){
						res.message = parts[2];
					}
					firstLine = false;
				}else{
					// Splits at the first colon only, so values containing colons such as URLs
					// stay whole; a line without a colon makes substring throw.
					int index = line.indexOf(":");
					String key = line.substring(0, index);
					String value = line.substring(index + 1).trim();
					res.addHeader(key, value);
					if(key.equalsIgnoreCase("Content-Length")){
						clength = Integer.parseInt(value);
					}
					if(key.equalsIgnoreCase("Transfer-Encoding") && value.equalsIgnoreCase("chunked")){
						chunked = true;
					}
					if(key.equalsIgnoreCase("Set-Cookie")){
						HTTPCookie cookie = HTTPCookie.parse(value);
						if(cookie != null){
							// A cookie without a Domain gets the request host, so matchesHost
							// later sends it to that host and its subdomains.
							if(cookie.getDomain() == null || cookie.getDomain().isEmpty()){
								cookie.setDomain(host);
							}
							cookies.put(cookie.getName(), cookie);
						}
					}
				}
			}
		}while(line != null && !line.isEmpty());
		
		// Returns before any body read, leaving body bytes unread on the socket.
		if(headerOnly)
			return res;
		
		// 既无长度也无分块时内容读到连接关闭为止(204、304没有内容)
		if(clength != -1 || chunked || (res.code != 204 && res.code != 304)){
			if(dynamic){
				// The response receives the socket and a stream to read later; chunked bodies get
				// a ChunkedInputStream built by newSynchronized.
				res.setContent(socket, chunked?ChunkedInputStream.newSynchronized(is):is,clength);
			}else{
				byte[] bytes;
				// Chunked encoding is checked first, so it wins over a Content-Length sent in the
				// same response.
				if(chunked){
					bytes = readBytes(new ChunkedInputStream(is));
				}else if(clength == -1){
					// Without a length the body runs until the server closes the stream, or until
					// the read timeout throws.
					bytes = readBytes(is);
				}else{
					bytes = readBytes(is, clength);
				}
				res.setContent(bytes);
			}
		}
		
		return res;
	}
	
	/**
	 * 读字节数组
	 * @param is
	 * @return
	 * @throws Exception
	 */
	private static byte[] readBytes(InputStream is) throws Exception{
		// Reads in 8 KB blocks until read returns -1.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len;
		byte[] buf = new byte[8192];
		while((len = is.read(buf)) != -1){
			bos.write(buf, 0, len);
		}
		bos.close();
		return bos.toByteArray();
	}
	
	/**
	 * 读字节数组
	 * @param is
	 * @param length
	 * @return
	 * @throws IOException
	 */
	private static byte[] readBytes(InputStream is,int length) throws IOException{
		// Negative lengths are rejected, which includes a parsed Content-Length below zero.
		if(length < 0){
			throw new IOException("invalid Content-Length: " + length);
		}
		// Caps the initial buffer at 8192 so a large declared length does not allocate up front.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[8192];
		int len;
		int l = length;
		// Each read asks for at most the remaining count, e.g. length 10000 reads 8192 then 1808;
		// an early end of stream returns fewer bytes without error.
		while(l > 0 && (len = is.read(buf,0,Math.min(buf.length,l))) != -1){
			bos.write(buf, 0, len);
			l -= len;
		}
		return bos.toByteArray();
	}
	
	/**
	 * 读取一行
	 * @param is
	 * @return
	 */
	public String readLine(InputStream is,Charset charset) throws Exception{
		// Collects raw bytes and decodes them once the line ends, so multi-byte characters are not
		// split.
		int capacity = 64;
		byte[] arr = new byte[capacity];
		int i = 0;
		int ch;
		while(true){
			ch = is.read();
			if(ch == -1){
				// At end of stream a partial line is returned as read, including any trailing
				// '\r'; nothing read gives "".
				return i > 0 ? new String(arr,0,i,charset) : new String();
			}
			// Only CR followed by LF ends a line, and the CR is dropped; a bare LF is kept as
			// data.
			if(i >= 1 && arr[i-1] == '\r' && ch == '\n'){
				return new String(arr,0,i-1,charset);
			}
			// Grows by half when full: 64, 96, 144 and so on.
			if(i >= capacity){
				int oldCapacity = capacity;
				int newCapacity = oldCapacity + (oldCapacity>>1);
				byte[] newArr = new byte[newCapacity];
				System.arraycopy(arr, 0, newArr, 0, arr.length);
				arr = newArr;
				capacity = newCapacity;
			}
			arr[i++] = (byte)ch;
		}
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public HTTPClient setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public HTTPClient setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}
	
	public HTTPCookie getCookie(String name){
		// Scans the values by name; the result is the same as a lookup by key because entries are
		// stored under their names.
		for (Iterator<HTTPCookie> iterator = cookies.values().iterator(); iterator.hasNext();) {
			HTTPCookie c = iterator.next();
			if(c.getName().equals(name)){
				return c;
			}
		}
		return null;
	}
	
	public HTTPCookie addCookie(HTTPCookie cookie){
		// For an existing name only the value is copied into the stored cookie, so the new
		// cookie's domain, path and expiry are dropped and the argument, not the stored object, is
		// returned.
		for (HTTPCookie v : cookies.values()) {
			if(v.getName().equals(cookie.getName())){
				v.setValue(cookie.getValue());
				return cookie;
			}
		}
		cookies.put(cookie.getName(),cookie);
		return cookie;
	}
	
	public HTTPCookie removeCookie(String name){
		// Returns the removed cookie, or null if no cookie has that name.
		return cookies.remove(name);
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}
	
}
