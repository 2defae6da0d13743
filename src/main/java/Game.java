/*
 * Serves as the MIDlet entry point and as a shared loader for packed resource files and record
 * stores. loadResource reads a pack once into hashtables keyed by the slash-prefixed name (ids,
 * sizes, offsets and data bytes); openEntry and lookupSize then find entries by id, while
 * openResource, nextEntry and skipEntry walk the same pack in order straight from the file. Small
 * readers decode length-prefixed arrays, readRecord and saveRecord keep one record per store, and
 * shutdown releases GameScreen and GameCanvasBase assets before the MIDlet exits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {
  
  static Hashtable offsetTables;
  static Hashtable sizeTables;
  /**
   * cursor, foundIndex and the current* fields are static scratch shared by all resource calls, so
   * a call to openResource or openEntry overwrites what an earlier one left.
   */
  static int cursor;
  static int foundIndex;
  static Hashtable dataBlobs;
  static int nextId;
  static int entryIndex;
  static short[] currentIds;
  static String currentName;
  static int[] currentSizes;
  
  static{
    offsetTables = new Hashtable();
    sizeTables = new Hashtable();
    dataBlobs = new Hashtable();
  }
  
  static boolean started;
  static DataInputStream stream = null;
  static Hashtable loadedCache = null;
  static short[] recordIds;
  static Game instance; // Global instance reference

  static GameScreen screen; // Current screen active
  static Hashtable idTables = new Hashtable();

	/**
	 * instance is set first so static helpers such as shutdown can reach the MIDlet; the screen
	 * thread starts only once the screen is current.
	 */
	public Game() throws Exception {
		instance = this;
		screen = new GameScreen();
		GameCanvasBase.loadSounds();
		Display.getDisplay(this).setCurrent(screen);
		screen.startThread();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean f) {
        GameScreen.shutdownBase();
	}

	/**
	 * Half-open test, so touching edges do not overlap: with A spanning 0 to 10, a B whose left is
	 * 10 fails leftB < rightA.
	 */
	public static boolean overlaps(int leftA, int topA, int rightA, int bottomA, int leftB, int topB, int rightB, int bottomB) {
	    return leftB < rightA && topB < bottomA && rightB > leftA && bottomB > topA;
	}

	/**
	 * Needs loadResource for the same name first, since the tables come from its hashtables. The
	 * file is reopened, so the skips pass the header (4 plus 12 bytes per entry) and then the
	 * first entry's blob-relative offset, landing on its data.
	 */
	static void openResource(String name) throws Exception {
		currentName = name;
		name = "/" + name;
		currentIds = (short[]) idTables.get(name);
		currentSizes = (int[]) sizeTables.get(name);
		entryIndex = 0;
		// nextId holds the id of the entry about to be read.
		nextId = currentIds[entryIndex];
		cursor = ((int[]) offsetTables.get(name))[entryIndex];
		stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(name));
		stream.skip(4 + currentIds.length * 12);
		stream.skip(((int[]) offsetTables.get(name))[entryIndex]);
	}

	static void closeResource() throws Exception {
		stream.close();
		stream = null;
		currentIds = null;
		currentSizes = null;
	}

   /**
    * Moves the index and nextId on without reading; the caller reads the entry from the returned
    * stream, and past the last entry nextId keeps its previous value.
    */
   static DataInputStream nextEntry() throws Exception {
	++entryIndex;
	if(entryIndex < currentIds.length)
		nextId = currentIds[entryIndex];
	 return stream;
	}
  
   /**
    * An id missing from the table leaves index at -1, so the size lookup throws
    * ArrayIndexOutOfBoundsException.
    */
   public static int lookupSize(String name, int id)
   {
		name = "/" + name;
		short[] ids = (short[]) idTables.get(name);
		int index = -1;
		for(int i = 0 ; i < ids.length; ++i)
		{
			if(id == ids[i])
			{
				index = i;
				break;
			}
		}
 		return ((int[]) sizeTables.get(name))[index];
	}
   
   /**
    * Reads from the cached data bytes rather than the file, so each call gets its own stream
    * positioned at the entry; the pack must already be loaded.
    */
   public static DataInputStream openEntry(String name, int id) throws Exception
   {
	    foundIndex = -1;
		name = "/" + name;
		recordIds = (short[]) idTables.get(name);
		for(cursor = 0 ; cursor < recordIds.length; ++cursor)
		{
			if(id == recordIds[cursor])
			{
				foundIndex = cursor;
				break;
			}
		}
		cursor = ((int[]) offsetTables.get(name))[foundIndex];
    	DataInputStream entryStream = new DataInputStream( new ByteArrayInputStream((byte[]) dataBlobs.get(name)) );
    	entryStream.skip(cursor);

    	return entryStream;
	}
   
    public static void warmUp(String name){}

	public static  void loadResource(String name) throws Exception {
		name = "/" + name;
		// A pack already loaded is not read again.
		if(idTables.get(name) != null)
			return;
		DataInputStream input = new DataInputStream("F".getClass().getResourceAsStream(name));
		// Header layout: an int count, then per entry an int id kept as a short, an int size and
		// an int offset; the data follows, as many bytes as the sizes add up to.
		int count = input.readInt();
		int totalSize = 0;
		short[] ids = new short[count];
		int[] offsets = new int[count];
		int[] sizes = new int[count];

		for(int i = 0; i < count; ++i)
		{
			ids[i] = (short)input.readInt();
			totalSize += ( sizes[i] = input.readInt() );
			offsets[i] = input.readInt();
		}

		byte[] blob = new byte[totalSize];
		input.readFully(blob);
		// header offsets count from the file start; make them relative to the data blob
		int headerSize = 4 + count * 12;
        // With 2 entries the header is 28 bytes, so a file offset of 28 becomes 0.
        for( int i = 0 ; i < count; ++i)
        	offsets[i] -= headerSize;
		idTables.put(name, ids);
		offsetTables.put(name, offsets);
		sizeTables.put(name, sizes);
		dataBlobs.put(name, blob);
		input.close();
	}

	/**
	 * Moves the stream past the current entry's bytes and readies the next id.
	 */
	static void skipEntry() throws Exception {
		stream.skip(currentSizes[entryIndex]);
		nextId = currentIds[++entryIndex];
	}

	/**
	 * Each dispose or release runs before its reference is nulled. An exception inside the try
	 * skips the remaining releases and is only printed; the sound stop, destroyApp and
	 * notifyDestroyed after it still run.
	 */
	static void shutdown() {
			try
			{
				  for(int i = 0; i <  GameCanvasBase.sheets.length; ++i)
				  {
					  GameCanvasBase.sheets[i].dispose();
					  GameCanvasBase.sheets[i] = null;
				  }
        		if(GameScreen.splashImages != null)
        		{
        			for(int i = 0 ; i < GameScreen.splashImages.length ; i ++)
                    {
                    	if(GameScreen.splashImages[i] != null)
                    		GameScreen.splashImages[i] = null;
                    }
        		}
        		GameScreen.splashImages = null;
        		
        		if(GameScreen.animationSets != null)
        		{
        			for(int i = 0; i < GameScreen.animationSets.length ; i ++)
        				{
        				GameScreen.animationSets[i].dispose();
        				GameScreen.animationSets[i] = null;
        				}
        		}

					GameScreen.animationSets = null;
					GameScreen.sceneData = null;
					GameScreen.background.sheet.dispose();
					GameScreen.background.sheet = null;
					GameScreen.topSprite.sheet.dispose();
					GameScreen.topSprite.sheet = null;

					if(GameScreen.hud != null)
					GameScreen.hud.release();
					GameScreen.hud = null;

					if(GameScreen.group != null)
					GameScreen.group.disposeAll();
					GameScreen.group = null;
					
			if(GameScreen.farMonsters != null)
    		{
    			for(int i = 0 ; i < GameScreen.farMonsters.length ; ++i)
    			{
    				GameScreen.farMonsters[i].release();
    				GameScreen.farMonsters[i] = null;
    			}
    			GameScreen.farMonsters = null;
    		}
			
    		if(GameScreen.bosses != null)
    		{
    			for(int i = 0 ; i < GameScreen.bosses.length ; ++i)
    			{
    				GameScreen.bosses[i].release();
    				GameScreen.bosses[i] = null;
    			}
    			GameScreen.bosses = null;
    		}

    		if(GameScreen.rightMonsters != null)
    		 {
    			 for(int i = 0 ; i < GameScreen.rightMonsters.length; ++i)
    			 {
    				 GameScreen.rightMonsters[i].release();
    				 GameScreen.rightMonsters[i] = null;
    			 }
    			 GameScreen.rightMonsters = null;
    		 }
    		if(GameScreen.leftMonsters != null)
    		{
    			for(int i = 0; i <GameScreen.leftMonsters.length; i++)
    			{
    				GameScreen.leftMonsters[i].release();
    				GameScreen.leftMonsters[i]= null;
    			}
    			GameScreen.leftMonsters = null;
    		}

	          if(GameScreen.titleGraphics != null)
				{
					GameScreen.titleGraphics.dispose();
			          GameScreen.titleGraphics = null;
				}
			 if(GameScreen.hudGraphics != null)
			 {
				 GameScreen.hudGraphics.dispose();
				 GameScreen.hudGraphics = null;
			 }
			 if(GameScreen.menuGraphics != null)
			 {
				 GameScreen.menuGraphics.dispose();
				 GameScreen.menuGraphics = null;
			 }
			 if(GameScreen.fontGraphics != null)
			 {
				 GameScreen.fontGraphics.dispose();
				 GameScreen.fontGraphics = null;
			 }
			 if(GameScreen.effectGraphics != null)
			 {
				 GameScreen.effectGraphics.dispose();
				 GameScreen.effectGraphics = null;
			 }
				}
				catch(Exception e){e.printStackTrace();}
		
		GameCanvasBase.sheets = null;

		  GameCanvasBase.stopSound(0);
		  instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
	}

	/**
	 * Reads a short count of rows, each a short count of byte pairs; a count of zero or less
	 * leaves that level null rather than empty.
	 */
	public static byte[][][] readByteGrid(DataInputStream stream) throws Exception{
		byte[][][] outer = null;
		short outerCount = stream.readShort();
		if(outerCount > 0)
		{
			outer = new byte[outerCount][][];
			for(int i=0; i<outerCount; ++i)
			{
				short innerCount = stream.readShort();
				if(innerCount > 0)
				{
					outer[i] = new byte[innerCount][2];
					for(int j=0; j<innerCount; ++j)
						for(int k=0; k<2; ++k)
							outer[i][j][k] = stream.readByte();
				}
			}
		}
		return outer;
	}

	/**
	 * A short count then that many ints; a zero or negative count returns null.
	 */
	public static int[] readIntArray(DataInputStream stream) throws Exception{
		int[] arr = null;
		short count = stream.readShort();
		if(count > 0)
		{
			arr = new int[count];
			for(int i=0; i<count; ++i)
				arr[i] = stream.readInt();
		}
		return arr;
	}

	/**
	 * This reader always allocates, so a zero count gives an empty array and a negative one throws
	 * NegativeArraySizeException.
	 */
	static String[] readStringArray(DataInputStream stream) throws Exception{
		String[] arr = null;
		short count = stream.readShort();
		arr = new String[count];
		for(int i=0; i<count; ++i)
			arr[i] = stream.readUTF();
		return arr;
	}
	
	  /**
	   * Opens an existing store only, throwing if it is absent, and wraps the first enumerated
	   * record's bytes; they are already a copy in memory, so closing the store in finally leaves
	   * the stream usable.
	   */
	  static DataInputStream readRecord(String recordStoreName) throws Exception{
		RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
		try
		{
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		ByteArrayInputStream bais;
		DataInputStream dis;
		bais = new ByteArrayInputStream(re.nextRecord());
		dis = new DataInputStream(bais);
		return dis;
		}
		finally
		{
			rs.closeRecordStore();
		}
	  }
	  
	  /**
	   * Overwrites the first enumerated record; on an empty store nextRecordId throws, and the
	   * catch adds the data as a new record instead.
	   */
	  static void saveRecord(String recordStoreName, ByteArrayOutputStream baos) throws Exception{
		  
		RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
		RecordEnumeration re = null;
		try
		{
			re = rs.enumerateRecords(null, null, false);
			rs.setRecord(re.nextRecordId(), baos.toByteArray(), 0, baos.size());
		}
		catch(Exception ex)
		{
			rs.addRecord(baos.toByteArray(), 0, baos.size());
		}
		finally
		{
			rs.closeRecordStore();
		}
	  }

	/**
	 * Both branches set state 1 and differ only in loadingLevel; the loader then runs on its
	 * own thread.
	 */
	static void launch(boolean toMenus) {
		try {
		if(toMenus) {
	        GameScreen.state = 1;
	        GameScreen.loadingLevel = false;
		} else {
	        GameScreen.state = 1;
	        GameScreen.loadingLevel = true;
		}

		GameLoader gl = new GameLoader();
		gl.start(); 

	} catch(Exception ex) {
		// ignore
	}
	}

	/**
	 * A first start launches the loader toward the menus and then sets state 0 right after the
	 * loader thread is started.
	 */
	public void startApp() {
		try {
			if(!started) 
			{
		        launch(true);
				GameScreen.state = 0;
			}
		} catch(Exception ex) {
			// ignore
		}
	}
}
