/*
 * Maps named colors to ARGB int values and back, with an English and a Chinese name for each. A
 * static initializer registers every row once, when the class is first used, into three static
 * indexes: by color value, by lowercased English name and by exact Chinese name. Lookups only read
 * those indexes. translate wraps the name lookup and falls back to black, while size and names
 * report on the color index.
 */
package com.sollevik.graphics;

import android.annotation.SuppressLint;
import android.graphics.Color;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Instances hold one color with its two names and expose no setters, so a row never changes after
 * registration.
 */
public class ColorTable {
	/**
	 * Keyed by the ARGB value; when two rows share a value, as Magenta and Fuchsia both at
	 * 0xFFFF00FF, the later put replaces the earlier, so this index holds fewer rows than names
	 * registered.
	 */
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, ColorTable> indexColor= new HashMap<Integer, ColorTable>();
	/**
	 * Keys are English names lowercased with Locale.ENGLISH, so "LightBLue" is stored as
	 * "lightblue", and matching ignores case whatever the device's default locale is.
	 */
	private static final Map<String, ColorTable> indexEnName= new HashMap<String, ColorTable>();
	/**
	 * Keys are the Chinese names exactly as written, with no case folding.
	 */
	private static final Map<String, ColorTable> indexZhName= new HashMap<String, ColorTable>();
	private int color;
	private String enName;
	private String zhName;
	
	private ColorTable(int color,String enName,String zhName){
		this.color=color;
		this.enName=enName;
		this.zhName=zhName;
	}
	
	public int getColor(){
		return this.color;
	}
	
	/**
	 * Chooses by language code only, so any region such as en-GB or zh-TW matches; a null locale
	 * or any other language falls through to the English name.
	 */
	public String getColorName(Locale in){
		if(in!=null){
			if(in.getLanguage().equalsIgnoreCase("en")){
				return this.enName;
			}else if(in.getLanguage().equalsIgnoreCase("zh")){
				return this.zhName;
			}
		}
		return this.enName;
	}
	
	public String getColorName(){
		return this.getColorName(Locale.ENGLISH);
	}
	
	private static void register(ColorTable entry){
		// enName must be non-null because it is lowercased here; a later row with the same key in
		// any index replaces the earlier one.
		indexColor.put(entry.color, entry);
		indexEnName.put(entry.enName.toLowerCase(Locale.ENGLISH), entry);
		indexZhName.put(entry.zhName, entry);
	}
	
	private static void register(int color,String enName,String zhName){
		register(new ColorTable(color,enName,zhName));
	}

	/**
	 * 通过颜色值查询 名称
	 * @param color 颜色值
	 * @return  未知名称时 返回null
	 */
	public static ColorTable lookup(Integer color){
		// A null argument returns null, since HashMap accepts a null key and none is stored;
		// 0xFFFF00FF returns the Fuchsia row, the last registered with that value.
		return indexColor.get(color);
	}
	
	/**
	 * 通过名称查询颜色
	 * @param name 名称  （支持中文名称）
	 * @return 未知名称时 返回null
	 */
	public static ColorTable lookup(String name){
		ColorTable result=null;
		if(name!=null){
			// English is tried first after lowercasing, so "NAVY" and "navy" both find Navy; only
			// on a miss is the unchanged string tried against the Chinese names, e.g. "海军蓝".
			result=indexEnName.get(name.toLowerCase(Locale.ENGLISH));
			if(result==null){
				result=indexZhName.get(name);
			}
		}
		return result;
	}
	
	/**
	 * 名称 返回 颜色 (若无法识别则返回黑色)
	 */
	public static int translate(String name){
		if(name!=null){
			ColorTable result=lookup(name);
			if(result!=null){
				return result.color;
			}
		}
		// An unknown or null name gives the same value as "Black", so callers cannot tell a miss
		// from a real black; lookup returns null instead when that difference matters.
		return Color.BLACK;
	}

	
	public static int size(){
		// Counts distinct color values, not names: Magenta with Fuchsia and Cyan with Aqua each
		// count as one.
		return indexColor.size();
	}
	
	public static Collection<String> names(){
		List<String> names=new LinkedList<String>();
		// Copies the values so the returned list does not change with the index; order follows
		// HashMap iteration, not registration, and names of rows replaced by a later duplicate
		// value, such as Magenta and Cyan, are absent.
		List<ColorTable> entries=new LinkedList<ColorTable>(indexColor.values());
		for(ColorTable v:entries){
			names.add(v.enName);
		}
		return names;
	}

	static{
		// Values are 32-bit ARGB with full alpha 0xFF, written as hex literals that become
		// negative ints, the same form android.graphics.Color constants use; the order of these
		// calls decides which row the color index keeps when values repeat.
		register(0xFFFFB6C1	,"LightPink"	,"浅粉红");
		register(0xFFFFC0CB	,"Pink"	,"粉红");
		register(0xFFDC143C,"Crimson"	,"猩红");
		register(0xFFFFF0F5	,"LavenderBlush"	,"脸红的淡紫色");
		register(0xFFDB7093	,"PaleVioletRed"	,"苍白的紫罗兰红色");
		register(0xFFFF69B4	,"HotPink"	,"热情的粉红");
		register(0xFFFF1493	,"DeepPink"	,"深粉色");
		register(0xFFC71585	,"MediumVioletRed"	,"适中的紫罗兰红色");
		register(0xFFDA70D6	,"Orchid"	,"兰花的紫色");
		register(0xFFD8BFD8	,"Thistle"	,"蓟");
		register(0xFFDDA0DD	,"Plum"	,"李子");
		register(0xFFEE82EE	,"Violet"	,"紫罗兰");
		register(0xFFFF00FF	,"Magenta"	,"洋红");
		// Same value as Magenta just above; being registered later, this row is the one lookup by
		// color and names() see.
		register(0xFFFF00FF	,"Fuchsia"	,"灯笼海棠(紫红色)");
		register(0xFF8B008B	,"DarkMagenta"	,"深洋红色");
		register(0xFF800080	,"Purple"	,"紫色");
		register(0XFFBA55D3	,"MediumOrchid"	,"适中的兰花紫");
		register(0XFF9400D3	,"DarkViolet"	,"深紫罗兰色");
		register(0XFF9932CC	,"DarkOrchid"	,"深兰花紫");
		register(0XFF4B0082	,"Indigo"	,"靛青");
		register(0XFF8A2BE2	,"BlueViolet"	,"深紫罗兰的蓝色");
		register(0XFF9370DB	,"MediumPurple"	,"适中的紫色");
		register(0XFF7B68EE	,"MediumSlateBlue"	,"适中的板岩暗蓝灰色");
		register(0XFF6A5ACD	,"SlateBlue"	,"板岩暗蓝灰色");
		register(0XFF483D8B	,"DarkSlateBlue"	,"深岩暗蓝灰色");
		register(0XFFE6E6FA	,"Lavender"	,"熏衣草花的淡紫色");
		register(0XFFF8F8FF	,"GhostWhite"	,"幽灵的白色");
		register(0XFF0000FF	,"Blue"	,"纯蓝");
		register(0XFF0000CD	,"MediumBlue"	,"适中的蓝色");
		register(0XFF191970	,"MidnightBlue"	,"午夜的蓝色");
		register(0XFF00008B	,"DarkBlue"	,"深蓝色");
		register(0XFF000080	,"Navy"	,"海军蓝");
		register(0XFF4169E1	,"RoyalBlue"	,"皇军蓝");
		register(0XFF6495ED	,"CornflowerBlue"	,"矢车菊的蓝色");
		register(0XFFB0C4DE	,"LightSteelBlue"	,"淡钢蓝");
		register(0XFF778899	,"LightSlateGray"	,"浅石板灰");
		register(0XFF708090	,"SlateGray"	,"石板灰");
		register(0XFF1E90FF	,"DodgerBlue"	,"道奇蓝");
		register(0XFFF0F8FF	,"AliceBlue"	,"爱丽丝蓝");
		register(0XFF4682B4	,"SteelBlue"	,"钢蓝");
		register(0XFF87cefa	,"LightSkyBlue"	,"淡蓝色");
		register(0XFF87ceeb	,"SkyBlue"	,"天蓝色");
		register(0XFF00bfff	,"DeepSkyBlue"	,"深天蓝");
		register(0XFFADD8E6	,"LightBLue"	,"淡蓝");
		register(0XFFB0E0E6	,"PowDerBlue"	,"火药蓝");
		register(0XFF5F9EA0	,"CadetBlue"	,"军校蓝");
		register(0XFFF0FFFF	,"Azure"	,"蔚蓝色");
		register(0XFFE0FFFF	,"LightCyan"	,"淡青色");
		register(0XFFAFEEEE	,"PaleTurquoise"	,"苍白的绿宝石");
		register(0XFF00FFFF	,"Cyan"	,"青色");
		// Same value as Cyan just above, so this row replaces it in the color index.
		register(0XFF00FFFF	,"Aqua"	,"水绿色");
		register(0XFF00CED1	,"DarkTurquoise"	,"深绿宝石");
		register(0XFF2F4F4F	,"DarkSlateGray"	,"深石板灰");
		register(0XFF008B8B	,"DarkCyan"	,"深青色");
		register(0XFF008080	,"Teal"	,"水鸭色");
		register(0XFF48D1CC	,"MediumTurquoise"	,"适中的绿宝石");
		register(0XFF20B2AA	,"LightSeaGreen"	,"浅海洋绿");
		register(0XFF40E0D0	,"Turquoise"	,"绿宝石");
		register(0XFF7FFFD4	,"Aquamarine"	,"绿玉/碧绿色");
		register(0XFF66CDAA	,"MediumAquamarine"	,"适中的碧绿色");
		register(0XFF00FA9A	,"MediumSpringGreen"	,"适中的春天的绿色");
		register(0XFFF5FFFA	,"MintCream"	,"薄荷奶油");
		register(0XFF00FF7F	,"SpringGreen"	,"春天的绿色");
		register(0XFF2E8B57	,"SeaGreen"	,"海洋绿");
		register(0XFFF0FFF0	,"Honeydew"	,"蜂蜜");
		register(0XFF90Ee90	,"LightGreen"	,"淡绿色");
		register(0XFF98FB98	,"PaleGreen"	,"苍白的绿色");
		register(0XFF8FBC8F	,"DarkSeaGreen"	,"深海洋绿");
		register(0XFF32CD32	,"LimeGreen"	,"酸橙绿");
		register(0XFF00FF00	,"Lime"	,"酸橙色");
		register(0XFF228B22	,"ForestGreen"	,"森林绿");
		register(0XFF008000	,"Green"	,"纯绿");
		register(0XFF006400	,"DarkGreen"	,"深绿色");
		register(0XFF7FFF00	,"Chartreuse"	,"查特酒绿");
		register(0XFF7CFC00	,"LawnGreen"	,"草坪绿");
		register(0XFFADFF2F	,"GreenYellow"	,"绿黄色");
		register(0XFF6B8E23	,"OliveDrab"	,"橄榄土褐色");
		register(0XFFF5F5DC	,"Beige"	,"米色(浅褐色)");
		register(0XFFFAFAD2	,"LightGoldenrodYellow"	,"浅秋麒麟黄");
		register(0XFFFFFFF0	,"Ivory"	,"象牙");
		register(0XFFFFFFE0	,"LightYellow"	,"浅黄色");
		register(0XFFFFFF00	,"Yellow"	,"纯黄");
		register(0XFF808000	,"Olive"	,"橄榄");
		register(0XFFBDB76B	,"DarkKhaki"	,"深卡其布");
		register(0XFFFFFACD	,"LemonChiffon"	,"柠檬薄纱");
		register(0XFFEEE8AA	,"PaleGoldenrod"	,"灰秋麒麟");
		register(0XFFF0E68C	,"Khaki"	,"卡其布");
		register(0XFFFFD700	,"Gold"	,"金");
		register(0XFFFFF8DC	,"Cornsilk"	,"玉米色");
		register(0XFFDAA520	,"GoldEnrod"	,"秋麒麟");
		register(0XFFFFFAF0	,"FloralWhite"	,"花的白色");
		register(0XFFFDF5E6	,"OldLace"	,"老饰带");
		register(0XFFF5DEB3	,"Wheat"	,"小麦色");
		register(0XFFFFE4B5	,"Moccasin"	,"鹿皮鞋");
		register(0XFFFFA500	,"Orange"	,"橙色");
		register(0XFFFFEFD5	,"PapayaWhip"	,"番木瓜");
		register(0XFFFFEBCD	,"BlanchedAlmond"	,"漂白的杏仁");
		register(0XFFFFDEAD	,"NavajoWhite"	,"金丝白");
		register(0XFFFAEBD7	,"AntiqueWhite"	,"古代的白色");
		register(0XFFD2B48C	,"Tan"	,"晒黑");
		register(0XFFDEB887	,"BurlyWood"	,"结实的树");
		register(0XFFFFE4C4	,"Bisque"	,"(浓汤)乳脂,番茄等");
		register(0XFFFF8C00	,"DarkOrange"	,"深橙色");
		register(0XFFFAF0E6	,"Linen"	,"亚麻布");
		register(0XFFCD853F	,"Peru"	,"秘鲁");
		register(0XFFFFDAB9	,"PeachPuff"	,"桃色");
		register(0XFFF4A460	,"SandyBrown"	,"沙棕色");
		register(0XFFD2691E	,"Chocolate"	,"巧克力");
		register(0XFF8B4513	,"SaddleBrown"	,"马鞍棕色");
		register(0XFFFFF5EE	,"SeaShell"	,"海贝壳");
		register(0XFFA0522D	,"Sienna"	,"黄土赭色");
		register(0XFFFFA07A	,"LightSalmon"	,"浅鲜肉(鲑鱼)色");
		register(0XFFFF7F50	,"Coral"	,"珊瑚");
		register(0XFFFF4500	,"OrangeRed"	,"橙红色");
		register(0XFFE9967A	,"DarkSalmon"	,"深鲜肉(鲑鱼)色");
		register(0XFFFF6347	,"Tomato"	,"番茄");
		register(0XFFFFE4E1	,"MistyRose"	,"薄雾玫瑰");
		register(0XFFFA8072	,"Salmon"	,"鲜肉(鲑鱼)色");
		register(0XFFFFFAFA	,"Snow"	,"雪");
		register(0XFFF08080	,"LightCoral"	,"淡珊瑚色");
		register(0XFFBC8F8F	,"RosyBrown"	,"玫瑰棕色");
		register(0XFFCD5C5C	,"IndianRed"	,"印度红");
		register(0XFFFF0000	,"Red"	,"纯红");
		register(0XFFA52A2A	,"Brown"	,"棕色");
		register(0XFFB22222	,"FireBrick"	,"耐火砖");
		register(0XFF8B0000	,"DarkRed"	,"深红色");
		register(0XFF800000	,"Maroon"	,"栗色");
		register(0XFFFFFFFF	,"White"	,"纯白");
		register(0XFFF5F5F5	,"WhiteSmoke"	,"白烟");
		register(0XFFDCDCDC	,"Gainsboro"	,"亮灰");
		register(0XFFD3D3D3	,"LightGrey"	,"浅灰色");
		register(0XFFC0C0C0	,"Silver"	,"银白色");
		register(0XFFA9A9A9	,"DarkGray"	,"深灰色");
		register(0XFF808080	,"Gray"	,"灰色");
		register(0XFF696969	,"DimGray"	,"暗淡的灰色");
		// Its value equals Color.BLACK, the fallback translate returns for unknown names.
		register(0XFF000000	,"Black"	,"纯黑");
	}
}
