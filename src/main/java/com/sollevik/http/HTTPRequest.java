/*
 * Describes one outgoing HTTP request: its URL, method, headers, user agent, parameters and
 * multipart parts, and builds the request URI and body from them. Parameters are merged with the
 * URL's own query string. For non-POST requests they go into the URI. For POST they become the
 * body in the form that the Content-Type header selects. The body is built once, on the first
 * getContent or getContentLength call, and then cached. So the method, parameters, parts and
 * Content-Type must all be set before that call, unless setContent supplies the body directly.
 */
package com.sollevik.http;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HTTPRequest implements HTTP {
	protected URL url = null;
	protected String method = "GET";
	protected String version = "HTTP/1.1";
	/**
	 * Keys are matched exactly, so "Content-Type" and "content-type" are separate entries;
	 * insertion order is kept for output.
	 */
	protected Map<String, List<String>> header = new LinkedHashMap<String, List<String>>();
	protected String userAgent = null;
	protected byte[] content = null;
	protected boolean needResponse = true;
	/**
	 * Becomes true once the body is built or given through setContent. From then on makeContent
	 * leaves content untouched, so later parameter or part changes no longer reach the body.
	 */
	protected boolean ready = false;
	protected Map<String, String> parameter = new LinkedHashMap<String, String>();
	protected Charset encoding = Charset.forName("UTF-8");
	protected List<Multipart> multiparts = new LinkedList<Multipart>();
	/**
	 * Created when the first part is added and kept from then on, even if every part is later
	 * removed.
	 */
	protected String boundary = null;
	protected boolean headerOnly = false;

	public HTTPRequest(String urlSpec) {
		setUrl(urlSpec);
	}

	public HTTPRequest(URL url) {
		this.url = url;
	}
	
	public String getMethod() {
		return method;
	}

	/**
	 * Null or blank input leaves the current method unchanged; otherwise it is stored trimmed and
	 * upper-cased, so " post" becomes "POST".
	 */
	public void setMethod(String method) {
		if(method == null || method.trim().isEmpty() )
			return;
		this.method = method.trim().toUpperCase();
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}
	
	/**
	 * Wraps MalformedURLException in an unchecked exception that carries the spec, so the
	 * constructor taking a string can fail without a checked exception.
	 */
	public void setUrl(String urlSpec) {
		try {
			this.url = new URL(urlSpec);
		} catch (Exception e) {
			throw new RuntimeException("setUrl failed! urlSpec=" + urlSpec, e);
		}
	}
	
	/**
	 * URL query pairs go in first, then explicit parameters overwrite same-named ones in place.
	 * For example, URL query "a=1&b=2" plus addParameter("a","9") gives {a=9, b=2}.
	 */
	public Map<String, String> getQueryParams(){
		Map<String, String> map = new LinkedHashMap<String, String>();
		if(url != null && url.getQuery() != null) {
			map.putAll(QueryParser.parse(url.getQuery(), encoding));
		}
		if(parameter.size() > 0) {
			map.putAll(parameter);
		}
		return map;
	}
	
	/**
	 * Names are never encoded; values are URL-encoded only when asked. A null value yields
	 * "name=", and a value whose encoding throws is dropped the same way. For example, {a="x y",
	 * b=null} encoded gives "a=x+y&b=".
	 */
	public String buildQueryString(boolean bEncode) {
		Map<String, String> map = getQueryParams();
		StringBuilder s = new StringBuilder();
		if(map.size() > 0) {
			for(String name: map.keySet()) {
				s.append(name).append("=");
				String value = map.get(name);
				if(value != null) {
					if(bEncode) {
						try {
							s.append(URLEncoder.encode(value, encoding.name()));
						} catch (Exception e) {}
					}else {
						s.append(value);
					}
				}
				s.append("&");
			}
			// Removes the '&' left after the last pair; this is reached only when at least one
			// pair was written.
			s.deleteCharAt(s.length()-1);
		}
		return s.toString();
	}
	
	public String getQueryString(){
		return buildQueryString(false);
	}
	
	public String getEncodedQueryString() {
		return buildQueryString(true);
	}
	
	public String getRequestURI() {
		StringBuilder s = new StringBuilder();
		s.append(url.getPath().isEmpty()?"/":url.getPath());
		if("POST".equalsIgnoreCase(this.method)) {
			//body中(如果是json等特殊的可以在请求体中直接附加)
		}else {
			//url上拼接参数
			s.append("?").append(getEncodedQueryString());
		}
		return s.toString();
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public Map<String, List<String>> getHeaderMap(){
		return header;
	}

	public boolean isHeaderOnly() {
		return headerOnly;
	}

	public void setHeaderOnly(boolean headerOnly) {
		this.headerOnly = headerOnly;
	}
	
	public String getHeader(String key) {
		List<String> values = header.get(key);
		return values==null || values.isEmpty()?null:values.get(0);
	}
	
	/**
	 * Returns null, not an empty array, when the key is absent or has no values.
	 */
	public String[] getHeaders(String key) {
		List<String> values = header.get(key);
		return (values==null || values.isEmpty())?null:values.toArray(new String[values.size()]);
	}
	
	/**
	 * Content-Type always replaces any earlier value; every other header name collects all of its
	 * values in the order added.
	 */
	public void addHeader(String key, String value) {
		if("Content-Type".equals(key)){
			addUniqueHeader(key, value);
		}else{
			List<String> values = header.get(key);
			if(values == null) {
				values = new LinkedList<String>();
				header.put(key, values);
			}
			values.add(value);
		}
	}

	private void addUniqueHeader(String key, String value){
		List<String> values = header.get(key);
		if(values == null){
			values = new LinkedList<String>();
			header.put(key, values);
		}
		values.clear();
		values.add(value);
	}

	public void setContentType(String value){
		addUniqueHeader("Content-Type", value);
	}
	
	/**
	 * Falls back to application/octet-stream, which makes a POST body take the last branch of
	 * makeContent.
	 */
	public String getContentType() {
		List<String> values = header.get("Content-Type");
		return values==null || values.isEmpty()?"application/octet-stream":values.get(0);
	}
	
	/**
	 * A blank agent is stored as null, so callers can test for null alone.
	 */
	public void setUserAgent(String userAgent) {
		if(userAgent == null || userAgent.trim().isEmpty() ) {
			this.userAgent = null;
		}else {
			this.userAgent = userAgent.trim();
		}
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void addParameter(String name, String value) {
		parameter.put(name, value);
	}

	public void addParameter(String name, boolean value) {
		addParameter(name, String.valueOf(value));
	}

	public void addParameter(String name, char value) {
		addParameter(name, String.valueOf(value));
	}
	
	public void addParameter(String name, byte value) {
		addParameter(name, String.valueOf(value));
	}
	
	public void addParameter(String name, short value) {
		addParameter(name, String.valueOf(value));
	}
	
	public void addParameter(String name, int value) {
		addParameter(name, String.valueOf(value));
	}
	
	public void addParameter(String name, long value) {
		addParameter(name, String.valueOf(value));
	}

	public void addParameter(String name, float value) {
		addParameter(name, String.valueOf(value));
	}
	
	public void addParameter(String name, double value) {
		addParameter(name, String.valueOf(value));
	}
	
	/**
	 * A null object stays null rather than becoming "null", and buildQueryString renders it as
	 * "name=".
	 */
	public void addParameter(String name, Object value) {
		addParameter(name, value==null?null:String.valueOf(value));
	}

	public void setEncoding(Charset encoding) {
		this.encoding = encoding;
	}
	
	public boolean hasMultipart() {
		return !multiparts.isEmpty();
	}

	public void addMultipart(Multipart multipart) {
		if(multipart != null) {
			if(boundary == null) {
				// Built from the current time in milliseconds, written in base 36.
				boundary = "--shine-" + BigInteger.valueOf(System.currentTimeMillis()).toString(36);
			}
			multiparts.add(multipart);
		}
	}
	
	public void addMultipart(String name, String filename, byte[] data) {
		addMultipart(new Multipart(name, filename, data));
	} 
	
	/**
	 * Loads the whole file into memory; the long file length is cast to int for the buffer size.
	 * Read failures are rethrown unchecked, and the stream is closed in every case.
	 */
	public void addMultipart(String name, File file) {
		String filename = file.getName();
		byte[] data = new byte[(int) file.length()];
		FileInputStream input = null;
		try {
			input = new FileInputStream(file);
            new DataInputStream(input).readFully(data);
        }catch (IOException e) {
        	throw new RuntimeException("addMultipart failed! file=" + file, e);
        }finally {
        	if(input != null)
        		try{input.close();}catch(Exception e){}
        }
		addMultipart(name, filename, data);
	}
	
	public void addMultipart(String name, String value) {
		addMultipart(new Multipart(name, value));
	}

	/**
	 * Removes and returns only the first part whose name matches, or null if none does. The name
	 * must not be null because equals is called on it.
	 */
	public Multipart delMultipart(String name) {
		Iterator<Multipart> itr = multiparts.iterator();
		while(itr.hasNext()) {
			Multipart multipart = itr.next();
			if(name.equals(multipart.name)){
				itr.remove();
				return multipart;
			}
		}
		return null;
	}
	
	/**
	 * Runs its body at most once, because ready is set before any branch.
	 */
	private void makeContent() {
		if(!ready) {
			ready = true;
			//是POST请求，按照Content-Type添加内容
			if("POST".equalsIgnoreCase(this.method)) {
				String contentType = getContentType();
				// The body is the encoded parameter string; with no parameters content stays null
				// and its length is 0.
				if(contentType.startsWith("application/x-www-form-urlencoded")) {
					String queryString = getEncodedQueryString();
					if(!queryString.isEmpty()) {
						content = queryString.getBytes(encoding);
					}
				}else if(contentType.startsWith("multipart/form-data")) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try {
						for(Multipart multipart: multiparts) {
							bos.write(("--"+boundary+"\r\n").getBytes(encoding));
							// A part with no filename is a text field and writes its value;
							// otherwise its raw data and MIME type are written.
							if(multipart.filename == null) {//参数
								bos.write(("Content-Disposition: form-data; name=\""+multipart.name+"\"\r\n").getBytes(encoding));
								bos.write("Content-Type: text/plain\r\n".getBytes(encoding));
								bos.write("\r\n".getBytes(encoding));
								bos.write(multipart.value.getBytes(encoding));
							}else {//文件
								bos.write(("Content-Disposition: form-data; name=\""+multipart.name+"\"; filename=\""+multipart.filename+"\"\r\n").getBytes(encoding));
								bos.write(("Content-Type: "+multipart.getMimeType()+"\r\n").getBytes(encoding));
								bos.write("\r\n".getBytes(encoding));
								bos.write(multipart.data);
							}
							bos.write("\r\n".getBytes(encoding));
						}
						bos.write(("--"+boundary+"--\r\n").getBytes(encoding));
					}catch (Exception e) {
						e.printStackTrace();
					}
					content = bos.toByteArray();
				}else {
					content = getContent();
				}
			}else {//不是POST请求省略Content
				content = null;//有特殊需求请直接setContent
			}
		}
	}
	
	public byte[] getContent(){
		makeContent();
		return content;
	}
	
	public int getContentLength(){
		makeContent();
		return content==null?0:content.length;
	}
	
	/**
	 * Marks the body ready so that makeContent will not later overwrite this value.
	 */
	public void setContent(byte[] content) {
		this.content = content;
		this.ready = true;
	}

	public boolean isNeedResponse() {
		return needResponse;
	}

	public void setNeedResponse(boolean needResponse) {
		this.needResponse = needResponse;
	}

	/**
	 * Gives the request line without the version, such as "GET /a?x=1".
	 */
	@Override
	public String toString() {
		return method+" "+getRequestURI();
	}
}
