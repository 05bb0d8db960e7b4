package unnamed;

import javax.microedition.lcdui.Image;

import Main.BattleScene;
import Main.GameCanvas;

/**
 * Runs the story events of a map, read from `/game/cMe.txt`: sections `event0`/`event0End`,
 * `event1`/`event1End`... The first line of a section is `head=type,subMap,slot`: type 0 starts on
 * entering sub-map subMap, type 1 is started by an NPC's eventId; saveBuffer[slot] marks the event
 * done, and a done event does not run again. The other lines are commands, run in order:
 * <pre>
 * say=who,text     a line of dialog (who: 0 the hero, 1 the partner, else a role id)
 * wait=text        a prompt ("请按0...") that only key 0 answers
 * fight=           hands the room back to the fight; the event goes on once it is cleared
 * image=path       an event image that slides in over enemies[0]
 * task=name,type,target,required,slot   gives a task (finished ones make room)
 * item=index,amount    hands out a quest item: counts type-2 tasks
 * potion=index,amount  gold=amount  map=index (unlocks a map)  party=id  follower=
 * </pre>
 */
public class EventManager {
    /** The saveBuffer slot that keeps the follower in the save. */
    public static final int FOLLOWER_SLOT = 1;

    public static class Event {
        public int type;
        /** {sub-map, done slot} */
        public int[] args;
        String[] script;
    }

    public Event[] events = null;
    /** The script steps by itself; a key prompt turns this off until reset(). */
    public boolean autoStart = true;
    /** A positive value is the command the next started event begins at. */
    public short pendingArg = 0;
    /** Where reset() takes the script up: 0 its first command, 1 after the last fight= or wait=. */
    public int startMode = 0;
    public Image eventImage = null;
    private final BattleScene scene;
    private Event current;
    private int pc;
    private int mark;

    public EventManager(BattleScene scene) {
        this.scene = scene;
        // A new scene has no event running (one cut off by a death or a quit is dropped).
        Constants.eventRunning = false;
    }

    public void load(String path) {
        String text = ResourceLoader.readText(path);
        events = null;
        String[] lines;
        for (int i = 0; (lines = ResourceLoader.readSection(text, "event" + i, "event" + i + "End")) != null; i++) {
            int[] head = ResourceLoader.parseInts(lines[0], "head");
            Event event = new Event();
            // A done event keeps type -1, so it does not start on entry.
            event.type = done(head[2]) ? -1 : head[0];
            event.args = new int[] {head[1], head[2]};
            event.script = new String[lines.length - 1];
            System.arraycopy(lines, 1, event.script, 0, event.script.length);
            events = (Event[]) ResourceLoader.append(events, new Event[i + 1], event);
        }
    }

    private static boolean done(int slot) {
        return GameCanvas.instance.saveBuffer[slot] != 0;
    }

    /** Starts an event at command arg (0 its beginning); a done event ends at once. */
    public void start(int index, short arg) {
        current = events[index];
        pc = done(current.args[1]) ? current.script.length : arg;
        mark = pc;
        pendingArg = 0;
        startMode = 0;
        autoStart = true;
        eventImage = null;
        scene.dialog = new Dialog();
    }

    /** Takes the script up again, step commands past the point startMode names. */
    public void reset(int step) {
        pc = (startMode == 1 ? mark : 0) + step;
        autoStart = true;
        scene.dialog = new Dialog();
    }

    /** Runs commands until one shows something or hands the room back; past the last one the event ends. */
    public void update() {
        if (current == null) {
            Constants.eventRunning = false;
            return;
        }
        // The event image slides in like the hero's cut-in (placed by enemies[0]'s skillCharge).
        if (eventImage != null && scene.enemies[0].skillCharge > 10) {
            scene.enemies[0].skillCharge--;
            return;
        }
        while (pc < current.script.length) {
            String line = current.script[pc++];
            String key = line.substring(0, line.indexOf('='));
            String value = line.substring(key.length() + 1);
            if (key.equals("say")) {
                int who = Integer.parseInt(value.substring(0, value.indexOf(',')));
                scene.dialog = new Dialog(Constants.roleTable[who < 2 ? who ^ Constants.roleId : who][0], value.substring(value.indexOf(',') + 1));
                scene.dialog.setup((byte) (who == 0 ? 0 : 1), (byte) 0, (byte) 0);
                return;
            } else if (key.equals("wait")) {
                scene.dialog = new Dialog(value);
                scene.dialog.setup((byte) 0, (byte) 0, (byte) 1);
                autoStart = false;
                startMode = 1;
                mark = pc;
                return;
            } else if (key.equals("fight")) {
                mark = pc;
                eventImage = null;
                scene.dialog = new Dialog();
                scene.state = 0;
                return;
            } else if (key.equals("image")) {
                eventImage = ResourceLoader.loadImage(value);
                scene.enemies[0].skillCharge = 20;
                return;
            } else if (key.equals("follower")) {
                addFollower();
                continue;
            }
            int[] n = ResourceLoader.parseInts(line, key);
            if (key.equals("task")) {
                giveTask(n);
            } else if (key.equals("item")) {
                countTask(2, n[0], n[1]);
            } else if (key.equals("potion")) {
                Constants.potions[n[0]] = (byte) Math.min(99, Constants.potions[n[0]] + n[1]);
            } else if (key.equals("gold")) {
                Constants.gold += n[0];
            } else if (key.equals("map")) {
                Constants.mapOrder = addOnce(Constants.mapOrder, n[0]);
            } else if (key.equals("party")) {
                Constants.partyMembers = addOnce(Constants.partyMembers, n[0]);
            }
        }
        GameCanvas.instance.saveBuffer[current.args[1]] = 1;
        current = null;
        eventImage = null;
        Constants.eventRunning = false;
    }

    /** Adds a task row {name, type, target, required, slot}; finished tasks are dropped to make room. */
    private static void giveTask(int[] row) {
        int[][] list = null;
        int[] progress = null;
        for (int i = 0; Constants.taskList != null && i < Constants.taskList.length; i++) {
            if (Constants.taskList[i][0] == row[0]) {
                return;
            }
            if (Constants.taskProgress[i] < Constants.taskList[i][3]) {
                list = ResourceLoader.appendRow(list, Constants.taskList[i]);
                progress = ResourceLoader.appendInt(progress, Constants.taskProgress[i]);
            }
        }
        Constants.taskList = ResourceLoader.appendRow(list, row);
        Constants.taskProgress = ResourceLoader.appendInt(progress, 0);
    }

    private static byte[] addOnce(byte[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return array;
            }
        }
        byte[] result = new byte[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = (byte) value;
        return result;
    }

    /** The partner joins: it walks beside the hero from now on and in every room after. */
    private void addFollower() {
        if (Constants.followerEnabled == 1) {
            return;
        }
        Constants.followerEnabled = 1;
        GameCanvas.instance.saveBuffer[FOLLOWER_SLOT] = 1;
        ActorSprite follower = new ActorSprite((byte) 7);
        follower.spawn(scene, scene.player.x - 20, scene.player.y);
        follower.loadAnimation(Constants.roleTable[1 - Constants.roleId][1], "/sprite/");
        scene.characters = ActorSprite.append(scene.characters, follower);
        scene.spriteManager.add(follower);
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
