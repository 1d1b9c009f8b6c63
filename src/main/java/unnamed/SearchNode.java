package unnamed;

public final class SearchNode implements Tables {

	byte state = 0;
	int score = 0;
	int material = 0;

	int tileX;
	int tileY;
	int fromX = 0;
	int fromY = 0;
	int toX = 0;
	int toY = 0;
	int curX = 0;
	int curY = 0;

	int depth;
	int nodes = 0;
	int bestScore = 0;
	int alpha = 0;
	int beta = 0;
	int extra = 0;
	int kind;

	SearchNode() {
		state = -1;
		kind = -1;
	}

	// ratio of score to material in 16.16 fixed point
	private int damageRatio() {
		// Adding 25 to score and material avoids division by zero; score 75 and material 175 give
		// (100 << 16) / 200 = 32768, that is 0.5.
		int ms = score + 25;
		// These two results are discarded.
		Math.abs(fromX - curX);
		Math.abs(fromY - curY);
		ms <<= 16;
		return ( ms / (material + 25));
	}

	private int positionScore() {
		int result = 0;
		
		switch (kind) {

		case 0: 
			// Distances are divided by 720 before scaling, so moves under 720 units count as 0.
			int missCost = Codec.scaleValue((Math.abs(curX - toX) + Math.abs(curY - toY)) / 720, 65536) * 1000;
			int shotCost = Codec.scaleValue((Math.abs(fromX - curX) + Math.abs(fromY - curY)) / 720, 65536) * 500;

			result = 0 - missCost - shotCost + (score - material) / 100 * 230;
			break;
		case 1:

			int missPenalty = Codec.scaleValue((Math.abs(curX - toX) + Math.abs(curY - toY)) / 720, 65536) * 20;
			int shotPenalty = Codec.scaleValue((Math.abs(fromX - curX) + Math.abs(fromY - curY)) / 720, 65536) * 20;
			result = 0 - missPenalty - shotPenalty + (score - material) / 20 * 5;
			break;
		case 3:
			result = score - material;

		} // endswitch

	return result;
}

final int compare(SearchNode other) {
	if (other == null)
		return 1;
	// A node in state -1 ranks below anything except null.
	if (state == -1)
		return -1;
	if (material <= 0 && other.material > 0)
		return 1;
	else if (material > 0 && other.material <= 0)
		return -1;
	else if (score > 0 && other.score <= 0)
		return 1;
	else if (score <= 0 && other.score > 0)
		return -1;
	else if (kind == other.kind)
		return positionScore() < other.positionScore() ? -1 : 1;
	else
		return damageRatio() < other.damageRatio()*5/6 ? -1 : 1;
}

}
