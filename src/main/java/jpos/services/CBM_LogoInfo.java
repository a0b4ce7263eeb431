/*
 * Holds a logo's width, height and print data; the constructor and setLogoData assign the same
 * three fields, so an existing entry can be refilled in place.
 */
package jpos.services;

class CBM_LogoInfo {
    public int CBM_iLogoWidth = 0;                   
    public int CBM_iLogoHeight = 0; 
    public CBM_PrintDataByteArray CBM_LogoData = null;
    
    CBM_LogoInfo (int logoWidth,int logoHeight,CBM_PrintDataByteArray logoData) {
        this.CBM_iLogoWidth  = logoWidth;
        this.CBM_iLogoHeight = logoHeight;
        this.CBM_LogoData    = logoData;
    }
    
    void setLogoData (int logoWidth,int logoHeight,CBM_PrintDataByteArray logoData) {
        this.CBM_iLogoWidth  = logoWidth;
        this.CBM_iLogoHeight = logoHeight;
        this.CBM_LogoData    = logoData;
    }
};
