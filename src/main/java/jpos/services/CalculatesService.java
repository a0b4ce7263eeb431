package jpos.services;

public class CalculatesService {
	public static int calcRecLineWidth(int iCharWidth, int iRecLineChars) {
		int iRecLineWidth = (iCharWidth * iRecLineChars);
		return iRecLineWidth;
	}

	public static int calcRecLinesToPaperCut(int iRecLineSpacing) {
		float fRecLineSpacing = Float.valueOf(iRecLineSpacing);
		// Float division, so 102 / 30 rounds 3.4 to 3; zero spacing gives Infinity, which rounds
		// to Integer.MAX_VALUE.
		int iRecLinesToPaperCut = Math.round(102 / fRecLineSpacing);
		return iRecLinesToPaperCut;
	}

	public static int calcRecSidewaysMaxChars(int iCharWidth) {
		// Integer division truncates before Math.round runs, so 936 / 10 gives 93; a zero
		// iCharWidth throws ArithmeticException.
		int iRecSidewaysMaxChars = Math.round(936 / iCharWidth);
		return iRecSidewaysMaxChars;
	}

	public static int calcRecSidewaysMaxLines(int iRecLineWidth, int iMaxRecLineHeight, int iRecLineHeight,
			int iRecLineSpacing) {
		float fRecLineSpacing = Float.valueOf(iRecLineSpacing);
		int iRecSidewaysMaxLines = (int) Math.floor((iRecLineWidth - (iMaxRecLineHeight - iRecLineHeight)) / fRecLineSpacing);
		return iRecSidewaysMaxLines;
	}
}
