/*
 * An enemy base that holds position, timers, a body sprite and an effect sprite. Three update
 * routines (updateRunner, updateWalker and updateFalling) each step a numbered state machine once
 * per frameDelay of frame time; between steps they only re-place sprites when a redraw is needed.
 * In every routine state 0 is inactive, and canAct holds it until nextSpawn. onStomp, onShot and
 * onBomb react to hits in particular states, award scores and bump GameScreen.counts. The static
 * fields loopIndex, screenX, screenY, hit and collided are scratch shared with every instance and
 * with Boss, and each call overwrites them.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

public class Monster {

    /**
     * 0 means inactive; what other numbers mean depends on the update routine driving the
     * instance.
     */
    int state;
    int x;
    int y;
    /**
     * Effect sprite position relative to the body; setFlipped mirrors offsetX.
     */
    int offsetX;
    int offsetY;
    /**
     * A shot is scheduled at now + reloadBase + randomInt(reloadRange).
     */
    int reloadBase;
    int reloadRange;
    int frameDelay;
    int height;
    int width;
    int frameLength;
    int speedX;
    int speed;
    int spare;
    int effectHeight;
    int effectWidth;
    /**
     * Added to every frames index used by updateRunner and onStomp, so one table holds both facing
     * directions.
     */
    int frameBase;
    byte hitAreaCount;
    boolean facingLeft = false;
    boolean onScreen;
    /**
     * Frame time of the next state step; each step sets it to now + frameDelay.
     */
    long nextUpdate;
    long nextShot;
    /**
     * End time of the current attack phase.
     */
    long stateUntil;
    /**
     * Earliest frame time at which state 0 may act again.
     */
    long nextSpawn;
    /**
     * Counts down in updateRunner, and counts up toward frameLength in updateWalker and
     * updateFalling.
     */
    int frameTimer;
    /**
     * Vertical pixels per step; negative rises, positive sinks.
     */
    int vertStep;
    int[][] frames;
    int[][] effectFrames;
    Hitbox[] hitAreas;
    AnimatedSprite sprite;
    AnimatedSprite effect;

    /**
     * One generator shared by all monsters and by Boss.
     */
    static Random randomGenerator = new Random();

    static boolean hit;
    static boolean collided;
    /**
     * Byte-sized, so loops using it are bounded by the byte hitAreaCount.
     */
    static byte loopIndex;
    static int screenX;
    static int screenY;

    /**
     * A new monster starts hidden, in state 1, stepping every 50 units of frame time.
     */
    public Monster(FrameSet frames, short width, short height) {
        sprite = new AnimatedSprite(frames, width, height);
        sprite.setVisible(false);


        this.width = width;
        this.height = height;
        this.state = 1;
        this.frameDelay = 50;
    }

    /**
     * The frames, effectFrames and hitAreas arrays are shared by reference, not copied. A new
     * effect sprite is built only when this one has an effect.
     */
    public Monster copy() {
        Monster result = new Monster(sprite.data, (short)width, (short)height);
        result.onScreen = this.onScreen;
        result.facingLeft = facingLeft;
        result.hitAreaCount = this.hitAreaCount;
        result.frames = this.frames;
        result.effectFrames = this.effectFrames;
        result.stateUntil = this.stateUntil;
        result.nextUpdate = this.nextUpdate;
        result.nextShot = this.nextShot;
        result.nextSpawn = this.nextSpawn;
        result.frameTimer = this.frameTimer;
        result.speedX = this.speedX;
        result.vertStep = this.vertStep;
        result.frameLength = this.frameLength;
        result.effectHeight = this.effectHeight;
        result.effectWidth = this.effectWidth;
        result.hitAreas = this.hitAreas;
        result.frameDelay = this.frameDelay;
        result.reloadBase = this.reloadBase;
        result.reloadRange = this.reloadRange;
        result.offsetX = this.offsetX;
        result.offsetY = this.offsetY;
        result.state = this.state;
        result.x = this.x;
        result.y = this.y;
        result.speed = this.speed;
        result.frameBase = this.frameBase;
        result.sprite.setLayer(sprite.layer);
        if (effect != null){
            result.effect = new AnimatedSprite(effect.data, (short)effectWidth, (short)effectHeight);
            result.effect.setVisible(false);
            result.effect.setLayer(effect.layer);
        }
        return result;
    }

    public void release(){
        if (frames != null){
            for(int i = 0; i < frames.length; i++){
                frames[i] = null;
            }
            frames = null;
        }

        if (effectFrames != null){
            for(int i = 0; i < effectFrames.length; i++){
                effectFrames[i] = null;
            }
            effectFrames = null;
        }

        if (sprite != null){
            sprite.reset();
            sprite = null;
        }

        if (effect != null){
            effect.reset();
            effect = null;
        }

        if (hitAreas != null){
            for(int i = 0; i < hitAreas.length; i++){
                hitAreas[i] = null;
            }
        }
    }

    public void applyPosition() {
        sprite.setPosition(x, y);
    }

    /**
     * The point is taken relative to x and y with no scroll offset; the first containing area
     * returns true.
     */
    boolean hitAnyArea(int px, int py)  {
        for(loopIndex = 0; loopIndex < hitAreaCount; loopIndex++)
            if (hitAreas[loopIndex].contains(px - x, py - y))
                return true;

        return false;
    }

    /**
     * Active states always act; state 0 waits until nextSpawn.
     */
    boolean canAct(){
        if (this.state != 0)
            return true;

        return nextSpawn <= GameCanvasBase.lastFrameTime;
    }

    /**
     * This routine drives a ground walker in screen space. State 0 enters from a random side
     * beyond the level. State 1 walks, then plays a stop sequence. State 2 attacks until
     * stateUntil, with state 3 showing each shot's effect. The walker then turns toward hud.x
     * through state 8 and walks again. State 4 plays the death sequence and stamps it onto the
     * backdrop.
     */
    void updateRunner()  {
        if (!canAct()){
            return;
        }

        // Work in screen x; the value is converted back to world x at the end.
        screenX = x + GameScreen.bgScroll;

        if (nextUpdate > GameCanvasBase.lastFrameTime){
            if (GameScreen.needsRedraw){
                sprite.setPosition(screenX, y);
                effect.setPosition(screenX + offsetX, y + offsetY);
            }

            return;
        }

        switch(this.state){
            case 0:
                // Starting 0 to 99 pixels beyond the right level edge or left of zero gives
                // staggered entries.
                if (randomInt(2) == 0){
                    speedX = -speed;
                    screenX = GameScreen.levelWidth + randomInt(100);
                    setFlipped(true);
                }else{
                    speedX = speed;
                    screenX = 0 - width - randomInt(100);
                    setFlipped(false);
                }
                this.state = 1;
                sprite.setSequence(frames[0 + frameBase]);
                // Walk length in steps: a 4-frame sequence walks 40 to 136 steps.
                frameTimer = frames[0 + frameBase].length * (10 + randomInt(25));
                break;
            case 1:
                if (--frameTimer == 0){
                    // A second countdown reaching zero after speedX was set to 0 means the stop
                    // animation has finished; the monster then starts attacking for about one
                    // second.
                    if (speedX == 0){
                        sprite.setSequence(frames[2 + frameBase]);
                        this.state = 2;
                        stateUntil = GameCanvasBase.lastFrameTime + 1000 + randomInt(100);
                        break;
                    }
                    sprite.setSequence(frames[1 + frameBase]);
                    frameTimer = frames[1 + frameBase].length;
                    speedX = 0;
                    break;
                }
                screenX += speedX;
                sprite.nextFrame();
                break;
            case 2:
                if (stateUntil > GameCanvasBase.lastFrameTime){
                    if (nextShot <= GameCanvasBase.lastFrameTime){
                        this.state = 3;
                        effect.setVisible(true);
                        effect.setSequence(effectFrames[0]);
                        frameTimer = effectFrames[0].length;
                        if (GameScreen.stage < 2)
                            nextShot = GameCanvasBase.lastFrameTime + reloadBase + randomInt(reloadRange << 1);
                        else
                            nextShot = GameCanvasBase.lastFrameTime + reloadBase + randomInt(reloadRange);

                        if (screenX < -height && screenX >= GameScreen.levelWidth)
                            break;

                        // When visible the attack costs by difficulty: half below 2, the
                        // full amount at 2, difficulty/2 times above; off-screen it may hit the
                        // player.
                        if (onScreen){
                            if (GameScreen.stage < 2){
                                HudPanel.takeHit(HudPanel.scoreTable[6] >> 1, HudPanel.scoreTable[8] >> 1);
                                break;
                            }
                            if (GameScreen.stage == 2){
                                HudPanel.takeHit(HudPanel.scoreTable[6], HudPanel.scoreTable[8]);
                                break;
                            }
                            HudPanel.takeHit((HudPanel.scoreTable[6] * GameScreen.stage) >> 1, (HudPanel.scoreTable[8] * GameScreen.stage) >> 1);
                            break;
                        }

                        if (HudPanel.takeHit(HudPanel.scoreTable[7], HudPanel.scoreTable[9])){
                            GameScreen.hud.hitFrom(screenX);
                        }
                    }
                    break;
                }

                // Turns to walk toward the hud's x after the attack phase ends.
                if (screenX > GameScreen.hud.x){
                    speedX = -speed;
                    setFlipped(true);
                }else{
                    speedX = speed;
                    setFlipped(false);
                }
                this.state = 8;
                effect.setVisible(false);
                sprite.setSequence(frames[5 + frameBase]);
                frameTimer = frames[5 + frameBase].length;
                break;
            case 3:
                if (--frameTimer == 0){
                    this.state = 2;
                    effect.setVisible(false);
                }
                break;
            case 4:
                // This countdown is set by onStomp to the death sequence length.
                if (--frameTimer == 0){
                    sprite.setSequence(frames[4 + frameBase]);
                    this.state = 0;
                    // stamp the last frame onto the backdrop image
                    sprite.setPosition(x, y - GameScreen.topSprite.getY());
                    sprite.draw(GameScreen.topSprite.backBuffer);
                    break;
                }
                sprite.nextFrame();
                break;
            case 8:
                if (--frameTimer == 0){
                    this.state = 1;
                    sprite.setSequence(frames[0 + frameBase]);
                    // Later walks are shorter: 3 to 12 times the sequence length.
                    frameTimer = frames[0 + frameBase].length * (3 + randomInt(10));
                    break;
                }
                sprite.nextFrame();
                break;
        }

        // The visible window is 176 wide and runs from y 0 down to baseStartY.
        onScreen = this.state != 0 && Game.overlaps(GameScreen.scrollX, 0, GameScreen.scrollX + 176, GameScreen.baseStartY, screenX, y, screenX + width, y + height);

        if (onScreen){
            sprite.setVisible(true);
            sprite.setPosition(screenX, y);
        }else{
            sprite.setVisible(false);
        }

        if (onScreen && this.state == 3){
            effect.setVisible(true);
            effect.setPosition(screenX + offsetX, y + offsetY);
        }else{
            effect.setVisible(false);
        }

        nextUpdate = GameCanvasBase.lastFrameTime + frameDelay;
        // Storing world x lets the next bgScroll change move the walker with the background.
        x = screenX - GameScreen.bgScroll;
    }

    /**
     * This routine drives an enemy that rises from baseStartY. It climbs until its top sits at
     * baseStartY minus height, attacks for 5000 units in states 2 and 3, then sinks back and goes
     * inactive. States 4 to 7, set by onShot with vertStep 10, keep sinking in the shared movement
     * case.
     */
    void updateWalker()  {
        if (!canAct()){
            return;
        }

        if (nextUpdate > GameCanvasBase.lastFrameTime){
            if (GameScreen.needsRedraw){
                sprite.setPosition(x, y);
                effect.setPosition(x + offsetX, y + offsetY);

            }

            return;
        }

        switch(this.state){
            case 0:
                x = randomInt(GameScreen.levelWidth - width);
                y = GameScreen.baseStartY;
                speedX = 0;
                // Negative step: the enemy rises from the base line.
                vertStep = -4;
                this.state = 1;
                sprite.setSequence(frames[0]);
                frameTimer = 30;
                frameLength = 0;
                break;

            case 2:
            case 3:
                // While the phase lasts, it waits for nextShot, then enters state 3 to show the
                // effect and charge the player.
                if (stateUntil > GameCanvasBase.lastFrameTime){
                    if (nextShot > GameCanvasBase.lastFrameTime)
                        break;

                    this.state = 3;
                    effect.setSequence(effectFrames[0]);
                    frameTimer = 0;
                    frameLength = effectFrames[0].length;
                    nextShot = GameCanvasBase.lastFrameTime + reloadBase + randomInt(reloadRange);

                    if (onScreen){
                        switch(GameScreen.stage){

                            case 0:
                                HudPanel.takeHit(HudPanel.scoreTable[0]  >> 1, HudPanel.scoreTable[2] >> 1);
                                break;
                            case 4:
                                HudPanel.takeHit((HudPanel.scoreTable[0] * (GameScreen.stage - 1)) >> 1, (HudPanel.scoreTable[2] * (GameScreen.stage - 1)) >> 1);
                                break;
                            case 1:
                                HudPanel.takeHit((HudPanel.scoreTable[0] << 1)  / 3,
                                        (HudPanel.scoreTable[2] << 1) / 3);
                                break;
                            default:
                                HudPanel.takeHit(HudPanel.scoreTable[0], HudPanel.scoreTable[2]);
                                break;
                        }
                    }else if (GameScreen.stage >= 2){
                        if (HudPanel.takeHit(HudPanel.scoreTable[1], HudPanel.scoreTable[3])){
                            GameScreen.hud.hitFrom(x);
                        }
                    }
                    break;
                }

                // The attack phase is over, so it sinks at 4 pixels per step.
                sprite.setSequence(frames[0]);
                frameTimer = 30;
                frameLength = 0;
                this.state = 1;

                vertStep = 4;
                break;
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
                screenY = y + vertStep;

                // Clamp at the top stop, or go inactive once back at or below the base line.
                if (screenY <= GameScreen.baseStartY - height){

                    screenY = GameScreen.baseStartY - height;
                    this.state = 2;
                    stateUntil = GameCanvasBase.lastFrameTime + 5000;

                }else if (screenY >= GameScreen.baseStartY){

                    if (GameScreen.stage <= 4){
                        switch(GameScreen.stage){
                            case 0:
                                loopIndex = 3;
                                break;
                            case 1:
                            case 2:
                                loopIndex = 2;
                                break;
                            case 3:
                            case 4:
                                loopIndex = 1;
                                break;
                        }
                        nextSpawn = GameCanvasBase.lastFrameTime + randomInt(1 * loopIndex) + 0;
                    }else{
                        nextSpawn = GameCanvasBase.lastFrameTime;
                    }
                    this.state = 0;
                }

                y = screenY;

                break;
        }

        // frameTimer 30 with frameLength 0 keeps this test false while counting up, so the sprite
        // just loops. State 3 resets to that loop when its effect sequence ends.
        if (frameTimer == frameLength){
            switch(this.state){
                case 6:
                    y = GameScreen.baseStartY;
                    sprite.setVisible(false);
                    break;
                case 3:
                    this.state = 2;
                    effect.setVisible(false);
                    frameTimer = 30;
                    frameLength = 0;
                    break;
                default:
                    sprite.nextFrame();
                    frameTimer++;
                    break;
            }
        }else{
            if (state == 3)
                effect.nextFrame();
            sprite.nextFrame();
            frameTimer++;

        }

        // Coordinates are used without scroll, matching the positions set above.
        onScreen = this.state != 0 && Game.overlaps(GameScreen.scrollX, 0, GameScreen.scrollX + 176, GameScreen.baseStartY, x, y, x + width, y + height);

        if (onScreen){
            sprite.setVisible(true);
            sprite.setPosition(x, y);
        }else{
            sprite.setVisible(false);
        }

        if (onScreen && this.state == 3){
            effect.setVisible(true);
            effect.setPosition(x + offsetX, y + offsetY);
        }else{
            effect.setVisible(false);
        }

        nextUpdate = GameCanvasBase.lastFrameTime + frameDelay;
    }

    /**
     * This routine drives an enemy that drops from y -16 at 1 pixel per step, with drift of -1, 0
     * or 1 per step. Once its effect point passes topY it is removed. States 4 and 6, set by
     * onBomb, switch to sequence 2 or 3 after their sequence plays out.
     */
    void updateFalling()  {

        if (!canAct()){
            return;
        }

        if (nextUpdate > GameCanvasBase.lastFrameTime){

            if (GameScreen.needsRedraw){
                sprite.setPosition(x + GameScreen.sideScroll, y);
                effect.setPosition(x + GameScreen.sideScroll + offsetX, y + offsetY);

            }
            return;
        }


        if (this.state == 0){

            // Starts just above the top, at a random x inside levelWidth minus sideOffset.
            y = -16;
            x = randomInt((GameScreen.levelWidth - GameScreen.sideOffset) - width);
            this.state = 1;
            sprite.setSequence(frames[0]);
            frameTimer = 30;
            effect.setSequence(effectFrames[0]);
            vertStep = 1;
            speedX = randomInt(3) - 1;
        }

        // Once the effect point passes topY the enemy is removed and respawns within 2 s.
        if (y + offsetY <= GameScreen.topY){
            y += vertStep;
            x += speedX;

            screenX = x + GameScreen.sideScroll;

            sprite.setPosition(screenX, y);
            effect.setPosition(screenX + offsetX, y + offsetY);

            collided = Game.overlaps(GameScreen.scrollX, 0, GameScreen.scrollX + 176, GameScreen.topY, screenX, y, screenX + width, y + height);

            sprite.setVisible(collided);

            // The effect sprite's visibility is tested on its own box, so it can show while the
            // body is cut off.
            hit = Game.overlaps(GameScreen.scrollX, 0, GameScreen.scrollX + 176, GameScreen.topY, screenX + offsetX, y + offsetY, screenX + offsetX + effectWidth, y + offsetY + effectHeight);

            effect.setVisible(hit);
        }else{
            nextSpawn = GameCanvasBase.lastFrameTime + randomInt(2000) + 0;
            this.state = 0;
            sprite.setVisible(false);
            effect.setVisible(false);
        }

        // onBomb sets frameTimer 0 and frameLength to the sequence length, so this fires after
        // exactly that many steps.
        if (frameTimer == frameLength){
            switch(this.state){
                case 4:
                    this.state = 5;
                    sprite.setSequence(frames[2]);
                    frameTimer = 30;
                    frameLength = 0;
                    break;
                case 6:
                    this.state = 7;
                    sprite.setSequence(frames[3]);
                    frameTimer = 30;
                    frameLength = 0;
                    break;
                default:
                    sprite.nextFrame();
                    frameTimer++;
                    break;
            }
        }else{
            sprite.nextFrame();
            frameTimer++;
        }

        effect.nextFrame();

        nextUpdate = GameCanvasBase.lastFrameTime + frameDelay;
    }


    /**
     * Mirroring is x' = width - boxWidth - x: in a 32-wide body, a 10-wide box at 4 moves to 18.
     * Applying it twice restores the original, which is why an unchanged direction returns early.
     */
    void setFlipped(boolean flipped){
        if (flipped == this.facingLeft)
            return;

        for(loopIndex = 0; loopIndex < hitAreaCount; loopIndex++)
            hitAreas[loopIndex].x = (short)(this.width - hitAreas[loopIndex].width - hitAreas[loopIndex].x);

        offsetX = width - effectWidth - offsetX;

        // sequences for the left-facing direction start at index 6
        if (flipped){
            // The mirrored layer is set on sprite and effect together so both face the same way.
            sprite.setLayer(DirectGraphics.FLIP_HORIZONTAL);
            effect.setLayer(DirectGraphics.FLIP_HORIZONTAL);
            frameBase = 6;
        }else{
            sprite.setLayer(0);
            effect.setLayer(0);
            frameBase = 0;
        }

        this.facingLeft = flipped;
    }


    boolean onStomp(int px, int py)  {

        if (state == 0)
            return false;

        // Only x is shifted by the scroll; py is compared against y directly.
        px -= GameScreen.bgScroll;

        switch(state){
            case 2:
            case 3:
            case 1:
            case 8:
                // A live enemy is stomped only inside hit area 0; it scores and plays the death
                // sequence, counted down in updateRunner's state 4.
                if (!hitAreas[0].contains(px - x, py - y))
                    return false;

                HudPanel.addScore(HudPanel.scoreTable[10]);
                state = 4;
                effect.setVisible(false);
                sprite.setSequence(frames[3 + frameBase]);
                frameTimer = frames[3 + frameBase].length;
                GameScreen.counts[4]++;

                return true;
            case 5:
            case 4:
                // During the death sequence, hit area 1 removes it at once and drops an item at
                // its centre.
                if (!hitAreas[1].contains(px - x, py - y))
                    return false;

                HudPanel.addScore(HudPanel.scoreTable[11]);

                this.state = 0;
                sprite.setVisible(false);
                GameScreen.counts[8]++;
                GameScreen.itemSwarm.place(x + (width >> 1), y + (height >> 1));

                return true;
        }


        return false;
    }

    /**
     * Any hit area counts. A first shot (states 1 to 3) scores and sinks the enemy in state 4; a
     * shot while sinking (4 or 5) scores again, places an enemy swarm and moves it to state 6.
     */
    boolean onShot(int px, int py)  {
        if (state == 0)
            return false;

        if (!hitAnyArea(px, py))
            return false;


        switch(this.state){
            case 1:
            case 2:
            case 3:
                if (GameScreen.stage >= 5)
                    HudPanel.addScore(HudPanel.scoreTable[4] >> 1);
                else
                    HudPanel.addScore(HudPanel.scoreTable[4]);

                vertStep = 10;
                state = 4;
                sprite.setSequence(frames[0]);
                frameTimer = 0;
                frameLength = frames[0].length;
                GameScreen.counts[2]++;
                break;
            case 4:
            case 5:
                HudPanel.addScore(HudPanel.scoreTable[5]);
                GameScreen.enemySwarm.place(x + (sprite.width2 >> 1), y + (sprite.height2 >> 1));
                vertStep = 10;
                state = 6;
                sprite.setSequence(frames[0]);
                frameTimer = 0;
                frameLength = frames[0].length;
                GameScreen.counts[6]++;
                break;
        }

        return true;
    }

    /**
     * Needs exactly two hit areas. Area 1 is tested first and wins when both contain the point. It
     * speeds the fall to 4, picks a new drift and switches the effect without changing state.
     */
    boolean onBomb(int px, int py)  throws Exception{
        if (state == 0)
            return false;

        if (this.hitAreaCount != 2)
            return false;

        // Shift into body-local coordinates using sideScroll, matching updateFalling.
        px -= x + GameScreen.sideScroll;
        py -= y;

        if (hitAreas[1].contains(px, py)){
            if (GameScreen.stage < 3)
                HudPanel.addScore(HudPanel.scoreTable[14]);

            effect.setSequence(effectFrames[1]);
            vertStep = 4;
            speedX = randomInt(3) - 1;

            if (this.state == 1 || this.state == 2)
                sprite.setSequence(frames[1]);

            GameScreen.counts[10]++;

            return true;
        }

        if (!hitAreas[0].contains(px, py))
            return false;


        switch(this.state){
            case 1:
            case 2:
                // The score depends on stage: a table value of 10 gives 20 at stage 0, 5 at stage
                // 4, 10 at stages 1 to 3 and nothing from 5 up.
                if (GameScreen.stage == 0){
                    HudPanel.addScore(HudPanel.scoreTable[12] << 1);
                }else if (GameScreen.stage == 4){
                    HudPanel.addScore(HudPanel.scoreTable[12] >> 1);
                }else if (GameScreen.stage < 4)
                    HudPanel.addScore(HudPanel.scoreTable[12]);

                state = 4;
                sprite.setSequence(frames[2]);
                frameTimer = 0;
                frameLength = frames[2].length;
                GameScreen.counts[3]++;
                break;
            case 4:
            case 5:
                GameScreen.shotSwarm.place(x + (sprite.width2 >> 1), y + (sprite.height2 >> 1));
                HudPanel.addScore(HudPanel.scoreTable[13]);
                this.state = 6;
                sprite.setSequence(frames[3]);
                frameTimer = 0;
                frameLength = frames[3].length;
                GameScreen.counts[7]++;
                break;
        }
        return true;
    }

    /**
     * max must be positive; 0 makes % throw ArithmeticException.
     */
    static int randomInt(int max){
        return Math.abs(randomGenerator.nextInt()) % max;
    }
}
