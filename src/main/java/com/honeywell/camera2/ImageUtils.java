/*
 * Copies the three planes of a YUV Image into byte arrays sized row stride times height, and can
 * then repack a luma copy without its row padding.
 */
package com.honeywell.camera2;

import android.media.Image;

import java.nio.ByteBuffer;

public class ImageUtils
{
	public static byte[] getYPlaneFromYuvImage(Image image)
	{
		ByteBuffer plane = image.getPlanes()[0].getBuffer();
		// The array holds rowStride*height bytes, but only plane.remaining() bytes are copied into
		// it; any bytes past that stay zero.
		byte[] lumaData = new byte[image.getPlanes()[0].getRowStride()*image.getHeight()];
		plane.get(lumaData, 0, plane.remaining());
		
		return lumaData;
	}
	
	public static byte[] getUPlaneFromYuvImage(Image image)
	{
		ByteBuffer plane = image.getPlanes()[1].getBuffer();
		byte[] uData = new byte[image.getPlanes()[1].getRowStride()*image.getHeight()];		
		plane.get(uData, 0, plane.remaining());
		
		return uData;
	}        	
	
	public static byte[] getVPlaneFromYuvImage(Image image)
	{
        ByteBuffer plane = image.getPlanes()[2].getBuffer();
        byte[] vData = new byte[image.getPlanes()[2].getRowStride()*image.getHeight()];
        plane.get(vData, 0, plane.remaining());
		
		return vData;
	}
	
	//copies each row's first width bytes, dropping the row stride padding
	public static byte[] getYPlaneFromYuvImageWoStride(byte[] inputYData, int width, int height, int rowStrideWidth)
	{
		// For width 4, rowStride 6 and height 2, padding is 2: row 0 copies source 0-3 to output
		// 0-3, srcIndex moves to 6, and row 1 copies source 6-9 to output 4-7.
		int padding=rowStrideWidth - width;
        byte[] dstYData=new byte[height*width];
        int srcIndex=0;
        
        for(int row=0; row<height; row++)
    	{
    		int dstIndex=row*width;
    		for(int col=0; col<width; col++)
    		{
    			dstYData[dstIndex+col]=inputYData[srcIndex+col];
    		}
    		srcIndex+=width+padding;
    	}
		
		return dstYData;
	}
	
}
