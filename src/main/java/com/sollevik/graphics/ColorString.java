/*
 * Parses text with inline colour tags into a list of segments and draws them left to right on an
 * Android Canvas. "[rrggbb]", "[aarrggbb]" or "[#name]" sets a colour, and "[-]" goes back to the
 * colour in use before the last set. Anything else, including brackets that form no valid tag, is
 * drawn as text. Drawing changes the caller's Paint colour while it runs and restores it at the
 * end.
 */
package com.sollevik.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class ColorString {
    /**
     * Seven hex digits also match the 6-to-8 range; Begin.valueOf then treats them like eight.
     */
    private final static String LABEL_BEGIN_PATTERN = "^(\\[)((#[a-zA-Z]+)|([0-9a-fA-F]{6,8}))(\\])$"; //"[ff0000]" 或 "[#red]"
    private final static String LABEL_END_TEXT = "[-]";
    //
    private List<Segment> list;

    public ColorString(List<Segment> list) {
        this.list = list;
    }

    public static ColorString valueOf(String str)
    {
        String label = null;
        int begin = 0;
        int count = 0;

        //
        char[] arr = str.toCharArray();
        List<Segment> list = new LinkedList<>();
        //
        for(int i = 0; i< arr.length; ) {
            // begin and count mark the pending run of plain characters, flushed as a Text segment
            // when a tag is found and once more after the loop.
            switch (arr[i]) {
                case '[':
                {
                    // Takes the nearest ']' that comes before any other '['; in "[a[ff0000]" the
                    // first '[' gets -1 and becomes text, and the second starts a tag.
                    int end = getLabelEnd(arr, i);
                    if(end != -1){
                        label = new String(arr, i, end - i + 1);
                        if(label.matches(LABEL_BEGIN_PATTERN)){
                            if(count > 0)
                                list.add(new Text(new String(arr, begin, count))); //text
                            //
                            list.add(Begin.valueOf(label));
                            int len = label.length(); //skip
                            begin = i + len;
                            i += len;
                            count = 0;
                            // This break leaves only the switch. A bracketed label that is neither
                            // tag falls through to default, so "[abc]" stays literal one character
                            // at a time.
                            break;
                        }else if(label.equals(LABEL_END_TEXT)) {
                            if(count > 0)
                                list.add(new Text(new String(arr, begin, count))); //text
                            //
                            list.add(Segment.END); //样式结束
                            int len = label.length(); //skip
                            begin = i + len;
                            i += len;
                            count = 0;
                            break;
                        }
                    }
                }
                // 不是标签时按普通字符处理
                default:
                    count += 1; //字符计数
                    i += 1;
            }
        }
        if(count > 0) {
            list.add(new Text(new String(arr, begin, count)));
        }
        //
        return new ColorString(list);
    }

    private static int getLabelEnd(char[] arr, int offset)
    {
        // Scanning starts after the opening '[', so "[]" returns offset+1 and yields the label
        // "[]", which matches neither tag.
        for(int i = offset+1; i< arr.length; i++){
            if(arr[i] == '[')
                return -1;
            else if(arr[i] == ']')
                return i;
        }
        return -1;
    }
    //
    //
    public void draw(Canvas canvas, float x, float y, Paint paint)
    {
        int color = paint.getColor();
        int preColor = color;
        float offset = x;
        for (Segment segment : this.list){
            //
            if (segment instanceof Begin) {
                // Only one colour is remembered. For "[ff0000]a[00ff00]b[-]c[-]", c is drawn red
                // and the second "[-]" sets red again; only the final restore brings back the
                // start colour.
                preColor = paint.getColor();
                paint.setColor(((Begin) segment).color);
            }
            else if (segment instanceof End) {
                paint.setColor(preColor);
            }
            else if (segment instanceof Text) {
                Text textSegment = (Text) segment;
                //
                float[] widths = new float[textSegment.text.length()];
                // The per-character widths are summed to get the x advance for the next segment.
                paint.getTextWidths(textSegment.text, widths); //不能通过length*size计算, 文字之间存在gap
                float textWidth = 0;
                for (int i=0; i<widths.length; i++) textWidth+=widths[i];
                canvas.drawText(textSegment.text, offset, y, paint);
                offset += textWidth; //逐段更新
            }
        }
        // Restores the colour the Paint had before drawing, whatever tags were left open.
        paint.setColor(color); //最后恢复
    }
    //
    public void dump()
    {
        for (Segment segment : this.list)
            Log.e(ColorString.LABEL_END_TEXT, "dump: " + segment);
    }


/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////// Segment
//
    public interface Segment {
        /**
         * End's constructor is private, so this is its only instance; draw detects it by type.
         */
        End END = new End(); // singleton
    }
    public static class Text implements Segment {
        String text;
        public Text(String text) { this.text = text; }
        @Override public String toString() { return this.text; }
    }
    public static class End implements Segment {
        private End() { }
        @Override public String toString() { return ColorString.LABEL_END_TEXT; }
    }
    public static class Begin implements Segment {
        int color;
    ////////////////////////////////
        public Begin(int color) { this.color = color; }
        public static Begin valueOf(String label) {
            if(label.startsWith("[#")) {
                //非标准: 颜色表
                String colorName = label.substring(2,label.length() - 1);
                // The name is the text between "[#" and the closing "]".
                return new Begin(ColorTable.translate(colorName));
            }else{
                //标准: 16进制
                String colorHex = label.substring(1,label.length() - 1);
                // Parsed as a long so that 8-digit values above 7fffffff still parse. The cast
                // then keeps the low 32 bits as the colour. Six digits are RGB, made opaque.
                long value = Long.parseLong(colorHex, 16);
                // For example, "ff0000" becomes 0xFFFF0000, while "80ff0000" keeps alpha 0x80.
                return new Begin((int) (colorHex.length() == 6 ? value | 0xFF000000L : value));
            }
        }
    ////////////////////////////////
        @Override
        public String toString() { return "[#" + Integer.toHexString(this.color) + "]"; }
    }
}
