/*
 * Runs the rules of a timed shooting round. It parses packed game data into shared static tables,
 * spawns objects from a spawn table on a one-second timer, turns pointer hits into stage changes
 * and score, and keeps highscores both in a local record and on a server. loadResources must run
 * before any spawn, because spawnObject, setStage and onPointer all index gameCanvas.frameData and
 * GameScreen.imageSizes. Live objects are 13-int records in the placed Vector, which spawnObject
 * keeps ordered by descending group; dropping one through removeObject also frees its slot row.
 * The highscore code reads and writes the first seven entries of the ten-entry arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements ResourceIndex, ObjectKinds
{
	public static final int MAX_ENTRIES = 10;
	public static final int HIGHLIGHT_COUNT = 5;
	
	public static final String OPTIONS_RECORD = "mhi_options";
	public static final String HIGHSCORES_RECORD = "mhi_highscores";
	public static final String INPUT_FIELDS_RECORD = "mhi_input_fields";

	public static GameScreen gameCanvas;
	
	public static Random random = new Random();
	
	/**
	 * Rows of eight words. Column 0 is one of three things: a positive roll threshold, a negative
	 * spawn second, or -100 for a slot row. Column 1 is the kind and column 2 the value copied
	 * into record field 4. Column 3 is the placement mode, or the free flag for a slot row.
	 * Columns 4 and 5 are a base position in pixels, and columns 6 and 7 are random spans.
	 */
	public static int[][] spawnTable;
	public static int secondsLeft, score, shotsLeft;
	public static String timeText;
	public static int frameCounter;
	public static String message = "";
	public static long lastTimerCheck;
	
	public static boolean newHighscore, topScore;
	/**
	 * Each record is 13 ints: kind, group, x and y in eighths of a pixel, set kind, x speed, y
	 * speed, stage, a counter that setStage zeroes, value 2 of the current frame, the last bonus
	 * and its counter, and the slot row or -1.
	 */
	public static Vector placed;
	public static final int SLOT_GROUP_SIZE = 5;
	public static final byte SLOT_TAKEN = 0, SLOT_FREE = 1, SPAWN_DONE = 3;
	
	public static String playerName = "";

	public static int highscoreRank, pendingRank;
	/**
	 * Kept in descending order, since updateHighscores inserts above the first lower score.
	 */
	public static int[] highscoreScores = new int[] { 300, 275, 250, 225, 200, 150, 100, 50, 25, 10 };
	public static String[] highscoreNames = new String[] { "Ace", "Blaze", "Comet", "Dash", "Echo", "Flash", "Gizmo", "Hawk", "Ivy", "Jinx" };
	
	public static int serverStatus;
	public static int[] remoteScores = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static String[] remoteNames = new String[] { " ", " ", " ", " ", " ", " ", " ", " ", " ", " ",  };
	public static String serverUrl;
	public static long highscoreToken;
	
	public static HighscoreConnection connection;
	
	public static void spawnFirst()
	{
		placed = new Vector();
		spawnObject(spawnTable[0]);
	}
	
	public static void loadResources()
	{
		GameScreen.loadResources(RESOURCES_GAME);
		
		byte[] buffer = GameScreen.getResourceBytes(RESOURCES_GAME, DATA_OFFSETS);
		
		// Each entry is a big-endian 16-bit word whose high byte is sign-extended, and words pair
		// up as width and height. Bytes 0,16,0,8 would give image 0 a size of 16 by 8. The data
		// length must be a multiple of four bytes, or the loop indexes past the last pair.
		int count = buffer.length >> 1;
		GameScreen.imageSizes = new int[count / 2][2];
		for (int i = 0; i < count; i++)
		{
			int word = (buffer[i << 1] << 8) | (buffer[(i << 1) + 1] & 0xff);
			GameScreen.imageSizes[i / 2][i % 2] = word;
		}
		
		buffer = GameScreen.getResourceBytes(RESOURCES_GAME, DATA_SPAWN);
		
		count = buffer.length >> 1;
		// Eight words make one spawn row, so this data must be a multiple of sixteen bytes for the
		// loop to stay inside the table.
		spawnTable = new int[count / 8][8];
		for (int i = 0; i < count; i++)
		{
			int word = (buffer[i << 1] << 8) | (buffer[(i << 1) + 1] & 0xff);
			spawnTable[i / 8][i % 8] = word;
		}
		
		buffer = GameScreen.getResourceBytes(RESOURCES_GAME, DATA_OBJECTS);
		
		int bufferPos = 0;
		// 74 kinds are read in order, each as a frame count byte followed by its frames. A frame's
		// first byte gives how many values it has beyond the fixed eleven, and that byte is stored
		// as value 0. A first byte of 2 therefore yields 13 values, each copied with sign
		// extension.
		gameCanvas.frameData = new int[74][][];
		for (int i = 0; i < 74; i++)
		{
			int frameCount = buffer[bufferPos++];
			gameCanvas.frameData[i] = new int[frameCount][];
			for (int j = 0; j < frameCount; j++)
			{
				int dataSize = 11 + buffer[bufferPos];				
				gameCanvas.frameData[i][j] = new int[dataSize];
				for (int k = 0; k < dataSize; k++)
					gameCanvas.frameData[i][j][k] = buffer[bufferPos++];
			}
		}
		
		// All three tables now live in int arrays, so the raw resource is released.
		GameScreen.unloadResources(RESOURCES_GAME);
	}
	
	public static void resetGame()
	{
		placed = new Vector();
		score = 0;
		shotsLeft = 10;
		secondsLeft = 90;
		timeText = "1:30";
		lastTimerCheck = System.currentTimeMillis();
		// Reseeding with the start time gives each round a different roll sequence, and spawnTimed
		// then places the rows timed for second 90.
		random = new Random(lastTimerCheck);
		spawnTimed();
	}
	
	public static void tick()
	{
		// count down once per second
		long time = System.currentTimeMillis();
		// At most one second is counted per call, because lastTimerCheck jumps to the current
		// time. A three-second stall still costs only one second.
		if (time - lastTimerCheck >= 1000)
		{
			lastTimerCheck = time;
			secondsLeft--;
			if (secondsLeft < 0)
			{
				gameCanvas.vibrate();
				// Going past zero switches state, but the rest of this step still runs.
				gameCanvas.setState(12);
			}
			
			// Formats times up to 1:59. For 75 seconds the parts are 1 and 15, giving 1:15; for 9
			// seconds the result is 0:09.
			String timeMinutes = (secondsLeft >= 60) ? "1" : "0";
			int seconds = secondsLeft % 60;
			String timeSeconds = (seconds < 10) ? "0" + seconds : "" + seconds;
			timeText = timeMinutes + ":" + timeSeconds;
			spawnDue();
			spawnTimed();			
		}
	}
	
	public static void updateHighscores()
	{
		highscoreRank = -1;
		// Finds the first of the seven entries that score strictly beats, so a tie does not place.
		// A score of 260 against 300, 275, 250 gets rank 2. Entries 2 to 5 then shift down one
		// place and entry 6 falls off.
		for (int i = 0; i < 7; i++)
		{
			if (score > highscoreScores[i])
			{
				highscoreRank = i;
				
				int count = 7 - i - 1;
				System.arraycopy(highscoreNames, i, highscoreNames, i + 1, count);
				System.arraycopy(highscoreScores, i, highscoreScores, i + 1, count);
				break;
			}
		}
		
		if (highscoreRank >= 0)
		{
			highscoreNames[highscoreRank] = " ";
			highscoreScores[highscoreRank] = score;
		}
		
		newHighscore = (highscoreRank >= 0);
		topScore = (highscoreRank == 0);
	}
	
	public static void spawnDue()
	{
		// Rolls 0 to 99 against the thresholds in column 0. With rows of 20 and 60, a roll of 35
		// picks the second row. Negative timed rows and slot rows never match, and a roll above
		// every threshold spawns nothing.
		int roll = randomInRange(0, 99), row;
		int[] table = null;
		
		for (row = 0; row < spawnTable.length; row++)
		{
			table = spawnTable[row];
			if (roll <= table[0])
				break;
		}
		
		if (row >= spawnTable.length)
			return;
		
		// Live objects are capped at 79.
		if (placed.size() < 79)
			spawnObject(table);		
	}
	
	public static void spawnTimed()
	{
		// Timed rows must lead the table, because the scan stops at the first positive column 0. A
		// row with -85 spawns when 85 seconds remain. A row whose column 1 is below zero is passed
		// over.
		for (int i = 0; i < spawnTable.length; i++)
		{
			int second = spawnTable[i][0];
			if (second > 0)
				break;
			
			if (-second == secondsLeft)
			{
				int[] table = spawnTable[i];
				if (table[1] >= 0)
					spawnObject(table);
			}
		}
	}
	
	/**
	 * Column 3 selects placement: 0 uses the base position plus random spans, 1 adds the group's
	 * layer offset to x, and 2 takes the position from a free slot row. Any other value places
	 * the object at 0,0.
	 */
	public static void spawnObject(int[] row)
	{
		// The group is taken from value 1 of the kind's first frame, so every instance of a kind
		// shares one group.
		int kind = row[1], group = gameCanvas.frameData[kind][0][1];
		int x = 0, y = 0;
		
		int xSpan = row[6], ySpan = row[7], setKind = row[2], setIndex = -1;
		
		switch (row[3])
		{
		case 0:
			// A span adds an offset from 0 to span minus 1; a span of 0 adds nothing.
			x = row[4] + ((xSpan > 0) ? randomInRange(0, xSpan - 1) : 0);
			y = row[5] + ((ySpan > 0) ? randomInRange(0, ySpan - 1) : 0);
			break;
		case 1:
			// Layer offsets are kept in eighths, so the shift turns them into whole units.
			x = row[4] + (gameCanvas.layerOffsets[group] >> 3);
			y = row[5] + ((ySpan > 0) ? randomInRange(0, ySpan - 1) : 0);
			break;
		case 2:
			// A kind's slot rows are a run of five starting at the first -100 row with that kind.
			// Starting at a random offset spreads their use: with the run at row 10 and offset 2,
			// rows 12, 13, 14, 10 and 11 are tried. The scan ends at any row whose column 0 is -90
			// or above.
			int offset = randomInRange(0, SLOT_GROUP_SIZE - 1);
			boolean found = false;
			for (int i = 0; i < spawnTable.length; i++)
			{
				int[] table = spawnTable[i];
				if (table[0] == -100)
				{
					if (table[1] == kind)
					{
						for (int j = i; j < i + SLOT_GROUP_SIZE; j++)
						{
							int index = i + (offset + j) % SLOT_GROUP_SIZE;
							table = spawnTable[index];
							// A slot is free while column 3 is SLOT_FREE. Taking it marks it
							// SLOT_TAKEN until removeObject frees it again.
							if (table[3] == SLOT_FREE)
							{
								setIndex = index;
								x = table[4];
								y = table[5];
								table[3] = SLOT_TAKEN;
								found = true;
								break;
							}
						}
						// Only the first matching run is searched, whether or not it had a free
						// slot.
						break;
					}
				}
				else if (table[0] >= -90)
					break;
			}
			
			// When every slot in the run is taken, nothing is spawned.
			if (!found)
				return;
		}
		
		int[] data = new int[13];
		data[0] = kind;
		data[1] = group;
		data[11] = -1;
		data[10] = -1;
		// Positions are stored in eighths of a pixel, so pixel 10 becomes 80.
		data[2] = x << 3;
		data[3] = y << 3;
		data[4] = setKind;
		data[12] = (setIndex >= 0) ? setIndex : -1;
		
		int index = placed.size();
		// The record goes before the first record of a lower group. It also goes before a record
		// of the same group with greater y whose kind is OBJECT_PLATFORM_THIN_A or above. This
		// keeps groups in descending order: a group 2 record among records of groups 3, 2, 1 lands
		// at index 2.
		for (int i = 0; i < placed.size(); i++)
		{
			int[] current = (int[]) placed.elementAt(i);
			if ((current[1] < group) || (current[1] == group && current[3] > data[3] && current[0] >= OBJECT_PLATFORM_THIN_A))
			{
				index = i;
				break;
			}
		}
		
		placed.insertElementAt(data, index);
		// Stage 0 is set with force, so a fresh speed is always drawn. The new record's stage
		// field is still 0, so the old frame that setStage reads is frame 0.
		setStage(data, 0, true);
	}
	
	/**
	 * Returns the object's slot row to SLOT_FREE so placement mode 2 can reuse it.
	 */
	public static void removeObject(int index)
	{
		// The slot is read before the record is removed, so the index must still be valid here.
		int setIndex = ((int[]) placed.elementAt(index))[12];
		if (setIndex >= 0)
			spawnTable[setIndex][3] = SLOT_FREE;
		
		placed.removeElementAt(index);
	}
	
	public static int[] findObject(int kind, int setIndex)
	{
		int[] found = null;
		// Scans every record and keeps the last match. -1 matches any value in either field, and
		// null is returned when nothing matches.
		for (int i = 0; i < placed.size(); i++)
		{
			int[] data = (int[]) placed.elementAt(i);
			if ((kind == -1 || kind == data[0]) && (setIndex == -1 || setIndex == data[12]))
				found = data;
		}
		
		return found;
	}
	
	public static void setStage(int[] data, int stage, boolean force)
	{		
		int kind = data[0];
		int[] frame = gameCanvas.frameData[kind][stage];
		
		// The previous stage is read before data[7] is overwritten.
		int[] oldFrame = gameCanvas.frameData[kind][data[7]];
		int speedX = frame[4], oldSpeedX = oldFrame[4];
		int speedY = frame[5], span = frame[6], oldSpan = oldFrame[6];
		
		data[7] = stage;
		data[8] = 0;
		data[9] = frame[2];
		// The current x speed is kept across a stage change unless force is set or the x speed or
		// span differs. The span adds random.nextInt() % span, which can be negative, so a span of
		// 4 adds -3 to 3.
		if (force || speedX != oldSpeedX || span != oldSpan)
		{
			data[5] = speedX;
			if (span != 0)
				data[5] += random.nextInt() % span;
		}
		data[6] = speedY;
	}
	
	public static boolean handleAction(int[] data, int action)
	{
		// Returns false only when the record is sent to stage 7 or 16 instead of going on (actions
		// 3, 6 and 7); every other path returns true.
		switch (action)
		{
		case 0:
			int[] leftPlug = findObject(LEFT_PLUG_OUT, -1);
			setStage(leftPlug, 1, false);
			
			applyScoreBonus(leftPlug);
			gameCanvas.hintText = GameScreen.getString(STRID_LEFT_PLUG_OUT);
			break;
		case 1:
			int[] rightPlug = findObject(RIGHT_PLUG_OUT, -1);
			setStage(rightPlug, 1, false);
			
			applyScoreBonus(rightPlug);
			gameCanvas.hintText = GameScreen.getString(STRID_LEFT_PLUG_OUT);
			break;
		case 2:
			int[] beam = findObject(ZAP_BEAM_OBJECT, -1);
			setStage(beam, 1, false);
			
			applyScoreBonus(beam);
			gameCanvas.hintText = GameScreen.getString(STRID_ZAP_BEAM_OBJECT);
			
			break;
		case 3:
			// Once the energy object has reached stage 4, this record goes to stage 7.
			if (findObject(ENERGY_OBJECT, -1)[7] >= 4)
			{
				setStage(data, 7, false);
				return false;
			}
			break;
		case 4:
			int[] energy = findObject(ENERGY_OBJECT, -1);
			// Advances the energy object by one stage, and the hint text is set when it reaches 4.
			setStage(energy, energy[7] + 1, false);
			
			applyScoreBonus(energy);
			if (energy[7] == 4)
				gameCanvas.hintText = GameScreen.getString(STRID_ENERGY_OBJECT);
			
			break;
		case 5:
			applyScoreBonus(data);
			break;
		case 6:
			// The partner is the record whose slot row is five rows before this record's own.
			int[] partner = findObject(-1, data[12] - 5);
			if (partner != null)
			{
				setStage(partner, 12, false);
				applyScoreBonus(partner);
			}
			else
			{
				setStage(data, 16, false);
				return false;
			}
			break;
		case 7:
			if ((findObject(-1, data[12] - 5) == null))
			{
				setStage(data, 16, false);
				return false;
			}
			break;
		case 8:
			int stepGroup = data[1];
			int stairLayout = gameCanvas.frameData[data[0]][data[7]][3];
			int stepIndex = data[4];
			// Widths and heights are converted to eighths to match positions. xMove shifts the
			// search window by three half-widths per step index away from 1. For a 16-pixel image,
			// xStep is 64: index 0 moves the window 192 right, index 1 leaves it in place, and
			// index 2 moves it 192 left.
			int currentWidth = GameScreen.imageSizes[stairLayout][0] << 3;
			int xStep = (currentWidth >> 1);
			int xMove = (xStep * 3) * (1 - stepIndex);
			int currentHeight = GameScreen.imageSizes[stairLayout][1] << 3;
			int currentX = data[2], currentY = data[3];
			for (int i = 0; i < placed.size(); i++)
			{
				int[] other = (int[]) placed.elementAt(i);
				int otherX = other[2], otherY = other[3];
				int otherKind = other[0], otherGroup = other[1];
				// Only the first match in the same group changes stage. Because records are
				// ordered by descending group, reaching a lower group ends the search.
				if (otherGroup == stepGroup && (otherKind == OBJECT_STAIR_STEP || otherKind == STAIRCASE_MOVER_ANIMATION) && otherX >= (currentX - currentWidth + xMove) && otherX <= (currentX - xStep + xMove) && otherY >= (currentY - currentHeight) && otherY <= (currentY + currentHeight))
				{
					setStage(other, 2, false);
					break;
				}
				else if (otherGroup < stepGroup)
					break;
			}
			break;
		}
		
		return true;
	}
	
	public static boolean onPointer(int px, int py)
	{
		if (shotsLeft > 0)
		{
			// Grows each box by 2 pixels on every side. Scanning from the end tests records in
			// reverse list order and stops at the first hit whose frame names a next stage in
			// value 8. A hit whose value 8 is negative is passed over.
			int inflation = 2 << 1;
			for (int i = placed.size() - 1; i >= 0; i--)
			{
				int[] data = (int[]) placed.elementAt(i);
				int group = data[1];
				if (group >= 0)
				{
					// The group's layer offset is removed before converting from eighths to
					// pixels; negative groups are never tested.
					int x = (data[2] - gameCanvas.layerOffsets[group]) >> 3;
					int y = data[3] >> 3;
					int kind = data[0];
					// Width and height come from the image named by value 3 of the current frame.
					// An object at x 80 eighths with a layer offset of 16 sits at pixel 8; if it
					// is 10 wide, the grown box covers pixels 6 to 19.
					int w = GameScreen.imageSizes[gameCanvas.frameData[kind][data[7]][3]][0];
					int h = GameScreen.imageSizes[gameCanvas.frameData[kind][data[7]][3]][1];
					
					x -= inflation / 2;
					y -= inflation / 2;
					w += inflation;
					h += inflation;
					
					if (px >= x && px < x + w && py >= y && py < y + h)
					{
						int stage = gameCanvas.frameData[kind][data[7]][8];
						if (stage >= 0)
						{
							applyScoreBonus(data);
							setStage(data, stage, false);
							break;
						}
					}
				}
			}
			// A shot is spent whether or not anything was hit.
			shotsLeft--;
			return true;
		}
		
		return false;
	}
	
	public static void applyScoreBonus(int[] data)
	{
		int[] stage = gameCanvas.frameData[data[0]][data[7]];
		int bonus = stage[9];
		if (bonus != 0)
		{
			data[10] = bonus;
			// Record fields 10 and 11 take the bonus and 6. Score is floored at 0, so a score of 3
			// with a bonus of -5 becomes 0.
			data[11] = 6;			
			score = Math.max(0, score + bonus);
		}
	}
	
	public static void penalize()
	{
		shotsLeft = 10;
		// Refills the shots to 10 at a cost of 5 points, with the score floored at 0.
		score = Math.max(0, score - 5);
	}
	
	public Game()
	{
		// The application property Url, if set, replaces the built-in server address.
		serverUrl = getAppProperty("Url");
		if (serverUrl == null)
			serverUrl = "http://highscores.example/mhi";
	}
	
	public void startApp()
	{
		if (gameCanvas == null)
		{
			gameCanvas = new GameScreen(this);
		}
		
		// startApp also runs when the MIDlet resumes, so the thread is started only while it is
		// not alive.
		if (!gameCanvas.gameThread.isAlive())
			gameCanvas.gameThread.start();
		
		Display.getDisplay(this).setCurrent(gameCanvas);
	}
	
	public void pauseApp() {}
	
	public void destroyApp(boolean unconditional) {}
	
	public static void loadHighscores()
	{
		try
		{
			// With no stored record, the default names stay and a fresh random token is made. Any
			// read error is swallowed, which can leave entries read before it in place.
			byte[] buffer = GameScreen.readRecord(HIGHSCORES_RECORD);
			if (buffer == null)
			{
				highscoreToken = random.nextLong();
				return;
			}
			
			ByteArrayInputStream bi = new ByteArrayInputStream(buffer);
			DataInputStream di = new DataInputStream(bi);
			// The record holds seven pairs of UTF name and int score, then the long token;
			// saveHighscores must write the same layout.
			for (int i = 0; i < 7; i++)
			{
				highscoreNames[i] = di.readUTF();
				highscoreScores[i] = di.readInt();
			}
			
			highscoreToken = di.readLong();
			
			di.close();
			bi.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public static void saveHighscores()
	{
		try
		{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			for (int i = 0; i < 7; i++)
			{
				dos.writeUTF(highscoreNames[i]);
				dos.writeInt(highscoreScores[i]);
			}
			
			dos.writeLong(highscoreToken);
			GameScreen.writeRecord(HIGHSCORES_RECORD, bo.toByteArray());
			
			dos.close();
			bo.close();
		}
		catch (IOException e)
		{
			GameScreen.errorLog += e.toString() + "\n";
		}
	}
	
	public static void submitHighscore(boolean force)
	{
		try
		{
			connection = new HighscoreConnection();
			// The body is comma-separated: trimmed name, score, 1 or 0 for force, token, then 401.
			connection.openOutput().write((playerName.trim() + "," + score + "," + ((force) ? "1" : "0") + "," + highscoreToken + "," + 401).getBytes());
			connection.send(serverUrl + "/highscore.php/");
		}
		catch (IOException e)
		{
			gameCanvas.setState(16);
		}
	}
	
	public static final int randomInRange(int min, int max)
	{
		// Shifting right by 5 keeps the value above Integer.MIN_VALUE, so Math.abs never returns a
		// negative. randomInRange(0, 99) gives 0 to 99.
		return min + Math.abs(random.nextInt() >> 5) % (max - min + 1);
	}
	
	public static void parseServerReply()
	{
		int status = 0, nextState = 0, length = 0;
		String payload = null;
		
		// state 2 holds a received reply, state 3 a failed request
		if (connection.state == 2)
		{
			try
			{
				// A reply reads status;count;name;score;... and at most seven pairs are taken; the
				// last score may lack its trailing semicolon. For 0;2;Ann;120;Bob;90 the status is
				// 0, the next state is 17 and two remote entries are filled.
				String buffer = new String(connection.response);
				int position = buffer.indexOf(";");
				status = Integer.parseInt(buffer.substring(0, position));
				payload = buffer.substring(position + 1);
				serverStatus = 0;
				// The status is negated before the switch. Status 0 and any unlisted value lead to
				// state 17, -1 to -4 lead to state 16, and -5 leads to state 6. serverStatus keeps
				// the status except for 0 and -5.
				switch (-status)
				{
				case 0:
					nextState = 17;
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					serverStatus = status;
					nextState = 16;
					break;
				case 5:
					nextState = 6;
					break;
				default:
					serverStatus = status;
					nextState = 17;
					break;
				}
				
				int bufferPos = payload.indexOf(";");
				length = Integer.parseInt(payload.substring(0, bufferPos));
				for (int i = 0; i < Math.min(length, 7); i++)
				{
					payload = payload.substring(bufferPos + 1);
					bufferPos = payload.indexOf(";");
					
					remoteNames[i] = payload.substring(0, bufferPos);
					
					payload = payload.substring(bufferPos + 1);
					bufferPos = payload.indexOf(";");
					if (bufferPos < 0)
						bufferPos = payload.length();
					
					remoteScores[i] = Integer.parseInt(payload.substring(0, bufferPos));
				}
				
				gameCanvas.setState(nextState);
				// The connection state is reset only after a full parse. Any exception sets
				// serverStatus to -6 and moves to state 16.
				connection.state = 0;
			}
			catch (Exception e)
			{
				serverStatus = -6;
				gameCanvas.setState(16);
			}
		}
		else if (connection.state == 3)
		{
			// No reply: the status of an earlier one must not name this failure.
			serverStatus = 0;
			gameCanvas.setState(16);
		}
	}
}
