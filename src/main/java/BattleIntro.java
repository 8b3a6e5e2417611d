/**
 * Loads a battle in its own thread while BattleScreen.paint shows the loading bar, then sets
 * introReady. A battle that cannot be loaded is ended at once: play goes on as after an escape,
 * and a scripted battle moves its script on.
 */
final class BattleIntro implements Runnable {

    private final BattleScreen battle;

    BattleIntro(BattleScreen battle) {
        this.battle = battle;
        new Thread(this).start();
    }

    public void run() {
        boolean loaded = false;
        try {
            loaded = this.battle.loadBattle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loaded) {
            this.battle.introReady = true;
            return;
        }
        synchronized (GameCanvas.instance) {
            GameScene scene = GameCanvas.instance.gameScene;
            scene.endBattle();
            if (GameMIDlet.self.unloadBeforeBattle) {
                scene.beginFadeIn();
            } else {
                scene.playSceneMusic();
            }
            if (this.battle.scriptedBattle) {
                scene.advanceEventStep(0);
            }
        }
    }
}
