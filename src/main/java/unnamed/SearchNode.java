/*
 * Holds one scored candidate: coordinate pairs, aim values, and the damage it deals to enemies and
 * to the team. compare ranks two candidates. It prefers one that spares the team, then one that
 * hits enemies, then uses a position score when both are the same kind, or a damage ratio when
 * they differ.
 */
package unnamed;

public final class SearchNode implements Tables {

	byte state = 0;
	int enemyDamage = 0;
	int teamDamage = 0;

	int standX;
	int standY;
	int fromX = 0;
	int fromY = 0;
	int toX = 0;
	int toY = 0;
	int impactX = 0;
	int impactY = 0;

	int plannedAction;
	int targetSprite = 0;
	int pathMarker = 0;
	int aimAngle = 0;
	int aimPower = 0;
	int aimFacing = 0;
	int kind;

	/**
	 * A state and kind of -1 mark a node that was never filled in, and compare ranks such a node
	 * below any non-null other.
	 */
	SearchNode() {
		state = -1;
		kind = -1;
	}

	// ratio of enemyDamage to teamDamage in 16.16 fixed point
	private int damageRatio() {
		// Adding 25 to enemyDamage and teamDamage avoids division by zero; enemyDamage 75 and teamDamage 175 give
		// (100 << 16) / 200 = 32768, that is 0.5.
		int ms = enemyDamage + 25;
		Math.abs(fromX - impactX);
		Math.abs(fromY - impactY);
		ms <<= 16;
		return ( ms / (teamDamage + 25));
	}

	/**
	 * Kinds 0 and 1 subtract two costs: the distance from impact to target and the distance from
	 * origin to impact, each divided by 720 and passed through clampToMax. They then add a
	 * weighted damage difference. Kind 3 returns the raw difference, so enemy 300 and team 100
	 * give 200. Any other kind scores 0.
	 */
	private int positionScore() {
		int result = 0;
		
		switch (kind) {

		case 0: 
			int missCost = Codec.clampToMax((Math.abs(impactX - toX) + Math.abs(impactY - toY)) / 720, 65536) * 1000;
			int shotCost = Codec.clampToMax((Math.abs(fromX - impactX) + Math.abs(fromY - impactY)) / 720, 65536) * 500;

			result = 0 - missCost - shotCost + (enemyDamage - teamDamage) / 100 * 230;
			break;
		case 1:

			int missPenalty = Codec.clampToMax((Math.abs(impactX - toX) + Math.abs(impactY - toY)) / 720, 65536) * 20;
			int shotPenalty = Codec.clampToMax((Math.abs(fromX - impactX) + Math.abs(fromY - impactY)) / 720, 65536) * 20;
			result = 0 - missPenalty - shotPenalty + (enemyDamage - teamDamage) / 20 * 5;
			break;
		case 3:
			result = enemyDamage - teamDamage;

		} // endswitch

	return result;
}

/**
 * Returns 1 when this node ranks above other and -1 otherwise. It never returns 0, so two equal
 * nodes order by which one is called.
 */
final int compare(SearchNode other) {
	if (other == null)
		return 1;
	if (state == -1)
		return -1;
	// For nodes of different kinds, the other's ratio is scaled by 5/6, so this node wins unless
	// its ratio is below five sixths of the other's.
	if (teamDamage <= 0 && other.teamDamage > 0)
		return 1;
	else if (teamDamage > 0 && other.teamDamage <= 0)
		return -1;
	else if (enemyDamage > 0 && other.enemyDamage <= 0)
		return 1;
	else if (enemyDamage <= 0 && other.enemyDamage > 0)
		return -1;
	else if (kind == other.kind)
		return positionScore() < other.positionScore() ? -1 : 1;
	else
		return damageRatio() < other.damageRatio()*5/6 ? -1 : 1;
}

}
