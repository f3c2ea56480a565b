import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class BewitchedCanvas extends GameCanvas
implements Runnable, PlayerListener {

	private String errOutMsg_ = null;
    public static int frameCounter;
    public static int frameCounter2;

	public static int[] rowOffsets = {8, 20, 29, 41, 53, 65, 77, 89, 101, 113, 0};
	public static int boardSize = 13;
	public static int lives = 3;
	public static int cardRowTop;
	public static int cardCount;
	public static int[][] mapLayout;
	public static int[][] tileLayout;
	public static int[] tileIds;
	public static int[] tileFrames;
	public static int[] tileFlags;
	public static int[][] tileTable;

    private int currentEntity;
    private int playerCount;
    public byte sceneId;
    public byte fgType;
    
    private int[] playerPositionsX;
    private int[] failCounts;
    private int[] scores;
    private int[] playerSpells;
    private int[] playerLives;

    public Image backgroundImage;
    public Image backgroundImage2;
    public Image hintImage;
    public boolean drawingMenu;
    public int screenWidth;
    public int screenHeight;

    private boolean helpShown;
	private boolean finished;

    public Bewitched midlet;
    public boolean soundEnabled;
	private int soundPosition;

    public static int cellCount2;
	public static int lastScore;
	public static int[][] cellPositions;
	public static int buttonWidth;
	public static int buttonHeight;
	public static int bottomY;
	public static int endingStep;
	public static int ballSpeed2;
	public static int[] buttonOrder;
	public static int[][] animFrames2;
	public static int dotStartX;
	public static int dotStartY;
    public static int focusButton;

	private boolean firstRun;
    private boolean[][] cellLocked = null;
    private int countdown;
    private int dialogChoiceCount;
	private boolean isCapped;
	private int moveTick;
	private static final int[] bobOffsets;
	private int[] lastFrameTick;
	private int[] bobPhase;
	private int[] playerRanks;
	private int[] endTimes;
    private int clipX;
    private int clipY;
	private int viewWidth;
	private int viewHeight;

    private int[] entityKind;
    private int[] entitySubStates;
    private int[] ceilingTiles;
    private int[] targetX2;
    private int[] targetY;
	private int animationPhase;
	private int baseTick; 
	private int currentTick;
    private int lastTick;
    private boolean[] facingLeft;
	private int breathTimer;
	private int bulletTick; 
    private int[] moveDirection;
    private int[] animSlots;
    private int[] animTick;
    private int antCount;
    private int[] antTargets;
    private int[] broomPrevStates;
    private int[] broomStates;
    private int[] broomFrames;
    private int[] broomTicks;
    private int[] animIndex;

    private static final int[][][] bonusTable;

    private int mapIndex;
	private int[][] bodyPoints = null;
	private int[][] bodyTargets;
	private int[] bodyWidths;

    private int diceSides;
    private int bonusKind;
	private int[] diceQueue;

    private boolean hasItems;
    private boolean hideHud;
    private boolean endFlag;
    private int exitMode;
	private boolean isAnimating;

	private String[] aboutLines;
	private int aboutPage;
	private int animSpeed;
	
	private void nextMenuIndex() {
		animSpeed++;
		// animSpeed stays within 0 to 3; previousMenuIndex holds the lower bound.
		if (animSpeed>=4) animSpeed = 3;
	}
	
	private void previousMenuIndex() {
		animSpeed--;
		if (animSpeed<0) animSpeed = 0;
	}

	private void loadAboutLines()
	{
		// Only pages 0 to 3 exist, and any other value falls back to the first page.
		if (aboutPage < 0 || aboutPage > 3) {
			aboutPage = 0;
		}

		if (aboutPage == 0) {
			aboutLines = new String[]{ "Bewitched V.1.1.0", "", "2004 Northwind Films","Group, Ltd. All Rights","Reserved.","","2004 Acme Media,","Labs Ltd., All Rights","Reserved.","","Published By, Acme","Handheld"};
		} else if (aboutPage == 1) {
			aboutLines = new String[]{ "", "Developed By Blue Pond", "Studio", "", "For more great games,", "visit www.acme-handheld", ".example/games","","For Support, contact:", "game_support", "@acme-handheld.example" };
		} else if (aboutPage == 2) {
			aboutLines = new String[]{ "", "The Acme Handheld", "logo is a trademark of", "Acme Media Labs Ltd.", "", "Bewitched and the", "Bewitched logo are", "trademarks and/or", "registered trademark of", "Northwind Films" };
		} else if (aboutPage == 3) {
			aboutLines = new String[]{ "", "Group, Ltd. in the", "United States and other", "countries.", "", "Blue Pond Studio is a", "logo trademark of", "Reelview Co." };
		}
	}
	
	private void drawAbout(Graphics g)
	{
		g.setColor(0x12236a);
		g.fillRect(clipX, clipY, viewWidth, viewHeight);
		g.drawImage(backgroundImage2, screenWidth, screenHeight, Graphics.BOTTOM|Graphics.RIGHT);

		String title = "ABOUT";
        int aboutY = 3;
		drawWrappedText(g, title, clipX + ((viewWidth - measureTextWidth(title, (byte) 1)) >> 1), clipY + 3 + 15, 0, (byte) 1);
		// Text lines start 30 px below the first baseline at 3, so at y = 33, and each line adds
		// 15 px.
		aboutY += 30;
		for (int i=0;i<aboutLines.length;i++) {
			int dx = 5;
			// the copyright sign goes in front of the two copyright lines of the first page
			if (aboutPage == 0 && i == 2 || aboutPage == 0 && i == 6) {
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(0xffff4f);
				g.drawString("\u00A9", 5, aboutY+1, Graphics.BOTTOM|Graphics.LEFT);
				// The line's text is shifted 10 px right to make room for the sign.
				dx += 10;
			}
			drawWrappedText(g, aboutLines[i], dx, aboutY, 0, (byte) 1);
			aboutY += 15;
		}
		title = "Done";
		drawWrappedText(g, title, screenWidth - measureTextWidth(title, (byte) 1) - 1, screenHeight -1 , 0, (byte) 1);
		// "More" appears only while a later page exists, on pages 0 to 2.
		if (aboutPage < 3) {
			title = "More";
			drawWrappedText(g, title, 1, screenHeight -1 , 0, (byte) 1);
		}
	}

	private void resetCounters()
	{
		currentTick = 0;
		moveTick = 0;
		animationPhase = 0;
		baseTick = 0; 
		lastTick = 0;
		breathTimer = 0;
		bulletTick = 0; 
		// The per-player arrays are cleared only once they exist. playerRanks and endTimes must
		// then hold at least playerCount entries.
		if (lastFrameTick != null) {
			for (int i = 0; i < playerCount; i++) {
				lastFrameTick[i] = 0;
				playerRanks[i] = 0;
				endTimes[i] = 0;
			}
		}
		
		// antTargets, broomTicks and animTick must be allocated before this is called.
		for (int i = 0; i < antTargets.length; i++) {
			antTargets[i] = 0;
		}
		for (int i = 0; i < broomTicks.length; i++) {
			broomTicks[i] = 0;
		}
		for (int i = 0; i < animTick.length; i++) {
			animTick[i] = 0;
		}
	}

    private Image loadImage(String fileName)
    {
        try
        {
        	Image img;
            img = Image.createImage(fileName);
            return img;
        }
        catch (IOException e)
        {
			errOutMsg_ = "loadImage | " + sceneId + " | " + fileName;
       		playSound((byte) 100, sceneId);
            String ex = "Can't load image: " + fileName;
    		System.out.println(ex);
            // The checked IOException becomes an unchecked exception, so callers need no try
            // block; the name is logged first.
            throw new IllegalArgumentException(ex);
        }
    }

	private static void dumpArray(int[] ar, String name, boolean hex) {
		System.out.println(name);
		System.out.println("{");
		for (int i=0;i<ar.length;i++) {
			// Prints eight values per line, breaking before index 8, 16 and so on.
			if (i%8 == 0 && i != 0) System.out.println();
			if (hex) {
				System.out.print(Integer.toHexString(ar[i]));
			} else {
				System.out.print(ar[i]);
			}
			if (i < ar.length - 1) System.out.print(",");
		}
		System.out.println("}\n");
	}
	
	/**
	 * Keeps bits 12 to 15 in place; 0x1A37 gives 0x1000.
	 */
	private static int maskHighNibble(int val) { return (val & 0xf000); }
	private static int maskMidNibble(int val) { return (val & 0x0f00); }
	/**
	 * Example: 0x1A37 gives 0x0A, that is 10; getLowByte of the same value gives 0x37, that is 55.
	 */
	private static byte getMidNibble(int val) { return (byte)((val & 0x0f00) >> 8); }
	private static int getLowByte(int val) { return (val & 0xff); }
    private void exitGame()
    {
    	// Only exitMode 0 ends the application; any other mode just turns the HUD back on.
    	if (exitMode == 0) {
            try
            {
                midlet.destroyApp( true );
                ((MIDlet)midlet).notifyDestroyed();
            }
            catch (MIDletStateChangeException mide)
            {
				System.out.println("Can't Exit properly: " + mide);
            }
    	}
    	else hideHud = false;
    }

	private void advanceStateA()
	{
		if (dialogChoiceCount == 0) {
			endTurn();
		} else if (dialogChoiceCount == 6) {
			// A choice of 6 adds one broom. Every parallel broom array grows by one so that they
			// keep the same length, and the new one starts in state 14.
			int broomCount = animIndex.length;
			broomCount++;
			animIndex = resizeArray(animIndex, broomCount);
			animIndex[broomCount - 1] = 0;
			broomPrevStates = resizeArray(broomPrevStates, broomCount);
			broomStates = resizeArray(broomStates, broomCount);
			broomStates[broomCount - 1] = 14;
			broomFrames = resizeArray(broomFrames, broomCount);
			broomTicks = resizeArray(broomTicks, broomCount);
			// bonusTable for the current map must hold at least broomCount entries, or this
			// throws.
			int bx = bonusTable[mapIndex][broomCount - 1][0];
			int idx = findBodyIndex(bx);
			// The new broom's body entry is tagged with bit 16384 plus its 1-based count; for a
			// third broom that is 16384|3 = 16387.
			bodyTargets[idx][2] = 16384|broomCount;
			initBroom(broomCount);
			dialogChoiceCount = 0;
			endTurn();
		} else {
			if (!isCapped) applyChoice(dialogChoiceCount);
			if (bobOffsets[bobPhase[currentEntity]] == 0) advanceTurn();
		}
	}
	
	private void advanceStateB()
	{
		if (countdown == 0) {
			endTurn();
		} else if (countdown == 6) {
			int broomCount = animIndex.length;
			broomCount++;
			animIndex = resizeArray(animIndex, broomCount);
			animIndex[broomCount - 1] = 0;
			broomPrevStates = resizeArray(broomPrevStates, broomCount);
			broomStates = resizeArray(broomStates, broomCount);
			broomStates[broomCount - 1] = 14;
			broomFrames = resizeArray(broomFrames, broomCount);
			broomTicks = resizeArray(broomTicks, broomCount);
			int bx = bonusTable[mapIndex][broomCount - 1][0];
			int idx = findBodyIndex(bx);
			bodyTargets[idx][2] = 16384|broomCount;
			initBroom(broomCount);
			countdown = 0;
			endTurn();
		} else {
			if (!isCapped) applyChoice(countdown);
			if (bobOffsets[bobPhase[currentEntity]] == 0) advanceTurn();
		}
	}

	private static boolean recordStoreExists(String storeName)
	{
		// Record store names are limited to 32 characters, so a longer name cannot exist.
		if (storeName.length() > 32) return false;
		
		boolean ret = true;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, false);
		} catch (RecordStoreNotFoundException rsnfe) {
			ret = false;
			System.out.println("method recordStoreExist( ) -> " + rsnfe);
		} catch (Exception err) {
			// any other failure still counts as existing
		} finally {
			try {
				// recordStore is still null when opening failed; the empty catch absorbs that
				// case.
				recordStore.closeRecordStore();
			} catch (Exception e) {}
		}
		System.out.println("recordStoreExist( ) " + ret);
		return ret; 
	}
	
	private static void deleteConfiguration2()
	{
		try {
			RecordStore.deleteRecordStore("BewitchedConfig1");
		} catch (Exception err) {
			System.out.println("method deleteConfiguration( ) -> " + err);
		}
	}

	private void loadConfiguration2()
	{
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			recordStore = RecordStore.openRecordStore("BewitchedConfig1", false);
			System.out.print("-- loading Sound setting ");
			
			bais = new ByteArrayInputStream(recordStore.getRecord(1));
			dis = new DataInputStream(bais);
			// On any read failure these fields keep whatever values they had before.
			soundPosition = 					dis.readInt();
			soundEnabled =						dis.readBoolean();
			firstRun =							dis.readBoolean();
			System.out.println( "[ OK ] = "+ soundPosition );
		} catch (Exception ex) {
			System.out.println("[ FAIL ]");
			System.out.println("method loadConfiguration( ) -> " + ex);
		} finally {
			try {
				if (bais != null)
					bais.close();
				if (dis != null)
					dis.close();
				if(recordStore != null)
					recordStore.closeRecordStore();
			}
			catch(Exception ex) {}
		}
	}

	private void saveConfiguration2()
	{
		// The store is dropped first so the single record is added as id 1, the id
		// loadConfiguration2 reads.
		deleteConfiguration2();
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			recordStore = RecordStore.openRecordStore("BewitchedConfig1", true);
			System.out.print("-- saving Sound setting ");

			baos.reset();

			// Record layout: int, boolean, boolean, which is 4 + 1 + 1 = 6 bytes.
			// loadConfiguration2 reads it in the same order.
			dos.writeInt(soundPosition);
			dos.writeBoolean(soundEnabled);
			dos.writeBoolean(firstRun);
			dos.flush();

			byte[] data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			System.out.println("[ OK ]");
		} catch(Exception ex) {
			System.out.println("[ FAIL ]");
			System.out.println("method saveConfiguration( ) -> " + ex);
		} finally {
			try {
				dos.close();
				if(recordStore != null)
					recordStore.closeRecordStore();
			}
			catch(Exception ex) {}
		}
	}
	
	private void deleteSaveGame2()
	{
		try {
			RecordStore.deleteRecordStore("BewitchedSaveGame1");
		} catch (Exception err) {
			System.out.println("method deleteSaveGame( ) -> " + err);
		}
		
		hasItems = false;
		endFlag = false;
	}

	
	private void loadSaveGame2()
	{
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			// The reader takes records 1 to 4 in the order saveGame2 adds them. A new store hands
			// out ids from 1, so the map, dice, question and player sections must keep that order.
			recordStore = RecordStore.openRecordStore("BewitchedSaveGame1", false);
			System.out.print("-- loading Map ");
			bais = new ByteArrayInputStream(recordStore.getRecord(1));
			dis = new DataInputStream(bais);

			mapIndex =							dis.readInt();
			loadMapPoints(mapIndex);
			
			bodyTargets = new int[bodyPoints.length][];
			for (int i=0;i<bodyTargets.length;i++) {
				bodyTargets[i] = new int[bodyPoints[i].length];
				System.arraycopy(bodyPoints[i], 0, bodyTargets[i], 0, bodyTargets[i].length);
				// Only entries whose template value in bodyPoints is not -1 get a stored int,
				// matching saveGame2, which skips entries whose current value is -1. An entry that
				// starts as -1 must therefore stay -1 in play, or every later field shifts.
				if (bodyTargets[i][2] != -1) {
					bodyTargets[i][2] = 					dis.readInt();
				}
			}
			animSlots = new int[dis.readInt()];
			for (int i=0;i<animSlots.length;i++) {
				animSlots[i] = 						dis.readInt();
			}
			antCount=								 dis.readInt();
			animIndex = new int[dis.readInt()];
			for (int i=0;i<animIndex.length;i++) {
				animIndex[i] = 						dis.readInt();
			}
			allocateBroomArrays();
			// No length precedes these two arrays in the record, so they must be rebuilt here at
			// the same length they had when saved.
			for (int i=0;i<broomPrevStates.length;i++) {
				broomPrevStates[i] =						dis.readInt();
			}
			for (int i=0;i<broomStates.length;i++) {
				broomStates[i] =							dis.readInt();
			}
			
			System.out.println( "[ OK ]" );

			System.out.print("-- loading Dice ");
			bais = new ByteArrayInputStream(recordStore.getRecord(2));
			dis = new DataInputStream(bais);

			bonusKind  =				dis.readInt();
			diceSides =					dis.readInt();
			diceQueue = new int[dis.readInt()];
			for (int i=0;i<diceQueue.length;i++) {
				diceQueue[i] =					dis.readInt();
			}
			
			System.out.println( "[ OK ]" );
			
			System.out.print("-- loading Question ");
			bais = new ByteArrayInputStream(recordStore.getRecord(3));
			dis = new DataInputStream(bais);
			// The cell grid may be ragged: each row is stored with its own length before its
			// values.
			cellLocked = new boolean[dis.readInt()][];
			for (int i=0;i<cellLocked.length;i++) {
				cellLocked[i] = new boolean[dis.readInt()];
				for (int j=0;j<cellLocked[i].length;j++) {
					cellLocked[i][j] = 					dis.readBoolean();
				}
			}
			System.out.println( "[ OK ]" );

			System.out.print("-- loading Player ");
			bais = new ByteArrayInputStream(recordStore.getRecord(4));
			dis = new DataInputStream(bais);

			currentEntity =					dis.readInt();
			playerCount =						dis.readInt();
			initRoundArrays();
			// Each player costs twelve ints and one boolean, in exactly the order saveGame2 writes
			// them; adding a field means changing both methods.
			for (int i=0;i<playerCount;i++) {
				playerPositionsX[i] =			dis.readInt();
				failCounts[i] =				dis.readInt();
				scores[i] =					dis.readInt();
				playerSpells[i] =				dis.readInt();
				playerLives[i] =			dis.readInt();
				entityKind[i] =				dis.readInt();
				entitySubStates[i] =		dis.readInt();
				ceilingTiles[i] =			dis.readInt();
				targetX2[i] =				dis.readInt();
				targetY[i] =				dis.readInt();
				facingLeft[i] =				dis.readBoolean();
				moveDirection[i] =			dis.readInt();
				bodyWidths[i] =				dis.readInt();
			}

			System.out.println( "[ OK ]" );
		} catch (final Exception ex) {
			System.out.println("[ FAIL ]");
			System.out.println("method loadSaveGame( ) -> " + ex);
		} finally {
			try {
				if (bais != null)
					bais.close();
				if (dis != null)
					dis.close();
				if(recordStore != null)
					recordStore.closeRecordStore();
			}
			catch(Exception ex) {}
		}
		// a saved game is removed once it has been loaded
		deleteSaveGame2();
	}

	/**
	 * Writes four records: map, dice, question cells and players. The record layout is shared with
	 * loadSaveGame2.
	 */
	private void saveGame2()
	{
		// Without a previous save, records are added to whatever the store already holds.
		if (hasItems) deleteSaveGame2();
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			recordStore = RecordStore.openRecordStore("BewitchedSaveGame1",  true);
			System.out.print("-- saving Map ");
			baos.reset();
			dos.writeInt(mapIndex);
			for (int i=0;i<bodyTargets.length;i++) {
				if (bodyTargets[i][2] == -1) continue;
				dos.writeInt(bodyTargets[i][2]);
			}
			dos.writeInt(animSlots.length);
			for (int i=0;i<animSlots.length;i++) {
				dos.writeInt(animSlots[i]);
			}
			dos.writeInt(antCount);
			
			dos.writeInt(animIndex.length);
			for (int i=0;i<animIndex.length;i++) {
				dos.writeInt(animIndex[i]);
			}
			for (int i=0;i<broomPrevStates.length;i++) {
				dos.writeInt(broomPrevStates[i]);
			}
			for (int i=0;i<broomStates.length;i++) {
				dos.writeInt(broomStates[i]);
			}
			dos.flush();
			byte[] data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			System.out.println( "[ OK ]" );

			System.out.print("-- saving Dice ");
			baos.reset();
			dos.writeInt(bonusKind);
			dos.writeInt(diceSides);
			dos.writeInt(diceQueue.length);
			for (int i=0;i<diceQueue.length;i++) {
				dos.writeInt(diceQueue[i]);
			}
			dos.flush();
			data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			System.out.println( "[ OK ]" );

			System.out.print("-- saving Question ");
			baos.reset();
			dos.writeInt(cellLocked.length);
			for (int i=0;i<cellLocked.length;i++) {
				dos.writeInt(cellLocked[i].length);
				for (int j=0;j<cellLocked[i].length;j++) {
					dos.writeBoolean(cellLocked[i][j]);
				}
			}
			dos.flush();
			data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			System.out.println( "[ OK ]" );

			System.out.print("-- saving Player ");
			baos.reset();
			dos.writeInt(currentEntity);
			dos.writeInt(playerCount);
			for (int i=0;i<playerCount;i++) {
				dos.writeInt(playerPositionsX[i]);
				dos.writeInt(failCounts[i]);
				dos.writeInt(scores[i]);
				dos.writeInt(playerSpells[i]);
				dos.writeInt(playerLives[i]);
				dos.writeInt(entityKind[i]);
				dos.writeInt(entitySubStates[i]);
				dos.writeInt(ceilingTiles[i]);
				dos.writeInt(targetX2[i]);
				dos.writeInt(targetY[i]);
				dos.writeBoolean(facingLeft[i]);
				dos.writeInt(moveDirection[i]);
				dos.writeInt(bodyWidths[i]);
			}
			dos.flush();
			data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			System.out.println( "[ OK ]" );
		} catch (final Exception ex) {
			System.out.println("[ FAIL ]");
			System.out.println("method saveGame( ) -> " + ex);
		} finally {
			try {
				dos.close();
				if(recordStore != null)
					recordStore.closeRecordStore();
			}
			catch(Exception ex) {}
		}
		// After this, hasItems makes the next save delete the store first, so the records again
		// get ids 1 to 4.
		hasItems = true;
		endFlag = true;
	}

	public final void processPendingSaves()
	{
		if (helpShown) {
			helpShown = false;
		}
		// Entity kinds are all set to 1 before saveGame2 runs, so the saved game holds that value.
		if (finished) {
			for (int i=0;i<playerCount;i++) entityKind[i] = 1;
		}
		// Settings are saved only while isAnimating is set, and the game only when finished is
		// set.
		if (isAnimating) saveConfiguration2();
		if (finished) saveGame2();
	}
}
