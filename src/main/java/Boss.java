/**
 * A boss enemy built from a body plus six parts (three shot parts and three tanks), each an
 * AnimatedSprite kept at a fixed offset from the body. tick steps a state machine once per
 * frameDelay: state 0 resets at GameScreen.topWidth, states 1, 2 and 5 scroll left, 6 places a
 * bomb swarm and 7 schedules respawn. onHit maps a point to a hit-area index that spends a shot
 * part, damages or destroys a tank, or counts a body hit or miss; enough of either moves the body
 * to state 6. bullets, tanks, frameSets, deadFrames, both offset arrays and the part sizes are
 * never assigned here, so they must be set before the first tick.
 */
public class Boss extends Monster {

    /**
     * Shot parts, one per hit area 0-2, placed by shotOffsets and tracked in spent.
     */
    AnimatedSprite[] bullets;
    /**
     * Tank parts, one per hit area 3-5, placed by tankOffsets and driven by itemState.
     */
    AnimatedSprite[] tanks;
    /**
     * Per-tank state: 0 destroyed and hidden, 1 idle waiting for reload, 3 playing the fire
     * sequence, 5 damaged by one hit; only 1 and 3 can fire.
     */
    byte[] itemState;
    /**
     * 1 once a shot part has been hit; when all three are 1 the boss stops in state 5.
     */
    byte[] spent;
    /**
     * Per-tank frame time at which that tank may fire again.
     */
    long[] nextActionTime;
    /**
     * Sum of pixels moved since the shot parts last animated; at 4 or more they all advance one
     * frame and it resets, so at speedX 3 they advance every second step (3, then 6).
     */
    int fireCounter;
    /**
     * Body hits (area 6); 3 end the boss, or 6 when stage is 4 or more.
     */
    int hitCount;
    /**
     * Hits on areas 7 and above; 7 end the boss, or 14 when stage is 4 or more.
     */
    int missCount;
    int tankWidth;
    int tankHeight;
    int shotWidth;
    int shotHeight;
    /**
     * Once x falls below this the boss leaves play via state 7.
     */
    int limitX = -100;
    /**
     * Tank sequences: [0] idle, [1] firing, [2] damaged.
     */
    int[][] frameSets;
    /**
     * Shot part sequences: [0] the looping intact one started at a random frame, [1] after being
     * hit.
     */
    int[][] deadFrames;
    /**
     * (x, y) pairs relative to the body: tank c uses entries 2c and 2c+1.
     */
    int[] tankOffsets;
    int[] shotOffsets;

    /**
     * Static scratch that hides Monster.collided; reused in onHit and for each visibility test in
     * tick.
     */
    static boolean collided;
    /**
     * Scratch screen position of the part being tested in tick.
     */
    static int hitX, hitY;



    public Boss(FrameSet frames, short width, short height) {
        super(frames, width, height);
        itemState = new byte[3];
        spent = new byte[3];
        nextActionTime = new long[3];
    }

    public void release(){
        super.release();
        itemState = null;
        spent = null;
        nextActionTime = null;

        if (bullets != null){
            for(int i = 0; i < bullets.length; i++){
                bullets[i].reset();
                bullets[i] = null;
            }
        }
        if (tanks != null){
            for(int i = 0; i < bullets.length; i++){
                tanks[i].reset();
                tanks[i] = null;
            }
        }
        if (frameSets != null){
            for(int i = 0; i < frameSets.length; i++){
                frameSets[i] = null;
            }
            frameSets = null;
        }
        if (deadFrames != null){
            for(int i = 0; i < deadFrames.length; i++){
                deadFrames[i] = null;
            }
            deadFrames = null;
        }

        tankOffsets = null;
        shotOffsets = null;
    }


    /**
     * px and py are in the same space as screenX, meaning world x plus bgScroll. Only states 1, 2
     * and 5 take hits. The first hit area containing the point decides the result. Any matched
     * area returns true, so the caller treats it as consumed even when nothing changes.
     */
    boolean onHit(int px, int py)  {
        if (state != 1 && state != 2 && state != 5)
            return false;

        // Shift into body-local coordinates to match hitAreas.
        px -= x + GameScreen.bgScroll;
        py -= y;

        int i;
        for(i = 0; i < hitAreaCount; i++){
            if (hitAreas[i].contains(px, py))
                break;
        }

        if (i >= hitAreaCount)
            return false;


        // hit areas 0-2 belong to the bullets, 3-5 to the tanks
        if (i >= 0 && i < 3){
            // An already spent part still absorbs the hit, with no score.
            if (spent[i] != 0)
                return true;

            int c = i;

            // Integer division halves the score from stage 5 on; a table value of 25 gives 12.
            HudPanel.addScore(HudPanel.scoreTable[19] / (GameScreen.stage >= 5 ? 2 : 1));
            spent[c] = 1;

            bullets[c].setSequence(deadFrames[1]);
            // Entering state 2 makes the tick slow speedX down by one per step, to a minimum of 1.
            this.state = 2;

            collided = false;

            // Here collided means at least one shot part is still unspent.
            for(c = 0; c < 3; c++){
                if (spent[c] == 0){
                    collided = true;
                    break;
                }
            }

            if (!collided){
                // With speedX 0 the state-5 movement in tick keeps x fixed until hits or misses
                // finish the boss.
                this.state = 5;
                speedX = 0;
            }

            return true;

        }else if (i >= 3 && i < 6){
            int c = i - 3;

            // First hit on an idle or firing tank damages it (state 5); a second destroys and
            // hides it and drops a pickup at the tank's centre; a destroyed tank swallows further
            // hits.
            switch(itemState[c]){
                case 5:
                    itemState[c] = 0;
                    HudPanel.addScore(HudPanel.scoreTable[21] / (GameScreen.stage >= 5 ? 2 : 1));
                    tanks[c].setVisible(false);
                    GameScreen.counts[9]++;
                    GameScreen.pickupSwarm.place(x + (tankWidth >> 1) + tankOffsets[(c << 1)], y + (tankHeight >> 1) + tankOffsets[(c << 1) + 1]);
                    break;
                case 0:
                    return true;
                default:
                    itemState[c] = 5;
                    tanks[c].setSequence(frameSets[2]);
                    HudPanel.addScore(HudPanel.scoreTable[20] / (GameScreen.stage >= 5 ? 2 : 1));
                    GameScreen.counts[5]++;
                    break;

            }
            return true;
        }else if (i == 6){
            hitCount++;
            if (hitCount >= 3 * ((GameScreen.stage >= 4) ? 2 : 1)){
                this.state = 6;
                GameScreen.counts[11]++;
                HudPanel.addScore(HudPanel.scoreTable[23] / (GameScreen.stage >= 5 ? 2 : 1));
            }
        }else{
            // Every hit area from index 7 up counts as a miss.
            missCount++;

            if (missCount >= 7 * ((GameScreen.stage >= 4) ? 2 : 1)){
                this.state = 6;
                GameScreen.counts[11]++;
                HudPanel.addScore(HudPanel.scoreTable[23] / (GameScreen.stage >= 5 ? 2 : 1));
            }
        }

        return true;
    }


    /**
     * Between steps, the early exits keep parts following the scroll without advancing state. Each
     * step then moves the body, decides visibility for the body and each part against a 176 by 208
     * window at scrollX, and lets ready tanks fire.
     */
    void tick()  {
        if (!canAct())
            return;

        // Redraw-only path: re-place every part with the current bgScroll but leave state and
        // timers alone.
        if (nextUpdate > GameCanvasBase.lastFrameTime & GameScreen.needsRedraw){
            sprite.setPosition(x + GameScreen.bgScroll, y);
            for(loopIndex = 0; loopIndex < 3; loopIndex++)
                tanks[loopIndex].setPosition(x + GameScreen.bgScroll + tankOffsets[(loopIndex << 1)], y + tankOffsets[(loopIndex << 1) + 1]);
            for(loopIndex = 0; loopIndex < 3; loopIndex++)
                bullets[loopIndex].setPosition(x + GameScreen.bgScroll + shotOffsets[(loopIndex << 1)], y + shotOffsets[(loopIndex << 1) + 1]);


            return;
        }
        if (nextUpdate > GameCanvasBase.lastFrameTime)
            return;

        switch(this.state){

            case 0:
                // Spawn reset: the boss starts at the spawn x moving left at its speed, with
                // all parts restored and randomized reload times.
                x = GameScreen.topWidth;
                this.state = 1;
                speedX = speed;

                for(loopIndex = 0; loopIndex < 3; loopIndex++){
                    bullets[loopIndex].setSequence(deadFrames[0]);
                    bullets[loopIndex].setFrame(randomInt(deadFrames[0].length));
                    spent[loopIndex] = 0;
                }

                for(loopIndex = 0; loopIndex < 3; loopIndex++){
                    tanks[loopIndex].setSequence(frameSets[0]);
                    nextActionTime[loopIndex] = GameCanvasBase.lastFrameTime + reloadBase + randomInt(reloadRange);
                    itemState[loopIndex] = 1;
                }

                fireCounter = 0;
                hitCount = 0;
                missCount = 0;

                break;
            case 6:
                // Bomb swarm goes at the body centre once; state 7 then schedules respawn on the
                // next step.
                GameScreen.bombSwarm.place(x + (width >> 1), y + (height >> 1));
                this.state = 7;
                break;
            case 7:
                // Respawn 1000 to 2999 after now; canAct keeps state 0 inert until then.
                nextSpawn = GameCanvasBase.lastFrameTime + randomInt(2000) + 1000;
                this.state = 0;
                break;
            case 2:
                if (speedX > 1)
                    speedX--;
            // State 2 falls through to here, so it still moves after slowing.
            case 1:
            case 5:
                x -= speedX;
                fireCounter += speedX;

                if (x < limitX)
                    this.state = 7;
                break;
        }

        // screenX is the static field shared with Monster; it is rewritten on every tick.
        screenX = x + GameScreen.bgScroll;

        onScreen = false;
        collided = this.state != 0 && Game.overlaps(GameScreen.scrollX, 0, GameScreen.scrollX + 176, 208, screenX, y, screenX + width, y + height);

        if (collided){
            sprite.setVisible(true);
            sprite.setPosition(screenX, y);
        }else{
            sprite.setVisible(false);
        }


        // onScreen is true if the body or any part overlaps the window.
        onScreen |= collided;

        for(loopIndex = 0; loopIndex < 3; loopIndex++){
            hitX = screenX + shotOffsets[(loopIndex << 1)];
            hitY = y + shotOffsets[(loopIndex << 1) + 1];

            collided = this.state != 0 && Game.overlaps(GameScreen.scrollX, 0, GameScreen.scrollX + 176, 208, hitX, hitY, hitX + shotWidth, hitY  + shotHeight);
            bullets[loopIndex].setVisible(collided);

            onScreen |= collided;

            bullets[loopIndex].setPosition(hitX, hitY);

            // All three shot parts advance on the same step, so they animate in step.
            if (fireCounter >= 4)
                bullets[loopIndex].nextFrame();
        }

        if (fireCounter >= 4)
            fireCounter = 0;

        for(loopIndex = 0; loopIndex < 3; loopIndex++){

            hitX = screenX + tankOffsets[(loopIndex << 1)];
            hitY = y + tankOffsets[(loopIndex << 1) + 1];

            // Destroyed tanks stay hidden even when their box is in view.
            collided = this.state != 0 && itemState[loopIndex] != 0 && Game.overlaps(GameScreen.scrollX, 0, GameScreen.scrollX + 176, 208, hitX, hitY, hitX + tankWidth, hitY + tankHeight);

            if (collided){
                tanks[loopIndex].setVisible(true);
                tanks[loopIndex].setPosition(hitX, hitY);
            }else{
                tanks[loopIndex].setVisible(false);
            }

            onScreen |= collided;

            // frameTimer and frameLength are single Monster fields used for every tank, so
            // starting a new fire sequence restarts the count for any tank already in state 3.
            switch(itemState[loopIndex]){
                case 1:
                    break;
                case 3:
                    frameTimer++;

                    if (frameTimer >= frameLength){
                        tanks[loopIndex].setSequence(frameSets[0]);
                        itemState[loopIndex] = 1;
                    }else{
                        tanks[loopIndex].nextFrame();
                    }

                    break;
                default:
                    continue;
            }

            // Tanks in state 1 or 3 reach here; each fires only once its own reload time has
            // passed.
            if (nextActionTime[loopIndex] > GameCanvasBase.lastFrameTime)
                continue;

            // A visible tank costs the on-screen rate and a hidden one the off-screen
            // rate; difficulty 0 halves the on-screen cost, difficulty 4 and up scales it by
            // (difficulty-1)/2, so difficulty 5 gives double.
            if (tanks[loopIndex].isVisible()){
                if (GameScreen.stage == 0){
                    HudPanel.takeHit(HudPanel.scoreTable[15]  >> 1, HudPanel.scoreTable[17] >> 1);
                }else if (GameScreen.stage >= 4){
                    HudPanel.takeHit((HudPanel.scoreTable[15] * (GameScreen.stage - 1)) >> 1, (HudPanel.scoreTable[17] * (GameScreen.stage - 1)) >> 1);
                }else{
                    HudPanel.takeHit(HudPanel.scoreTable[15], HudPanel.scoreTable[17]);
                }
            }else{
                // A hidden tank costs nothing at stage 0.
                if (GameScreen.stage > 0)
                    HudPanel.takeHit(HudPanel.scoreTable[16], HudPanel.scoreTable[18]);
            }

            itemState[loopIndex] = 3;
            tanks[loopIndex].setSequence(frameSets[1]);
            // The random part of the reload doubles below stage 2: reloadRange 1000 gives 0 to
            // 1999 there, 0 to 999 elsewhere.
            nextActionTime[loopIndex] = GameCanvasBase.lastFrameTime + reloadBase + randomInt(reloadRange * ((GameScreen.stage < 2) ? 2 : 1));
            frameLength = frameSets[1].length;
            frameTimer = 0;
        }

        nextUpdate = frameDelay + GameCanvasBase.lastFrameTime;

    }

}
