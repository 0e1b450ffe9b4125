package QuavoZa;

import NormeTra.SpriteSheet;

import javax.microedition.lcdui.Graphics;

/**
 * One actor of the level. Positions are fixed point (map units << 8, 16 units per tile) and mark
 * the actor's feet, the bottom centre of its box. What an actor does follows its type: bit 0x20000
 * is the player, 327683 the partner, bit 0x80000 an enemy (id 8 the boss), and by id 5 a pickup, 6
 * a trigger zone and 9 a spawner; types 20 and 26 are script sprites, any other type is scenery.
 * Level params: 0 faces left, 1 event id, the rest by kind (see the constructor).
 */
public class GameObject
{
    /**
     * The cosine table loaded by the canvas: 181 values for 0 to 180 degrees, scaled by 256.
     */
    static short[] cosTable;
    /**
     * Kept for the canvas, which drops it before loading and when the level's objects go.
     */
    static Object spareData;
    static GameObject primaryHero;
    static GameObject altHero;
    static GameObject partner;
    static GameObject boss;
    /**
     * The trigger that fired last, so a script can remove it with event 232.
     */
    static GameObject eventObject;
    static GameObject heldObject;
    static GameObject grabTarget;
    /**
     * The enemy the player's last attack struck.
     */
    static GameObject hitTarget;
    static GameObject carriedObject;
    /**
     * Live objects with flag 0x8000; the constructor counts them up and removeObject down.
     */
    static int noDinosaurSpawn;
    /**
     * Objects made by spawners since the attempt started.
     */
    static int spawnCounter;
    static boolean normalLevel;
    /**
     * Set by setupLevel: spawners stop while noDinosaurSpawn is at this count.
     */
    private static int spawnLimit;
    int id;
    int layer;
    int type;
    int flags;
    int eventId;
    int health;
    int[] params;
    int state;
    int posX;
    int posY;
    int moduleId;
    int moduleFrame;
    int animMode;
    int animFrame;
    int animTime;
    int palette;
    int counter;
    GameObject attachedTo;
    private int bank;
    private int anim;
    private int width;
    private int height;
    private int speedX;
    private int speedY;
    private int startX;
    private boolean onGround;
    private int screenX;
    private int screenY;
    private int[] rect = new int[4];

    /**
     * x and y are map units. The params are copied into a 24-slot array of the object's own, since
     * the caller reuses its array and slots 14 to 23 hold runtime values (14 is the power).
     */
    GameObject(int objType, int spriteBank, int x, int y, int[] levelParams)
    {
        type = objType;
        bank = spriteBank;
        layer = 2;
        posX = x << 8;
        posY = y << 8;
        startX = posX;
        params = new int[24];
        if(levelParams != null)
            System.arraycopy(levelParams, 0, params, 0, levelParams.length);
        if(params[0] != 0)
            flags |= 1;
        eventId = params[1];
        state = 4;
        health = 100;
        moduleId = -1;
        moduleFrame = -1;
        width = 16;
        height = 16;
        if((type & 0x20000) != 0)
        {
            // The player: id 4 is the second hero, any other id the primary one.
            if((type & 0xff) == 4)
                altHero = this;
            else
                primaryHero = this;
            layer = 3;
            width = 12;
            height = 28;
            flags |= 0x40000000;
        } else
        if(type == 327683)
        {
            partner = this;
            layer = 3;
            width = 12;
            height = 24;
            flags |= 0x40000000;
        } else
        if((type & 0x80000) != 0)
        {
            // Enemies: param 2 is the patrol range, 3 the health, 4 the damage a touch deals.
            layer = 3;
            width = 16;
            height = 20;
            health = params[3] > 0 ? params[3] : 20;
            if((type & 0xff) == 8)
            {
                health = GameCanvas2.level == 5 ? 500 : 700;
                width = 32;
                height = 40;
            }
        } else
        if((type & 0xff) == 6)
        {
            // Trigger zone: params 2 and 3 are its size, 4 and 5 the event it fires.
            width = params[2];
            height = params[3];
        } else
        if(type != 20 && type != 26 && (type & 0xff) != 5 && (type & 0xff) != 9)
        {
            // Scenery plays animation param 2; param 3 puts it on the static layer.
            anim = params[2];
            if(params[3] != 0)
                layer = 0;
        }
        GameCanvas2.addObject(this);
        // An entity removed before the checkpoint is left out by addObject, and then it takes no
        // role and is not counted.
        if(GameCanvas2.objectCount == 0 || GameCanvas2.objects[GameCanvas2.objectCount - 1] != this)
            return;
        if((type & 0x80000) != 0 && (type & 0xff) == 8)
            boss = this;
        if((type & 0x8000) != 0)
        {
            flags |= 0x8000;
            noDinosaurSpawn++;
        }
    }

    /**
     * A plain script sprite of type 20 on the given layer; its params are made when a script sets
     * its speed.
     */
    GameObject(int spriteBank, int x, int y, int objLayer)
    {
        type = 20;
        bank = spriteBank;
        layer = objLayer;
        posX = x << 8;
        posY = y << 8;
        moduleId = -1;
        moduleFrame = -1;
        width = 16;
        height = 16;
        GameCanvas2.addObject(this);
    }

    /**
     * Degrees, negative ones too; the result is scaled by 256.
     */
    static int cos(int deg)
    {
        deg = Math.abs(deg) % 360;
        if(deg > 180)
            deg = 360 - deg;
        return cosTable[deg];
    }

    static int sin(int deg)
    {
        return cos(deg - 90);
    }

    static void setupLevel(int limit)
    {
        spawnLimit = limit;
    }

    /**
     * Script sprites leave the object lists when their task stops.
     */
    static void resetCutscene()
    {
        for(int i = 0; i < GameCanvas2.objectCount; i++)
            if((GameCanvas2.objects[i].flags & 0x8000000) != 0)
                GameCanvas2.removeObject(GameCanvas2.objects[i]);

    }

    /**
     * x and y are fixed point.
     */
    void setPosition(int x, int y, boolean flip)
    {
        posX = x;
        posY = y;
        startX = x;
        if(flip)
            flags |= 1;
        else
            flags &= ~1;
    }

    /**
     * The screen position of the feet: map units are 22 pixels per 16 and the camera is the
     * negated view origin.
     */
    void updateView()
    {
        screenX = (posX + GameCanvas2.cameraX) * 11 / 8 >> 8;
        screenY = (posY + GameCanvas2.cameraY) * 11 / 8 >> 8;
    }

    /**
     * {left, top, right, bottom} in fixed point map units.
     */
    int[] getRect()
    {
        rect[0] = posX - (width << 7);
        rect[1] = posY - (height << 8);
        rect[2] = posX + (width << 7);
        rect[3] = posY;
        return rect;
    }

    /**
     * True when the box meets the view widened by margin tiles on every side.
     */
    boolean isInView(int margin)
    {
        int[] r = getRect();
        int m = margin << 12;
        int left = -GameCanvas2.cameraX + (GameCanvas2.viewX << 12) / 22 - m;
        int top = -GameCanvas2.cameraY + (GameCanvas2.viewY << 12) / 22 - m;
        int right = -GameCanvas2.cameraX + (GameCanvas2.viewX + GameCanvas2.viewWidth << 12) / 22 + m;
        int bottom = -GameCanvas2.cameraY + (GameCanvas2.viewY + GameCanvas2.viewHeight << 12) / 22 + m;
        return r[2] > left && r[0] < right && r[3] > top && r[1] < bottom;
    }

    /**
     * Draws the current animation step, or with animMode -1 the step that moduleFrame holds (0 when
     * -1) of animation moduleId; trigger zones and missing animations draw nothing.
     */
    void paint(Graphics g)
    {
        SpriteSheet sheet = getSheet();
        if(sheet == null || (type & 0xa00ff) == 6)
            return;
        if(palette < sheet.paletteCount)
            sheet.setPalette(palette);
        int row = anim;
        int step = animFrame;
        if(animMode == -1)
        {
            row = moduleId;
            step = moduleFrame < 0 ? 0 : moduleFrame;
        }
        if(row >= 0 && row < sheet.stepCounts.length && step < sheet.getStepCount(row))
            sheet.drawPiece(g, row, step, screenX, screenY, flags & 1, 0, 0);
    }

    /**
     * Steps the animation by its step durations and wraps after the last step; a duration of 0
     * holds the step.
     */
    void animate()
    {
        SpriteSheet sheet = getSheet();
        if(animMode < 0 || sheet == null || anim >= sheet.stepCounts.length)
            return;
        int steps = sheet.getStepCount(anim);
        if(animFrame >= steps)
        {
            animFrame = 0;
            animTime = 0;
        }
        if(steps == 0)
            return;
        int duration = sheet.getStepDuration(anim, animFrame);
        if(duration == 0)
            return;
        animTime++;
        if(animTime < duration)
            return;
        animTime = 0;
        animFrame++;
        if(animFrame >= steps)
            animFrame = 0;
    }

    /**
     * Plays animation anim from its start, unless it is already playing.
     */
    void setAnim(int newAnim)
    {
        animMode = 0;
        if(newAnim == anim)
            return;
        anim = newAnim;
        animFrame = 0;
        animTime = 0;
    }

    /**
     * True on the last tick of the animation's last step, or when the animation is missing.
     */
    boolean isAnimEnded()
    {
        SpriteSheet sheet = getSheet();
        if(sheet == null || anim >= sheet.stepCounts.length || sheet.getStepCount(anim) == 0)
            return true;
        if(animFrame < sheet.getStepCount(anim) - 1)
            return false;
        int duration = sheet.getStepDuration(anim, animFrame);
        return duration == 0 || animTime >= duration - 1;
    }

    /**
     * Moves the object by the pixel offset of its current step, mirrored when it faces left, so
     * the pose at step 0 stands where the animation left it.
     */
    void applyAnimOff()
    {
        SpriteSheet sheet = getSheet();
        if(sheet == null || anim >= sheet.stepCounts.length || animFrame >= sheet.getStepCount(anim))
            return;
        int record = (sheet.firstSteps[anim] + animFrame) * 5;
        int dx = sheet.pieceData[record + 2];
        if((flags & 1) != 0)
            dx = -dx;
        posX += (dx << 12) / 22;
        posY += (sheet.pieceData[record + 3] << 12) / 22;
    }

    /**
     * Runs one frame by type and state: script sprites move by the speed a script gave them, the
     * player by the keys, the others by their own rules.
     */
    void update()
    {
        if((flags & 0x1000) != 0)
            return;
        if(type == 20 || type == 26 || state == -1)
        {
            // Type 20 keeps its speed in params 0 and 1, other script sprites in 1 and 2.
            int slot = type == 20 ? 0 : 1;
            if(params != null && params.length > slot + 1)
            {
                posX += params[slot];
                posY += params[slot + 1];
            }
            return;
        }
        if((type & 0x20000) != 0)
        {
            updatePlayer();
            return;
        }
        if(type == 327683)
        {
            updatePartner();
            return;
        }
        if((type & 0x80000) != 0)
        {
            updateEnemy();
            return;
        }
        GameObject player = GameCanvas2.player;
        switch(type & 0xff)
        {
        // Pickups add param 2 to the hero's power (at most 50) and param 3 to its health (at most
        // 100), then go.
        case 5:
            if(player != null && player.state != 7 && touches(player))
            {
                player.params[14] = Math.min(50, player.params[14] + params[2]);
                player.health = Math.min(100, player.health + params[3]);
                GameCanvas2.removeObject(this);
            }
            break;

        // A trigger fires once when the player enters it: event 0 stores a checkpoint at the zone,
        // any other id goes to triggerEvent with param 5.
        case 6:
            if(state == 4 && player != null && player.state != 7 && touches(player))
            {
                state = 0;
                eventObject = this;
                if(params[4] == 0)
                {
                    // Removed first, so a reload from this checkpoint does not bring it back.
                    GameCanvas2.removeObject(this);
                    GameCanvas2.saveCheckpoint(posX >> 8, posY >> 8, (player.flags & 1) != 0, params[5]);
                } else
                {
                    GameCanvas2.triggerEvent(params[4], params[5]);
                }
            }
            break;

        // A spawner makes entity param 2 every param 3 frames (48 when 0) while state is not 0 and
        // fewer than the level's limit of counted objects live.
        case 9:
            if(state != 0 && --counter <= 0)
            {
                counter = params[3] > 0 ? params[3] : 48;
                if(noDinosaurSpawn < spawnLimit)
                    for(int entry = 0; entry < 148; entry += 4)
                        if((GameCanvas2.objectTypeTable[entry] & 0xff) == params[2])
                        {
                            new GameObject(GameCanvas2.readInt(GameCanvas2.objectTypeTable, entry) & 0xffffff,
                                    GameCanvas2.objectTypeTable[entry + 3], posX >> 8, posY >> 8, new int[] {params[0], 0, 64});
                            spawnCounter++;
                            break;
                        }

            }
            break;

        default:
            break;
        }
    }

    /**
     * Left and right walk (a double tap runs), up jumps, fire attacks; hurt and attack states run
     * out on a timer, and a dead player restarts from the checkpoint or asks for the level end.
     */
    private void updatePlayer()
    {
        int keys = GameCanvas2.keys;
        int pressed = GameCanvas2.pressedNow;
        if(state == 13)
        {
            // The struggle: after counter frames each limit hit of the gauge hurts, and the
            // struggle ends with the gauge.
            if(counter > 0)
                counter--;
            else
            if(GameCanvas2.updateGauge())
                damage(10, 1);
            if(state == 13 && GameCanvas2.gaugeTicks < 0)
            {
                state = 4;
                palette = 0;
                GameCanvas2.hideHudMessage();
            }
            return;
        }
        if(state == 7)
        {
            speedX = 0;
            move();
            if(counter > 0 && --counter == 0)
                if(GameCanvas2.checkpointSaved)
                {
                    GameCanvas2.state = 6;
                    GameCanvas2.loadStep = 0;
                    GameCanvas2.stateTick = 0;
                    GameCanvas2.loadingLevel = true;
                } else
                {
                    GameCanvas2.triggerEvent(248, 0);
                }
            return;
        }
        if(state == 5 || state == 6)
        {
            speedX = 0;
            if(--counter <= 0)
                state = onGround ? 4 : 1;
        } else
        {
            int dir = 0;
            if((keys & 0x1010) != 0)
                dir = -1;
            else
            if((keys & 0x2040) != 0)
                dir = 1;
            if(dir < 0)
                flags |= 1;
            else
            if(dir > 0)
                flags &= ~1;
            boolean run = dir < 0 && GameCanvas2.doubleTap == 4 || dir > 0 && GameCanvas2.doubleTap == 6;
            speedX = dir * (run ? 1024 : 512);
            if(state == 4 && (pressed & 0x404) != 0)
            {
                speedY = -1792;
                state = 1;
            }
            if((pressed & 0x4020) != 0)
                attack();
        }
        if(state == 6)
            speedX = (flags & 1) != 0 ? 384 : -384;
        move();
        if(state == 4 && !onGround)
            state = 1;
        else
        if(state == 1 && onGround)
            state = 4;
        // Hazard tiles hurt, and falling out of the map kills.
        if(GameCanvas2.getTileType(posX >> 12, posY - 1 >> 12) == 3)
            damage(10, 0);
        if(posY >> 12 > GameCanvas2.mapHeight)
            damage(1000, 1);
        if(state == 4)
            setAnim(speedX != 0 ? 1 : 0);
        else
        if(state == 1)
            setAnim(2);
    }

    /**
     * Strikes every enemy in a 24-unit box ahead; a full power bar is spent on a triple blow.
     */
    private void attack()
    {
        int power = 10;
        if(params[14] >= 50)
        {
            params[14] = 0;
            power = 30;
        }
        state = 5;
        counter = 6;
        setAnim(3);
        int[] r = getRect();
        int left = (flags & 1) != 0 ? r[0] - 6144 : r[2];
        int right = left + 6144;
        for(int i = 0; i < GameCanvas2.enemyCount; i++)
        {
            GameObject enemy = GameCanvas2.enemies[i];
            int[] e = enemy.getRect();
            if(enemy.state != 7 && e[2] > left && e[0] < right && e[3] > r[1] && e[1] < r[3])
            {
                enemy.damage(power, 0);
                hitTarget = enemy;
            }
        }

    }

    /**
     * In state 4 the partner walks after the player until it is 32 units away and is put at its
     * side when it falls 160 units behind; other states hold it still.
     */
    private void updatePartner()
    {
        GameObject player = GameCanvas2.player;
        speedX = 0;
        if(state == 4 && player != null && player != this)
        {
            int dx = player.posX - posX;
            if(Math.abs(dx) > 40960)
            {
                posX = player.posX;
                posY = player.posY;
                speedY = 0;
            } else
            if(Math.abs(dx) > 8192)
            {
                speedX = dx > 0 ? 512 : -512;
                if(dx > 0)
                    flags &= ~1;
                else
                    flags |= 1;
            }
        }
        move();
        setAnim(speedX != 0 ? 1 : 0);
    }

    /**
     * Enemies walk to and fro within param 2 units of their start, turning at walls, and hurt the
     * player they touch; dead ones go after 12 frames.
     */
    private void updateEnemy()
    {
        if(state == 7)
        {
            speedX = 0;
            move();
            if(--counter <= 0)
            {
                GameCanvas2.removeObject(this);
                if(boss == this)
                    boss = null;
            }
            return;
        }
        if(state == 6)
        {
            if(--counter <= 0)
                state = 4;
        } else
        if(params[2] > 0)
        {
            if(posX > startX + (params[2] << 8))
                flags |= 1;
            else
            if(posX < startX - (params[2] << 8))
                flags &= ~1;
            speedX = (flags & 1) != 0 ? -256 : 256;
        }
        int wanted = speedX;
        move();
        // A wall stops the move, so the enemy turns.
        if(wanted != 0 && speedX == 0 && state == 4)
            flags ^= 1;
        GameObject player = GameCanvas2.player;
        if(player != null && player.state != 6 && player.state != 7 && touches(player))
            player.damage(params[4] > 0 ? params[4] : 10, 0);
        if(state == 4)
            setAnim(speedX != 0 ? 1 : 0);
    }

    /**
     * Takes amount from health; kind 0 is ignored while hurt. A hurt object is knocked back, and
     * at 0 it dies.
     */
    void damage(int amount, int kind)
    {
        if(state == 7 || state == 6 && kind == 0)
            return;
        health -= amount;
        if(health <= 0)
        {
            health = 0;
            state = 7;
            counter = 24;
            speedX = 0;
            setAnim(5);
            return;
        }
        if(state == 13)
            return;
        state = 6;
        counter = 8;
        speedY = -768;
        setAnim(4);
    }

    /**
     * Events 100 to 199 for this object's event id: 0 stops it (a trigger or spawner stays idle),
     * any other value sets it going again in state 4.
     */
    void onEvent(int value)
    {
        state = value == 0 ? 0 : 4;
        if((type & 0xff) == 9)
            counter = 0;
    }

    /**
     * Element 0 is the id the canvas matches on a reload; params follow the fixed fields.
     */
    int[] saveState()
    {
        int[] s = new int[11 + params.length];
        s[0] = id;
        s[1] = posX;
        s[2] = posY;
        s[3] = state;
        s[4] = health;
        s[5] = flags;
        s[6] = anim;
        s[7] = animMode;
        s[8] = moduleId;
        s[9] = moduleFrame;
        s[10] = palette;
        System.arraycopy(params, 0, s, 11, params.length);
        return s;
    }

    void restoreState(int[] s)
    {
        posX = s[1];
        posY = s[2];
        state = s[3];
        health = s[4];
        flags = s[5];
        anim = s[6];
        animMode = s[7];
        moduleId = s[8];
        moduleFrame = s[9];
        palette = s[10];
        params = new int[s.length - 11];
        System.arraycopy(s, 11, params, 0, params.length);
        eventId = params[1];
    }

    private SpriteSheet getSheet()
    {
        if(bank < 0 || bank >= GameCanvas2.sprites.length)
            return null;
        return GameCanvas2.sprites[bank];
    }

    private boolean touches(GameObject other)
    {
        int[] a = getRect();
        int[] b = other.getRect();
        return a[2] > b[0] && a[0] < b[2] && a[3] > b[1] && a[1] < b[3];
    }

    /**
     * Gravity, then the move on each axis against solid tiles (type 1, and the map's sides);
     * platforms (type 2) hold from above only.
     */
    private void move()
    {
        int half = width << 7;
        if(speedX != 0)
        {
            int x = posX + speedX;
            int col = speedX > 0 ? x + half - 1 >> 12 : x - half >> 12;
            for(int row = posY - (height << 8) >> 12; row <= posY - 1 >> 12; row++)
                if(isSolid(col, row))
                {
                    x = speedX > 0 ? (col << 12) - half : (col + 1 << 12) + half;
                    speedX = 0;
                    break;
                }

            posX = x;
        }
        speedY += 128;
        if(speedY > 2048)
            speedY = 2048;
        int y = posY + speedY;
        int left = posX - half >> 12;
        int right = posX + half - 1 >> 12;
        onGround = false;
        int row = speedY > 0 ? y - 1 >> 12 : y - (height << 8) >> 12;
        for(int col = left; col <= right; col++)
        {
            int tile = GameCanvas2.getTileType(col, row);
            if(speedY > 0 && (isSolid(col, row) || tile == 2 && row << 12 >= posY))
            {
                y = row << 12;
                speedY = 0;
                onGround = true;
                break;
            }
            if(speedY < 0 && tile == 1)
            {
                y = (row + 1 << 12) + (height << 8);
                speedY = 0;
                break;
            }
        }

        posY = y;
    }

    /**
     * Solid is tile type 1, or a cell beside the map within its rows.
     */
    private static boolean isSolid(int col, int row)
    {
        int tile = GameCanvas2.getTileType(col, row);
        return tile == 1 || tile == -1 && row >= 0 && row < GameCanvas2.mapHeight;
    }
}
