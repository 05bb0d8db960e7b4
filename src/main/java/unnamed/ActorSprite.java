package unnamed;

import javax.microedition.lcdui.Graphics;

import Main.BattleScene;

/**
 * A character of a scene: the hero (kind 2 for role 0, 0 for role 1; 3 and 1 when transformed), an
 * NPC (4), the follower (7) or, through Enemy, a monster. It keeps its own action and frame, so
 * actors of one type can share an Animation.
 */
public class ActorSprite {
    // 动作状态，也是动画的动作号
    public static final byte STAND = 0, WALK = 1, HIT = 2, DIE = 3, ATTACK = 4, SKILL = 6, DASH = 9, JUMP = 10;
    private static final int REACH = 64;
    private static final int TRANSFORM_SECONDS = 30;

    public int x;
    public int y;
    public byte kind;
    /** The row of roleTable. */
    public int typeId;
    public Animation animation;
    protected BattleScene scene;

    public byte actionState = STAND;
    /** The animation action shown. */
    public int actionId = STAND;
    public int frameIndex;
    /** Ticks spent on the current frame. */
    public int actionCounter;
    /** Ticks a frame lasts. */
    public int frameTotal = 1;
    /** Knock-back per tick while hit or dying. */
    public int moveStep;
    public boolean facingLeft;
    /** Walking direction: 0 down, 1 up, 2 left, 3 right. */
    public int attackDirection = 3;

    public int skillId;
    /** Counts 20 down to 1 while the skill cut-in slides across; 1 is then left as a charged follow-up. */
    public int skillCharge;
    /** The skill cut-in is showing. */
    public boolean cutInShowing;
    public int cooldownStart;
    public boolean insufficientMp;
    private int noticeTimer;

    public int hp = 300;
    public int maxHp = 300;
    public int hpLimit = 300;
    public int stamina = 300;
    public int maxStamina = 300;
    /** Frames between two stamina gains. */
    public int regenPeriod = 6;
    public int attack = 20;
    public int critRate = 5;
    public int statMax = 100;
    public int maxLevel = 10;
    /** Frames left to show the enemy's HP bar after a hit. */
    public int fightTimer;
    /** The animation must be reloaded for a new kind. */
    public boolean dirty;
    private int combo;
    private int lastHitTick;
    private int ticks;

    // 交谈：NPC 的台词、类型与事件
    public boolean talkReady;
    public String talkLine;
    public byte talkType;
    public byte eventId = -1;
    /** The marker over an NPC shows when this is not -1. */
    public int animIndex = -1;

    public ActorSprite(byte kind) {
        this.kind = kind;
        if (isHero()) {
            upgradeStats();
            hp = maxHp;
        }
    }

    public boolean isHero() {
        return kind >= 0 && kind <= 3;
    }

    public void spawn(BattleScene scene, int x, int y) {
        this.scene = scene;
        this.x = x;
        this.y = y;
        // A hero enters facing the way the room set (spawnSide): that is its last direction now.
        if (isHero()) {
            attackDirection = facingLeft ? 2 : 3;
        }
    }

    public void loadAnimation(String file, String dir) {
        animation = new Animation(file, dir);
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public void setState(byte state) {
        if (actionState == DIE) {
            return;
        }
        if (state == SKILL) {
            stamina = Math.max(0, stamina - skillCost(skillId));
            cutInShowing = true;
            skillCharge = 20;
        }
        actionState = state;
        actionId = state;
        frameIndex = 0;
        actionCounter = 0;
        applyState();
    }

    private int skillCost(int skill) {
        switch (skill) {
            case 11:
                return 100;
            case 12:
                return 150;
            case 13:
                return 250;
            default:
                return maxStamina;
        }
    }

    /** Shows actionId; the hit and die states are pushed away from the side the actor faces. */
    public void applyState() {
        if (animation != null) {
            animation.setAction(actionId);
        }
        if (actionState == HIT || actionState == DIE) {
            moveStep = facingLeft ? 4 : -4;
        }
    }

    /** Attack, HP limit, crit rate and regeneration from the bought upgrades in Constants.levels. */
    public void upgradeStats() {
        attack = 20;
        hpLimit = 300;
        critRate = 5;
        regenPeriod = 6;
        for (int i = 1; i < Constants.levels.length; i++) {
            switch (Constants.levels[i]) {
                case 1:
                    attack += 5;
                    break;
                case 2:
                    hpLimit += 50;
                    break;
                case 3:
                    critRate += 5;
                    break;
                case 4:
                    regenPeriod = Math.max(1, regenPeriod - 1);
                    break;
                default:
                    break;
            }
        }
        maxHp = hpLimit;
    }

    /** Steps the animation shown on the level-up screen. */
    public void stepAnimation() {
        if (animation != null) {
            animation.update();
        }
    }

    /** The charged follow-up: a fresh strike for double damage. */
    public void castSkill() {
        skillCharge = 0;
        actionState = ATTACK;
        actionId = ATTACK;
        frameIndex = 0;
        strike(attack * 2, 0);
    }

    /** Walks toward a point, at most stepX and stepY a tick, and lands on it exactly. */
    public void moveTo(int targetX, int targetY, int stepX, int stepY) {
        if (targetX != x) {
            facingLeft = targetX < x;
        }
        x += Math.max(-stepX, Math.min(stepX, targetX - x));
        y += Math.max(-stepY, Math.min(stepY, targetY - y));
        actionId = WALK;
    }

    /** Moves as the state says: walking, knock-back, dash and jump. */
    public void updateMovement() {
        switch (actionState) {
            case WALK:
                moveBy(attackDirection == 2 ? -4 : attackDirection == 3 ? 4 : 0,
                        attackDirection == 0 ? 3 : attackDirection == 1 ? -3 : 0);
                break;
            case HIT:
            case DIE:
                x += moveStep;
                break;
            case DASH:
                moveBy(facingLeft ? -10 : 10, 0);
                break;
            case JUMP:
                moveBy(facingLeft ? -6 : 6, frameIndex < 2 ? -4 : 4);
                break;
            default:
                break;
        }
    }

    /** Moves unless a solid scenery block or the edge of the walkable band is in the way. */
    protected void moveBy(int dx, int dy) {
        int nx = x + dx;
        int ny = y + dy;
        if (scene != null && scene.map != null) {
            int top = Constants.currentMap == 3 ? 100 : scene.map.height * 5 / 8;
            ny = Math.max(top, Math.min(scene.map.height - 10, ny));
            nx = Math.max(0, Math.min(scene.map.width, nx));
        }
        if (scene != null && scene.layers != null) {
            for (int i = 0; i < scene.layers.length; i++) {
                if (scene.layers[i].collides(nx, ny)) {
                    return;
                }
            }
        }
        x = nx;
        y = ny;
    }

    public void tick() {
        ticks++;
        if (dirty) {
            reloadAnimation();
        }
        if (insufficientMp && ++noticeTimer > 15) {
            insufficientMp = false;
            noticeTimer = 0;
        }
        if (cutInShowing) {
            skillCharge--;
            if (skillCharge <= 1) {
                skillCharge = 1;
                cutInShowing = false;
                applySkill();
            }
        }
        if (isHero()) {
            heroTick();
        } else if (kind == 7) {
            follow();
        } else if (kind == 4) {
            offerTalk();
        }
        advanceFrame();
    }

    private void heroTick() {
        talkReady = false;
        if (fightTimer > 0) {
            fightTimer--;
        }
        if ((kind == 1 || kind == 3) && Constants.elapsedTime - cooldownStart >= TRANSFORM_SECONDS) {
            kind--;
            dirty = true;
        }
        updateMovement();
        // The hero faces the last horizontal direction pressed.
        if (attackDirection == 2) {
            facingLeft = true;
        } else if (attackDirection == 3) {
            facingLeft = false;
        }
        stamina = Math.max(0, stamina);
        if (scene != null && scene.map != null) {
            scene.map.scrollTo(x, y);
        }
    }

    private void reloadAnimation() {
        dirty = false;
        if (kind == 1) {
            loadAnimation("/sprite/npc004.ani", "/sprite/");
        } else if (kind == 3) {
            loadAnimation("/sprite/npc003.ani", "/sprite/");
        } else {
            loadAnimation(Constants.roleTable[Constants.roleId][1], "/sprite/");
        }
    }

    /** The follower walks 30 px behind the hero. */
    private void follow() {
        ActorSprite hero = scene == null ? null : scene.player;
        if (hero == null) {
            return;
        }
        int targetX = hero.x + (hero.facingLeft ? 30 : -30);
        if (Math.abs(targetX - x) > 4 || Math.abs(hero.y - y) > 3) {
            moveTo(targetX, hero.y, 4, 3);
        } else {
            actionId = STAND;
            facingLeft = hero.facingLeft;
        }
    }

    /** Reads this NPC's row `eventId,talkType,animIndex,line` of the room's talk section. */
    public void loadTalk(String roomText, int index) {
        String[][] rows = ResourceLoader.readRoleTable(roomText, "talk", "talkEnd", "=");
        if (rows != null && index < rows.length) {
            eventId = Byte.parseByte(rows[index][0].trim());
            talkType = Byte.parseByte(rows[index][1].trim());
            animIndex = Integer.parseInt(rows[index][2].trim());
            talkLine = rows[index][3];
        }
    }

    /** An NPC with the hero beside it faces the hero and hands the scene its talk. */
    private void offerTalk() {
        ActorSprite hero = scene == null ? null : scene.player;
        if (hero == null) {
            return;
        }
        if (Math.abs(hero.x - x) < 40 && Math.abs(hero.y - y) < 30) {
            facingLeft = hero.x < x;
            hero.talkReady = true;
            scene.talkLine = talkLine;
            scene.talkType = talkType;
            scene.eventId = eventId;
        }
    }

    /** One tick of the current frame; an action ends after its last frame has had its ticks. */
    protected void advanceFrame() {
        if (animation == null) {
            return;
        }
        actionCounter++;
        if (actionCounter < frameTotal) {
            return;
        }
        actionCounter = 0;
        if (frameIndex < animation.getFrameCount(actionId) - 1) {
            frameIndex++;
            if (frameIndex == 2) {
                onStrikeFrame();
            }
        } else if (actionState == DIE) {
            onDeath();
        } else if (actionState == STAND || actionState == WALK) {
            frameIndex = 0;
        } else {
            setState(STAND);
        }
    }

    /** The hero's attack, dash and jump land on their third frame. */
    protected void onStrikeFrame() {
        if (actionState == ATTACK || actionState == DASH) {
            strike(attack, 0);
        } else if (actionState == JUMP) {
            strike(attack * 3 / 2, 0);
        }
    }

    /** The hero's death ends the run: the game-over screen, or the results in timed mode. */
    protected void onDeath() {
        if (scene != null && scene.player == this && scene.state != 7 && scene.state != 12) {
            Constants.deathCount++;
            scene.state = (byte) (Constants.gameMode == 11 ? 7 : 12);
            scene.fadeWidth = 0;
        }
    }

    /** Hurts the living enemies in front within reach (range 0) or within range on either side. */
    protected void strike(int damage, int range) {
        if (scene == null || scene.enemies == null) {
            return;
        }
        for (int i = 0; i < scene.enemies.length; i++) {
            Enemy enemy = scene.enemies[i];
            if (enemy == null || enemy.animation == null || enemy.actionState == DIE) {
                continue;
            }
            int dx = enemy.x - x;
            boolean inReach = range > 0 ? Math.abs(dx) <= range
                    : Math.abs(enemy.y - y) <= 20 && (facingLeft ? dx <= 0 && dx > -REACH : dx >= 0 && dx < REACH);
            if (inReach) {
                int hit = damage;
                if (ResourceLoader.randomInt(1, 100) <= critRate) {
                    hit *= 2;
                }
                enemy.takeHit(hit, this);
                countCombo();
                fightTimer = 60;
                addEffect(range > 0 ? 1 : 0, enemy.x, enemy.y - 20);
            }
        }
    }

    private void countCombo() {
        combo = ticks - lastHitTick < 30 ? combo + 1 : 1;
        lastHitTick = ticks;
        if (combo > Constants.comboCount) {
            Constants.comboCount = combo;
        }
    }

    /** A skill takes effect when its cut-in ends: 9 transforms, 11, 12 and 13 hit the whole screen. */
    private void applySkill() {
        if (skillId == 9) {
            if (kind == 0 || kind == 2) {
                kind++;
                dirty = true;
            }
        } else {
            int power = skillId == 13 ? 6 : skillId == 12 ? 4 : 3;
            strike(attack * power, Constants.SCREEN_WIDTH);
        }
    }

    protected void addEffect(int index, int ex, int ey) {
        if (scene != null && scene.effectAnimations != null && index < scene.effectAnimations.length) {
            scene.effects = Effect.append(scene.effects, new Effect(scene.effectAnimations[index], ex, ey, scene));
        }
    }

    /** Damage from an enemy; at 0 HP the hero dies. */
    public void takeDamage(int damage) {
        if (actionState == DIE) {
            return;
        }
        hp = Math.max(0, hp - damage);
        if (hp == 0) {
            setState(DIE);
        }
    }

    public void render(Graphics g, int dx, int dy) {
        if (animation == null) {
            return;
        }
        int sx = scene != null && scene.map != null ? scene.map.scrollX : 0;
        int sy = scene != null && scene.map != null ? scene.map.scrollY : 0;
        animation.setAction(actionId);
        animation.setFrame(frameIndex);
        animation.setPosition(x - sx + dx, y - sy + dy);
        animation.mirror = facingLeft;
        animation.render(g);
        animation.mirror = false;
        if (insufficientMp) {
            DrawUtil.drawText("体力不足", x - sx + dx, y - sy + dy - 60, 0xFF4040, 0, Graphics.BOTTOM | Graphics.HCENTER, g);
        }
    }

    public static ActorSprite[] append(ActorSprite[] array, ActorSprite actor) {
        return (ActorSprite[]) ResourceLoader.append(array, new ActorSprite[array == null ? 1 : array.length + 1], actor);
    }
}
