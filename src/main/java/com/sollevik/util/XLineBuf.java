/*
 * Builds indented text: each added line records the current indent level with its text. Child
 * builders share the same line list one level deeper, so nested calls append into a single output
 * in call order. Rendering turns each level into level times tab_size spaces.
 */
package com.sollevik.util;

import java.util.LinkedList;
import java.util.List;

public class XLineBuf {
	public static final int DEFAULT_TAB_SIZE = 4;
	private int level;
	private List<XLine> lines;
	
	private XLineBuf(int level, List<XLine> lines) {
		// Negative levels are clamped to 0.
		this.level = (level < 0 ? 0 : level);
		this.lines = lines;
	}
	public XLineBuf() {
		this(0, new LinkedList<XLineBuf.XLine>());
	}
	
	public void reset() {
		level = 0;
		lines.clear();
	}
	
	/**
	 * The child shares the list, so reset on any builder clears the lines of all of them.
	 */
	public XLineBuf child() {
		return new XLineBuf(level + 1, lines);
	}
	
	public XLineBuf child(String fmt, Object... args) {
		XLineBuf child = new XLineBuf(level + 1, lines);
		child.add(fmt, args);
		return child;
	}
	
	public XLineBuf add(String fmt, Object... args) {
		String text = fmt;
		// String.format runs only when args are given, so a literal % in fmt without args is kept
		// as is.
		if(args != null && args.length > 0) {
			text = String.format(fmt, args);
		}
		lines.add(new XLine(level, text));
		return this;
	}
	
	public XLineBuf add() {
		return add("");
	}

	/**
	 * Indents just this one line, one level deeper.
	 */
	public XLineBuf addinner(String fmt, Object... args) {
		BEGIN();
		add(fmt, args);
		END();
		return this;
	}

	public void BEGIN() {
		++level;
	}
	
	public void END() {
		if(level > 0) --level;
	}

	private String buildLine(XLine line, int tab_size) {
		// Level 2 with tab size 4 gives 8 leading spaces.
		return XTools.repeat(' ', line.level * tab_size) + line.text;
	}
	
	public List<String> lines(int tab_size) {
		List<String> result = new LinkedList<String>();
		for(XLine line : lines) {
			result.add(buildLine(line, tab_size));
		}
		return result;
	}
	
	public List<String> lines() {
		return lines(DEFAULT_TAB_SIZE);
	}
	
	/**
	 * When ignoreNewLine is true, lines are joined with no separator; otherwise every line, the
	 * last included, ends in "\n".
	 */
	public String toString(int tab_size, boolean ignoreNewLine) {
		StringBuilder buf = new StringBuilder();
		for(XLine line : lines) {
			buf.append(buildLine(line, tab_size));
			if(!ignoreNewLine) buf.append("\n");
		}
		return buf.toString();
	}
	
	public String toString(int tab_size) {
		return toString(tab_size, false);
	}
	
	@Override
	public String toString() {
		return toString(DEFAULT_TAB_SIZE);
	}
	
	private static class XLine {
		public int level;
		public String text;
		public XLine(int level, String text) {
			this.level = level;
			this.text = text;
		}
	}
}
