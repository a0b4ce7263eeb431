package jpos.services;
import jpos.JposException;
import jpos.PortComm.events.DataUpdateListener;
import jpos.PortComm.events.InputErrorListener;
import jpos.PortComm.events.LineStatusListener;
import jpos.PortComm.events.OutputEmptyListener;
import jpos.PortComm.events.OutputErrorListener;
import jpos.PortComm.events.PowerStatusListener;
import jpos.util.JposLogger;

/**
 * Abstract printer service holding receipt and page-mode state. Dimensions are kept in the current
 * MapMode units, and every page-mode setter requires PageModeStation to be 2.
 */
public abstract class BasePrinterService extends CommonService
    implements POSPrinterService111, 
    	 					 LineStatusListener,
							 PowerStatusListener,
							 OutputEmptyListener,
							 OutputErrorListener,
							 DataUpdateListener,
							 InputErrorListener
{
	protected int CBM_iCharFontType = 0;
	protected CurrentPrinterSetting CBM_CurrentPrinterSetting;
	protected int CBM_iUseNVRAM = 0;
	/**
	 * The comma lists below are read as parallel arrays indexed by the same entry, so each must
	 * have at least as many entries as CBM_strRecLineCharsList.
	 */
	protected String CBM_strRecLineSpacingList = null;
	protected String CBM_strRecLineHeightList = null;
	protected String CBM_strCharWidthList = null;
	protected String CBM_strFontTypeList = null;
    protected int CBM_iCharSpace = 0;
    protected String CBM_strCharSpaceList = null;

	protected boolean CBM_bCapRecPresent = false;
	protected int CBM_iMapMode = 0;
	protected int CBM_iRecLineChars = 0;
	protected String CBM_strRecLineCharsList = null;
	protected int CBM_iRecLineHeight = 0;
	protected int CBM_iRecLineSpacing = 0;
	protected int CBM_iRecLinesToPaperCut = 0;
	protected int CBM_iRecLineWidth = 0;
	protected int CBM_iRecSidewaysMaxChars = 0;
	protected int CBM_iRecSidewaysMaxLines = 0;
	protected int CBM_iRotateSpecial = 0;

	/**
	 * Holds [width, height] of the page area. Width comes from RecLineWidth, and height from 936
	 * converted out of map mode 1.
	 */
	protected int[] CBM_iPageModeArea = new int[2];
	protected int CBM_iPageModeDescriptor = 0;
	protected int CBM_iPageModeHorizontalPosition = 0;
	/**
	 * Holds [x, y, width, height]. Entries 2 and 3 are extents added to the origin, not end
	 * coordinates.
	 */
	protected int[] CBM_iPageModePrintArea = new int[4];
	protected int CBM_iPageModePrintDirection = 0;
    protected int CBM_iPageModeStation = 0;
	protected int CBM_iPageModeVerticalPosition = 0;

	private JposLogger _jposlogger = new JposLogger("jpos.services.BasePrinterService");

	/************************************************************************/
	/*                                                                      */
	/*  setMapMode					                                        */
	/*                                                                      */
	/************************************************************************/
	public synchronized void setMapMode(int mapMode) throws JposException
	{
		_jposlogger.writeTraceTop(2, "MapMode", "mapMode=" + mapMode);
		checkOpened();

		switch (mapMode) {
			case 1:
			case 2:
			case 3:
			case 4:
				if (mapMode != CBM_iMapMode) {

					// Each conversion reads the old mode from CBM_iMapMode, so all stored sizes
					// must be converted before line 83 overwrites it.
					CBM_iRecLineWidth = ConvertMapModeH(CBM_iMapMode, mapMode, CBM_iRecLineWidth);
					CBM_iRecLineHeight = ConvertMapModeV(CBM_iMapMode, mapMode, CBM_iRecLineHeight);
					CBM_iRecLineSpacing = ConvertMapModeH(CBM_iMapMode, mapMode, CBM_iRecLineSpacing);

					CBM_iPageModeArea[0] = ConvertMapModeH(CBM_iMapMode, mapMode, CBM_iPageModeArea[0]);
					CBM_iPageModeArea[1] = ConvertMapModeV(CBM_iMapMode, mapMode, CBM_iPageModeArea[1]);
					CBM_iPageModePrintArea[0] = ConvertMapModeH(CBM_iMapMode, mapMode, CBM_iPageModePrintArea[0]);
					CBM_iPageModePrintArea[1] = ConvertMapModeV(CBM_iMapMode, mapMode, CBM_iPageModePrintArea[1]);
					CBM_iPageModePrintArea[2] = ConvertMapModeH(CBM_iMapMode, mapMode, CBM_iPageModePrintArea[2]);
					CBM_iPageModePrintArea[3] = ConvertMapModeV(CBM_iMapMode, mapMode, CBM_iPageModePrintArea[3]);
					CBM_iPageModeHorizontalPosition = ConvertMapModeH(CBM_iMapMode, mapMode, CBM_iPageModeHorizontalPosition);
					CBM_iPageModeVerticalPosition = ConvertMapModeV(CBM_iMapMode, mapMode, CBM_iPageModeVerticalPosition);

					CBM_iMapMode = mapMode;
				}
				break;
			// Values outside 1..4 leave the mode and all sizes unchanged and raise no exception.
			default:
				// unsupported modes are ignored
				break;
		}

		_jposlogger.writeTraceMsg("Success. -- " + "MapMode=" + CBM_iMapMode);
	}

	/************************************************************************/
	/*                                                                      */
	/*  PageMode																*/
	/*                                                                      */
	/************************************************************************/
	/* PageModeArea */
	public String getPageModeArea() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModeArea", "");
		checkOpened();
		// Outside page mode this is an empty string rather than "0,0".
		String area = "";
		if (CBM_iPageModeStation == 2) {
			area = "" + CBM_iPageModeArea[0] + "," + CBM_iPageModeArea[1];
		}
		_jposlogger.writeTraceData(area);
		return area;
	}

	/* PageModeDescriptor */
	public int getPageModeDescriptor() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModeDescriptor", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iPageModeDescriptor);
		return CBM_iPageModeDescriptor;
	}

	/* PageModeHorizontalPosition */
	public int getPageModeHorizontalPosition() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModeHorizontalPosition", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iPageModeHorizontalPosition);
		return CBM_iPageModeHorizontalPosition;
	}
	public void setPageModeHorizontalPosition(int position) throws JposException
	{
		_jposlogger.writeTraceTop(2, "PageModeHorizontalPosition", "position=" + position);
		checkOpened();

		// Only the page-mode station and the sign are checked; the position is not compared with
		// PageModeArea.
		if (CBM_iPageModeStation != 2 || position < 0) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		CBM_iPageModeHorizontalPosition = position;

		_jposlogger.writeTraceMsg("Success. -- " + "PageModeHorizontalPosition=" + CBM_iPageModeHorizontalPosition);
	}

	/* PageModePrintArea */
	public String getPageModePrintArea() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModePrintArea", "");
		checkOpened();
		String area = "";
		if (CBM_iPageModeStation == 2) {
			area = "" + CBM_iPageModePrintArea[0] + "," + CBM_iPageModePrintArea[1] + "," +
					CBM_iPageModePrintArea[2] + "," + CBM_iPageModePrintArea[3];
		}
		_jposlogger.writeTraceData(area);
		return area;
	}
	public void setPageModePrintArea(String area) throws JposException
	{
		_jposlogger.writeTraceTop(2, "PageModePrintArea", "area=" + area);
		checkOpened();
		boolean ok = false;
		int[] iwk = new int[4];

		if (CBM_iPageModeStation == 2) {
			int idx = 0;
			// A null area throws NullPointerException, and a non-numeric token throws
			// NumberFormatException, not JposException. Tokens after the fourth are ignored.
			String[] tokens = area.split(",");
			for (int i = 0; i < tokens.length; i++) {
				iwk[idx] = Integer.parseInt(tokens[i]);
				if (++idx >= 4) {
					break;
				}
			}
			// Fewer than four numbers leaves ok false, which raises 106.
			if (idx == 4) {
				ok = true;
				int x1 = iwk[0];
				int y1 = iwk[1];
				if (x1 < 0 || CBM_iPageModeArea[0] < x1 || y1 < 0 || CBM_iPageModeArea[1] < y1) {
					ok = false;
				}
				// Both the origin and origin plus extent must lie inside PageModeArea, with edges
				// inclusive. With an area of 512,936, "0,0,512,936" passes, but "10,0,512,0" fails
				// because x2 is 522.
				int x2 = x1 + iwk[2];
				int y2 = y1 + iwk[3];
				if (x2 < 0 || CBM_iPageModeArea[0] < x2 || y2 < 0 || CBM_iPageModeArea[1] < y2) {
					ok = false;
				}
			}
		}

		if (!ok) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		// The fields are written only after validation, so a rejected area leaves the previous
		// print area in place.
		CBM_iPageModePrintArea[0] = iwk[0];
		CBM_iPageModePrintArea[1] = iwk[1];
		CBM_iPageModePrintArea[2] = iwk[2];
		CBM_iPageModePrintArea[3] = iwk[3];

		String printArea = "" + CBM_iPageModePrintArea[0] + "," +
				CBM_iPageModePrintArea[1] + "," +
				CBM_iPageModePrintArea[2] + "," +
				CBM_iPageModePrintArea[3];

		_jposlogger.writeTraceMsg("Success. -- " + "PageModePrintArea=" + printArea);
	}

	/* PageModePrintDirection */
	public int getPageModePrintDirection() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModePrintDirection", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iPageModePrintDirection);
		return CBM_iPageModePrintDirection;
	}
	public void setPageModePrintDirection(int direction) throws JposException
	{
		_jposlogger.writeTraceTop(2, "PageModePrintDirection", "direction=" + direction);
		checkOpened();
		boolean ok = false;

		if (CBM_iPageModeStation == 2) {
			// Only directions 1 to 4 in page mode are stored. Anything else throws 106 and the old
			// direction stays.
			switch (direction) {
				case 1 :
				case 2 :
				case 3 :
				case 4 :
					ok = true;
					break;
				default:
					break;
			}
		}

		if (!ok) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		CBM_iPageModePrintDirection = direction;

		_jposlogger.writeTraceMsg("Success. -- " + "PageModePrintDirection=" + CBM_iPageModePrintDirection);
	}

	/* PageModeStation */
	public int getPageModeStation() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModeStation", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iPageModeStation);
		return CBM_iPageModeStation;
	}
	public void setPageModeStation(int station) throws JposException
	{
		_jposlogger.writeTraceTop(2, "PageModeStation", "station=" + station);
		checkOpened();

		// Only station 2 is accepted. Any other value throws 106 and keeps the current station.
		if (station != 2) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		// Defaults are reset only when entering page mode. Setting 2 again keeps the current
		// positions, direction and area.
		if (CBM_iPageModeStation != 2) {
			CBM_iPageModeStation = station;
			CBM_iPageModeDescriptor = 10;
			CBM_iPageModeVerticalPosition = 0;
			CBM_iPageModeHorizontalPosition = 0;
			CBM_iPageModePrintDirection = 1;
			CBM_iPageModeArea[0] = CBM_iRecLineWidth;
			// The area height is 936 in map mode 1 units, converted to the current mode.
			CBM_iPageModeArea[1] = ConvertMapModeH(1, CBM_iMapMode, 936);
			if (CBM_iUseNVRAM != 1) { // NVRAM not in use
				// Without NVRAM the descriptor becomes 10 | 5, which is 15.
				CBM_iPageModeDescriptor = CBM_iPageModeDescriptor | 5;
			}
		}

		_jposlogger.writeTraceMsg("Success. -- " + "CBM_iPageModeStation=" + CBM_iPageModeStation);
	}

	/* PageModeVerticalPosition */
	public int getPageModeVerticalPosition() throws JposException
	{
		_jposlogger.writeTraceTop(1, "PageModeVerticalPosition", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iPageModeVerticalPosition);
		return CBM_iPageModeVerticalPosition;
	}
	public void setPageModeVerticalPosition(int position) throws JposException
	{
		_jposlogger.writeTraceTop(2, "PageModeVerticalPosition", "position=" + position);
		checkOpened();

		if (CBM_iPageModeStation != 2 || position < 0) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		CBM_iPageModeVerticalPosition = position;

		_jposlogger.writeTraceMsg("Success. -- " + "PageModeVerticalPosition=" + CBM_iPageModeVerticalPosition);
	}

	/************************************************************************/
	/*                                                                      */
	/*  RotateSpecial				                                        */
	/*                                                                      */
	/************************************************************************/
	public int getRotateSpecial() throws JposException {
		_jposlogger.writeTraceTop(1, "RotateSpecial", "");
		checkOpened();
		_jposlogger.writeTraceData(CBM_iRotateSpecial);
		return CBM_iRotateSpecial;
	}

	public synchronized void setRotateSpecial(int rotateSpecial) throws JposException {
		_jposlogger.writeTraceTop(2, "RotateSpecial", "rotateSpecial=" + rotateSpecial);
		checkOpened();

		// Only 1, 257, 258 and 259 are accepted. Any other value throws 106 and leaves
		// RotateSpecial unchanged.
		switch (rotateSpecial) {
			case 1:
			case 257:
			case 258:
			case 259:
				break;
			default:
				throw new JposException(106,
						"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		CBM_iRotateSpecial = rotateSpecial;

		_jposlogger.writeTraceMsg("Success. -- " + "RotateSpecial=" + CBM_iRotateSpecial);
	}

	/************************************************************************/
	/*                                                                      */
	/*  RecLine																*/
	/*                                                                      */
	/************************************************************************/
	/* RecLineChars */
	public int getRecLineChars() throws JposException
	{
		_jposlogger.writeTraceTop(1, "RecLineChars", "");
		checkOpenClaimEnable();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		_jposlogger.writeTraceData(CBM_iRecLineChars);
		return CBM_iRecLineChars;
	}

	/**
	 * Snaps the request to a listed width and recomputes font, height, spacing, char space, and
	 * the paper-cut and sideways limits from that one list entry.
	 */
	public synchronized void setRecLineChars(int recLineChars) throws JposException {
		_jposlogger.writeTraceTop(2, "RecLineChars", "recLineChars=" + recLineChars);
		checkOpenClaimEnable();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		if (recLineChars <= 0) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		int[] recLineChars_int = super.convertStrListToIntArray(CBM_strRecLineCharsList);
		int[] recLineHeight_int = super.convertStrListToIntArray(CBM_strRecLineHeightList);
		super.convertStrListToIntArray(CBM_strRecLineSpacingList);
		int[] charWidth_int = super.convertStrListToIntArray(CBM_strCharWidthList);
		int[] fontType_int = super.convertStrListToIntArray(CBM_strFontTypeList);
		int[] charSpace_int = super.convertStrListToIntArray(CBM_strCharSpaceList);


		// The last list entry is treated as the maximum, so the list is expected in ascending
		// order.
		if (recLineChars > recLineChars_int[recLineChars_int.length - 1]) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		// pick the smallest listed line width that fits the requested value
		int idx = 0;
		// Requests at or below the first entry keep idx 0. With the list "42,56", a request of 30
		// gives 42 and a request of 50 gives 56.
		for (int i = 0; i < recLineChars_int.length - 1; i++) {
			if (recLineChars_int[i] < recLineChars && recLineChars <= recLineChars_int[i + 1]) {
				idx = i + 1;
			}
		}

		CBM_iCharFontType = fontType_int[idx];
		CBM_iRecLineChars = recLineChars_int[idx];
		// List heights are in map mode 1 units and are converted to the current mode.
		CBM_iRecLineHeight = ConvertMapModeV(1, CBM_iMapMode, recLineHeight_int[idx]);
		// Spacing is raised to at least the new line height but never lowered here.
		if (CBM_iRecLineHeight > CBM_iRecLineSpacing) {
			CBM_iRecLineSpacing = CBM_iRecLineHeight;
		}
		CBM_iCharSpace = charSpace_int[idx];

		// The limits below are computed in dots, so sizes are converted back from map-mode units
		// first.
		int nAtPaperCutLine = changeDotModeV(CBM_iRecLineSpacing);
		int nPrintPitch = changeDotModeH(CBM_iRecLineWidth);
		int nRecsize = changeDotModeV(CBM_iRecLineHeight);

		CBM_iRecLinesToPaperCut = calcRecLinesToPaperCut(nAtPaperCutLine);
		CBM_iRecSidewaysMaxChars = calcRecSidewaysMaxChars(charWidth_int[idx]);
		// The first list entry's height is passed here, not the selected one.
		CBM_iRecSidewaysMaxLines = calcRecSidewaysMaxLines(nPrintPitch, recLineHeight_int[0], nRecsize, nAtPaperCutLine);

		// This stores the list index, not the character count.
		CBM_CurrentPrinterSetting.setLineChars(idx);

		setRecCharacterFontInfo();

		_jposlogger.writeTraceMsg("Success. -- " + "RecLineChars=" + CBM_iRecLineChars);
	}

	/**
	 * Same recomputation as setRecLineChars, but with no state checks and no tracing. idx must
	 * already be a valid index into every list, or an ArrayIndexOutOfBoundsException follows.
	 */
	public synchronized void setRecLineCharsMacro(int idx) throws JposException {

		int[] recLineChars_int = super.convertStrListToIntArray(CBM_strRecLineCharsList);
		int[] recLineHeight_int = super.convertStrListToIntArray(CBM_strRecLineHeightList);
		super.convertStrListToIntArray(CBM_strRecLineSpacingList);
		int[] charWidth_int = super.convertStrListToIntArray(CBM_strCharWidthList);
		int[] fontType_int = super.convertStrListToIntArray(CBM_strFontTypeList);
		int[] charSpace_int = super.convertStrListToIntArray(CBM_strCharSpaceList);

		CBM_iCharFontType = fontType_int[idx];
		CBM_iRecLineChars = recLineChars_int[idx];
		CBM_iRecLineHeight = ConvertMapModeV(1, CBM_iMapMode, recLineHeight_int[idx]);
		if (CBM_iRecLineHeight > CBM_iRecLineSpacing) {
			CBM_iRecLineSpacing = CBM_iRecLineHeight;
		}
		CBM_iCharSpace = charSpace_int[idx];

		int nAtPaperCutLine = changeDotModeV(CBM_iRecLineSpacing);
		int nPrintPitch = changeDotModeH(CBM_iRecLineWidth);
		int nRecsize = changeDotModeV(CBM_iRecLineHeight);

		CBM_iRecLinesToPaperCut = calcRecLinesToPaperCut(nAtPaperCutLine);
		CBM_iRecSidewaysMaxChars = calcRecSidewaysMaxChars(charWidth_int[idx]);
		CBM_iRecSidewaysMaxLines = calcRecSidewaysMaxLines(nPrintPitch, recLineHeight_int[0], nRecsize, nAtPaperCutLine);

		CBM_CurrentPrinterSetting.setLineChars(idx);

		setRecCharacterFontInfo();

	}

	/**
	 * The list can be read once the device is opened, without claim or enable, unlike RecLineChars
	 * itself.
	 */
	public String getRecLineCharsList() throws JposException
	{
		_jposlogger.writeTraceTop(1, "RecLineCharsList", "");
		checkOpened();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		_jposlogger.writeTraceData(CBM_strRecLineCharsList);
		return CBM_strRecLineCharsList;
	}

	/* RecLineHeight */
	public int getRecLineHeight() throws JposException
	{
		_jposlogger.writeTraceTop(1, "RecLineHeight", "");
		checkOpenClaimEnable();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		_jposlogger.writeTraceData(CBM_iRecLineHeight);
		return CBM_iRecLineHeight;
	}
	public synchronized void setRecLineHeight(int recLineHeight) throws JposException
	{
		_jposlogger.writeTraceTop(2, "RecLineHeight", "recLineHeight" + recLineHeight);
		checkOpenClaimEnable();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		// Non-positive heights throw 106.
		if (recLineHeight <= 0) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		_jposlogger.writeTraceMsg("Success.");

	}

	/* RecLineSpacing */
	public int getRecLineSpacing() throws JposException
	{
		_jposlogger.writeTraceTop(1, "RecLineSpacing", "");
		checkOpenClaimEnable();

		if (CBM_bCapRecPresent == false) {
			throw new JposException(106,
					"An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
		}

		_jposlogger.writeTraceData(CBM_iRecLineSpacing);
		return CBM_iRecLineSpacing;
	}

}
