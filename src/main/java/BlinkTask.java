/*
 * Timer task that blinks by flipping flags[11] between 1 and 0 each run, then removes the enemy
 * image at index and re-enables actions.
 */
import java.util.TimerTask;

final class BlinkTask extends TimerTask {
  int[] flags;
  byte index;
  private short phase = 1;
  private byte ticks;
  private final BattleScreen owner;

  BlinkTask(BattleScreen screen) {
    this.owner = screen;
  }

  public final void run() {
    this.flags[11] = this.phase;
    this.phase = (short)(1 - this.phase);
    ++this.ticks;
    // ticks first exceeds 10 on the eleventh run.
    if(this.ticks > 10) {
      this.cancel();
      this.flags[11] = 0;
      this.owner.enemyImages[this.index] = null;
      this.owner.actionBlocked = false;
    }

  }
}
