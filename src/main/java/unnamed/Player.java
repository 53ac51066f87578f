/*
 * Holds one participant's state: its Car slots, timing stamps, move count, score and a
 * capacity/remaining point budget. Each action method first checks that the slot index lies in
 * 0..slotCount-1 and applies the change to that Car. If a NetworkSession is attached, it then
 * writes a small payload with DataOutputStream and broadcasts it to the other peers as a Message
 * tagged with an action code. Some of these broadcasts also require CircuitGame.mode to be
 * non-zero. save and load write and read the same fields in the same fixed order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Player {

	/**
	 * Leaves slots[0] null: only the three-argument constructor, and load when the stored count
	 * differs, create Car objects.
	 */
	public Player(String name) {
		
		this.name = name;
		resetLimits();
	}
	
	public Player(String name, String theme, int tab) {
		
		this.name = name;
		// playerId must be set before setTheme, because every Car is built with it.
		this.playerId = tab;

		setTheme(theme);
		resetLimits();
	}

	/**
	 * All three branches set capacity to 2 and remaining equal to it. Reads RaceClient.instance,
	 * so that must already exist when a Player is constructed.
	 */
	public final void resetLimits() {
		
		if (RaceClient.instance.controlMode == 1)
		{
			capacity = 2;
			remaining = capacity;

			return;
		}

		if (RaceClient.instance.controlMode == 2)
		{
			capacity = 2;
			remaining = capacity;
			
			return;
		}

		capacity = 2;
		remaining = capacity;
	}

	public String name;

	public String theme = "Default";
	public int playerId = -1;
	public boolean active = false;
	public boolean moved = false;

	public int slotCount = 1;
	public Car[] slots = new Car[slotCount];
	public int selected = 0;

	public NetworkSession link = null;

	public int score = 0;

	public long lastStamp = 0;
	public long lastActionTime = 0;
	public long currentStamp = 0;

	public long totalDuration = 0;
	public boolean timing = false;
	public int moveCount = 0;

  /**
   * The initializer value 4 is replaced by resetLimits in both constructors, so a new Player
   * starts with 2.
   */
  public int capacity = 4;
  public int remaining = capacity;

	public final Car getSlot(int pIndex) {

		// Returns null for any index outside 0..slotCount-1.
		if ((pIndex >= 0) && (pIndex < slotCount))
		{
			return slots[pIndex];
		}

		return null;
	}

	/**
	 * Returns 2 when pSide is out of range; otherwise returns whatever the Car's update
	 * returns.
	 */
	public final int startSlot(long atTime, int pSide) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			// All three stamps take atTime, and timing and moved are set, only when the index is
			// valid.
			int result = slots[pSide].update(atTime);

			currentStamp = atTime;

			lastActionTime = atTime;
			lastStamp = atTime;

			timing = true;
			moved = true;

			return result;
		}

		return 2;
	}

	public final void setTime(long pStartStamp) {

		lastActionTime = pStartStamp;
		currentStamp = pStartStamp;
	}

	public final void stopSlot(long atTime, int pSide) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			slots[pSide].finishMove(atTime);

			// finishMove still runs when no timing is in progress. Only the duration is skipped in
			// that case.
			if (timing == false)
			{
				return;
			}

			// Adds the span since startSlot, so a start at 1000 and a stop at 1750 add 750.
			totalDuration += (atTime - lastStamp);
			timing = false;
		}
	}

	/**
	 * Returns false for a bad index or a failed write. On a failed write, processMove has already
	 * run but moveCount is not incremented and nothing is sent.
	 */
	public final boolean moveTo(int pSide, MoveOption result) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			slots[pSide].processMove(result);
			lastActionTime = System.currentTimeMillis();

			// Only this method, setValue, setFlag, rollAt and releaseSlot skip broadcasting when
			// CircuitGame.mode is 0. The other senders need only a link.
			if ((link != null) && (CircuitGame.mode != 0))
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					// This payload carries the target piece's ownId only, with no slot index.
					dos.writeInt(result.entry.ownId);
				}

				catch(Exception e)
				{
					Log.logOut("CPlayer::MoveTo() failed");

					return false;
				}

				Message message = new Message(playerId, 13, format);
				link.broadcastExceptSender(message);
			}

			moveCount++;
		}

		else
		{
			return false;
		}

		return true;
	}

	public final boolean setValue(int pSide, int pValue) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			slots[pSide].adjustFirstTotal(pValue);

			if ((link != null) && (CircuitGame.mode != 0))
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					dos.writeInt(pValue);
				}

				catch(Exception e)
				{
					Log.logOut("UB f");

					return false;
				}

				Message message = new Message(playerId, 21, format);
				link.broadcastExceptSender(message);
			}
		}

		else
		{
			return false;
		}

		return true;
	}

	public final boolean setFlag(int pSide, int pValue) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			// A rejected change returns false before anything is broadcast.
			if (slots[pSide].adjustSecondTotal(pValue) == false)
			{
				return false;
			}

			if ((link != null) && (CircuitGame.mode != 0))
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					dos.writeInt(pValue);
				}

				catch(Exception e)
				{
					Log.logOut("UC f");

					return false;
				}

				Message message = new Message(playerId, 44, format);
				link.broadcastExceptSender(message);
			}
		}

		else
		{
			return false;
		}

		return true;
	}

	public final void setSlotState(int pSide, int pState) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			slots[pSide].stage = pState;

			if (link != null)
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					// Sends the slot index followed by the new stage under code 28. setSlotSector
					// and setSlotLevel use the same layout with codes 48 and 30.
					dos.writeInt(pSide);
					dos.writeInt(pState);
				}

				catch(Exception e)
				{
					Log.logOut("SP f");

					return;
				}

				Message message = new Message(playerId, 28, format);
				link.broadcastExceptSender(message);
			}
		}
	}

	public final void setSlotSector(int pSide, int pState) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			slots[pSide].sectorId = pState;

			if (link != null)
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					dos.writeInt(pSide);
					dos.writeInt(pState);
				}

				catch(Exception e)
				{
					Log.logOut("SP f");

					return;
				}

				Message message = new Message(playerId, 48, format);
				link.broadcastExceptSender(message);
			}
		}
	}

	public final void setSlotLevel(int pSide, int pPitCount) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			slots[pSide].pitCount = pPitCount;

			if (link != null)
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					dos.writeInt(pSide);
					dos.writeInt(pPitCount);
				}

				catch(Exception e)
				{
					Log.logOut("SCR f");

					return;
				}

				Message message = new Message(playerId, 30, format);
				link.broadcastExceptSender(message);
			}
		}
	}

	public final int rollAt(int pSide, int pRoll) {

		int value = 0;

		if ((pSide >= 0) && (pSide < slotCount))
		{
			// The applied value comes from RollTables and is returned even if the broadcast write
			// fails. An out-of-range side returns 0 without touching any Car.
			value = RollTables.rollValue(pRoll);

			slots[pSide].moveTo(pRoll, value, true);
			lastActionTime = System.currentTimeMillis();

			if ((link != null) && (CircuitGame.mode != 0))
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					dos.writeInt(pRoll);
				}

				catch(Exception e)
				{
					Log.logOut("sG f");

					return value;
				}

				Message message = new Message(playerId, 29, format);
				link.broadcastExceptSender(message);
			}
		}

		return value;
	}

	public final void releaseSlot(int pSide, int pGear) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			// Clears the moved flag that startSlot set.
			moved = false;

			slots[pSide].updateTotals(pGear);

			if ((link != null) && (CircuitGame.mode != 0))
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					dos.writeInt(pGear);
				}

				catch(Exception e)
				{
					Log.logOut("lG f");

					return;
				}

				Message message = new Message(playerId, 35, format);
				link.broadcastExceptSender(message);
			}
		}
	}

	public final boolean closeSlot(int pSide) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			// Unpauses the slot and sends its index under code 26.
			slots[pSide].setPaused(false);

			if (link != null)
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					dos.writeInt(pSide);
				}

				catch(Exception e)
				{
					Log.logOut("DNA f");

					return false;
				}

				Message message = new Message(playerId, 26, format);
				link.broadcastExceptSender(message);
			}
		}

		else
		{
			return false;
		}

		return true;
	}

	public final void setSlotData(int pSide, TimingRecord result) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			// The Car is initialized before the broadcast. The payload is the slot index followed
			// by the TimingRecord's own serialization, and either failure stops the send.
			slots[pSide].init(result);
			
			lastActionTime = System.currentTimeMillis();

			if (link != null)
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					dos.writeInt(pSide);
				}

				catch(Exception e)
				{
					Log.logOut("cTQ f");

					return;
				}

				if (result.write(dos) == false)
				{
					Log.logOut("cTQ f");

					return;
				}

				Message message = new Message(playerId, 38, format);
				link.broadcastExceptSender(message);
			}
		}
	}

	public final boolean addCard(int pSide, Bonus card, boolean pForce) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			// Deducted before applyBonus and whatever it returns, so remaining 2 with usedPoints 1
			// becomes 1 even when the bonus is not applied.
			remaining -= card.usedPoints;

			boolean w = slots[pSide].applyBonus(card, pForce);

			if (link != null)
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				// The payload carries the card and the force flag but no slot index. A failed card
				// write returns false, while a failed flag write returns the bonus result.
				if (card.write(dos) == false)
				{
					Log.logOut("sPS f");

					return false;
				}

				try{
					dos.writeBoolean(pForce);
				}

				catch(Exception e)
				{
					Log.logOut("sPS f");

					return w;
				}

				Message message = new Message(playerId, 20, format);
				link.broadcastExceptSender(message);
			}

			return w;
		}

		else
		{
			return false;
		}
	}

	public final boolean placeCard(int pSide, int energyBurst, boolean p) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			// Sends the slot index, the burst amount and the flag under code 37, and returns the
			// Car's result either way.
			boolean w = slots[pSide].applyEnergy(energyBurst, p);

			if (link != null)
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					dos.writeInt(pSide);
					dos.writeInt(energyBurst);
					dos.writeBoolean(p);
				}

				catch(Exception e)
				{
					Log.logOut("sPSM f");

					return w;
				}

				Message message = new Message(playerId, 37, format);
				link.broadcastExceptSender(message);
			}

			return w;
		}

		else
		{
			return false;
		}
	}

	public final boolean addCard(int pSide, Bonus card) {

		if ((pSide >= 0) && (pSide < slotCount))
		{
			// In controlMode 2 only cards with no positive usedPoints are accepted.
			if (RaceClient.instance.controlMode == 2)
			{
				if (card.usedPoints > 0)
				{
					return false;
				}
			}

			boolean applied =  slots[pSide].applyStats(card);

			if (applied == false)
			{
				return false;
			}

			// Recomputed from capacity and not from the previous remaining: with a capacity of 2
			// and usedPoints of 1, remaining becomes 1.
			remaining = capacity - card.usedPoints;

			if (link != null)
			{
				ByteArrayOutputStream format = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(format);

				try{
					dos.writeInt(pSide);
				}

				catch(Exception e)
				{
					Log.logOut("SCC f");

					return false;
				}

				if (card.write(dos) == false)
				{
					Log.logOut("SCC f");

					return false;
				}

				Message message = new Message(playerId, 27, format);
				link.broadcastExceptSender(message);
			}
		}

		else
		{
			return false;
		}

		return true;
	}

	public final boolean save(DataOutputStream dos) {

		try{
			dos.writeLong(lastStamp);
			dos.writeLong(totalDuration);

			// writeShort and writeByte keep only the low 16 and 8 bits, and load reads them back
			// signed. So a score of 40000 reloads negative and a capacity of 200 reloads as -56.
			dos.writeShort(score);
			dos.writeShort(moveCount);
			dos.writeByte(capacity);
			dos.writeByte(remaining);
			dos.writeBoolean(timing);

			NetworkSession.writeString(dos, theme);

			// load reads this count first to decide whether to rebuild the slot array.
			dos.writeByte(slotCount);

			for (int lop = 0; lop < slotCount; lop++)
			{
				if (slots[lop].writeSyncData2(dos) == false)
				{
					return false;
				}
			}
		}

		catch(Exception e)
		{
			Log.logOut("wSD f");

			return false;
		}

		return true;
	}

	public final boolean load(DataInputStream dis) {

		boolean result = true;

		try{
			lastStamp = dis.readLong();
			totalDuration = dis.readLong();

			score = dis.readShort();
			moveCount = dis.readShort();
			capacity = dis.readByte();
			remaining = dis.readByte();

			timing = dis.readBoolean();

			String s = null;
			s = NetworkSession.readString(dis);
			theme = s;

			// Read as a signed byte, the same width save wrote it with.
			int count = dis.readByte();

			// Rebuild the slots only when the stored count differs
			if (count != slotCount)
			{
				// New Cars take the theme just read, so the theme must precede the count in the
				// stream.
				slotCount = count;

				slots = new Car[slotCount];

				for (int lop = 0; lop < slotCount; lop++)
				{
					slots[lop] = new Car(playerId, theme, lop);
				}
			}

			else
			{
				for (int lop = 0; lop < slotCount; lop ++)
				{
					slots[lop].setIcon(theme);
				}
			}

			// Every slot is read even after one fails, so the stream stays aligned. result keeps
			// false once any slot reports failure.
			for (int lop = 0; lop < slotCount; lop++)
			{
				boolean applied =  slots[lop].readSyncData2(dis);

				if (result == true)
				{
					result = applied;
				}
			}
		}

		catch(Exception e)
		{
			Log.logOut("rSD f");

			return false;
		}

		return result;
	}

	/**
	 * Replaces every slot with a fresh Car built from playerId, the new theme and its index,
	 * discarding any earlier Car state.
	 */
	private void setTheme(String name) {

		theme = name;

		for (int lop = 0; lop < slotCount; lop++)
		{
			slots[lop] = new Car(playerId, theme, lop);
		}
	}
	
}
