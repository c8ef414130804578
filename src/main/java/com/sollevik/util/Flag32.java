/*
 * Holds 32 flag bits in one int: set ORs bits in, and unset clears them with AND NOT. isset is
 * true only when every bit of the argument is on. With data 0b0101, isset(0b0001) is true and
 * isset(0b0011) is false, and isset(0) is always true.
 */
package com.sollevik.util;

/**
 * Flag32 处理 32-bites 位标志的管理
 *
 */
public class Flag32 {
    private int data;

   public Flag32(int flags) {
	   this.data = flags;
   }
   
   public Flag32() {
	   this.data = 0;
   }
    
   public void set(int flags) {
       this.data |= flags;
   }
   
   public void set( int flags, boolean v ) {
	   if (v) {
		   set( flags );
	   } else {
		   unset( flags );
	   }
   }
   
   public void unset( int flags ) {
	   this.data &= ~flags;
   }
   
   public boolean isset( int flags ) {
	   return (this.data&flags) == flags;
   }
   
   public void clear() {
	   this.data = 0;
   }
   
   public int getData() {
	   return data;
   }
   
   public void setData( int flags ) {
	   data = flags;
   }

}
