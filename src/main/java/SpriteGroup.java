/*
 * Keeps an ordered list of sprites and draws the visible ones inside a clip rectangle, offset by a
 * view position. Re-adding a sprite moves it rather than duplicating it, and paintAt draws from
 * the last index to the first, so index 0 ends up on top.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteGroup {

	public void setClip(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
  public int x, y, width, height;

	/**
	 * Starts with four slots and grows by four when full.
	 */
	public Sprite[] sprites = new Sprite[4];
	public int count;

	public SpriteGroup() {
		setClip(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Removes s first, so adding a sprite that is already present moves it to the end.
	 */
	public void add(Sprite s) {
		remove(s);
		insertAt(s, count);
	}

	private void insertAt(Sprite s, int index) {
		if (count == sprites.length) {
			Sprite[] newSprites = new Sprite[count + 4];
			System.arraycopy(sprites, 0, newSprites, 0, count);
			// When the array grows, the tail from index onward is shifted up by one in the new
			// array, leaving room at index.
			System.arraycopy(sprites, index, newSprites, index + 1, count - index);

			sprites = newSprites;
		} else {
			System.arraycopy(sprites, index, sprites, index + 1, count - index);
		}

		sprites[index] = s;
		count++;
	}


	/**
	 * Resets and drops every slot, then drops the array itself.
	 */
	public void disposeAll() {
		if(sprites != null){
			for(int i = 0; i < sprites.length; i++){
				if(sprites[i] != null){
					sprites[i].reset();
					sprites[i] = null;
				}
			}
		}
		sprites = null;
	}

	public Sprite get(int index) {
		return sprites[index];
	}

	public int size() {
		return count;
	}

	public void insert(Sprite s, int index) {
		remove(s);
		insertAt(s, index);
	}

	static int offsetX;
	static int offsetY;
	static Sprite current;

	static int i;

	/**
	 * The view position minus the group's x and y is applied as a translation and restored
	 * afterwards. For example, x 10 and viewX 30 translate by +20, and Sprite.drawOffsetX becomes
	 * -20.
	 */
	public void paintAt(Graphics g, int viewX, int viewY) {
		offsetX = -viewX + x;
		offsetY = -viewY + y;
		g.translate(-offsetX, - offsetY);
		g.setClip(x, y, width, height);
		i = count;
		Sprite.drawOffsetX = offsetX;
		Sprite.drawOffsetY = offsetY;

		while(--i >= 0) {
			current = sprites[i];
			if(current.visible)
			current.draw(g);
		}

		g.translate(offsetX, offsetY);
	}

	private void removeAt(int index) {
		System.arraycopy(sprites, index + 1, sprites, index, count - index - 1);
		sprites[--count] = null;
	}

	/**
	 * Scans downward so that removals, which shift later entries down, do not skip any entries;
	 * every occurrence of s is removed.
	 */
	public void remove(Sprite s) {
		for(int i = count; --i >= 0; ) {
			if(sprites[i] == s) {
				removeAt(i);
			}
		}
	}
	}
