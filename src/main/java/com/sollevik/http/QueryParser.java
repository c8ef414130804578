package com.sollevik.http;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryParser {
	/**
	 * Splits on '&' and on the first '=' of each piece, then decodes each name and value. A
	 * piece without '=' maps to "", and an empty one is skipped. Later duplicates replace earlier values. For example, "a=1&b"
	 * gives {a=1, b=""}, "b&a=1" gives {b="", a=1}, and "a=1&" gives {a=1}.
	 */
	private static Map<String, String> parse0(String query, String enc) throws Exception {
		if(query == null)
			throw new RuntimeException("query is null");
		Map<String, String> params = new LinkedHashMap<String, String>();
		int _begin = 0;
		do {
			int _equal = query.indexOf("=", _begin);
			int _amp = query.indexOf("&", _begin);
			if(_amp != -1 && _equal > _amp)
				_equal = -1;
			String _name, _value;
			if(_equal == -1) {
				_name = _amp == -1 ? query.substring(_begin) : query.substring(_begin, _amp);
				if(!_name.isEmpty())
					params.put(URLDecoder.decode(_name, enc), "");
				_begin = _amp == -1 ? -1 : _amp + 1;
			}else {
				_name = query.substring(_begin, _equal);
				int _end = query.indexOf("&", _equal+1);
				if(_end == -1) {
					_value = query.substring(_equal+1);
					params.put(URLDecoder.decode(_name, enc), URLDecoder.decode(_value, enc));
					_begin = -1;
				}else {
					_value = query.substring(_equal+1, _end);
					params.put(URLDecoder.decode(_name, enc), URLDecoder.decode(_value, enc));
					_begin = _end + 1;
				}
			}
		}while(_begin != -1);
		return params;
	}
	
	public static Map<String, String> parse(String query, Charset encoding) {
		try {
			return parse0(query, encoding.name());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Decodes with the platform default charset.
	 */
	public static Map<String, String> parse(String query) {
		return parse(query, Charset.defaultCharset());
	}
}
