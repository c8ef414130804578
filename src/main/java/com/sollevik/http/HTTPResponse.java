/*
 * Holds a received HTTP response: status line, headers and a body. The body is either given as
 * bytes or read lazily from a stream attached together with its socket. The first getContent call
 * drains that stream, caches the bytes and closes the stream; later calls reuse the cache. close
 * and finalize release the stream and the socket. The string methods format the status line,
 * headers and any cached body.
 */
package com.sollevik.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HTTPResponse implements HTTP, Closeable{
	protected String version;
	protected int code = 0;
	protected String message = "";
	/**
	 * Header names are looked up ignoring case, and their iteration order is case-insensitive
	 * alphabetical.
	 */
	protected Map<String, List<String>> header = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
	protected byte[] content = null;
	protected long clength;
	protected boolean chunked;
	
	protected Socket socket = null;
	protected InputStream inputStream = null;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void addHeader(String key, String value){
		List<String> values = header.get(key);
		if(values == null){
			values = new LinkedList<String>();
			header.put(key, values);
		}
		values.add(value);
	}

    /**
     * Unlike getHeader, returns an empty array rather than null when the header is missing.
     */
    public String[] getHeaders(String key) {
        List<String> result = header.get(key);
        return result == null || result.isEmpty() ? new String[0] : result.toArray(new String[result.size()]);
    }

	public String getHeader(String key) {
		List<String> result = header.get(key);
		return result == null || result.isEmpty() ? null : result.get(0);
	}

    public String getContentType() {
        return getHeader("Content-Type");
    }

    /**
     * Only the first Connection value is checked, and it must equal "Keep-Alive" ignoring case.
     */
    public boolean isKeepAlive() {
        return "Keep-Alive".equalsIgnoreCase(getHeader("Connection"));
    }

	public boolean isChunked() {
		return chunked;
	}

	public void setChunked(boolean chunked) {
		this.chunked = chunked;
	}
	
	/**
	 * Reads the stream to its end in 8 KiB chunks. If reading fails, content stays null while the
	 * stream is still closed and dropped, so every later call returns null. The socket is left
	 * open here.
	 */
	public byte[] getContent(){
		if (content == null) {
			if (inputStream == null) {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try{
				byte[] buf = new byte[8192];//8k
				int len;
				while ((len = inputStream.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				content = bos.toByteArray();
			}catch (IOException e) {
				e.printStackTrace();
			}finally{
				try{inputStream.close();}catch(IOException e){}
				inputStream = null;
			}
		}
		return content;
	}
	
	public String getContentString(Charset charset) {
		getContent();
		return content!=null?new String(content, charset):null;
	}

	public String getContentString(String charsetName) {
		return getContentString(Charset.forName(charsetName));
	}
	
	/**
	 * Takes the text after the last "charset=" in Content-Type, cut at the next ';'. For example,
	 * "text/html; charset=ISO-8859-1" gives ISO-8859-1. Without it, UTF-8 is used.
	 */
	public String getContentString() {
		//从Content-Type取编码，默认UTF-8
		String charset = "UTF-8";
		String ct = getHeader("Content-Type");
		if(ct != null) {
			int pos = ct.lastIndexOf("charset=");
			if(pos != -1) {
				charset = ct.substring(pos+"charset=".length());
				pos = charset.indexOf(';');
				if(pos != -1)
					charset = charset.substring(0, pos);
			}
		}
		return getContentString(charset);
	}
	
	public int getContentLength(){
		getContent();
		return content==null?0:content.length;
	}
	
	public void setContent(byte[] content) {
		this.content = content;
		if(content != null) {
			this.clength = content.length;
		}
	}
	
	public void setContent(Socket socket, InputStream is, long clength){
		this.socket = socket;
		this.inputStream = is;
		this.clength = clength;
	}
	
	/**
	 * Returns the live stream while it has not been drained, so reading it leaves getContent only
	 * the remaining bytes. After draining, each call gives a fresh stream over the cached bytes,
	 * or an empty one.
	 */
	public InputStream getInputStream() {
		return inputStream!=null? inputStream : content!=null?new ByteArrayInputStream(content):new ByteArrayInputStream(new byte[0]);
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}

	/**
	 * Close errors are swallowed so that the socket is still closed after a failing stream close.
	 */
	@Override
	public void close() throws IOException {
		if(inputStream != null){
			try{inputStream.close();}catch(IOException e){}
		}
		if(socket != null) {
			try{socket.close();}catch(IOException e){}
		}
	}

	/**
	 * Writes the status line, then one "key: value" line per value, each ending in CRLF, without
	 * the blank line that ends the headers.
	 */
	public String getHeaderString() {
		StringBuffer buf = new StringBuffer();
		buf.append(version+" "+code+" "+message+"\r\n");
		for(Map.Entry<String, List<String>> entry : header.entrySet()){
			String key = entry.getKey();
			List<String> values = entry.getValue();
			for (String value : values) {
				buf.append(key+": "+value+"\r\n");	
			}
			
		}
		return buf.toString();
	}
	
	public String toString(String charsetName) {
		return toString(Charset.forName(charsetName));
	}
	
	/**
	 * Uses only cached bytes and never reads the stream, so an undrained body prints as empty.
	 */
	public String toString(Charset charset) {
		StringBuffer buf = new StringBuffer();
		buf.append(getHeaderString());
		buf.append("\r\n");
		if(content != null)
			buf.append(new String(content, charset));
		buf.append("\r\n");
		return buf.toString();
	}

	/**
	 * Prints the body as a list of byte numbers, not as text.
	 */
	@Override
	public String toString() {
		return "HTTPResponse [version=" + version + ", code=" + code + ", message=" + message + ", headerMap=" + header
				+ ", content=" + Arrays.toString(content) + "]";
	}
}
