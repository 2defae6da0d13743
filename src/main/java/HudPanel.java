/*
 * Drives the player's crosshair and heads-up display: the instance moves by direction flags, fires
 * into the GameScreen monster arrays, and paints ammo icons, score, a score popup, a health bar in
 * mode 1, side hit markers and a timer. Nearly all state is static, so drawNumber, drawTime,
 * takeHit, addScore and the flag helpers act on one shared HUD whatever the instance. The digit
 * painters set digitSprite's frame to each digit's value, and drawTime also draws frame 10 between
 * groups.
 */
import javax.microedition.lcdui.Graphics;

public class HudPanel extends Monster
{
    static int score;
    static int maxRounds;
    static int rounds;
    static short viewMode;
    static int maxY;
    static int halfW;
    static int halfH;
    static int digitValue;
    static int digitW;
    static int digitH;
    static AnimatedSprite digitSprite;
    static int[] scoreTable;
    static int rowY;
    static AnimatedSprite roundIcon;
    static short loopIndex2;
    static int roundWidth;
    static int iconY;
    static AnimatedSprite leftSprite;
    static long leftUntil;
    static int leftX;
    static AnimatedSprite rightSprite;
    static long rightUntil;
    static int rightX;
    static int popupScore;
    static int popupY = -1;
    static int health;
    static int stepX;
    static int stepY;
    /**
     * Direction bits read by update: 1 left, 2 right, 4 up, 8 down.
     */
    static int flags;
    static int roundHeight;

    /**
     * iconY 208 means no spent-round icon is falling.
     */
    public HudPanel(FrameSet p_set, short p_x, short p_y)
    {
        super(p_set, p_x, p_y);
        iconY = 208;
        applyPosition();
    }

    /**
     * Digits are drawn right to left from p_x, so p_x is the right edge unless flag 4 (left edge)
     * or 1 (centre) shifts it by the digit count; flag 0x20 bottom-aligns and 2 centres
     * vertically. For 345 with digitW 8, flag 4 and p_x 10, p_x becomes 34 and the digits land at
     * 26, 18 and 10.
     */
    static void drawNumber(Graphics p_gfx, int p_number, int p_x, int p_y, int p_flags)
    {
        try
        {
            // Only the magnitude is drawn, with no minus sign.
            if(p_number < 0)
            {
                p_number = -p_number;
            }
            if((p_flags & 0x20) != 0)
            {
                p_y -= digitH;
            } else
            if((p_flags & 2) != 0)
            {
                p_y -= digitH / 2;
            }
            if((p_flags & 5) != 0)
            {
                digitValue = p_number;
                loopIndex = 0;
                do
                {
                    loopIndex++;
                    digitValue /= 10;
                } while(digitValue > 0);
                if((p_flags & 4) != 0)
                {
                    p_x += loopIndex * digitW;
                } else
                {
                    p_x += (loopIndex * digitW) / 2;
                }
            }
            // The do-while draws a single 0 for zero.
            int xCursor = p_x - digitW;
            do
            {
                digitSprite.setFrame(p_number % 10);
                digitSprite.setPosition(xCursor, p_y);
                digitSprite.draw(p_gfx);
                xCursor -= digitW;
                p_number /= 10;
            }
            while(p_number > 0);
        }
        catch(IndexOutOfBoundsException ex) { }
    }

    /**
     * Takes milliseconds and draws eight glyphs right to left: second units, second tens (mod 6),
     * frame 10, minute units, minute tens, frame 10, hour units, hour tens. 3725000 ms is 3725 s
     * and shows as 01, 02, 05. The width is fixed, so flags 4 and 1 shift by 8 or 4 digit widths.
     */
    static void drawTime(Graphics p_gfx, int p_time, int p_x, int p_y, int p_flags)
    {
        try
        {
            // A negative time, such as a countdown past its end, shows as zero.
            if(p_time < 0)
            {
                p_time = 0;
            }
            if((p_flags & 0x20) != 0)
            {
                p_y -= digitH;
            } else
            if((p_flags & 2) != 0)
            {
                p_y -= digitH / 2;
            }
            if((p_flags & 4) != 0)
            {
                p_x += 8 * digitW;
            } else
            if((p_flags & 1) != 0)
            {
                p_x += 4 * digitW;
            }
            int totalSeconds = p_time / 1000;
            digitSprite.setFrame(totalSeconds % 10);
            int xCursor = p_x - digitW;
            digitSprite.setPosition(xCursor, p_y);
            digitSprite.draw(p_gfx);
            int totalMinutes = totalSeconds / 10;
            digitSprite.setFrame(totalMinutes % 6);
            xCursor -= digitW;
            digitSprite.setPosition(xCursor, p_y);
            digitSprite.draw(p_gfx);
            digitSprite.setFrame(10);
            xCursor -= digitW;
            digitSprite.setPosition(xCursor, p_y);
            digitSprite.draw(p_gfx);
            totalMinutes /= 6;
            digitSprite.setFrame(totalMinutes % 10);
            xCursor -= digitW;
            digitSprite.setPosition(xCursor, p_y);
            digitSprite.draw(p_gfx);
            totalMinutes /= 10;
            digitSprite.setFrame(totalMinutes % 6);
            xCursor -= digitW;
            digitSprite.setPosition(xCursor, p_y);
            digitSprite.draw(p_gfx);
            digitSprite.setFrame(10);
            xCursor -= digitW;
            digitSprite.setPosition(xCursor, p_y);
            digitSprite.draw(p_gfx);
            totalMinutes /= 6;
            digitSprite.setFrame(totalMinutes % 10);
            xCursor -= digitW;
            digitSprite.setPosition(xCursor, p_y);
            digitSprite.draw(p_gfx);
            totalMinutes /= 10;
            digitSprite.setFrame(totalMinutes % 10);
            xCursor -= digitW;
            digitSprite.setPosition(xCursor, p_y);
            digitSprite.draw(p_gfx);
        }
        catch(IndexOutOfBoundsException ex) { }
    }

    /**
     * Uses up a round and checks the targets in order, stopping at the first hit; counts[15] is
     * undone when nothing was hit, an empty gun included.
     */
    public void fire() throws Exception
    {
		GameScreen.counts[12]++;
		GameScreen.counts[15]++;
        if(rounds <= 0)
        {
			GameScreen.counts[15]--;
            if(GameScreen.sfxOn)
            {
                GameCanvasBase.playSound(2);
            }
            return;
        }
        if(GameScreen.sfxOn)
        {
            GameCanvasBase.playSound(1);
        }
        rounds--;
        // Starts the spent-round icon that paint lowers 2 pixels per frame from the ammo row until
        // it reaches 208.
        iconY = (206 - roundHeight);
        loopIndex2 = 0;
        while(loopIndex2 < GameScreen.rightCount)
        {
            if(GameScreen.rightMonsters[loopIndex2].onShot(x, y))
            {
                return;
            }
            loopIndex2 += 1;
        }
        loopIndex2 = 0;
        while(loopIndex2 < GameScreen.leftCount)
        {
            if(GameScreen.leftMonsters[loopIndex2].onStomp(x, y))
            {
                return;
            }
            loopIndex2 += 1;
        }
        loopIndex2 = 0;
        while(loopIndex2 < GameScreen.bossCount)
        {
            if(GameScreen.bosses[loopIndex2].onHit(x, y))
            {
                return;
            }
            loopIndex2 += 1;
        }
        // Far monsters are only checked when the crosshair is above GameScreen.topY.
        if(y < GameScreen.topY)
        {
            loopIndex2 = 0;
            while(loopIndex2 < GameScreen.farCount)
            {
                if(GameScreen.farMonsters[loopIndex2].onBomb(x, y))
                {
                    return;
                }
                loopIndex2 += 1;
            }
        }
			GameScreen.counts[15]--;
    }

    /**
     * Mode 0 charges score, kept at zero or above, and mode 1 charges health; reports
     * whether the cost was non-zero.
     */
    static boolean takeHit(int p_scoreCost, int p_healthCost)
    {
		GameScreen.counts[13]++;
        boolean hurt = false;
        // Any other gameMode charges nothing and returns false, though counts[13] still rises.
        switch(GameScreen.gameMode)
        {
        case 0:
            hurt = p_scoreCost != 0;
			GameScreen.counts[14] += p_scoreCost;
            score -= p_scoreCost;
            if(score < 0)
            {
                score = 0;
            }
            break;
        case 1:
            hurt = p_healthCost != 0;
			GameScreen.counts[14] += p_healthCost;
            health -= p_healthCost;
            break;
        }
        return hurt;
    }

    /**
     * Clears all direction flags; halfW and halfH let paint centre the sprite on x, y, and maxY is
     * three quarters of its height2.
     */
    public void applyPosition()
    {
        flags = 0;
        sprite.setPosition(x, y);
        sprite.setVisible(true);
        maxY = sprite.getHeight2() * 3 / 4;
        viewMode = 0;
        halfW = sprite.getWidth() / 2;
        halfH = sprite.getHeight() / 2;
    }

    static boolean isFlagSet(int p_flag)
    {
        return (flags & p_flag) != 0;
    }

    /**
     * Clears the mask bits, then sets p_flag: flags 0101 with setFlag(2, 3) gives 0110.
     */
    static void setFlag(int p_flag, int p_mask)
    {
        flags = flags & ~p_mask | p_flag;
    }

    /**
     * Acts only when the side sprites exist and the attacker lies within the level width. The
     * marker on the attacker's side shows for 300 ms, starting at x 0 or 171 and sliding in by 2
     * pixels per frame in paint to 10 or 161.
     */
    public void hitFrom(int p_attackerX)
    {
        if(leftSprite != null ? p_attackerX >= 0 && p_attackerX <= GameScreen.levelWidth : false)
        {
            if(p_attackerX < x)
            {
                leftUntil = GameCanvasBase.lastFrameTime + 300L;
                leftX = 0;
            } else
            {
                rightUntil = GameCanvasBase.lastFrameTime + 300L;
                rightX = 171;
            }
        }
    }

    public void paint(Graphics p_gfx)
    {
        // digitValue is reused as the x of the next ammo icon, starting at 4 and stepping
        // roundWidth + 2; the falling icon is drawn just after the last one.
        digitValue = 4;
        rowY = (206 - roundHeight);
        loopIndex2 = (short)rounds;
        while(loopIndex2 > 0)
        {
            roundIcon.setPosition(digitValue, rowY);
            roundIcon.draw(p_gfx);
            digitValue += roundWidth + 2;
            loopIndex2 -= 1;
        }
        if(iconY < 208)
        {
            iconY += 2;
            roundIcon.setPosition(digitValue, iconY);
            roundIcon.draw(p_gfx);
        }
		// Of 0x28 only bit 0x20 is tested, so the score sits bottom-aligned with its right edge at
		// 173.
		drawNumber(p_gfx, score, 173, 206, 0x28);
		if(popupY >= 0)
		{
			drawNumber(p_gfx, popupScore, 173, popupY, 0x28);
			// The popup climbs 5 pixels per frame and stops once popupY goes negative; from 192
			// that is 39 frames.
			popupY -= 5;
		}
        if(GameScreen.gameMode == 1)
        {
            p_gfx.setColor(6316128);
            p_gfx.drawRect(3, 187, 168, 4);
            p_gfx.setColor(16736352);
            // The bar is 168 pixels for healthInit; half the health gives a width of 83.
            p_gfx.fillRect(4, 188, (health * 168) / GameScreen.healthInit - 1, 3);
        }
        if(leftSprite != null)
        {
            if(leftUntil > GameCanvasBase.lastFrameTime)
            {
                if(leftX < 10)
                {
                    leftX += 2;
                }
                leftSprite.setPosition(leftX, 50);
                leftSprite.draw(p_gfx);
            }
            if(rightUntil > GameCanvasBase.lastFrameTime)
            {
                if(rightX > 161)
                {
                    rightX -= 2;
                }
                rightSprite.setPosition(rightX, 50);
                rightSprite.draw(p_gfx);
            }
        }
        // Mode 0 counts down to levelEnd; mode 1 shows lastFrameTime less pauseTotal. Of 0x14 only
        // bit 4 applies, so x 2 is the left edge.
        if(GameScreen.gameMode == 0)
            drawTime(p_gfx, (int)(GameScreen.levelEnd - GameCanvasBase.lastFrameTime), 2, 2, 0x14);
        else
            drawTime(p_gfx, (int)(GameCanvasBase.lastFrameTime - GameScreen.pauseTotal), 2, 2, 0x14);
        // The sprite is drawn relative to scrollX, so x and y are level coordinates.
        sprite.setPosition(x - halfW - GameScreen.scrollX, y - halfH);
        sprite.draw(p_gfx);
    }

    public void update()
    {
        // Limits movement and end checks to once per frameDelay.
        if(nextUpdate > GameCanvasBase.lastFrameTime)
        {
            return;
        }
		// Held direction keys (lastKey 1 or 3 horizontally, 0 or 2 vertically) multiply the step
		// by tapCount; speedX 3 with tapCount 2 moves 6 pixels.
		stepX = GameScreen.lastKey == 3 || GameScreen.lastKey == 1 ? speedX * GameScreen.tapCount : speedX;
		stepY = GameScreen.lastKey == 0 || GameScreen.lastKey == 2 ? vertStep * GameScreen.tapCount : vertStep;
        // Each direction clamps the position to the level, from 0 to size - 1.
        if(isFlagSet(1))
        {
            GameScreen.needsRedraw = true;
            x -= stepX;
            if(x < 0)
            {
                x = 0;
            }
        }
        if(isFlagSet(2))
        {
			GameScreen.needsRedraw = true;
            x += stepX;
            if(x > GameScreen.levelWidth - 1)
            {
                x = GameScreen.levelWidth - 1;
            }
        }
        if(isFlagSet(4))
        {
            GameScreen.needsRedraw = true;
            y -= stepY;
            if(y < 0)
            {
                y = 0;
            }
        }
        if(isFlagSet(8))
        {
            y += stepY;
            GameScreen.needsRedraw = true;
            if(y > GameScreen.levelHeight - 1)
            {
                y = GameScreen.levelHeight - 1;
            }
        }
        // Either end condition builds the stats panel and switches to state 5.
        switch(GameScreen.gameMode)
        {
        case 0:
            if(GameScreen.levelEnd < GameCanvasBase.lastFrameTime)
            {
                GameScreen.buildStatsPanel();
                GameScreen.state = 5;
                GameScreen.updateView();
            }
            break;
        case 1:
            if(health <= 0)
            {
                // Running out of health freezes the end time at the current frame.
                GameScreen.levelEnd = GameCanvasBase.lastFrameTime;
                GameScreen.buildStatsPanel();
                GameScreen.state = 5;
                GameScreen.updateView();
            }
            break;
        }
        nextUpdate = GameCanvasBase.lastFrameTime + frameDelay;
    }

    public void reload()
    {
        if(GameScreen.sfxOn)
        {
            GameCanvasBase.playSound(3);
        }
        // Resetting iconY to 208 cancels a falling icon.
        rounds = maxRounds;
        iconY = 208;
    }

    static void addScore(int p_points)
    {
        score += p_points;

        // popupY 192 restarts the rising popup in paint.
        popupScore = p_points;
        popupY = 192;
    }
}
