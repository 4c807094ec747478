/**
 * Turns two numbers into an eight-character code and back. buildCode swaps each decimal digit of a
 * through digitMapA and of b through digitMapB, trades alternate bits between the two 20-bit
 * results, and packs the 40 bits into eight 5-bit characters from shuffledAlphabet. parseCode runs
 * the same steps in reverse. A change to the maps, seed, step or alphabet changes every code, so
 * older codes then parse to different numbers.
 */
public final class CodeCodec {
   
	/**
	 * For position d, (num % placeValues[d]) / (placeValues[d] / 10) is decimal digit d counted
	 * from the right, so the six places cover 0 to 999999.
	 */
	public final static int[] placeValues = { 10, 100, 1000, 10000, 100000, 1000000 };
	/**
	 * Row d is the substitution for decimal position d, where d = 0 is the ones digit. Each row
	 * must hold every digit 0 to 9 exactly once, or unmapDigits cannot invert it.
	 */
	public final static int[][] digitMapA = {
		{ 5, 2, 4, 1, 7, 0, 3, 9, 6, 8 }, 
		{ 2, 4, 1, 7, 0, 3, 9, 6, 8, 5 }, 
		{ 4, 1, 7, 0, 3, 9, 6, 8, 5, 2 }, 
		{ 1, 7, 0, 3, 9, 6, 8, 5, 2, 4 }, 
		{ 7, 0, 3, 9, 6, 8, 5, 2, 4, 1 }, 
		{ 0, 3, 9, 6, 8, 5, 2, 4, 1, 7 }, 
		{ 3, 9, 6, 8, 5, 2, 4, 1, 7, 0 }, 
		{ 9, 6, 8, 5, 2, 4, 1, 7, 0, 3 }, 
		{ 6, 8, 5, 2, 4, 1, 7, 0, 3, 9 }, 
		{ 8, 5, 2, 4, 1, 7, 0, 3, 9, 6 }
	};
	public final static int[][] digitMapB = {
		{ 7, 4, 5, 2, 3, 6, 1, 8, 9, 0 }, 
		{ 4, 5, 2, 3, 6, 1, 8, 9, 0, 7 }, 
		{ 5, 2, 3, 6, 1, 8, 9, 0, 7, 4 }, 
		{ 2, 3, 6, 1, 8, 9, 0, 7, 4, 5 }, 
		{ 3, 6, 1, 8, 9, 0, 7, 4, 5, 2 }, 
		{ 6, 1, 8, 9, 0, 7, 4, 5, 2, 3 }, 
		{ 1, 8, 9, 0, 7, 4, 5, 2, 3, 6 }, 
		{ 8, 9, 0, 7, 4, 5, 2, 3, 6, 1 }, 
		{ 9, 0, 7, 4, 5, 2, 3, 6, 1, 8 }, 
		{ 0, 7, 4, 5, 2, 3, 6, 1, 8, 9 }
	}; //change these digit maps to set your own codes
    
	public static long shuffleSeed = 1010002406;
	public static long shuffleStep = 501;
	public static char[] alphabet = { '4', 'H', 'J', 'K', '9', 'R', 'S', '8', 'X', 'U', '6', 'E', '7', 'D', 'G', 'W', '2', 'N', 'A', '3', 'Z', 'B', 'C', 'L', 'F', 'P', 'V', '5', 'Y', 'T', 'Q', 'M' }; //change this alphabet to set your own
	public static String shuffledAlphabet; //set automatically below, don't change this
	

	static {
		//shuffle the regular alphabet to create 1 new, secret alphabet
		for (int i = 0; i < alphabet.length; i++) {
			// The seed drops by a growing amount on each pass and picks slot bb to swap with slot
			// i. The fixed seed and step give the same shuffle on every run.
			shuffleSeed -= (shuffleStep * i);
			int bb = (int)(shuffleSeed % alphabet.length);
			char newc = alphabet[bb];
			alphabet[bb] = alphabet[i];
			alphabet[i] = newc;
			shuffledAlphabet = new String(alphabet);
		}
	}
	
	
	/*************************************
     * User Code Generation and Parsing
	 *************************************/
	
	//returns int array with the 2 decoded numbers (a,b), or (-1,-1) if the code is invalid
	public static int[] parseCode(String codeString) { 
		int[] retArray = new int[2];
		retArray[0] = -1; retArray[1] = -1;
		try {
			// Any length other than eight returns (-1, -1). A null string throws inside the try
			// and also returns (-1, -1).
			if (codeString.length() == 8) {
				int u_a, u_b;
				int[] unpack = unpackChars(codeString, shuffledAlphabet);
				// Applying the alternate-bit swap again undoes it. buildCode made u_a = A odd bits
				// | B even bits and u_b = A even bits | B odd bits, so (u_a & odd) | (u_b & even)
				// gives back A.
				u_a = (unpack[0] & 0xaaaaaaaa) | (unpack[1] & 0x55555555);
				u_b = (unpack[0] & 0x55555555) | (unpack[1] & 0xaaaaaaaa);
				retArray[0] = unmapDigits(u_a, digitMapA);
				retArray[1] = unmapDigits(u_b, digitMapB);
			}
		} 
		catch (Exception e) {
		}
		return retArray;
	}

	/**
	 * Returns null if packing throws. An input outside 0..1048575 is mapped as 0.
	 */
	public static String buildCode(int a, int b) {
		String rCode = null;
		int mapA_bin, mapB_bin;
		mapA_bin = mapDigits(a, digitMapA);
		mapB_bin = mapDigits(b, digitMapB);
		int u_a, u_b;
		u_a = (mapA_bin & 0xaaaaaaaa) | (mapB_bin & 0x55555555);
		u_b = (mapA_bin & 0x55555555) | (mapB_bin & 0xaaaaaaaa);
		int[] packInts = new int[2];
		packInts[0] = u_a; packInts[1] = u_b;
		try {
			rCode = packChars(packInts, shuffledAlphabet);
		} 
		catch (Exception e) {
		}
		return rCode;
	}

	/**
	 * Replaces each of the six low decimal digits by its entry in dMap, so a ones digit of 3
	 * becomes dMap[0][3]. The result is below 1000000 and fits in the 20 bits that packChars
	 * writes.
	 */
	private static int mapDigits(int num, int[][] dMap) {
		int nC = 0;
		if (num >= 0 && num < 1048576) {
        	for (int d = 5; d >= 0; d--) {
        		int pVal = placeValues[d];
        		int step = pVal / 10;
        		int cVal = (num % pVal) / step;
        		nC += dMap[d][cVal] * step;
        	}
		}
        return nC;   
	}
	
	private static int unmapDigits(int pCode, int[][] dMap) {
		int nC = 0;
		if (pCode >= 0 && pCode < 1048576) {
        	for (int d = 5; d >= 0; d--) {
        		int pVal = placeValues[d];
        		int step = (pVal / 10);
        		int cVal = (pCode % pVal) / step;
        		int ntoPlace = 0;
        		// Reverse lookup: finds the row index r that holds cVal, and uses 0 if no entry
        		// matches.
        		for (int r = 0; r < 10; r++) {
        			if (dMap[d][r] == cVal) {
        				ntoPlace = r;
        			}
        		}
        		nC += ntoPlace * step;
        	}
		}
        return nC;
	}

	/*************************************
     * Integer, Character Packing and Unpacking
	 *************************************/
	
	private static String packChars(int[] ints, String alphabet) {
		StringBuffer Rstring = new StringBuffer();
		int bitCnt = 5, nByte = 0, bitVal = 0;
		try {
			for (int i = 0; i < ints.length; i++) {
				// Writes the low 20 bits of each int, high bit first, in 5-bit groups. A group is
				// emitted only when the next bit arrives, so 40 bits give seven characters inside
				// the loop and the eighth after it.
				for (int ix = 19; ix >= 0; ix--) {
					if (bitCnt == 0) {
						Rstring.append(alphabet.charAt(nByte));
						nByte = 0;
						bitCnt = 5;
					}
					bitVal = (ints[i] & (1 << ix)) >> ix;
					bitCnt--;
					nByte |= (bitVal << bitCnt);
				}
			}
		}
		catch (Exception e) {
		}
		// Reads the class array rather than the parameter. The static shuffle edits alphabet in
		// place, so this array matches shuffledAlphabet.
		Rstring.append(CodeCodec.alphabet[nByte]);
		return Rstring.toString();
	}
	 
	private static int[] unpackChars(String chars, String alphabet) {
		StringBuffer Rstring = new StringBuffer();
		int bitCnt = 20, nInt = 0, bitVal = 0, nIndex = 0, targetCnt = 0, cIx = 0;
		// Each int takes 20 bits, which is four characters, so eight characters give two ints.
		targetCnt = ((chars.length() * 5) / 20);
		char[] cArray = chars.toCharArray();
		int[] iArray = new int[targetCnt];
		for (int i = 0; i < cArray.length; i++) {
			nInt = alphabet.indexOf(cArray[i]);
			if (bitCnt > 5) { 
				bitCnt -= 5;
				iArray[nIndex] |= (nInt << bitCnt);
			}
			else {
				// Because 20 is a multiple of 5, every fourth character lands here with bitCnt at
				// 5. Its bits fill bits 4..0, the index moves on, and the second loop adds nothing
				// because cIx is already 5.
				cIx = 0;
				//the remaining bits of the current int take the high bits of this character
				for (; bitCnt > 0; cIx++) {
					bitVal = (nInt & (1 << (5 - cIx - 1))) >> (5 - cIx - 1);
					iArray[nIndex] |= (bitVal << (bitCnt - 1));
					bitCnt--;
				}
				nIndex++;
				if (nIndex < targetCnt) {
					bitCnt = 20;
					for (; cIx < 5; cIx++) {
						bitVal = (nInt & (1 << (5 - cIx - 1))) >> (5 - cIx - 1);
						bitCnt--;
						iArray[nIndex] |= (bitVal << bitCnt);
					}
				}
			}
		}
		Rstring.append(CodeCodec.alphabet[nInt]);
		return iArray;
	}
	
}
