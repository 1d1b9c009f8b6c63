/*
 * Shared constant tables and counters. Interface fields are implicitly static and final, so every
 * implementing class, such as SearchNode, sees the same arrays. Only the array references are
 * fixed, so their contents can still be changed.
 */
package unnamed;

public interface Tables {

	public final int[] fileOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };

	public final int[] codeLetters = { '=', 'O', 'E', 'P', 'F', '=' };

	public final int[] order = { 1, 3, 0, 6, 5, 4, 7, 2 };

	/**
	 * The 'A' encoding lacks the 0x80 bit, so append and clear return this text unchanged.
	 */
	public final PackedText openingBook = new PackedText("{");

	byte pieceCodesA[]=   { 3, 1, 0, 1, 3,  9, 15,    1, 2};
	byte pieceCodesB[]=   { 4, 1, 0, 1, 3,  15, 9,32, 1, 2};
	byte pieceCodesC[]=   { 5, 1, 0, 2, 3,  15, 4,9,32, 1, 2,	24};
	
	
	byte pieceCodesD[]=   { 2, 2, 0, 1, 3, 21, 0,13,14};
	byte pieceCodesE[]=   { 5, 2, 0, 1, 3, 21, 4,30,12, 	0, 		13,	14};
	byte pieceCodesF[]=   { 5, 3, 0, 1, 3, 21, 4,30,12,	1, 				 0 ,      13, 14};
	
	byte pieceCodesG[]=   { 2, 2, 1, 1, 27, 3, 0,7,5,2};
	byte pieceCodesH[]=   { 3, 3, 2, 2, 27, 4, 3,7, 0,1,5,11, 2,26};
	byte pieceCodesI[]=   { 2, 4, 3, 2, 27, 3, 7, 0, 19, 1,5,18,11,2,26};

	byte pieceCodesJ[]=   { 2, 2, 1, 3, 23, 4, 0,7,17, 14,24,2};

	byte pieceCodesK[]=   { 3, 3, 3, 3, 23,  31, 27,   7, 0,1,17,5,18, 14,24,2};
	byte pieceCodesL[]=   { 3, 4, 4, 3, 23,  31, 27,   7,19, 0,1,17,5,18, 11,14,24,2};									
	byte pieceCodesM[]=   { 2, 4, 4, 3, 31,  27,   7,19, 0,1,17,5,18, 11,14,24,2};

	/**
	 * Filled once, when the interface initialises, by the static builder below.
	 */
	byte pieceCodesN[] = buildPieceCodesN();

	//counters
	int counterA[] = {0, 0, 0, 0};
	/**
	 * Zero-filled at start. Changes made through any implementer are visible to all of them.
	 */
	int counterB[] = {0, 0, 0, 0};


	static byte[] buildPieceCodesN() {
		int c[] = {30, 30,50,50,80,80};

		return new byte[]{
			2, 2, 4, 1, 1, 3, 2, 2, 4, 1, 2, 3, 2, 2, 4, 1, 3, 3, 3, 2, 4, 1, 2, 2, 4, 2, 4, 1, 3, 3, 2,
			1, 2
		};
	}
}
