/*
 * Static helpers deriving receipt line width, lines to paper cut, and sideways print limits from
 * character and line metrics.
 */
package jpos.services;

public class CalculatesService {
	public static int calcRecLineWidth(int iCharWidth, int iRecLineChars) {
		return (iCharWidth * iRecLineChars);
	}

	public static int calcRecLinesToPaperCut(int iRecLineSpacing) {
		float fRecLineSpacing = iRecLineSpacing;
		// Float division, so a spacing of 0 gives Infinity and rounds to Integer.MAX_VALUE instead
		// of throwing.
		return Math.round(102 / fRecLineSpacing);
	}

	public static int calcRecSidewaysMaxChars(int iCharWidth) {
		return Math.round(936 / iCharWidth);
	}

	public static int calcRecSidewaysMaxLines(int iRecLineWidth, int iMaxRecLineHeight, int iRecLineHeight,
			int iRecLineSpacing) {
		float fRecLineSpacing = iRecLineSpacing;
		// For example, width 10, heights 4 and 2, and spacing 3 give floor(8/3) = 2.
		return (int) Math.floor((iRecLineWidth - (iMaxRecLineHeight - iRecLineHeight)) / fRecLineSpacing);
	}
}
