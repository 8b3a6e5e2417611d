/*
 * Timer task that, on each run, moves the scheduler's spawn point to a random spot and then sets
 * pathActive on its target actor, if there is one.
 */
import java.util.TimerTask;

final class PlacementTask extends TimerTask {
    private final SpawnScheduler scheduler;

    PlacementTask(SpawnScheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    public final void run()
    {
        SpawnScheduler.placeRandomly(this.scheduler);
        if (this.scheduler.targetActor != null) {
            this.scheduler.targetActor.pathActive = true;
        }
    }
}
