/*
 * Reads the manifest.xml entry of a zipped package with a SAX handler and holds what it finds:
 * package name, display name, version code and name, developer, icon entry name, an "onlymap"
 * value, and child packages that can each point at a template. load opens the zip and feeds the
 * manifest to the inner handler, which writes straight into the outer object's fields; it reads
 * the icon bytes too when asked. The int bitmask chooses which package types are accepted. When
 * the root element's type is not among them, the handler marks the package ignored and stops
 * parsing early. Fields and lists build up across loads until reset clears them, while close also
 * nulls the lists and handler.
 */
package com.sollevik.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SolleVikPak {
	private static final String TAG_MANIFEST = "manifest";
	private static final String TAG_PACKAGE = "package";
	private static final String TAG_NAME = "name";
	private static final String TAG_VERSION = "version";
	private static final String TAG_VERSION_CODE = "code";
	private static final String TAG_VERSION_NAME = "name";
	private static final String TAG_DEVELOPER = "developer";
	private static final String TAG_ICON = "icon";
	private static final String TAG_CHILDREN = "children";
	private static final String TAG_CHILD = "child";
	/**
	 * The trimmed text of the onlymap element is stored in only and returned by getOnly.
	 */
	private static final String TAG_ONLY = "onlymap";	

	private static final String ATTR_LAUNCHER_FLAG = "islauncher";
	private static final String ATTR_TEMPLATE_FLAG = "istemplate";
	/**
	 * The value of this attribute on a child element becomes a template name as TEMPLATE_PREFIX +
	 * "." + value, so metapkg="Quiz" gives "com.sollevik.ed.SolleVik.Quiz".
	 */
	private static final String ATTR_DEPENDENT_TEMPLATE = "metapkg";
	
	///////// consts ////////
	public static final String TEMPLATE_PREFIX = "com.sollevik.ed.SolleVik";
	private static final String MANIFEST_FILE = "manifest.xml";

	/////////// type ///////////
	public static final int TYPE_LESSON = 0x0;
	public static final int TYPE_COURSE = 0x1;
	public static final int TYPE_TEMPLATE = 0x2;

	////////// flags /////////
	public static final int FLAG_IGNORED = 0x10000;
	public static final int FLAG_LOAD_LESSON = 0x4;
	public static final int FLAG_LOAD_COURSE = 0x1;
	/**
	 * Same bit as FLAG_LOAD_COURSE, because an islauncher manifest is parsed as TYPE_COURSE.
	 */
	public static final int FLAG_LOAD_LAUNCHER = 0x1;
	public static final int FLAG_LOAD_TEMPLATE = 0x2;
	public static final int FLAG_EXTRACT_ICON = 0x8;
	
	private File file;
	
	private int flags;
	
	private int type;
	
	private String only;
	
	private String packageName;
	
	private String name;
	
	private String versionName;
	
	private int versionCode;
	
	private String developer;
	
	private String iconName;
	
	private byte[] iconBinary;
	
	private List<String> children;
	
	private List<String> templates;
	
	/**
	 * Runs parallel to children: indices.get(i) is the position in templates for children.get(i),
	 * or -1 when that child had no metapkg.
	 */
	private List<Short> indices;
	
	private HPKHandler handler;
	
	private void set(int flags) {
		this.flags |= flags;
	}
	
	private void unset(int flags) {
		this.flags &= ~flags;
	}
	
	public boolean isset(int flag) {
		return (flags & flag) != 0;
	}
	
	/**
	 * Only stores the file and flags; nothing is read until load is called.
	 */
	public SolleVikPak(File fhpk, int flags) {
		this.file = fhpk;
		this.flags = flags;
		type = TYPE_LESSON;
		children = new LinkedList<String>();
		templates = new LinkedList<String>();
		indices = new LinkedList<Short>();
		handler = new HPKHandler();
	}
	
	public SolleVikPak(File fhpk) {
		this(fhpk, 0);
	}
	
	public SolleVikPak() {
		this(null, 0);
	}
	
	/**
	 * A flags value of 0 keeps the current bitmask, and any other value replaces it whole, which
	 * also drops FLAG_IGNORED. Earlier results are not cleared, so call reset between loads. Any
	 * failure, a missing manifest included, comes out as a RuntimeException.
	 */
	public void load(File f, int flags) {
		if(f == null) throw new NullPointerException("f is null");
		file = f;
		if(flags != 0) this.flags = flags;
		ZipFile zf = null;
		try { 
			zf = new ZipFile(f);
			ZipEntry zeManifest = zf.getEntry(MANIFEST_FILE);
			if(zeManifest == null) {
				throw new Exception("no ["+ MANIFEST_FILE +"] found! hpk=" + f);
			}
			InputStream isManifest = zf.getInputStream(zeManifest);
			parse(isManifest);
			// Without FLAG_EXTRACT_ICON the icon is read later by getIconBinary, which reopens the
			// zip.
			if(isset(FLAG_EXTRACT_ICON) && !isset(FLAG_IGNORED)) {
				iconBinary = loadIcon(zf, iconName);
			}
		} catch (Exception e) {
			throw new RuntimeException("load failed!", e);
		} finally {
			if(zf != null)try { zf.close(); } catch (Exception e) {}
		}
	}
	
	public void load(File f) {
		load(f, 0);
	}
	
	public void load() {
		load(file, flags);
	}
	
	private void parse(InputStream input) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// the manifest comes from a package file, so external entities are not resolved
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		SAXParser parser = factory.newSAXParser();
		
		// InterruptSaxParseException means the type filter in startElement rejected the package.
		// It is absorbed here, so load returns normally with FLAG_IGNORED set.
		try {
			parser.parse(input, handler);
		} catch (InterruptSaxParseException e) {
			set(FLAG_IGNORED);
		}catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * A linear search that appends the name when it is absent, so each template is stored once.
	 * With templates [A, B], asking for C adds it and returns 2.
	 */
	private int getTemplateIndex(String template) {
		int count = templates.size();
		for(int i = 0; i < count; ++i) {
			if(templates.get(i).equals(template)) return i;
		}
		int index = templates.size();
		templates.add(template);
		return index;
	}
	
	private void loadIconIfNecessary() {
		if(isset(FLAG_IGNORED)) return;
		if(iconBinary != null) return;
		// iconName is only filled by a prior load whose manifest had an icon element.
		if(iconName == null) throw new NullPointerException("iconName is null! you must call load() first!");
		ZipFile zf = null;
		try { 
			zf = new ZipFile(file);
			iconBinary = loadIcon(zf, iconName);
		} catch (Exception e) {
			throw new RuntimeException("load failed!", e);
		} finally {
			if(zf != null)try { zf.close(); } catch (Exception e) {}
		}
	}
	
	private static byte[] loadIcon(ZipFile zf, String iconName) {
		byte[] result = null;
		if(zf == null) throw new NullPointerException("zf is null!");
		if(iconName == null) throw new NullPointerException("iconName is null!");
		try { 
			// getEntry returns null for a name missing from the zip; the failure that follows is
			// wrapped in the RuntimeException below.
			ZipEntry zeIcon = zf.getEntry(iconName);
			InputStream isIcon = zf.getInputStream(zeIcon);
			result = readBytes(isIcon);
		} catch (Exception e) {
			throw new RuntimeException("load failed!", e);
		} finally {
			if(zf != null)try { zf.close(); } catch (Exception e) {}
		}
		return result;
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1. It returns null for a null
	 * stream or when a read fails.
	 */
	private static byte[] readBytes(InputStream is) {
		if(is != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len = 0;
				while((len = is.read(buf)) > 0) {
					bos.write(buf, 0 , len);
				}
				bos.close();
				return bos.toByteArray();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public void close() {
		file = null;
		flags = 0;
		type = TYPE_LESSON;
		only = null;
		packageName = null;
		name = null;
		versionName = null;
		versionCode = 0;
		developer = null;
		iconName = null;
		iconBinary = null;
		
		if(children != null) {
			children.clear();
			children = null;
		}
		if(templates != null) {
			templates.clear();
			templates = null;
		}
		if(indices != null) {
			indices.clear();
			indices = null;
		}
		handler = null;
	}
	
	/**
	 * Unlike close, keeps the file, the load flags and the list objects, empties the lists in
	 * place and clears the handler's parse state.
	 */
	public void reset() {
		unset(FLAG_IGNORED);
		type = TYPE_LESSON;
		only = null;
		packageName = null;
		name = null;
		versionName = null;
		versionCode = 0;
		developer = null;
		iconName = null;
		iconBinary = null;
		
		children.clear();
		templates.clear();
		indices.clear();
		handler.clear();
	}
	
	public File getFile() {
		return file;
	}
	
	public boolean isLesson() {
		return type == TYPE_LESSON;
	}
	
	public boolean isCourse() {
		return type == TYPE_COURSE;
	}
	
	/**
	 * Uses the same test as isCourse, since the islauncher attribute sets TYPE_COURSE.
	 */
	public boolean isLauncher() {
		return type == TYPE_COURSE;
	}
	
	public boolean isTemplate() {
		return type == TYPE_TEMPLATE;
	}
	
	public int getType() {
		return type;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getOnly() {
		return only;
	}
	
	public String getName() {
		return name;
	}
	
	public String getVersionName() {
		return versionName;
	}
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public String getDeveloper() {
		return developer;
	}
	
	public String getIconName() {
		return iconName;
	}
	
	/**
	 * Returns the live list, which reset empties and close drops.
	 */
	public List<String> getChildren() {
		return children;
	}
	
	public List<String> getTemplates() {
		return templates;
	}
	
	/**
	 * Returns the child's template name, "" when that child had no metapkg, and null when child is
	 * null or not listed.
	 */
	public String getDependentTemplate(String child) {
		if(child != null) {
			for(int i = 0; i < children.size(); ++i) {
				if(child.equals(children.get(i))) {
					int index = indices.get(i);
					return (index != -1) ? templates.get(index) : "";
				}
			}
		}
		return null;
	}
	
	public byte[] getIconBinary() {
		loadIconIfNecessary();
		return iconBinary;
	}
	
	/**
	 * A state machine fed by SAX. begin stays false until the manifest root is seen, op names the
	 * current top-level element, sub_op names a nested element inside version or children, and buf
	 * collects element text between handled end tags.
	 */
	private class HPKHandler extends DefaultHandler {
		public static final int OP_OTHER = 0;
		public static final int OP_PACKAGE = 100;
		public static final int OP_NAME = 101;
		public static final int OP_VERSION = 102;
		public static final int OP_VERSION_CODE = 103;
		public static final int OP_VERSION_NAME = 104;
		public static final int OP_DEVELOPER = 105;
		public static final int OP_ICON = 106;
		public static final int OP_CHILDREN = 107;
		public static final int OP_CHILD = 108;
		public static final int OP_ONLY = 109;
		
		private transient boolean begin;
		private transient int op;
		private transient int sub_op;
		private transient StringBuilder buf = new StringBuilder();
		private transient String tmp_metapkg;
		
		public HPKHandler() {
		}
		
		public void clear() {
			begin = false;
			op = OP_OTHER;
			sub_op = OP_OTHER;
			buf.setLength(0);
			tmp_metapkg = null;
		}
		
		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// The first recognised element sets op; unknown elements leave it at OP_OTHER.
			if(begin) {
				if(op == OP_OTHER) {
					if(TAG_PACKAGE.equals(qName)) {
						op = OP_PACKAGE;
					} else if(TAG_NAME.equals(qName)) {
						op = OP_NAME;
					} else if(TAG_VERSION.equals(qName)) {
						op = OP_VERSION;
					}  else if(TAG_DEVELOPER.equals(qName)) {
						op = OP_DEVELOPER;
					} else if(TAG_ICON.equals(qName)) {
						op = OP_ICON;
					} else if(TAG_CHILDREN.equals(qName)) {
						op = OP_CHILDREN;
					} else if(TAG_ONLY.equals(qName)) {
						op = OP_ONLY;
					}
				}
				// Only version and children contain nested elements, so every other op returns
				// here.
				switch(op) {
				case OP_VERSION:
					if(sub_op == OP_OTHER) {
						if(TAG_VERSION_CODE.equals(qName)) {
							sub_op = OP_VERSION_CODE;
						} else if(TAG_VERSION_NAME.equals(qName)) {
							sub_op = OP_VERSION_NAME;
						}
					}
					break;
				case OP_CHILDREN:
					break;
				default: return;
				}
				if(sub_op == OP_OTHER && TAG_CHILD.equals(qName)) {
					sub_op = OP_CHILD;
				}
				// metapkg is captured at the start tag because endElement receives no attributes.
				if(sub_op == OP_CHILD) {
					int idx = attributes.getIndex(ATTR_DEPENDENT_TEMPLATE);
					if(idx != -1) {
						tmp_metapkg = attributes.getValue(idx);
					} else {
						tmp_metapkg = null;
					}
				}
			} else {
				// Before the root is seen, other elements are ignored. Attributes are read in
				// order, so if both flags are true the later one decides the type. Boolean.valueOf
				// is true only for "true", in any case.
				if(TAG_MANIFEST.equals(qName)) {
					begin = true;
					for(int i = 0; i < attributes.getLength(); ++i) {
						if(ATTR_LAUNCHER_FLAG.equals(attributes.getQName(i))) {
							if(Boolean.valueOf(attributes.getValue(i))) {
								type = TYPE_COURSE;
							}
						} else if(ATTR_TEMPLATE_FLAG.equals(attributes.getQName(i))) {
							if(Boolean.valueOf(attributes.getValue(i))) {
								type = TYPE_TEMPLATE;
							}
						}
					}
					// stop parsing packages whose type was not requested
					if(isset(FLAG_LOAD_LESSON | FLAG_LOAD_COURSE | FLAG_LOAD_TEMPLATE)) {
						if(	(isset(FLAG_LOAD_LESSON) && isLesson()) 
								|| (isset(FLAG_LOAD_COURSE) && isCourse())
								|| (isset(FLAG_LOAD_TEMPLATE) && isTemplate())
								) {
							
						} else {
							set(FLAG_IGNORED);
							throw new InterruptSaxParseException();
						}
					}
				}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may split one text node over several calls, so the pieces are appended.
			buf.append(new String(ch, start, length));
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// buf also gathers whitespace between elements, which is why it is trimmed here and
			// cleared at each handled end tag.
			String text = buf.toString().trim();
			switch(op) {
			case OP_PACKAGE:
				packageName = text;
				op = OP_OTHER;
				buf.setLength(0);
				break;
			case OP_NAME:
				name = text;
				op = OP_OTHER;
				buf.setLength(0);
				break;
			case OP_VERSION:
				switch(sub_op) {
				case OP_VERSION_CODE:
					// Non-numeric text throws NumberFormatException, which fails the whole load.
					versionCode = Integer.parseInt(text);
					sub_op = OP_OTHER;
					buf.setLength(0);
					break;
				case OP_VERSION_NAME:
					versionName = text;
					sub_op = OP_OTHER;
					buf.setLength(0);
					break;
				// Reached at the end of version itself, which returns to top level, or of an
				// unknown nested tag.
				default:
					if(TAG_VERSION.equals(qName)) {
						sub_op = OP_OTHER;
						op = OP_OTHER;
					} else {
						sub_op = OP_OTHER;
					}
					buf.setLength(0);;
				}
				break;
			case OP_DEVELOPER:
				developer = text;
				op = OP_OTHER;
				buf.setLength(0);
				break;
			case OP_ICON:
				iconName = text;
				op = OP_OTHER;
				buf.setLength(0);
				break;
			case OP_ONLY:
				only = text;
				op = OP_OTHER;
				buf.setLength(0);
				break;
			case OP_CHILDREN:
				switch(sub_op) {
				case OP_CHILD:
					int index = -1;
					if(tmp_metapkg != null) {
						// The template is registered before the duplicate check, so a repeated
						// child still adds its template name.
						index = getTemplateIndex(TEMPLATE_PREFIX + "." + tmp_metapkg);
					}

					// A repeated child keeps its first entry and index.
					if(!children.contains(text)) {
						children.add(text);
						indices.add((short)index);
					}
					sub_op = OP_OTHER;
					buf.setLength(0);
					break;
				default:
					if(TAG_CHILDREN.equals(qName)) {
						sub_op = OP_OTHER;
						op = OP_OTHER;
					} else {
						sub_op = OP_OTHER;
					}
					buf.setLength(0);;
				}
				break;
			default:
				op = OP_OTHER;
				buf.setLength(0);
			}
		}
	}
	
	/**
	 * A marker exception used only to stop parsing once a package is rejected.
	 */
	private class InterruptSaxParseException extends SAXException {		
	}
}
