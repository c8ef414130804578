/*
 * Holds one cookie's attributes and builds them from a Set-Cookie header value. parse splits the
 * value on ';', takes the first pair as name and value, and maps known attribute names
 * case-insensitively onto setters; unknown attributes are printed and skipped. Expires takes
 * either a date in one of several day-month-year layouts, read by parseDate, or a whole number of
 * minutes from now. matchesHost alone decides which hosts receive the cookie; the stored expiry,
 * max-age, path and secure flag do not affect that choice.
 */
package com.sollevik.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * HTTP Cookie
 */
public class HTTPCookie implements HTTP{
	
	private String name;
	private String value;
	private String path;
	private int maxAge;
	private String domain;
	private Date expires;
	private boolean secure;
	private String httpOnly;
	
	/**
	 * Splits at the first '=' only, e.g. "a=b=c" gives name "a" and value "b=c"; "sid=1; Path=/;
	 * Secure" gives name sid, value 1, path "/" and secure true.
	 */
	public static HTTPCookie parse(String data){
		HTTPCookie cookie = new HTTPCookie();
		String[] parts = data.split(";");
		for (int i=0;i<parts.length;i++) {
			String key, value;
			int index = parts[i].indexOf('=');
			if(index == -1){
				key = parts[i].trim();
				// An empty part is skipped; if that part is the first one, no name is ever set.
				if(key.isEmpty())
					continue;
				value = "";
			}else{
				key = parts[i].substring(0,index).trim();
				value = parts[i].substring(index+1).trim();
			}
			if(i == 0){
				cookie.setName(key);
				cookie.setValue(value);
			}else{
				if("Expires".equalsIgnoreCase(key)){
					// 表达式支持两种格式: 
					// 1. "Sun, 15-Aug-2114 16:00:00 GMT", 
					// 2. 纯数字: 60，单位为分钟，此为从现在起的有效时间，为负或为0表示删除该Cookie
					if(value.matches("^-*\\d+$")){
						long val = Long.parseLong(value);
						if(val <= 0){
							cookie.setExpires(new Date(0));
						}else{
							cookie.setExpires(new Date(System.currentTimeMillis() + val*60*1000));
						}
					}else{
						// 处理日期
						cookie.setExpires(parseDate(value));
					}
				}else if("Max-Age".equalsIgnoreCase(key)){ // 单位为秒
					// A non-numeric Max-Age throws NumberFormatException out of parse.
					cookie.setMaxAge(Integer.parseInt(value));
				}else if("Domain".equalsIgnoreCase(key)){
					cookie.setDomain(value);
				}else if("Path".equalsIgnoreCase(key)){
					cookie.setPath(value);
				}else if("Secure".equalsIgnoreCase(key)){
					cookie.setSecure(true);
				}else if("HttpOnly".equalsIgnoreCase(key)){
					// Stores the raw text after '=', which is "" for the usual bare HttpOnly flag.
					cookie.setHttpOnly(value);
				}else{
					System.out.println("cookie: unsupport pair ["+key+":"+value+"]!");
				}
			}
		}	
		return cookie;
	}
	
	/**
	 * Tries each pattern in order and keeps the first successful parse; the separator between day,
	 * month and year decides which pattern accepts the date.
	 */
	private static Date parseDate(String dateString){
		Date date = null;
		List<Exception> errors = new LinkedList<Exception>();
		String[] patterns = new String[]{
				"E, dd MMM yyyy HH:mm:ss z",
				"E, dd-MMM-yyyy HH:mm:ss z",
				"E, dd/MMM/yyyy HH:mm:ss z",
				"E, d MMM yyyy HH:mm:ss z",
				"E, d-MMM-yyyy HH:mm:ss z",
				"E, d/MMM/yyyy HH:mm:ss z"
		};
		for (String pattern : patterns) {
			try {
				// A new formatter each time, since SimpleDateFormat instances are not thread-safe;
				// the English locale lets day and month names parse.
				date = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(dateString);
				break;
			} catch (Exception e) {
				errors.add(e);
			}
		}
		// Errors are printed only when every pattern fails, and then null is returned as the
		// expiry.
		if(date == null){
			for (Exception e : errors) {
				e.printStackTrace();
			}
		}
		return date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		// Never returns null; a missing value reads as "".
		return value == null ? "" : value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPath() {
		// A missing path reads as "/".
		return path == null ? "/" : path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	/**
	 * 没有域的Cookie发往所有主机，否则只发往该域及其子域
	 */
	public boolean matchesHost(String host) {
		if(domain == null)
			return true;
		String d = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase(Locale.ENGLISH);
		String h = host.toLowerCase(Locale.ENGLISH);
		return h.equals(d) || h.endsWith("." + d);
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getHttpOnly() {
		return httpOnly;
	}

	public void setHttpOnly(String httpOnly) {
		this.httpOnly = httpOnly;
	}
	
	@Override
	public String toString() {
		return "HTTPCookie [name=" + name + ", value=" + value + ", path="
				+ path + ", maxAge=" + maxAge + ", domain=" + domain
				+ ", expires=" + expires + ", secure=" + secure + ", httpOnly="
				+ httpOnly + "]";
	}
	
}
