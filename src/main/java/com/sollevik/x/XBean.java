/*
 * Contract for objects that pack their state into an XBuffer and unpack it back.
 */
package com.sollevik.x;

import com.sollevik.core.XBuffer;

public interface XBean {
	void pack(XBuffer ctx);
	void unpack(XBuffer ctx);
}
