/**
 * A role's free attribute points: 潜能点 from team.txt, added by level-ups and potions, spent in
 * the status menu.
 */
public final class Ability {
	public short points;
}
