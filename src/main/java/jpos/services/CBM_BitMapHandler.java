/*
 * Loads a BMP from a file path or from bytes and records its converted and raw sizes plus the
 * caller's alignment. It keeps the BMP so that later calls can fetch its image in three byte
 * forms. bmpData starts null, so a load must come before any getter.
 */
package jpos.services;

import java.io.File;

import jpos.JposException;

public class CBM_BitMapHandler {

    public int           height      = 0;
    public int           width       = 0;
    public int           rawHeight   = 0;
    public int           rawWidth    = 0;
    public int           alignment   = 0;
    public BMP           bmpData     = null;

    public CBM_BitMapHandler(){
    }

    /**
     * Height is not read from BMP but derived as image byte count divided by width, e.g. 4800
     * bytes at width 48 gives 100; a zero width would throw ArithmeticException.
     */
    public void loadBMPData(String bmpFileName, int scaleWidth, int mapResolution, int align) throws Exception {

        // BMP takes mapResolution before scaleWidth, which is the opposite of this method's parameter order.
        BMP bitmap = new BMP(new File(bmpFileName),mapResolution,scaleWidth);
        byte[] image = bitmap.getImage();
        int newWidth = bitmap.getWidth();
        this.height = image.length / newWidth;
        this.width  = newWidth;
        this.rawHeight = bitmap.getRawHeight();
        this.rawWidth  = bitmap.getRawWidth();
        this.alignment = align;
        bmpData = bitmap;

    }

    /**
     * Same steps as the file overload but fed from bytes in memory; the argument order into BMP is
     * swapped here too.
     */
    public void loadBMPData(byte[] bmpFileData, int scaleWidth, int mapResolution, int align) throws Exception {

        BMP bitmap = new BMP(bmpFileData,mapResolution,scaleWidth);
        byte[] image = bitmap.getImage();
        int newWidth = bitmap.getWidth();
        this.height = image.length / newWidth;
        this.width  = newWidth;
        this.rawHeight = bitmap.getRawHeight();
        this.rawWidth  = bitmap.getRawWidth();
        this.alignment = align;
        bmpData     = bitmap;
    }


    /**
     * Each getter calls through bmpData, so before a load it throws NullPointerException.
     */
    public byte[] getBMPBytes() {
        return bmpData.getImage();
    }

    public byte[] getBMPDownloadBitImage() throws JposException {
        return bmpData.getDownloadBitImage();
    }

    public byte[] getBMPFSImage() throws JposException {
        return bmpData.getFSImage();
    }

}
