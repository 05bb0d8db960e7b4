package unnamed;

import javax.microedition.lcdui.Image;

import Main.BattleScene;
import Main.GameCanvas;

/**
 * Runs the story events of a map. (Skeleton: the story issue gives it its behaviour.)
 */
public class EventManager {
    public static class Event {
        public int type;
        public int[] args;
    }

    public Event[] events = null;
    public boolean autoStart = true;
    public short pendingArg = 0;
    public int startMode = 0;
    public Image eventImage = null;
    private final BattleScene scene;

    public EventManager(BattleScene scene) {
        this.scene = scene;
    }

    public void load(String path) {
        events = null;
    }

    public void start(int index, short arg) {
    }

    public void reset(int step) {
    }

    public void update() {
        Constants.eventRunning = false;
    }

    /**
     * Counts amount toward every unfinished task of a type (1 kills of a role, 2 items) whose target
     * matches; a task that reaches its required amount exactly sets its save slot.
     */
    public static void countTask(int type, int target, int amount) {
        if (Constants.taskList == null) {
            return;
        }
        for (int i = 0; i < Constants.taskList.length; i++) {
            int[] task = Constants.taskList[i];
            if (task[1] == type && task[2] == target && Constants.taskProgress[i] < task[3]) {
                Constants.taskProgress[i] = Math.min(task[3], Constants.taskProgress[i] + amount);
                if (Constants.taskProgress[i] == task[3]) {
                    GameCanvas.instance.saveBuffer[task[4]] = 1;
                }
            }
        }
    }
}
