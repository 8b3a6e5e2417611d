import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Moves position to a random point in the owner rectangle, first after 3 s and then every 10 s.
 */
public final class SpawnScheduler {

    private Rect owner;

    /**
     * One Timer is shared by all schedulers and created on the first start.
     */
    public static Timer timer;

    private TimerTask task;

    public Point position;

    public long delay;

    public long period;

    public Role targetActor;

    private boolean running;

    public SpawnScheduler(Rect container, Point pos)
    {
        this.owner = container;
        this.position = new Point(pos.x, pos.y);
        this.delay = 3000L;
        this.period = 10000L;
    }

    public final void start() {
        if (timer == null) {
            timer = new Timer();
        }

        // Each start schedules a new task, and stop cancels only the latest one.
        task = new PlacementTask(this);
        timer.schedule(task, delay, period);
    }

    public final void stop() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }

        running = false;
    }

    // picks a random position inside the owner rectangle
    static void placeRandomly(SpawnScheduler scheduler) {
        SpawnScheduler sched = scheduler;
        short left = scheduler.owner.x;
        short top = sched.owner.y;
        short right = (short) (sched.owner.x + sched.owner.width);
        short bottom = (short) (sched.owner.y + sched.owner.height);
        Random random;
        (random = new Random()).setSeed(System.currentTimeMillis());
        // random values are taken in 0..32767 and scaled down to the rectangle size; the scale is
        // one more than the quotient, so the offset stays below the size
        int scaleY = 32767 / (bottom - top) + 1;
        short newY = (short) (top + (short) ((Math.abs(random.nextInt()) % 32768) / scaleY));
        sched.position.y = newY;
        int scaleX = 32767 / (right - left) + 1;
        short newX = (short) (left + (short) ((Math.abs(random.nextInt()) % 32768) / scaleX));
        sched.position.x = newX;
    }
}
