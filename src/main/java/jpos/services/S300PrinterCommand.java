package jpos.services;

import jpos.JposException;

/**
 * Derived class of the IPrinterDirectIOCommands 
 * @see IPrinterDirectIOCommands
 */
public class S300PrinterCommand implements IPrinterDirectIOCommands
{
	/// base printer service local reference.
	private BasePrinterService basePrinterServiceLocalRef = null;
	
	/// Curent printer settings reference
	private CurrentPrinterSetting currentSettingsRef = null;

	/**
	 * Default constructor.
	 * @param basePrinterService BaseprinterService object. 
	 */
	public S300PrinterCommand (BasePrinterService basePrinterService)
	{
		basePrinterServiceLocalRef = basePrinterService;
		
	}
	
	/**
	 * Method to set the current printer settings.
	 * @param currentPrinterSetting Current printer setting object
	 */
	public void setCurrentPrinterSettings(CurrentPrinterSetting currentPrinterSetting)
	{
		currentSettingsRef = currentPrinterSetting;
	}

	/**
	 * Returns the paper cut command data.
	 * This function actually calls the getPaperCutCommand(int percent) function with default parametres.
	 * @return byte[] command to cut paper
	 * @throws JposException
	 * @see #getPaperCutCommand(int)
	 */
	public byte[] getPaperCutCommand ()throws JposException
	{
		// 100 selects the full cut.
		return getPaperCutCommand(100);
	}
	
	/**
	 * Returns the paper cut command data at the specified percentage.
	 * @param percent Cut percentage
	 * @return byte[] Paper cut command
	 * 
	 * @throws JposException, when Invalid cut percentage specified
	 */
	public byte[] getPaperCutCommand (int percent) throws JposException
	{
		byte[] initialCommand={0x1D, 0x56};
		// new String and getBytes use the platform default charset. Every byte here is below 0x80,
		// so the bytes come back unchanged with any ASCII-compatible default.
		String resultCmdString = new String(initialCommand);
		String initialCuttingCmd = resultCmdString;
		
		// Zero is taken as a full cut. Negative values and values above 100 reach the exception.
		if (percent == 0)
			{
				percent = 100; // make cut 100%
			}
		if ((percent>0)&&(percent<100))		
			{
				// The digit is appended as a character, so the third byte is 0x31 for a partial
				// cut and 0x30 for a full cut, not 1 or 0.
				resultCmdString=initialCuttingCmd+"1";
			}
		else if(percent == 100)
			{
				resultCmdString=initialCuttingCmd+"0";
			}
		else
			{
				throw new JposException (7001, 
										 "Cut value specified is incorrect"+"\nValid values 1% to 100%");
			}
		return resultCmdString.getBytes ();
	}


	/**
	 * Returns the paper cut with feed-format's command data.
	 * This function actually calls the getFeed_PaperCutCommand(int) function with default parametres.
	 * @return byte[] command for format paper cut and feed
	 * @throws JposException
	 * @see #getFeed_PaperCutCommand(int)
	 */
	public byte[] getFeed_PaperCutCommand()throws JposException
	{
		return getFeed_PaperCutCommand(100);
	}

	/**
	 * Returns the paper cut with feed-format's command data.
	 * @param percent Percentage at which the paper needs to be cut.
	 * @return byte[] Feet cut command
	 * @throws JposException, if invalid value for cut percent is specified
	 */	
	public byte[] getFeed_PaperCutCommand (int percent) throws JposException
	{
		byte cmdChar1 = 0x1D; /* GS*/
		byte cmdChar2 = 0x56;
		byte cmdChar3 = 0x00;
		byte cmdChar4 = 0x00;
		
		// Zero means a full cut here as well, as in getPaperCutCommand. Values from 1 to 99 give a
		// partial cut, and anything else throws. The fourth byte is always 0x00.
		if ((percent==0)||(percent==100))	
			{
				cmdChar3 = 0x41;
			}
		else if((percent>0)&&(percent<100))
			{	// feed to cutter position and cut partially
				cmdChar3 = 0x42; 
			}					 				
		else
			{
				throw new JposException (7001, 
										 "Cut value specified is incorrect"+"\nValid values 1% to 100%");
			}
		byte[] resultCmdData={cmdChar1, cmdChar2, cmdChar3, cmdChar4};
		return resultCmdData;
	}

	/**
	 * Returns the paper cut with feed and stamp -format's command data.
	 * This function actually calls the getFeed_PaperCut_StampCommand(int) function with default parametres.
	 * @return byte[] command for format cut and feed
	 * @throws JposException
	 * @see #getFeed_PaperCut_StampCommand(int)
	 */
	public byte[] getFeed_PaperCut_StampCommand() throws JposException
	{
		return getFeed_PaperCut_StampCommand(100);
	}

	/**
	 * Returns the paper cut with feed-format printer's command data.
	 * This function actually calls the getFeed_PaperCutCommand(int) function.
	 * @param percent Percentage at which the paper needs to be cut.
	 * @return byte[] command to Printer stamp with format cut and feed
	 * @throws JposException, if invalid percentage cut is specified
	 * @see #getFeed_PaperCutCommand(int)
	 */
	public byte[] getFeed_PaperCut_StampCommand(int percent) throws JposException
	{
		// Returns the same bytes as getFeed_PaperCutCommand for the same percent.
		return getFeed_PaperCutCommand(percent);
	}

	/**
	 * Returns the fire solenoid command data
	 * @return byte[] command to fire solenoid
	 */
	public byte[] getFireSolenoid()throws JposException
	{
		return null;
	}

	/**
	 * Returns the print bitmap command
	 * @param bitmap_image  byte array
	 * @param width_pixels  width of the bitmap
	 * @param height_pixels height of the bitmap
	 * @return byte[] command to print the bitmap
	 * @throws JposException
	 */
	public byte[] getPrintBitmapCommand(byte[] bitmap_image,int width_pixels,int height_pixels)throws JposException
	{
		// Only the upper limits are checked here. A null bitmap_image throws NullPointerException
		// when its length is read below.
		if ((width_pixels > 8184)||(height_pixels > 2303))
		{
		  throw new JposException( 114, 206,"Bitmap size is too big.");
		}	
		
		// Each row is padded to a multiple of 32 dots and sent as bytes, 8 dots per byte. Example:
		// a width of 100 dots gives (100 + 31) / 32 = 4, so each row is 16 bytes and covers 128
		// dots.
		int div = (width_pixels + 31) / 32;  
		int width = div*4;
		// Width in bytes and height in dots are each sent as a low byte then a high byte. At the
		// largest allowed size, 8184 dots wide gives 1024 bytes (low 0, high 4), and 2303 rows
		// give low 255, high 8.
		int xb_lo_order_byte = (width%0x100);
		int xb_hi_order_byte = (width /0x100);
		int yb_lo_order_byte = (height_pixels%0x100);
		int yb_hi_order_byte = (height_pixels /0x100);
		
		byte[] formatCmd={0x1D, 'v',0x30,0,(byte)xb_lo_order_byte,(byte)xb_hi_order_byte,(byte)yb_lo_order_byte,(byte)yb_hi_order_byte};			
		byte[] resultCmdData = new byte[(formatCmd.length + bitmap_image.length)];
				
		int nextPos =0;
		for (int i=0;i<formatCmd.length;i++)
		{
			resultCmdData[nextPos++] = formatCmd[i];
		}
		// The image bytes follow the eight-byte header unchanged. The caller must lay them out as
		// height_pixels rows, each the padded width in bytes.
		for (int i=0;i<bitmap_image.length;i++)
		{
			resultCmdData[nextPos++] = bitmap_image[i];
		}
		return resultCmdData;
	}
	
	/**
	 * Returns the printer logo's command data
	 * @return byte[] command to print logo
	 */
	public byte[] getPrintLogoCommand()throws JposException
	{
		byte cmdChar1 = 0x1C; //FS
		byte cmdChar2 = 0x71;
		byte[] resultCmdData={cmdChar1, cmdChar2};
		return resultCmdData;
	}

	/**
	 * Returns the top print logo command.
	 * @return byte[] command to print top logo
	 * @throws JposException
	 */
	public byte[] getPrintTopLogoCommand() throws JposException
	{
		byte cmdChar1 = 0x1C; //FS
		byte cmdChar2 = 0x70;
		byte cmdChar3 = 0x01;
		byte cmdChar4 = 0x00;
		byte[] resultCmdData={cmdChar1, cmdChar2, cmdChar3, cmdChar4};
		return resultCmdData;
	}

	/**
	 * Returns the bottom print logo command
	 * @return byte[] command to print bottom logo
	 * @throws JposException
	 */
	public byte[] getPrintBottomLogoCommand() throws JposException
	{
		byte cmdChar1 = 0x1C; //FS
		byte cmdChar2 = 0x70;
		byte cmdChar3 = 0x02;
		byte cmdChar4 = 0x00;
		byte[] resultCmdData={cmdChar1, cmdChar2, cmdChar3, cmdChar4};
		return resultCmdData;
	}

	/**
	 * Returns a feed line command data 
	 * @return byte[] command to feed by one line
	 * @exception JposException, if invalid line feed count is specified
	 */
	public byte[] getFeedLineCommand() throws JposException
	{
		return getFeedLineCommand(1);
	}

	/**
	 * Returns a feed line command data for the specified number of lines to be feeded
	 * @param lines  Number of lines to be feeded.
	 * @return byte[] command to feed specified number of lines
	 * @exception JposException, if invalid line feed count is specified
	 */
	public byte[] getFeedLineCommand(int lines) throws JposException
	{
		/// check incoming values if in range or not
		checkValues(lines, 0, 255, "Line feed value");	
		
		byte cmdChar1 = 0x1B; // ESC
		byte cmdChar2 = 0x64; // d
		// lines has already been checked to be 0 to 255, so no bits are lost. For example, 200
		// becomes byte -56, which is sent as 0xC8.
		byte cmdChar3 = (byte)lines; 
		
		byte[] resultCmdData={cmdChar1, cmdChar2, cmdChar3};
		
		return resultCmdData;
	}

	/**
	 * Returns a feed unit command data. This fuction actually directs to the getFeedUnitCommand(int units)
	 * @return byte[] command to feed by one unit
	 * @throws JposException
	 */
	public byte[] getFeedUnitCommand() throws JposException
	{
		return getFeedUnitCommand(1);
	}

	/**
	 * Returns a feed units command data for specified number of units
	 * @param units  Number of units to be feeded.
	 * @return byte[] command to feed specified number of units
	 * @throws JposException
	 */
	public byte[] getFeedUnitCommand(int units) throws JposException
	{
		byte cmdChar1 = 0x1B; // ESC
		byte cmdChar2 = 0x4A; // J
		// No range check is made. The cast keeps only the low 8 bits, so 300 sends 44 and -1 sends
		// 0xFF.
		byte cmdChar3 = (byte)units;
		byte[] resultCmdData={cmdChar1, cmdChar2, cmdChar3};
		return resultCmdData;		
	}

	/**
	* Returns a feed reverse command data 
	* @return byte[] command to feed by one line backwards
	* @throws JposException
	*/
	public byte[] getFeedReverseCommand() throws JposException
	{
		return null;
	}

	/**
	 * Returns a feed reverse line command data 
	 * @param lines Number of lines to feed backwards every function call
	 * @return byte[] command to feed by one line backwards
	 */
	public byte[] getFeedReverseCommand(int lines) throws JposException
	{
		return null;
	}
	
    /**
      * Returns the same as byte string passed as inout command to API
      *
      * @return Byte string passed in
      * @throws JposException
      */
    public byte[] getPassThroughDirectly(byte[] cmdData)throws JposException
    {
        // Returns the caller's own array, not a copy, so later changes to cmdData show up in the
        // returned command.
        return cmdData;
    }

	/**
	 * Returns the font selection command data
	 * @param type_face Font type face value; type_face % 48 must be 0, 1 or 2.
	 * @return byte[] command to select the specified font
	 * @throws JposException
	 */
	public byte[] getFontTypefaceSelectionCommand(int type_face) throws JposException
	{
		// Java's % keeps the sign of the dividend, so 0, 1, 2, 48, 49, 50 and also -48 pass, while
		// -1 fails.
		checkValues((type_face%48), 0, 2, "Font type face values");
		
		/// parameter of the second (FS) command
		int isKanjiOn=2;
		
		// a typeface value of zero sends 0 instead of 2
		if(type_face==0)
			isKanjiOn=0;
		
		byte cmdChar1 = 0x1B;
		byte cmdChar2 = 0x4D;
		// type_face is sent as its low byte, so 49 sends 0x31. The FS command then carries 2,
		// because only a value of exactly 0 sends 0.
		byte cmdChar3 = (byte)type_face;
		byte cmdChar4 = 0x1C;
		byte cmdChar5 = 0x28;
		byte cmdChar6 = 0x41;
		byte cmdChar7 = 0x02;
		byte cmdChar8 = 0x00;
		byte cmdChar9 = 0x30;
		byte cmdChar10 = (byte)isKanjiOn;
		byte[] resultCmdData={cmdChar1, cmdChar2, cmdChar3, cmdChar4, cmdChar5, cmdChar6, cmdChar7, cmdChar8, cmdChar9, cmdChar10};
	
		return resultCmdData;
	}

	/**
	 * Returns the bold command 
	 * @return byte[] command to select bold font
	 */
	public byte[] getBold_DoubleStrikeCommand() 
	{
		byte cmdChar1 = 0x1B;
		byte cmdChar2 = 0x47;
		byte cmdChar3 = 0x01;
		byte[] resultCmdData={cmdChar1, cmdChar2, cmdChar3};
		return resultCmdData;
	}

	/**
	 * Returns the un-bold(reset) command 
	 * @return byte[] command to select normal font
	 * @see #getBold_DoubleStrikeCommand()
	 */
	public byte[] getResetBold_DoubleStrikeCommand()
	{
		byte[] initialCommand = {0x1B, 0x47, 0x00};
		return initialCommand;
	}

	/**
	 * Returns the Underline command
	 * @return byte[] command to Select underlining
	 */
	public byte[] getUnderlineCommand() throws JposException
	{
		return getUnderlineCommand(1);
	}

	/**
	 * Returns the reset underline command
	 * @return byte[] command to deselect underline
	 */
	public byte[] getResetUnderlineCommand() throws JposException
	{	
		// Reset is the underline command with 0, which is sent as the character 0x30 in both
		// parts.
		return getUnderlineCommand(0);
	}

	/**
	 * Returns the Underline command for the specified line thickness
	 * @return byte[] command to Select specified thickness underlining
	 */	
	public byte[] getUnderlineCommand(int underline_dot_size) throws JposException
	{
		checkValues((underline_dot_size%48), 0, 2, "Underline thickness");
		
		byte[] escDashBytes={0x1B, 0x2D};
		byte[] fsDashBytes={0x1C, 0x2D};
		
		String escDash=new String(escDashBytes);
		String fsDash=new String(fsDashBytes);

		// underline_dot_size % 48 is appended as decimal text, so 0, 1 and 2 (and 48, 49 and 50)
		// become the characters 0x30 to 0x32. Both the ESC - form and the FS - form are sent, ESC -
		// first.
		String escUnderline=escDash+(underline_dot_size%48);
		String fsUnderline=fsDash+(underline_dot_size%48);
		String underlineCmd=escUnderline+fsUnderline;

		byte[] cmdData = underlineCmd.getBytes();

		return  cmdData;
	}

	/**
	 * Returns the italic command
	 * @return byte[] command for selecting italic font
	 * @throws JposException
	 */
	public byte[] getItalicCommand() throws JposException
	{
		return null;
	}

	/**
	 * Return  the color change command 
	 * @return byte[] command to alternate colour
	 */
	public byte[] getAlternateColorCommand()
	{
		byte cmdChar1 = 0x1D;
		byte cmdChar2 = 0x28;
		byte cmdChar3 = 0x4E;
		byte cmdChar4 = 0x02;
		byte cmdChar5 = 0x00;
		byte cmdChar6 = 0x30;
		// This command differs from the reset command only in its last byte, 0x32 here against
		// 0x31.
		byte cmdChar7 = 0x32;
		byte[] resultCmdData={cmdChar1, cmdChar2, cmdChar3, cmdChar4, cmdChar5, cmdChar6, cmdChar7};
		return resultCmdData;
	}

	/**
	 * Returns the general color reset command
	 * @return byte[] command to reset colour
	 */
	public byte[] getResetAlternateColorCommand()
	{
		byte cmdChar1 = 0x1D;
		byte cmdChar2 = 0x28;
		byte cmdChar3 = 0x4E;
		byte cmdChar4 = 0x02;
		byte cmdChar5 = 0x00;
		byte cmdChar6 = 0x30;
		byte cmdChar7 = 0x31;
		byte[] resultCmdData={cmdChar1, cmdChar2, cmdChar3, cmdChar4, cmdChar5, cmdChar6, cmdChar7};
		return resultCmdData;
	}

	/**
	 * Returns the reverse command
	 * @return byte[] command to reverse the fill colour
	 * @throws JposException
	 */
	public byte[] getReverseCommand() throws JposException
	{
		byte[] cmdData = {0x1D, 0x42, 0x01};
		return cmdData;
	}

	/**
	 * Returns the reset reverse command
	 * @return byte[] command to cancel the reversed fill colour
	 */
	public byte[] getResetReverseCommand() throws JposException
	{
		byte[] cmdData = {0x1D, 0x42, 0x00};
		return cmdData;
	}

	/**
	 * Returns the shading command
	 * @return byte[] command to select shading
	 * @throws JposException
	 */
	public byte [] getShadingCommand() throws JposException
	{
		return null;
	}

	/**
     * Returns the shading command
	 * @param printShading From 0 to 100 
	 * @return byte[] command to print shading
	 */
	public byte[] getShadingCommand (int printShading) throws JposException
	{
		return null;
	}	

	/**
	 * Returns the wide or height command
	 * @return byte[] command to select wide or height
	 * @throws JposException
	 */
	public byte[] getWideHeightCommand() throws JposException
	{
		return null;
	}

	/**
	 * Returns the wide height command for the specified characters
	 * @param character_width With of the character
	 * @param character_height Height of the character
	 * @return byte[] command to select wide or height
	 * @throws JposException
	 */
	public byte[] getWideHeightCommand(int character_width,int character_height) throws JposException
	{		
/* double width = 16
 * double height = 01 */
		byte cmdChar1 = 0x1D;
		byte cmdChar2 = 0x21;
		byte cmdChar3 = 0x00;
		
		// Only the value 2 sets a bit, and any other width or height leaves that bit clear.
		// Example: width 2 and height 2 give 0x10 | 0x01 = 0x11.
		if(character_width == 2)	
			cmdChar3 |= 0x10;       // 1 in 5th place sets double width
		if(character_height == 2)
			cmdChar3 |= 0x01;       /// 1 in last for double height

		byte[] cmdData = {cmdChar1, cmdChar2, cmdChar3};
		String commandString = new String(cmdData);		
		return commandString.getBytes();
	}	

	/**
	 * Returns Scale Horizontal Vertical command data
	 * @param width_scale  Width scaling factor( from 1 to 8).
	 * @param height_scale Height scaling factor( from 1 to 8).
	 * @return byte[] scale horizontal and vertical command
	 */
	public byte[] getScaleHorizontalVerticalCommand(int width_scale,int height_scale) throws JposException
	{		
		// Callers pass 1 to 8, and subtracting 1 gives the 0 to 7 that is checked below. A value
		// of 0 stays at 0, so 0 and 1 both mean normal size.
		if(height_scale > 0)
			height_scale--; 	// Get the original single byte value out of the posted value.
		if(width_scale > 0)
			width_scale--; 		// Get original single byte value out of the posted value.

		checkValues(width_scale, 0, 7, "Horizontal Scale");/// check for values in range
		checkValues(height_scale, 0, 7, "Vertical Scale");/// check for values in range
		
		// Width goes in the high nibble and height in the low nibble. Example: width 3 and height
		// 2 become 2 and 1, giving (2 << 4) | 1 = 0x21.
		Integer h_scale = new Integer(width_scale<<4);
		Integer v_scale = new Integer(height_scale);
		
		byte h = h_scale.byteValue();
		byte v = v_scale.byteValue();
		
		byte v_h = new Integer(h | v).byteValue();

		if((v_h < 0) || (v_h > 255))
		{
			throw new JposException(7001, "Invalid scale value assigned");
		}		

		byte[] cmdData = {0x1D, 0x21, v_h};
		String commandString = new String(cmdData);
		return commandString.getBytes();
	}

	/**
	 * Returns Scale Horizontal Vertical returning to reset intial period command data
	 * @return byte[] reset scale horizontal and vertical command
	*/
	public byte[] getScaleResetCommand()
	{
		byte[] initialCommand = {0x1D, 0x21};
		String genCmdString = new String(initialCommand);								
		String genCmd=genCmdString+(char)0;		
		return genCmd.getBytes();
	}
	
	/**
	 * Returns Rotate Command data
	 * @param rotation Rotation value (1, 257, 258 or 259).
	 * @return byte[] rotation command for the specified rotation value, or null for any other value
	 */
	public byte[] getRotateCommand(int rotation)
	{
		byte[] escBraceBytes={0x1B, 0x7B}; // Must place 0 or 1 after this.
		byte[] escVBytes={0x1B, 0x56}; // ESC V 

		// parameter following ESC {
		int turnParam = 0;
		// parameter following ESC V
		int rotateParam = 0;
		
		String escBrace = new String(escBraceBytes);
		
		String escV = new String(escVBytes);

		// Each case sets the ESC { parameter (turnParam) and the ESC V parameter (rotateParam). Both are sent
		// as the character '0' or '1'. Example: 258 gives ESC { '1' ESC V '1'.
		switch (rotation)
			{
				case 1:
					turnParam = 0;
					rotateParam = 0;
				break;

				case 257:
					turnParam = 0;
					rotateParam = 1;
				break;

				case 258:
					turnParam = 1;
					rotateParam = 1;
				break;

			case 259:
					turnParam = 1;
					rotateParam = 0;
				break;
					
			// Any other rotation value yields null rather than an exception, so callers must check
			// for null.
			default:
				return null;
			}

		// The two commands are joined into one array, ESC { first and ESC V second.
		return (escBrace+""+turnParam+""+escV+""+rotateParam).getBytes();
	}



	/**
	 * Returns Scale Horizontal only command data
	 * @param horizontal_scale 
	 * @return byte[] scale horizontal command
	 */
	public byte[] getScaleHorizontalCommand(int horizontal_scale)  throws JposException
	{
		// Passing 0 for the other axis keeps that axis at normal size, since 0 is treated like 1.
		return getScaleHorizontalVerticalCommand(horizontal_scale, 0);
	}	

	/**
	 * Returns Scale Vertical only command data
	 * @param vertical_scale 
	 * @return byte[] scale vertical magnification command
	 */
	public byte[] getScaleVerticalCommand(int vertical_scale)  throws JposException
	{
		return getScaleHorizontalVerticalCommand(0, vertical_scale);
	}	

	/**
	 * Returns RGB color command data
	 * @return byte[] command to select specified RGB color
	 */
	public byte[] getRGBColorCommand() throws JposException
	{
		return null;
	}
	
	/**
	 * Returns RGB color command data
	 * @param rgb_color RGB value of the color to be selected
	 * @return byte[] command to select specified RGB color
	 */
	public byte[] getRGBColorCommand(long rgb_color) throws JposException
	{
		return null;
	}	

	/**
	 * Returns the sub script command
	 * @return byte[] command to print text in subscript fonts
	 * @throws JposException
	 */
	public byte[] getSubScriptCommand() throws JposException
	{
		return null;
	}

	/**
	 * Returns the supper script command
	 * @return byte[] command to print text in supperscript fonts
	 * @throws JposException
	 */
	public byte[] getSuperScriptCommand() throws JposException
	{
		return null;
	}

	/**
	 * Returns the left align command data
	 * @return byte[] command to select left alignment
	 */
	public byte[] getLeftAlignCommand()  throws JposException
	{
		return getAlignmentCommand(0);
	}

	/**
	 * Returns the Right align command data
	 * @return byte[] command to select right alignment
	 */
	 public byte[] getRightAlignCommand()  throws JposException
	{
		return getAlignmentCommand(2);
		}

	/**
	 * Returns the center align command data
	 * @return byte[] command to select center alignment
	 * @throws JposException
	 */
	public byte[] getCenterAlignCommand () throws JposException
	{
		return getAlignmentCommand(1);
	}

	protected byte[] getAlignmentCommand(int type) throws JposException
	{
		byte[] initialcommand={0x1B, 0x61};
		String command = new String(initialcommand);
		// type is appended as decimal text, so 0 (left), 1 (center) and 2 (right) are sent as 0x30
		// to 0x32. No range check is made here.
		return (command+type).getBytes();		
	}

	/**
	 * Returns the printer sensors data command data
	 * @return byte[] command to enquire printer for sensor data
	 */
	public byte[] getPrinterSensorCommand()
	{
		byte[] initialcommand={0x1B, 0x63, 0x34};
		String sensorCommand = new String(initialcommand);
		// The 3 is sent as the character 0x33, not as the byte 3.
		return (sensorCommand+3).getBytes();		
	}	

	/**
	 * Returns the basic calculation pitch command data
	 * @return byte[] command for setting the basic calculation pitch
	 */
	public byte[] getBasicCalculationPitchCommand(int first,int second)
	{		
		byte cmdChar1 = 0x1D;
		byte cmdChar2 = 0x50;
		// No range check is made. first and second are each cut to their low 8 bits.
		byte cmdChar3 = (byte) first;
		byte cmdChar4 = (byte) second;
		byte[] resultCmdData = {cmdChar1, cmdChar2, cmdChar3, cmdChar4};	
		return resultCmdData;
	}

	/**
	 * Returns the line pitch printing command 
	 * @return byte[] command for printing line pitch
	 */
	public byte[] getSpecifyLineFeedRate(int line_feed)
	{
		byte cmdChar1 = 0x1B;
		byte cmdChar2 = 0x33;
		byte cmdChar3 = (byte) line_feed;
		byte[] resultCmdData = {cmdChar1, cmdChar2, cmdChar3};
		return resultCmdData;
	}

	/**
	 * Returns the international character set command 
	 * @param code Countery code
	 * @return byte[] command for international multi lingual font setting 
	 */
	public byte[] getSpecifyInternationalCharacterSet(int code)
	{		
		byte cmdChar1 = 0x1B;
		byte cmdChar2 = 0x52;
		byte cmdChar3 = (byte) code;
		
		byte[] resultCmdData = {cmdChar1, cmdChar2, cmdChar3};	
		return resultCmdData;
	}
	
	/**
	 * Returns the  Kanji Character Mode command data
	 * @param kanji_code Kanji characters code
	 * @return byte[] command for printing Kanji 
	 */
	public byte[] getSpecifyKanjiCharactersCode(int kanji_code)
	{
		byte cmdChar1 = 0x1C;
		byte cmdChar2 = 0x43;
		byte cmdChar3 = (byte) kanji_code;
		byte[] resultCmdData = {cmdChar1, cmdChar2, cmdChar3};
		return resultCmdData;
	}
	
	/**
	 * Returns the  Kanji Character Mode cancel command data 
	 * @return byte[] command for cancelling Kanji mode
	 */
	public byte[] getCancelKanjiCharacterMode()
	{
		byte cmdChar1 = 0x1C;
		byte cmdChar2 = 0x2E;		
		byte[] resultCmdData = {cmdChar1, cmdChar2};	
		return resultCmdData;
	}
	
	/**
	 * Parameter range checking method
	 * if parameter out of range then function throws JposException with error code 
	 * 7001
	 * @param value   Parameter incoming
	 * @param lower   Lowest range of the parameter value
	 * @param higher  Higest range of the parameter value
	 * @param strName Name of the parameter with which it is passed to the main JPOS method
	 */
	protected void checkValues(int value, int lower, int higher,String strName) throws JposException
	{
		if( (value < lower) || (value > higher)	)
		{			
			// Both bounds are inclusive, and the message lists them as lower<=n<=higher.
			throw new JposException (7001, 	strName+" value specified is incorrect"+"\nValid values "+lower+"<=n<="+higher);
		}
	}

	/**
	 * This function is designed to clear the data stored in the temporary drawing area
	 * called print buffer. When the printer is in the page mode this command cancels 
	 * all the data i.e., all the page mode commands that followed and resets to the
	 * initial value. The operation must be performed immediately after ESC L . This
	 * mode can be compared to a s an "empty" of temporary printing area.
	 * @return Byte string command to cancel page mode.
	 */
	public byte[] cancelPrint_PageModeCommand()
	{
		byte cmdChar1 = 0x18;
		byte[] resultCmdData = {cmdChar1};
		return (new String(resultCmdData)).getBytes();
	}

	/**
	 * This command sets the space between two characters.
	 * Since the same applies to each character to be subsequently input, set ESC SP
	 * only once.
	 * @param rightSpacing The right space to be set between characters.
	 * @return Byte string command to set right spacing
	 * @throws JposException, in case of invalid data passed to the function
	 */
	public byte[] rightSpacingCommand(int rightSpacing)throws JposException
	{	
		// The range check means the value fits one unsigned byte, so the cast below loses no bits.
		checkValues((rightSpacing), 0, 255, "Right Spacing");
		byte cmdHeader1 = 0x1B; // ESC
		byte cmdHeader2 = 0x20; // SP
		byte cmdData = (byte)rightSpacing;
		byte[] resultantString = {cmdHeader1, cmdHeader2, cmdData};
		return resultantString;
	}

	/**
	 * This command selects the character code table to be performed mapping 
	 * to the print data.  The character font can be selected with ESC M.
	 * @param ctn Value representing the characters code
	 * @return Byte string command to select print mode
	 * @throws JposException, in case of invalid data passed to the function.
	 */
	public byte[] getCharacterCodeTableCommand(int ctn)throws JposException
	{	
		/* Check the incoming value is with in the given range or not*/
		if( !((ctn >= 0 && ctn <= 9) || (ctn >= 16 && ctn <= 19) 
				|| ( ctn == 22) || (ctn == 255)) )
		{
			throw new JposException (7001, 	"Character code value specified is incorrect"+"\nValid values 0<=n<=9"+"\n16<=n<=19"+"\nn=22,255");
		}
		byte cmdHeader1 = 0x1B; // ESC
		byte cmdHeader2 = 0x74; // t
		// 255 becomes byte -1, which is still sent as 0xFF.
		byte cmdData = (byte)ctn;
		byte [] resultBytes = {cmdHeader1, cmdHeader2, cmdData};		
		return resultBytes;		
	}

	/**
	 * This function resets the printer to its initial value.
	 * This command clears the following information and releases it from the printer:
	 * 
	 * - Data and commands in the print buffer
	 * - Data in the upload buffer
	 * - Downloaded characters
	 * @return Byte string command to reset printer.
	 */
	public byte[] getPrinterResetCommand()
	{
		byte cmdHeader1 = 0x1B; // ESC
		byte cmdHeader2 = 0x40; // @
		byte[] commandBytes = { cmdHeader1, cmdHeader2 }; 
		return (new String(commandBytes)).getBytes();
	}	

	/**
	 * Specifies the currently selected code page. Once the printer is turned on, 
	 * or main unit is reset, the initial default value is 0. Therefore, if there is
	 * no need to modify this default value, software resetting is not required
	 * each time when the main inits it.
	 * @param pageCode - Describes the page code as per the pre defined values
	 * @return Byte string command to select the code page.
	 */
	public byte[] getPageCodeCommand(int pageCode)
	{
		byte cmdHeader1 = 0x1B; // ESC
		byte cmdHeader2 = 0x74; // t
		// This is the same ESC t command as getCharacterCodeTableCommand, but with no range check.
		// pageCode is cut to its low 8 bits.
		byte cmdData = (byte)pageCode;
		byte[] resultBytes = { cmdHeader1, cmdHeader2, cmdData };
		return resultBytes;
	 }

	/**
	 * Description:
	 * The command prints the bit image registered in the flash memory.
	 * 
	 * Function:
	 * Prints the bitmap image registered in the selected flash memory
	 * no- number of the registered image
	 * @return Byte string to print bmp from flash memory
	*/
	public byte[] getFlashMemoryBitImagePrintCommand(int no)
	{
		byte cmdHeader1 = 0x1C; // FS
		byte cmdHeader2 = 0x70; // p
		byte cmdHeader3 = 0;
		// Same layout as the top and bottom logo commands, which use no = 1 and no = 2.
		byte[] cmdData = {cmdHeader1, cmdHeader2, (byte)no, cmdHeader3};		
		return cmdData;
	}	

	/**
	 * This command sets the printer to interpret everything in an upside down state
	 * without an inversion data flow.
	 * It is sampled when followed by data input or dip switch settings.
	 * @return Byte string to turn 180 degrees.
	*/
	public byte[] getTurn180Command()
	{
		byte cmdHeader1 = 0x1B; // ESC
		byte cmdHeader2 = 0x7B; // {
		// This is the raw byte 1, whereas getRotateCommand sends the character '1' after ESC {.
		byte cmdHeader3 = 1;
		byte[] cmdData = {cmdHeader1, cmdHeader2, cmdHeader3};
		return cmdData;
	}

	/**
	 * This command resets the 180-degree inversion set by ESC { .
	 * It is sampled when followed by data input or dip switch settings.
	 * @return Byte string to reset the 180 degrees turn.
	 */
	public byte[] getResetTurn180Command()
	{
		byte cmdHeader1 = 0x1B; // ESC
		byte cmdHeader2 = 0x7B; // {
		byte cmdHeader3 = 0;
		byte[] cmdData = {cmdHeader1, cmdHeader2, cmdHeader3};		
		return cmdData;
	}

	/**
	 * This function is designed to clear the data stored in the temporary drawing area
	 * called print buffer. This cancels all the data in the print buffer. Operation
	 * of this command is the same as ESC @.
	 * @return Byte string command to clear the drawing area.
	 */
	public byte[] getPrinterBufferClearCommand()
	{
		byte[] commandBytes = { 0x10, 0x14,
								0x08, 0x01, 0x03,
								0x14, 0x01, 
								0x06, 0x02, 0x08 };
		return commandBytes;
	}

	/**
	 * Returns the GS a command with the value 0x0F.
	 * @return Byte string command.
	 */
	public byte[] getStatusAutoCommand()
	{
		return new byte[] { 0x1D, 0x61, 0x0F };
	}	

	/**
	 * Returns the GS L command for the given position.
	 * @param position Position split into low and high byte.
	 * @return Byte string command.
	 */
	public byte[] getAlignmentSetCommand(int position)
	{
		// The low byte comes first. Example: 300 gives 44 and 1. Values above 65535 lose their
		// upper bits in the cast.
		byte poslo = (byte)(position % 256);
		byte poshi = (byte)(position / 256);
		return new byte[] { 0x1D, 0x4C, poslo, poshi };
	}

	/**
	 * This command prints the data in the print buffer by a feed of zero units.
	 * @return Byte string to output print data.
	 */
	public byte[] getPrintDataOutputCommand()throws JposException
	{
		// Returns the same bytes as getFeedUnitCommand(0): 0x1B 0x4A 0x00.
		return getFeedUnitCommand(0);
	}
	
    /**
      * Returns the left margin command  
      *
      * @return CBM_PrintData left margin command Byte array.
      */
    public CBM_PrintDataByteArray getLeftMarginCommand()
    {
        byte[] cmdHeader = { 0x1D, 0x4C };
        CBM_PrintDataByteArray cmdData = new CBM_PrintDataByteArray();
        // The result holds only the two header bytes; no parameter bytes are added here.
        cmdData.append( new String( cmdHeader ) );
        return cmdData;
    }

    /**
      * Returns the Horizontal TAB command Byte string..
      *
      * @return TAB command Byte string.
      */
    public CBM_PrintDataByteArray getHorizontalTabCommand()
    {
        byte[] cmdHeader = { 0x09 };
        CBM_PrintDataByteArray cmdData = new CBM_PrintDataByteArray();
        cmdData.append( new String( cmdHeader ) );
        return cmdData;
    }

    /**
      * Returns the set absolute position command  
      *
      * @return CBM_PrintData set absolute position Byte array.
      */
    public CBM_PrintDataByteArray getAbsolutePositionCommand()
    {
        byte[] cmdHeader = { 0x1B, 0x24 };
        CBM_PrintDataByteArray cmdData = new CBM_PrintDataByteArray();
        cmdData.append( new String( cmdHeader ) );
        return cmdData;
    }

    /**
      * Returns the Horizontal TAB position command Byte string.
      *
      * @return Horizontal TAB position command Byte string.
      */
    public CBM_PrintDataByteArray getHorizontalTabPositionCommand()
    {
        byte[] cmdHeader = { 0x1B, 0x44 };
        CBM_PrintDataByteArray cmdData = new CBM_PrintDataByteArray();
        cmdData.append( new String( cmdHeader ) );
        return cmdData;
    }

    /**
      * Returns the Character print direction Byte string.
      *
      * @return Character print direction Byte string.
      */
    public CBM_PrintDataByteArray getCharacterPrintingDirection_PM_Command()
    {
        byte[] cmdHeader = { 0x1B, 0x54 };
        CBM_PrintDataByteArray cmdData = new CBM_PrintDataByteArray();
        cmdData.append( new String( cmdHeader ) );
        return cmdData;
    }

    /**
      * Returns the Set print area in page mode  
      *
      * @return CBM_PrintData set print area byte array.
      */
    public CBM_PrintDataByteArray getPrintArea_PG_Command()
    {
        byte[] cmdHeader = { 0x1B, 0x57 };
        CBM_PrintDataByteArray cmdData = new CBM_PrintDataByteArray();
        cmdData.append( new String( cmdHeader ) );
        return cmdData;
    }

    /**
      * Returns the Set Relative Horizontal position.  
      *
      * @return CBM_PrintData set relative position byte array.
      */
    public CBM_PrintDataByteArray getRelPositionCommand()
    {
        
        byte[] cmdHeader = { 0x1B, 0x5C };
        CBM_PrintDataByteArray cmdData = new CBM_PrintDataByteArray();
        cmdData.append( new String( cmdHeader ) );
        return cmdData;
    }

    /**
      * Returns the Set absolute vertical position.  
      *
      * @return CBM_PrintData set absolute vertical position byte-array.
      */
    public CBM_PrintDataByteArray getAbsVerPositionCommand()
    {
        byte[] cmdHeader = { 0x1D, 0x24 };
        CBM_PrintDataByteArray cmdData = new CBM_PrintDataByteArray();
        cmdData.append( new String( cmdHeader ) );
        return cmdData;
    }

    /**
      * Returns the Set print area width.  
      *
      * @return CBM_PrintData set print area width byte array.
      */
    public CBM_PrintDataByteArray getPrintAreaWidthCommand()
    {
        byte[] cmdHeader = { 0x1D, 0x57 };
        CBM_PrintDataByteArray cmdData = new CBM_PrintDataByteArray();
        cmdData.append( new String( cmdHeader ) );
        return cmdData;
    }

    /**
      * Returns the Set relative vertical position in page mode  
      *
      * @return CBM_PrintData set relative vertical position byte array.
      */
    public CBM_PrintDataByteArray getRelVerPosition_PG_Command()
    {
        byte[] cmdHeader = { 0x1D, 0x5C };
        CBM_PrintDataByteArray cmdData = new CBM_PrintDataByteArray();
        cmdData.append( new String( cmdHeader ) );
        return cmdData;
    }


}
