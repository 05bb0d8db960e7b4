package unnamed;

import Main.BattleScene;

/**
 * A monster: it walks to the hero, attacks within reach, is knocked back when hit and, once its
 * death has played, pays its reward and drops its animation (BattleScene then removes it).
 */
public class Enemy extends ActorSprite {
    public boolean hpBarShown = false;
    private final int speed;
    private final int reach;
    private final int gold;
    private final int stat;
    private int cooldown = 0;

    public Enemy(int x, int y, int maxHp, int attack, int speed, int reach, int typeId, byte state, int gold, int stat, BattleScene scene) {
        super((byte) 5);
        this.hp = maxHp;
        this.maxHp = maxHp;
        this.attack = attack;
        this.speed = Math.max(1, speed);
        this.reach = reach;
        this.typeId = typeId;
        this.gold = gold;
        this.stat = stat;
        this.facingLeft = true;
        spawn(scene, x, y);
        actionState = state;
        actionId = state;
    }

    public void update() {
        if (animation == null) {
            return;
        }
        ActorSprite hero = scene.player;
        if (actionState == HIT || actionState == DIE) {
            updateMovement();
        } else if (actionState == STAND || actionState == WALK) {
            if (cooldown > 0) {
                cooldown--;
            }
            int dx = hero.x - x;
            int dy = hero.y - y;
            facingLeft = dx < 0;
            if (Math.abs(dx) <= reach && Math.abs(dy) <= 10) {
                if (cooldown == 0 && hero.actionState != DIE) {
                    setState(ATTACK);
                    cooldown = 25;
                } else {
                    actionState = STAND;
                    actionId = STAND;
                }
            } else {
                actionState = WALK;
                actionId = WALK;
                int stepX = Math.abs(dx) > reach ? Math.min(speed, Math.abs(dx) - reach) : 0;
                moveBy(dx < 0 ? -stepX : stepX, Math.max(-speed, Math.min(speed, dy)));
            }
        }
        advanceFrame();
    }

    /** Damage from the hero: the HP bar shows, and the enemy is knocked back or dies. */
    public void takeHit(int damage, ActorSprite attacker) {
        hp = Math.max(0, hp - damage);
        hpBarShown = true;
        facingLeft = attacker.x < x;
        setState(hp == 0 ? DIE : HIT);
    }

    protected void onStrikeFrame() {
        ActorSprite hero = scene.player;
        if (actionState == ATTACK && Math.abs(hero.x - x) <= reach + 10 && Math.abs(hero.y - y) <= 20) {
            hero.takeDamage(attack);
        }
    }

    /** Pays kills, gold, the stat bar and kill tasks, then drops the animation. */
    protected void onDeath() {
        Constants.killCount++;
        Constants.gold += gold;
        Constants.statValue += stat;
        ActorSprite hero = scene.player;
        while (Constants.statValue >= hero.statMax) {
            Constants.statValue -= hero.statMax;
            Constants.levelValue++;
            Constants.levelUps++;
        }
        EventManager.countTask(1, typeId, 1);
        animation = null;
    }

    public static Enemy[] append(Enemy[] array, Enemy enemy) {
        return (Enemy[]) ResourceLoader.append(array, new Enemy[array == null ? 1 : array.length + 1], enemy);
    }

    /** The enemies without index; null once none is left. */
    public static Enemy[] remove(Enemy[] array, int index) {
        return array == null || array.length <= 1 ? null : (Enemy[]) ResourceLoader.remove(array, new Enemy[array.length - 1], index);
    }
}
