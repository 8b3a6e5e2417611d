/**
 * Battle animations, searched by Animation.name when BattleScreen.loadBattle loads the party.
 * GameScene.endBattle empties it.
 */
final class AnimationCache {

    static Animation[] animations;
}
