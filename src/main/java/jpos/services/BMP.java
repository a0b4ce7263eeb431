/*
 * Reads a BMP from a file or a byte array and turns it into a top-down monochrome raster with one
 * bit per pixel, then builds column-packed byte layouts from that raster when they are first asked
 * for. Each constructor passes a PCBinaryInputStream to read(). read() parses the file and info
 * headers, can decode the source again through ImageIO to rescale it, then reads the palette and
 * pixel rows and picks unpack01, unpack08 or unpack24 by bit count. The unpackers flip bottom-up
 * rows, pad each output row to 4 bytes and store that byte width in _width. The inner header and
 * palette classes share the enclosing info header, so palette size and entry width follow biSize.
 */
package jpos.services;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import jpos.JposConst;
import jpos.JposException;
import jpos.util.JposLogger;

/**
 * Each instance parses once, in its constructor. The getters then only read the resulting fields
 * or build and cache layouts derived from _imageData.
 */
public class BMP {
	/**
	 * イメージデータ
	 */
	private byte[] _imageData = null;
	
	/**
	 * イメージ
	 */
	private Image _image;
	
	/**
	 * ビットマップファイルヘッダ
	 */
	private BmpFileheader _bmp_fileheader = new BmpFileheader();
	
	/**
	 * ビットマップ情報ヘッダ
	 */
	private BmpInfoHeader _bmp_infoheader = new BmpInfoHeader();
	
	/**
	 * 色パレット
	 */
	private BmpPalette _bmp_palette;
	
	/**
	 * 幅
	 */
	private int _width;

	/**
	 * 高さ
	 */
	private int _height;
	
	/**
	 * FSイメージデータ
	 */
	private byte[] _FSImageData = null;

	/**
	 * ダウンロードビットイメージデータ
	 */
	private byte[] _downloadBitImageData = null;

	/**
	 * ビットイメージデータ
	 */
	private List<byte[]> _bitimageData = null;

	/**
	 * オリジナル幅
	 */
	private int _raw_width;
	
	/**
	 * オリジナル高さ
	 */
	private int _raw_height;
	
	/**
	 * マップ解像度
	 */
	private int _mapResolution = 0;
	
	/**
	 * プリンタ解像度
	 */
	private final int _PrinterResolution = 8000;

	/**
	 * ファイル
	 */
	private File _file = null;

	/**
	 * 読み込み元データのバイト数
	 */
	private long _sourceLength = 0L;

	/**
	 * 読み込み元データ (バイト配列から読む場合)
	 */
	private byte[] _sourceData = null;

	/**
	 * ログ
	 */
	private JposLogger _jposlogger = new JposLogger(BMP.class.getName()); 
	
	/**
	 * getBMPInputStream may already have re-encoded the file as a 24-bit BMP in memory and set
	 * _sourceLength. _file is set before read() so the rescaling branch can open the file again.
	 * The raw sizes are taken after read(), so they reflect any rescaling.
	 */
	public BMP(File f, int resolution,int scaleWidth) throws JposException {
		try {
			PCBinaryInputStream s = getBMPInputStream(f);
			_file = f;
			_mapResolution = resolution;
			read(s, scaleWidth);
			_raw_width = _bmp_infoheader.biWidth;
			_raw_height = _bmp_infoheader.biHeight;
		} catch (IOException e) {
			System.err.println(e);
			// Any I/O failure during opening or conversion is reported as JPOS_E_ILLEGAL.
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"IOException");
		} catch (JposException e) {
			throw e;
		}
	}

	/**
	 * _file stays null here, so the rescaling branch in read() decodes the kept byteArray instead.
	 */
	public BMP(byte[] byteArray, int resolution,int scaleWidth) throws JposException {
		// The bytes are not converted first, so they must already be a BMP. The signature check in
		// BmpFileheader.read rejects anything else.
		try {
			PCBinaryInputStream s = new PCBinaryInputStream(byteArray);
			_sourceData = byteArray;
			_sourceLength = byteArray.length;
			_mapResolution = resolution;
			read(s, scaleWidth);
			_raw_width = _bmp_infoheader.biWidth;
			_raw_height = _bmp_infoheader.biHeight;
		} catch (IOException e) {
			System.err.println(e);
		} catch (JposException e) {
			throw e;
		}
	}
	
	public byte[] getImage() {
		return _imageData;
	}
	
	public void setImage(byte[] imagedata) {
		_imageData = imagedata;
	}
	
	/**
	 * Built once from _imageData and cached, so it relies on read() having finished. Later calls
	 * return the same array.
	 */
	public byte[] getFSImage() throws JposException {
		if (_FSImageData == null) {
			makeFSImageData();
		}
		return _FSImageData;
	}

	/**
	 * makeDownloadBitImageData leaves the field null when there is no raster or the size limits
	 * are exceeded. In that case this returns null and each call tries again.
	 */
	public byte[] getDownloadBitImage() throws JposException {
		if (_downloadBitImageData == null) {
			makeDownloadBitImageData();
		}
		return _downloadBitImageData;
	}

	/**
	 * On success _imageData holds the unpacked raster. Any IOException is logged, the stream is
	 * closed and JPOS_E_ILLEGAL is thrown instead.
	 */
	void read(PCBinaryInputStream bs,int scaleWidth) throws JposException {
		int len = 0;
		int colorCount = 0;
		int stride = 0;
		byte[] pixbuf = null;

		try {
			//ファイルヘッダ読み込み
			_bmp_fileheader.read(bs);
			//情報ヘッダ読み込み
			_bmp_infoheader.read(bs);

			// Rescaling decodes the original file (or bytes) again with ImageIO, re-encodes it as a
			// BMP and re-parses both headers from those bytes. _sourceLength is replaced so the
			// bounds checks below measure the new buffer.
			if (_mapResolution == 1 || scaleWidth > 0) {

				// The original header densities are read before the headers are re-parsed from the
				// rescaled bytes.
				int xPelsPerMeter = _bmp_infoheader.biXPelsPerMeter;
				int yPelsPerMeter = _bmp_infoheader.biYPelsPerMeter;
				
				// A zero density falls back to 3780, so the divisions in the resolution conversion
				// never divide by zero.
				if(xPelsPerMeter == 0){xPelsPerMeter = 3780;}
				if(yPelsPerMeter == 0){yPelsPerMeter = 3780;}
				
				// The source is decoded again from its start, because bs has already moved past
				// the headers.
				java.io.InputStream fis = (_file != null) ? new FileInputStream(_file)
						: new java.io.ByteArrayInputStream(_sourceData);
				BufferedImage bufferedImage = ImageIO.read(fis);
				fis.close();
				int height = bufferedImage.getHeight();
				int width = bufferedImage.getWidth();

				// The aspect ratio is kept with integer division. For example, 400x300 scaled to
				// width 200 gives height 300 * 200 / 400 = 150.
				if(scaleWidth > 0) {
					// 縦横比を保ったまま指定幅に拡縮
					height = height * scaleWidth / bufferedImage.getWidth();

					width = scaleWidth;
				}

				// マップ解像度が1の場合はプリンタ解像度に換算
				if(_mapResolution == 1) {
					// For example, width 200 at 3780 pels per metre becomes 200 * 8000 / 3780 =
					// 423 after truncation.
					width = (width * _PrinterResolution) / xPelsPerMeter;
					height = (height * _PrinterResolution) / yPelsPerMeter;
				}

				ByteArrayOutputStream outBmpStream = new ByteArrayOutputStream();
				BufferedImage bufferedImage2;
				// A binary image keeps its 1-bit type, so the re-encoded BMP still goes to
				// unpack01. Every other type becomes 24-bit BGR and goes to unpack24.
				if(bufferedImage.getType() == BufferedImage.TYPE_BYTE_BINARY) {
					bufferedImage2 = new BufferedImage(width, height, bufferedImage.getType());
				} else {
					bufferedImage2 = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
				}
				
				// The area-averaged scaled instance is drawn at the target size into the new
				// buffer.
				bufferedImage2.getGraphics().drawImage(bufferedImage.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING), 0, 0, width, height, null);
				ImageIO.write(bufferedImage2,"bmp", outBmpStream);
				byte[] scaledBytes = outBmpStream.toByteArray();
				_sourceLength = scaledBytes.length;
				// The old stream is closed and replaced before the headers are read again. This
				// overwrites the header fields parsed from the original source.
				bs.close();
				bs = new PCBinaryInputStream(scaledBytes);
				outBmpStream.close();
				//ファイルヘッダ読み込み
				_bmp_fileheader.read(bs);
				//情報ヘッダ読み込み
				_bmp_infoheader.read(bs);
			}
				
			
			
			//色パレットフィールド読み込み
			if (_bmp_infoheader.biClrUsed != 0)
				colorCount = _bmp_infoheader.biClrUsed;
			else if (_bmp_infoheader.biBitCount < 16)
				colorCount = 1 << _bmp_infoheader.biBitCount;

			// Each palette entry takes at most 4 bytes, so a palette larger than the whole source is
			// rejected. A negative biClrUsed is rejected as well.
			if (colorCount < 0 || 4L * colorCount > _sourceLength) {
				throw new IOException("Invalid BMP palette size.");
			}

			// The palette must be read directly after the info header. When colorCount is 0 (16
			// bpp or more with biClrUsed 0) nothing is read.
			_bmp_palette = new BmpPalette(colorCount);
			_bmp_palette.read(bs);

			
			//ヘッダとピクセルデータの間を読み飛ばす
			long gap = _bmp_fileheader.bfOffBits - (_bmp_fileheader.getSize() + _bmp_infoheader.getSize() + _bmp_palette.getSize());
			// The gap is bfOffBits minus 14 header bytes, the info header and the palette. For
			// example, bfOffBits 62 with a 40-byte header and two 4-byte entries gives 0. A
			// negative gap skips nothing.
			if (gap > 0L) (bs).skip(gap);

			//ピクセルバッファサイズ
			long rowBytes = ((((long) _bmp_infoheader.biWidth * _bmp_infoheader.biBitCount) + 31) / 32) * 4;
			// rowBytes is the 4-byte-aligned source row, computed in long so the width times bit
			// count cannot overflow. For example, width 100 at 1 bpp gives (100 + 31) / 32 * 4 =
			// 16. Negative heights, and so top-down BMPs, are rejected.
			if (_bmp_infoheader.biWidth < 0 || _bmp_infoheader.biHeight < 0
					|| rowBytes < 0 || rowBytes > _sourceLength
					|| rowBytes * _bmp_infoheader.biHeight > _sourceLength) {
				throw new IOException("Invalid BMP image size.");
			}
			stride = (int) rowBytes;
			// BmpInfoHeader.read fills in biSizeImage when the file leaves it zero, so the stride
			// product is mostly a fallback.
			if (_bmp_infoheader.biSizeImage != 0)
				len = _bmp_infoheader.biSizeImage;
			else
				len = stride * _bmp_infoheader.biHeight;

			if (len < 0 || len > _sourceLength) {
				throw new IOException("Invalid BMP image size.");
			}

			pixbuf = new byte[len];
			//イメージをByteArrayに読み込み
			bs.readByteArray(pixbuf);

			bs.close();
			
		} catch (IOException e) {
			_jposlogger.writeErrorLog("ERROR","read","バイトデータ読み込み処理",e);
			System.err.println(e);
			try {
				bs.close();
			} catch (IOException e2) {
			}
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}

		try {
			// 1 bpp is copied bit for bit. Counts from 2 to 7 go to unpack08, which converts only
			// 4 bpp and returns a zero-filled raster otherwise. 8 bpp and higher are thresholded
			// or dithered in unpack24.
			if (_bmp_infoheader.biBitCount == 1) { // 1bpp
				_imageData = unpack01(pixbuf, stride);
			} else if (_bmp_infoheader.biBitCount < 8) {
				_imageData = unpack08(pixbuf, stride);
			} else {
				_imageData = unpack24(pixbuf, stride);
			}
		} catch (JposException e) {
			_jposlogger.writeErrorLog("ERROR","read","コマンドバイトデータ生成",e);
			throw e;
		}
	}
	
	/**
	 * The output is a sequence of pixel columns, left to right. Each column holds one byte per
	 * 8-row band from top to bottom, with the upper row in the high bit. For example, a 20x10
	 * image gives 3 byte columns, 24 pixel columns and 2 bands, for 48 bytes.
	 */
	private void makeFSImageData() throws JposException {

		try {
			
			// width counts byte columns and height counts 8-row bands, both rounded up.
			int width = (_bmp_infoheader.biWidth + 7) / 8;
			int height = (_bmp_infoheader.biHeight + 7) / 8;
			//4バイトセクター (バイト) = (Width + 31) / 32 × 4
			int fourbytebits = ((_bmp_infoheader.biWidth) + 31) / 32 * 4;
			
			byte[] imageByte = new byte[width * height * 8];
			int imageIdx = 0;
			
			//横方向のバイト単位ループ
			for(int i = 0 ; i < width ; i++) {
				//バイト内のビット位置ループ
				for(int j = 0;j < 8;j++) {
					//ビットイメージのビットを立てる
					int bit = j;
					// For each band k, one output byte is built from rows k*8 to k*8+7 of pixel
					// column i*8+j.
					for(int k = 0 ; k < height ; k++) {
						//縦8ドットで1バイトを生成
						String binaryString = new String("");
						for(int l = 0 ; l < 8 ; l++) {
							// _imageData rows are fourbytebits apart. For example, k 1, l 3 and i
							// 2 with a 4-byte row give 32 + 12 + 2 = 46.
							int dataIdx =  (
									(k * 8 * fourbytebits) 
									+ (fourbytebits * l) 
									+ i);
							// Rows past the end of the raster add no character. The loop below
							// pads those with '0', so they print as clear bits.
							if(_imageData.length > dataIdx) {
								//10進データ
								int data = _imageData[dataIdx] & 0xff;
								//2進データ(文字列、8桁)
								String binData = Integer.toBinaryString(data);
								binData = String.format("%08d", Integer.valueOf(binData));
								
								int mask = 0;
								
								// Bit position 0 maps to mask 128, so pixel columns run from the
								// high bit to the low bit within each source byte.
								if(bit == 0){
									mask = 128;
								}
								if(bit == 1){
									mask = 64;
								}
								if(bit == 2){
									mask = 32;
								}
								if(bit == 3){
									mask = 16;
								}
								if(bit == 4){
									mask = 8;
								}
								if(bit == 5){
									mask = 4;
								}
								if(bit == 6){
									mask = 2;
								}
								if(bit == 7){
									mask = 1;
								}
								
								if((data & mask) == mask){
									binaryString+="1";
								}else{
									binaryString+="0";
								}
							}
						}
						//データの補填
						int diff = binaryString.length();
						for(int m = diff ; m < 8 ; m++){
							binaryString+="0";
						}
						
						//2進数1バイト
						imageByte[imageIdx] = (byte) Integer.parseInt(binaryString,2);
						imageIdx++;
					}
				}
			}
			
			_FSImageData = imageByte;
		
		} catch (Exception e) {
			_jposlogger.writeErrorLog("ERROR","makeBitmapImageData","ビットイメージデータ変換エラー",e);
			e.printStackTrace();
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}
	}

	/**
	 * Each pixel column x occupies columnBytes consecutive bytes at height * x. Each byte packs 8
	 * vertical pixels with the upper one in bit 7. The layout is stored only when the byte width
	 * is at most 255, the column bytes at most 48 and their product at most 1536.
	 */
	private void makeDownloadBitImageData() throws JposException {

		byte[] bitmapByte = null;
		int imageWidth = _bmp_infoheader.biWidth;
		int imageHeight = _bmp_infoheader.biHeight;
		int bitMask = 128;
		// This is the row count rounded up to 32 and expressed in bytes. For example, imageWidth 100
		// and imageHeight 40 give 13 * 8 = 104, within the limits.
		int columnBytes = ((imageHeight) + 31) / 32 * 4;
		int rowBytes = ((imageWidth) + 31) / 32 * 4;
		int x;
		int byteRow;
		int bitPos;
		
		try {

			// Without a raster there is nothing to pack, and the cached field stays null.
			if(_imageData == null) {
				return;
			}
			
			int width = (imageWidth + 7) / 8;
			int height = columnBytes;
			
			// The buffer has one slot group per pixel column up to the byte-rounded width. Only
			// the first imageWidth columns are written, so the rest stay zero.
			bitmapByte = new byte[width * height * 8];
			boolean widthPixFlag = false;
			boolean heightPixFlag = false;
			
			if (width <= 255) {
				widthPixFlag = true;
			}
			if (height <= 48) {
				heightPixFlag = true;
			}
			
			if (widthPixFlag && heightPixFlag && 1536 >= (width * height)) {

				// 縦8ドットを1バイトとして列ごとに詰める
				int column = 0;
				for (x = 0; x < imageWidth; x++) {
					
					int row = 0;
					for (byteRow = 0; byteRow < height; byteRow++) {
						
						int columnByte = 0;

						for (bitPos = 7; bitPos >= 0; bitPos--) {
							// row advances once per bit across all byteRow passes, so it equals
							// byteRow * 8 + (7 - bitPos). The source byte is that row's entry at
							// byte column `column`.
							int dataIdx = (rowBytes * row) + column;

							// Rows added by rounding the height up to 32 fall outside the image
							// and stay clear.
							if(row < imageHeight && dataIdx < _imageData.length) {
								//10進データ
								int data = _imageData[dataIdx] & 0xff;

								//ビットパターン

								//2進数に変換
								int dot = 0;
								// bitMask selects pixel x inside its source byte.
								if ((data & bitMask) == 0){
									dot = 0;
							   	}else{
							   	    dot = 1;
							   	}
								
								columnByte = columnByte + (dot << bitPos);
							}

							row++;
						}
						if ((height * x) + byteRow < bitmapByte.length) {
							bitmapByte[(height * x) + byteRow] = (byte) columnByte;
						}
					}

					// bitMask walks 128 down to 1 across 8 pixel columns, then moves to the next
					// byte column.
					bitMask /= 2;
					if (bitMask < 1) {
						bitMask = 128;
						column++;
					}
				}

				_downloadBitImageData = bitmapByte;
			}
		
		} catch (Exception e) {
			_jposlogger.writeErrorLog("ERROR","makeBitmapImageData","ダウンロードビットイメージデータ変換エラー",e);
			e.printStackTrace();
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}
	}

	/**
	 * Copies 1-bpp rows in reverse order into a buffer with the same padded stride, so a set bit
	 * always means the darker palette entry. With white at index 0 the bits are copied. With black
	 * at index 0 they are inverted. Any other full-byte palette raises an extended error.
	 */
	byte[] unpack01(byte[] raster, int stride) throws JposException {
		int i, j, k, bwidth;

		// パディング分を含めた1行のバイト数
		bwidth = ((_bmp_infoheader.biWidth + 31) / 32) * 4;

		// 32bit境界に詰めた時点での横サイズ(width)
		_width = bwidth; // 横サイズ（バイト単位、32bit境界）

		// raster is read in file order through k, one stride per row, while bidx writes each row
		// at its flipped position.
		byte[] out = new byte[bwidth * _bmp_infoheader.biHeight];

		// remain counts bytes that hold real pixels. For example, width 20 gives 2 full bytes and
		// a tail of 4 pixels, so remain is 3.
		int remain = _bmp_infoheader.biWidth / 8;
		// tailPixels is the number of pixels in the last partial byte of a row.
		Byte tailPixels = new Integer(_bmp_infoheader.biWidth % 8).byteValue();
		if (tailPixels != 0)
			remain++;

		// BMPは下の行から格納されているので逆からアクセスにする
		for (i = 1, k = 0; i <= _bmp_infoheader.biHeight; i++) {
			int bidx = (_bmp_infoheader.biHeight - i) * bwidth; // 反転用に逆からアクセスとする
			for (j = 0; j < bwidth; j++, k++) {
				// The test reduces to j < remain. Bytes from remain up to bwidth are row padding
				// and are written as zero.
				if (bwidth <= remain || (j + (bwidth - remain)) < bwidth) {
					Byte B = new Integer(raster[k]).byteValue();
					int masked = 0;
					// This holds only for the last real byte, j == remain - 1, when the width is
					// not a multiple of 8.
					if (tailPixels != 0
							&& (j + 1 + (bwidth - remain)) >= bwidth) {
						// 行末の端数ビットのみ残す
						if (   _bmp_palette.b[0] == 0x00 
							&& _bmp_palette.g[0] == 0x00 
							&& _bmp_palette.r[0] == 0x00 
							&& _bmp_palette.b[1] == -1 
							&& _bmp_palette.g[1] == -1
							&& _bmp_palette.r[1] == -1) {
							// The tail byte is inverted for a black-first palette before masking,
							// so it matches the full bytes of the row.
							B = (byte) ~B;
						}
						// For example, tailPixels 2 gives 0xff << 6, which keeps the top two bits as
						// 0xC0 and clears padding bits.
						Byte B_mask = new Integer(0xff << (8 - tailPixels)).byteValue();
						B = new Integer(B & B_mask).byteValue();
						out[bidx + j] = new Integer(B).byteValue();
					} else {
						if (_bmp_palette.b[0] == -1
								&& _bmp_palette.g[0] == -1
								&& _bmp_palette.r[0] == -1
								&& _bmp_palette.b[1] == 0x00
								&& _bmp_palette.g[1] == 0x00
								&& _bmp_palette.r[1] == 0x00) {
							out[bidx + j] = new Integer(B).byteValue();
						} else if (_bmp_palette.b[0] == 0x00
								&& _bmp_palette.g[0] == 0x00
								&& _bmp_palette.r[0] == 0x00
								&& _bmp_palette.b[1] == -1
								&& _bmp_palette.g[1] == -1
								&& _bmp_palette.r[1] == -1) {
							out[bidx + j] = new Integer(~B).byteValue();
						} else {
							throw new JposException(
									JposConst.JPOS_E_EXTENDED,
									207,
									"The specifed file is either not a bitmap file, or it is an unsupported format.");
						}
					}
				} else {
					// Padding bytes past the real pixels are cleared so they print nothing.
					out[bidx + j] = new Integer(0x00).byteValue();
				}
			}
		}

		return out;
	}

	/*
	 * RGB値を グレースケールに変換する
	 */
	protected int grayscaleValue(int rawRGB) {
		// The weights sum to 100. For example, 0xFF8000 gives (30*255 + 59*128 + 0) / 100 = 15202
		// / 100 = 152.
		int Red = (rawRGB & 0xff0000) >> 16;
		int Green = (rawRGB & 0xff00) >> 8;
		int Blue = (rawRGB & 0xff);
		// 一般的なRGB->グレースケール変換の係数
		return (30 * Red + 59 * Green + 11 * Blue) / 100;
	}

	/**
	 * This is the header height, which is the rescaled height when read() rescaled the image.
	 */
	public int getHeight() {
		return _bmp_infoheader.biHeight;
	}

	/**
	 * This is the padded byte width set by the unpackers, not a pixel count. For example, 100
	 * pixels give 16. It is 0 after an unsupported bit count in unpack24.
	 */
	public int getWidth() {
		return _width;
	}

	public int getRawWidth() {
		return _raw_width;
	}

	public int getRawHeight() {
		return _raw_height;
	}
	/*
	 * 8/16/24/32bppの画像を1bppのモノクロデータに変換する
	 */
	byte[] unpack24(byte[] raster, int stride) throws JposException {
		int i, j, k, bwidth;
		double r, g, b, d;
		bwidth = 0;
		r = 0;
		g = 0;
		b = 0;
		d = 0;
		// 4x4ディザ行列
		int bitmap[] = new int[16];
		// The matrix holds each value from 0 to 15 once. It is indexed by row mod 4 and column mod
		// 4 and scaled below to thresholds from 8 to 248.
		bitmap[0] = 10;
		bitmap[1] = 4;
		bitmap[2] = 6;
		bitmap[3] = 8;
		bitmap[4] = 12;
		bitmap[5] = 0;
		bitmap[6] = 2;
		bitmap[7] = 14;
		bitmap[8] = 7;
		bitmap[9] = 9;
		bitmap[10] = 11;
		bitmap[11] = 5;
		bitmap[12] = 3;
		bitmap[13] = 15;
		bitmap[14] = 13;
		bitmap[15] = 1;

		// 1行の実データのバイト数
		int remain = (_bmp_infoheader.biWidth * _bmp_infoheader.biBitCount) / 8;
		bwidth = ((_bmp_infoheader.biWidth + 31) / 32) * 4;
		int off = (stride - remain); // 1行あたりのパディングバイト数

		// Only 8, 16, 24 and 32 bpp are converted. Any other depth yields an empty raster and
		// _width 0.
		switch (_bmp_infoheader.biBitCount) {
		case 32:
		case 24:
		case 16:
		case 8: { // 8, 16, 24, 32それぞれで対応必要

			int bpp = _bmp_infoheader.biBitCount / 8;
			_width = bwidth; // 横サイズ（バイト単位、32bit境界）

			// 32bit境界に詰めた時点での横サイズ(width)
			byte[] out = new byte[bwidth * _bmp_infoheader.biHeight];
			long b_temp = 0;
			int idx = 0;

			try {

				// BMPは下の行から格納されているので逆からアクセスにする
				for (i = 1; i <= _bmp_infoheader.biHeight; i++) {
					int bidx = (_bmp_infoheader.biHeight - i) * bwidth; // 反転用に逆からアクセスとする
					// Source rows are read in file order, bottom row first, from the start of row
					// i - 1.
					idx = (i - 1) * stride;
					b_temp = 0;
					// Each k is one output byte covering pixels j to j+7. The inner loop fills
					// bits from 7 down and stops at the end of the source row.
					for (j = 0, k = 0; j < _bmp_infoheader.biWidth; j += 8, k++) {
						// 8bit境界で見て 立てるか下げるかの2値を詰め込む
						out[k + bidx] = 0;
						// idx < i*stride keeps reads inside the current source row.
						for (int l = 7; l >= 0 && idx < (i * stride); l--) {
							// 7bit目から下位bitに向かって下げる
							Byte B = new Integer(0).byteValue();
							// b_temp counts source bytes used in this row. Once b_temp plus off
							// reaches the stride, only padding remains, so the pixel counts as
							// white and idx jumps to the next row, which ends the inner loop. For
							// example, width 10 at 24 bpp pads after pixel 9, when b_temp is 30.
							if (off != 0
									&& (b_temp + off) >= stride) {
								// パディング分を読み飛ばす
								B = new Integer(0xff).byteValue();
								d = 255;
								idx += off;
							} else {
								// 実際にイメージから取得する
								switch (bpp) {
								case 4:
									B = new Integer(raster[idx++]
											| raster[idx++]
											| raster[idx++] | raster[idx++])
											.byteValue();
									break;
								case 2:
									B = new Integer(raster[idx++]
											| raster[idx++]).byteValue();
									break;
								case 1:
									// An 8-bpp pixel must index a pure black or pure white palette
									// entry. Any other entry throws, and the catch below rethrows
									// it as the same extended error.
									int paletteIndex = raster[idx++] & 0xff;
									if (_bmp_palette.IsColorBlack(paletteIndex)) { 
										B = new Integer(0).byteValue();
									} else if (_bmp_palette.IsColorWhite(paletteIndex)) {
										B = new Integer(255).byteValue();
									} else {
										// サポートしない　エラーで良い
										throw new JposException(
												JposConst.JPOS_E_EXTENDED,
												207,
												"The specifed file is either not a bitmap file, or it is an unsupported format.");
									}
									break;
								case 3:
									r = raster[idx + 2] & 0xff;
									g = raster[idx + 1] & 0xff;
									b = raster[idx + 0] & 0xff;
									// sRGBのガンマ補正値
									r = Math.pow(r, 2.2) * 0.222015;
									g = Math.pow(g, 2.2) * 0.706655;
									b = Math.pow(b, 2.2) * 0.071330;
									d = Math.pow(r + g + b,
											1.0 / 2.2);

									idx += 3;
									break;
								}
							}
							
							int color = 0;
							if(bpp == 3){
								// ディザ行列の閾値と輝度を比較する
								color = ((bitmap[((_bmp_infoheader.biHeight - i) % 4) * 4 + (j - (l - 7)) % 4] * 16) + 8) > d ? 1 : 0;
							}else{
								// Outside 24 bpp, a byte below 232 sets the bit. For 8 bpp, black
								// becomes 1 and white 0.
								color = ((B & 0xff) < 232) ? 1 : 0;
							}

							Byte B_value = new Integer(color << l).byteValue();
							out[k + bidx] = new Integer(out[k + bidx] | B_value).byteValue();
							// The bytes-used count has to advance by the pixel size for the
							// padding test to line up with the stride.
							b_temp += bpp;
						}

						// 8回ループするので次のバイトに繰り上げ

					}
				}
			} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_EXTENDED, 207,
						"The specifed file is either not a bitmap file, or it is an unsupported format.", e);
			}
			return out;
		}
		default:
			_width = 0;
			return new byte[0];
		}
	}

	/**
	 * Each 4-bpp source byte holds two pixels. Each pixel becomes 1 for a black palette entry and
	 * 0 for white, so four source bytes fill one output byte. Other palette colours throw an
	 * extended error.
	 */
	byte[] unpack08(byte[] raster, int stride) throws JposException {
		// 4bppのパレットインデックス画像を1bppに変換する
		int bwidth = 0, i, j, k;

		// 32bit境界に詰めた時点での横サイズ(width)
		bwidth = ((_bmp_infoheader.biWidth + 31) / 32) * 4;

		// A non-zero remainder means the row ends with a byte holding one real pixel, and B_temp
		// keeps that as a flag.
		int remain = (_bmp_infoheader.biWidth * _bmp_infoheader.biBitCount) % 8;
		// For example, width 5 at 4bpp gives stride 4 and 2 full bytes, so off is 2. That drops to 1
		// because the odd third byte holds a real pixel.
		int off = stride - (_bmp_infoheader.biWidth * _bmp_infoheader.biBitCount / 8);
		Byte B_temp = new Integer(remain).byteValue();
		if (remain != 0)
			off--;

		// out用のバイト配列は32bit境界に調整されている
		_width = bwidth; // 横サイズ（バイト単位、32bit境界）
		byte[] out = new byte[bwidth * _bmp_infoheader.biHeight];

		if (_bmp_infoheader.biBitCount == 4) {
			try {
				for (i = 1; i <= _bmp_infoheader.biHeight; i++) {
					int bidx = (_bmp_infoheader.biHeight - i) * bwidth; // 反転用に逆からアクセスとする
					long b_temp = 0;
					int idx = (i - 1) * stride;
					for (j = 0, k = 0; j < _bmp_infoheader.biWidth; j += 8, k++) {
						out[k + bidx] = 0;
						// l = 4 writes the pair into bits 7 and 6, and l = 1 into bits 1 and 0.
						for (int l = 4; l >= 1 && idx < (i * stride); l--) {
							// 1バイト(2ピクセル)ずつ2bitにして上位bitから詰める
							int val = 0;
							int light = 0;
							int pair = 0;
							Byte B;
							// Padding is detected as in unpack24. pair marks it so the low nibble
							// is also treated as white.
							if (off != 0
									&& (b_temp + off) >= stride) {
								// パディング分を読み飛ばす
								pair = 0xff;
								B = new Integer(255).byteValue();
								idx += off;
							} else {
								B = raster[idx++];
								// 上位4ビットのパレットインデックス
								Byte B_value = new Integer((B & 0xf0) >> 4).byteValue();
								if (_bmp_palette.IsColorBlack(B_value & 0x0f)) {
									light = 1;
								} else if (_bmp_palette.IsColorWhite(B_value & 0x0f)) {
									light = 0;
								} else {
									// サポートしない　エラーで良い
									throw new JposException(
											JposConst.JPOS_E_EXTENDED,
											207,
											"The specifed file is either not a bitmap file, or it is an unsupported format.");
								}
							}

							// 下位4ビットのパレットインデックス
							if (pair == 0
									&& (B_temp == 0 || b_temp + (off + 1) != stride)) {
								Byte B_value = new Integer(B & 0x0f).byteValue();
								if (_bmp_palette.IsColorBlack(B_value & 0x0f)) {
									val = 1;
								} else if (_bmp_palette.IsColorWhite(B_value & 0x0f)) {
									val = 0;
								} else {
									// サポートしない　エラーで良い
									throw new JposException(
											JposConst.JPOS_E_EXTENDED,
											207,
											"The specifed file is either not a bitmap file, or it is an unsupported format.");
								}
							} else {
								// 行末の端数ピクセルは白とする
								val = 0;
							}
							// 2値にする時点で2bit分になっている
							val = (light << 1) | val;
							Byte B_value = new Integer(val << ((l - 1) * 2)).byteValue();
							out[k + bidx] = new Integer(out[k + bidx] | B_value).byteValue();
							b_temp++;
						}

						// 4回ループするので次のバイトに繰り上げ
					}
				}
				return out;
			} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_EXTENDED, 207,
						"The specifed file is either not a bitmap file, or it is an unsupported format.", e);
			}
		}
		// Any bit count other than 4 returns the raster zero-filled at the padded size.
		return out;
	}

	/**
	 * Reverses the byte order and the bit order inside each byte, which turns a packed 1-bpp
	 * buffer through 180 degrees. For example, {0x03, 0x00} becomes {0x00, 0xC0}.
	 */
	byte[] rotate180(byte[] in) {
		int idx = in.length;
		byte[] out = new byte[idx];
		byte source, reversed;
		for (int i = 0; i < in.length; i++) {
			source = in[idx - (i + 1)];
			reversed = 0;
			// ビット順を反転する
			for (int j = 0; j < 8; j++) {
				reversed <<= 1;
				if ((source & 0x01) == 0x01)
					reversed++;
				// source is sign-extended on each shift, but only the low bit is tested and
				// exactly 8 shifts are done, so each original bit is read once.
				source >>= 1;
			}
			out[i] = reversed;
		}
		return out;
	}

	/**
	 * Holds the 14-byte file header. bfOffBits is where the pixel data starts, and read() uses it
	 * to compute the gap to skip.
	 */
	class BmpFileheader {
		byte[] bfType;
		int bfSize;
		short bfReserved1;
		short bfReserved2;
		int bfOffBits;

		public BmpFileheader() {
			bfType = new byte[] { 0x42, 0x4d };
			bfReserved1 = 0;
			bfReserved2 = 0;
		}

		int getSize() {
			return (2 + 4 + 2 + 2 + 4);
		}

		void read(PCBinaryInputStream bs) throws IOException {
			try {
				bfType[0] = (byte) bs.readByte();
				bfType[1] = (byte) bs.readByte();
				// Anything other than the standard "BM" signature stops parsing with an
				// IOException.
				if ((bfType[0] != 0x42 || bfType[1] != 0x4D)) {
					throw new IOException("Invalid BMP 3.0 File.");
				}
				bfSize = (int) bs.readInt();
				bfReserved1 = (short) bs.readShort();
				bfReserved2 = (short) bs.readShort();
				bfOffBits = (int) bs.readInt();
			} catch (IOException e) {
				System.err.println(e);
				throw e;
			}
		}

		/**
		 * Writes the fields in the same order read() consumes them. I/O errors are only printed.
		 */
		void write(PCBinaryOutputStream bs) {
			try {
				bs.writeByte(bfType[0]);
				bs.writeByte(bfType[1]);
				bs.writeInt(bfSize);
				bs.writeShort(bfReserved1);
				bs.writeShort(bfReserved2);
				bs.writeInt(bfOffBits);
			} catch (IOException e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * biSize selects the layout. 12 means the core header with 16-bit width and height and no
	 * compression, density or colour-count fields. Other sizes use the 40-byte layout.
	 */
	class BmpInfoHeader {
		int biSize;
		int biWidth;
		int biHeight;
		short biPlanes;
		short biBitCount;
		int biCompression;
		int biSizeImage;
		int biXPelsPerMeter;
		int biYPelsPerMeter;
		int biClrUsed;
		int biClrImportant;

		public BmpInfoHeader() {
			biSize = 40;
			biPlanes = 1;
		}

		int getSize() {
			return biSize;
		}

		void read(PCBinaryInputStream bs) throws IOException {
			try {
				biSize = (int) bs.readInt();
				if (biSize == 12) {
					biWidth = (int) bs.readShort();
					biHeight = (int) bs.readShort();
					biPlanes = (short) bs.readShort();
					biBitCount = (short) bs.readShort();
				} else {
					biWidth = (int) bs.readInt();
					biHeight = (int) bs.readInt();
					biPlanes = (short) bs.readShort();
					biBitCount = (short) bs.readShort();
					biCompression = (int) bs.readInt();
					biSizeImage = (int) bs.readInt();
					biXPelsPerMeter = (int) bs.readInt();
					biYPelsPerMeter = (int) bs.readInt();
					biClrUsed = (int) bs.readInt();
					biClrImportant = (int) bs.readInt();
					// A 108- or 124-byte header goes on with masks and colour space, skipped here.
					if (biSize > 40) bs.skip(biSize - 40);
				}
			} catch (IOException e) {
				System.err.println(e);
				throw e;
			}
			// A missing image size is derived from the aligned stride. For example, width 100 at 1
			// bpp and height 50 give 16 * 50 = 800.
			if (biSizeImage == 0)
				biSizeImage = (((biWidth * biBitCount + 31) >> 5) << 2)
						* biHeight;
			// Filling in the palette count here means read() sizes the palette from biClrUsed for
			// every depth below 16.
			if (biClrUsed == 0 && biBitCount < 16)
				biClrUsed = 1 << biBitCount;
		}

		/**
		 * Writes only the 12- or 40-byte layout, so fields past 40 bytes that read() skipped are
		 * not written back.
		 */
		void write(PCBinaryOutputStream bs) {
			try {
				bs.writeInt(biSize);
				if (biSize == 12) {
					bs.writeShort((short) biWidth);
					bs.writeShort((short) biHeight);
					bs.writeShort(biPlanes);
					bs.writeShort(biBitCount);
				} else {
					bs.writeInt(biWidth);
					bs.writeInt(biHeight);
					bs.writeShort(biPlanes);
					bs.writeShort(biBitCount);
					bs.writeInt(biCompression);
					bs.writeInt(biSizeImage);
					bs.writeInt(biXPelsPerMeter);
					bs.writeInt(biYPelsPerMeter);
					bs.writeInt(biClrUsed);
					bs.writeInt(biClrImportant);
				}
			} catch (IOException e) {
				System.err.println(e);
			}
		}
	}

	class BmpPalette {
		int length;
		byte[] r, g, b;

		public BmpPalette(int length) {
			this.length = length;
			r = new byte[length];
			g = new byte[length];
			b = new byte[length];
		}

		/**
		 * Core-header palettes use 3 bytes per entry and others 4. This size feeds the gap
		 * computation in read().
		 */
		int getSize() {
			return (_bmp_infoheader.biSize == 12 ? 3 : 4) * length;
		}

		/**
		 * Copies an IndexColorModel's colour arrays and updates the enclosing info header's bit
		 * count and colour count. For any other ColorModel, length stays 0 and the arrays stay
		 * null.
		 */
		public BmpPalette(ColorModel cm) {
			if (cm instanceof IndexColorModel) {
				IndexColorModel icm = (IndexColorModel) cm;
				length = icm.getMapSize();
				r = new byte[length];
				icm.getReds(r);
				g = new byte[length];
				icm.getGreens(g);
				b = new byte[length];
				icm.getBlues(b);
				_bmp_infoheader.biBitCount = (short) icm.getPixelSize();
				_bmp_infoheader.biClrUsed = length;
			}
		}

		void read(PCBinaryInputStream bs) {
			if (length > 0) {
				try {
					for (int i = 0; i < length; i++) {
						// Entries are stored as B, G, R and, except after a 12-byte core header, a
						// reserved byte.
						b[i] = (byte) bs.readByte();
						g[i] = (byte) bs.readByte();
						r[i] = (byte) bs.readByte();
						if (_bmp_infoheader.biSize != 12) bs.readByte();
					}
				} catch (IOException e) {
					System.err.println(e);
				}
			}
		}

		void write(PCBinaryOutputStream bs) {
			if (length > 0) {
				try {
					byte reserved = 0;
					for (int i = 0; i < length; i++) {
						bs.writeByte(b[i]);
						bs.writeByte(g[i]);
						bs.writeByte(r[i]);
						bs.writeByte(reserved);
					}
				} catch (IOException e) {
					System.err.println(e);
				}
			}
		}

		/**
		 * White means all three components are the byte -1, that is 0xFF. An index at or beyond
		 * length is neither white nor black, so the unpackers treat it as unsupported.
		 */
		boolean IsColorWhite(int clrIdx) {
			boolean result = false;
			if( clrIdx < length ){
				if( b[clrIdx] == -1 && g[clrIdx] == -1 && r[clrIdx] == -1 ){
					result = true;
				}
			}
			return result;
		}
		
		boolean IsColorBlack(int clrIdx) {
			boolean result = false;
			if( clrIdx < length ){
				if( b[clrIdx] == 0x00 && g[clrIdx] == 0x00 && r[clrIdx] == 0x00){
					result = true;
				}
			}
			return result;
		}
	}

	/**
	 * Reads the first two bytes to detect a BMP, then decodes the whole file with ImageIO to learn
	 * its pixel size. Only 1- and 24-bit BMPs are streamed from the file as they are. Every other
	 * format or depth is re-encoded as a 24-bit BMP in memory, and _sourceLength follows whichever
	 * source is used.
	 */
	PCBinaryInputStream getBMPInputStream(File fname) throws IOException, JposException {
		PCBinaryInputStream ret = null;

		boolean isBMP = false;
		{ // 先頭2バイトでBMPかどうかを判定する
			PCBinaryInputStream check = new PCBinaryInputStream(fname);
			try {
				byte first = check.readByte();
				byte second = check.readByte();
				if ((first == 0x42 && second == 0x4D)) {
					isBMP = true;
				}
			} finally {
				check.close();
			}
		}

		// ImageIO returns null when no reader accepts the file, and that is reported as an
		// extended error.
		java.awt.image.BufferedImage image = ImageIO.read(fname);
		if (image == null) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, 207,
					"The specifed file is either not a bitmap file, or it is an unsupported format.");
		}

		// bitcountの取得
		int nBitcount = image.getColorModel().getPixelSize();

		if (isBMP && (nBitcount == 1 || nBitcount == 24)) {
			ret = new PCBinaryInputStream(fname);
			_sourceLength = fname.length();
		} else {
			// 対応外の形式は24bitのBMPに変換する
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			BufferedImage out = new BufferedImage(image.getWidth(), image
					.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			Graphics graphics = out.createGraphics();
			// Drawing onto a TYPE_3BYTE_BGR buffer converts any colour model to 24 bits, so read()
			// later takes the unpack24 path.
			graphics.drawImage(image, 0, 0, null);
			graphics.dispose();
			ImageIO.write(out, "bmp", os);
			byte[] converted = os.toByteArray();
			_sourceLength = converted.length;
			ret = new PCBinaryInputStream(converted);
			os.close();
		}

		return ret;
	}
}
