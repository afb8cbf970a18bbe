package com.meldavik.vms.framestore;

/**
 * Holders for frame flag bit values; the values are distinct powers of two, so a frame can carry
 * several at once.
 */
public abstract class FramestoreFlags
{
	public abstract class Frame
	{
		/**
		 * 
		 * Indicates this frame is a key frame.
		 * 
		 */
		public static final int KEY = 0x1;
		
		/**
		 * 
		 * Indicates the frame is actually only meta data.
		 * 
		 */
		public static final int META_DATA = 0x2;
		
		/**
		 * 
		 * Damaged frame.
		 * 
		 */
		public static final int DAMAGED = 0x4;
	}
}
